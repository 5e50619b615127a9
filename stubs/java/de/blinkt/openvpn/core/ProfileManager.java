/*
 * Stand-in for the OpenVPN library's ProfileManager: the profiles, each kept in the app's private
 * storage as files/<uuid>.vp, with their list in the preferences.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.preference.PreferenceManager;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class ProfileManager {
    private static final String PROFILES = "vpnlist";
    private static final String LAST_CONNECTED = "lastConnectedProfile";
    private static ProfileManager instance;
    private final LinkedHashMap<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.loadProfiles(context);
        }
        return instance;
    }

    private void loadProfiles(Context context) {
        Set<String> uuids = PreferenceManager.getDefaultSharedPreferences(context)
            .getStringSet(PROFILES, new HashSet<String>());
        for (String uuid : uuids) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(context, uuid)))) {
                profiles.put(uuid, (VpnProfile) in.readObject());
            } catch (Exception ignored) {
            }
        }
    }

    private static File file(Context context, String uuid) {
        return new File(context.getFilesDir(), uuid + ".vp");
    }

    public synchronized Collection<VpnProfile> getProfiles() {
        return new ArrayList<>(profiles.values());
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUIDString());
        file(context, profile.getUUIDString()).delete();
        saveProfileList(context);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context, profile.getUUIDString())))) {
            out.writeObject(profile);
        } catch (Exception e) {
            VpnStatus.logInfo("Saving profile failed: " + e.getMessage());
        }
    }

    public synchronized void saveProfileList(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putStringSet(PROFILES, new HashSet<>(profiles.keySet())).apply();
    }

    /** The profile last added under that name, or null. */
    public synchronized VpnProfile getProfileByName(String name) {
        // Returns the last match here; the library returns the first match its map yields.
        VpnProfile found = null;
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName.equals(name))
                found = profile;
        }
        return found;
    }

    public static VpnProfile get(Context context, String uuid) {
        ProfileManager manager = getInstance(context);
        synchronized (manager) {
            return manager.profiles.get(uuid);
        }
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(LAST_CONNECTED).apply();
    }
}
