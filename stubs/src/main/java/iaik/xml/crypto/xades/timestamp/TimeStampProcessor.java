/* Stand-in for IAIK XSECT iaik.xml.crypto.xades.timestamp.TimeStampProcessor: obtains a time-stamp token over the
   canonicalised data (md.cts.sim.HTTPTSPTimeStampProcessorSI asks a TSA). */
package iaik.xml.crypto.xades.timestamp;

import javax.xml.crypto.OctetStreamData;

public interface TimeStampProcessor {
    TimeStampToken timeStamp(OctetStreamData data) throws TimeStampException;
}
