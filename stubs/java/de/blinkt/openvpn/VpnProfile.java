/* Stand-in for the OpenVPN library's VpnProfile: the settings this app sets and reads. */
package de.blinkt.openvpn;

import de.blinkt.openvpn.core.Connection;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {
    public String mName;
    public String mUsername;
    public String mPassword;
    public boolean mUseDefaultRoute;
    public boolean mUseLzo;
    public Connection[] mConnections = new Connection[0];
    private final String mUuid = UUID.randomUUID().toString();

    public VpnProfile(String name) {
        mName = name;
    }

    public String getUUIDString() {
        return mUuid;
    }
}
