/*
 * Robolectric tests of EditActivity. Each test opens the editor on a 320 by 320 checkerboard PNG
 * written to the crop path. Tests then tap the done button or the frame strip, send synthetic
 * touch events to the photo view, or pause the editor. The framed result is read from
 * AppConstants.cachedBitmap after done, and saving is followed through NextSaveActivity into
 * CreationActivity's grid.
 */
package sollelin.pip.camera.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import sollelin.pip.camera.photo.R;
import sollelin.pip.camera.photo.utils.AppConstants;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    /** Opens the editor as MainActivity does, on a black and white checkerboard photo. */
    private static ActivityController<EditActivity> openEditor() throws Exception {
        Bitmap photo = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 320; y++) {
                // Squares of 4 by 4 pixels alternate: (5, 1) gives 1 + 0 = 1, odd, so white, while
                // (5, 5) gives 2, black; blurring this pattern gives mid grey.
                photo.setPixel(x, y, (x / 4 + y / 4) % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        File file = new File(AppConstants.croppedImagePath);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent().putExtra("e1", 2).setData(Uri.fromFile(file));
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
        // setup brings the editor to resumed, and idling then runs the work it posted to the main
        // looper, so the editor is ready before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Bitmap done(EditActivity activity) {
        activity.findViewById(R.id.imgDone).performClick();
        // Done leaves the framed picture in this static field for NextSaveActivity, so the test
        // reads it from there.
        return AppConstants.cachedBitmap;
    }

    @Test
    public void framesTheSharpPhotoOverItsBlurredCopyAndTheStripChangesTheFrame() throws Exception {
        EditActivity activity = openEditor().get();
        Bitmap picture = done(activity);
        int w = picture.getWidth(), h = picture.getHeight();
        // In the window the checkerboard is sharp: pure black or white.
        int centre = Color.red(picture.getPixel(w / 2, h / 2));
        // Checking red alone is enough: the checkerboard is grey-scale, so pure black or white
        // shows red near 0 or 255.
        assertTrue(centre < 0x10 || centre > 0xF0);
        // Around it the blurred copy is grey, and the first frame, a circle, leaves the corner free.
        int corner = picture.getPixel(w * 40 / 300, h * 40 / 300);
        // Mid red with green below 0xB0 is grey, not the green ring of the second frame.
        assertTrue(Color.red(corner) > 0x50 && Color.red(corner) < 0xB0 && Color.green(corner) < 0xB0);

        // Item 1 of the strip picks the second frame; idling lets the editor apply it before done
        // is pressed again.
        activity.<Gallery>findViewById(R.id.GalleryBG).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The second frame, a green square ring, passes through that corner.
        int ring = done(activity).getPixel(w * 40 / 300, h * 40 / 300);
        assertTrue(Color.green(ring) > 0x90 && Color.red(ring) < 0x60);
    }

    private static MotionEvent touch(int action, float... xy) {
        // Pairs of coordinates make pointers: four values give two pointers with ids 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * ACTION_POINTER_DOWN with pointer index 1 packed into the index bits, meaning a second finger
     * touches down.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void oneFingerDragsAndTwoFingersZoomAndTurnThePhoto() throws Exception {
        ImageView photo = openEditor().get().findViewById(R.id.img_move_new);
        float[] values = new float[9];

        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 110));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 130, 110));
        photo.getImageMatrix().getValues(values);
        // Dragging from (100, 100) to (130, 110) translates the photo by (30, 10).
        assertEquals(30, values[Matrix.MTRANS_X], 0.01);
        assertEquals(10, values[Matrix.MTRANS_Y], 0.01);

        // Fingers 100 pixels apart move to 200 pixels apart at a right angle: twice the size, turned 90 degrees.
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        photo.dispatchTouchEvent(touch(SECOND_DOWN, 100, 100, 200, 100));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 100, 300));
        photo.getImageMatrix().getValues(values);
        // A matrix scaled by s and turned by θ has MSCALE_X = s·cos θ and MSKEW_Y = s·sin θ. Their
        // hypotenuse is therefore the scale and their atan2 the angle: moving from (100, 0) to (0,
        // 200) gives 2 and 90 degrees. The translation left over from the earlier drag is not
        // checked.
        assertEquals(2, Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]), 0.01);
        assertEquals(90, Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X])), 0.01);
    }

    @Test
    public void fingersCloserThanTenPixelsDoNotZoom() throws Exception {
        ImageView photo = openEditor().get().findViewById(R.id.img_move_new);
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The second finger is 5 pixels from the first, under the ten-pixel limit in the test's
        // name.
        photo.dispatchTouchEvent(touch(SECOND_DOWN, 100, 100, 105, 100));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 100, 300));
        // The first finger never moves, so not even a drag changes the matrix.
        assertTrue(photo.getImageMatrix().isIdentity());
    }

    @Test
    public void doneSavesTheFramedPictureWhereMyCreationFindsItAndBackCloses() throws Exception {
        EditActivity activity = openEditor().get();
        done(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NextSaveActivity.class.getName(), next.getComponent().getClassName());
        NextSaveActivity save = Robolectric.buildActivity(NextSaveActivity.class, next).setup().get();
        save.findViewById(R.id.txtBtnSave).performClick();
        File[] saved = new File(Environment.getExternalStorageDirectory() + AppConstants.appDirName).listFiles();
        // The folder holds exactly the one saved JPEG, and the toast names it.
        assertEquals(1, saved.length);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(saved[0].getName()));

        CreationActivity creations = Robolectric.setupActivity(CreationActivity.class);
        assertEquals(1, creations.<GridView>findViewById(R.id.grid_creations).getAdapter().getCount());

        activity.findViewById(R.id.llBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noPhotoOnlyToasts() {
        Robolectric.buildActivity(EditActivity.class, new Intent()).setup();
        assertEquals("Not have bitmap", ShadowToast.getTextOfLatestToast());
    }

    private static boolean interstitialShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A showing AlertDialog titled "Interstitial ad" is taken as the interstitial being
        // displayed.
        return dialog.isShowing() && "Interstitial ad".equals(String.valueOf(shadowOf(dialog).getTitle()));
    }

    @Test
    public void theInterstitialShowsOnlyWhenItLoadsBeforeTheEditorPauses() throws Exception {
        EditActivity activity = openEditor().get();
        View banner = activity.findViewById(R.id.adView);
        assertTrue(banner.isShown());
        assertEquals("Ad", ((TextView) banner).getText().toString());
        // Running the looper for LOAD_MILLIS lets the interstitial finish loading while the editor
        // is resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InterstitialAd.LOAD_MILLIS));
        assertTrue(interstitialShown());

        // A second editor paused before the load time has passed must not show the interstitial.
        openEditor().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InterstitialAd.LOAD_MILLIS));
        assertFalse(interstitialShown());
    }
}
