/*
 * Robolectric tests of the My Creation grid and the CreationViewActivity pager it opens, over
 * three small JPEGs written into the app folder before each test. Most tests open the grid and
 * feed a tap's intent to the viewer; one test builds the intent by hand with the paths in another
 * order. Deletions go through a content provider registered under the media store authority, which
 * removes the named file. Tests can then check the disk, the viewer's static path list, its page
 * count and its n/total counter.
 */
package sollelin.pip.camera.photo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import sollelin.pip.camera.photo.R;
import sollelin.pip.camera.photo.utils.AppConstants;

@RunWith(RobolectricTestRunner.class)
public class CreationsTest {

    /**
     * Filled by the folder's own listFiles, so its order is the one the grid is expected to show.
     */
    private File[] pictures;
    /**
     * Kept so that a test can pause and resume the grid, which lists the folder again in onResume.
     */
    private ActivityController<CreationActivity> creations;
    private CreationViewActivity viewer;

    /** The device's media store as far as the viewer uses it: deleting the rows of some files deletes those files. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Only a delete that selects by the file-path column is expected; the first argument
            // is taken as the path to remove.
            assertEquals(MediaStore.Files.FileColumns.DATA + "=?", selection);
            // Returns the number of rows removed, 1 or 0, as a content provider delete does.
            return new File(selectionArgs[0]).delete() ? 1 : 0;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void saveThreePictures() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under MediaStore.AUTHORITY so that the viewer's content-resolver deletes
        // reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File folder = new File(Environment.getExternalStorageDirectory() + AppConstants.appDirName);
        // mkdirs returns true only when it creates the folder, so each test must start without it.
        assertTrue(folder.mkdirs());
        for (int i = 0; i < 3; i++) {
            Files.write(new File(folder, "PIP_" + i + ".jpg").toPath(), MainActivityTest.jpeg(40, 40));
        }
        pictures = folder.listFiles();
    }

    /** Opens My Creation and taps the picture at that position. */
    private Intent tap(int position) {
        creations = Robolectric.buildActivity(CreationActivity.class).setup();
        // setup runs through onResume, where the grid lists the folder, so all three files are
        // already shown.
        assertEquals(3, listed());
        creations.get().<GridView>findViewById(R.id.grid_creations).performItemClick(null, position, position);
        return shadowOf(creations.get()).getNextStartedActivity();
    }

    private int listed() {
        return creations.get().<GridView>findViewById(R.id.grid_creations).getAdapter().getCount();
    }

    private void openViewerAt(int position) {
        viewer = Robolectric.buildActivity(CreationViewActivity.class, tap(position)).setup().get();
    }

    private String counter() {
        // Reads the one-based position over the total; for example, page index 1 of 3 shows 2/3.
        return viewer.<TextView>findViewById(R.id.lbl_count).getText().toString();
    }

    private int pages() {
        return viewer.<ViewPager>findViewById(R.id.viewpager).getAdapter().getCount();
    }

    @Test
    public void theGridListsTheFolderAndATapOpensTheViewerThere() {
        Intent intent = tap(1);
        assertEquals(CreationViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("position", -1));
        assertEquals(3, intent.getIntExtra("size", -1));
        // The viewer gets every path in the grid's order, not just the tapped one.
        assertArrayEquals(new String[]{pictures[0].getPath(), pictures[1].getPath(), pictures[2].getPath()},
                intent.getStringArrayExtra("filepath"));
    }

    @Test
    public void theViewerCountsThePagesAndBackClosesIt() {
        openViewerAt(1);
        assertEquals("2/3", counter());
        // Moving the pager updates the counter: index 2 shows 3/3.
        viewer.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(2);
        assertEquals("3/3", counter());
        assertTrue(viewer.findViewById(R.id.adView).isShown());
        viewer.findViewById(R.id.img_backfullgallery).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void shareSendsTheCurrentPictureWithTheCredits() {
        openViewerAt(2);
        viewer.findViewById(R.id.btn_sharefullgallery).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // The share button starts a chooser whose EXTRA_INTENT holds the actual send intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + pictures[2].getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(AppConstants.credits, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareAndDeleteTakeThePictureShownWhenTheCallerOrdersThePathsItsOwnWay() {
        // Position 0 here means newestFirst[0], which is pictures[2], so share and delete must act
        // on pictures[2] and leave pictures[0].
        String[] newestFirst = {pictures[2].getPath(), pictures[1].getPath(), pictures[0].getPath()};
        Intent intent = new Intent().putExtra("position", 0).putExtra("filepath", newestFirst).putExtra("size", 3);
        viewer = Robolectric.buildActivity(CreationViewActivity.class, intent).setup().get();
        viewer.findViewById(R.id.btn_sharefullgallery).performClick();
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file://" + pictures[2].getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        answer(clickDelete(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(pictures[2].exists());
        assertTrue(pictures[0].exists());
    }

    @Test
    public void sharingAVanishedPictureToastsAndCloses() {
        openViewerAt(0);
        // The file vanishes after the viewer has opened, so sharing finds nothing at the shown
        // path.
        assertTrue(pictures[0].delete());
        viewer.findViewById(R.id.btn_sharefullgallery).performClick();
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertEquals(viewer.getString(R.string.error_img_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
    }

    private AlertDialog clickDelete() {
        viewer.findViewById(R.id.btn_deletefullgallery).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the click posted to the main looper, so its effects are visible to the
        // assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CheckBox findCheckBox(View view) {
        if (view instanceof CheckBox) {
            return (CheckBox) view;
        }
        // Depth-first: the loop runs only for view groups and returns the first CheckBox found,
        // else null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CheckBox found = findCheckBox(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void deleteAsksThenRemovesThePictureThroughTheMediaStore() {
        openViewerAt(1);
        AlertDialog dialog = clickDelete();
        assertEquals("Delete this photo?", dialog.<TextView>findViewById(android.R.id.message).getText().toString());
        answer(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Answering no keeps all three pages.
        assertEquals(3, pages());

        answer(clickDelete(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(pictures[1].exists());
        // The viewer's static path list drops the deleted entry and keeps the other two in order.
        assertArrayEquals(new String[]{pictures[0].getPath(), pictures[2].getPath()}, CreationViewActivity.filePaths);
        assertEquals(2, pages());
        // The pager stays at index 1, which now holds the old third picture, shown as 2/2.
        assertEquals("2/2", counter());
        // Pausing and resuming reruns onResume, which lists the folder again without the deleted
        // file.
        creations.pause().resume();
        assertEquals(2, listed());
    }

    @Test
    public void doNotShowAgainStopsTheQuestionAndDeletingTheLastPictureClosesTheViewer() {
        openViewerAt(0);
        AlertDialog dialog = clickDelete();
        // The test has no id for the dialog's check box, so it searches the view tree for the
        // first one.
        findCheckBox(dialog.getWindow().getDecorView()).setChecked(true);
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        // Deleting index 0 of 3 leaves index 0 of 2, shown as 1/2.
        assertEquals("1/2", counter());

        viewer.findViewById(R.id.btn_deletefullgallery).performClick();
        // With the box ticked, delete acts at once, so the latest dialog is still the one answered
        // above.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals("1/1", counter());
        viewer.findViewById(R.id.btn_deletefullgallery).performClick();
        // Deleting the last picture empties the pager and closes the viewer.
        assertEquals(0, pages());
        assertTrue(viewer.isFinishing());
    }
}
