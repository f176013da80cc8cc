/*
 * Immutable result of a pre-login step: a status code, the carrier as an int code, a service type
 * and a masked phone number, plus a new-number flag. Constructors accept the carrier either as a
 * name, mapped through operatorTypeOf, or as an int stored as given; the four-argument forms set
 * newPhoneNo to false.
 */
package com.mivaria.operate;

import android.support.annotation.NonNull;

public class PreLoginResult {
    public static final int OPERATOR_CM       = 0;
    public static final int OPERATOR_CU       = 1;
    public static final int OPERATOR_CT       = 2;
    public static final int OPERATOR_OTHER    = 3;

    /**
     * Service type is stored as passed; these constants are not used by this class.
     */
    public static final int SERVICE_TYPE_0    = 0;
    public static final int SERVICE_TYPE_1    = 1;
    public static final int SERVICE_TYPE_2    = 2;
    public static final int SERVICE_TYPE_3    = 3;

    /** status code */
    public final long code;
    /** operator type, @see {@link #operatorTypeOf} */
    public final int operatorType;
    /** service type */
    public final int serviceType;
    /** desensitised phone */
    public final String desensitisedPhone;

    public final boolean newPhoneNo;

    public PreLoginResult(long code, String operatorType, int serviceType, String desensitisedPhone) {
        this.code = code;
        // Any name other than CM, CU or CT, including null, becomes OPERATOR_OTHER; e.g. "CT"
        // gives 2.
        this.operatorType = operatorTypeOf(operatorType);
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = false;
    }

    /**
     * Like the string constructor above, but with newPhoneNo supplied by the caller.
     */
    public PreLoginResult(long code, String operatorType, int serviceType, String desensitisedPhone, boolean newPhoneNo) {
        this.code = code;
        this.operatorType = operatorTypeOf(operatorType);
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = newPhoneNo;
    }

    public PreLoginResult(long code, int operatorType, int serviceType, String desensitisedPhone) {
        this.code = code;
        // The int is stored without checking that it is one of the OPERATOR_ constants.
        this.operatorType = operatorType;
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = false;
    }

    public PreLoginResult(long code, int operatorType, int serviceType, String desensitisedPhone, boolean newPhoneNo) {
        this.code = code;
        this.operatorType = operatorType;
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = newPhoneNo;
    }

    /**
     * 运营商名称转成整型代码
     * @return 未知运营商返回 OPERATOR_OTHER
     */
    public static int operatorTypeOf(String operator) {
        // Calling equals on the literal keeps a null operator from throwing; matching is
        // case-sensitive, so "cm" maps to OPERATOR_OTHER.
        if ("CM".equals(operator)) {
            return OPERATOR_CM;
        } else if ("CU".equals(operator)) {
            return OPERATOR_CU;
        } else if ("CT".equals(operator)) {
            return OPERATOR_CT;
        } else {
            return OPERATOR_OTHER;
        }
    }

    public long getCode() {
        return code;
    }

    public int getOperatorType() {
        return operatorType;
    }

    public int getServiceType() {
        return serviceType;
    }

    public String getDesensitisedPhone() {
        return desensitisedPhone;
    }

    public boolean isNewPhoneNo() {
        return newPhoneNo;
    }

    @NonNull
    @Override
    public String toString() {
        // The text is labelled PreLoginStatus and includes the masked phone as stored.
        return "PreLoginStatus{" +
                "code=" + code +
                ", operatorType=" + operatorType +
                ", serviceType=" + serviceType +
                ", desensitisedPhone='" + desensitisedPhone + '\'' +
                ", newPhoneNo=" + newPhoneNo +
                '}';
    }
}
