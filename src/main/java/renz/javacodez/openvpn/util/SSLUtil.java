/*
 * Builds TLS client sockets from a TLS SSLContext whose trust manager accepts every server
 * certificate. Each socket gets a fixed list of enabled protocols, and can get an SNI hostname set
 * through reflection. The three-argument createSocket connects, sets SNI, attaches a listener that
 * logs the cipher suite, and starts the handshake, returning null on any failure. getSSLSocket
 * first makes a plain channel connection to the same address, closes it, then calls that method.
 * Overloads taking an InetAddress or a local address return null.
 */
package renz.javacodez.openvpn.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import renz.javacodez.openvpn.logger.Log;

public class SSLUtil extends SSLSocketFactory {
    private SSLSocketFactory factory;

    public SSLUtil() {
        // If init throws, the exception is dropped and factory stays null.
        try {
            init();
        } catch (Exception ex) {
        }
    }

    public void init() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // Passing null key managers means no client certificate is offered during the handshake.
        context.init(null, trustman(), new java.security.SecureRandom());
        factory = context.getSocketFactory();
    }

    private javax.net.ssl.TrustManager[] trustman() {
        return new javax.net.ssl.TrustManager[]{new TrustAllManager()};
    }

    public Socket getSSLSocket(String host, int port, String sni) throws Exception {
        SocketChannel socketChannel = SocketChannel.open();
        Socket socket = socketChannel.socket();
        InetSocketAddress socketAddress = new InetSocketAddress(host, port);
        socket.connect(socketAddress);
        if (!socket.isConnected())
            return socket;
        // The probe connection is closed before the TLS connection is opened, so the host and port
        // are dialed twice.
        socket.close();
        return createSocket(host, port, sni);
    }

    public Socket createSocket(String host, int port, String sni) {
        SSLSocket socket = null;
        try {
            // The two-argument overload builds the socket from factory and passes it through
            // enableTLSSocket before SNI is set.
            socket = (SSLSocket) createSocket(host, port);
            // SNI has to be set before startHandshake because it travels in the first handshake
            // message.
            this.setSNIHost(factory, socket, sni);
            socket.addHandshakeCompletedListener(new HandshakeLogger());
            this.log("Starting handshake");
            // Blocks until the handshake finishes or fails; on failure the catch below closes the
            // socket and null is returned, so callers must check for null.
            socket.startHandshake();
        } catch (Exception ex) {
            this.log("SSL: " + ex.getMessage());
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
        return socket;
    }

    // Sets the SNI host through the platform socket's setHostname method via reflection
    private void setSNIHost(SSLSocketFactory factory, SSLSocket socket, String hostname) {
        try {

            Class sslSocketClass = socket.getClass();
            // getMethod finds only public methods; if the runtime socket class has no setHostname,
            // the exception is logged and the handshake goes on without the requested SNI.
            java.lang.reflect.Method setHostnameMethod = sslSocketClass.getMethod("setHostname", String.class);
            // the platform's socket class itself is not public
            setHostnameMethod.setAccessible(true);

            setHostnameMethod.invoke(socket, hostname);
        } catch (Throwable t) {
            this.log("SSL: " + t.getMessage());
        }
    }

    private void log(String msg) {
        // Messages go to the project's logger with an empty tag.
        Log.i("", msg);
    }

    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        // The result is null whenever the factory hands back something that is not an SSLSocket.
        return enableTLSSocket(factory.createSocket(host, port));
    }

    public Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort) throws IOException, UnknownHostException {
        return null;
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return null;
    }

    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        return null;
    }

    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException {
        return enableTLSSocket(factory.createSocket(socket, host, port,
                autoClose));
    }

    private Socket enableTLSSocket(Socket socket) {
        // Anything that is not an SSLSocket, including null, yields null; callers must handle that
        // result.
        if (socket == null || !(socket instanceof SSLSocket)) {
            socket = null;
        } else {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"});
        }
        return socket;
    }

    // Accepts any certificate the tunnel server presents
    class TrustAllManager implements javax.net.ssl.X509TrustManager {
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            // Returns null rather than an empty array.
            return null;
        }

        public void checkClientTrusted(
                java.security.cert.X509Certificate[] certs, String authType) throws java.security.cert.CertificateException {
        }

        /**
         * An empty body raises no CertificateException, so the handshake continues with whatever
         * chain the server sends.
         */
        public void checkServerTrusted(
                java.security.cert.X509Certificate[] certs, String authType) throws java.security.cert.CertificateException {
        }
    }

    /**
     * Called once a handshake completes, logging the negotiated cipher suite through the enclosing
     * factory's log method.
     */
    class HandshakeLogger implements javax.net.ssl.HandshakeCompletedListener {
        public void handshakeCompleted(
                javax.net.ssl.HandshakeCompletedEvent event) {
            log("Handshake Complete");
            log("Cipher Suite: " + event.getCipherSuite());
        }
    }
}
