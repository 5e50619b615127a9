package renz.javacodez.openvpn.thread;

import java.net.Socket;

/**
 * Relays an injected connection both ways like SSLThread, with the given buffer sizes.
 */
public class ProxyThread extends SSLThread {

    ProxyThread(Socket in, Socket out, boolean cToS, String reqBuffer, String resBuffer, boolean replace) {
        super(in, out, cToS);
        buffReq = reqBuffer;
        buffRes = resBuffer;
        autoReplace = replace;
    }

    public static void connect(Socket client, Socket server, String reqBuffer, String resBuffer, boolean autoReplace) {
        new ProxyThread(client, server, true, reqBuffer, resBuffer, autoReplace).start();
        new ProxyThread(server, client, false, reqBuffer, resBuffer, autoReplace).start();
    }
}
