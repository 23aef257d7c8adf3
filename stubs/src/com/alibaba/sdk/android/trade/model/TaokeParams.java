// Stand-in for the e-commerce SDK (com.alibaba.sdk.android): the affiliate parameters of an item
// page (pid is the affiliate's id).
package com.alibaba.sdk.android.trade.model;

public class TaokeParams {

    public String pid;
}
