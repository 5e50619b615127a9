package renz.javacodez.openvpn.thread;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Relays one direction of an injected connection; connect starts both directions.
 */
public class ProxyThread extends Thread {

    Socket incoming;
    Socket outgoing;
    int bufferSize;
    boolean autoReplace;

    ProxyThread(Socket in, Socket out, String buffer, boolean replace) {
        incoming = in;
        outgoing = out;
        bufferSize = Integer.parseInt(buffer);
        autoReplace = replace;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[bufferSize];
        int bytesRead;
        try {
            InputStream input = incoming.getInputStream();
            OutputStream output = outgoing.getOutputStream();

            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
                output.flush();
            }
        } catch (Exception en) {
        }
    }

    public static void connect(Socket client, Socket server, String reqBuffer, String resBuffer, boolean autoReplace) {
        new ProxyThread(client, server, reqBuffer, autoReplace).start();
        new ProxyThread(server, client, resBuffer, autoReplace).start();
    }
}
