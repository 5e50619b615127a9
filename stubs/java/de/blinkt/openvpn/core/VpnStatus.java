/*
 * Stand-in for the OpenVPN library's VpnStatus: the VPN's last state and its listeners, the byte
 * counts and their listeners, and the VPN's log that LogWindow lists.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static final List<String> logbuffer = new ArrayList<>();
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String mLastStateMsg = "";
    private static long mLastIn;
    private static long mLastOut;

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public static boolean isVPNActive() {
        return mLastLevel != ConnectionStatus.LEVEL_AUTH_FAILED && mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static void addStateListener(StateListener listener) {
        // The library also replays the last state to a new listener; this stub does not.
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static String getLastCleanLogMessage(Context context) {
        return mLastStateMsg;
    }

    public static void updateStateString(String state, String msg, ConnectionStatus level) {
        mLastLevel = level;
        mLastStateMsg = msg;
        logInfo(msg);
        for (StateListener listener : stateListeners)
            listener.updateState(state, msg, 0, level);
    }

    public static void updateByteCount(long in, long out) {
        long diffIn = in - mLastIn, diffOut = out - mLastOut;
        mLastIn = in;
        mLastOut = out;
        for (ByteCountListener listener : byteCountListeners)
            listener.updateByteCount(in, out, diffIn, diffOut);
    }

    public static synchronized void logInfo(String message) {
        // Unbounded here; the library keeps a capped number of recent entries.
        logbuffer.add(message);
    }

    public static synchronized String[] getlogbuffer() {
        return logbuffer.toArray(new String[0]);
    }
}
