/*
 * Lists the carriers. Each constant supplies resource ids for its display name, default logo and
 * privacy text, and can build a login provider for a service type name. current reads the SIM
 * operator code and sorts it into fixed code groups, and mnType sorts the same groups into
 * provider tags. The shared MajorTypes map, which ClientConfig also uses, maps carrier keys to
 * major tags; mobile and unicom share a value, so a reverse lookup by value cannot tell them
 * apart.
 */
package com.mivaria.operate.account.onekey.main;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.mivaria.operate.CmLoginProvider;
import com.mivaria.operate.CtLoginProvider;
import com.mivaria.operate.OperateSdk;
import com.mivaria.operate.Logger;
import com.mivaria.operate.ResUtil;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.OperatorAuth;

/**
 * 移动，联通，电信标识
 */
public enum MNC {
    Mobile {
        @Override
        public int displayName() {
            return ResUtil.getStringResId("thee_login_sp_mobile");
        }

        @Override
        public int defaultAppLogo() {
            return ResUtil.getDrawableResId("mobile_account_default_app_logo");
        }

        @Override
        public int privacyProtocol() {
            return ResUtil.getStringResId("thee_login_privacy_protocol_mobile");
        }
    },
    Unicom {
        @Override
        public int displayName() {
            return ResUtil.getStringResId("thee_login_sp_unicom");
        }

        @Override
        public int defaultAppLogo() {
            return ResUtil.getDrawableResId("unicom_account_default_app_logo");
        }

        @Override
        public int privacyProtocol() {
            return ResUtil.getStringResId("thee_login_privacy_protocol_unicom");
        }
    },
    Telecom {
        @Override
        public int displayName() {
            return ResUtil.getStringResId("thee_login_sp_telecom");
        }

        @Override
        public int defaultAppLogo() {
            return ResUtil.getDrawableResId("ct_account_default_app_logo");
        }

        @Override
        public int privacyProtocol() {
            return ResUtil.getStringResId("thee_login_privacy_protocol_telecom");
        }
    },
    /**
     * Other returns 0 for every resource id and has no login provider, so any operator code
     * outside the known groups gets neither.
     */
    Other {
        @Override
        public int displayName() {
            return 0;
        }

        @Override
        public int defaultAppLogo() {
            return 0;
        }

        @Override
        public int privacyProtocol() {
            return 0;
        }

        @Override
        public OperatorAuth loginImpl(String serviceType, final String phoneNo) {
            return null;
        }
    };
    /**
     * 主类型
     */
    public static final ChainedMap<String, String> MajorTypes =
            new ChainedMap<String, String>().chain("mobile", "")
                    .chain("unicom", "")
                    .chain("telecom", "tianyi");

    /**
     * 获取当前的mnc值
     */
    public static String value() {
        // Returns the operator code reported for the SIM, or an empty string when the telephony
        // service is not available.
        TelephonyManager telephonyManager = (TelephonyManager)
                OperateSdk.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getSimOperator();
        }
        return "";
    }
    /**
     * 获取当前的运营商
     */
    public static MNC current() {
        String mnc = value();
        // Uses the same code groups as mnType; any other value, including an empty one, yields
        // Other.
        if ("46000".equals(mnc) || "46002".equals(mnc) || "46004".equals(mnc) || "46007".equals(mnc)) {
            return Mobile;
        } else if ("46001".equals(mnc) || "46006".equals(mnc) || "46009".equals(mnc)) {
            return Unicom;
        } else if ("46003".equals(mnc) || "46005".equals(mnc) || "46011".equals(mnc)) {
            return Telecom;
        }
        return Other;
    }

    public static String mnType(String mnc) {
        // Gives provider tags in the form ClientConfig stores them: the first group maps to "",
        // the second to "unicom", the third to "tianyi", and any other value to "unknown".
        if ("46000".equals(mnc) || "46002".equals(mnc) || "46004".equals(mnc) || "46007".equals(mnc)) {
            return "";
        } else if ("46001".equals(mnc) || "46006".equals(mnc) || "46009".equals(mnc)) {
            return "unicom";
        } else if ("46003".equals(mnc) || "46005".equals(mnc) || "46011".equals(mnc)) {
            return "tianyi";
        }
        return "unknown";
    }

    public abstract int displayName();

    public abstract int defaultAppLogo();

    public abstract int privacyProtocol();

    public OperatorAuth loginImpl(String serviceType, final String phoneNo) {
        // A switch on a null String throws NullPointerException. Names starting with Ct build a
        // CtLoginProvider and names starting with Cm build a CmLoginProvider, matching the names
        // in ClientConfig's MinorTypes table; any other name gives null.
        switch (serviceType) {
            case "CtMobile":
                return new CtLoginProvider(serviceType, phoneNo);
            case "CtUnicom":
                return new CtLoginProvider(serviceType, phoneNo);
            case "CtTelecom":
                return new CtLoginProvider(serviceType, phoneNo);
            case "CmTelecom":
                return new CmLoginProvider(serviceType, phoneNo);
            case "CmMobile":
                return new CmLoginProvider(serviceType, phoneNo);
            case "CmUnicom":
                return new CmLoginProvider(serviceType, phoneNo);
            default:
                return null;
        }
    }

    public static void showP3rdAndMNC(int provider) {
        // The provider argument is a string resource id. The message is logged at error level and
        // includes the current carrier's display name.
        String displayName = ResUtil.getStringById(MNC.current().displayName());
        String p3rd = ResUtil.getStringById(provider);
        Logger.logErrorAlways(ResUtil.formatStringById(ResUtil.getStringResId("thee_login_3rd_info"), displayName, p3rd));
    }
}
