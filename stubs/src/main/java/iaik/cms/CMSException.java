/* Stand-in for IAIK-CMS iaik.cms.CMSException: a CMS structure could not be processed. */
package iaik.cms;

public class CMSException extends Exception {

    public CMSException(String msg) {
        super(msg);
    }
}
