package renz.javacodez.openvpn;

import adrt.ADRTLogCatReader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The layout is built in code with no XML. It shows the text of the "error" intent extra, and if
 * the extra is missing, the TextView is left blank.
 */
public class ExceptionActivity extends AppCompatActivity {

    TextView error;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        LinearLayout.LayoutParams leParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        leParams.gravity = Gravity.CENTER;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(leParams);
        setContentView(layout);
        ScrollView errorView = new ScrollView(this);
        // This local shadows the field error, which stays null.
        TextView error = new TextView(this);
        errorView.addView(error);
        layout.addView(errorView);

        error.setText(getIntent().getStringExtra("error"));
    }

    private static Context appContext;

    /**
     * Once per process: a thread that dies of an uncaught exception opens this screen with its
     * stack trace, then the exception goes on to the handler that was there before.
     */
    public static synchronized void install(Context context) {
        if (appContext == null)
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
        appContext = context.getApplicationContext();
    }

    static class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        CrashHandler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            appContext.startActivity(new Intent(appContext, ExceptionActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("error", android.util.Log.getStackTraceString(e)));
            if (previous != null)
                previous.uncaughtException(thread, e);
        }
    }
}
