/*
 * Stand-in for the maker's image library (stand.image.lib), which no registry serves: a short toast.
 */
package stand.image.lib.imagetasklib.bitmaputils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
