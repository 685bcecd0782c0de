/*
 * Writes RSA private keys and X.509 certificates as PKCS#11 objects onto the token of a Card.
 * storeCertificateData drives the flow: it reads the token's mechanism list and keeps one
 * mechanism info in a field, then stores the private key, then the certificate, then, on request,
 * each chain certificate. Each store method first looks up the card's known objects by object id
 * and skips the write when the matching object is already there. Otherwise it fills a PKCS#11
 * template and passes it with the PIN to CardObjectManipulation. The mechanism field is shared
 * state read while the private key's usage attributes are set, so the mechanism query has to run
 * before storePrivateKey.
 */
package md.cts.pkcs11.cards.certificates.importers;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKM_RSA_9796;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_OAEP;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKM_RSA_X_509;

import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.security.cert.CertificateEncodingException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.certificates.generators.StorableKeyAndCertificate;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.PinLockedException;
import md.cts.pkcs11.util.ByteArrayWrapper;

/**
 * Imports private keys and certificates onto a card.
 */
public class CertificateCardImporter {

    /**
     * Card.
     */
    private Card card;
    /**
     * Signature mechanism info.
     */
    private MechanismInfo signatureMechanismInfo;

    /**
     * Constructor. Public.
     *
     * @param card Card
     */
    public CertificateCardImporter(Card card) {

        this.card = card;
    }

    /**
     * Looks up the card's existing entry whose key wraps this object id, or gets null when the
     * card lists nothing under it. The map is fetched again from the CardObjectManipulation
     * instance for this card on every call.
     */
    private CertificateFull getCertAlreadyPresent(byte[] id) {

        ByteArrayWrapper idToBeChecked = new ByteArrayWrapper(id);
        return CardObjectManipulation.getInstance(card).getCerts().get(idToBeChecked);
    }

    /**
     * Stores a full certificate.
     *
     * @param storableKeyAndCertificate StorableKeyAndCertificate
     * @param pin Pin
     * @param includeChain True if chain will be present
     * @return False if the card mechanisms could not be read, true otherwise
     * @throws InvalidPinException Invalid pin
     * @throws PinLockedException PIN locked
     * @throws OperationFailedException Failed due pkcs#11 exception
     */
    public boolean storeCertificateData(StorableKeyAndCertificate storableKeyAndCertificate, char[] pin, boolean includeChain) throws InvalidPinException, PinLockedException, OperationFailedException {

        Logger.getLogger(CertificateCardImporter.class.getName()).info("---Starting import of certificate:");

        Logger.getLogger(CertificateCardImporter.class.getName()).info("Get best card mechanism");

        try {
            // A TokenException here ends the import with false before any object is written. On
            // success the chosen mechanism info, or null, stays in signatureMechanismInfo for
            // setKeyUsageToPrivateKey.
            getBestAvailableMechanism(card.getToken());
        } catch (TokenException ex) {
            Logger.getLogger(CertificateCardImporter.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }

        // The private key is written before the certificate, and a missing key skips only this
        // step.
        if (storableKeyAndCertificate.getPrivateKey() != null) {
            Logger.getLogger(CertificateCardImporter.class.getName()).info("Trying to store private key:");
            storePrivateKey(storableKeyAndCertificate, pin);
        } else {
            Logger.getLogger(CertificateCardImporter.class.getName()).info("Private key not present");
        }

        if (storableKeyAndCertificate.getCertificate() != null) {
            Logger.getLogger(CertificateCardImporter.class.getName()).info("Trying to store public key:");
            // The boolean result is not checked, so a certificate already on the card, or one that
            // fails to encode, still lets the import go on.
            storePublicKey(storableKeyAndCertificate, pin);
        } else {
            Logger.getLogger(CertificateCardImporter.class.getName()).info("Public key not present");
        }

        if (includeChain) {
            Logger.getLogger(CertificateCardImporter.class.getName()).info("Trying to include chain:");
            // Chain entries are written only as certificates through storePublicKey, each skipped
            // when its id already has a certificate on the card. No private key of a chain entry
            // is stored.
            for (StorableKeyAndCertificate keyAndCert : storableKeyAndCertificate.getChain()) {
                Logger.getLogger(CertificateCardImporter.class.getName()).log(Level.INFO, "Including certificate:{0}", keyAndCert.getCertificateName().getName());
                storePublicKey(keyAndCert, pin);
            }
        }

        // True only reports that the mechanisms could be read. Objects that were skipped as
        // present, or not encoded, do not change it.
        return true;
    }

    /**
     * Store a private key. If key already present, it returns false.
     *
     * @param storableKeyAndCertificate Storable
     * @param pin Pin
     * @return True if stored, false if key already present
     * @throws InvalidPinException Invalid pin
     * @throws OperationFailedException Failed due pkcs#11 exception
     */
    private boolean storePrivateKey(StorableKeyAndCertificate storableKeyAndCertificate, char[] pin) throws InvalidPinException, OperationFailedException {
        // The write is skipped only when an entry for this id already carries a private key. An
        // entry holding just a certificate still lets the key be added under the same id.
        CertificateFull certificate = getCertAlreadyPresent(storableKeyAndCertificate.getObjectId());
        //Check if we need to perform store first cause cert already present if it is key already present
        if (certificate != null && certificate.isPriveteKeyPresent()) {
            return false;
        }

        RSAPrivateKey pkcs11RsaPrivateKey = new RSAPrivateKey();
        // The label text is the string form of the object id, which also appears twice in the log
        // line below.
        String keyLabel = new ByteArrayWrapper(storableKeyAndCertificate.getObjectId()).toString();
        Logger.getLogger(CertificateCardImporter.class.getName()).log(Level.INFO, "Storing private key for {0} with id {1}", new String[]{keyLabel, new ByteArrayWrapper(storableKeyAndCertificate.getObjectId()).toString()});
        // In PKCS#11 terms, sensitive keeps the key value from being read back, token makes the
        // object persist on the card, and private hides it until the user logs in.
        pkcs11RsaPrivateKey.getSensitive().setBooleanValue(Boolean.TRUE); // sensitive
        pkcs11RsaPrivateKey.getToken().setBooleanValue(Boolean.TRUE);
        pkcs11RsaPrivateKey.getPrivate().setBooleanValue(Boolean.TRUE);
        // The label is the first 20 characters of the trimmed id string.
        pkcs11RsaPrivateKey.getLabel().setCharArrayValue(keyLabel.trim().substring(0, 20).toCharArray());
        // The same CKA_ID is set on the certificate in storePublicKey, which is how the key and
        // its certificate are paired on the token.
        pkcs11RsaPrivateKey.getId().setByteArrayValue(storableKeyAndCertificate.getObjectId());
        pkcs11RsaPrivateKey.getSubject().setByteArrayValue(storableKeyAndCertificate.getCertificateName().getEncoded());
        // Reads signatureMechanismInfo, so it depends on getBestAvailableMechanism having run
        // earlier in storeCertificateData.
        setKeyUsageToPrivateKey(pkcs11RsaPrivateKey, storableKeyAndCertificate);

        // set the values of the RSA private key
        java.security.interfaces.RSAPrivateKey jcaRsaPrivateKey = (java.security.interfaces.RSAPrivateKey) storableKeyAndCertificate.getPrivateKey();
        // Numbers are written as unsigned big-endian bytes, without the extra leading sign byte
        // that BigInteger.toByteArray can add.
        pkcs11RsaPrivateKey.getModulus().setByteArrayValue(Util.unsignedBigIntergerToByteArray(jcaRsaPrivateKey.getModulus()));
        pkcs11RsaPrivateKey.getPrivateExponent().setByteArrayValue(Util.unsignedBigIntergerToByteArray(jcaRsaPrivateKey.
                getPrivateExponent()));
        // The public exponent comes from the separate public key, because the plain private key
        // interface exposes only the modulus and the private exponent.
        pkcs11RsaPrivateKey.getPublicExponent().setByteArrayValue(Util.unsignedBigIntergerToByteArray(((RSAPublicKey) (storableKeyAndCertificate.getPublicKey())).getPublicExponent()));

        // The CRT fields are filled only when the key provides them. Otherwise the template
        // carries just the modulus and the two exponents.
        if (jcaRsaPrivateKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey crtKey = ((RSAPrivateCrtKey) jcaRsaPrivateKey);
            pkcs11RsaPrivateKey.getPrime1().setByteArrayValue(Util.unsignedBigIntergerToByteArray(crtKey.getPrimeP()));
            pkcs11RsaPrivateKey.getPrime2().setByteArrayValue(Util.unsignedBigIntergerToByteArray(crtKey.getPrimeQ()));
            pkcs11RsaPrivateKey.getExponent1().setByteArrayValue(Util.unsignedBigIntergerToByteArray(crtKey.getPrimeExponentP()));
            pkcs11RsaPrivateKey.getExponent2().setByteArrayValue(Util.unsignedBigIntergerToByteArray(crtKey.getPrimeExponentQ()));
            pkcs11RsaPrivateKey.getCoefficient().setByteArrayValue(Util.unsignedBigIntergerToByteArray(crtKey.getCrtCoefficient()));
        }

        // The PIN is passed on for the store, so InvalidPinException and OperationFailedException
        // from that call reach the caller unchanged.
        CardObjectManipulation.getInstance(card).storeObjectOnCard(pin, pkcs11RsaPrivateKey);

        return true;
    }

    /**
     * Store a public key with certificate. If certificate already present, it returns false. If unable to encode
     * certificate (error) returns false too.
     *
     * @param storableKeyAndCertificate Storable
     * @param pin Pin
     * @return True if stored, false if unable and if certificate already present
     * @throws InvalidPinException Invalid pin
     * @throws OperationFailedException Failed due pkcs#11 exception
     */
    private boolean storePublicKey(StorableKeyAndCertificate storableKeyAndCertificate, char[] pin) throws InvalidPinException, OperationFailedException {
        // Skips the write when an entry for this id already holds a certificate object. An entry
        // with only a private key still gets its certificate.
        CertificateFull certificate = getCertAlreadyPresent(storableKeyAndCertificate.getObjectId());
        //Check if we need to perform store first cause cert already present if it is key already present
        if (certificate != null && certificate.getCertificateObject() != null) {
            return false;
        }

        X509PublicKeyCertificate pkcs11X509PublicKeyCertificate = new X509PublicKeyCertificate();
        String keyLabel = new ByteArrayWrapper(storableKeyAndCertificate.getObjectId()).toString();
        Logger.getLogger(CertificateCardImporter.class.getName()).log(Level.INFO, "Storing public key for {0} with id {1}", new String[]{keyLabel, new ByteArrayWrapper(storableKeyAndCertificate.getObjectId()).toString()});
        pkcs11X509PublicKeyCertificate.getToken().setBooleanValue(Boolean.TRUE);
        // Not private, so the certificate can be read without logging in to the token.
        pkcs11X509PublicKeyCertificate.getPrivate().setBooleanValue(Boolean.FALSE);
        pkcs11X509PublicKeyCertificate.getLabel().setCharArrayValue(keyLabel.trim().substring(0, 20).toCharArray());
        pkcs11X509PublicKeyCertificate.getSubject().setByteArrayValue(storableKeyAndCertificate.getCertificateName().getEncoded());
        pkcs11X509PublicKeyCertificate.getId().setByteArrayValue(storableKeyAndCertificate.getObjectId());

        // The issuer DN is cast to the IAIK Name type to get its DER encoding.
        pkcs11X509PublicKeyCertificate.getIssuer().setByteArrayValue(((Name) storableKeyAndCertificate.getCertificate().getIssuerDN()).getEncoded());
        // Unlike the key fields, this uses BigInteger.toByteArray, which gives two's-complement
        // bytes. A serial whose top bit is set therefore gains a leading zero byte.
        pkcs11X509PublicKeyCertificate.getSerialNumber().setByteArrayValue(storableKeyAndCertificate.getCertificate().getSerialNumber().toByteArray());
        try {
            // If the certificate cannot be encoded, the error is logged and false is returned
            // before anything is written to the card.
            pkcs11X509PublicKeyCertificate.getValue().setByteArrayValue(storableKeyAndCertificate.getCertificate().getEncoded());
        } catch (CertificateEncodingException ex) {
            Logger.getLogger(CertificateCardImporter.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }

        CardObjectManipulation.getInstance(card).storeObjectOnCard(pin, pkcs11X509PublicKeyCertificate);

        return true;
    }

    /**
     * Discover the best available mechanism to be used for certificate.
     *
     * @param token Token
     * @throws TokenException Ex
     */
    private void getBestAvailableMechanism(Token token) throws TokenException {

        // The set holds Mechanism objects, so contains relies on how Mechanism defines equality.
        HashSet supportedMechanisms = new HashSet<>(Arrays.asList(token.getMechanismList()));

        // Mechanism codes checked in order of preference
        if (supportedMechanisms.contains(Mechanism.get(CKM_RSA_PKCS))) {
            signatureMechanismInfo = token.getMechanismInfo(Mechanism.get(CKM_RSA_PKCS));
        } else if (supportedMechanisms.contains(Mechanism.get(CKM_RSA_X_509))) {
            signatureMechanismInfo = token.getMechanismInfo(Mechanism.get(CKM_RSA_X_509));
        } else if (supportedMechanisms.contains(Mechanism.get(CKM_RSA_9796))) {
            signatureMechanismInfo = token.getMechanismInfo(Mechanism.get(CKM_RSA_9796));
        } else if (supportedMechanisms.contains(Mechanism.get(CKM_RSA_PKCS_OAEP))) {
            signatureMechanismInfo = token.getMechanismInfo(Mechanism.get(CKM_RSA_PKCS_OAEP));
        } else {
            // With none of the four present the field is reset to null, and
            // setKeyUsageToPrivateKey then works from the certificate's key usage flags only.
            signatureMechanismInfo = null;
        }

    }

    /**
     * Set key usage of key based on usage of certificate or capacity of card.
     *
     * @param pkcs11RsaPrivateKey Key
     * @param storableKeyAndCertificate Storable
     */
    private void setKeyUsageToPrivateKey(RSAPrivateKey pkcs11RsaPrivateKey, StorableKeyAndCertificate storableKeyAndCertificate) {
        //If we have key usage set we can set keys properly.
        if (storableKeyAndCertificate.getKeyUsage() != null) {
            // The usage is handled as an int bit set, and each PKCS#11 usage attribute below is an
            // OR over some of its bits.
            int keyUsageFlags = storableKeyAndCertificate.getKeyUsage().get();

            //Fix for cards that do not tell mechanisms, we use flags
            signatureMechanismInfo = null;
            if (signatureMechanismInfo != null) {
                pkcs11RsaPrivateKey.getDecrypt().setBooleanValue(((keyUsageFlags & 4) != 0 || (keyUsageFlags & 8) != 0 || (keyUsageFlags & 0x20) != 0) && signatureMechanismInfo.isDecrypt());
                pkcs11RsaPrivateKey.getSign().setBooleanValue(((keyUsageFlags & 1) != 0 || (keyUsageFlags & 0x20) != 0 || (keyUsageFlags & 0x40) != 0 || (keyUsageFlags & 2) != 0) && signatureMechanismInfo.isSign());
                pkcs11RsaPrivateKey.getSignRecover().setBooleanValue(((keyUsageFlags & 1) != 0 || (keyUsageFlags & 0x20) != 0 || (keyUsageFlags & 0x40) != 0 || (keyUsageFlags & 2) != 0) && signatureMechanismInfo.isSignRecover());
                pkcs11RsaPrivateKey.getDerive().setBooleanValue((keyUsageFlags & 0x10) != 0 && signatureMechanismInfo.isDerive());
                pkcs11RsaPrivateKey.getUnwrap().setBooleanValue((keyUsageFlags & 4) != 0 && signatureMechanismInfo.isUnwrap());
            } else {
                // The field is cleared just above, so these lines set usage from the flags alone.
                // Example: flags 0x05 (bits 1 and 4) give decrypt, sign, signRecover and unwrap
                // true, and derive false. Flags 0x10 give only derive true.
                pkcs11RsaPrivateKey.getDecrypt().setBooleanValue((keyUsageFlags & 4) != 0 || (keyUsageFlags & 8) != 0 || (keyUsageFlags & 0x20) != 0);
                pkcs11RsaPrivateKey.getSign().setBooleanValue((keyUsageFlags & 1) != 0 || (keyUsageFlags & 0x20) != 0 || (keyUsageFlags & 0x40) != 0 || (keyUsageFlags & 2) != 0);
                pkcs11RsaPrivateKey.getSignRecover().setBooleanValue((keyUsageFlags & 1) != 0 || (keyUsageFlags & 0x20) != 0 || (keyUsageFlags & 0x40) != 0 || (keyUsageFlags & 2) != 0);
                pkcs11RsaPrivateKey.getDerive().setBooleanValue((keyUsageFlags & 0x10) != 0);
                pkcs11RsaPrivateKey.getUnwrap().setBooleanValue((keyUsageFlags & 4) != 0);
            }
        } else if (signatureMechanismInfo != null) {
            // With no key usage, each attribute copies the matching capability of the chosen
            // mechanism. When both are null no usage attribute is set, so the token decides the
            // defaults.
            pkcs11RsaPrivateKey.getSign().setBooleanValue(signatureMechanismInfo.isSign());
            pkcs11RsaPrivateKey.getSignRecover().setBooleanValue(signatureMechanismInfo.isSignRecover());
            pkcs11RsaPrivateKey.getDecrypt().setBooleanValue(signatureMechanismInfo.isDecrypt());
            pkcs11RsaPrivateKey.getDerive().setBooleanValue(signatureMechanismInfo.isDerive());
            pkcs11RsaPrivateKey.getUnwrap().setBooleanValue(signatureMechanismInfo.isUnwrap());
        }
    }
}
