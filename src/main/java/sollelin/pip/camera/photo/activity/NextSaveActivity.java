/*
 * Shows AppConstants.cachedBitmap on create. Each tap of the save button writes that bitmap as a
 * JPEG named PIP_ plus the current milliseconds into the app folder, then asks the media scanner
 * to index the file. A missing bitmap, a folder that cannot be created or a failed write all end
 * in the generic error toast.
 */
package sollelin.pip.camera.photo.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import sollelin.pip.camera.photo.R;
import sollelin.pip.camera.photo.utils.AppConstants;

/**
 * Shows the framed picture that EditActivity left in AppConstants.cachedBitmap and saves it as a
 * JPEG in the app's folder, where My Creation lists it.
 */
public class NextSaveActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_next_save);
        ((ImageView) findViewById(R.id.img_saved)).setImageBitmap(AppConstants.cachedBitmap);
        findViewById(R.id.txtBtnSave).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        File directory = new File(Environment.getExternalStorageDirectory() + AppConstants.appDirName);
        File file = new File(directory, "PIP_" + System.currentTimeMillis() + ".jpg");
        try {
            // mkdirs runs only when the folder does not exist yet; if it also fails, the thrown
            // IOException sends control to the error toast.
            if (AppConstants.cachedBitmap == null || !(directory.isDirectory() || directory.mkdirs())) {
                throw new IOException("nothing to save in " + directory);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Quality 95 of 100; try-with-resources closes the stream before the scanner is
                // told about the file.
                AppConstants.cachedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);
            Toast.makeText(this, "Saved to " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.error_went_wrong), Toast.LENGTH_SHORT).show();
        }
    }
}
