package kpn.soft.dev.kpnrevolution.natives;

import android.os.ParcelFileDescriptor;

import java.net.Socket;

import renz.javacodez.openvpn.logger.Log;
import renz.javacodez.openvpn.sshcore.SSHTunnelCore;

public class Tun2Socks {
    private static ParcelFileDescriptor mVpnInterfaceFileDescriptor;
    private static int mVpnInterfaceMTU;
    private static String mVpnIpAddress;
    private static String mVpnNetMask;
    private static String mSocksServerAddress;
    private static String mUdpgwServerAddress;
    private static boolean mUdpgwTransparentDNS;
    private static String mDnsgwAddress;
    private static Thread mThread;
    private static SSHTunnelCore mTunnelCore;
    private static final int LOG_LEVEL = 3;

    public interface IProtectSocket {
        public boolean doVpnProtect(Socket socket);
    }

    // ===== Native methods ======================================

    public native static int runTun2Socks(
            int vpnInterfaceFileDescriptor,
            int vpnInterfaceMTU,
            String vpnIpAddress,
            String vpnNetMask,
            String socksServerAddress,
            String udpgwServerAddress,
            String dnsgwAddress,
            int udpgwTransparentDNS);

    public native static int terminateTun2Socks();

    // ===== Tun2Socks logic ======================================

    public static synchronized void Start(
            ParcelFileDescriptor vpnInterfaceFileDescriptor,
            int vpnInterfaceMTU,
            String vpnIpAddress,
            String vpnNetMask,
            String socksServerAddress,
            String udpgwServerAddress,
            String dnsgwAddress,
            boolean udpgwTransparentDNS)
    {
        // Stopping first means at most one native tun2socks thread exists. Stop joins that thread
        // before the static fields are overwritten.
        Stop();
        mVpnInterfaceFileDescriptor = vpnInterfaceFileDescriptor;
        mVpnInterfaceMTU = vpnInterfaceMTU;
        mVpnIpAddress = vpnIpAddress;
        mVpnNetMask = vpnNetMask;
        mSocksServerAddress = socksServerAddress;
        mUdpgwServerAddress = udpgwServerAddress;
        mUdpgwTransparentDNS = udpgwTransparentDNS;
        mDnsgwAddress = dnsgwAddress;
        // The runnable reads the static fields only when it runs, so they must all be assigned
        // before start().
        mThread = new Thread(new TunnelRunnable());
        mThread.start();
    }

    public static synchronized void Stop() {
        if (mThread != null) {
            try {
                // This makes the blocking runTun2Socks return so the join below can finish. Any
                // exception is ignored so the join still happens.
                terminateTun2Socks();
            } catch (Exception e) {
            }
            try {
                mThread.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and mThread is still cleared even if the join
                // was cut short.
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
    }

    public static void logTun2Socks(String level, String channel, String msg) {
        // Example: level "3", channel "tun", msg "up" gives "3(tun): up", logged with an empty
        // tag.
        String logMsg = level + "(" + channel + "): " + msg;
        Log.i("", logMsg);
    }

    // ===== Runnable ======================================

    static class TunnelRunnable implements Runnable {

        /**
         * detachFd hands ownership of the descriptor to native code, so closing the
         * ParcelFileDescriptor afterwards no longer closes it. A second detach of the same object
         * is not possible.
         */
        @Override
        public void run() {
            // runTun2Socks blocks until Tun2Socks terminates
            runTun2Socks(
                mVpnInterfaceFileDescriptor.detachFd(),
                mVpnInterfaceMTU,
                mVpnIpAddress,
                mVpnNetMask,
                mSocksServerAddress,
                mUdpgwServerAddress,
                mDnsgwAddress,
                mUdpgwTransparentDNS ? 1 : 0);
        }
    }

    // ===== Load tun2socks native library ======================================

    static {
        // Runs when the class is first used, so the library is loaded before any native method is
        // called.
        System.loadLibrary("tun2socks");
    }
}
