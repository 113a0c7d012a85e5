/*
 * Opens URL connections and, for HTTPS connections on API levels 16 through 20, swaps in a socket
 * factory that wraps the connection's own factory. openConnection is the only entry point. The
 * wrapper passes cipher suite queries and every socket creation to that original factory. The only
 * thing it changes is the enabled protocol list on each SSL socket it hands back.
 */
package com.zenrivio.network;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class will patch URLConnection for on-demand fixes for Android version.
 */
final class ConnectionCompat {

    /**
     * The returned connection is not yet connected, so the factory swap takes effect on the
     * caller's first connect.
     */
    public static URLConnection openConnection(URL url) throws IOException {
        URLConnection urlConnection = url.openConnection();

        // The check covers JELLY_BEAN inclusive to LOLLIPOP exclusive: an HTTPS connection on SDK
        // 19 gets wrapped, while one on SDK 21, or any plain HTTP connection, is returned
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                && urlConnection instanceof HttpsURLConnection) {
            // Fix for enabling TLS 1.1 and TLS 1.2 in Android JellyBean, KitKat
            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(new TlsSocketFactory(((HttpsURLConnection) urlConnection).getSSLSocketFactory()));
        }

        return urlConnection;
    }

    /**
     * Enables all supported protocols on the sockets created by the wrapped factory.
     */
    private static final class TlsSocketFactory extends SSLSocketFactory {
        /**
         * The factory the connection had before wrapping; all real socket work goes through it.
         */
        private final SSLSocketFactory delegate;

        public TlsSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return this.delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return this.delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // This overload layers TLS over an already open socket s, as when tunnelling through a
            // proxy.
            Socket shell = this.delegate.createSocket(s, host, port, autoClose);

            // A result that is not an SSLSocket is returned as is, since enabled protocols can
            // only be set on an SSLSocket.
            if (shell instanceof SSLSocket) {
                SSLSocket socket = (SSLSocket) shell;

                // Enabling the full supported list turns on protocols the platform supports but
                // leaves off by default; it must happen before the handshake, which starts only
                // once the connection uses the socket.
                socket.setEnabledProtocols(socket.getSupportedProtocols());
            }

            return shell;
        }

        /**
         * This overload and the three below apply the same post-processing to sockets the delegate
         * creates fresh.
         */
        @Override
        public Socket createSocket(String host, int port) throws IOException {
            Socket shell = this.delegate.createSocket(host, port);

            if (shell instanceof SSLSocket) {
                SSLSocket socket = (SSLSocket) shell;

                socket.setEnabledProtocols(socket.getSupportedProtocols());
            }

            return shell;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            Socket shell = this.delegate.createSocket(host, port, localHost, localPort);

            if (shell instanceof SSLSocket) {
                SSLSocket socket = (SSLSocket) shell;

                socket.setEnabledProtocols(socket.getSupportedProtocols());
            }

            return shell;
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            Socket shell = this.delegate.createSocket(host, port);

            if (shell instanceof SSLSocket) {
                SSLSocket socket = (SSLSocket) shell;

                socket.setEnabledProtocols(socket.getSupportedProtocols());
            }

            return shell;
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            Socket shell = this.delegate.createSocket(address, port, localAddress, localPort);

            if (shell instanceof SSLSocket) {
                SSLSocket socket = (SSLSocket) shell;

                socket.setEnabledProtocols(socket.getSupportedProtocols());
            }

            return shell;
        }
    }
}
