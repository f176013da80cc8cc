/*
 * Stand-in for Alipay's client SDK class com.alipay.sdk.app.PayTask (outside code that no registry
 * serves), with only the members the SDK calls. It is a billing stand-in: pay() answers as a user
 * who did not pay (resultStatus 6001, cancelled) and never pays. Only a test may set
 * {@link #resultStatus} to a paid status (9000).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PayTask {
    public static volatile String resultStatus = "6001";
    /** The order strings handed to pay(), oldest first. */
    public static final List<String> orders = Collections.synchronizedList(new ArrayList<String>());

    public PayTask(Activity activity) {
    }

    public String getVersion() {
        return "stand-in";
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        orders.add(orderInfo);
        return "resultStatus={" + resultStatus + "};memo={};result={}";
    }
}
