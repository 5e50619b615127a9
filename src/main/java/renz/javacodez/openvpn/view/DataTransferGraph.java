package renz.javacodez.openvpn.view;

/**
 * The last download and upload figures the traffic graph draws.
 */
public class DataTransferGraph {
    public static long upload;
    public static long download;

    public static class GraphData {

        public void setUp(int bytes, int unused) {
            upload = bytes;
        }

        public void setDown(int bytes, int unused) {
            download = bytes;
        }
    }
}
