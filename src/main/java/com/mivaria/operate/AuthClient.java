package com.mivaria.operate;

import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.account.onekey.main.MNC;

import java.util.Locale;

/**
 * Picks the carrier's login service for the SIM from the config, and initialises it.
 */
public class AuthClient {

    public interface AuthCallback {
        void onResult(long code, String msg, OperatorAuth operator);
    }

    public OperatorAuth currentService;

    /**
     * No service for the SIM reports 80103 with no operator; otherwise the service becomes current
     * and its init result is reported with it.
     */
    public void selectService(ClientConfig config, final AuthCallback callback) {
        MNC mnc = MNC.current();
        String serviceType = config.getServiceType(false, mnc.name().toLowerCase(Locale.US));
        final OperatorAuth service = mnc.loginImpl(serviceType, MNC.mnType(MNC.value()));
        Logger.logErrorFormat("====== 1.1 Select service: %s, %s", mnc, serviceType);
        if (service == null) {
            callback.onResult(80103L, ResUtil.getStringByName("thee_login_error_no_service"), null);
            return;
        }
        currentService = service;
        service.init(config, new CodeMessageCallback() {
            @Override
            public void onResult(long code, String msg) {
                callback.onResult(code, msg, service);
            }
        });
    }

    public OperatorAuth getCurrentService() {
        return currentService;
    }
}
