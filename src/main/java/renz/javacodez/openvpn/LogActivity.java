package renz.javacodez.openvpn;

import adrt.ADRTLogCatReader;

import android.os.Bundle;

import java.util.ArrayDeque;

import renz.javacodez.openvpn.logger.Log;
import renz.javacodez.openvpn.sshcore.SSHTunnelCore;
import renz.javacodez.openvpn.logger.LogView;

public class LogActivity extends MainBase {

    private LogView logView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_activity);
        // logView must be assigned here because onStart uses it.
        logView = findViewById(R.id.logView);
        // The history is replayed through the chain, so the chain is joined first.
        logView.onStart();
        initLogHistory();

    }

    /**
     * Stored history lines are replayed through Log.i. If no history exists yet, this returns
     * without logging anything.
     */
    private void initLogHistory() {
        ArrayDeque<String> logMessages = SSHTunnelCore.getLogHistory();
        if(logMessages == null) {
            return;
        }
        for(String message : logMessages) {
            Log.i("", message);
        }
    }

    @Override
    protected void onStart() {
        logView.onStart();
        super.onStart();
    }
}
