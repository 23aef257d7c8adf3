// Stand-in for the e-commerce SDK (com.alibaba.sdk.android): opens no item page and takes no
// payment. Each call records the item it was asked to show and answers unpaid at once, on the
// caller's thread (TradeProcessCallback.onFailure with a cancel code), unless a test has called
// setNextPaidOrder or setNextFailure first.
package com.alibaba.sdk.android.trade;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.model.TradeResult;

import java.util.Map;

public class ItemService {

    private static final int CANCELLED = 1003;

    /** The last item asked for (for tests): its id, its type (1 Taobao, 2 Tmall) and params. */
    public static Long lastItemId;
    public static int lastItemType;
    public static TaokeParams lastTaokeParams;

    private static Long nextPaidOrder;
    private static Integer nextFailureCode;
    private static String nextFailureMsg;

    /** For tests: the next item page ends in a payment of this order (onPaySuccess). Used once. */
    public static synchronized void setNextPaidOrder(long orderId) {
        nextPaidOrder = orderId;
        nextFailureCode = null;
    }

    /** For tests: the next item page ends in onFailure(code, msg). Used once. */
    public static synchronized void setNextFailure(int code, String msg) {
        nextFailureCode = code;
        nextFailureMsg = msg;
        nextPaidOrder = null;
    }

    /**
     * The activity, uiSettings and exParams are ignored here. The SDK uses the activity to open
     * the item page, but this stub opens nothing and only records itemId, itemType and
     * taokeParams.
     */
    public void showTaokeItemDetailByItemId(Activity activity, TradeProcessCallback callback, Object uiSettings,
            long itemId, int itemType, Map<String, String> exParams, TaokeParams taokeParams) {
        Long paid;
        Integer failureCode;
        String failureMsg;
        synchronized (ItemService.class) {
            lastItemId = itemId;
            lastItemType = itemType;
            lastTaokeParams = taokeParams;
            paid = nextPaidOrder;
            failureCode = nextFailureCode;
            failureMsg = nextFailureMsg;
            nextPaidOrder = null;
            nextFailureCode = null;
            nextFailureMsg = null;
        }
        if (callback == null) {
            return;
        }
        if (paid != null) {
            TradeResult result = new TradeResult();
            result.paySuccessOrders.add(paid);
            callback.onPaySuccess(result);
        } else if (failureCode != null) {
            callback.onFailure(failureCode, failureMsg);
        } else {
            callback.onFailure(CANCELLED, "cancelled");
        }
    }
}
