/* Stand-in for the OpenVPN library's LogWindow: lists the VPN's log. */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.blinkt.openvpn.core.VpnStatus;

public class LogWindow extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        // Shows a snapshot; the library's window updates live.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, VpnStatus.getlogbuffer()));
        setContentView(list);
    }
}
