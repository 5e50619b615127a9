package renz.javacodez.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.LogWindow;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import renz.javacodez.openvpn.openvpncore.InjectorService;

@RunWith(RobolectricTestRunner.class)
public class OpenVpnConnectTest {

    @Test
    public void connectsThroughTheInjectorAndStops() throws Exception {
        // Listens only on loopback with a backlog of 5; try-with-resources closes it when the test
        // ends, which also ends the accept thread.
        try (ServerSocket openvpnServer = new ServerSocket(1194, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = openvpnServer.accept(); OutputStream out = s.getOutputStream()) {
                    // Sends bytes and then holds the socket open, so the connection stays up for
                    // the rest of the test.
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(60000);
                } catch (Exception ignored) {
                }
            }).start();
            AppHost host = new AppHost();
            Main main = host.startMain();
            TextView status = main.findViewById(R.id.status);
            ((EditText) main.findViewById(R.id.vpn_username)).setText("demo");
            ((EditText) main.findViewById(R.id.vpn_password)).setText("demo-pass");
            // The centre button both starts and stops the connection; runUntil allows 10 s for the
            // status to reach Connected.
            host.centre(main).performClick();
            assertTrue(status.getText().toString(),
                host.runUntil(() -> status.getText().toString().startsWith("Connected"), 10000));
            assertTrue(InjectorService.isRunning);
            assertFalse(main.findViewById(R.id.vpn_username).isEnabled());
            assertEquals("Connected Success", ShadowToast.getTextOfLatestToast());
            // Profiles are named server name, dash, category, e.g. SG1-PREMIUM.
            VpnProfile profile = ProfileManager.getInstance(main).getProfileByName("SG1-PREMIUM");
            assertEquals("demo", profile.mUsername);
            assertTrue(profile.mConnections[0].mCustomConfiguration.contains("http-proxy 127.0.0.1 8989"));
            // the bottom bar's Log opens LogWindow with the VPN's log in this mode
            AppHost.findByText(main.findViewById(R.id.space), "Log").performClick();
            host.run(100);
            // The newest activity AppHost saw started is the one the Log button opened.
            Activity logWindow = host.started.get(host.started.size() - 1);
            assertTrue(logWindow instanceof LogWindow);
            // LogWindow's content view holds the log ListView as its first child.
            ListView log = (ListView) ((ViewGroup) logWindow.findViewById(android.R.id.content)).getChildAt(0);
            List<Object> lines = new ArrayList<>();
            for (int i = 0; i < log.getCount(); i++)
                lines.add(log.getItemAtPosition(i));
            assertTrue(lines.toString(), lines.contains("Connected: HTTP/1.0 200 Connection established"));
            // the traffic graph shows OpenVPN's byte counts each second while the injector runs
            LineChart chart = main.findViewById(R.id.chart1);
            assertTrue(host.runUntil(() -> chart.getData() != null
                && chart.getData().getDataSets().get(0).getValues().stream().anyMatch(e -> e.getY() > 0), 5000));
            // The second click stops; the status, the enabled username field, the injector flag
            // and the cleared chart all reflect the stop.
            host.centre(main).performClick();
            assertTrue(status.getText().toString(),
                host.runUntil(() -> status.getText().toString().startsWith("Not connected"), 10000));
            assertTrue(main.findViewById(R.id.vpn_username).isEnabled());
            assertFalse(InjectorService.isRunning);
            assertTrue(host.runUntil(() -> chart.getData() == null, 3000));
            // the injector's traffic thread ends with it
            assertTrue(host.runUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("showNotification")), 3000));
        }
    }

    @Test
    public void startsNothingWithoutUsernameOrPassword() {
        AppHost host = new AppHost();
        Main main = host.startMain();
        host.centre(main).performClick();
        host.run(300);
        assertEquals("Username is empty!", ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.vpn_username)).setText("demo");
        host.centre(main).performClick();
        host.run(300);
        assertEquals("Password is empty!", ShadowToast.getTextOfLatestToast());
        assertFalse(InjectorService.isRunning);
        assertTrue(main.findViewById(R.id.vpn_username).isEnabled());
    }
}
