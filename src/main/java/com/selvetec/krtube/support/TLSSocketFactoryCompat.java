/*
 * An SSLSocketFactory that delegates to the default TLS factory and limits every socket it creates
 * to TLSv1.1 and TLSv1.2. Each createSocket overload builds the socket through
 * internalSSLSocketFactory, then passes it through enableTLSOnSocket before returning it.
 * getInstance creates one shared factory on first use and returns it afterwards.
 */
package com.selvetec.krtube.support;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactoryCompat extends SSLSocketFactory {
    private static TLSSocketFactoryCompat instance;
    private SSLSocketFactory internalSSLSocketFactory;

    public TLSSocketFactoryCompat()
            throws KeyManagementException, NoSuchAlgorithmException
    {
        // initialize SSLContext
        SSLContext context = SSLContext.getInstance("TLS");
        // Null arguments select the platform's default key managers, trust managers and random
        // source.
        context.init(null, null, null);
        internalSSLSocketFactory = context.getSocketFactory();
    }

    public static TLSSocketFactoryCompat getInstance()
            throws NoSuchAlgorithmException, KeyManagementException
    {
        // The first call builds and caches the factory, and later calls reuse it. A failure in the
        // constructor throws and leaves instance null, so the next call tries again.
        if (instance != null) {
            return instance;
        }
        else {
            instance = new TLSSocketFactoryCompat();
            return instance;
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return internalSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return internalSSLSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        Socket sock = internalSSLSocketFactory.createSocket();
        // Even an unconnected socket gets the protocol list set here, before it is connected.
        return enableTLSOnSocket(sock);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean b)
            throws IOException {
        Socket sock =internalSSLSocketFactory.createSocket(socket, host, port, b);
        return enableTLSOnSocket(sock);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket sock = internalSSLSocketFactory.createSocket(host, port);
        return enableTLSOnSocket(sock);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress addr,
                               int localPort) throws IOException {
        Socket sock = internalSSLSocketFactory.createSocket(host, port, addr, localPort);
        return enableTLSOnSocket(sock);
    }

    @Override
    public Socket createSocket(InetAddress addr, int port) throws IOException {
        Socket sock = internalSSLSocketFactory.createSocket(addr, port);
        return enableTLSOnSocket(sock);
    }

    @Override
    public Socket createSocket(InetAddress addr, int port, InetAddress addr2,
                               int port2) throws IOException {
        Socket sock = internalSSLSocketFactory.createSocket(addr, port, addr2, port2);
        return enableTLSOnSocket(sock);
    }

    /**
     * Sockets that are null or not SSLSocket are returned unchanged. For an SSL socket, the
     * enabled protocols are replaced outright by the two listed, whatever was enabled before.
     */
    private Socket enableTLSOnSocket(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket)socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }
}
