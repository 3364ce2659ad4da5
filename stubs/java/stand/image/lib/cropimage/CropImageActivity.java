/*
 * Stand-in for the crop screen of the maker's image library (stand.image.lib), which no registry
 * serves: a small working replacement. It crops the image given as the intent's data to its
 * largest centred square at once, with no crop UI, writes it as a JPEG to the file that
 * MediaStore.EXTRA_OUTPUT names and returns RESULT_OK with EXTRA_OUTPUT in the result's extras;
 * an image that can't be read or written returns RESULT_CANCELED.
 */
package stand.image.lib.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;

import stand.image.lib.imagetasklib.bitmaputils.BitmapProvider;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap source = new BitmapProvider().getBitmap(this);
        setResult(RESULT_CANCELED);
        if (source != null && output != null) {
            int side = Math.min(source.getWidth(), source.getHeight());
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
                    (source.getHeight() - side) / 2, side, side);
            try (FileOutputStream out = new FileOutputStream(output.getPath())) {
                square.compress(Bitmap.CompressFormat.JPEG, 95, out);
                setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
