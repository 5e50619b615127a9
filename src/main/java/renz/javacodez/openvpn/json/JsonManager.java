package renz.javacodez.openvpn.json;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

import renz.javacodez.openvpn.R;
import renz.javacodez.openvpn.util.Util;

public class JsonManager {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads the body of a GET; any answer but 200 throws with the body as its message.
     */
    static String fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            int code = conn.getResponseCode();
            InputStream in = code == 200 ? conn.getInputStream() : conn.getErrorStream();
            String body = in == null ? "" : readText(in);
            if (code != 200)
                throw new IOException(body.isEmpty() ? "HTTP " + code : body);
            return body;
        } finally {
            conn.disconnect();
        }
    }

    static String readText(InputStream in) throws IOException {
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    public static class ServerUpdate {

        private final Context context;
        private String url;
        private OnUpdateListener listener;

        public interface OnUpdateListener {
            void onShowUpdate(String version);
            void onNoUpdateAvailable(String version);
        }

        public ServerUpdate(Context context) {
            this.context = context;
        }

        public void setURL(String url) {
            this.url = url;
        }

        public void setUpdateListener(OnUpdateListener listener) {
            this.listener = listener;
        }

        /**
         * Fetches the update file off the main thread. Another Version than the current servers
         * file's is stored as files/Servers.js and shown through onShowUpdate; the same Version
         * goes to onNoUpdateAvailable. A failed fetch or a bad file ends in a toast.
         */
        public void start() {
            new Thread(new CheckTask()).start();
        }

        private String currentVersion() throws Exception {
            File stored = new File(context.getFilesDir(), "Servers.js");
            InputStream in = stored.exists() ? new FileInputStream(stored)
                : context.getResources().openRawResource(R.raw.servers);
            return new JSONObject(readText(in)).getString("Version");
        }

        class CheckTask implements Runnable {

            @Override
            public void run() {
                try {
                    String servers = Util.Parser.parseToString(fetch(url));
                    final String version = new JSONObject(servers).getString("Version");
                    final String current = currentVersion();
                    if (version.equals(current)) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onNoUpdateAvailable(current);
                            }
                        });
                        return;
                    }
                    OutputStream os = new FileOutputStream(new File(context.getFilesDir(), "Servers.js"));
                    os.write(servers.getBytes());
                    os.close();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onShowUpdate(version);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Update Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    public static class ServerDuration {

        /** The account service: on this machine, the stand-in server of stubs/server. */
        public static final String DURATION_URL = "http://127.0.0.1:8765/duration";

        private DurationListener listener;
        private String user;
        private String pass;

        public static class Duration {
            public String premium;
            public String vip;
            public String priv;
        }

        public interface DurationListener {
            void onShowDuration(Duration duration);
            void onError(String message);
        }

        public void setListener(DurationListener listener) {
            this.listener = listener;
        }

        public void setUserPass(String user, String pass) {
            this.user = user;
            this.pass = pass;
        }

        /**
         * Asks the account service off the main thread and answers on the main thread.
         */
        public void start() {
            new Thread(new DurationTask()).start();
        }

        class DurationTask implements Runnable {

            @Override
            public void run() {
                final Duration duration = new Duration();
                String error = null;
                try {
                    JSONObject answer = new JSONObject(fetch(String.format("%s?user=%s&pass=%s", DURATION_URL,
                        URLEncoder.encode(user, "UTF-8"), URLEncoder.encode(pass, "UTF-8"))));
                    duration.premium = answer.getString("PREMIUM");
                    duration.vip = answer.getString("VIP");
                    duration.priv = answer.getString("PRIVATE");
                } catch (Exception e) {
                    error = e.getMessage();
                }
                final String message = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (message == null)
                            listener.onShowDuration(duration);
                        else listener.onError(message);
                    }
                });
            }
        }
    }
}
