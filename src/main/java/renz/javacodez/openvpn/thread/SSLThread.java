/*
 * Relays bytes in one direction between two sockets, and connect starts one thread per direction
 * to form a full-duplex pipe. Each thread reads into a fixed buffer, then writes and flushes each
 * chunk until end of stream or an error. It then closes both sockets, so the partner thread's
 * blocked read fails and that thread ends too. Log messages go through the static service set by
 * the most recent connect call.
 */
package renz.javacodez.openvpn.thread;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import renz.javacodez.openvpn.openvpncore.InjectorService;

public class SSLThread extends Thread {

    /**
     * Sizes are kept as strings and parsed in run: the client-to-server direction reads 1024 bytes
     * at a time, the return direction 4096.
     */
    String buffReq = "1024";
    String buffRes = "4096";

    Socket incoming;
    Socket outgoing;
    boolean clientToServer;
    boolean autoReplace;

    boolean LoopingThread = true;
    private static InjectorService mService;

    SSLThread(Socket in, Socket out, boolean cToS) {
        incoming = in;
        outgoing = out;
        clientToServer = cToS;
    }

    @Override
    public void run() {
        byte[] buffer;
        if (clientToServer) {
            buffer = new byte[Integer.parseInt(buffReq)];
        } else {
            buffer = new byte[Integer.parseInt(buffRes)];
        }

        int bytesRead;
        try {
            InputStream input = incoming.getInputStream();
            OutputStream output = outgoing.getOutputStream();

            while ((bytesRead = input.read(buffer)) != -1) {
                // Only bytesRead bytes are forwarded, so a 300-byte read sends those 300 and not
                // the stale rest of the buffer.
                output.write(buffer, 0, bytesRead);
                output.flush();
            }
        } catch (Exception en) {
            log("Relay: " + en.getMessage());
        }
        // one side is done: close both, which also ends the other direction's thread
        try {
            incoming.close();
            outgoing.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * The first thread copies socket1 to socket2, the second copies socket2 back to socket1.
     */
    public static void connect(InjectorService service, Socket socket1, Socket socket2) {
        // The field is static, so this call also changes the logger of every relay thread still
        // running.
        mService = service;
        new SSLThread(socket1, socket2, true).start();
        new SSLThread(socket2, socket1, false).start();
    }

    private void log(String message) {
        if (mService != null) {
            mService.log(message);
        }
    }
}
