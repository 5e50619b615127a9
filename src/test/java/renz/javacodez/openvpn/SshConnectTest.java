/*
 * Connects the SSH tunnel through the screen and follows it with a listener that records each
 * state into a thread-safe list. connect() starts Main, registers the listener, fills the fixed
 * test account and presses the centre button; stop() presses it again and waits for Disconnected.
 * The @After hook removes the listener because it is registered through a static method.
 * throughSocks reads a one-shot loopback service through the SOCKS forward on 1080 to prove the
 * tunnel carries traffic. The last two tests call SSHTunnelCore directly for the sticky restart
 * and the reconnecting message.
 */
package renz.javacodez.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import renz.javacodez.openvpn.openvpncore.InjectorService;
import renz.javacodez.openvpn.sshcore.SSHTunnelCore;

/** Against this machine's tinyproxy, sshd and stunnel (.ci/servers.sh). */
@RunWith(RobolectricTestRunner.class)
public class SshConnectTest {
    /**
     * A copy-on-write list, so the test thread can read the states while other threads append
     * them.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    /**
     * Kept as one instance so the same reference can be unregistered in forget.
     */
    private final SSHTunnelCore.VPNListener recorder = states::add;
    private AppHost host;
    private Main main;
    private TextView status;

    /**
     * Stores host, main and status in fields so stop and the test bodies can use them after the
     * click.
     */
    Main connect(int type, String password) {
        host = new AppHost();
        main = host.startMain();
        // Registered before the click so the first states are recorded.
        SSHTunnelCore.setVPNListener(recorder);
        ((RadioButton) main.findViewById(type)).setChecked(true);
        ((EditText) main.findViewById(R.id.vpn_username)).setText("vpntest");
        ((EditText) main.findViewById(R.id.vpn_password)).setText(password);
        status = main.findViewById(R.id.status);
        AppHost.centre(main).performClick();
        return main;
    }

    void stop() {
        AppHost.centre(main).performClick();
        assertTrue(host.runUntil(() -> status.getText().toString().equals("Disconnected"), 10000));
        assertTrue(main.findViewById(R.id.vpn_username).isEnabled());
        assertFalse(SSHTunnelCore.isAlive);
    }

    @After
    public void forget() {
        // Registration is static; removing it keeps this test's list from receiving later tests'
        // states.
        SSHTunnelCore.removeVPNListener(recorder);
    }

    static String lines(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            text.append(list.getItemAtPosition(i)).append('\n');
        return text.toString();
    }

    /** What a loopback service sends, read through the SOCKS forward on 1080. */
    static String throughSocks() throws Exception {
        // Port 0 takes any free port; the service accepts one connection, writes its text and
        // closes, which ends the reader's stream.
        try (ServerSocket service = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = service.accept()) {
                    s.getOutputStream().write("hello from the service".getBytes());
                } catch (Exception ignored) {
                }
            }).start();
            Socket viaSocks = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1080)));
            viaSocks.connect(new InetSocketAddress("127.0.0.1", service.getLocalPort()), 5000);
            viaSocks.setSoTimeout(5000);
            InputStream in = viaSocks.getInputStream();
            String text = new String(in.readAllBytes());
            viaSocks.close();
            return text;
        }
    }

    @Test
    public void sshViaProxyConnectsForwardsAndStops() throws Exception {
        connect(R.id.type_ssh_proxy, "vpntest-pass");
        assertTrue(host.runUntil(() -> status.getText().toString().equals("Connected"), 20000));
        // containsAll checks that each state was reached, not their order.
        assertTrue(states.containsAll(List.of(R.string.state_connecting, R.string.state_auth, R.string.state_connected)));
        assertEquals("Connected Success", ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.vpn_username).isEnabled());
        // Notification id 1 shows the connected icon while the tunnel is up.
        assertEquals(R.drawable.ic_connected, shadowOf(main.getSystemService(NotificationManager.class))
            .getNotification(1).getSmallIcon().getResId());

        // the SOCKS forward on 1080 carries a connection to a loopback service
        assertEquals("hello from the service", throughSocks());

        // Log opens LogActivity: the lines logged before it opened, then each new one
        AppHost.findByText(main.findViewById(R.id.space), "Log").performClick();
        host.run(200);
        LogActivity logActivity = (LogActivity) host.started.get(host.started.size() - 1);
        ListView log = logActivity.findViewById(R.id.logView);
        assertTrue(lines(log), lines(log).contains("Forward Successful"));
        stop();
        // The log view keeps taking new lines after the stop, up to the tun2socks termination
        // line.
        assertTrue(lines(log), host.runUntil(() -> lines(log).contains("3(tun2socks): terminated"), 3000));
    }

    @Test
    public void sshOverSslConnectsAndStops() throws Exception {
        connect(R.id.type_ssh_ssl, "vpntest-pass");
        assertTrue(host.runUntil(() -> status.getText().toString().equals("Connected"), 20000));
        assertTrue(SSHTunnelCore.getLogHistory().contains("Connection Type - SSH/SSL"));
        // a connection that closes before its request line leaves the injector serving the next
        new Socket("127.0.0.1", 8989).close();
        try (Socket next = new Socket("127.0.0.1", 8989)) {
            next.setSoTimeout(5000);
            next.getOutputStream().write("CONNECT 127.0.0.1:4443 HTTP/1.0\r\n\r\n".getBytes());
            // Reads exactly 35 bytes, the length of "HTTP/1.0 200 Connection established".
            assertEquals("HTTP/1.0 200 Connection established", new String(next.getInputStream().readNBytes(35)));
        }
        stop();
    }

    @Test
    public void aWrongPasswordEndsInAuthFailed() {
        connect(R.id.type_ssh_proxy, "wrong");
        assertTrue(host.runUntil(() -> states.contains(R.string.state_auth_failed), 20000));
        assertTrue(host.runUntil(() -> status.getText().toString().equals("Disconnected"), 10000));
        // A failed login must never have reached the connected state.
        assertFalse(states.contains(R.string.state_connected));
        stop();
    }

    @Test
    public void aLostConnectionReconnectsAndTheServiceStays() throws Exception {
        connect(R.id.type_ssh_proxy, "vpntest-pass");
        assertTrue(host.runUntil(() -> status.getText().toString().equals("Connected"), 20000));
        SSHTunnelCore core = host.service(SSHTunnelCore.class);
        // Each reason runs connectionLost on its own thread; the loop waits up to 20 s for it to
        // return and then checks for a reconnect.
        for (String reason : new String[] {"socket closed", "The connect timeout expired"}) {
            states.clear();
            Thread lost = new Thread(() -> core.connectionLost(new SocketException(reason)));
            lost.start();
            assertTrue(host.runUntil(() -> !lost.isAlive(), 20000));
            host.run(200);
            assertTrue(reason + states, states.contains(R.string.state_connected));
            // The service must not have stopped itself, and the SOCKS forward must still work
            // after each reconnect.
            assertFalse(reason, shadowOf(core).isStoppedBySelf());
            assertEquals("hello from the service", throughSocks());
        }
        stop();
    }

    @Test
    public void aStickyRestartWithNoIntentStartsNothing() {
        host = new AppHost();
        // A null intent stands for a sticky restart; neither service may start the injector from
        // it.
        host.service(InjectorService.class).onStartCommand(null, 0, 1);
        assertEquals(Service.START_STICKY, host.service(SSHTunnelCore.class).onStartCommand(null, 0, 1));
        assertFalse(InjectorService.isRunning);
    }

    @Test
    public void reconnectingKeepsTheTunnelAlive() {
        host = new AppHost();
        SSHTunnelCore core = host.service(SSHTunnelCore.class);
        // EventMsg is an inner class, so it needs an existing service instance.
        SSHTunnelCore.EventMsg event = core.new EventMsg();
        event.state = R.string.state_reconnecting;
        // Cleared first, so the assertion shows that handling the reconnecting event sets isAlive
        // again.
        SSHTunnelCore.isAlive = false;
        core.handleMessage(Message.obtain(null, 10, event));
        assertTrue(SSHTunnelCore.isAlive);
        // While reconnecting, notification 1 shows the auth-failed icon.
        assertEquals(R.drawable.ic_auth_failed, shadowOf(core.getSystemService(NotificationManager.class))
            .getNotification(1).getSmallIcon().getResId());
    }
}
