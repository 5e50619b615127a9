package renz.javacodez.openvpn.util;

import android.net.TrafficStats;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

import renz.javacodez.openvpn.view.DataTransferGraph;

public class RetrieveData {
    private static long lastReceived = -1;
    private static long lastSent = -1;

    /**
     * Returns the app's [received, sent] byte totals, and sets the graph's download and upload to
     * what was received and sent since the previous call.
     */
    public static synchronized List<Long> findData() {
        long received = Math.max(0, TrafficStats.getUidRxBytes(Process.myUid()));
        long sent = Math.max(0, TrafficStats.getUidTxBytes(Process.myUid()));
        if (lastReceived >= 0) {
            DataTransferGraph.download = Math.max(0, received - lastReceived);
            DataTransferGraph.upload = Math.max(0, sent - lastSent);
        }
        lastReceived = received;
        lastSent = sent;
        List<Long> data = new ArrayList<>();
        data.add(received);
        data.add(sent);
        return data;
    }
}
