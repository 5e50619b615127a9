package renz.javacodez.openvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.trilead.ssh2.channel.PsiphonChannelBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Anti-torrent check, crash screen, channel buffer. */
@RunWith(RobolectricTestRunner.class)
public class GuardsTest {

    @Test
    public void anInstalledTorrentAppBlocksMain() {
        AppHost host = new AppHost();
        PackageInfo torrent = new PackageInfo();
        torrent.packageName = "com.utorrent.client";
        shadowOf(host.app.getPackageManager()).installPackage(torrent);
        Main main = host.startMain();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("uTorrent"));
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(50);
        assertTrue(main.isFinishing());
    }

    static String shown(ExceptionActivity activity) {
        return AppHost.first(activity.getWindow().getDecorView(), TextView.class).getText().toString();
    }

    @Test
    public void anUncaughtExceptionOpensTheCrashScreen() throws Exception {
        AppHost host = new AppHost();
        host.startMain();
        Thread dying = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        });
        dying.start();
        dying.join();
        host.run(100);
        ExceptionActivity crash = (ExceptionActivity) host.started.get(host.started.size() - 1);
        assertTrue(shown(crash), shown(crash).startsWith("java.lang.IllegalStateException: worker failed"));
        assertEquals("", shown(Robolectric.buildActivity(ExceptionActivity.class, new Intent()).setup().get()));
    }

    @Test
    public void channelBufferRoundTripsAndDoublesAtItsEnd() throws Exception {
        PsiphonChannelBuffer buffer = new PsiphonChannelBuffer();
        byte[] data = {1, 2, 3, 4, 5};
        buffer.write(10, data, 0, 5);
        buffer.move(10, 0, 5);
        byte[] out = new byte[5];
        buffer.read(0, out, 0, 5);
        assertArrayEquals(data, out);

        buffer.write(34998, data, 0, 5); // reaches the end of 35000: doubled, earlier bytes kept
        buffer.write(69990, data, 0, 5);
        byte[] all = new byte[5];
        buffer.read(34998, all, 0, 5);
        assertArrayEquals(data, all);
        buffer.read(0, out, 0, 5);
        assertArrayEquals(data, out);
    }
}
