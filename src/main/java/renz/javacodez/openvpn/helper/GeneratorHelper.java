package renz.javacodez.openvpn.helper;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import de.blinkt.openvpn.VpnProfile;

import renz.javacodez.openvpn.util.ConfigUtil;

/**
 * The payload generator: a bug host and a request method make a payload in the injector's tags.
 */
public class GeneratorHelper {

    private static final String[] METHODS = {"CONNECT", "GET", "POST", "PUT", "HEAD"};

    private final Context context;
    private CancelListener listener;
    private VpnProfile profile;
    private AlertDialog dialog;
    private EditText host;
    private Spinner method;

    public interface CancelListener {
        void onCancel(boolean canceled);
    }

    public GeneratorHelper(Context context) {
        this.context = context;
    }

    public void setCancelListener(CancelListener listener) {
        this.listener = listener;
    }

    public void setVpnProfile(VpnProfile profile) {
        this.profile = profile;
    }

    public void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        host = new EditText(context);
        host.setHint("Bug Host");
        method = new Spinner(context);
        method.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, METHODS));
        layout.addView(host);
        layout.addView(method);
        dialog = new AlertDialog.Builder(context)
            .setTitle(String.format("Generate Payload - %s", profile == null ? "" : profile.mName))
            .setView(layout)
            .setPositiveButton("Generate", null)
            .setNegativeButton("Cancel", null)
            .setCancelable(false)
            .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new GenerateListener());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new CancelButtonListener());
    }

    class GenerateListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            String bugHost = host.getText().toString().trim();
            if (bugHost.isEmpty()) {
                Toast.makeText(context, "Bug Host is empty!", Toast.LENGTH_SHORT).show();
                return;
            }
            ConfigUtil.getInstance(context).setPayload(String.format(
                "%s [host_port] [protocol][crlf]Host: %s[crlf][crlf]", method.getSelectedItem(), bugHost));
            dialog.dismiss();
            if (listener != null)
                listener.onCancel(false);
        }
    }

    class CancelButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            dialog.dismiss();
            if (listener != null)
                listener.onCancel(true);
        }
    }
}
