/*
 * Base class for signing backends. Subclasses supply the JCA provider, key store, private keys and
 * CMS SecurityProvider, and this class adds shared work on top of them. That work is hashing files
 * or byte arrays, and installing an XSecProvider for XML signatures that delegates RSA signing to
 * the subclass's provider. The algorithm field, set through setAlgorithm, chooses between SHA-1
 * and SHA-256 for both jobs, so set it before calling them.
 */
package md.cts.cryptography.providers;

import iaik.cms.SecurityProvider;
import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.util.logging.Level;
import java.util.logging.Logger;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.PKCS11Worker;

public abstract class SecurityOperationProvider {

    public SecurityOperationProvider() {
        // Each subclass instance registers IAIK as a JCA provider when it is built.
        IAIK.addAsProvider();
    }
    
    public abstract Provider getProvider();
    public abstract KeyStore getKeyStore(char[] password) throws OperationFailedException;
    
    /**
     * JCA service keys passed to XSecProvider.setDelegationProvider, naming which RSA signature
     * service is delegated.
     */
    public static final String SIGNATURE_SHA1 = "Signature.SHA1withRSA";
    public static final String SIGNATURE_SHA256 =  "Signature.SHA256withRSA";
//"SHA-1" or "SHA-256"
    private String algorithm;
    /**
     * Removes every registered provider named "XMLDSig" by querying again until none is left, then
     * appends a new XSecProvider. Signing for the chosen algorithm is delegated by name to
     * getProvider(), so the subclass's keys do the signing. Here "SHA-1" is matched ignoring case,
     * and any other value, null included, selects SHA256withRSA.
     */
    public XSecProvider configureXsecProvider() {
        Provider certProvider = getProvider();
        XSecProvider xsecProvider = null;
        //remove all XMLDSig providers
        for (Provider provider = Security.getProvider("XMLDSig"); provider != null;
                provider = Security.getProvider("XMLDSig"))
            Security.removeProvider(provider.getName());
       xsecProvider = new XSecProvider();
       Security.addProvider(xsecProvider);
       String signatureAlgorithm = "SHA-1".equalsIgnoreCase(algorithm) ? SIGNATURE_SHA1 : SIGNATURE_SHA256;
        // delegation based:
        XSecProvider.setDelegationProvider(
                signatureAlgorithm, certProvider.getName());

        return xsecProvider;
    }
    
    public abstract PrivateKey getPrivateKey(String alias) throws OperationFailedException;
    /**
     * Hashes the file at the given path through the stream helper. The finally block closes the
     * stream and ignores any error from closing. A missing file raises OperationFailedException
     * with the file_not_found key.
     */
    public byte[] calculateDigest(String file) throws OperationFailedException {
        byte[] result = null;
        //Initialize the inputstreams
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
           result = calculateDigest(fis);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(PKCS11Worker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.file_not_found", ex);
        } catch (IOException ex) {
            Logger.getLogger(PKCS11Worker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } finally {
            try  {
                if(fis != null) {
                    fis.close();
                }
                
            } catch(Throwable e) {}
            
        }
        
        return result;
    }
    
    /**
     * Hashes an in-memory array through the same stream helper.
     */
    public byte[] calculateDigest(byte[] bytes) throws OperationFailedException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        return calculateDigest(bis);
    }
    
    /**
     * Reads 1024-byte chunks and passes only the nread bytes to the digest, so a short last chunk
     * is hashed correctly. A 2500-byte input is read as 1024, 1024 and 452 bytes. An empty stream
     * gives the digest of empty input. The stream is left open for the caller to close.
     */
    private byte[] calculateDigest(InputStream is) throws OperationFailedException {

        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance(getDigestAlgorithm());
            byte[] dataBytes = new byte[1024];
            int nread; 
            while ((nread = is.read(dataBytes)) != -1) {
                messageDigest.update(dataBytes, 0, nread);
            };
        } catch (IOException ex) {
            Logger.getLogger(SecurityOperationProvider.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.io_exception", ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(PKCS11Worker.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException("exception.general.no_such_algorithm", ex);
        }
        if (messageDigest == null) 
            return null;

        return messageDigest.digest();
    }
    
    /**
     * An exact, case-sensitive match. Null or any other value gives SHA-256.
     */
    private String getDigestAlgorithm() {
        if ("SHA-1".equals(algorithm))
            return "SHA-1";
        else return "SHA-256";
    }

    /**
     * Read by the digest methods and by configureXsecProvider each time they run, so a change
     * applies to the next call.
     */
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public abstract SecurityProvider getSecurityProvider();
    
}
