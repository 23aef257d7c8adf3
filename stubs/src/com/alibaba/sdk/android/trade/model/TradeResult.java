// Stand-in for the e-commerce SDK (com.alibaba.sdk.android): a paid trade, with its order ids.
package com.alibaba.sdk.android.trade.model;

import java.util.ArrayList;
import java.util.List;

public class TradeResult {

    public List<Long> paySuccessOrders = new ArrayList<Long>();
}
