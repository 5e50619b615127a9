/* Stand-in for the OpenVPN library's Connection: one remote of a profile. */
package de.blinkt.openvpn.core;

import java.io.Serializable;

public class Connection implements Serializable {
    public String mServerName = "";
    public String mServerPort = "1194";
    public boolean mUseCustomConfig;
    public String mCustomConfiguration = "";
}
