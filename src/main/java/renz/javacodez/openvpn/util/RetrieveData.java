package renz.javacodez.openvpn.util;

import android.net.TrafficStats;

import java.util.ArrayList;
import java.util.List;

import renz.javacodez.openvpn.view.DataTransferGraph;

public class RetrieveData {
    private static long lastReceived = TrafficStats.UNSUPPORTED;
    private static long lastSent;

    /**
     * Returns the [received, sent] byte totals, and sets the graph's download and upload to what
     * was received and sent since the previous call. Where the device keeps no counts the graph
     * keeps the figures it was given (OpenVPN's byte counts).
     */
    public static synchronized List<Long> findData() {
        long received = TrafficStats.getTotalRxBytes();
        long sent = TrafficStats.getTotalTxBytes();
        if (received != TrafficStats.UNSUPPORTED && lastReceived != TrafficStats.UNSUPPORTED) {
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
