// Stand-in for the e-commerce SDK (com.alibaba.sdk.android): the result codes a trade reports to
// TradeProcessCallback.onFailure.
package com.alibaba.sdk.android;

public class ResultCode {

    /** The order was paid, but confirming the payment with the server failed. */
    public static final ResultCode QUERY_ORDER_RESULT_EXCEPTION = new ResultCode(1004);

    public final int code;

    public ResultCode(int code) {
        this.code = code;
    }
}
