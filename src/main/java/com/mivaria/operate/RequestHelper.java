/*
 * Static holder for one shared Volley queue, an optional SecureChannel for body encryption, and a
 * list of raw-response listeners. init creates the queue once and installs a default TLS socket
 * factory on every call. send runs init and then hands the request to DomainRecovery. addRequest
 * assumes init has already set the queue. encrypt and decrypt change a body only when a cryptor is
 * set and accepts the URL.
 */
package com.mivaria.operate;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * @描述: 网络请求库的助手
 */
public class RequestHelper {
    /**
     * Null until init runs. addRequest dereferences it directly.
     */
    public static RequestQueue queue;
    public static Network network;
    public static SecureChannel cryptor;

    public static List<BytesResponseListener> listeners = new ArrayList<>();

    /**
     * Uses a 15000 ms timeout, zero retries and a backoff multiplier of 1.0, so each request is
     * tried exactly once.
     */
    public static DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(15000, 0, 1.0f);

    public static DomainRecovery sender = new DomainRecovery();

    // 初始化：volley 库初始化，全局支持 https
    public static void init(Context context) {
        // The guard keeps one queue across calls. The network field wraps the same HurlStack but
        // is a separate BasicNetwork from the one inside the queue.
        if (queue == null) {
            HurlStack stack = new HurlStack();
            network = new BasicNetwork(stack);
            queue = Volley.newRequestQueue(context, stack);
        }

        try {
            // This runs on every init call, including repeat calls. Failures are only printed, and
            // the previous default socket factory stays in place.
            initSslContext();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void send(
            Context context,
            final String[][] headers, String[] addonEntries, final String argsJson, DomainRecovery.DomainChangeListener callback) {
        init(context);
        sender.register(headers, addonEntries, argsJson, callback);
    }

    public static void addRequest(Request<?> request) {
        // Tagging by class name lets queue.cancelAll with that name cancel every pending request
        // of one class.
        request.setTag(request.getClass().getName());
        request.setRetryPolicy(retryPolicy);
        queue.add(request);
    }

    public static Network getNetwork() {
        return network;
    }

    public static DomainRecovery getSender() {
        return sender;
    }

    // --- 数据加密，安全通道传输
    public static void setCryptor(SecureChannel cryptor) {
        RequestHelper.cryptor = cryptor;
    }

    public static byte[] encrypt(String url, byte[] body) {
        // Without a cryptor, or for a URL whose token it rejects, the body passes through
        // unchanged.
        if (cryptor != null && cryptor.verifyToken(url)) {
            Logger.logDebugFormat("[Crypt] encrypt url: %s", url);
            Logger.logDebugFormat("[Crypt] raw    body: %s", body == null ? "{}" : new String(body));

            body = cryptor.encrypt(body);
            Logger.logDebugFormat("[Crypt] cipher body: %s", body == null ? "{}" : new String(body));
        }

        return body;
    }

    public static byte[] decrypt(String url, byte[] body) {
        if (cryptor != null && cryptor.verifyToken(url)) {
            // A body that passes signature verification first resets the cryptor. Decryption
            // happens for every accepted URL either way.
            if (cryptor.verifySignature(body)) {
                cryptor.reset();
            }
            byte[] cipher = body;
            body = cryptor.decrypt(cipher);
            Logger.logDebugFormat("[Crypt] raw data: %s, decrypt: %s", new String(cipher), new String(body));
        }

        return body;
    }

    public static void addListener(BytesResponseListener listener) {
        listeners.add(listener);
    }

    public static void notifyListeners(String url, Map<String, String> headers, byte[] body) {
        // Listeners run in the order they were added, on the calling thread, each receiving the
        // same body array.
        for (BytesResponseListener listener : listeners) {
            listener.onResponse(url, headers, body);
        }
    }

    // 全局支持 Https，使用系统默认的证书校验
    public static void initSslContext() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key and trust managers make the context use the platform defaults.
        sslContext.init(null, null, new SecureRandom());

        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

}
