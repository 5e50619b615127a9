/*
 * Keeps tunnel settings in the app's default SharedPreferences, each under a fixed key and read
 * back with a fixed default when unset. getInstance lazily builds one shared object. The prefs and
 * editor fields are static, so each construction, including direct use of the public constructor,
 * replaces them for every instance. Setters write through that single shared editor. hide masks a
 * string with asterisks of the same length.
 */
package renz.javacodez.openvpn.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ConfigUtil {
    public static final int LOCAL_PORT = 8989;
    private Context context;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    private static ConfigUtil instance;

    public ConfigUtil(Context context) {
        this.context = context;
        // Because prefs and editor are static, a second instance built with another context
        // redirects reads and writes for the first one as well.
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        editor = prefs.edit();
    }

    public static ConfigUtil getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is kept; later calls ignore their argument and get
            // this same object.
            instance = new ConfigUtil(context);
        }
        return instance;
    }

    public void setServerName(String str) {
        // apply updates the in-memory values at once and writes to disk in the background, so an
        // immediate getServerName already sees the new name.
        editor.putString("SERVER_NAME", str).apply();
    }

    public void setIsCustomPayload(boolean isVPNCustomPayload) {
        editor.putBoolean("isVPNCustomPayload", isVPNCustomPayload).apply();
    }

    public boolean isCustomPayload() {
        return prefs.getBoolean("isVPNCustomPayload", false);
    }

    public void setSni(String str) {
        editor.putString("ovpn_sni", str).apply();
    }

    public void setSslPort(String str) {
        editor.putString("ssl_port", str).apply();
    }

    public void setSshPort(String str) {
        editor.putString("ssh_port", str).apply();
    }

    public String getServerName() {
        return prefs.getString("SERVER_NAME", "");
    }


    public String getSshPort() {
        // Ports are stored as strings, so callers must parse them; an unset value yields "22" here
        // and "443" for the SSL port.
        return prefs.getString("ssh_port", "22");
    }

    public String getSslPort() {
        return prefs.getString("ssl_port", "443");
    }

    public void setProxy(String str) {
        editor.putString("ovpn_proxy", str).apply();
    }

    public void setProxyPort(String str) {
        editor.putString("ovpn_proxyPort", str).apply();
    }

    public void setPayload(String str) {
        editor.putString("ovpn_payload", str).apply();
    }


    public String getSni() {
        return prefs.getString("ovpn_sni", "m.facebook.com");
    }

    public String getProxy() {
        return prefs.getString("ovpn_proxy", "");
    }

    /**
     * Reads the proxy port key, not an SSL or SSH port; when it was never set the result is
     * "8080".
     */
    public String getPort() {
        return prefs.getString("ovpn_proxyPort", "8080");
    }

    public String getPayload() {
        return prefs.getString("ovpn_payload", "");
    }

    public void setConnectionType(int value) {
        editor.putInt("CONNECT_TYPE", value).apply();
    }

    public int getConnectionType() {
        // Returns 0 until setConnectionType has stored a value.
        return prefs.getInt("CONNECT_TYPE", 0);
    }

    public Context getContext() {
        return context;
    }

    /**
     * For example "abc" gives "***" and an empty string gives an empty result; a null argument
     * throws NullPointerException at str.length().
     */
    public static String hide(String str) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < str.length(); ++i) {
            result.append("*");
        }
        return result.toString();
    }
}
