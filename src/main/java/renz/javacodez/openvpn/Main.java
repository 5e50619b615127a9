/*
 * Android activity for the VPN client screen. It fills the category, server and network spinners
 * from JSON arrays that come from MainBase getters. Each server of the chosen category becomes a
 * saved OpenVPN profile built from a raw config template. The centre button starts or stops a
 * tunnel depending on the selected tunnel type. Status arrives two ways: VpnStatus callbacks for
 * the OpenVPN type (0) and SSHTunnelCore integer states for the other types, and both paths lock
 * or unlock the inputs and drive the graph. Shared preferences keep credentials, selections,
 * per-server payload flags and the last status, so renderLastEvent can restore the screen on
 * create.
 */
package renz.javacodez.openvpn;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.luseen.spacenavigation.SpaceItem;
import com.luseen.spacenavigation.SpaceNavigationView;
import com.luseen.spacenavigation.SpaceOnClickListener;
import com.sdsmdg.tastytoast.TastyToast;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.LogWindow;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import renz.javacodez.openvpn.adapter.AdapterHelper;
import renz.javacodez.openvpn.helper.GeneratorHelper;
import renz.javacodez.openvpn.json.JsonManager;
import renz.javacodez.openvpn.openvpncore.InjectorService;
import renz.javacodez.openvpn.sshcore.SSHTunnelCore;
import renz.javacodez.openvpn.util.ConfigUtil;
import renz.javacodez.openvpn.view.DataTransferGraph;
import renz.javacodez.openvpn.view.GraphHelper;
import renz.javacodez.openvpn.view.MaterialEditText;

/**
 * The activity acts as its own listener for widgets, navigation, dialogs, the SSH tunnel core and
 * VpnStatus. Registrations happen in onCreate and onResume and are undone in onPause and
 * onDestroy.
 */
public class Main extends MainBase implements ActivityCompat.OnRequestPermissionsResultCallback,
RadioGroup.OnCheckedChangeListener, SSHTunnelCore.VPNListener,
JsonManager.ServerUpdate.OnUpdateListener, View.OnClickListener,
AdapterView.OnItemSelectedListener, VpnStatus.StateListener, VpnStatus.ByteCountListener,
GeneratorHelper.CancelListener, BottomNavigationView.OnNavigationItemSelectedListener,
JsonManager.ServerDuration.DurationListener, SpaceOnClickListener {

    private NestedScrollView nested_scroll_view;
    /**
     * graphView is shown only while a connection is starting or active, as set by enabledWidgets.
     */
    private View graphView, bannerView;

    private EditText username, custom_payload_input;
    private MaterialEditText password;
    private Spinner network_spin, server_spin, category_spin;
    private RadioGroup connect_type;
    private ToggleButton use_payload;
    private TextView status;
    /**
     * The thread's name doubles as its run flag: liveData names it "started", and DataUpdateTask
     * loops until onDestroy renames it "stopped".
     */
    private Thread dataUpdate;
    private AdapterHelper.ServerAdapter serverAdapter;
    private AdapterHelper.NetworkAdapter networkAdapter;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private GeneratorHelper gh;
    /**
     * This is the backing list handed to serverAdapter, so it is cleared and refilled in place,
     * with notifyDataSetChanged after each change. It holds JSON objects, which is why
     * server_spin.getSelectedItem is cast to JSONObject.
     */
    private List<JSONObject> listServer;
    /**
     * Holds only network names, in the same order as the JSON array they came from. A spinner
     * position is reused as an index into that array in startInjector and getSSLNetworkObject.
     */
    private List<String> listNetwork;
    private SpaceNavigationView snv;
    /**
     * These are fields because onShowDuration and onError fill them after the asynchronous
     * duration request returns. They point at the views of the most recently inflated duration
     * dialog.
     */
    private TextView prem, vip, priv;
    private ProgressBar pb;
    /**
     * SELECTED_SERVER and USE_PAYLOAD are prefixes, not full keys. For example, SELECTED_SERVER +
     * "VIP" stores the server position for the VIP category only, and USE_PAYLOAD + a server name
     * stores that server's payload toggle.
     */
    private String USERNAME = "VPN_USERNAME", PASSWORD = "VPN_PASSWORD",
    SELECTED_SERVER = "SELECTED_SERVER", SELECTED_NETWORK = "SELECTED_NETWORK",
    USE_PAYLOAD = "USE_PAYLOAD";
    /**
     * The Handler is built during activity construction on the main thread, so runnables posted
     * through it from the refresh thread run on the UI thread.
     */
    private Handler vHandler = new Handler();

    DecimalFormat df = new DecimalFormat("#.##");

    // data bandwitch for chart
    protected ArrayList<Float> mDownload, mUpload;
    protected List<Long> dList, uList;
    private GraphHelper graph;
    private LineChart mChart;

    /**
     * Builds the views, adapters and listeners, restores saved selections, starts the graph
     * refresh thread, sets up the bottom navigation, and finally replays the last known status.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this,"com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor is shared by the whole activity, and every put on it is followed by apply.
        editor = prefs.edit();
        
        // Registers for SSH tunnel state before any view work, so later updateState(int) calls
        // reach this activity.
        SSHTunnelCore.setVPNListener(this);
        
        // Find views by id
        category_spin = findViewById(R.id.category);
        server_spin = findViewById(R.id.server_list);
        network_spin = findViewById(R.id.network_list);
        
        status = findViewById(R.id.status);
        username = findViewById(R.id.vpn_username);
        password = findViewById(R.id.vpn_password);
        use_payload = findViewById(R.id.custom_payload);
        connect_type = findViewById(R.id.tunnel_type);
        graphView = findViewById(R.id.graphView);
        bannerView = findViewById(R.id.bannerView);
        
        snv = findViewById(R.id.space);
		
        // The order matters. loadServers maps positions 0, 1 and 2 to "PREMIUM", "VIP" and
        // "PRIVATE", and the selected string is appended to SELECTED_SERVER in preference keys.
        String[] cats = {"PREMIUM", "VIP", "PRIVATE"};
        ArrayAdapter<String> cats_adptr = new ArrayAdapter<>(this,
                                                             R.layout.category_item, cats);
        category_spin.setAdapter(cats_adptr);
        
        // The adapters keep references to these lists, which is why the lists are never replaced,
        // only cleared and refilled.
        listServer = new ArrayList<>();
        serverAdapter = new AdapterHelper.ServerAdapter(this, listServer);
        server_spin.setAdapter(serverAdapter);

        listNetwork = new ArrayList<>();
        networkAdapter = new AdapterHelper.NetworkAdapter(this, listNetwork);
        network_spin.setAdapter(networkAdapter);

        // The stored connection type is the index of the checked radio child. Index 2 uses the SSL
        // network list, and every other index uses the default list.
        if(ConfigUtil.getInstance(this).getConnectionType() == 2)
            loadSSLNetworks();
        else loadDefaultNetwork();
        
        // Set Listeners
        connect_type.setOnCheckedChangeListener(this);
        // Listeners are attached before the saved selections are restored. Restoring the category
        // therefore reaches onItemSelected, which loads that category's servers and reapplies its
        // saved server position.
        use_payload.setOnClickListener(this);
        category_spin.setOnItemSelectedListener(this);
        server_spin.setOnItemSelectedListener(this);
        network_spin.setOnItemSelectedListener(this);
        
        // Load saved
        username.setText(prefs.getString(USERNAME, ""));
        password.setText(prefs.getString(PASSWORD, ""));
        category_spin.setSelection(prefs.getInt("Category", 0));
        network_spin.setSelection(prefs.getInt(SELECTED_NETWORK, 0));
        ((RadioButton) connect_type
         .getChildAt(ConfigUtil.getInstance(this).getConnectionType()))
            .setChecked(true);

        new AntiTorrent(this).init();
       
        // bandwitch chart 
        mDownload = new ArrayList<>();
        mUpload = new ArrayList<>();
        
        // The refresh thread starts before graph is assigned below. This still works because each
        // GraphRefresher is posted to the UI thread's queue, and that queue cannot run until
        // onCreate has returned.
        this.liveData();
        mChart = findViewById(R.id.chart1);
        graph = GraphHelper.getHelper().with(this)
            .color(getColor(R.color.accent))
            .chart(mChart);
        
        snv.initWithSaveInstanceState(savedInstanceState);
        snv.setSpaceBackgroundColor(getColor(R.color.primary));
        snv.setCentreButtonColor(getColor(R.color.primary));
        snv.setActiveSpaceItemColor(Color.WHITE);
        snv.setInActiveSpaceItemColor(Color.WHITE);
        
        // Items are indexed 0 to 3 in the order they are added. onItemClick and onItemReselected
        // switch on these indexes.
        snv.addSpaceItem(new SpaceItem("Updates", R.drawable.ic_update));
        snv.addSpaceItem(new SpaceItem("Log", R.drawable.ic_log));
        snv.addSpaceItem(new SpaceItem("Info", R.drawable.ic_info));
        snv.addSpaceItem(new SpaceItem("Exit", R.drawable.ic_exit));
        
        snv.showIconOnly();
        snv.setCentreButtonIconColorFilterEnabled(false);
        snv.setSpaceOnClickListener(this);
        
        // Runs last because it sets the status text and calls enabledWidgets, both of which need
        // every view and snv already set up.
        renderLastEvent();
    }
    
    /**
     * Writes the navigation bar state into the bundle so that initWithSaveInstanceState in
     * onCreate can restore it when the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save navbar instance
        snv.onSaveInstanceState(outState);
        // Must always call the super method at the end.
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Acts as a toggle. If any relevant part is running, everything is stopped; only when nothing
     * is running does it ask for VPN permission and start. Type 0 checks the OpenVPN state
     * together with InjectorService, while higher types check the SSH alive flag together with
     * InjectorService. For example, type 1 with the injector running but SSH not alive still calls
     * stopVPN. A negative type does nothing.
     */
    @Override
    public void onCentreButtonClick() {
        boolean sshRunning = InjectorService.isRunning,
                sshAlive = SSHTunnelCore.isAlive,
                openvpnRunning = VpnStatus.isVPNActive();
        int connectionType = ConfigUtil.getInstance(this).getConnectionType();
        
        if(connectionType == 0){
            if(openvpnRunning && sshRunning){
                stopVPN();
            } else if(openvpnRunning){
                stopVPN();
            } else if(sshRunning){
                stopVPN();
            } else {
                prepareToStart();
            }
        } else if(connectionType > 0) {
            if(sshAlive && sshRunning){
                stopVPN();
            } else if(sshAlive){
                stopVPN();
            } else if(sshRunning){
                stopVPN();
            } else {
                prepareToStart();
            }
        }
    }
    
    /**
     * Maps the same indexes as onItemClick, so tapping an item that is already selected still
     * performs its action.
     */
    @Override
    public void onItemReselected(int itemIndex, String itemName) {
        switch(itemIndex) {
            case 0:
                checkUpdates();
                break;
            case 1:
                showLog();
                break;
            case 2:
                about();
                break;
            case 3:
                finish();
                break;
        }
    }
    
    /**
     * 0 checks for updates, 1 opens the log, 2 shows the about dialog and 3 closes the activity.
     */
    @Override
    public void onItemClick(int itemIndex, String itemName) {
        switch(itemIndex) {
            case 0:
                checkUpdates();
                break;
            case 1:
                showLog();
                break;
            case 2:
                about();
                break;
            case 3:
                finish();
                break;
        }
    }
	
    /**
     * Each call creates a new thread and keeps only the latest one in dataUpdate, so the "stopped"
     * rename in onDestroy reaches only that one.
     */
    public void liveData() {
        dataUpdate = new Thread(new DataUpdateTask());
        dataUpdate.setName("started"); // it became running 
        dataUpdate.start();

    }
    
    /**
     * The loop reads the dataUpdate field on every pass, so it exits within about a second after
     * the name changes to "stopped". An interrupt is only logged and does not end the loop.
     */
    class DataUpdateTask implements Runnable {
        
        @Override
        public void run() {
            // while not stopped!
            while(!dataUpdate.getName().equals("stopped")) {
                // Graph calls are posted to the UI thread instead of being made on this background
                // thread.
                vHandler.post(new GraphRefresher());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * On each one-second tick it starts or stops the graph according to
         * InjectorService.isRunning. The OpenVPN or SSH status is not checked here.
         */
        class GraphRefresher implements Runnable {
            
            @Override
            public void run() {
                // Update the data
                if(InjectorService.isRunning) {
                    graph.start();
                } else {
                    graph.stop();
                }
            }
        }
    }
    
    /**
     * The stored type is the child index, not the view id. The list is cleared here because
     * loadSSLNetworks only appends. For example, switching from index 0 to 2 removes the default
     * names and then adds the SSL names.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch(group.getId()) {
            case R.id.tunnel_type:
                RadioButton checkedRadio = group.findViewById(checkedId);
                int i = group.indexOfChild(checkedRadio);

                if(i == 2){
                    if(listNetwork.size() > 0) {
                        listNetwork.clear();
                        networkAdapter.notifyDataSetChanged();
                    }
                    loadSSLNetworks();
                } else {
                    if(listNetwork.size() > 0) {
                        listNetwork.clear();
                        networkAdapter.notifyDataSetChanged();
                    }
                    loadDefaultNetwork();
                }

                // Saved after the list is reloaded, so ConfigUtil holds the type that matches the
                // names now shown.
                ConfigUtil.getInstance(this).setConnectionType(i);
                break;
        }
    }
    
    /**
     * Returns true for every item, including ids not listed here. onOptionsItemSelected depends on
     * this for the menu items it forwards.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_update:
                checkUpdates();
                break;
            case R.id.menu_showLog:
                showLog();
                break;
            case R.id.menu_duration:
                showDurationDialog();
                break;
            case R.id.menu_about:
                about();
                break;
            case R.id.menu_exit:
                finish();
                break;
        }
        return true;
    }
    
    /**
     * Inflates new views on every call and points the shared fields at them, so results from the
     * duration request land in the newest dialog. It shows placeholders and a spinner until
     * onShowDuration or onError runs. If start throws, the exception is ignored and the progress
     * bar stays visible.
     */
    private void showDurationDialog() {
        View child = getLayoutInflater().inflate(R.layout.duration_dialog, null);
        prem = child.findViewById(R.id.premium_duration);
        vip = child.findViewById(R.id.vip_duration);
        priv = child.findViewById(R.id.private_duration);
        pb = child.findViewById(R.id.duration_progress);
        Button refresh = child.findViewById(R.id.refresh_duration);
        Button hide = child.findViewById(R.id.hide_duration);
        
        prem.setText("--/--");
        vip.setText("--/--");
        priv.setText("--/--");
        pb.setVisibility(View.VISIBLE);
        
        JsonManager.ServerDuration duration = new JsonManager.ServerDuration();
        duration.setListener(this);
        // Sends the current text of the credential fields, not the saved preference values.
        duration.setUserPass(username.getText().toString(), 
                             password.getText().toString());
        try {
            duration.start();
        } catch(Exception e) {}
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setView(child);
        refresh.setOnClickListener(new DurationRefreshListener(duration));
        hide.setOnClickListener(new DurationDismissListener(ad));
        ad.show();
    }
    
    /**
     * Relies on showDurationDialog having assigned pb, prem, vip and priv first. It hides the
     * progress bar and shows the three category durations.
     */
    @Override
    public void onShowDuration(JsonManager.ServerDuration.Duration dura) {
        pb.setVisibility(View.GONE);
        prem.setText(dura.premium);
        vip.setText(dura.vip);
        priv.setText(dura.priv);
    }
    
    /**
     * Puts the placeholders back, hides the progress bar and shows the error text in a toast.
     */
    @Override
    public void onError(String message) {
        pb.setVisibility(View.GONE);
        prem.setText("--/--");
        vip.setText("--/--");
        priv.setText("--/--");
        showToast(message);
    }
    
    /**
     * The OpenVPN-proxy tunnel type opens the OpenVPN library's LogWindow; every other type opens
     * LogActivity.
     */
    private void showLog(){
        int rdid = connect_type.getCheckedRadioButtonId();
        Intent in = new Intent();
        
        if(rdid == R.id.type_openvpn_proxy){
            in.setClass(this, LogWindow.class);
        } else {
            in.setClass(this, LogActivity.class);
        }
        
        startActivity(in);
    }
    
    /**
     * Keeps the same ServerDuration object as the dialog, so a refresh re-runs that request with
     * the credentials captured when the dialog opened.
     */
    class DurationRefreshListener implements View.OnClickListener {
        
        private final JsonManager.ServerDuration duration;
        
        DurationRefreshListener(final JsonManager.ServerDuration sd) {
            duration = sd;
        }
        
        @SuppressWarnings("EmptyCatchBlock")
        @Override
        public void onClick(View view) {
            try {
                duration.start();
            } catch(Exception e) {}
            pb.setVisibility(View.VISIBLE);
            showToast("Please wait refreshing");
        }
    }
    
    /**
     * Closes the duration dialog it was built with.
     */
    class DurationDismissListener implements View.OnClickListener {
        
        private final AlertDialog dialog;
        
        DurationDismissListener(final AlertDialog ad) {
            dialog = ad;
        }
        
        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    }
    
    /**
     * Prepares a ServerUpdate for the update URL resource, but nothing is fetched until the user
     * picks "online" in the dialog. Its results come back through onShowUpdate or
     * onNoUpdateAvailable.
     */
    public void checkUpdates() {
        final JsonManager.ServerUpdate update = new JsonManager.ServerUpdate(this);
        update.setURL(getString(R.string.link_update));
        update.setUpdateListener(this);
        View child = getLayoutInflater().inflate(R.layout.choose_update_dialog, null);
        RadioGroup radio = child.findViewById(R.id.update_group);
        Button ok = child.findViewById(R.id.ok_update);
        Button cancel = child.findViewById(R.id.cancel_update);
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setView(child);
        ok.setOnClickListener(new UpdateChoiceListener(radio, update, ad));
        cancel.setOnClickListener(new UpdateDialogCancelListener(ad));
        ad.show();
    }
    
    /**
     * "Online" starts the network check. "Offline" goes through the storage permission to the file
     * picker. With no choice checked, nothing is started. The dialog is dismissed in every case.
     */
    class UpdateChoiceListener implements View.OnClickListener {
        
        private final RadioGroup radio;
        private final JsonManager.ServerUpdate update;
        private final AlertDialog dialog;
        
        UpdateChoiceListener(final RadioGroup group,
                             final JsonManager.ServerUpdate serverUpdate,
                             final AlertDialog ad) {
            radio = group;
            update = serverUpdate;
            dialog = ad;
        }
        
        @Override
        public void onClick(View view) {
            switch(radio.getCheckedRadioButtonId()) {
                case R.id.online:
                    update.start();
                    showToast("Please wait checking updates");
                    break;
                case R.id.offline:
                    startOfflineUpdate();
                    break;
                default:
            }
            
            dialog.dismiss();
        }
    }
    
    /**
     * Closes the update choice dialog without starting anything.
     */
    class UpdateDialogCancelListener implements View.OnClickListener {
        
        private final AlertDialog dialog;
        
        UpdateDialogCancelListener(final AlertDialog ad) {
            dialog = ad;
        }
        
        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    }
    
    /**
     * Request code 1 ties this to onRequestPermissionsResult, which opens the picker once access
     * is granted. If access is already granted, the picker opens straight away.
     */
    private void startOfflineUpdate() {
        if(ContextCompat.checkSelfPermission(this,
           Manifest.permission.READ_EXTERNAL_STORAGE) 
        != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                              1);
        else showFilePicker();
    }
    
    /**
     * Lets the user pick exactly one file, starting from the external storage root.
     */
    private void showFilePicker() {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = Environment.getExternalStorageDirectory();
        FilePickerDialog fpd = new FilePickerDialog(this, properties);
        fpd.setTitle("Select JsonFile");
        fpd.setDialogSelectionListener(new OfflineFileSelectionListener());
        fpd.setPositiveBtnName("Select");
        fpd.setNegativeBtnName("Cancel");
        fpd.show();
    }
    
    /**
     * Only paths ending in ".js" are passed to startImport, with this activity as the context;
     * every other path gets a toast. Each selected path is handled separately.
     */
    class OfflineFileSelectionListener implements DialogSelectionListener {
    
        @Override
        public void onSelectedFilePaths(String[] files) {
            for(int i = 0; i < files.length; i++) {
                String filepath = files[i];
                if(filepath.endsWith(".js")) {
                    startImport(Main.this, filepath);
                } else {
                    showToast("The file extension must end with .js");
                }
            }
        }
    }
    
    /**
     * For code 1, each granted entry opens the picker. Only one permission is requested, so at
     * most one picker opens. An empty result array, as when the request is interrupted, does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1 :
                if (grantResults.length > 0) {
                    for(int i = 0; i < grantResults.length; i++) {
                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            showFilePicker();
                        } else {
                            showToast("You need to Grant the permission to use Offline update");
                        }
                    }
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * v is the available version, shown to the user. Confirming rebuilds the profiles, and
     * declining deletes the downloaded server file.
     */
    @Override
    public void onShowUpdate(String v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Update Available");
        builder.setMessage("New Server Update Available Version: " + v + " do you want to update this?");
        builder.setPositiveButton("Update", new UpdateConfirmListener());
        builder.setNegativeButton("Cancel", new UpdateDeclineListener());
        builder.show();
    }
    
    /**
     * Removes every stored profile, then rebuilds profiles for category 0 ("PREMIUM") and reloads
     * the default network list. A failure while removing is ignored and the rebuild still runs.
     */
    class UpdateConfirmListener implements DialogInterface.OnClickListener {
        
        @Override
        public void onClick(DialogInterface dialog,
                            int which) {
            if(getPM().getProfiles().size() > 0) {
                try {
                    for(VpnProfile vp : getPM().getProfiles())
                        getPM().removeProfile(Main.this, vp);
                } catch(Exception e) {}
            }
            loadServers(0);
            loadDefaultNetwork();
            showToast("Update Success!");
        }
    }
    
    /**
     * Deletes Servers.js from the app's internal files directory; the result of the delete is not
     * checked.
     */
    class UpdateDeclineListener implements DialogInterface.OnClickListener {
        
        @Override
        public void onClick(DialogInterface dialog,
                            int which) {
            new File(getFilesDir(), "Servers.js").delete();
        }
    }
    
    /**
     * v is the version currently installed, shown in a dialog with a single Ok button.
     */
    @Override
    public void onNoUpdateAvailable(String v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Update");
        builder.setMessage("Sorry there's no Update Available. Your current Server Version is " + v);
        builder.setPositiveButton("Ok", null);
        builder.show();
    }
    
    /**
     * Clears the list, then appends the "Name" of each entry in the networks array. Any JSON error
     * stops the loop and shows the message, leaving the names read so far. For example, if the
     * second of three entries has no "Name", only the first name is kept.
     */
    public void loadDefaultNetwork() {
        try {
            if(listNetwork.size() > 0) {
                listNetwork.clear();
                networkAdapter.notifyDataSetChanged();
            }
            JSONArray array = getNetworksArray();
            for(int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String netName = object.getString("Name");
                listNetwork.add(netName);
                networkAdapter.notifyDataSetChanged();
            }
        } catch(Exception e) {
            showToast(e.getMessage());
        }
    }
    
    /**
     * Appends without clearing, so the caller must empty listNetwork first, as onCheckedChanged
     * does. In onCreate the list starts out empty.
     */
    private void loadSSLNetworks() {
        try {
            JSONArray array = getSSLNetworksArray();
            for(int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String netName = object.getString("Name");
                listNetwork.add(netName);
                networkAdapter.notifyDataSetChanged();
            }
        } catch(Exception e) {
            showToast(e.getMessage());
        }
    }
    
    /**
     * Opens the payload dialog only when the toggle has just been switched on. Switching it off
     * simply leaves it unchecked.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.custom_payload:
                if(use_payload.isChecked())
                    showCustomPayload();
                break;
        }
    }

    /**
     * A category choice reloads its servers, restores the server position saved for that category
     * and saves the category. A server choice saves its position under the current category and
     * restores that server's payload toggle. A network choice saves its position.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch(parent.getId()) {
            case R.id.category:
                loadServers(position);
                String cat = (String) parent.getSelectedItem();
                server_spin.setSelection(prefs.getInt(SELECTED_SERVER + cat, 0));
                editor.putInt("Category", position).apply();
                break;
            case R.id.server_list:
                String category = (String) category_spin.getSelectedItem();
                editor.putInt(SELECTED_SERVER + category, position).apply();
                try {
                    // The adapter's items are the JSON server objects, so the cast holds. A
                    // missing "Name" is ignored and the toggle is left as it is.
                    JSONObject obj = (JSONObject) parent.getSelectedItem();
                    String servName = obj.getString("Name");
                    use_payload.setChecked(prefs.getBoolean(
                        USE_PAYLOAD + servName, false)); 
                } catch(Exception e) {}
                break;
            case R.id.network_list:
                editor.putInt(SELECTED_NETWORK, position).apply();
                break;
        }
    }

    /**
     * Filters the server array by category index (0, 1 or 2), and for each match builds an OpenVPN
     * profile from the raw config template with the entry's name, IP and port. For example, with c
     * = 1 an entry {Name:"A", Category:"VIP"} becomes profile "A-VIP". Any error stops loading and
     * shows a toast.
     */
    public void loadServers(int c) {
        try {
            if(listServer.size() > 0) {
                listServer.clear();
                serverAdapter.notifyDataSetChanged();
            }
            
            ArrayList<JSONObject> arr = new ArrayList<>();
            JSONArray array = getServersArray();
            if(arr.size() > 0) {
                arr.clear();
            }
            for(int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String cat = object.getString("Category");
                if(object.has("Category")){
                    // A c outside 0 to 2 matches no entry, so the server list ends up empty.
                    if(c == 0) {
                        if(cat.equals("PREMIUM")) {
                            arr.add(object);
                        }
                    } else if(c == 1) {
                        if(cat.equals("VIP")) {
                            arr.add(object);
                        }
                    } else if(c == 2) {
                        if(cat.equals("PRIVATE")) {
                            arr.add(object);
                        }
                    }
                }
            }
            
            for(final JSONObject obj:arr) {
                final String name = obj.getString("Name");
                // A new parser reads the template each time, so every server gets its own profile
                // object.
                ConfigParser parser = new ConfigParser();
                InputStreamReader config = new InputStreamReader(getResources().openRawResource(
                    R.raw.config));
                parser.parseConfig(config);
                config.close();
                VpnProfile profile = parser.convertProfile();
                // The "Name-Category" format is the lookup key that startVPN and
                // AdvancePayloadListener build again to find this profile.
                profile.mName = name + "-" + obj.getString("Category");
                profile.mConnections[0].mServerName = obj.getString("IP");
                profile.mConnections[0].mServerPort = obj.getString("Port");
                
                profile.mUseLzo = true; 
                
                getPM().saveProfile(this, profile);
                
                // The profile is added to the list only when no profile with this name exists, so
                // loading the same category again does not add duplicates.
                if(getPM().getProfileByName(profile.mName) == null)
                    getPM().addProfile(profile);
                getPM().saveProfileList(this);
                listServer.add(obj);
                serverAdapter.notifyDataSetChanged();
            }
        } catch(Exception e) {
            showToast("Loading Servers Error: " + e.getMessage());
        }
    }

    /**
     * Request code 1 is the VPN consent screen; on RESULT_OK the tunnel is started. prepareToStart
     * also calls this directly when consent was already given.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch(requestCode) {
            case 1:
                if(resultCode == RESULT_OK) {
                    startVPN();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * VpnService.prepare returns null when this app already holds VPN consent, so startVPN runs at
     * once. Otherwise the system consent screen opens and onActivityResult continues from there.
     */
    private void prepareToStart(){
        // Checking permissions
        Intent pre = VpnService.prepare(this);
        if(pre != null) {
            startActivityForResult(pre, 1);
        } else {
            onActivityResult(1, RESULT_OK, null);
        }
    }
    
    /**
     * Marks the connected profile as disconnected, lets MainBase stop the tunnel for the checked
     * radio id, stops the statistics and graph, and unlocks the inputs.
     */
    private void stopVPN(){
        // Called only for its side effect; the returned instance is discarded.
        getPM();
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        stopVPN(connect_type.getCheckedRadioButtonId());
        StatisticGraphData.getStatisticData().getDataTransferStats().stop();
        graph.stop();
        enabledWidgets(true);
    }
    
    /**
     * Looks up the selected server's profile by "Name-Category" and fills in the credentials, the
     * default route and a custom config. It then saves the ports and the payload flag and locks
     * the inputs before startInjector. Any error, including a profile that was never built, ends
     * in a toast with the exception message.
     */
    private void startVPN(){
        try {
            ConfigUtil config = ConfigUtil.getInstance(this);
            JSONObject object = (JSONObject) server_spin.getSelectedItem();

            if(object == null) {
                showToast("No Server Selected!");
            } else {
                final String servName = object.getString("Name"),
                category = object.getString("Category");

                VpnProfile profile = getPM().getProfileByName(servName + "-" + category);

                profile.mUsername = username.getText().toString();
                profile.mPassword = password.getText().toString();
                profile.mUseDefaultRoute = true;

                // Sends OpenVPN through an HTTP proxy on the loopback address at
                // ConfigUtil.LOCAL_PORT.
                String proxyConfig = String.format("http-proxy 127.0.0.1 %s",
                ConfigUtil.LOCAL_PORT);

                profile.mConnections[0].mUseCustomConfig = true;
                // Produces the lines "connect-retry 1", "connect-retry-max 3" and the proxy line,
                // each ending in a newline.
                profile.mConnections[0].mCustomConfiguration = String.format("%s\n%s\n%s\n",
                "connect-retry 1", "connect-retry-max 3",
                proxyConfig);

                getPM().saveProfile(this, profile);
                config.setServerName(servName + "-" + category);
                config.setSshPort(object.getString("SSHPort"));
                config.setSslPort(object.getString("SSLPort"));
                config.setIsCustomPayload(use_payload.isChecked());
                // Stored per server name, so onItemSelected can restore this toggle when the
                // server is chosen again.
                editor.putBoolean(USE_PAYLOAD + servName, use_payload.isChecked());
                editor.apply();

                // The inputs are locked before startInjector, which unlocks them again if a
                // credential is empty.
                enabledWidgets(false);
                startInjector(profile);
            }
        } catch(Exception e) {
            showToast(e.getMessage());
        }
    }
    
    /**
     * Uses the network spinner's position as an index into the SSL networks array, whichever list
     * the spinner is showing. It returns null when that index or the array read fails.
     */
    private JSONObject getSSLNetworkObject(){
        JSONObject obj = null; 
        try {
            int pos = network_spin.getSelectedItemPosition();
            JSONArray array = getSSLNetworksArray();
            obj = array.getJSONObject(pos);
        } catch(Exception e) {}
        return obj;
    }

    /**
     * show_stats changes views, so the work is handed to the UI thread.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        runOnUiThread(new ShowStatsTask(level));
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        // Adds the byte deltas since the last report to the shared transfer statistics.
        StatisticGraphData.DataTransferStats dts = StatisticGraphData.getStatisticData()
            .getDataTransferStats();
        dts.addBytesReceived(diffIn);
        dts.addBytesSent(diffOut);
        
        DataTransferGraph.GraphData gd = new DataTransferGraph.GraphData();
        gd.setUp((int) out, 0);
        gd.setDown((int) in, 0);
    }
    
    /**
     * States from the SSH tunnel core are string resource ids; 0 is neither shown nor saved. The
     * saved SSH_STATUS lets renderLastEvent replay the state later. Connecting states lock the
     * inputs, while a disconnect or failed login stops the statistics and unlocks them.
     */
    @Override
    public void updateState(int state) {
        if(state != 0) {
            status.setText(state);
            editor.putInt("SSH_STATUS", state).apply();
        }
        switch(state){
            case R.string.state_connecting:
            case R.string.state_auth:
            case R.string.state_reconnecting:
                enabledWidgets(false);
                showBanner(false);
                break;
            case R.string.state_connected:
                TastyToast.makeText(this, "Connected Success", Toast.LENGTH_SHORT, 
                                    TastyToast.SUCCESS).show();
                enabledWidgets(false);
                showBanner(false);
                break;
            case R.string.state_disconnected:
            case R.string.state_auth_failed:
                StatisticGraphData.getStatisticData().getDataTransferStats().stop();
                graph.stop();
                enabledWidgets(true);
                showBanner(true);
                break;
        }
    }
    
    /**
     * Replays the last saved status when the screen is created. Type 0 only restores the stored
     * OpenVPN text. Other types replay the saved SSH state, defaulting to disconnected, with the
     * same widget, graph and toast effects as updateState(int).
     */
    private void renderLastEvent(){
        int state = prefs.getInt("SSH_STATUS", R.string.state_disconnected);
        if(ConfigUtil.getInstance(this).getConnectionType() == 0) {
            status.setText(prefs.getString("OPENVPN_STATUS", ""));
        } else {
            status.setText(state);
            switch(state){
                case R.string.state_connecting:
                case R.string.state_auth:
                case R.string.state_reconnecting:
                    enabledWidgets(false);
                    showBanner(false);
                    break;
                case R.string.state_connected:
                    TastyToast.makeText(this, "Connected Success", Toast.LENGTH_SHORT, 
                                        TastyToast.SUCCESS).show();
                    enabledWidgets(false);
                    showBanner(false);
                    break;
                case R.string.state_disconnected:
                case R.string.state_auth_failed:
                    enabledWidgets(true);
                    StatisticGraphData.getStatisticData().getDataTransferStats().stop();
                    graph.stop();
                    showBanner(true);
                    break;
            }
        }
    }
    
    /**
     * Prefills the payload and SNI fields from preferences. custom_payload_input is a field
     * because onCancel writes to it after the generator closes. Cancelling by back or an outside
     * tap clears the toggle through PayloadDialogCancelListener.
     */
    private void showCustomPayload() {
        View child = getLayoutInflater().inflate(R.layout.custom_payload, null);
        custom_payload_input = child.findViewById(R.id.custom_payload_input);
        EditText sni_input = child.findViewById(R.id.custom_sni_input);
        Button advance = child.findViewById(R.id.custom_btn_advance);
        Button cancel = child.findViewById(R.id.custom_btn_cancel);
        Button accept = child.findViewById(R.id.custom_btn_save);
        ConfigUtil config = ConfigUtil.getInstance(this);
        custom_payload_input.setText(prefs.getString("custom_payload_input", ""));
        sni_input.setText(prefs.getString("custom_sni_input", ""));
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Custom");
        dialog.setView(child);
        advance.setOnClickListener(new AdvancePayloadListener(dialog));
        accept.setOnClickListener(new SavePayloadListener(sni_input, dialog, config));
        cancel.setOnClickListener(new CancelPayloadListener(dialog));
        dialog.setOnCancelListener(new PayloadDialogCancelListener());
        dialog.show();
    }
    
    /**
     * Called back by GeneratorHelper. When canceled is false, the toggle is turned on, the network
     * spinner is disabled and the payload field shows ConfigUtil's payload. When canceled is true,
     * the toggle is turned off and the spinner is enabled again.
     */
    @Override
    public void onCancel(boolean canceled) {
        use_payload.setChecked(!canceled);
        network_spin.setEnabled(canceled);
        if(!canceled)
            custom_payload_input.setText(ConfigUtil.getInstance(this).getPayload());
    }
    
    /**
     * Opens GeneratorHelper for the selected server's "Name-Category" profile, with this activity
     * as its cancel listener, and re-shows the payload dialog. With no server selected, the
     * exception becomes a toast.
     */
    class AdvancePayloadListener implements View.OnClickListener {
        
        private final AlertDialog dialog;
        
        AdvancePayloadListener(final AlertDialog ad) {
            dialog = ad;
        }   
        
        @Override
        public void onClick(View view) {
            try {
                JSONObject object = (JSONObject) server_spin.getSelectedItem();
                final String servName = object.getString("Name"),
                category = object.getString("Category");
                VpnProfile profile = getPM().getProfileByName(servName + "-" + category);
                gh = new GeneratorHelper(Main.this);
                gh.setCancelListener(Main.this);
                gh.setVpnProfile(profile);
                gh.show();
                dialog.show();
            } catch(Exception e) {
                showToast(e.getMessage());
            }
        }
    }
    
    /**
     * The SSH-SSL tunnel type checks and saves only the SNI host; every other type checks and
     * saves only the payload. An empty value shows a toast and keeps the dialog up. A valid value
     * goes to both ConfigUtil and preferences before the dialog closes.
     */
    class SavePayloadListener implements View.OnClickListener {
        
        private final EditText sniInput;
        private final AlertDialog dialog;
        private final ConfigUtil config;
        
        SavePayloadListener(final EditText editText,
                            final AlertDialog ad,
                            final ConfigUtil configUtil) {
            sniInput = editText;
            dialog = ad;
            config = configUtil;
        }
        
        @Override
        public void onClick(View view) {
            String payload = custom_payload_input.getText().toString();
            String sniInpt = sniInput.getText().toString();
            if(connect_type.getCheckedRadioButtonId() == R.id.type_ssh_ssl) {
                if(sniInpt.isEmpty()) {
                    showToast("SNI Host cannot be empty!");
                    dialog.show();
                } else {
                    editor.putString("custom_sni_input", sniInpt).apply();
                    config.setSni(sniInpt);
                    dialog.dismiss();
                }
            } else {
                if(payload.isEmpty()) {
                    showToast("Payload is empty!");
                    dialog.show();
                } else {
                    config.setPayload(payload);
                    editor.putString("custom_payload_input", payload).apply();
                    dialog.dismiss();
                }
            }
        }
    }
    
    /**
     * Dismissing does not fire the dialog's cancel listener, so the toggle is cleared here as
     * well.
     */
    class CancelPayloadListener implements View.OnClickListener {
        
        private final AlertDialog dialog;
        
        CancelPayloadListener(final AlertDialog ad) {
            dialog = ad;
        }
        
        @Override
        public void onClick(View view) {
            use_payload.setChecked(false);
            dialog.dismiss();
        }
    }
    
    /**
     * Runs when the dialog is cancelled by back or an outside tap, leaving the payload toggle off.
     */
    class PayloadDialogCancelListener implements DialogInterface.OnCancelListener {
    
        @Override
        public void onCancel(DialogInterface dialog) {
            use_payload.setChecked(false);
        }
    }
    
    /**
     * Nothing is saved or changed when a spinner loses its selection.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }
    
    /**
     * "About" is handled here and then passed on to super. Every other id is forwarded to
     * onNavigationItemSelected, which returns true for all of them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_about:
                about();
                break;
            default:
                // The other items of home_menu are handled with the navigation items.
                return onNavigationItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * An empty link only shows a toast; any other link is opened with an ACTION_VIEW intent.
     */
    public void viewWeb(String link) {
        if(link.isEmpty()) {
            showToast("Link is empty!");
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }
    
    /**
     * Shows the about layout with the developer text set. If the layout has the developer view set
     * to GONE or INVISIBLE, the activity finishes.
     */
    public void about() {
        View child = getLayoutInflater().inflate(R.layout.about_app, null);
        TextView dev = child.findViewById(R.id.developer);
        dev.setText("Build By Sam Carter");
        switch(dev.getVisibility()){
            case View.GONE:
                finish();
                break;
            case View.INVISIBLE:
                finish();
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(child);
        builder.setPositiveButton("Ok", null);
        builder.show();
    }

    /**
     * With the payload toggle off and a tunnel type other than SSH-SSL, it copies the payload from
     * the selected network entry, the proxy host and port from the server's ProxySettings, and any
     * SNI host from the same index of the SSL list into ConfigUtil. An error there only shows a
     * toast. The credential checks still run before InjectorService is started with the profile's
     * UUID.
     */
    private void startInjector(VpnProfile profile){
        try {
            ConfigUtil config = ConfigUtil.getInstance(this);
            if(!use_payload.isChecked() && connect_type.getCheckedRadioButtonId() != R.id.type_ssh_ssl) {
                JSONObject obj = (JSONObject) server_spin.getSelectedItem();
                JSONObject obs = obj.getJSONObject("ProxySettings");
                
                // The network spinner position indexes the default networks array directly, which
                // relies on listNetwork keeping the array's order.
                int pos = network_spin.getSelectedItemPosition();
                JSONArray array = getNetworksArray();
                JSONObject ob = array.getJSONObject(pos);
                
                String payload = ob.getString("Payload"),
                proxy = obs.getString("Squid"),
                proxy_port = obs.getString("Port");
                
                JSONObject obn = getSSLNetworkObject();
                if(obn != null){
                    String sni = obn.getString("SNIHost");
                    config.setSni(sni);
                }
                
                config.setPayload(payload);
                config.setProxy(proxy);
                config.setProxyPort(proxy_port);
            }
        } catch(Exception e) {
            showToast("Start VPN Error: " + e.getMessage());
        }

        final String
        username_text = username.getText().toString(),
        password_text = password.getText().toString();

        if(username_text.isEmpty()) {
            showToast("Username is empty!");
            // Unlocks the inputs that startVPN locked, because no service is started.
            enabledWidgets(true);
        } else if(password_text.isEmpty()) {
            showToast("Password is empty!");
            enabledWidgets(true);
        } else {
            editor.putString(USERNAME, username_text).apply();
            editor.putString(PASSWORD,password_text).apply();
            // Action "START" and the "UUID" extra tell InjectorService which saved profile to run.
            Intent i = new Intent(this, InjectorService.class);
            i.setAction("START");
            i.putExtra("UUID", profile.getUUIDString());
            this.startService(i);
        }
    }
    
    /**
     * Acts only for connection type 0 and a non-null message, and saves the message for
     * renderLastEvent. Starting, waiting and paused levels lock the inputs, and connected also
     * shows a toast. No network locks the inputs only. A failed login or not connected marks the
     * profile disconnected and unlocks the inputs.
     */
    private void show_stats(String cle, ConnectionStatus level) {
        if(cle != null) {
            if(ConfigUtil.getInstance(this).getConnectionType() == 0) {
                status.setText(cle);
                editor.putString("OPENVPN_STATUS", cle).apply();
                if (level == ConnectionStatus.LEVEL_START ||
                    level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET ||
                    level == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED ||
                    level == ConnectionStatus.LEVEL_VPNPAUSED) {
                    enabledWidgets(false);
                    showBanner(false);
                } else if (level == ConnectionStatus.LEVEL_CONNECTED) {
                    TastyToast.makeText(this, "Connected Success", Toast.LENGTH_SHORT, 
                                        TastyToast.SUCCESS).show();
                    enabledWidgets(false);
                    showBanner(false);
                } else if (level == ConnectionStatus.LEVEL_NONETWORK) {
                    enabledWidgets(false);
                } else if (level == ConnectionStatus.LEVEL_AUTH_FAILED ||
                           level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                    getPM();
                    ProfileManager.setConntectedVpnProfileDisconnected(this);
                    enabledWidgets(true);
                    showBanner(true);
                }
            }
        }
    }
    
    @Override
    public void setConnectedVPN(String uuid) {
        
    }
    
    /**
     * true means idle: the inputs are enabled, the graph is hidden and the centre button shows the
     * plane icon. false means busy: the inputs are locked, the graph is shown and the centre
     * button shows the stop icon.
     */
    private void enabledWidgets(boolean t) {
        if(t){
            graphView.setVisibility(View.GONE);
        } else {
            graphView.setVisibility(View.VISIBLE);
        }
        
        for (int i = 0; i < connect_type.getChildCount(); i++)
            connect_type.getChildAt(i).setEnabled(t);
        
        if(t)
            snv.setImageResource(R.drawable.ic_plane);
        else snv.setImageResource(R.drawable.ic_stop);
        
        username.setEnabled(t);
        password.setEnabled(t);
        use_payload.setEnabled(t);
        server_spin.setEnabled(t);
        network_spin.setEnabled(t);
        category_spin.setEnabled(t);
    }
    
    private void showBanner(boolean y) {
    }
    
    private ProfileManager getPM(){
        return ProfileManager.getInstance(this);
    }
    
    /**
     * Carries the connection level to the UI thread. The message is read from VpnStatus when the
     * task runs, not taken from the updateState arguments.
     */
    class ShowStatsTask implements Runnable {
        
        private final ConnectionStatus level;
        
        ShowStatsTask(final ConnectionStatus status) {
            level = status;
        }
        
        @Override
        public void run() {
            show_stats(VpnStatus.getLastCleanLogMessage(Main.this), level);
        }
    }

    /**
     * Registers both VpnStatus listeners on every resume and sets the inputs from
     * InjectorService.isRunning. The state listener is removed in onPause, while the byte count
     * listener is removed only in onDestroy.
     */
    @Override
    protected void onResume() {
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
        doBind();
        if(InjectorService.isRunning)
            enabledWidgets(false);
        else enabledWidgets(true);
        super.onResume();
    }

    /**
     * Stops status text updates while the screen is in the background.
     */
    @Override
    protected void onPause() {
        VpnStatus.removeStateListener(this);
        super.onPause();
    }

    /**
     * Renaming the thread ends the refresh loop. Unbinding and listener removal come next, and any
     * exception they throw is ignored so super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        dataUpdate.setName("stopped");
        try {
            doUnbind();
            VpnStatus.removeStateListener(this);
            VpnStatus.removeByteCountListener(this);
        } catch(Exception e) {}
        super.onDestroy();
    }
}
