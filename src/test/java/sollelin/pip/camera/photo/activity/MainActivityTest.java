/*
 * Robolectric tests that drive MainActivity through clicks, permission answers and simulated
 * activity results, then check which intents it starts and which toasts it shows. Each test gets a
 * freshly set-up activity and its shadow from setUp, and the shadow records every started intent
 * in order, so a test must read them in the order they were started. The camera tests chain
 * capture, then crop through the real crop stub run in-process, then the editor. A JPEG helper
 * supplies the photo bytes the camera would have written.
 */
package sollelin.pip.camera.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import sollelin.pip.camera.photo.AdsServiceUtils.AppController;
import sollelin.pip.camera.photo.R;
import sollelin.pip.camera.photo.utils.AppConstants;
import stand.image.lib.cropimage.CropImageActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Order matters: the denied-permission test pairs its results with these entries by position,
     * granting camera and denying storage.
     */
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private MainActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        // setupActivity runs the activity through create, start and resume, so click listeners are
        // live before any test body runs.
        activity = Robolectric.setupActivity(MainActivity.class);
        shadow = shadowOf(activity);
    }

    @Test
    public void startShowsTheMainScreenOfTheLauncherActivity() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        assertEquals("Camera", text(R.id.txtBtnCamera));
        assertEquals("Gallery", text(R.id.txtBtnGallery));
        assertEquals("My Creation", text(R.id.txtBtnMyCreation));
        assertTrue(activity.findViewById(R.id.btnRateUs).isShown());
        TextView privacy = activity.findViewById(R.id.txt_privacypolicy);
        assertTrue((privacy.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
    }

    @Test
    public void cameraAsksThenCapturesCropsAndOpensTheEditor() throws Exception {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        activity.findViewById(R.id.txtBtnCamera).performClick();
        // No permissions are granted yet, so the click must ask for both camera and storage under
        // request code 100 instead of launching the camera.
        assertEquals(100, shadow.getLastRequestedPermission().requestCode);
        assertEquals(2, shadow.getLastRequestedPermission().requestedPermissions.length);

        grantAndAnswer(100, CAMERA_PERMISSIONS);
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Request codes seen by MainActivity: 0 for capture, 1 for gallery pick, 2 for crop; the
        // permission requests use 100 and 200.
        assertEquals(0, capture.requestCode);
        Uri photoUri = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // The camera app writes a 60x40 photo into the reserved row.
        byte[] jpeg = jpeg(60, 40);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photoUri, () -> new ByteArrayInputStream(jpeg));
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(photoUri, crop.intent.getData());
        assertEquals(2, crop.requestCode);

        // create() runs the stub's whole crop inside onCreate, so the result code and intent are
        // already set when it returns.
        CropImageActivity cropActivity = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropActivity).getResultCode());
        // The crop stub returns RESULT_OK only after writing the file named by its EXTRA_OUTPUT,
        // and the editor check reads AppConstants.croppedImagePath, so the two paths must match.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropActivity).getResultIntent());
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(new java.io.File(AppConstants.croppedImagePath)), editor.getData());
        Bitmap cropped = BitmapFactory.decodeFile(AppConstants.croppedImagePath);
        // The stub keeps the centred square of side min(60, 40) = 40, taken from x offset (60 -
        // 40) / 2 = 10 and y offset 0. The 40x40 size holds only when BitmapProvider needs no
        // downscale, that is, when the photo already fits the screen.
        assertEquals(40, cropped.getWidth());
        assertEquals(40, cropped.getHeight());
    }

    @Test
    public void deniedCameraPermissionStartsNothing() {
        activity.findViewById(R.id.txtBtnCamera).performClick();
        // The permissions were never granted on the application, so MainActivity sees one denial
        // and must start neither the capture nor anything else.
        activity.onRequestPermissionsResult(100, CAMERA_PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Robolectric records the permission dialog as a started activity with this action, so it
        // is consumed first before checking that nothing follows.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void cameraWithoutACameraOnlyToasts() {
        // Granting up front means the click skips the permission request entirely. FEATURE_CAMERA
        // is left unset, so only the toast may result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA_PERMISSIONS);
        activity.findViewById(R.id.txtBtnCamera).performClick();
        assertNull(shadow.getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry! Your device doesn't support Camera"));
    }

    @Test
    public void cancelledCaptureDeletesTheReservedRow() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA_PERMISSIONS);
        activity.findViewById(R.id.txtBtnCamera).performClick();
        // With permissions pre-granted, the first started activity is the capture intent itself,
        // not a permission request.
        Intent capture = shadow.getNextStartedActivity();
        shadow.receiveResult(capture, Activity.RESULT_CANCELED, null);
        Uri photoUri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().contains(photoUri));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void captureStillReachesTheCropWhenTheSystemRecreatedTheActivityMeanwhile() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA_PERMISSIONS);
        // A separate controller is built here, after the grant, so recreate() can swap the
        // instance. The result goes to the new instance, which must still know the output Uri it
        // passed to the camera.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.txtBtnCamera).performClick();
        Intent capture = shadowOf(controller.get()).getNextStartedActivity();
        controller.recreate();
        shadowOf(controller.get()).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                shadowOf(controller.get()).getNextStartedActivity().getData());
    }

    @Test
    public void galleryPicksAnImageForTheCrop() {
        activity.findViewById(R.id.txtBtnGallery).performClick();
        assertEquals(200, shadow.getLastRequestedPermission().requestCode);
        grantAndAnswer(200, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);

        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, shadow.getNextStartedActivityForResult().intent.getData());

        // Storage is now granted, so this second click goes straight to the pick intent without a
        // request. A RESULT_OK with no data must produce the not-found toast and no crop.
        activity.findViewById(R.id.txtBtnGallery).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.error_img_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateUsOpensTheStorePage() {
        activity.findViewById(R.id.btnRateUs).performClick();
        Intent store = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=sollelin.pip.camera.photo", store.getDataString());
    }

    @Test
    public void privacyPolicyOpensOnlyWithANetwork() {
        activity.findViewById(R.id.txt_privacypolicy).performClick();
        // The default shadow connectivity reports an active network, so the first click opens the
        // privacy URL.
        assertEquals(activity.getString(R.string.privacy_url), shadow.getNextStartedActivity().getDataString());

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(ConnectivityManager.class);
        // A null active network is how MainActivity detects no connection, so the second click
        // must start nothing.
        shadowOf(manager).setActiveNetworkInfo(null);
        activity.findViewById(R.id.txt_privacypolicy).performClick();
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void myCreationOpensTheCreations() {
        activity.findViewById(R.id.txtBtnMyCreation).performClick();
        assertEquals(CreationActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Robolectric logs each permission request as a started-for-result intent. Consuming it here
     * keeps the next getNextStartedActivityForResult on the real follow-up intent.
     */
    private void grantAndAnswer(int requestCode, String[] permissions) {
        assertEquals(requestCode, shadow.getNextStartedActivityForResult().requestCode);
        // The grant is applied before the callback so that any permission check MainActivity
        // repeats inside onRequestPermissionsResult succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so every permission is
        // answered as granted.
        int[] results = new int[permissions.length];
        activity.onRequestPermissionsResult(requestCode, permissions, results);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fills a bitmap with one solid colour and encodes it at JPEG quality 90. It is
     * package-private static so other tests in the package can reuse it as fake camera output.
     */
    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
