package renz.javacodez.openvpn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The password field.
 */
public class MaterialEditText extends EditText {

    public MaterialEditText(Context context) {
        super(context);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
