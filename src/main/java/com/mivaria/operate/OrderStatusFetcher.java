package com.mivaria.operate;

import com.mivaria.operate.support.AlResult;

/**
 * The last word of a PayInquiry once its polls are used up. No channel has a status source of its
 * own, so the order stays processing.
 */
public class OrderStatusFetcher {

    public static final AlResult<Void> SUCCESS_RESULT = new AlResult<>(0, true,
            ResUtil.getStringResId("thee_ope_pay_status_success_details"));

    public AlResult<Void> fetchStatus() {
        return PayInquiry.PROCESSING_RESULT;
    }
}
