package renz.javacodez.openvpn.logger;

/**
 * Simple {@link LogNode} filter, removes everything except the message. Useful
 * when you want to have simplified output, maybe showing only a subset of the
 * log entries. This should be placed directly before the sink.
 */
public class MessageOnlyLogFilter implements LogNode {
    LogNode mNext;

    /**
     * Creates a filter that forwards messages to the given node.
     */
    public MessageOnlyLogFilter(LogNode next) {
        mNext = next;
    }

    public MessageOnlyLogFilter() {
    }

    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        if (mNext != null) {
            getNext().println(-1, null, msg, null);
        }

    }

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

}
