/* Stand-in for IAIK-TSP iaik.tsp.transport.http.TspHttpResponse: the outcome of a TspHttpClient request. */
package iaik.tsp.transport.http;

import iaik.tsp.TimeStampResp;

public class TspHttpResponse {

    private final String errorMsg;
    private final TimeStampResp timeStampResp;

    TspHttpResponse(String errorMsg, TimeStampResp timeStampResp) {
        this.errorMsg = errorMsg;
        this.timeStampResp = timeStampResp;
    }

    public boolean isErrorResponse() {
        return errorMsg != null;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public TimeStampResp getTimeStampResp() {
        return timeStampResp;
    }
}
