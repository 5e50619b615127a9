package renz.javacodez.openvpn.logger;

/**
 * Helper class for a list (or tree) of {@link LogNode}s.
 *
 * <p>
 * As this implements the {@link LogNode} interface, you can add one
 * {@link LogWrapper}s to another.
 * </p>
 */
public class LogWrapper implements LogNode {
    private LogNode mNext;

    /**
     * Returns the next LogNode in the linked list.
     */
    public LogNode getNext() {
        return mNext;
    }

    /**
     * Sets the LogNode data will be sent to..
     */
    public void setNext(LogNode node) {
        mNext = node;
    }

    /**
     * Prints data out to the console using {@link android.util.Log#println(int, String,
     * String)}.
     *
     * @param priority Log level of the data being logged.  Verbose, Error, etc.
     * @param tag      Tag for for the log data.  Can be used to organize log statements.
     * @param msg      The actual message to be logged.
     * @param tr       If an exception was thrown, this can be sent along for the logging
     *                 facilities to extract and print useful information.
     */
    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        String useMsg = msg == null ? "" : msg;
        if (tr != null) {
            useMsg += "\n" + android.util.Log.getStackTraceString(tr);
        }

        android.util.Log.println(priority, tag, useMsg);

        // Pass the message on to the next LogNode.
        if (mNext != null) {
            mNext.println(priority, tag, msg, tr);
        }
    }
}
