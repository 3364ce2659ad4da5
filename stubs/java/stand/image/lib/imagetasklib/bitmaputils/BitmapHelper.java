/*
 * Stand-in for the maker's image library (stand.image.lib), which no registry serves: removes an
 * image row through the content resolver.
 */
package stand.image.lib.imagetasklib.bitmaputils;

import android.content.Context;
import android.net.Uri;

public class BitmapHelper {

    public static void deleteImage(Context context, Uri uri) {
        context.getContentResolver().delete(uri, null, null);
    }
}
