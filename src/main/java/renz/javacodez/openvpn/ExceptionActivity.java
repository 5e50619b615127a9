package renz.javacodez.openvpn;

import adrt.ADRTLogCatReader;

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
}
