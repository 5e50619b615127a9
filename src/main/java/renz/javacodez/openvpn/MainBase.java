/*
 * Base activity that ties the app's VPN screens to their background services and to a JSON server
 * list. doBind binds an OpenVPN service and an injector service; their connection callbacks fill
 * or clear the two service fields, which stopVPN reads to shut down whichever tunnel mode is
 * selected. The server list is read from a file saved in app storage, falling back to a bundled
 * raw resource, and startImport replaces that file before asking Main to reload. prepareService
 * ends the process unless the package's signing signatures match a fixed string.
 */
package renz.javacodez.openvpn;

import adrt.ADRTLogCatReader;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONObject;

import renz.javacodez.openvpn.openvpncore.InjectorService;
import renz.javacodez.openvpn.sshcore.SSHTunnelCore;
import renz.javacodez.openvpn.util.Util;

public abstract class MainBase extends AppCompatActivity {

    public static final String APP_SIGNATURE = "308203a830820290a003020102020473a96994300d06092a864886f70d0101050500308194310b3009060355040613025048310f300d06035504080c065427626f6c69310f300d06035504070c065427626f6c693127302506035504090c1e4b656d6174752c4c616d626c6574652c536f75746820436f74616261746f3110300e060355040a0c07416e64726f69643110300e060355040b0c07416e64726f69643116301406035504030c0d47616d6520556e6976657273653020170d3139303632363033343731385a180f32313139313031303033343731385a308194310b3009060355040613025048310f300d06035504080c065427626f6c69310f300d06035504070c065427626f6c693127302506035504090c1e4b656d6174752c4c616d626c6574652c536f75746820436f74616261746f3110300e060355040a0c07416e64726f69643110300e060355040b0c07416e64726f69643116301406035504030c0d47616d6520556e69766572736530820122300d06092a864886f70d01010105000382010f003082010a0282010100b7710de0cc7177f56aac8ae555e3d359c5f7074b41f8cab0c21faf92e9d3722a0b1be0387d4a82025c1bd4d7f7cb987d7dc532f358d45ecb286f5a8635c64ee536ce5a7bae0b33dddd2015a103fc562d06ec5ae31180aa5352a1d5a669034798a9fb7ea9b843d33afb3acf02beab7f0e78e5a4c0ef3b31b6b0b68614a8411b3cf826429e856c4dd175747d55275e85d705ac0ee9de4127737954577c020ae084fb962ae0ff94050c98d4bc814ef353b6dd51a505e44bbc48c54f9f12805527094db66ec1d3fb5df438a2ecf215808233e595f32ee581421d8943b01d12bee869d20228ebd69c451082b829dc37d5323e068eb974b49e295cf87feb1ab05b14c30203010001300d06092a864886f70d01010505000382010100775688f7310447080683127672af581ac790d193858d5d90084c74401957d124438c8752f94923d34a80c3569407685e34c0e2d71af3f6d7c8be7ab21994fb0693a30dd034104e28d89d1f6ae1a6ecceee96de37d3ce9dd78ff1ae7d6b78e4d24d90e5ff6a77ba8c8c4c48a15c248ce819a06fb9c9e87230fbbb15883fdec03b75eec43fa9b44be0879b7d02ed0225c7950175cf41de0d6f47564aa6d7f7e004071540dc537e56d72e9e57089285e472ef3cd76b91887ac85be39e0ab91207e1f5def80089ffbb467fd6aa030a79f26092f1fdc13c405b7e263814fe22df39586775655a81d90af9104d42f0a33110062ef64799d55687ab6c2e1c11ac003a80";
    /**
     * Both connection objects are created once and reused, so the same instances passed to
     * bindService are the ones later given to unbindService.
     */
    private ServiceConnection mConnection = new VpnServiceConnection();
    private ServiceConnection mInjectorConnection = new InjectorServiceConnection();
    /**
     * Null until the OpenVPN binding connects and again after it drops, so every use must check
     * it.
     */
    private IOpenVPNServiceInternal mService;
    private InjectorService injector;

    @Override
    protected void onCreate(Bundle saved) {
        // Runs before super.onCreate so it is in place before the activity's own setup starts.
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(saved);
        ExceptionActivity.install(this);
    }

    private void showDialog(final String msg) {
        new AlertDialog.Builder(this).setTitle("Attention").setMessage(msg).setCancelable(false)
                .setPositiveButton("Ok", new DialogOkListener()).
                show();
    }

    /**
     * Binding is asynchronous: mService and injector stay null until the connection callbacks
     * fire, so a stop request made straight after this may find nothing to stop.
     */
    protected void doBind() {
        bindService(new Intent(this, InjectorService.class), mInjectorConnection, BIND_AUTO_CREATE);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    /**
     * Call only after doBind, because unbindService throws IllegalArgumentException for a
     * connection that is not bound.
     */
    protected void doUnbind() {
        if (mConnection != null) {
            unbindService(mConnection);
        }
        if (mInjectorConnection != null) {
            unbindService(mInjectorConnection);
        }
    }

    /**
     * mode is a view id from the mode selector; an id matching none of the three branches does
     * nothing, and any exception from the stop calls, such as a remote-call failure, is swallowed.
     */
    protected void stopVPN(int mode) {
        try {
            if (mode == R.id.type_openvpn_proxy) {
                if (injector != null) {
                    injector.stopInjector();
                }
                if (mService != null) {
                    // The OpenVPN service is stopped through the binder interface, so this only
                    // works while the binding is connected.
                    mService.stopVPN(true);
                }
            } else if (mode == R.id.type_ssh_proxy) {
                stopSSH();
            } else if (mode == R.id.type_ssh_ssl) {
                stopSSH();
            }
        } catch (Exception ignored) {}
    }

    /**
     * The SSH tunnel is stopped by sending a STOP action through startService rather than through
     * a binding, so it needs no connection to exist.
     */
    private void stopSSH() {
        if (injector != null) {
            injector.stopInjector();
        }
        Intent intent = new Intent(this, SSHTunnelCore.class);
        intent.setAction("STOP");
        startService(intent);
    }

    protected void prepareService() {
        // Exit if the app is not signed with the expected certificate
        if (!getAppSignature().equals(APP_SIGNATURE)) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    private String getAppSignature() {
        try {
            StringBuilder b = new StringBuilder();
            // 64 is PackageManager.GET_SIGNATURES, needed for the signatures field to be filled
            // in.
            Signature[] mSignatureArray = getPackageManager().getPackageInfo(getPackageName(), 64).signatures;
            int len = mSignatureArray.length;
            for (int i = 0; i < len; i++) {
                b.append(mSignatureArray[i].toCharsString());
            }
            return b.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The saved file wins over the bundled resource; only the resource goes through Util.Parser
     * here, since startImport already saves the parsed text. Returns null when reading or JSON
     * parsing fails, and the file is reread on every call.
     */
    protected JSONObject getJSONObject() {
        File mFile = new File(getFilesDir(), "Servers.js");
        try {
            if (mFile.exists()) {
                return new JSONObject(readStream(new FileInputStream(mFile)));
            } else {
                String mServers = Util.Parser.parseToString(readStream(getResources().openRawResource(R.raw.servers)));
                return new JSONObject(mServers);
            }
        } catch (Exception e) {
            return null;
        }
    }

    protected JSONArray getServersArray() {
        try {
            // If getJSONObject returned null, the NullPointerException is caught and null is
            // returned, so callers get null for both a missing key and an unreadable list. The two
            // accessors below behave the same way.
            return getJSONObject().getJSONArray("Servers");
        } catch (Exception e) {
            return null;
        }
    }

    protected JSONArray getNetworksArray() {
        try {
            return getJSONObject().getJSONArray("Networks");
        } catch (Exception e) {
            return null;
        }
    }

    protected JSONArray getSSLNetworksArray() {
        try {
            return getJSONObject().getJSONArray("SSLNetworks");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the chosen file, runs it through Util.Parser and overwrites Servers.js, then reloads
     * the server list from index 0 and the default network so the screen shows the new data; any
     * failure is shown as a toast with the exception class and message.
     */
    protected void startImport(Main mMain, String pathUrl) {
        File f = new File(pathUrl);
        try {
            String mParse = Util.Parser.parseToString(readStream(new FileInputStream(f)));
            try (OutputStream os = new FileOutputStream(new File(getFilesDir(), "Servers.js"))) {
                os.write(mParse.getBytes());
                os.flush();
                os.close();
            }
            mMain.loadServers(0);
            mMain.loadDefaultNetwork();
            showToast("Update Success!");
        } catch (Exception e) {
            showToast(String.format("Update Error: %s - %s", e.getClass().getName(), e.getMessage()));
        }
    }

    /**
     * Decodes with the platform default charset and returns whatever was read before an error, so
     * a failing stream yields partial or empty text instead of an exception.
     */
    protected String readStream(InputStream is) {
        StringBuilder b = new StringBuilder();
        try (Reader r = new BufferedReader(new InputStreamReader(is))) {
            char[] buf = new char[1024];
            // read returns -1 at end of stream, which ends the loop; each pass appends only the i
            // chars actually read.
            for (int i; (i = r.read(buf, 0, buf.length)) > 0; ) {
                b.append(buf, 0, i);
            }
        } catch (Exception ignored) {}
        return b.toString();
    }

    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Pressing Ok ends the whole process instead of just dismissing the dialog.
     */
    class DialogOkListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            finish();
        }
    }

    class VpnServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // asInterface wraps the binder for the internal OpenVPN interface whether the service
            // runs locally or in another process.
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    }

    class InjectorServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the injector service to hand back its own MyBinder, which holds
            // when it runs in this process; any other binder would throw ClassCastException.
            InjectorService.MyBinder binder = (InjectorService.MyBinder) service;
            injector = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            injector = null;
        }
    }

}
