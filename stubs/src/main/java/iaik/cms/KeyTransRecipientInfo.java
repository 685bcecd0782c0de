/* Stand-in for IAIK-CMS iaik.cms.KeyTransRecipientInfo: a key-transport recipient, written by bcpkix's
   JceKeyTransRecipientInfoGenerator. */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509ExtensionException;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

public class KeyTransRecipientInfo extends RecipientInfo {

    // type 0: recipient named by issuer and serial number, otherwise by subject key identifier
    public KeyTransRecipientInfo(X509Certificate cert, int type, AlgorithmID keyEncryptionAlgorithm)
            throws X509ExtensionException {
        AlgorithmIdentifier keyEncryption = new AlgorithmIdentifier(
                new ASN1ObjectIdentifier(keyEncryptionAlgorithm.getAlgorithm().getID()), DERNull.INSTANCE);
        if (type != 0) {
            byte[] ski = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
            if (ski == null) {
                throw new X509ExtensionException("Certificate has no SubjectKeyIdentifier");
            }
            byte[] keyId = ASN1OctetString.getInstance(ASN1OctetString.getInstance(ski).getOctets()).getOctets();
            generator = new JceKeyTransRecipientInfoGenerator(keyId, keyEncryption, cert.getPublicKey());
            return;
        }
        try {
            generator = new JceKeyTransRecipientInfoGenerator(cert, keyEncryption);
        } catch (CertificateEncodingException e) {
            throw new X509ExtensionException(e.getMessage());
        }
    }
}
