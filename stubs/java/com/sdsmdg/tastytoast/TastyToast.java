/* Stand-in for the TastyToast library: a plain Toast of the text, whatever its type. */
package com.sdsmdg.tastytoast;

import android.content.Context;
import android.widget.Toast;

public class TastyToast {
    public static final int SUCCESS = 1;

    public static Toast makeText(Context context, String msg, int length, int type) {
        return Toast.makeText(context, msg, length);
    }
}
