/*
 * Stand-in for the OpenVPN library's LaunchVPN: starts OpenVPNService for the profile named by the
 * shortcut extra, opens LogWindow unless showNoLogWindow, and closes.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.activities.LogWindow;
import de.blinkt.openvpn.core.OpenVPNService;

public class LaunchVPN extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        startService(new Intent(this, OpenVPNService.class).putExtra(OpenVPNService.EXTRA_PROFILE_UUID,
            intent.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID")));
        if (!intent.getBooleanExtra("de.blinkt.openvpn.showNoLogWindow", false))
            startActivity(new Intent(this, LogWindow.class));
        finish();
    }
}
