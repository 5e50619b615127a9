package renz.javacodez.openvpn.util;

import org.json.JSONObject;

public class Util {

    public static class Parser {

        /**
         * Parses the text as the servers JSON object and returns its JSON text. Text that is not
         * such an object throws, so nothing is stored from it.
         */
        public static String parseToString(String text) throws Exception {
            JSONObject servers = new JSONObject(text);
            servers.getJSONArray("Servers");
            return servers.toString();
        }
    }
}
