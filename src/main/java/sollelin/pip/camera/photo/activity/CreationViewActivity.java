/*
 * Shows a full-screen, swipeable viewer over a list of photo paths handed in by the launching
 * Intent, with a page counter and buttons to go back, share or delete the current photo. onCreate
 * reads the start index and paths, builds the static files array from filePaths, and hands both to
 * ImagePagerAdapter, whose pages are Fragment_comman instances that each load one path with Glide.
 * The static files and filePaths arrays are shared by the activity, the adapter and the counter.
 * Deleting rebuilds both arrays without the current index and forces every page to be recreated. A
 * banner ad is loaded only when the isAdVisible resource is true, and it follows the activity's
 * pause, resume and destroy calls.
 */
package sollelin.pip.camera.photo.activity;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sollelin.pip.camera.photo.R;
import sollelin.pip.camera.photo.utils.AppConstants;

public class CreationViewActivity extends AppCompatActivity implements View.OnClickListener {

    int restoredPosition;
    private AdView adView;
    private Toast toast;
    TextView countLabel;
    int size;
    String[] fileTitles, fileNames;
    /**
     * Static, so the adapter and the page fragments read the same arrays. onCreate builds files
     * from filePaths and removePage filters both by the same index, so index i names the same
     * photo in each.
     */
    static String[] filePaths;
    static File[] files;
    File directory;
    String pageKey = "pageno";
    ViewPager viewPager;
    ImagePagerAdapter pagerAdapter;
    /**
     * Static start index taken from the Intent; it is the page the pager opens on.
     */
    private static int position = 0;
    ImageView backButton, shareButton, deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags are set before setContentView so the layout is laid out full screen
        // from the start.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_creationview);


        // Must run before the pager code below, because viewPager and countLabel are only looked
        // up here.
        initViews();

        /**
         * Get position and list of images
         */
        Intent i = getIntent();
        if (i != null) {
            // getInt gives 0 when the extras have no "position" key, so the viewer then opens on
            // the first photo.
            position = i.getExtras().getInt("position");
            filePaths = i.getStringArrayExtra("filepath");
            size = i.getIntExtra("size", 0);
        }

        // When the flag is false, adView stays null, and onPause, onResume and onDestroy skip the
        // ad.
        if (this.getResources().getBoolean(R.bool.isAdVisible)) {

            /** Finding the ad view*/
            try {
                adView = (AdView) this.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            String state = Environment.getExternalStorageState();
            // Without mounted storage, files becomes an empty array, so the adapter reports zero
            // pages.
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(this, "No SDCARD Found!", Toast.LENGTH_LONG).show();
                files = new File[0];
            } else {
                // The app folder under the external storage root; it is created below if absent.
                directory = new File(Environment.getExternalStorageDirectory()
                        + File.separator + AppConstants.appDirName);
            }
            // create the directory when it is missing
            if ((directory.exists() || directory.mkdirs()) && directory.isDirectory()) {
                // files follows the caller's filePaths, so each index names the photo shown on that page
                files = new File[filePaths.length];
                for (int j = 0; j < filePaths.length; j++) {
                    files[j] = new File(filePaths[j]);
                }
                fileTitles = new String[files.length];
                fileNames = new String[files.length];

                // Points directory at the photo the viewer opens on, e.g. position 2 selects the
                // third path.
                directory = files[position].getAbsoluteFile();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The adapter is built after files exists because getCount reads files.length.
            // setCurrentItem follows setAdapter so the start index falls inside the new page
            // count, e.g. position 2 of 5 paths shows the counter as 3/5.
            pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(position);
            updateCounter();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listener's position parameter shadows the static field; updateCounter reads the
        // pager's current item instead.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) { // when position change
                try {
                    // Skips the counter update when there are no photos.
                    if (CreationViewActivity.files.length > 0) {
                        updateCounter();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { // when page state change

            }
        });

    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        countLabel = (TextView) findViewById(R.id.lbl_count);
        backButton = (ImageView) findViewById(R.id.img_backfullgallery);
        shareButton = (ImageView) findViewById(R.id.btn_sharefullgallery);
        deleteButton = (ImageView) findViewById(R.id.btn_deletefullgallery);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the visible page under the "pageno" key so it can be read back in
        // onRestoreInstanceState.
        if (viewPager != null) {
            outState.putInt(pageKey, viewPager.getCurrentItem());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        if (inState != null) {
            // if is not null then we will retrieve our
            // saved stated
            restoredPosition = inState.getInt(pageKey, 0);
        }
        super.onRestoreInstanceState(inState);

    }

    /**
     * Click event
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_backfullgallery:
                finish();
                break;
            case R.id.btn_sharefullgallery:
                sharePhoto();
                break;
            case R.id.btn_deletefullgallery:
                // The dialog's checkbox writes true to this same key, so after one checked
                // confirmation later deletes skip the dialog.
                if (CreationActivity.getBooleanPreference(getApplicationContext(), "delete_image_alert", false)) { // alert disabled by the user
                    deletePhoto();
                } else {
                    showDeleteDialog();
                }
                break;
        }
    }

    /**
     *
     * Share photo from fullview
     */
    private void sharePhoto() {
        try {
            // The pager's current index picks the file, because pages and the files array share
            // indexes.
            File photoToBeShared = files[viewPager.getCurrentItem()].getAbsoluteFile();
            if (photoToBeShared.exists()) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("image/*");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, AppConstants.credits);

                Uri photoUri = Uri.parse("file://" + photoToBeShared);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                try {
                    startActivity(Intent.createChooser(sharingIntent, "Share photo"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // When the file is gone, the user is told and the viewer closes.
                Toast.makeText(getApplicationContext(), getString(R.string.error_img_not_found),
                        Toast.LENGTH_SHORT).show();
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Removes the file's entry (and the file) through the media store
    public void removeFromMediaStore(ContentResolver contentResolver, File file) {
        try {
            // getCanonicalPath resolves symbolic links and ".." segments, so the first delete
            // matches the resolved path in the DATA column.
            String path = file.getCanonicalPath();
            Uri uri = MediaStore.Files.getContentUri("external");
            int result = contentResolver.delete(uri,
                    MediaStore.Files.FileColumns.DATA + "=?",
                    new String[] { path });
            // Nothing matched the canonical form, so a second delete tries the absolute path, but
            // only when it differs. This lets a row recorded under the unresolved path still be
            // found.
            if (result == 0) {
                final String absolutePath = file.getAbsolutePath();
                if (!absolutePath.equals(path)) {
                    contentResolver.delete(uri,
                            MediaStore.Files.FileColumns.DATA + "=?",
                            new String[] { absolutePath });
                }
            }
        } catch (IOException e) {
            // getCanonicalPath failed, so no delete is attempted.
            e.printStackTrace();
        }
    }

    /**Delete photo from mobile
     *
     */

    private void deletePhoto() {
        try {
            // The photo is removed only through removeFromMediaStore; this method itself calls no
            // File.delete.
            File file = files[viewPager.getCurrentItem()].getAbsoluteFile();
            if (file.exists()) {
                removeFromMediaStore(getContentResolver(), file);
                // Read before removePage, because removePage replaces the arrays that the index
                // refers to.
                int currentPage = viewPager.getCurrentItem();
                pagerAdapter.removePage(currentPage);

                // Cancels the previous toast so that rapid deletions replace the message instead
                // of queueing several.
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(getApplicationContext(), "Delete photo successfully", Toast.LENGTH_SHORT);
                toast.show();

                // An empty adapter means the last photo was removed, so the viewer closes.
                // Otherwise, e.g. deleting the second of five photos leaves four, and the counter
                // reads 2/4 while the pager stays on index 1.
                if (!(pagerAdapter.getCount() == 0)) { //if not last photo
                    updateCounter();
                } else {
                    finish();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_img_not_found),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Display photo count and total image count
    private void updateCounter() {
        // Shows a one-based position over the current total, e.g. index 0 of 5 files gives "1/5".
        // It reads files.length, which removePage shrinks.
        countLabel.setText((viewPager.getCurrentItem() + 1) + "/" + files.length);
    }

    /**
     * Alert Dialog
     */
    private void showDeleteDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Delete this photo?");

        //LinearLayout
        LinearLayout checkBoxLayout = new LinearLayout(this);
        checkBoxLayout.setOrientation(LinearLayout.VERTICAL);
        final CheckBox checkBox = new CheckBox(this);
        checkBox.setText("Do not show again");
        checkBox.setPadding(10, 10, 10, 10);
        checkBox.setGravity(Gravity.START);
        LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        checkBoxParams.leftMargin = 35;
        checkBoxParams.topMargin = 10;
        checkBoxLayout.addView(checkBox, checkBoxParams);
        builder.setView(checkBoxLayout);

        builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The preference is saved only when the box is ticked and DELETE is pressed;
                // CANCEL never changes it.
                if (checkBox.isChecked()) {
                    // Saving state of the checkbox
                    CreationActivity.setBooleanPreference(getApplicationContext(), "delete_image_alert", true);
                }
                // Deletes first and then dismisses the dialog.
                deletePhoto();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     *
     * Pager adapter for the saved photos
     */
    public class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count follows the static files array, so it drops by one after each
            // removePage.
            return files.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its own index plus the path array that is current when the fragment
            // is created.
            return Fragment_comman.newInstance(position, filePaths);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged discard and rebuild every page. Without it,
            // pages after a deleted one would keep showing the images from their old indexes.
            return POSITION_NONE;
        }

        /**
         * Copies every entry except the given index into new arrays, e.g. removing 1 from [a, b,
         * c] gives [a, c]. An index outside the range removes nothing.
         */
        public void removePage(int position) {
            try {
                List<File> fileList = new ArrayList<>();
                List<String> filePathList = new ArrayList<>();
                for (int i = 0; i < files.length; i++) {
                    if (position != i) { // removing selected position
                        fileList.add(files[i]);
                        filePathList.add(filePaths[i]);
                    }
                }

                files = fileList.toArray(new File[fileList.size()]);
                filePaths = filePathList.toArray(new String[filePathList.size()]);

                // Called only after both arrays are replaced, so the rebuilt pages see the
                // shortened lists.
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class Fragment_comman extends Fragment {
        public static final String pageArgKey = "ARG_PAGE";
        public static final String filePathArgKey = "FILE_PATH";

        private int pageIndex;
        ImageView previewImage;
        String[] filePaths;

        // method newInstance(), for initiating
        // fragments as per position ;
        public static Fragment_comman newInstance(int position, String[] filePath) {
            Bundle extras = new Bundle();
            extras.putInt(pageArgKey, position);
            extras.putStringArray(filePathArgKey, filePath);
            Fragment_comman fragmentComman = new Fragment_comman();
            fragmentComman.setArguments(extras);
            return fragmentComman;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reads back the values that newInstance stored, before onCreateView uses them.
            pageIndex = this.getArguments().getInt(pageArgKey);
            filePaths = this.getArguments().getStringArray(filePathArgKey);
        }

        /**
         * The framework needs a public no-argument constructor to re-create the fragment from its
         * arguments.
         */
        public Fragment_comman() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View pageView = inflater.inflate(R.layout.creationview_fragment, container, false);

            // Glide loads the photo into imgRow, and imgPreview is cleared once that load
            // succeeds.
            ImageView previewRow = (ImageView) pageView.findViewById(R.id.imgRow);
            previewImage = (ImageView) pageView.findViewById(R.id.imgPreview);

            try {

                if (filePaths != null) {
                    // fitCenter scales the image to fit inside the view while keeping its aspect
                    // ratio.
                    Glide.with(getActivity())
                            .load(filePaths[pageIndex])
                            .fitCenter().listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String s, Target<GlideDrawable> target,
                                                boolean isFirstResource) {
                            // Returning false leaves failure handling to Glide's normal path.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                                    boolean isFromMemoryCache, boolean isFirstResource) {
                            // resource ready
                            previewImage.setImageBitmap(null);
                            // Returning false lets Glide still place the loaded drawable into
                            // previewRow.
                            return false;
                        }
                    }).into(previewRow);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return pageView;
        }
    }

    @Override
    public void onPause() {
        // Pauses the ad before the activity pauses, when an ad was created.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // Releases the ad's resources before the activity is destroyed.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the ad only after the activity itself has resumed.
        if (adView != null) {
            adView.resume();
        }
    }
}
