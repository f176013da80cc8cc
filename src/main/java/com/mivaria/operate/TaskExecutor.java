/*
 * obtainConfig returns the cached config at once when it is set. Otherwise loadConfig fetches it
 * and caches only a successful result.
 */
package com.mivaria.operate;

import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.RequestBuilder;

/**
 * Loads the one-key client config once and hands the loaded one out until reset.
 */
public class TaskExecutor {

    public ClientConfig config;

    /**
     * POST getUrl("onekey-config") with the common params.
     */
    public void loadConfig(final AlResultCallback<ClientConfig> callback) {
        RequestBuilder.post()
                .setUrl(ApiUrls.getUrl("onekey-config"))
                .addBodyParams(AppComponents.getInstance().getCommonParams())
                .executeAsync(ClientConfig.class, new AlResultCallback<ClientConfig>() {
                    @Override
                    public void onResult(AlResult<ClientConfig> result) {
                        // A failed load keeps the old value, so a null cache makes the next
                        // obtainConfig request again.
                        if (result.success()) {
                            config = result.data();
                        }
                        callback.onResult(result);
                    }
                });
    }

    public void obtainConfig(AlResultCallback<ClientConfig> callback) {
        // Calls made before the first load returns each start their own request; nothing queues
        // them.
        if (config != null) {
            callback.onResult(new AlResult<>(AlResult.OK, config));
        } else {
            loadConfig(callback);
        }
    }

    /**
     * Forces the next obtainConfig to go to the network.
     */
    public void reset() {
        config = null;
    }
}
