/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl: an RFC 3161 token parsed with
   BouncyCastle. */
package iaik.xml.crypto.xades.timestamp.impl;

import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.tsp.TSPException;

public class TSPTimeStampTokenImpl implements TimeStampToken {
    private final byte[] encoded;
    private final org.bouncycastle.tsp.TimeStampToken token;

    public TSPTimeStampTokenImpl(iaik.tsp.TimeStampToken token) {
        this(token.getEncoded());
    }

    public TSPTimeStampTokenImpl(byte[] encoded) {
        this.encoded = encoded;
        try {
            token = new org.bouncycastle.tsp.TimeStampToken(ContentInfo.getInstance(encoded));
        } catch (TSPException | IOException e) {
            throw new IllegalArgumentException("Not an RFC 3161 time-stamp token", e);
        }
    }

    @Override
    public Date getTime() {
        return token.getTimeStampInfo().getGenTime();
    }

    // the certificate that signed the token (the TSA was asked to include it)
    @Override
    public X509Certificate getTSACertificate() {
        @SuppressWarnings("unchecked")
        Collection<X509CertificateHolder> matches = token.getCertificates().getMatches(token.getSID());
        try {
            return matches.isEmpty() ? null
                    : new JcaX509CertificateConverter().getCertificate(matches.iterator().next());
        } catch (CertificateException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] getEncoded() {
        return encoded.clone();
    }
}
