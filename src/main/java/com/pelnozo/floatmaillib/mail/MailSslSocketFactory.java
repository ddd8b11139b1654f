/*
 * Wraps a TLS socket factory whose context uses MailTrustManager as its only trust manager, with
 * default key managers and random source; every socket method simply delegates to it.
 */
package com.pelnozo.floatmaillib.mail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The SSL socket factory that JavaMail loads by name for imaps (MailHelper.open): server chains
 * are checked by MailTrustManager.
 */
public class MailSslSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory factory;

    /**
     * Each instance builds its own SSLContext; any failure getting or initializing it becomes an
     * IllegalStateException, so no instance exists without a working factory.
     */
    public MailSslSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new MailTrustManager() }, null);
            factory = context.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Socket factory loaders such as JavaMail call this static method by reflection when given a
     * class name; it returns a new instance each time.
     */
    public static SocketFactory getDefault() {
        return new MailSslSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
