/*
 * Provides the shared steps for time-stamp processors. It digests an octet stream with the
 * configured algorithm after a configured pause, and turns the digest into a time-stamp request
 * that asks for the authority's certificate. Subclasses supply timeStamp, calling
 * calculateMessageImprint and then createTimeStampReq.
 */
package md.cts.sim;

import iaik.asn1.structures.AlgorithmID;
import iaik.tsp.MessageImprint;
import iaik.tsp.TimeStampReq;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.crypto.OctetStreamData;

public abstract class TSPTimeStampProcessor implements TimeStampProcessor {

	private AlgorithmID algorithmID;

	TSPTimeStampProcessor(int timeSleep, AlgorithmID algorithmID) {
		this.timeSleep = timeSleep;
		this.algorithmID = algorithmID;
	}
	/**
	 * Field initializers run before the constructor body, so the value passed to the constructor
	 * always replaces this 1000.
	 */
	private int timeSleep = 1000;

	public abstract TimeStampToken timeStamp(OctetStreamData ods) throws TimeStampException;

	protected MessageImprint calculateMessageImprint(OctetStreamData ods) throws TimeStampException {

		InputStream in = ods.getOctetStream();
		MessageDigest digest;
		try {
			// The algorithm's name must be known to an installed JCA provider; otherwise stamping
			// fails with TimeStampException.
			digest = MessageDigest.getInstance(this.algorithmID.getName());
		} catch (NoSuchAlgorithmException ex) {
			throw new TimeStampException("Faild to calculate digest from given input, " + ex.getMessage(), ex);
		}

		// The digest is updated only by bytes that actually pass through reads on this stream.
		DigestInputStream din = new DigestInputStream(in, digest);

		   try {
	        	// configured delay before the input is hashed
	            Thread.sleep(timeSleep);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	            // The interrupt flag is restored so callers can still see it, and hashing
	            // continues anyway.
	            Thread.currentThread().interrupt();
	        }

		try {
			byte[] buffer = new byte[4096];
			int count = din.read(buffer);
			// An input with no bytes at all is rejected, because the first read returns -1.
			if (count == -1) {
				throw new TimeStampException("Failed to calculate digest from given input");
			}
			// consume the rest of the stream so the whole input is digested
			while (din.read(buffer) != -1) {
			}

		} catch (IOException ex) {
			throw new TimeStampException("Failed to calculate digest from given input", ex);
		}
		// This finishes the digest over every byte read above.
		byte[] digestBytes = digest.digest();
		return new MessageImprint(this.algorithmID, digestBytes);
	}

	protected TimeStampReq createTimeStampReq(MessageImprint messageImprint) {
		if (messageImprint == null) {
			throw new NullPointerException("Argument 'messageImprint' must not be null");
		}
		TimeStampReq tspReq = new TimeStampReq(messageImprint);
		// This asks the authority to include its signing certificate in the returned token.
		tspReq.setCertReq(true);
		return tspReq;
	}
}
