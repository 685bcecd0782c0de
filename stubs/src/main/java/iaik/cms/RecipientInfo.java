/* Stand-in for IAIK-CMS iaik.cms.RecipientInfo: one recipient of an EnvelopedData, backed by bcpkix. */
package iaik.cms;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.RecipientInformation;

public class RecipientInfo {

    RecipientInformation information;
    RecipientInfoGenerator generator;

    public RecipientId isRecipientInfoFor(X509Certificate cert) {
        try {
            RecipientId rid = information.getRID();
            return rid.match(new JcaX509CertificateHolder(cert)) ? rid : null;
        } catch (CertificateEncodingException e) {
            return null;
        }
    }
}
