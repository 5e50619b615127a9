/*
 * Starts Main the way the app opens, prints the status line and each spinner's entries with the
 * selected one in brackets, then draws the window's decor view into a bitmap and writes it as a
 * PNG under target. NATIVE graphics mode makes the draw produce real pixels.
 */
package renz.javacodez.openvpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/**
 * The start (README): opens Main as Android does, prints the status line and what the spinners
 * show, and writes target/main-screen.png. Run alone: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Main main = host.startMain();
        System.out.println("Status: " + ((TextView) main.findViewById(R.id.status)).getText());
        for (int id : new int[] {R.id.category, R.id.server_list, R.id.network_list}) {
            Spinner spinner = main.findViewById(id);
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < spinner.getCount(); i++) {
                Object item = spinner.getItemAtPosition(i);
                // Brackets only the entry at the selected position, e.g. " [PREMIUM] VIP PRIVATE".
                items.append(i == spinner.getSelectedItemPosition() ? " [" : " ")
                    .append(item instanceof JSONObject ? ((JSONObject) item).getString("Name") : item)
                    .append(i == spinner.getSelectedItemPosition() ? "]" : "");
            }
            // Prefixes each line with the spinner's resource entry name, such as category.
            System.out.println(main.getResources().getResourceEntryName(id) + ":" + items);
        }
        View screen = main.getWindow().getDecorView();
        // Sized to the decor view's laid-out width and height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/main-screen.png");
    }
}
