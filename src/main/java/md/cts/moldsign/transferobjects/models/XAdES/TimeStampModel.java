/*
 * Details of a time-stamp: the time it asserts and the certificate that signed it. Both are null
 * until set and are stored without copying.
 */
package md.cts.moldsign.transferobjects.models.XAdES;

import java.util.Date;
import md.cts.moldsign.transferobjects.models.CertificateModel;

public class TimeStampModel {

    private Date time;
    private CertificateModel signer;

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public CertificateModel getSigner() {
        return signer;
    }

    public void setSigner(CertificateModel signer) {
        this.signer = signer;
    }
}
