package renz.javacodez.openvpn.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import renz.javacodez.openvpn.R;

public class AdapterHelper {

    /**
     * Spinner rows over the servers: each row shows the server's Name, and the item is the
     * server's JSONObject.
     */
    public static class ServerAdapter extends ArrayAdapter<JSONObject> {

        public ServerAdapter(Context context, List<JSONObject> servers) {
            super(context, R.layout.category_item, servers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return showName(position, super.getView(position, convertView, parent));
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return showName(position, super.getDropDownView(position, convertView, parent));
        }

        private View showName(int position, View row) {
            ((TextView) row).setText(getItem(position).optString("Name"));
            return row;
        }
    }

    public static class NetworkAdapter extends ArrayAdapter<String> {

        public NetworkAdapter(Context context, List<String> networks) {
            super(context, R.layout.category_item, networks);
        }
    }
}
