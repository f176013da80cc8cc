/*
 * Collects what one HTTP request needs: a Method, a URL, query and body parameters, and headers
 * seeded from DefaultHeaders. It then hands itself to one of several executors for a synchronous
 * or asynchronous call. When opening the connection, Method reads getFullUrl, the header store and
 * bodyParams back from this object. bodyParams and queryParams stay null until a first entry or
 * map is added.
 */
package com.mivaria.operate.support.network;

import android.text.TextUtils;

import com.mivaria.operate.HttpExecutor;
import com.mivaria.operate.DefaultHeaders;
import com.mivaria.operate.Logger;
import com.mivaria.operate.NetworkRequests;
import com.mivaria.operate.RequestHelper;
import com.mivaria.operate.AlResultCallback;
import com.mivaria.operate.TypedExecutor;
import com.mivaria.operate.ApiResponse;
import com.mivaria.operate.ResponseParser;
import com.mivaria.operate.support.AlResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The element handler for building with raw Http methods.
 */
public class RequestBuilder {
    /**
     * Method.openConnection applies both timeouts to every connection it opens.
     */
    public static final int CONNECT_TIMEOUT_MS = 45000;
    public static final int READ_TIMEOUT_MS = 45000;
    public final Method method;
    public final DefaultHeaders headerStore;
    public Map<String, String> bodyParams;
    public Map<String, String> queryParams;
    public String url;
    /**
     * When true, getFullUrl passes the URL through the recoverUrl method of RequestHelper's sender
     * before adding the query.
     */
    public boolean shouldSignUrl = true;

    public RequestBuilder(Method method) {
        this.method = method;
        // Each builder starts with its own freshly built default header set.
        this.headerStore = DefaultHeaders.buildDefaultHeaders();
    }

    public static RequestBuilder get() {
        return new RequestBuilder(Method.GET);
    }

    public static RequestBuilder head() {
        return new RequestBuilder(Method.HEAD);
    }

    public static RequestBuilder post() {
        return new RequestBuilder(Method.POST);
    }

    public static Map<String, String> addParam(Map<String, String> map, String name, String value) {
        // A null map is created and an empty name is ignored. A null or empty value is stored as
        // an empty string, so ("a", null) stores a="".
        if (map == null) map = new HashMap<String, String>();
        if (!TextUtils.isEmpty(name)) {
            if (TextUtils.isEmpty(value)) value = "";
            map.put(name, value);
        }
        return map;
    }

    public static Map<String, String> mergeParams(Map<String, String> map, Map<String, String> value) {
        if (map == null) map = new HashMap<String, String>();
        // Entries from value overwrite same-named entries already in map.
        if (value != null) map.putAll(value);
        return map;
    }

    public static String bodyToJson(RequestBuilder b) {
        Map<String, String> map = b.bodyParams;
        // Produces a JSON-like string for logging. Empty values become "", all-digit values stay
        // bare and the rest are quoted, joined by ", " in map order. For example, {id=12, n=x}
        // gives {"id":12, "n":"x"}, and a null or empty map gives {}.
        if (map == null) return "{}";
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        String postData;
        if (it.hasNext()) {
            final StringBuilder sb = new StringBuilder();
            sb.append('{');
            for (; ; ) {
                Map.Entry<String, String> e = it.next();
                String v;
                if (TextUtils.isEmpty(e.getValue())) v = "\"\"";
                else if (!TextUtils.isDigitsOnly(e.getValue())) v = ('"' + e.getValue() + '"');
                else v = e.getValue();
                sb.append('"').append(e.getKey()).append('"').append(':').append(v);
                if (!it.hasNext()) {
                    postData = sb.append('}').toString();
                    break;
                }
                sb.append(',').append(' ');
            }
        } else postData = "{}";
        return postData;
    }

    /**
     * set the full url of request.
     */
    public RequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder setShouldSignUrl(boolean shouldSignUrl) {
        this.shouldSignUrl = shouldSignUrl;
        return this;
    }

    /**
     * add a urlparam to the request.
     */
    public RequestBuilder addQueryParam(String name, String value) {
        queryParams = addParam(queryParams, name, value);
        return this;
    }

    public RequestBuilder addQueryParams(Map<String, String> param) {
        queryParams = mergeParams(queryParams, param);
        return this;
    }

    /**
     * add a header k-v entry.
     */
    public RequestBuilder addHeader(String k, String v) {
        headerStore.addHeader(k, v);
        return this;
    }

    public RequestBuilder addHeaders(Map<String, String> hdrs) {
        headerStore.addHeaders(hdrs);
        return this;
    }

    public RequestBuilder copyHeadersFrom(DefaultHeaders builder) {
        headerStore.addHeaders(builder.getHeaders());
        return this;
    }

    public RequestBuilder addBodyParam(String key, String value) {
        // A null value is rejected here, unlike addQueryParam, but an empty value is kept as an
        // empty string.
        if (TextUtils.isEmpty(key) || value == null) return this;
        bodyParams = addParam(bodyParams, key, value);
        return this;
    }

    public RequestBuilder addBodyParams(Map<String, String> param) {
        bodyParams = mergeParams(bodyParams, param);
        return this;
    }

    /**
     * The content type to be posted.
     */
    public String getContentType() {
        // Matches the form encoding Method.POST uses for the body; a Content-Type header set on
        // the builder takes precedence.
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public int getMethodValue() {
        return method.value();
    }

    public String getUrl() {
        return url;
    }

    public String getFullUrl() {
        // The rewritten URL is stored back into url. Each later call, including logRequest and the
        // POST encryption step, therefore sees the rewritten value, and getFullUrl passes it
        // through recoverUrl again.
        if (shouldSignUrl)
            url = RequestHelper.getSender().recoverUrl(url);
        // Query parameters are added to the returned string on every call but never stored, so url
        // itself never holds this builder's query.
        return Method.joinParams(url, queryParams);
    }

    public Map<String, String> getHeaders() {
        return headerStore.getHeaders();
    }

    public Map<String, String> getBodyParams() {
        return bodyParams;
    }

    public ApiResponse execute() {
        HttpExecutor executor = new HttpExecutor();
        return executor.execute(this);
    }

    public <T extends ResponseParser> AlResult<T> execute(Class<T> parser) {
        ApiResponse response = new HttpExecutor().execute(this);
        // A transport failure keeps its own code (181-187) instead of the parse code 188.
        if (!response.isSuccess()) return new AlResult<>(response.getStatusCode(), false, response.getMessage());
        return response.parseAs(parser);
    }

    public <T extends ResponseParser> void executeAsync(Class<T> clazz, AlResultCallback<T> callback) {
        // Typed results go through TypedExecutor and raw ApiResponse results through
        // NetworkRequests; each call makes a new executor.
        TypedExecutor executor = new TypedExecutor();
        executor.enqueue(this, clazz, callback);
    }

    public void executeAsync(AlResultCallback<ApiResponse> callback) {
        NetworkRequests requests = new NetworkRequests();
        requests.enqueue(this, callback);
    }

    public void executeAndForget() {
        // Enqueues with a callback that discards the result, so the outcome is reported nowhere.
        executeAsync(new AlResultCallback<ApiResponse>() {
            @Override
            public void onResult(AlResult<ApiResponse> taskResult) {

            }
        });
    }

    public void logRequest() {
        Map<String, String> headers = headerStore.getHeaders();
        // Only POST logs the body, rendered by bodyToJson. Both branches call getFullUrl, which
        // may rewrite url as described there.
        if (method.equals(Method.POST))
            Logger.logDebugFormat("\n%s %s\n \tHeaders:%s\n \tBody: %s", method.name, getFullUrl(), headers, bodyToJson(this));
        else
            Logger.logDebugFormat("\n%s %s\n \tHeaders:%s", method.name, getFullUrl(), headers);
    }
}
