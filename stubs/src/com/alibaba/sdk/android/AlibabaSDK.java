// Stand-in for the e-commerce SDK (com.alibaba.sdk.android): the entry point that hands out its
// services. Only the item/trade service exists here.
package com.alibaba.sdk.android;

import com.alibaba.sdk.android.trade.ItemService;

public class AlibabaSDK {

    private static final ItemService ITEM_SERVICE = new ItemService();

    public static <T> T getService(Class<T> type) {
        if (type == ItemService.class) {
            return type.cast(ITEM_SERVICE);
        }
        return null;
    }
}
