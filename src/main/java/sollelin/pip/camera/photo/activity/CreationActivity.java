/*
 * Lists the files of the app's picture folder into a grid of square Glide thumbnails and opens
 * CreationViewActivity on a tap. onResume rebuilds the files array and the adapter together, so a
 * grid position always indexes the same entry of files. onItemClick passes every path, the tapped
 * position and the count to the viewer. The two static helpers read and write booleans in a
 * shared-preferences file named after the package.
 */
package sollelin.pip.camera.photo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

import sollelin.pip.camera.photo.R;
import sollelin.pip.camera.photo.utils.AppConstants;

/**
 * My Creation: a grid of the pictures in the app's folder, in the listFiles order that
 * CreationViewActivity pages through.
 */
public class CreationActivity extends Activity implements AdapterView.OnItemClickListener {

    GridView gridView;
    /**
     * Starts empty, and becomes empty again when listFiles returns null, so onItemClick always has
     * an array to copy.
     */
    File[] files = new File[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creation);
        gridView = (GridView) findViewById(R.id.grid_creations);
        gridView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listed again each time the screen comes back, so pictures deleted in the viewer are gone.
        File[] listed = new File(Environment.getExternalStorageDirectory() + File.separator
                + AppConstants.appDirName).listFiles();
        // listFiles returns null when the folder is missing or unreadable, for example before the
        // first save; the grid then shows nothing.
        files = listed != null ? listed : new File[0];
        gridView.setAdapter(new ArrayAdapter<File>(this, 0, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView thumbnail = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                // 100 dp in pixels: at density 2.0 each cell is 200 by 200 pixels, and centerCrop
                // fills that square without distortion.
                int size = (int) (100 * getContext().getResources().getDisplayMetrics().density);
                thumbnail.setLayoutParams(new GridView.LayoutParams(size, size));
                Glide.with(getContext()).load(getItem(position)).centerCrop().into(thumbnail);
                return thumbnail;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The paths keep the grid's order, so the viewer can use the position extra directly as an
        // index into this array.
        String[] filePaths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            filePaths[i] = files[i].getAbsolutePath();
        }
        Intent intent = new Intent(this, CreationViewActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("filepath", filePaths);
        intent.putExtra("size", files.length);
        startActivity(intent);
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
