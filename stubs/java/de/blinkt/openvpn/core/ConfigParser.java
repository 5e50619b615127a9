/*
 * Stand-in for the OpenVPN library's ConfigParser: reads a client config's lines and makes a
 * profile with a connection for each "remote host [port]" line.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class ConfigParser {
    private final List<Connection> connections = new ArrayList<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            // Only remote lines count here; the library also parses the other options into the
            // profile.
            if (words[0].equals("remote") && words.length > 1) {
                Connection connection = new Connection();
                connection.mServerName = words[1];
                if (words.length > 2)
                    connection.mServerPort = words[2];
                connections.add(connection);
            }
        }
    }

    public VpnProfile convertProfile() throws IOException {
        if (connections.isEmpty())
            throw new IOException("No remote in the config");
        VpnProfile profile = new VpnProfile("converted Profile");
        profile.mConnections = connections.toArray(new Connection[0]);
        return profile;
    }
}
