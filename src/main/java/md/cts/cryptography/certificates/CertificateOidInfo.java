package md.cts.cryptography.certificates;

import java.util.List;

/**
 * Holds one tab's name and the OID strings listed under it in the XML configuration. certOid stays
 * null until setCertOid is called.
 */
public class CertificateOidInfo {

    private List<String> certOid;
    private String tabName;

    public CertificateOidInfo(String elemName){
        this.tabName = elemName;
    }

    /**
     * @return the certOid
     */
    public List<String> getCertOid() {
        return certOid;
    }

    /**
     * @param certOid the certOid to set
     */
    public void setCertOid(List<String> certOid) {
        this.certOid = certOid;
    }

    /**
     * @return the tabName
     */
    public String getTabName() {
        return tabName;
    }

    /**
     * @param tabName the tabName to set
     */
    public void setTabName(String tabName) {
        this.tabName = tabName;
    }


    
}
