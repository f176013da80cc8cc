package com.mivaria.operate;

import com.mivaria.operate.account.onekey.main.MNC;

/**
 * The carrier the login window describes: 0 China Mobile, 1 China Telecom, 2 China Unicom, -1 none.
 */
public class CarrierResolver {
    public static final CarrierResolver INSTANCE = new CarrierResolver();

    public static CarrierResolver getInstance() {
        return INSTANCE;
    }

    /**
     * The carrier the one-key login's pre-login selected.
     */
    public int getOnekeyOperator() {
        switch (OneKeyLoginSdk.getInstance().getAuthResult().operatorType) {
            case PreLoginResult.OPERATOR_CM:
                return 0;
            case PreLoginResult.OPERATOR_CT:
                return 1;
            case PreLoginResult.OPERATOR_CU:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * The carrier of the SIM card.
     */
    public int getSimOperator() {
        switch (MNC.current()) {
            case Mobile:
                return 0;
            case Telecom:
                return 1;
            case Unicom:
                return 2;
            default:
                return -1;
        }
    }
}
