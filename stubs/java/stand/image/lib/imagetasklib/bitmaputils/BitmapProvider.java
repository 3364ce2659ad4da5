/*
 * Stand-in for the maker's image library (stand.image.lib), which no registry serves: decodes the
 * image that an activity's intent carries as its data (a file or content Uri), scaled down to fit
 * the screen.
 */
package stand.image.lib.imagetasklib.bitmaputils;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

public class BitmapProvider {

    /** Returns null when the intent has no image or it can't be decoded. */
    public Bitmap getBitmap(Activity activity) {
        Uri uri = activity.getIntent().getData();
        if (uri == null) {
            return null;
        }
        ContentResolver resolver = activity.getContentResolver();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= screen.widthPixels
                    && options.outHeight / (options.inSampleSize * 2) >= screen.heightPixels) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = resolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            float scale = Math.min((float) screen.widthPixels / bitmap.getWidth(), (float) screen.heightPixels / bitmap.getHeight());
            if (scale >= 1) {
                return bitmap;
            }
            return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
