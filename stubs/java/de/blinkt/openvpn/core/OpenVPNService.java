/*
 * Stand-in for the OpenVPN library's OpenVPNService. The VPN engine and the tun device are not
 * rebuilt: started for a profile, it opens the connection OpenVPN would open through the
 * profile's "http-proxy HOST PORT" line (CONNECT server:port to that proxy), reports connecting,
 * then connected on a 200 reply or not connected on any other reply or error, and the bytes it
 * reads, until stopVPN closes it. ESTABLISH_SERVICE_BUILDER starts Tun2Socks on a descriptor that
 * stands in for the tun interface; DESTROY_SERVICE_BUILDER stops it.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;

import kpn.soft.dev.kpnrevolution.natives.Tun2Socks;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    private volatile Socket socket;
    private ParcelFileDescriptor tun;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return OpenVPNService.this.stopVPN();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : null;
    }

    /** There is no VPN here to route a socket around. */
    public boolean protect(Socket socket) {
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("ESTABLISH_SERVICE_BUILDER".equals(action)) {
            try {
                // A plain file stands in for the tun interface: it hands its number to Tun2Socks
                // but stays this service's to close.
                tun = new ParcelFileDescriptor(ParcelFileDescriptor.open(new File(getCacheDir(), "tun"),
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
                    @Override
                    public int detachFd() {
                        return getFd();
                    }
                };
                Tun2Socks.Start(tun, 1500, "26.26.26.1", "255.255.255.0", "127.0.0.1:1080", "127.0.0.1:7300", "", true);
            } catch (Exception e) {
                VpnStatus.logInfo("Tun2Socks: " + e.getMessage());
            }
        } else if ("DESTROY_SERVICE_BUILDER".equals(action)) {
            Tun2Socks.Stop();
            try {
                if (tun != null)
                    tun.close();
            } catch (Exception ignored) {
            }
        } else if (intent.hasExtra(EXTRA_PROFILE_UUID)) {
            VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("lastConnectedProfile", profile.getUUIDString()).apply();
            new Thread(new ConnectTask(profile), "OpenVPNService").start();
        }
        return START_NOT_STICKY;
    }

    private boolean stopVPN() {
        Socket s = socket;
        socket = null;
        try {
            if (s != null)
                s.close();
        } catch (Exception ignored) {
        }
        return s != null;
    }

    class ConnectTask implements Runnable {
        private final VpnProfile profile;

        ConnectTask(VpnProfile profile) {
            this.profile = profile;
        }

        @Override
        public void run() {
            Connection remote = profile.mConnections[0];
            String target = remote.mServerName + ":" + remote.mServerPort;
            try {
                String[] proxy = null;
                for (String line : remote.mCustomConfiguration.split("\n")) {
                    if (line.startsWith("http-proxy "))
                        proxy = line.split("\\s+");
                }
                VpnStatus.updateStateString("CONNECTING", "Connecting to " + target + " through " + proxy[1] + ":" + proxy[2],
                    ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
                Socket s = new Socket(proxy[1], Integer.parseInt(proxy[2]));
                socket = s;
                s.getOutputStream().write(("CONNECT " + target + " HTTP/1.0\r\n\r\n").getBytes());
                InputStream in = s.getInputStream();
                StringBuilder reply = new StringBuilder();
                long read = 0;
                for (int c; !reply.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1; read++)
                    reply.append((char) c);
                VpnStatus.updateByteCount(read, 0);
                String status = reply.toString().split("\r\n")[0];
                if (!status.matches("HTTP/\\d\\.\\d 200.*"))
                    throw new Exception("Proxy answered: " + status);
                VpnStatus.updateStateString("CONNECTED", "Connected: " + status, ConnectionStatus.LEVEL_CONNECTED);
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    read += n;
                    VpnStatus.updateByteCount(read, 0);
                }
                VpnStatus.updateStateString("NOPROCESS", "Not connected: the server closed the connection",
                    ConnectionStatus.LEVEL_NOTCONNECTED);
            } catch (Exception e) {
                VpnStatus.updateStateString("NOPROCESS", "Not connected: " + e.getMessage(), ConnectionStatus.LEVEL_NOTCONNECTED);
            } finally {
                stopVPN();
            }
        }
    }
}
