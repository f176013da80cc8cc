/*
 * Exposes app, account, device, store and game details to scripts running in a web page as JSON
 * strings, and lets those scripts start requests, actions, toasts and session changes on the
 * native side. The constructor keeps the hosting Activity and the web view, because the
 * asynchronous request path reports back through the web view and the UI-bound calls run through
 * the Activity. Scripts call these methods on a WebView background thread rather than the main
 * thread, so each method that touches UI posts its work with runOnUiThread. The getters only read
 * shared singletons such as AppComponents, TheeOperate and OperateSdk and hold no state of their
 * own.
 */
package com.mivaria.operate.component.web;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.ActionLauncher;
import com.mivaria.operate.ActivityHelper;
import com.mivaria.operate.ApiConfig;
import com.mivaria.operate.ApiResponse;
import com.mivaria.operate.AppChecks;
import com.mivaria.operate.AppComponents;
import com.mivaria.operate.ClipboardHelper;
import com.mivaria.operate.EventReporter;
import com.mivaria.operate.EventTracker;
import com.mivaria.operate.CustomerServiceEntry;
import com.mivaria.operate.OperateSdk;
import com.mivaria.operate.PackageUtils;
import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.UserFacade;
import com.mivaria.operate.account.LoginEntity;
import com.mivaria.operate.account.PlatformUserInfoEntity;
import com.mivaria.operate.account.UserInfoEntity;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.RequestBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

@Keep
public class BasicJsInterface {

    /**
     * Name under which this bridge is meant to be registered on the web view; it is kept public
     * and constant so the registering code and the page's scripts can agree on it.
     */
    public static final String exposedName = "basicNativeApi";
    /**
     * Host screen, used to post UI work and to launch actions and the customer service page.
     */
    public final Activity activity;
    /**
     * Target for request results: requestData calls back into the page through this view.
     */
    public final AlWebView alWebView;

    public BasicJsInterface(Activity activity, @NonNull AlWebView alWebView) {
        this.alWebView = alWebView;
        this.activity = activity;
    }

    /**
     * Merges three views of the current account into one flat object: uid, token and register come
     * from the login record, avatar and nick from the platform profile, and account plus alt_token
     * from the game user record. Two tokens are present, so the page receives "token" from the
     * login record and "alt_token" from the user record.
     */
    @JavascriptInterface
    public String user() throws JSONException {
        UserProvider userProvider = AppComponents.getInstance().getUserProvider();
        LoginEntity loginInfo = userProvider.getLoginInfo();
        PlatformUserInfoEntity platformUserInfo = userProvider.getPlatformUserInfo();
        UserInfoEntity userInfo = userProvider.getUserInfo();
        return new JSONStringer().object()
                // login
                .key("uid").value(loginInfo.getUid())
                .key("token").value(loginInfo.getToken())
                .key("register").value(loginInfo.isRegister())
                // platform user info
                .key("avatar").value(platformUserInfo.getAvatar())
                .key("nick").value(platformUserInfo.getNick())
                // user info
                .key("account").value(userInfo.getAccount())
                .key("alt_token").value(userInfo.getToken())
                .endObject().toString();
    }

    /**
     * Describes the SDK setup: the orientation flag from the operate options, the device payload,
     * the API environment, the host app's version name and code, and the user agent from the SDK
     * options.
     */
    @JavascriptInterface
    public String sdk() throws JSONException {
        return new JSONStringer().object()
                .key("isPortrait").value(TheeOperate.getOptions().isPortrait())
                .key("device").value(AppComponents.getInstance().getDeviceInfoProvider().getUidPayload())

                // environment
                .key("env").value(ApiConfig.getEnvironment())
                .key("versionName").value(PackageUtils.getAppVersionName())
                .key("versionCode").value(PackageUtils.getAppVersionCode())
                .key("ua").value(OperateSdk.getOptions().getUserAgent())

                .endObject().toString();
    }

    /**
     * Build.MODEL and SDK_INT are read directly from the platform, while the OS version string and
     * the network type name come from the Device helper.
     */
    @JavascriptInterface
    public String device() throws JSONException {
        return new JSONStringer().object()
                .key("model").value(Build.MODEL)
                .key("version").value(Device.OS_VERSION)
                .key("api").value(Build.VERSION.SDK_INT)

                // network
                .key("network").value(Device.currentNetworkType().name)

                .endObject().toString();
    }

    /**
     * Collects game identity from several places: the game id and orientation from the operate
     * options, name, client id and tag id from the loaded remote config, and the package name from
     * the app context.
     */
    @JavascriptInterface
    public String game() throws JSONException {
        return new JSONStringer().object()
                .key("key").value(TheeOperate.getOptions().getGameId())
                .key("gameName").value(AppComponents.getInstance().getConfig().basic.gameName)
                .key("pkgName").value(OperateSdk.getAppContext().getPackageName())
                .key("clientId").value(AppComponents.getInstance().getConfig().basic.clientId)
                .key("mtagId").value(AppComponents.getInstance().getConfig().gameContent.mtagId)
                .key("orientation").value(TheeOperate.getOptions().getOrientation())
                .endObject().toString();
    }

    /**
     * Begins with the fixed store fields (installed flag, version name and code), then appends
     * every extra device parameter as its own top-level key, so the page sees one flat object.
     */
    @JavascriptInterface
    public String vending() throws JSONException {

        Map<String, String> map = AppComponents.getInstance().getDeviceInfoProvider().getExtraParams();

        JSONStringer stringer = new JSONStringer().object()
                .key("installed").value(AppChecks.isVendingInstalled())
                .key("versionName").value(PackageUtils.getStoreVersionName())
                .key("versionCode").value(PackageUtils.getStoreVersionCode());

        for (Map.Entry<String, String> entry : map.entrySet()) {
            stringer.key(entry.getKey()).value(entry.getValue());
        }

        return stringer.endObject().toString();
    }

    /**
     * Expects JSON with a relative "url", an optional "params" object, "method", and the names of
     * the page functions to call on success and on failure. For example,
     * {"url":"/a","method":"POST","params":{"n":1}} is sent as a POST to platformApiUrl + "/a"
     * with body n="1".
     */
    @JavascriptInterface
    public void requestData(String jsonRequest) throws JSONException {
        JSONObject json = new JSONObject(jsonRequest);
        // The page supplies only a path, so every request goes to the platform API host; a missing
        // "url" becomes an empty string and the base URL is used on its own.
        String url = ApiConfig.platformApiUrl + json.optString("url");
        JSONObject params = json.optJSONObject("params");
        HashMap<String, String> map = new HashMap<>();
        if (params != null) {
            // Every value is flattened to a string with optString, so numbers and nested objects
            // reach the request as their text form.
            for (Iterator<String> iter = params.keys(); iter.hasNext(); ) {
                String key = iter.next();
                String value = params.optString(key);
                map.put(key, value);
            }
        }

        // The method defaults to GET, and only "get" in any letter case selects it; any other
        // value, such as "put", is sent as POST.
        boolean isRequestMethodGet = json.optString("method", "get").equalsIgnoreCase("get");
        final String successFunc = json.optString("successFuncName");
        final String failFunc = json.optString("failFuncName");

        RequestBuilder requestBuilder;
        if (isRequestMethodGet) {
            requestBuilder = RequestBuilder.get();
        } else {
            requestBuilder = RequestBuilder.post();
        }
        LoginEntity loginInfo = AppComponents.getInstance().getUserProvider().getLoginInfo();
        // The same map goes either into the query string for GET or into the body for POST, never
        // both; the unused side is given null.
        requestBuilder.addQueryParams(isRequestMethodGet ? map : null)
                .addBodyParams(isRequestMethodGet ? null : map)
                .setUrl(url)
                .addHeader("mtoken", loginInfo == null ? "" : loginInfo.getToken())
                .executeAsync(new AlResultCallback<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        // On success the callback runs in the page function whose name was passed
                        // in successFuncName, with the response's JSON body as its argument.
                        if (result.success()) {
                            alWebView.callJsFunction(successFunc, result.data().getJsonBody());
                        } else {
                            // without a response body the result itself is passed on
                            alWebView.callJsFunction(failFunc, result.data() != null ? result.data().getJsonBody() : result);
                        }
                    }
                });
    }

    /**
     * Parses the page's JSON into an ActionInfo and starts that action from the host Activity.
     */
    @JavascriptInterface
    public void performAction(final String jsonAction) throws JSONException {
        JSONObject json = new JSONObject(jsonAction);
        ActionLauncher.ActionInfo actionInfo = new ActionLauncher.ActionInfo();
        actionInfo.parse(json);
        // The referrer is set before the launch so that any download popup the action opens is
        // attributed to the source given by the page.
        EventTracker.EventArgs.downloadPopupReferrer = actionInfo.source;
        ActionLauncher.tryStartAction(activity, actionInfo);
    }

    /**
     * Ends the session and shows the page's message. Both steps run on the UI thread, the session
     * is cleared first, and only then is the toast shown.
     */
    @JavascriptInterface
    public void kickOut(final String message) throws JSONException {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserFacade.clearSession();
                ActivityHelper.showToast(message);
            }
        });
    }

    @JavascriptInterface
    public void serviceClick() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomerServiceEntry.getInstance().openService(activity);
            }
        });
    }

    /**
     * Forwards an analytics event: "reportId" is the event id and "extend" is passed on as a raw
     * string; missing keys become empty strings.
     */
    @JavascriptInterface
    public void reportEvent(String event) throws JSONException {
        JSONObject json = new JSONObject(event);
        final String eventId = json.optString("reportId");
        final String params = json.optString("extend");
        EventReporter.reportEventWithParams(eventId, params);
    }

    @JavascriptInterface
    public void copyText(String text) {
        ClipboardHelper.copyText(text);
    }

    /**
     * Shows a toast with the page's text; the toast is posted to the UI thread because this method
     * is called off the main thread.
     */
    @JavascriptInterface
    public void toast(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityHelper.showToast(message);
            }
        });
    }
}
