/*
 * Tests the two ways of replacing the servers file. Online checks a local HTTP server on port 8765
 * for a newer version and offers it in a dialog. Offline asks for storage permission, opens a file
 * picker rooted at external storage and imports the chosen .js file. chooseUpdate presses the
 * bottom bar's Updates button, picks Online or Offline and presses Ok. waitForDialog then waits
 * for a dialog different from the chooser, and message reads that dialog's text.
 */
package renz.javacodez.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.angads25.filepicker.view.FilePickerDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.blinkt.openvpn.core.ProfileManager;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Version 2 with one server and one network, so the screen's lists and the profile count show
     * whether it was applied.
     */
    static final String NEWER = "{\"Version\": \"2\", \"Servers\": [{\"Name\": \"NEW1\", \"Category\": \"PREMIUM\","
        + " \"IP\": \"127.0.0.1\", \"Port\": \"1194\"}], \"Networks\": [{\"Name\": \"NewNet\", \"Payload\": \"x\"}]}";

    /** Bottom bar Updates, then Online or Offline, then Ok. */
    static Dialog chooseUpdate(AppHost host, Main main, int choice) {
        AppHost.findByText(main.findViewById(R.id.space), "Updates").performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        ((RadioButton) choose.findViewById(choice)).setChecked(true);
        choose.findViewById(R.id.ok_update).performClick();
        host.run(50);
        return choose;
    }

    /**
     * Waits up to 5000 ms for a dialog newer than the chooser.
     */
    static AlertDialog waitForDialog(AppHost host, Dialog before) {
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != before, 5000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void onlineUpdateOffersANewerFile() throws Exception {
        AppHost host = new AppHost();
        Main main = host.startMain();
        Path served = Files.createTempFile("Servers", ".js");
        // Both paths given to the server point at the same file, written below before each check.
        HttpServer server = StandInServer.start(8765, served, served);
        File stored = new File(main.getFilesDir(), "Servers.js");
        try {
            Files.writeString(served, NEWER);
            AlertDialog offer = waitForDialog(host, chooseUpdate(host, main, R.id.online));
            assertTrue(message(offer), message(offer).contains("Version: 2"));
            // Declining stores no Servers.js and keeps the bundled servers.
            offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            host.run(50);
            assertFalse(stored.exists());
            assertEquals("SG1,SG2", MainScreenTest.items(main.findViewById(R.id.server_list)));

            offer = waitForDialog(host, chooseUpdate(host, main, R.id.online));
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.run(50);
            assertEquals("NEW1", MainScreenTest.items(main.findViewById(R.id.server_list)));
            assertEquals("NewNet", MainScreenTest.items(main.findViewById(R.id.network_list)));
            assertEquals("Update Success!", ShadowToast.getTextOfLatestToast());
            // After the update there is one profile, matching the single server in the file.
            assertEquals(1, ProfileManager.getInstance(main).getProfiles().size());

            AlertDialog none = waitForDialog(host, chooseUpdate(host, main, R.id.online));
            // Once the stored version equals the served one, the dialog reports the current
            // version instead of an offer.
            assertTrue(message(none), message(none).endsWith("Your current Server Version is 2"));
        } finally {
            server.stop(0);
        }
        // With the server stopped, the online check ends in an "Update Error:" toast.
        chooseUpdate(host, main, R.id.online);
        assertTrue(host.runUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Update Error:"), 5000));
    }

    /** Marks the file in the picker and presses its Select. */
    static void pick(File file) {
        // The picker is rooted at external storage; markFiles selects the file without browsing to
        // it.
        FilePickerDialog picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(Environment.getExternalStorageDirectory(), picker.getProperties().root);
        picker.markFiles(List.of(file.getAbsolutePath()));
        picker.findViewById(R.id.select).performClick();
    }

    @Test
    public void offlineUpdateAsksForStorageThenImports() throws Exception {
        AppHost host = new AppHost();
        Main main = host.startMain();
        File file = new File(Environment.getExternalStorageDirectory(), "new.js");
        Files.writeString(file.toPath(), NEWER);
        String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE};
        chooseUpdate(host, main, R.id.offline);
        // Offline update requests storage permission with request code 1.
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        // A denied result only shows the toast; no picker opens.
        main.onRequestPermissionsResult(1, permission, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("You need to Grant the permission to use Offline update", ShadowToast.getTextOfLatestToast());

        chooseUpdate(host, main, R.id.offline);
        // The permission is granted before the result is delivered, so the handler goes on to open
        // the picker.
        shadowOf(main.getApplication()).grantPermissions(permission);
        main.onRequestPermissionsResult(1, permission, new int[] {PackageManager.PERMISSION_GRANTED});
        pick(file);
        assertEquals("Update Success!", ShadowToast.getTextOfLatestToast());
        assertEquals("NEW1", MainScreenTest.items(main.findViewById(R.id.server_list)));
    }

    @Test
    public void offlineUpdateRefusesOtherFiles() throws Exception {
        AppHost host = new AppHost();
        // Granted before Main starts, so choosing Offline opens the picker without asking.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Main main = host.startMain();
        File text = new File(Environment.getExternalStorageDirectory(), "servers.txt");
        File bad = new File(Environment.getExternalStorageDirectory(), "bad.js");
        Files.writeString(text.toPath(), NEWER);
        Files.writeString(bad.toPath(), "not a servers file");
        chooseUpdate(host, main, R.id.offline);
        pick(text);
        // A file not ending in .js is refused before it is read.
        assertEquals("The file extension must end with .js", ShadowToast.getTextOfLatestToast());
        chooseUpdate(host, main, R.id.offline);
        pick(bad);
        // A .js file that fails to parse ends in an error toast, and nothing is stored.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Update Error: "));
        assertFalse(new File(main.getFilesDir(), "Servers.js").exists());
        assertEquals("SG1,SG2", MainScreenTest.items(main.findViewById(R.id.server_list)));
    }
}
