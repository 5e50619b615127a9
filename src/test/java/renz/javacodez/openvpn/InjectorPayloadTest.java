package renz.javacodez.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import renz.javacodez.openvpn.openvpncore.InjectorService;
import renz.javacodez.openvpn.sshcore.SSHTunnelCore;
import renz.javacodez.openvpn.util.ConfigUtil;

/**
 * The injector's payload rules: a client's request on 127.0.0.1:8989 becomes the payload that
 * reaches the proxy (here a capturing socket on loopback).
 */
@RunWith(RobolectricTestRunner.class)
public class InjectorPayloadTest {
    static final String REQUEST = "CONNECT 127.0.0.1:1194 HTTP/1.0\r\nUser-Agent: t\r\n\r\n";
    private ServerSocket proxy;
    private InjectorService injector;
    private ConfigUtil config;
    private int quiet = 1000;

    @Before
    public void startInjector() throws Exception {
        new AppHost();
        proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        proxy.setSoTimeout(3000);
        config = ConfigUtil.getInstance(RuntimeEnvironment.getApplication());
        config.setConnectionType(1); // the SSH modes log the injector's lines
        config.setProxy("127.0.0.1");
        config.setProxyPort(String.valueOf(proxy.getLocalPort()));
        SSHTunnelCore.log_history.clear();
    }

    @After
    public void stopInjector() throws Exception {
        if (injector != null)
            injector.stopInjector();
        proxy.close();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 8989)) {
                Thread.sleep(20);
            } catch (Exception closed) {
                break;
            }
        }
    }

    /** Sends each request through one injector with this payload; returns what the proxy got. */
    String[] inject(String payload, String... requests) throws Exception {
        config.setPayload(payload);
        if (injector == null) {
            injector = Robolectric.buildService(InjectorService.class).create().get();
            injector.onStartCommand(new Intent("START"), 0, 1);
        }
        String[] received = new String[requests.length];
        for (int r = 0; r < requests.length; r++) {
            Socket client = connect();
            client.getOutputStream().write(requests[r].getBytes());
            received[r] = read();
            client.close();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    private Socket connect() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", 8989);
            } catch (Exception notYet) {
                if (i > 100)
                    throw notYet;
                Thread.sleep(20);
            }
        }
    }

    /** What the proxy got until it was quiet, or null if nothing connected. */
    private String read() throws Exception {
        Socket s;
        try {
            s = proxy.accept();
        } catch (SocketTimeoutException none) {
            return null;
        }
        s.setSoTimeout(quiet);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        InputStream in = s.getInputStream();
        byte[] buffer = new byte[1024];
        try {
            for (int n; (n = in.read(buffer)) != -1; )
                got.write(buffer, 0, n);
        } catch (SocketTimeoutException quiet) {
        }
        s.close();
        return got.toString();
    }

    @Test
    public void expandsTheRequestTags() throws Exception {
        assertEquals("CONNECT 127.0.0.1:1194 HTTP/1.0\r\nHost: 127.0.0.1 port 1194\r\n\n\r"
                + "Raw: CONNECT 127.0.0.1:1194 HTTP/1.0\r\n" + REQUEST.substring(0, REQUEST.length() - 2),
            inject("[method] [host_port] [protocol][crlf]Host: [host] port [port][cr][lf][lfcr]"
                + "Raw: [raw]\\r\\n[real_raw]", REQUEST)[0]);
    }

    @Test
    public void repeatsLineBreakTags() throws Exception {
        assertEquals("A\r\r\rB\n\nC\r\n\r\nD\n\r\n\r",
            inject("A[cr*3]B[lf*2]C[crlf*2]D[lfcr*2]", REQUEST)[0]);
    }

    @Test
    public void splitsAndDelaysThePayload() throws Exception {
        assertEquals("GET / HTTP/1.1\r\n\r\nCONNECT 127.0.0.1:1194\r\n\r\n",
            inject("GET / HTTP/1.1[crlf][crlf][split]CONNECT [host_port][crlf][crlf]", REQUEST)[0]);
        quiet = 2500;
        long start = System.currentTimeMillis();
        assertEquals("first\r\nsecond\r\n", inject("first[crlf][delay_split]second[crlf]", REQUEST)[0]);
        assertTrue(System.currentTimeMillis() - start >= 1500);
    }

    @Test
    public void picksRandomAndCyclesRepeatedPayloads() throws Exception {
        String random = inject("one[random]two", REQUEST)[0];
        assertTrue(random, random.equals("one") || random.equals("two"));
        String[] got = inject("first[repeat]second", REQUEST, REQUEST, REQUEST);
        assertEquals("first|second|first", String.join("|", got));
    }

    @Test
    public void sendsNothingForAnEmptyRequest() throws Exception {
        assertNull(inject("[method] [host_port]", "\r\n")[0]);
        assertTrue(SSHTunnelCore.log_history.contains("Get Request: Get request data failed, empty requestline"));
    }

    @Test
    public void logsACustomPayloadAndHidesAServersPayload() throws Exception {
        config.setIsCustomPayload(true);
        inject("CONNECT [host_port][crlf][crlf]", REQUEST);
        assertTrue(SSHTunnelCore.log_history.contains("Payload: CONNECT 127.0.0.1:1194\\r\\n\\r\\n"));
        config.setIsCustomPayload(false);
        inject("ab[crlf]", REQUEST);
        assertTrue(SSHTunnelCore.log_history.contains("Payload: ****"));
    }
}
