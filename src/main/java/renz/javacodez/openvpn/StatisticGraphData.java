package renz.javacodez.openvpn;

/**
 * Keeps the byte totals of the current connection.
 */
public class StatisticGraphData {

    private static StatisticGraphData mStatisticData;
    private final DataTransferStats mDataTransferStats = new DataTransferStats();

    public static synchronized StatisticGraphData getStatisticData() {
        if (mStatisticData == null) {
            mStatisticData = new StatisticGraphData();
        }
        return mStatisticData;
    }

    public DataTransferStats getDataTransferStats() {
        return mDataTransferStats;
    }

    public static class DataTransferStats {
        private long bytesReceived;
        private long bytesSent;
        private boolean connected;

        public synchronized void startConnected() {
            bytesReceived = 0;
            bytesSent = 0;
            connected = true;
        }

        public synchronized void stop() {
            connected = false;
        }

        public synchronized void addBytesReceived(long bytes) {
            if (connected)
                bytesReceived += bytes;
        }

        public synchronized void addBytesSent(long bytes) {
            if (connected)
                bytesSent += bytes;
        }
    }
}
