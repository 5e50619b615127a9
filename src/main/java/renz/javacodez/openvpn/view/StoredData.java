package renz.javacodez.openvpn.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The traffic graph's window: one download and one upload figure a second.
 */
public class StoredData {
    static final int WINDOW = 30;
    public static boolean isSetData = false;
    public static Long downloadSpeed = 0L;
    public static Long uploadSpeed = 0L;
    public static List<Long> downloadList = Collections.synchronizedList(new ArrayList<Long>());
    public static List<Long> uploadList = Collections.synchronizedList(new ArrayList<Long>());

    public static void setZero() {
        downloadList.clear();
        uploadList.clear();
        for (int i = 0; i < WINDOW; i++) {
            downloadList.add(0L);
            uploadList.add(0L);
        }
        isSetData = true;
    }
}
