/* Stand-in for IAIK-CMS iaik.cms.CMSParsingException: the input is not the expected CMS structure. */
package iaik.cms;

public class CMSParsingException extends CMSException {

    public CMSParsingException(String msg) {
        super(msg);
    }
}
