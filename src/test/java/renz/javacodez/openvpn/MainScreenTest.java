package renz.javacodez.openvpn;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import com.sdsmdg.tastytoast.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static String items(Spinner spinner) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            names.append(names.length() > 0 ? "," : "")
                .append(item instanceof JSONObject ? ((JSONObject) item).getString("Name") : item);
        }
        return names.toString();
    }

    @Test
    public void opensWithTheBundledServersFile() throws Exception {
        Main main = new AppHost().startMain();
        assertEquals("PREMIUM,VIP,PRIVATE", items(main.findViewById(R.id.category)));
        assertEquals("SG1,SG2", items(main.findViewById(R.id.server_list)));
        assertEquals("Direct,Host Header", items(main.findViewById(R.id.network_list)));
    }
}
