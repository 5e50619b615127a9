/*
 * Robolectric tests that drive the Main screen through AppHost: startMain opens it, run and
 * runUntil advance the main looper, and assertions read spinners, default SharedPreferences,
 * dialogs and toasts. State is seeded by writing preferences or a Servers.js file before
 * startMain, and a second startMain checks what the screen restores. Helpers open the custom
 * payload dialog, the payload generator and the account duration dialog and hand them back for
 * assertions. The duration test runs a local HTTP server on port 8765 for its account lookups and
 * stops it in a finally block, then checks the failure shown once nothing listens.
 */
package renz.javacodez.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import renz.javacodez.openvpn.util.ConfigUtil;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Flattens a spinner into a comma-separated list: JSONObject items contribute their "Name"
     * field and anything else its toString. The comma goes in only once the builder is non-empty,
     * so an empty spinner gives "" and one item gives no separator.
     */
    static String items(Spinner spinner) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            names.append(names.length() > 0 ? "," : "")
                .append(item instanceof JSONObject ? ((JSONObject) item).getString("Name") : item);
        }
        return names.toString();
    }

    /**
     * The same default preferences file Main reads, so values committed here before startMain act
     * as stored state.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void opensWithTheBundledServersFile() throws Exception {
        // With no Servers.js in the files directory, the screen falls back to the bundled servers
        // file.
        Main main = new AppHost().startMain();
        assertEquals("PREMIUM,VIP,PRIVATE", items(main.findViewById(R.id.category)));
        assertEquals("SG1,SG2", items(main.findViewById(R.id.server_list)));
        assertEquals("Direct,Host Header", items(main.findViewById(R.id.network_list)));
        assertNull(ShadowDialog.getLatestDialog()); // no torrent app installed
    }

    @Test
    public void opensWithAStoredServersFileAndTheLastState() throws Exception {
        // A Servers.js in the app's files directory takes precedence over the bundled file;
        // holding one server and one network, it makes each list show exactly that entry.
        Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Servers.js").toPath(),
            "{\"Version\": \"7\", \"Servers\": [{\"Name\": \"DE1\", \"Category\": \"PREMIUM\", \"IP\": \"127.0.0.1\","
            + " \"Port\": \"1194\"}], \"Networks\": [{\"Name\": \"Stored\", \"Payload\": \"x\"}], \"SSLNetworks\": []}");
        // commit() writes synchronously, so the values are stored before Main reads them;
        // CONNECT_TYPE 1 makes the screen check the SSH-proxy type and show the stored SSH status
        // string.
        prefs().edit().putInt("CONNECT_TYPE", 1).putInt("SSH_STATUS", R.string.state_auth_failed).commit();
        Main main = new AppHost().startMain();
        assertEquals("DE1", items(main.findViewById(R.id.server_list)));
        assertEquals("Stored", items(main.findViewById(R.id.network_list)));
        assertEquals("Authentication Failed", ((TextView) main.findViewById(R.id.status)).getText().toString());
        assertTrue(((RadioButton) main.findViewById(R.id.type_ssh_proxy)).isChecked());

        // With CONNECT_TYPE 0 the status line shows the stored OPENVPN_STATUS text instead of the
        // SSH status resource.
        prefs().edit().putInt("CONNECT_TYPE", 0).putString("OPENVPN_STATUS", "Connected: HTTP/1.0 200").commit();
        main = new AppHost().startMain();
        assertEquals("Connected: HTTP/1.0 200", ((TextView) main.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void remembersCategoryServerPayloadToggleAndTunnelType() throws Exception {
        AppHost host = new AppHost();
        Main main = host.startMain();
        Spinner category = main.findViewById(R.id.category), servers = main.findViewById(R.id.server_list);
        // Spinner selection reaches Main through posted callbacks, so each setSelection is
        // followed by host.run to deliver it before asserting.
        category.setSelection(1);
        host.run(100);
        assertEquals("US1,US2", items(servers));
        servers.setSelection(1);
        host.run(100);
        category.setSelection(0);
        host.run(100);
        // Returning to category 0 resets the server spinner to its first entry.
        assertEquals(0, servers.getSelectedItemPosition());
        // The key is "USE_PAYLOAD" followed by the server name; setting it for US2 makes reopening
        // category 1 select US2 and check the payload toggle.
        prefs().edit().putBoolean("USE_PAYLOAD" + "US2", true).commit();
        category.setSelection(1);
        host.run(100);
        assertEquals("US2", ((JSONObject) servers.getSelectedItem()).getString("Name"));
        assertTrue(((ToggleButton) main.findViewById(R.id.custom_payload)).isChecked());
        // one profile for each server shown, however often its category loads
        assertEquals(4, ProfileManager.getInstance(main).getProfiles().size());

        ((RadioButton) main.findViewById(R.id.type_ssh_ssl)).setChecked(true);
        // Checking the SSH/SSL type swaps the network list to the SSL networks; the fresh AppHost
        // below shows that type, list and server survive a restart.
        assertEquals("SNI localhost,SNI example", items(main.findViewById(R.id.network_list)));
        main = new AppHost().startMain();
        assertTrue(((RadioButton) main.findViewById(R.id.type_ssh_ssl)).isChecked());
        assertEquals("SNI localhost,SNI example", items(main.findViewById(R.id.network_list)));
        assertEquals("US2", ((JSONObject) ((Spinner) main.findViewById(R.id.server_list)).getSelectedItem()).getString("Name"));
    }

    static AlertDialog openCustomPayload(AppHost host, Main main) {
        main.findViewById(R.id.custom_payload).performClick();
        host.run(50);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void customPayloadDialogSavesRefusesAndCancels() {
        AppHost host = new AppHost();
        Main main = host.startMain();
        ToggleButton toggle = main.findViewById(R.id.custom_payload);
        AlertDialog dialog = openCustomPayload(host, main);
        // Saving an empty payload is refused with a toast and leaves the dialog open.
        dialog.findViewById(R.id.custom_btn_save).performClick();
        assertEquals("Payload is empty!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.custom_payload_input)).setText("GET / HTTP/1.1[crlf][crlf]");
        dialog.findViewById(R.id.custom_btn_save).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(toggle.isChecked());
        assertEquals("GET / HTTP/1.1[crlf][crlf]", ConfigUtil.getInstance(main).getPayload());

        ((RadioButton) main.findViewById(R.id.type_ssh_ssl)).setChecked(true);
        toggle.performClick(); // off
        // Once the type is SSH/SSL the same dialog requires an SNI host instead of a payload
        // before it saves.
        dialog = openCustomPayload(host, main);
        dialog.findViewById(R.id.custom_btn_save).performClick();
        assertEquals("SNI Host cannot be empty!", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.custom_sni_input)).setText("sni.example");
        dialog.findViewById(R.id.custom_btn_save).performClick();
        assertEquals("sni.example", ConfigUtil.getInstance(main).getSni());

        // Cancelling by button or by back leaves the toggle unchecked, which the two assertions
        // below check.
        toggle.performClick();
        openCustomPayload(host, main).findViewById(R.id.custom_btn_cancel).performClick();
        assertFalse(toggle.isChecked());
        openCustomPayload(host, main).cancel(); // back
        host.run(50);
        assertFalse(toggle.isChecked());
    }

    /** Advance shows the generator, then the custom dialog again on top of it. */
    static AlertDialog openGenerator(AlertDialog custom) {
        custom.findViewById(R.id.custom_btn_advance).performClick();
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Advance shows the generator and then shows the custom dialog again, so the generator is
        // second-to-last among shown dialogs.
        return (AlertDialog) shown.get(shown.size() - 2);
    }

    @Test
    public void payloadGeneratorStoresRefusesAndCancels() {
        AppHost host = new AppHost();
        Main main = host.startMain();
        ToggleButton toggle = main.findViewById(R.id.custom_payload);
        AlertDialog custom = openCustomPayload(host, main);
        AlertDialog generator = openGenerator(custom);
        assertTrue(generator.isShowing());
        // The positive button with no host refuses with a toast and keeps the generator open.
        generator.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Bug Host is empty!", ShadowToast.getTextOfLatestToast());
        assertTrue(generator.isShowing());
        // The generator's host field is the first EditText found in its window's view tree.
        AppHost.first(generator.getWindow().getDecorView(), EditText.class).setText("bug.example");
        generator.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The host typed above lands in the template, and the result is both stored as the payload
        // and copied into the custom dialog's input.
        String payload = "CONNECT [host_port] [protocol][crlf]Host: bug.example[crlf][crlf]";
        assertEquals(payload, ConfigUtil.getInstance(main).getPayload());
        assertEquals(payload, ((EditText) custom.findViewById(R.id.custom_payload_input)).getText().toString());
        assertTrue(toggle.isChecked());
        // While a custom payload is on, the network spinner is disabled.
        assertFalse(main.findViewById(R.id.network_list).isEnabled());

        // Cancelling the generator turns the toggle off and re-enables the network spinner.
        openGenerator(custom).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(toggle.isChecked());
        assertTrue(main.findViewById(R.id.network_list).isEnabled());
    }

    static Dialog durationDialog(AppHost host, Main main, String user, String pass) {
        ((EditText) main.findViewById(R.id.vpn_username)).setText(user);
        ((EditText) main.findViewById(R.id.vpn_password)).setText(pass);
        shadowOf(main).clickMenuItem(R.id.menu_duration);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Waits up to 5000 ms until the progress view is hidden, which happens when the lookup
        // ends, whether it succeeded or failed.
        host.runUntil(() -> !dialog.findViewById(R.id.duration_progress).isShown(), 5000);
        return dialog;
    }

    /**
     * Joins the three duration texts with "|" in the order premium, vip, private.
     */
    static String durations(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.premium_duration)).getText() + "|"
            + ((TextView) dialog.findViewById(R.id.vip_duration)).getText() + "|"
            + ((TextView) dialog.findViewById(R.id.private_duration)).getText();
    }

    @Test
    public void accountDurationFromTheAccountService() throws Exception {
        AppHost host = new AppHost();
        Main main = host.startMain();
        Path accounts = Files.createTempFile("accounts", ".txt");
        // Account line: user, password, then three dates; the 2999 dates give days left and the
        // 2020 one gives Expired.
        Files.writeString(accounts, "demo demo-pass 2999-01-01 2999-01-01 2020-01-01\n");
        // Serves on port 8765 with a servers path that does not exist and the account file above.
        HttpServer server = StandInServer.start(8765, accounts.resolveSibling("none.js"), accounts);
        try {
            Dialog dialog = durationDialog(host, main, "demo", "demo-pass");
            // Computed like the screen's days-left text, e.g. today to 2999-01-01 counted in whole
            // days.
            String left = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2999, 1, 1)) + " days left";
            assertEquals(left + "|" + left + "|Expired", durations(dialog));
            ((TextView) dialog.findViewById(R.id.premium_duration)).setText("");
            dialog.findViewById(R.id.refresh_duration).performClick();
            assertTrue(host.runUntil(() -> durations(dialog).startsWith(left), 5000));

            // An unknown user or a wrong password leaves every field at "--/--" and shows the
            // reason in a toast.
            assertEquals("--/--|--/--|--/--", durations(durationDialog(host, main, "nobody", "x")));
            assertEquals("Unknown account", ShadowToast.getTextOfLatestToast());
            assertEquals("--/--|--/--|--/--", durations(durationDialog(host, main, "demo", "wrong")));
            assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
        // With the server stopped the lookup fails, and the toast carries the connection-refused
        // message.
        assertEquals("--/--|--/--|--/--", durations(durationDialog(host, main, "demo", "demo-pass")));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
    }

    @Test
    public void destroyingMainEndsItsGraphRefresher() throws Exception {
        // The constructor is called for its setup, since Main is then built directly with
        // Robolectric rather than through startMain.
        new AppHost();
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class).setup();
        // Reads Main's private dataUpdate thread by reflection so the test can wait on it after
        // destroy.
        Field field = Main.class.getDeclaredField("dataUpdate");
        field.setAccessible(true);
        Thread refresher = (Thread) field.get(screen.get());
        screen.destroy();
        // Waits up to 3000 ms for the thread to end; the assertion fails if it is still running
        // after that.
        refresher.join(3000);
        assertFalse(refresher.isAlive());
    }

    @Test
    public void aboutAndExit() {
        AppHost host = new AppHost();
        Main main = host.startMain();
        // The bottom bar's Info button and the About menu item both open the about dialog.
        AppHost.findByText(main.findViewById(R.id.space), "Info").performClick();
        assertEquals("Build By Sam Carter",
            ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.developer)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppHost.findByText(main.findViewById(R.id.space), "Exit").performClick();
        assertTrue(main.isFinishing());
        // Exit finishes the activity, so a fresh Main is started to check the Exit menu item
        // separately.
        main = host.startMain();
        shadowOf(main).clickMenuItem(R.id.menu_exit);
        assertTrue(main.isFinishing());
    }
}
