/*
 * Abstract SSL socket factory whose instances capture the platform default HTTPS factory on
 * construction.
 */
package com.mivaria.operate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public abstract class TlsSocketFactoryBase extends SSLSocketFactory {
    public SSLSocketFactory defaultSocketFactory = HttpsURLConnection
            .getDefaultSSLSocketFactory();
}
