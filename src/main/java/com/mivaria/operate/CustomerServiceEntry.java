/*
 * Holds one shared customer-service config and opens the service page from it. start posts the
 * common params to the customer-config endpoint and replaces the config, asynchronously, only when
 * the request succeeds. Until then, or after a failure, open, openHelp and openService all use
 * whatever config is held, which starts as a default CustomerConfig. The page is an HtmlFragment
 * hosted in OperateActivity.
 */
package com.mivaria.operate;

import android.app.Activity;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.extension.ics.CustomerServiceFragment54;
import com.mivaria.operate.extension.ics.FeedbackFragment;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.network.RequestBuilder;

/**
 * 客服入口: 启动时拉取客服配置, 之后打开客服页面
 */
public class CustomerServiceEntry {
    public static final String CUSTOMER_CONFIG_URL = ApiConfig.sdkApiUrl + "customer-config";

    public static final CustomerServiceEntry INSTANCE = new CustomerServiceEntry();

    public CustomerConfig config = new CustomerConfig();

    public static CustomerServiceEntry getInstance() {
        return INSTANCE;
    }

    public CustomerConfig getConfig() {
        return config;
    }

    /**
     * A failed fetch keeps the previous config.
     */
    public void start() {
        RequestBuilder.post()
                .setUrl(CUSTOMER_CONFIG_URL)
                .addBodyParams(AppComponents.getInstance().getCommonParams())
                .executeAsync(CustomerConfig.class, new AlResultCallback<CustomerConfig>() {
                    @Override
                    public void onResult(AlResult<CustomerConfig> result) {
                        if (result.success()) {
                            // The config is swapped in whole when the callback runs, so a page
                            // opened before this point uses the older config.
                            config = result.data();
                        }
                    }
                });
    }

    public void open(Activity activity) {
        openService(activity);
    }

    public void openHelp(Activity activity) {
        openService(activity);
    }

    /**
     * 54 客服开启时打开 54 客服页, 否则打开反馈页
     */
    public void openService(Activity activity) {
        HtmlFragment.newBuilder()
                .setFragmentClass(config.kf54Enabled ? CustomerServiceFragment54.class : FeedbackFragment.class)
                .setNavigation(config.navigation)
                .setTitle(config.title)
                .setEntryUrl(config.enterUrl)
                .start(activity, OperateActivity.class);
    }
}
