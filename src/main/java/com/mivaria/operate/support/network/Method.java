/*
 * Maps three HTTP verbs both to HttpURLConnection setup and to Volley's numeric method codes. Each
 * constant's openConnection takes a RequestBuilder, builds its full URL and calls the shared
 * openConnection(URL, headers). That shared method applies the headers, identity encoding, the
 * builder's 45-second timeouts and no caching. POST also form-encodes the builder's body
 * parameters, passes them through RequestHelper.encrypt and writes them to the connection before
 * returning it. joinParams and encodeParameters are static helpers; RequestBuilder.getFullUrl uses
 * joinParams to place query parameters on the URL.
 */
package com.mivaria.operate.support.network;

import android.text.TextUtils;

import com.android.volley.Request;
import com.mivaria.operate.MiscUtils;
import com.mivaria.operate.RequestHelper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public enum Method {
    GET("GET") {
        @Override
        public HttpURLConnection openConnection(RequestBuilder builder) throws IOException {
            return openConnectionWith(builder);
        }
        @Override
        public int value() {
            return Request.Method.GET;
        }
    },
    HEAD("HEAD") {
        @Override
        public HttpURLConnection openConnection(RequestBuilder builder) throws IOException {
            return openConnectionWith(builder);
        }
        @Override
        public int value() {
            return Request.Method.HEAD;
        }
    },
    POST("POST") {
        @Override
        public HttpURLConnection openConnection(RequestBuilder builder) throws IOException {
            // getFullUrl runs before getBody. When shouldSignUrl is set, builder.url has therefore
            // already been rewritten by recoverUrl by the time it is passed to encrypt.
            final URL url = new URL(builder.getFullUrl());
            HttpURLConnection connection = openConnection(url, builder.headerStore.getHeaders());
            byte[] body = getBody(builder);
            // With no body parameters, nothing is written and no Content-Type is set.
            if (body != null) addBody(connection, builder.getContentType(), body);
            return connection;
        }
        @Override
        public int value() {
            return Request.Method.POST;
        }

        public byte[] getBody(RequestBuilder builder) throws UnsupportedEncodingException {
            final Map<String, String> params = builder.bodyParams;
            // The body is the UTF-8 form encoding of the parameters, then passed through
            // RequestHelper.encrypt together with the builder's URL. For example, {a=1, b=x y}
            // becomes a=1&b=x+y, in map order.
            if (params != null && params.size() > 0) {
                byte[] postData = encodeParameters(params).getBytes("UTF-8");
                return RequestHelper.encrypt(builder.url, postData);
            }
            return null;
        }

        public void addBody(HttpURLConnection connection, String contentType, byte[] body) throws IOException {
            connection.setDoOutput(true);
            // A Content-Type supplied in the builder's headers wins over the builder's default
            // form type.
            if (!connection.getRequestProperties().containsKey("Content-Type")) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            // Send the post body
            OutputStream out = null;
            // On a write failure the stream is closed and the connection dropped before
            // rethrowing, so the caller gets no half-used connection back.
            try {
                out = new DataOutputStream(connection.getOutputStream());
                out.write(body);
                out.close();
            } catch (IOException e) {
                MiscUtils.closeQuietly(out);
                connection.disconnect();
                throw e;
            }
        }
    };

    /**
     * HTTP verb text passed to setRequestMethod and printed by RequestBuilder.logRequest.
     */
    final String name;

    public static String joinParams(String url, Map<String, String> params) {
        // A null or empty URL becomes empty, so only the query string is returned.
        if (TextUtils.isEmpty(url)) url = "";
        StringBuilder b = new StringBuilder(url);
        if (params != null && params.size() > 0) {
            // Picks the separator. "/p" with {a=1} gives "/p?a=1", and "/p?x=2" gives
            // "/p?x=2&a=1". A URL ending in '&' gets the parameters appended directly. Null or
            // empty params leave the URL unchanged.
            if (url.indexOf('?') == -1)
                b.append("?").append(encodeParameters(params));
            else {
                if (url.endsWith("&")) b.append(encodeParameters(params));
                else b.append("&").append(encodeParameters(params));
            }
        }
        return b.toString();
    }

    /**
     * Converts <code>params</code> into an application/x-www-form-urlencoded encoded string.
     */
    public static String encodeParameters(Map<String, String> params) {
        StringBuilder encodedParams = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Entries with a null key or value are skipped entirely. The '&' is added only between
            // written pairs, so skipped entries leave no stray separator.
            if (key != null && value != null) {
                if (encodedParams.length() != 0) encodedParams.append('&');
                try {
                    encodedParams.append(URLEncoder.encode(key, "UTF-8"));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Fallback writes the pair unescaped; UTF-8 is a charset every Java platform
                    // must support.
                    encodedParams.append(key).append("=").append(value);
                }
            }
        }
        return encodedParams.toString();
    }

    private HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Copies the process-wide redirect setting onto this connection.
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return connection;
    }

    Method(String name) {
        this.name = name;
    }

    /**
     * @param builder RequestBuilder that will its data be available.
     * @return Connection that will be executed without further opperations.
     */
    public abstract HttpURLConnection openConnection(RequestBuilder builder) throws IOException;

    /**
     * Volley request method value.
     */
    public abstract int value();

    public HttpURLConnection openConnection(URL url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection;
        // HTTPS connections get a verifier that delegates to the default verifier as it stands at
        // check time. Plain HTTP goes through createConnection.
        if (url.getProtocol().equalsIgnoreCase("HTTPS")) {
            connection = (HttpsURLConnection) url.openConnection();
            ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostName, SSLSession sslSession) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, sslSession);
                }
            });
        } else connection = createConnection(url);

        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Headers with a null or empty name are skipped.
                if (!TextUtils.isEmpty(entry.getKey())) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
        }
        // Set after the caller's headers, so it replaces any Accept-Encoding they supplied and
        // asks the server for an uncompressed body.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestMethod(name);
        connection.setConnectTimeout(RequestBuilder.CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(RequestBuilder.READ_TIMEOUT_MS);
        // Both timeouts are 45,000 ms. The HTTP cache is bypassed, and input is always enabled so
        // the response can be read.
        connection.setUseCaches(false);
        connection.setDoInput(true);
        return connection;
    }

    /**
     * Shared GET/HEAD path: the full URL from getFullUrl, with query and optional signing, plus
     * the builder's current headers.
     */
    public HttpURLConnection openConnectionWith(RequestBuilder builder) throws IOException {
        return openConnection(new URL(builder.getFullUrl()), builder.headerStore.getHeaders());
    }
}
