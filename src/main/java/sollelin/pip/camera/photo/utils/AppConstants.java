package sollelin.pip.camera.photo.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import sollelin.pip.camera.photo.R;

public class AppConstants {

    // The app's picture folder, appended to the external storage path: it begins with "/".
    public static final String appDirName = "/PIP Camera";

    // The fixed file that the crop writes, outside appDirName so the creations never list it.
    public static final String croppedImagePath = Environment.getExternalStorageDirectory() + "/pip_crop_temp.jpg";

    // Frames and their masks, indexed in parallel: a mask is opaque around the window that its
    // frame rings.
    public static final int[] frameResIds = {R.drawable.frame_1, R.drawable.frame_2, R.drawable.frame_3};
    public static final int[] maskResIds = {R.drawable.mask_1, R.drawable.mask_2, R.drawable.mask_3};

    // The editor's source photo, and the framed picture handed to NextSaveActivity.
    public static Bitmap sourceBitmap;
    public static Bitmap cachedBitmap;

    public static final String credits = "Made with PIP Camera";
}
