package renz.javacodez.openvpn.logger;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import renz.javacodez.openvpn.R;

public class LogView extends ListView implements LogNode { // where the log info will be displayed
     public ArrayList<Spanned> arrayList;
     LogNode mNext;
    private ArrayAdapter<Spanned> adapter;

    public LogView(Context context) {

        super(context);

        arrayList = new ArrayList<>();
        adapter = new ArrayAdapter<Spanned>(context,R.layout.log_item,arrayList);
        setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public LogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Formats the given log message and prints it to this LogView.
     * 
     * @param priority
     *            The priority/type of this log message
     * @param tag
     *            The tag associated with this log message
     * @param msg
     *            The actual message to be logged. The actual message to be
     *            logged.
     * @param tr
     *            If an exception was thrown, this can be sent along for the
     *            logging facilities to extract and print useful information.
     */
    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {

        String priorityStr = null;

        // For the purposes of this View, we want to print the priority as readable text.
        switch (priority) {
            case android.util.Log.VERBOSE:
                priorityStr = "VERBOSE";
                break;
            case android.util.Log.DEBUG:
                priorityStr = "DEBUG";
                break;
            case android.util.Log.INFO:
                priorityStr = "INFO";
                break;
            case android.util.Log.WARN:
                priorityStr = "WARN";
                break;
            case android.util.Log.ERROR:
                priorityStr = "ERROR";
                break;
            case android.util.Log.ASSERT:
                priorityStr = "ASSERT";
                break;
            default:
                break;
        }

        // Handily, the Log class has a facility for dealing with Throwables.
        String exceptionStr = null;
        if (tr != null) {
            exceptionStr = android.util.Log.getStackTraceString(tr);
        }

        // Join the non-null parts with tabs.
        StringBuilder outputBuilder = new StringBuilder();
        String delimiter = "\t";
        appendIfNotNull(outputBuilder, priorityStr, delimiter);
        appendIfNotNull(outputBuilder, tag, delimiter);
        appendIfNotNull(outputBuilder, msg, delimiter);
        appendIfNotNull(outputBuilder, exceptionStr, delimiter);

       ((Activity) getContext()).runOnUiThread(new AddLogTask(outputBuilder));

        if (mNext != null) {
            mNext.println(priority, tag, msg, tr);
        }
    }

    /**
     * Joins logger.Log to this view: Log -> LogWrapper -> MessageOnlyLogFilter -> this view. A
     * view from a layout gets its list adapter here.
     */
    public void onStart() {
        if (adapter == null) {
            arrayList = new ArrayList<>();
            adapter = new ArrayAdapter<Spanned>(getContext(), R.layout.log_item, arrayList);
            setAdapter(adapter);
        }
        LogWrapper logWrapper = new LogWrapper();
        logWrapper.setNext(new MessageOnlyLogFilter(this));
        Log.setLogNode(logWrapper);
    }

    public LogNode getNext() {
        return mNext;
    }

    public void setNext(LogNode node) {
        mNext = node;
    }

    private StringBuilder appendIfNotNull(StringBuilder source,
                                          String addStr, String delimiter) {
        if (addStr != null) {
            if (addStr.length() == 0) {
                delimiter = "";
            }
            source.append(addStr).append(delimiter);
        }
        return source;
    }

    class ScrollToBottomTask implements Runnable {
        @Override
        public void run() {
            smoothScrollByOffset(getBottom());
        }
    }

    class AddLogTask implements Runnable {
         private final StringBuilder outputBuilder;
        @Override
        public void run() {
            addLog(outputBuilder.toString());
        }
        AddLogTask(StringBuilder outputBuilder) {
            this.outputBuilder = outputBuilder;
        }
    }
    public void addLog(String message){
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
        if(message.contains("\n")){
            String[] token = message.split("\n");
            for(int i = 0; i < token.length; i++){
                arrayList.add(Html.fromHtml(String.format("(%s) %s",dateFormat.format(new Date()),token[i])));
                        adapter.notifyDataSetChanged();
            }
            return;
        }
        arrayList.add(Html.fromHtml(String.format("(%s) %s",dateFormat.format(new Date()),message)));
            adapter.notifyDataSetChanged();
            post(new ScrollToBottomTask());

    }

}
