package renz.javacodez.openvpn.openvpncore;

import adrt.ADRTLogCatReader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.OpenVPNService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renz.javacodez.openvpn.R;
import renz.javacodez.openvpn.StatisticGraphData;
import renz.javacodez.openvpn.logger.Log;
import renz.javacodez.openvpn.sshcore.SSHTunnelCore;
import renz.javacodez.openvpn.thread.ProxyThread;
import renz.javacodez.openvpn.thread.SSLThread;
import renz.javacodez.openvpn.util.ConfigUtil;
import renz.javacodez.openvpn.util.RetrieveData;
import renz.javacodez.openvpn.util.SSLUtil;
import renz.javacodez.openvpn.view.DataTransferGraph;
import renz.javacodez.openvpn.view.StoredData;

public class InjectorService extends Service implements Runnable, Handler.Callback {

    public static final String NOTIFICATION_CHANNEL_ID = "injector";

    private Socket client;
    private Socket server;
    private Thread mThread;
    private Thread dataThread;
    private Handler mHandler;
    private ServerSocket ss;
    private ConfigUtil util;
    public static boolean isRunning = false;
    private String proxy;
    private int proxyPort;
    private String payload;
    private int repeatCount = 0;
    private String uuid;

    public class MyBinder extends Binder {
        public InjectorService getService() {
            return InjectorService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    @Override
    public void onCreate() {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (intent != null && "START".equals(intent.getAction())) {
            uuid = intent.getStringExtra("UUID");
            mThread = new Thread(this, "InjectorThread");
            mHandler = new Handler(this);
            util = ConfigUtil.getInstance(this);
            proxy = util.getProxy();
            proxyPort = Integer.parseInt(util.getPort());
            payload = util.getPayload();
            log("<b>Injector Service Start</b>");
            StatisticGraphData.getStatisticData().getDataTransferStats().startConnected();
            InjectorService.isRunning = true;
            showNotification();
            startInjector();
            setupGraphData(startId);
        }
        super.onStart(intent, startId);
    }

    private void setupGraphData(int startId) {
        dataThread = new Thread(new GraphDataTask(startId));
        dataThread.setName("showNotification");
        dataThread.start();
        if (!StoredData.isSetData) {
            StoredData.setZero();
        }
    }

    public void getData() {
        RetrieveData.findData();
        storedData(DataTransferGraph.download, DataTransferGraph.upload);
    }

    public void storedData(Long download, Long upload) {
        StoredData.downloadSpeed = download;
        StoredData.uploadSpeed = upload;
        if (!StoredData.isSetData) {
            return;
        }
        try {
            if (StoredData.downloadList.size() > 0)
                StoredData.downloadList.remove(0);
            if (StoredData.uploadList.size() > 0)
                StoredData.uploadList.remove(0);
            StoredData.downloadList.add(download);
            StoredData.uploadList.add(upload);
        } catch (Exception e) {
            // ignored
        }
    }

    final class GraphDataTask implements Runnable {

        int service_id;

        GraphDataTask(int service_id) {
            this.service_id = service_id;
        }

        @Override
        public void run() {
            synchronized (this) {
                while (dataThread.getName() == "showNotification") {
                    getData();
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                        break; // stopInjector interrupts this thread
                    }
                }
            }
        }
    }

    public void stopInjector() {
        log("<b>InjectorService Stopped</b>");
        repeatCount = 0;//set repeat to 0 when stopping service.
        new Thread(new CloseAllTask()).start();
        stopForeground(true);
        InjectorService.isRunning = false;
    }

    class CloseAllTask implements Runnable {
        @Override
        public void run() {
            closeAll();
        }
    }

    private void closeAll() {
        try {
            if (ss != null)
                ss.close();
            if (client != null)
                client.close();
            if (server != null)
                server.close();
            if (mThread != null)
                mThread.interrupt();
            if (dataThread != null)
                dataThread.interrupt();
            ss = null;
        } catch (Exception e) {
        }
    }

    private void showNotification() {
        Notification.Builder builder;
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            createNotificationChannel(nManager);//create notification channel if android version >= 8.0
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);//use notification channel parameter on method create Notification Builder
        } else if (Build.VERSION.SDK_INT >= 28) {
            createNotificationChannel(nManager);
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this); //just use it if android version < 8.0
        }

        builder.setContentTitle(String.format("%s %s", this.getString(R.string.app), "Injector"));
        builder.setContentText("Running");
        builder.setSmallIcon(R.drawable.ic_injector);
        Notification notification = builder.getNotification();
        nManager.notify(2, notification);
        startForeground(2, notification);
    }

    private void createNotificationChannel(NotificationManager nManager) {
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                "Injector Notification",
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setShowBadge(true);
        notificationChannel.setDescription("Notification showing if the Injector Service is still running");
        nManager.createNotificationChannel(notificationChannel);
    }

    private void startInjector() {
        mThread.start();
    }

    private boolean connectSocket() throws Exception {
        boolean success = true;
        int connectionType = util.getConnectionType();

        if (connectionType == 0) {
            server = getSocket();
        } else if (connectionType == 1) {
            server = getSocket();
        } else if (connectionType == 2) {
            log(String.format("Connection Type - %s", "SSH/SSL"));
            log(String.format("Selected Server - %s", util.getServerName()));
            SSLUtil sslUtil = new SSLUtil();
            String serverAddressPort = parseServer(client.getInputStream());
            if (serverAddressPort == null || !serverAddressPort.contains(":")) {
                log("Get Request", "Get request data failed, no host:port");
                return false;
            }
            String[] tempServerAddrPort = serverAddressPort.split(":");
            server = sslUtil.createSocket(tempServerAddrPort[0], Integer.parseInt(tempServerAddrPort[1]), util.getSni());
            send200Status(client.getOutputStream());
        }

        if (server == null) {
            success = false;

        } else {
            if (client.isClosed() || !server.isConnected())
                success = false;
        }

        return success;
    }

    private Socket getSocket() {
        Socket server = null;
        String proxy;
        int localhostProxyPort;
        String serverAddressPort;
        String payload;
        BufferedReader bufferedReader;
        StringBuffer requestBuffer;
        String lineRead;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(client.getInputStream()));
            requestBuffer = new StringBuffer();

            /*Loop through each line, stopping at the empty line*/
            while ((lineRead = bufferedReader.readLine()) != null) {
                if (lineRead.length() > 0) {
                    requestBuffer.append(lineRead).append("\r\n");
                } else {
                    /*Done with the request*/
                    break;
                }
            }
            /*Check if empty*/
            if (requestBuffer.toString().equals("")) {
                log("Get Request", "Get request data failed, empty requestline");
                return null;
            }
            payload = buildPayload(requestBuffer.toString());
            if (payload == null) {
                return null;
            }
            //Using custom proxy
            proxy = util.getProxy();
            localhostProxyPort = Integer.parseInt(util.getPort());
            serverAddressPort = proxy + ":" + localhostProxyPort;
            log(String.format("Connection Type - %s", "SSH/Proxy"));
            log(String.format("Selected Server - %s", util.getServerName()));

            //Log the hidden server name and port
            log("Socket Server", "Connecting to " + ConfigUtil.hide(serverAddressPort));
            server = new Socket();
            server.connect(new InetSocketAddress(proxy, localhostProxyPort));
            if (!payload.equals(""))
                injectPayload(payload, server);
        } catch (Exception e) {
            log("Socket Server", e.toString());
            return null;
        }

        return server;

    }

    private void injectPayload(String payload, Socket server) throws Exception {
        OutputStream serverOut = server.getOutputStream();
        if (payload.contains("[random]")) {
            Random random = new Random();
            String[] token = payload.split(Pattern.quote("[random]"));
            payload = token[random.nextInt(token.length)];
        }
        if (payload.contains("[repeat]")) {
            String[] token = payload.split(Pattern.quote("[repeat]"));
            payload = token[repeatCount];
            repeatCount++;
            if (repeatCount > token.length - 1)
                repeatCount = 0;
        }
        String logPayload;
        if (util.isCustomPayload()) {
            logPayload = payload.replace("\r\n", "\\r\\n");
        } else {
            logPayload = ConfigUtil.hide(payload);
        }
        log(String.format("Payload: %s", logPayload));
        log("Injecting");

        if (payload.contains("[delay_split]")) {
            String[] token = payload.split(Pattern.quote("[delay_split]"));
            for (String pay : token) {
                if (writeSplitPayload(pay, server, serverOut)) {
                    serverOut.write(pay.getBytes());
                    serverOut.flush();
                    Thread.sleep(1500);
                }
            }
            return;
        }
        if (writeSplitPayload(payload, server, serverOut)) {
            serverOut.write(payload.getBytes());
            serverOut.flush();
        }
    }

    private boolean writeSplitPayload(String payload, Socket server, OutputStream out) throws Exception {
        boolean sendPayload = false;
        if (!payload.contains("[split]")) {
            sendPayload = true;
        } else {
            String[] tempPayload = payload.split(Pattern.quote("[split]"));
            for (int split = 0; split < tempPayload.length; split++) {
                String payloadSplit = tempPayload[split];
                out.write(payloadSplit.getBytes());
                out.flush();
            }
        }
        return sendPayload;
    }

    private String buildPayload(String requestbuffer) {
        String payload = null;
        String request;
        String newLineSequence = "\r\n";
        if (requestbuffer != null) {
            try {
                if (!requestbuffer.equals("")) {
                    String[] lines = requestbuffer.split(newLineSequence);
                    request = lines[0];
                    String[] word = request.split(" ");
                    String[] hostString = word[1].split(":");
                    String host = hostString[0];
                    String port = hostString[1];
                    return expandLineBreakTags(util.getPayload()
                            .replace("[real_raw]", requestbuffer)
                            .replace("[raw]", request)
                            .replace("[method]", word[0])
                            .replace("[host_port]", word[1])
                            .replace("[host]", host)
                            .replace("[port]", port)
                            .replace("[protocol]", word[2])
                            .replace("[cr]", "\r")
                            .replace("[lf]", "\n")
                            .replace("[crlf]", "\r\n")
                            .replace("[lfcr]", "\n\r")
                            .replace("\\r", "\r")
                            .replace("\\n", "\n"));
                }
            } catch (Exception e) {
                log("Payload Error", e.toString());
            }
        }
        log("Payload Error", "Payload is null or empty");
        return payload;

    }

    private String expandLineBreakTags(String payload) {
        if (payload.contains("[cr*")) {
            payload = expandRepeatTag(payload, "[cr*", "\r");
        }
        if (payload.contains("[lf*")) {
            payload = expandRepeatTag(payload, "[lf*", "\n");
        }
        if (payload.contains("[crlf*")) {
            payload = expandRepeatTag(payload, "[crlf*", "\r\n");
        }
        if (payload.contains("[lfcr*")) {
            payload = expandRepeatTag(payload, "[lfcr*", "\n\r");
        }
        return payload;
    }

    // Replaces every "<token>N]" with the replacement repeated N times.
    private String expandRepeatTag(String payload, String token, String replacement) {
        while (payload.contains(token)) {
            Matcher matcher = Pattern.compile(Pattern.quote(token) + "(.*?[0-9])\\]").matcher(payload);
            if (!matcher.find()) {
                break;
            }
            int times = Integer.valueOf(matcher.group(1));
            String repeatStr = "";
            for (int i = 0; i < times; i++) {
                repeatStr += replacement;
            }
            payload = payload.replace(token + String.valueOf(times) + "]", repeatStr);
        }
        return payload;
    }

    // Reads the request up to the first blank line and returns the target of its first line.
    private String parseServer(InputStream sIn) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(sIn));
        String line;
        String serverAddress = null;
        int count = 0;
        while ((line = in.readLine()) != null) {
            StringTokenizer st = null;
            try {
                st = new StringTokenizer(line);
                st.nextToken();
            } catch (Exception e) {
                break;
            }
            if (count == 0)
                serverAddress = line.split(" ")[1];
            count++;
        }
        return serverAddress;
    }

    @Override
    public void run() {
        try {
            if (ss != null) {
                log("Closing previous socket");
                if (ss.isBound()) {
                    ss.close();
                    Thread.sleep(500);
                }
            }
        } catch (Exception e) {
        }
        try {
            log(String.format("Listening to localport %s", ConfigUtil.LOCAL_PORT));
            log("Listening for incoming connection");
            ss = new ServerSocket(ConfigUtil.LOCAL_PORT, 50, InetAddress.getLoopbackAddress());
            mHandler.sendEmptyMessage(2);
            while ((client = ss.accept()) != null) {
                // one connection's failure ends that connection, not the listener
                try {
                    client.setKeepAlive(true);
                    if (!(client.isClosed()) && connectSocket()) {
                        if (server != null && server.isConnected()) {
                            doVpnProtect(server);
                            if (util.getConnectionType() == 2) {
                                SSLThread.connect(this, client, server);
                                continue;
                            }
                            ProxyThread.connect(client, server, "16384", "32768", false);
                        }
                    } else {
                        client.close();
                    }
                } catch (Exception e) {
                    log("InjectorException", e);
                }
            }
        } catch (Exception e) {
            log("InjectorException", e);
        }
    }

    private void send200Status(OutputStream out) throws Exception {
        String statusCode = "HTTP/1.0 200 Connection established\r\n\r\n";
        out.write(statusCode.getBytes());
        out.flush();
    }

    private void doVpnProtect(Socket server) {
        if (new OpenVPNService().protect(server)) {
            log("Socket Protected!");
        }
    }

    private void log(String tag, String msg) {
        log(String.format("%s: %s", tag, msg));
    }

    private void log(String msg, Exception e) {
        log(String.format("%s: %s", msg, e.getMessage()));
    }

    public void log(String msg) {
        mHandler.sendMessage(mHandler.obtainMessage(1, msg));
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                String message = (String) msg.obj;
                if (util.getConnectionType() > 0) {
                    Log.i("", message);
                    SSHTunnelCore.log_history.addLast(message);
                }
                break;
            case 2:
                startVPN();
                break;
        }
        return true;
    }

    private void startVPN() {
        switch (util.getConnectionType()) {
            case 0:
                startOpenVPN();
                break;
            case 1:
            case 2:
                Intent intent = new Intent(this, SSHTunnelCore.class).setAction("START").putExtra("UUID", uuid);
                startService(intent);
                break;
        }

    }


    private void startOpenVPN() {
        Intent intent = new Intent(this, LaunchVPN.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("de.blinkt.openvpn.showNoLogWindow", true);
        intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", uuid);
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

}
