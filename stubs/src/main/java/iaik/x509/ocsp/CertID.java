/* Stand-in for IAIK iaik.x509.ocsp.CertID: the RFC 6960 CertID (hashes of the issuer name and key, serial number). */
package iaik.x509.ocsp;

import iaik.asn1.structures.AlgorithmID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.ocsp.CertificateID;

public class CertID {

    final CertificateID id;

    public CertID(AlgorithmID hashAlgorithm, X509Certificate issuerCert, X509Certificate cert)
            throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(hashAlgorithm.getName());
        byte[] nameHash = md.digest(cert.getIssuerX500Principal().getEncoded());
        byte[] keyHash = md.digest(
                SubjectPublicKeyInfo.getInstance(issuerCert.getPublicKey().getEncoded()).getPublicKeyData().getBytes());
        id = new CertificateID(new org.bouncycastle.asn1.ocsp.CertID(
                new AlgorithmIdentifier(new ASN1ObjectIdentifier(hashAlgorithm.getAlgorithm().getID()), DERNull.INSTANCE),
                new DEROctetString(nameHash), new DEROctetString(keyHash), new ASN1Integer(cert.getSerialNumber())));
    }
}
