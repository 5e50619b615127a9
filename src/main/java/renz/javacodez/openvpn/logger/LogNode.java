package renz.javacodez.openvpn.logger;

/**
 * Basic interface for a logging system that can output to one or more
 * destinations. Note that in addition to classes that will output these logs in
 * some format, one can also implement this interface in order to intercept and
 * formmat logs from other logging systems.
 */
public interface LogNode {
    /**
     * Takes a string and printlns at an appropriate log level.
     * 
     * @param priority
     *            The log level to log at.
     * @param tag
     *            The tag to print out.
     * @param msg
     *            The message to print.
     * @param tr
     *            An optional throwable to log along with the message.
     */
    public void println(int priority, String tag, String msg, Throwable tr);
}
