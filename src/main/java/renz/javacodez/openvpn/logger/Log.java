package renz.javacodez.openvpn.logger;

/**
 * Entry of the logger chain. LogView.onStart joins its LogNode chain here; with nothing joined a
 * line is dropped.
 */
public class Log {
    private static LogNode mLogNode;

    public static void setLogNode(LogNode node) {
        mLogNode = node;
    }

    public static void i(String tag, String msg) {
        LogNode node = mLogNode;
        if (node != null) {
            node.println(android.util.Log.INFO, tag, msg, null);
        }
    }
}
