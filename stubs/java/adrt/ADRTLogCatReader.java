/* Stand-in for the IDE's logcat hook (ADRT): the app calls it at each start; here it does nothing. */
package adrt;

import android.content.Context;

public class ADRTLogCatReader {

    public static void onContext(Context context, String ide) {
    }
}
