// Stand-in for the cloud-storage upload SDK (com.qiniu.android): the outcome of an upload, as the
// local replacement reports it (status 200 when stored, a negative status with an error otherwise).
package com.qiniu.android.http;

public class ResponseInfo {

    /**
     * Only the status and the error are kept. Qiniu's own ResponseInfo also carries details such
     * as a request id and an isOK() check, and this stub has neither.
     */
    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{ResponseInfo status: " + statusCode + ", error: " + error + "}";
    }
}
