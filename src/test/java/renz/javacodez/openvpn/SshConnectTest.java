package renz.javacodez.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sdsmdg.tastytoast.R;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import renz.javacodez.openvpn.sshcore.SSHTunnelCore;

/** Against this machine's tinyproxy, sshd and stunnel (.ci/servers.sh). */
@RunWith(RobolectricTestRunner.class)
public class SshConnectTest {
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final SSHTunnelCore.VPNListener recorder = states::add;
    private AppHost host;
    private Main main;
    private TextView status;

    Main connect(int type, String password) {
        host = new AppHost();
        main = host.startMain();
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
        SSHTunnelCore.removeVPNListener(recorder);
    }

    static String lines(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            text.append(list.getItemAtPosition(i)).append('\n');
        return text.toString();
    }

    @Test
    public void sshViaProxyConnectsForwardsAndStops() throws Exception {
        connect(R.id.type_ssh_proxy, "vpntest-pass");
        assertTrue(host.runUntil(() -> status.getText().toString().equals("Connected"), 20000));
        assertTrue(states.containsAll(List.of(R.string.state_connecting, R.string.state_auth, R.string.state_connected)));
        assertEquals("Connected Success", ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.vpn_username).isEnabled());
        assertEquals(R.drawable.ic_connected, shadowOf(main.getSystemService(NotificationManager.class))
            .getNotification(1).getSmallIcon().getResId());

        // the SOCKS forward on 1080 carries a connection to a loopback service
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
            assertEquals("hello from the service", new String(in.readAllBytes()));
            viaSocks.close();
        }

        // Log opens LogActivity: the lines logged before it opened, then each new one
        AppHost.findByText(main.findViewById(R.id.space), "Log").performClick();
        host.run(200);
        LogActivity logActivity = (LogActivity) host.started.get(host.started.size() - 1);
        ListView log = logActivity.findViewById(R.id.logView);
        assertTrue(lines(log), lines(log).contains("Forward Successful"));
        stop();
        assertTrue(lines(log), host.runUntil(() -> lines(log).contains("3(tun2socks): terminated"), 3000));
    }

    @Test
    public void sshOverSslConnectsAndStops() {
        connect(R.id.type_ssh_ssl, "vpntest-pass");
        assertTrue(host.runUntil(() -> status.getText().toString().equals("Connected"), 20000));
        assertTrue(SSHTunnelCore.getLogHistory().contains("Connection Type - SSH/SSL"));
        stop();
    }

    @Test
    public void aWrongPasswordEndsInAuthFailed() {
        connect(R.id.type_ssh_proxy, "wrong");
        assertTrue(host.runUntil(() -> states.contains(R.string.state_auth_failed), 20000));
        assertTrue(host.runUntil(() -> status.getText().toString().equals("Disconnected"), 10000));
        assertFalse(states.contains(R.string.state_connected));
        stop();
    }

    @Test
    public void reconnectingKeepsTheTunnelAlive() {
        host = new AppHost();
        SSHTunnelCore core = host.service(SSHTunnelCore.class);
        SSHTunnelCore.EventMsg event = core.new EventMsg();
        event.state = R.string.state_reconnecting;
        SSHTunnelCore.isAlive = false;
        core.handleMessage(Message.obtain(null, 10, event));
        assertTrue(SSHTunnelCore.isAlive);
        assertEquals(R.drawable.ic_auth_failed, shadowOf(core.getSystemService(NotificationManager.class))
            .getNotification(1).getSmallIcon().getResId());
    }
}
