/*
 * Obtains a time-stamp token over HTTP for the given data. It hashes the data with the inherited
 * digest routine and builds a request that asks for the authority's certificate. It sends the
 * request to the configured URL and wraps the returned token for XAdES use. Transport and encoding
 * errors, error responses and responses without a token all surface as TimeStampException.
 */
package md.cts.sim;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;
import iaik.tsp.transport.http.TspHttpClient;
import iaik.tsp.transport.http.TspHttpResponse;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.crypto.OctetStreamData;

public class HTTPTSPTimeStampProcessorSI extends TSPTimeStampProcessor implements TimeStampProcessor {

	private URL url_;

	public HTTPTSPTimeStampProcessorSI(String url, int timeSleep, AlgorithmID algorithmID) throws MalformedURLException {
		super(timeSleep, algorithmID);
		// The address is parsed once here, so a malformed URL fails at construction rather than on
		// each time-stamp call.
		url_ = new URL(url);
	}

	public TimeStampToken timeStamp(OctetStreamData ods) throws TimeStampException {
		TspHttpResponse response;
		try {
			// A fresh client is made on every call, so no connection state is shared between
			// time-stamps.
			TspHttpClient client = new TspHttpClient(url_);
			// The message imprint reads the whole input stream after the configured pause, so the
			// data's stream is consumed by this call.
			TimeStampReq req = createTimeStampReq(calculateMessageImprint(ods));
			response = client.sendRequest(req);
		} catch (IOException ex) {
			throw new TimeStampException("Failed to receive time-stamp, " + ex.getMessage());
		} catch (CodingException ex) {
			throw new TimeStampException("Failed to receive time-stamp, " + ex.getMessage());
		}
		if (response.isErrorResponse()) {
			throw new TimeStampException("Failed to receive time-stamp, " + response.getErrorMsg());
		}

		TimeStampResp tspResponse = response.getTimeStampResp();
		iaik.tsp.TimeStampToken tsp = tspResponse.getTimeStampToken();
		// A missing token means the server rejected the request. The PKI failure info is reported
		// when present, and a generic reason is used otherwise.
		if (tsp == null) {
			throw new TimeStampException("Failed to receive time-stamp, " + (tspResponse.getPKIStatusInfo().getPKIFailureInfo() == null
					? "the request was rejected" : tspResponse.getPKIStatusInfo().getPKIFailureInfo().getFailureInfo()));
		}
		return new TSPTimeStampTokenImpl(tsp);
	}

}
