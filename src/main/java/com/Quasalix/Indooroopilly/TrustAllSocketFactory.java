/*
 * SSL socket factory for the Apache HTTP client that builds its own TLS context from the trust
 * store given to the constructor and serves both kinds of socket from that context. Layered
 * sockets wrapped around an existing connection must also pass the parent's hostname verifier
 * before they are returned.
 */
package com.Quasalix.Indooroopilly;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class TrustAllSocketFactory extends SSLSocketFactory {
	/**
	 * Built once in the constructor and shared by both createSocket methods.
	 */
	private SSLContext sslContext;
    public TrustAllSocketFactory(KeyStore
        truststore)
    throws NoSuchAlgorithmException,
        KeyManagementException,
        KeyStoreException,
        UnrecoverableKeyException {
        super(truststore);
        sslContext = SSLContext.getInstance("TLS");
        // certificates are checked against the given trust store, or the system one if it is null
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
            .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(truststore);
        // With no key managers, no client certificate is offered. The null random source makes the
        // context use its default.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
    }
    @Override
    public final Socket createSocket()
    throws IOException {
        // Returns an unconnected socket; the caller connects it later.
        return sslContext.getSocketFactory().createSocket();
    }
    @Override
    public final Socket createSocket(
            Socket socket,
            String host,
            int port,
            boolean autoClose)
        throws IOException,
            UnknownHostException {
        // With autoClose true, closing the returned SSL socket also closes the wrapped socket.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
            .createSocket(socket,host,port,autoClose);
        // host name check, as the parent does for its own layered sockets
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
