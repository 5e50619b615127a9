/*
 * Runs an Android service that opens an SSH connection through a local HTTP proxy, authenticates,
 * exposes a dynamic port forwarder on local port 1080, and then asks OpenVPNService to build the
 * VPN interface. onStartCommand reads the host, port and credentials and starts ConnectTask on its
 * own thread, where connect, authenticate and enablePortForward run in sequence. Worker threads
 * never touch the UI directly: log posts messages to a Handler created in onCreate, and
 * handleMessage updates shared preferences, the log history, the foreground notification and
 * registered VPNListener callbacks. connectionLost chooses between reconnect and stopReconnect,
 * and onDisconnect hands teardown to DisconnectTask.
 */
package renz.javacodez.openvpn.sshcore;

import adrt.ADRTLogCatReader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.HTTPProxyData;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.LocalPortForwarder;
import com.trilead.ssh2.ServerHostKeyVerifier;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kpn.soft.dev.kpnrevolution.natives.Tun2Socks;

import renz.javacodez.openvpn.R;
import renz.javacodez.openvpn.StatisticGraphData;
import renz.javacodez.openvpn.util.ConfigUtil;
import renz.javacodez.openvpn.util.SSHUtil;

/**
 * The service is its own trilead callback: it is passed as ServerHostKeyVerifier and
 * ConnectionMonitor to the Connection in connect and as InteractiveCallback for
 * keyboard-interactive auth, and as Handler.Callback it receives every message that log posts.
 */
public class SSHTunnelCore extends Service implements ServerHostKeyVerifier, InteractiveCallback, ConnectionMonitor, Handler.Callback {

    /**
     * The same ID is used to create the channel and to build the notification on Android O and
     * newer, so the two must match.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "sshtunnel";
    /**
     * onStartCommand compares the intent action against these; any other action, or none, only
     * returns START_STICKY.
     */
    public static final String START_SSH = "START";
    public static final String STOP_SSH = "STOP";
    public static final String SSL_PORT = "SSL_PORT";

    /**
     * These are the message codes for handleMessage. Codes 9 (log line) and 10 (state change) are
     * used there as literals, so any new code must avoid them.
     */
    private static final int            MSG_DISCONNECT_FINISH = 4;
    /**
     * Limits both the authentication attempts in connect and the reconnect rounds in reconnect to
     * 2.
     */
    private static final int            RECONNECT_TRIES = 2;
    private static int                  MSG_CONNECT_START = 0;
    private static int                  MSG_CONNECT_FINISH = 1;
    private static int                  MSG_CONNECT_FAIL = 3;
    private static int                  MSG_CONNECT_SUCCESS = 2;

    private static final String         TAG = "SSHTunnel";
    private static final String         AUTH_PUBLICKEY = "publickey";
    private static final String         AUTH_PASSWORD = "password";
    private static final String         AUTH_KEYBOARDINTERACTIVE = "keyboard-interactive";
    /**
     * handleMessage sets this true for the connecting, auth, connected and reconnecting states and
     * false for disconnected and auth failed; any other state leaves it unchanged.
     */
    public static boolean               isAlive = false;


    private LocalPortForwarder          lpf;
    private Connection                  connection;
    private String                      mHost;
    private int                         mPort;
    private String                      mUsername;
    private String                      mPassword;
    private String                      uuid;
    private Handler                     handler;
    private Notification.Builder        notification;
    private NotificationManager         notificationManager;
    private SharedPreferences           settings = null;
    /**
     * Replaced on each successful enablePortForward; DisconnectTask closes the instance it
     * captured when it was created.
     */
    private DynamicPortForwarder        dpf = null;
    /**
     * Holds the thread running ConnectTask. DisconnectTask interrupts it, which breaks any
     * Thread.sleep running on it.
     */
    private Thread                      sshThread;

    /**
     * Written by the connect thread, onDisconnect and stopReconnect, and read by the
     * authentication loop and reconnect, so it is volatile.
     */
    private volatile boolean            connected = false;
    /**
     * Port of the local HTTP proxy that the SSH socket is routed through; this class never
     * reassigns it.
     */
    private int                         mLocalPort = ConfigUtil.LOCAL_PORT;
    /**
     * Only isOnline fills this, with the no-network text, and only when it is still null, so later
     * calls keep the first value.
     */
    private String                      reason = null;

    /*Callback to get UI notifications*/
    private static ConcurrentHashMap<VPNListener, Object> vpnListeners = new ConcurrentHashMap<VPNListener, Object>();
    /**
     * The concurrent map serves as a set keyed by listener, and the Integer value is only a
     * placeholder. StateNotifyTask calls each registered listener on the handler thread with every
     * state resource id.
     */
    public static void setVPNListener(VPNListener stateListener) {
        if(!vpnListeners.containsValue(stateListener)) {
            vpnListeners.put(stateListener, new Integer(1));
        }
    }
    /**
     * Removal is by key, so pass the same listener instance that was registered.
     */
    public static void removeVPNListener(VPNListener stateListener) {
        if(vpnListeners.containsKey(stateListener)){
            vpnListeners.remove(stateListener);
        }
    }
    public interface VPNListener {
        //callback from service to UI
        void updateState(int state);
    }

    /*Log History*/
    public static ArrayDeque<String> log_history = new ArrayDeque<String>();
    /**
     * Returns the live deque rather than a copy; nothing in this class removes entries, so it only
     * grows.
     */
    public static ArrayDeque<String> getLogHistory() {
        return log_history;
    }
    /**
     * Only handleMessage calls this, so every append happens on the handler thread.
     */
    private void addHistory(String log_info) {
        log_history.addLast(log_info);
    }

    /**
     * connectionLost reads these static flags, and while either is true a lost connection triggers
     * neither a reconnect nor a stop. ConnectTask clears isConnecting when it ends.
     */
    public static volatile boolean     isStopping = false;
    public static volatile boolean     isConnecting = false;

    /**
     * A weak reference lets a destroyed service still be garbage collected; isServiceStarted
     * treats a cleared reference as stopped.
     */
    private static WeakReference<SSHTunnelCore> sRunningInstance = null;

    /**
     * For example, once the service object has been collected, get() returns null, so the field is
     * reset to null and false is returned, the same result as when it was never set.
     */
    public static final boolean isServiceStarted() {
        if(sRunningInstance == null)
            return false;
        else {
            if(sRunningInstance.get() == null) {
                sRunningInstance = null;
                return false;
            } else {
                return true;
            }
        }
    }

    private void markServiceStarted() {
        sRunningInstance = new WeakReference<SSHTunnelCore>(this);
    }

    private void markServiceStopped() {
        sRunningInstance = null;
    }

    /**
     * Reads from the shared StatisticGraphData instance, not from this connection.
     */
    public StatisticGraphData.DataTransferStats getGraphStats() {
        return StatisticGraphData.getStatisticData().getDataTransferStats();
    }

    /**
     * Prefers password auth when the server offers it for the user, otherwise uses
     * keyboard-interactive, which calls replyToChallenge; if neither is offered, nothing is tried.
     * Failures are only logged and exceptions are caught here, so the caller learns the outcome
     * only from isAuthenticationComplete.
     */
    private void authenticate() {
        try {
            if (connection.isAuthMethodAvailable(mUsername, AUTH_PASSWORD)) {
                log("Password Auth Available");
                log(R.string.state_auth);
                if (connection.authenticateWithPassword(mUsername, mPassword)) {
                    log("Authenticate with password");
                } else {
                    log("Incorrect Username or Password, Please check your Account details");
                    log(R.string.state_auth_failed);
                    log("Authentication failed");
                }
            } else if (connection.isAuthMethodAvailable(mUsername, AUTH_KEYBOARDINTERACTIVE)) {
                log(R.string.state_auth);
                if (!connection.authenticateWithKeyboardInteractive(mUsername, this)) {
                    log(R.string.state_auth_failed);
                    log("Authentication failed");
                }
            }
        } catch (IllegalStateException ise) {
            log("SSH: "+ise.getMessage());
            Log.e(TAG, "Connection went away while we were trying to authenticate", ise);
        } catch (Exception e) {
            log("SSH: "+e.getMessage());
            Log.e(TAG, "Problem during handleAuthentication()", e);
        }
    }

    /**
     * Works in three stages: open the connection, retry authentication, then create the forwarder.
     * Each stage returns false on an exception, and the method returns true only when
     * authentication completed and enablePortForward succeeded.
     */
    public boolean connect() {
        try {
            log(R.string.state_connecting);

            connection = new Connection(mHost, mPort);
            final HTTPProxyData proxyData = new HTTPProxyData("127.0.0.1", mLocalPort);
            connection.setProxyData(proxyData);

            log("SSH Compression Enabled");
            connection.setCompression(true);

            connection.addConnectionMonitor(this);
            // this acts as the host key verifier; the connect timeout and the key exchange timeout
            // are both 60000 ms.
            connection.connect(this, 60000, 60000);
            // This is set only after connect returns, so a failure above leaves connected
            // unchanged.
            connected = true;
        } catch (Exception e) {
            log("SSH Error: "+e.getMessage());
            Log.e(TAG, "Problem in SSH connection thread during connecting", e);
            // Display the reason in the text.
            return false;
        }

        try {
            int tries = 0;
            // Allows at most two attempts: tries values 0 and 1 pass the check and 2 fails it. The
            // loop also stops once authentication completes or when onDisconnect clears connected,
            // and a one second pause follows each attempt.
            while (connected && !connection.isAuthenticationComplete() && (tries++ < RECONNECT_TRIES)) {
                authenticate();
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            Log.e(TAG, "Problem in SSH connection thread during authentication", e);
            // Display the reason in the text.
            log( String.format("SSH: %s", e.getMessage()));
            return false;
        }

        try {
            // enablePortForward
            if (connection.isAuthenticationComplete()) {
                return enablePortForward();
            }
        } catch (Exception e) {
            Log.e(TAG, "Problem in SSH connection thread during enabling port", e);
            // Display the reason in the text.
            log( String.format("SSH: %s", e.getMessage()));
            return false;
        }

        // Reached when authentication did not complete within the allowed attempts.
        return false;
    }

    /**
     * Always stops Tun2Socks first, and does nothing more while isConnecting or isStopping is set.
     * Otherwise an offline device leads to stopReconnect, and the message text picks the path:
     * connect problems and user-requested closes are only logged; a connect timeout reconnects and
     * stops if that fails; "socket closed" reconnects without stopping on failure; any other text
     * stops. Here reason is the parameter, not the field.
     */
    @Override
    public void connectionLost(Throwable reason) {
        log("<b>Connection Lost</b>");
        log("SSH: "+reason.getMessage());
        Log.d(TAG, "Connection Lost");

        Tun2Socks.Stop();

        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
        if (!isConnecting && !isStopping) {
            if (!isOnline()) {
                stopReconnect(fmt);
            } else {
                if (reason != null) {
                    if (reason.getMessage().contains("There was a problem during connect")) {
                        Log.e(TAG, "connection lost", reason);
                    } else if (reason.getMessage().contains("Closed due to user request")) {
                        Log.e(TAG, "connection lost", reason);
                    } else if (reason.getMessage().contains("The connect timeout expired")) {
                        if (!reconnect())
                            stopReconnect(fmt);
                    } else if (reason.getMessage().contains("socket closed")) {
                        reconnect();
                    } else {
                        Log.e(TAG, "connection lost: " + reason.getMessage());
                        stopReconnect(fmt);
                    }
                } else {
                    stopReconnect(fmt);
                }
            }
        }
    }

    /**
     * Does nothing unless connected is still true. Each round tears down through onDisconnect and
     * then calls connect. On success it reports connected and sends MSG_CONNECT_SUCCESS, so
     * OpenVPNService is asked to establish again. After a failed round it waits i*2000 ms, which
     * is 2 s and then 4 s.
     */
    private boolean reconnect() {
        if (connected) {
            for (int i = 1; i <= RECONNECT_TRIES; i++) {
                Log.d(TAG, "Reconnect tries: "+i);
                onDisconnect();
                if (connect()) {
                    log(R.string.state_connected);
                    log("<b>Connected</b>");
                    handler.sendEmptyMessage(MSG_CONNECT_SUCCESS);
                    return true;
                } else {
                    log("<b>Reconnecting..</b>");
                    log(R.string.state_reconnecting);
                }
                try {
                    // reconnect delay
                    Thread.sleep(i*2000);
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Opens a dynamic (SOCKS) forwarder on the fixed local port 1080 over the authenticated
     * connection. Any exception, such as the port not being bindable, is logged and gives false.
     */
    public boolean enablePortForward() {
        try {
            dpf = connection.createDynamicPortForwarder(1080);
            log("Forward Successful");
            return true;
        } catch (Exception e) {
            log("SSH: "+e.getMessage());
            Log.e(TAG, "Could not create local port forward", e);
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * The Handler gets no Looper argument, so it is bound to the thread calling onCreate, which is
     * the main thread; every later log call relies on handler and settings existing. Making
     * English the default locale also fixes how toLowerCase in replyToChallenge behaves.
     */
    @Override
    public void onCreate() {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate();
        Locale.setDefault(new Locale("en"));
        handler = new Handler(this);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Clears connected first so a running authentication loop or reconnect check sees it. Teardown
     * then runs on a new thread, so this method returns before the connection is closed. It then
     * asks OpenVPNService to destroy its builder and reports the disconnected state, which removes
     * the foreground notification and clears isAlive.
     */
    public void onDisconnect() {
        connected = false;

        new Thread(new DisconnectTask()).start();

        log("SSH Connection Stopped");
        log("SSH Connection Close");
        log("<b>Tun2Socks Stopped</b>");

        Intent closeIntent = new Intent(this, OpenVPNService.class).setAction("DESTROY_SERVICE_BUILDER");
        startService(closeIntent);

        log(R.string.state_disconnected);

        markServiceStopped();
    }

    /**
     * Only START and STOP do anything. START looks up the profile by the UUID extra, takes the
     * host from the profile's first connection, and takes the port from the SSH setting when the
     * connection type is 1, otherwise from the SSL setting; a non-numeric port makes
     * Integer.parseInt throw here. STOP goes through onDisconnect.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // get intent action
        String action = intent == null ? null : intent.getAction(); // null on a sticky restart

        if (START_SSH.equals(action)) { // start ssh connection

            // get data from intent
            uuid = intent.getStringExtra("UUID");
            getPM();

            VpnProfile profile = ProfileManager.get(this, uuid);
            ConfigUtil config_util = ConfigUtil.getInstance(this);
            SSHUtil.setService(this);

            mHost = profile.mConnections[0].mServerName;
            mPort = Integer.parseInt((config_util.getConnectionType() == 1 ?
                                        config_util.getSshPort() : config_util.getSslPort()));
            mUsername = profile.mUsername;
            mPassword = profile.mPassword;

            Log.d(TAG, "Service Start");
            log("Starting SSHTunnel");

            // establish connection
            sshThread = new Thread(new ConnectTask());
            // connect blocks on network I/O, so it runs on sshThread rather than on the main
            // thread that runs onStartCommand.
            sshThread.start();

            markServiceStarted();
        } else if (STOP_SSH.equals(action)) {
            onDisconnect();
        }

        // return start sticky
        return START_STICKY;
    }

    private ProfileManager getPM() {
        return ProfileManager.getInstance(this);
    }

    /**
     * For example, the prompts "Password:" and "One-time code:" give the responses mPassword and
     * null. The check ignores case, so "PASSWORD" also matches.
     */
    @Override
    public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompts, boolean[] echos) throws Exception {
        String[] responses = new String[numPrompts];
        for (int i = 0; i < numPrompts; i++) {
            // Answer only the prompts that ask for the password.
            if (prompts[i].toLowerCase().contains("password")) {
                responses[i] = mPassword;
            }
        }
        return responses;
    }

    /**
     * The device counts as offline only when ConnectivityManager reports no active network; this
     * does not check whether the server is reachable.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if(networkInfo == null) {
            if(reason == null) {
                reason = getString(R.string.state_nonetwork);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Ends without retrying: clears connected, removes the foreground notification and stops the
     * service.
     */
    public void stopReconnect(SimpleDateFormat fmt) {
        connected = false;

        stopForeground(true);
        log("SSH Reconnecting Stopped");

        stopSelf();
    }

    /**
     * Logs the hex fingerprint and algorithm of the server key; if building the fingerprint
     * throws, the error is logged and false is returned.
     */
    @Override
    public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) throws Exception {
        try {
            String fingerprint = KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey);
            log( "Server Hostkey: "+fingerprint);
            log( "Server Hostkey Algorithm: "+serverHostKeyAlgorithm);
            return true;
        } catch (Exception e) {
            log("SSH: "+e.getMessage());
            return false;
        }
    }

    /**
     * Callable from any thread: the text travels as the message object and is handled later on the
     * handler thread.
     */
    public void log(String info) { // log
        // message 9: log line
        handler.sendMessage(handler.obtainMessage(9, info));
    }

    /**
     * A state change travels as an EventMsg holding the string resource id, so handleMessage can
     * show it in the notification and pass it to listeners.
     */
    private void log(int resid) {
        EventMsg info = new EventMsg();
        info.state = resid;
        // message 10: state change
        handler.sendMessage(handler.obtainMessage(10, info));
    }

    public class EventMsg {
        public int state;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the handler thread for every message. Codes 0 to 4 set the isConnecting,
        // isSwitching and isRunning preferences, and success also asks OpenVPNService to
        // establish. Code 9 logs the text and adds it to the history; code 10 updates the
        // notification, isAlive and listeners. An editor is opened and committed for every
        // message, even when nothing was written.
        SharedPreferences.Editor editor = settings.edit();

        if (msg.what == MSG_CONNECT_START) {
            editor.putBoolean("isConnecting", true);
        } else if (msg.what == MSG_CONNECT_FINISH) {
            editor.putBoolean("isConnecting", false);
            editor.putBoolean("isSwitching", false);
        } else if (msg.what == MSG_CONNECT_SUCCESS) {
            editor.putBoolean("isRunning", true);
            // establish service builder
            Intent establishIntent = new Intent(this, OpenVPNService.class).setAction("ESTABLISH_SERVICE_BUILDER");
            startService(establishIntent);
        } else if (msg.what == MSG_CONNECT_FAIL) {
            editor.putBoolean("isRunning", false);
        } else if (msg.what == MSG_DISCONNECT_FINISH) {
            editor.putBoolean("isRunning", false);
            editor.putBoolean("isSwitching", false);
        } else if (msg.what == 9) {
            // get message
            String info = (String) msg.obj;
            // write to log and keep in history
            renz.javacodez.openvpn.logger.Log.i("", info);
            addHistory(info);
        } else if (msg.what == 10) {
            EventMsg info = (EventMsg) msg.obj;
            updateNotification(info.state);

            switch (info.state) {
                case R.string.state_connecting:
                case R.string.state_auth:
                case R.string.state_connected:
                case R.string.state_reconnecting:
                    isAlive = true;
                    break;
                case R.string.state_disconnected:
                case R.string.state_auth_failed:
                    isAlive = false;
                    break;
            }
            // The update is posted rather than called, so listeners run after this message is
            // finished, still on the handler thread.
            updateState(info.state);

        }
        editor.commit();
        return true;
    }

    private void updateState(int state) {
        this.handler.post(new StateNotifyTask(state));
    }

    public boolean isActive() {
        return isAlive;
    }

    /**
     * The disconnected state removes the foreground notification, and any other state rebuilds it.
     * The title is the app name and "SSH", or "SSL" when the connection type is 2. Notifying and
     * starting the foreground with the same id 1 replaces the existing notification instead of
     * adding another, and setOnlyAlertOnce keeps repeated updates silent.
     */
    private void updateNotification(int state) { // notification update

        if (state == R.string.state_disconnected) {
            stopForeground(true);
        } else {

            ConfigUtil config_util = ConfigUtil.getInstance(this);
            String notification_tittle = config_util.getConnectionType() == 2 ? "SSL" : "SSH";

            // get NotificationManager
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // create new notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(notificationManager);
                notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
            } else if (Build.VERSION.SDK_INT >= 28) {
                createNotificationChannel(notificationManager);
                notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
            } else {
                notification = new Notification.Builder(this);
            }

            // notification title
            notification.setContentTitle(String.format("%s|%s", getString(R.string.app), notification_tittle));

            // notification content
            notification.setContentText(getString(state));

            // notification small icon
            notification.setSmallIcon(getIcon(state));

            notification.setOnlyAlertOnce(true);

            // notification cannot be swiped away
            notification.setOngoing(true);

            // notification current time
            notification.setWhen(new Date().getTime());

            // build notification
            Notification notify = notification.getNotification();

            // show notification
            notificationManager.notify(0x1, notify);

            // foreground service
            startForeground(0x1, notify);

        }
    }

    /**
     * This runs on every non-disconnected update; creating a channel with an existing ID updates
     * that channel instead of adding a second one.
     */
    private void createNotificationChannel(NotificationManager notificationManager) {
        String name = "SSHTunnel Notification";
        String description = "Notification showing if the SSH Tunnel is running";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        mChannel.setShowBadge(true);
        mChannel.setDescription(description);

        // notification manager create notification channel
        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * For example, state_reconnecting and state_auth_failed both fall to the default and show
     * ic_auth_failed.
     */
    private int getIcon(int state) { // get icon
        // switch state
        switch (state) {
            case R.string.state_connecting:
                return R.drawable.ic_connecting;
            case R.string.state_auth:
                return R.drawable.ic_connecting;
            case R.string.state_connected:
                return R.drawable.ic_connected;
            default:
                return R.drawable.ic_auth_failed;
        }
    }

    /**
     * Runs on sshThread. On success it sends FINISH before SUCCESS, so isConnecting and
     * isSwitching are cleared before isRunning is set and OpenVPNService is asked to establish. On
     * failure it sends FINISH and FAIL, waits one second, closes the connection and stops the
     * service.
     */
    class ConnectTask implements Runnable {
        @Override
        public void run() { // connect task

            log(R.string.state_connecting);
            // send connect start message
            handler.sendEmptyMessage(MSG_CONNECT_START);
            if (connect()) {

                // update notification status
                log(R.string.state_connected);
                // show log
                log("<b><font color=#49C53C>Connected</font></b>");

                // send connected message
                handler.sendEmptyMessage(MSG_CONNECT_FINISH);
                handler.sendEmptyMessage(MSG_CONNECT_SUCCESS);
            } else {
                // show log
                log("<b><font color=#ff0000>Disconnected</font></b>");
                // update notification status
                log(R.string.state_disconnected);

                // send disconnected message
                handler.sendEmptyMessage(MSG_CONNECT_FINISH);
                handler.sendEmptyMessage(MSG_CONNECT_FAIL);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                connected = false;
                if (connection != null)
                    connection.close();
                stopSelf();
            }

            // Clearing this flag lets connectionLost act on later losses, whether connect
            // succeeded or failed.
            isConnecting = false;
        }
    }

    /**
     * Closes the forwarder before the connection, then interrupts sshThread, then stops Tun2Socks.
     * Errors while closing the forwarder or interrupting are swallowed so the later steps still
     * run.
     */
    class DisconnectTask implements Runnable {
        // the connection being stopped: a reconnect sets up the next one meanwhile
        private Connection connection = SSHTunnelCore.this.connection;
        private DynamicPortForwarder dpf = SSHTunnelCore.this.dpf;

        @Override
        public void run() {
            try {
                if (dpf != null) {
                    dpf.close();
                    dpf = null;
                }
            } catch (Exception e) {
            }

            if (connection != null) {
                connection.close();
                connection = null;
            }

            // stop connection thread
            try {
                // sshThread is read from the service when run executes, not captured, so it is
                // whichever thread onStartCommand started last.
                if (sshThread != null)
                    sshThread.interrupt();
            } catch (Exception e) {
            }

            // stop tun2socks
            Tun2Socks.Stop();
        }
    }

    /**
     * Carries one state id. Iterating the concurrent map tolerates listeners being added or
     * removed during the loop.
     */
    class StateNotifyTask implements Runnable {
        private final int state;

        StateNotifyTask(int state) {
            this.state = state;
        }
        public void run() {
            for(Map.Entry<VPNListener, Object> entry : vpnListeners.entrySet()) {
                entry.getKey().updateState(state);
            }
        }
    }
}
