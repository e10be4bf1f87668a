/*
 * Wraps another SSLSocketFactory and restricts any SSLSocket returned by each of the six
 * createSocket overloads to TLSv1.2 before handing it back. Cipher suites and the socket creation
 * itself come unchanged from the wrapped factory, so the wrapper only alters the enabled protocol
 * list.
 */
package com.assaabloy.stg.cliq.go.android.backend;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps an SSLSocketFactory and turns on TLSv1.2 on every socket it creates, for platforms where
 * TLSv1.2 is supported but not enabled by default. Everything else is left to the wrapped factory.
 */
public class Tls12EnablingSocketFactory extends SSLSocketFactory {

    /**
     * setEnabledProtocols replaces the whole enabled list, so sockets from this factory offer
     * TLSv1.2 and no other protocol version.
     */
    private static final String[] TLS_V12_ONLY = {"TLSv1.2"};

    private final SSLSocketFactory delegate;

    public Tls12EnablingSocketFactory(final SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; with autoClose true, closing the
        // returned socket also closes s.
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTls12(delegate.createSocket());
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }

    private static Socket enableTls12(final Socket socket) {
        // Sockets that are not SSLSocket are returned untouched. Setting the protocols right after
        // creation works because the handshake only starts on first I/O or on startHandshake.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_V12_ONLY);
        }
        return socket;
    }
}
