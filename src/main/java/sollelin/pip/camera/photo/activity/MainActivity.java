/*
 * Runs the home screen: it sends the user through capture or gallery pick, then crop, then the
 * editor, and shows a grid of promoted apps fetched from a server. The camera and gallery buttons
 * first ask for permissions through requestAppPermissions, and onPermissionGranted maps code 100
 * to openCamera and code 200 to openGallery. Camera results (code 0) and gallery picks (code 1)
 * both go to cropPhoto, and its result (code 2) replaces photoUri before the editor opens. When a
 * connection exists at creation, a first-launch check may post a download count, and then the
 * promoted list is fetched, parsed into adItems and shown in a grid. Each grid tap opens a Play
 * Store confirmation dialog that also posts a click count.
 */
package sollelin.pip.camera.photo.activity;

import android.app.AlertDialog;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stand.image.lib.cropimage.CropImageActivity;
import stand.image.lib.imagetasklib.bitmaputils.BitmapHelper;

import sollelin.pip.camera.photo.AdsServiceUtils.AdAdapter;
import sollelin.pip.camera.photo.AdsServiceUtils.AdItem;
import sollelin.pip.camera.photo.AdsServiceUtils.AppController;
import sollelin.pip.camera.photo.R;
import sollelin.pip.camera.photo.config.ServerConfig;
import sollelin.pip.camera.photo.utils.AppConstants;
import sollelin.pip.camera.photo.utils.AppHelper;

/**
 * The four main buttons share this class's onClick, while the privacy link, the grid items and the
 * dialog buttons use their own anonymous listeners.
 */
public class MainActivity extends RuntimePermissionsActivity implements View.OnClickListener {

    TextView cameraButton, galleryButton, myCreationButton, privacyPolicyText;
    ImageView rateUsButton;
    RelativeLayout adsContainer;
    GridView adsGridView;
    private Context context;
    AppHelper appHelper;
    /**
     * Holds the image being worked on: first the MediaStore row reserved for the camera, then the
     * cropped file Uri read from the code 2 result, which openEditor passes on.
     */
    private Uri photoUri;

    /**
     * SharedPreferences key whose true value marks that the app has already run once online; it is
     * read and set only in wasLaunchedBefore.
     */
    private static String firstRunPrefKey = "install_pref";
    ArrayList<AdItem> adItems = new ArrayList<>();
    /**
     * Copied from the reply's success field; showAds builds the grid only when it equals 1, and it
     * keeps its earlier value if the request fails or the field can't be read.
     */
    int adStatus = 0;
    /**
     * Receives the raw body returned by the click and download counting requests.
     */
    String countResponse = "";
    String clickedPackageName = "";
    /**
     * Base address to which fetchAds, recordClick and recordDownload append their script names; it
     * stays empty if getServerUrl throws.
     */
    String serverUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        // Restores the reserved camera Uri, so a capture result that arrives after the activity
        // was recreated can still be cropped or deleted.
        if (savedInstanceState != null) photoUri = savedInstanceState.getParcelable("photoUri");
        appHelper = new AppHelper(this);
        adsContainer = (RelativeLayout) findViewById(R.id.layout_gridplayapp_MAIN);
        cameraButton = (TextView) findViewById(R.id.txtBtnCamera);
        galleryButton = (TextView) findViewById(R.id.txtBtnGallery);
        myCreationButton = (TextView) findViewById(R.id.txtBtnMyCreation);
        rateUsButton = (ImageView) findViewById(R.id.btnRateUs);

        cameraButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        rateUsButton.setOnClickListener(this);
        myCreationButton.setOnClickListener(this);

        // getServerUrl declares several cryptographic and encoding exceptions; any of them is only
        // logged, and serverUrl keeps its initial value.
        try {
            serverUrl = ServerConfig.getServerUrl();
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidParameterSpecException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Network work starts only if a connection is present at creation. Offline, no count is
        // posted, no grid appears for this instance, and the first-run flag stays unset, so a
        // later online launch still counts as the first.
        if (appHelper.isNetworkAvailable()) initFirstRun();

        privacyPolicyText = (TextView) findViewById(R.id.txt_privacypolicy);
        // ORs in the underline flag so the text looks like a link while the existing paint flags
        // are kept.
        privacyPolicyText.setPaintFlags(privacyPolicyText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connection the tap is ignored and no message is shown.
                if (appHelper.isNetworkAvailable()) {
                    String url = getString(R.string.privacy_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btnRateUs:
                String appPacName = getPackageName();
                // The market: scheme targets the store app; when no activity handles it, the catch
                // opens the web listing for the same package id instead.
                try { //Tries to open if Google Play is installed
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPacName)));
                } catch (ActivityNotFoundException anfe) { // Google Play is not Installed
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPacName)));
                }
                break;

            case R.id.txtBtnCamera:
                // Both permissions are requested together under code 100, which
                // onPermissionGranted turns into openCamera.
                requestAppPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                break;

            case R.id.txtBtnGallery:
                // The gallery asks only for storage access, and code 200 leads to openGallery.
                requestAppPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                break;

            case R.id.txtBtnMyCreation:
                startActivity(new Intent(getApplicationContext(), CreationActivity.class));
                break;

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The capture app may outlive this activity, so the reserved photo's Uri is kept for its result.
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onPermissionDenied(int requestCode) {
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // The codes must match those passed to requestAppPermissions in onClick; any other code
        // does nothing.
        switch (requestCode) {
            case 100:
                openCamera();
                break;
            case 200:
                openGallery();
                break;
        }
    }

    public void openCamera() {
        try {
            if (hasCamera()) {
                // A MediaStore row is reserved before the capture app starts, and that app writes
                // the photo there through EXTRA_OUTPUT. The Uri is kept in the field so
                // onActivityResult can crop it or delete it.
                photoUri = createImageUri();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // Request code 0 is matched first in onActivityResult, before the result code is
                // checked.
                startActivityForResult(intent, 0);
            } else {
                Toast.makeText(getApplicationContext(), "Sorry! Your device doesn't support Camera,\n Choose image from Gallery.",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Catches failures such as the MediaStore insert or no app answering the capture
            // intent; the user sees only a generic error toast.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.error_went_wrong), Toast.LENGTH_SHORT).show();
        }
    }

    public void openGallery() {
        try {
            // The chosen image's Uri comes back under request code 1 and is read from
            // data.getData().
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.error_went_wrong), Toast.LENGTH_SHORT).show();
        }

    }

    public boolean hasCamera() {
        // Checks only the system camera feature; the capture still needs an app that answers
        // ACTION_IMAGE_CAPTURE.
        return getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * The app directory must exist before cropping; if mkdirs fails, the crop is skipped without
     * any message. The crop always writes to the fixed AppConstants.croppedImagePath and reports back
     * under request code 2.
     */
    public void cropPhoto(Uri imgUri) {

        File f;

        if (Environment.getExternalStorageState().contains(Environment.MEDIA_MOUNTED)) {
            f = new File(Environment.getExternalStorageDirectory()
                    + AppConstants.appDirName);
        } else {
            f = new File(Environment.getExternalStorageDirectory()
                    + AppConstants.appDirName);
        }

        boolean success = true;
        if (!f.exists()) {
            success = f.mkdirs();
        }

        if (success) {
            try {
                Intent intent = new Intent(MainActivity.this, CropImageActivity.class);
                // The source image travels as the intent's data, while EXTRA_OUTPUT tells
                // CropImageActivity where to write its result.
                intent.setData(imgUri);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(AppConstants.croppedImagePath)));
                startActivityForResult(intent, 2);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.error_img_not_found),
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Puts the request code under the extra "e1" and photoUri as data. In the shown flow it is
     * called only from the crop result, so EditActivity receives 2 and the cropped file Uri.
     */
    public void openEditor(int req_code) {

        try {
            Intent intent = new Intent(getApplicationContext(), EditActivity.class);
            intent.putExtra("e1", req_code);
            intent.setData(photoUri);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_img_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inserts a row holding only a title and description into the external images table and
     * returns its content Uri. The row exists before any pixels are written, so a cancelled
     * capture leaves it behind unless it is deleted.
     */
    public Uri createImageUri() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.TITLE, "Camera Pro");
        contentValues.put(MediaStore.Images.Media.DESCRIPTION, "image");
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera results are matched by code alone, so both success and cancel reach this branch:
        // success crops the reserved image, and any other result removes it.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                try {
                    cropPhoto(photoUri);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.error_img_not_found),
                            Toast.LENGTH_SHORT).show();
                }

            } else {

                try {
                    // capture was cancelled: discard the reserved image entry
                    BitmapHelper.deleteImage(getApplicationContext(), photoUri);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.error_img_not_found),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else if (resultCode == RESULT_OK && requestCode == 1) {
            try {
                // A null data intent throws inside the try and ends in the error toast, so no crop
                // starts.
                Uri uri = data.getData();
                cropPhoto(uri);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        getString(R.string.error_img_not_found),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == RESULT_OK && requestCode == 2) {
            try {
                // Reads the output Uri back from the crop result's extras and stores it in
                // photoUri, so openEditor sends the cropped image instead of the original capture.
                photoUri = data.getExtras().getParcelable(
                        MediaStore.EXTRA_OUTPUT);
                openEditor(requestCode);
            } catch (NullPointerException e) {
                // A result with no extras bundle lands here and is dropped without telling the
                // user.
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void initFirstRun() {

        // wasLaunchedBefore sets the stored flag on its first call, so the download count is
        // posted at most once while the preference survives, even if that request fails. The list
        // is fetched on every online creation.
        if (!wasLaunchedBefore()) recordDownload();
        fetchAds();
    }

    private boolean wasLaunchedBefore() {
        // The preferences file is named after the package and opened in private mode.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        boolean launchedBefore = preferences.getBoolean(firstRunPrefKey, false);
        if (!(launchedBefore)) {
            // The flag is written on this first read so later calls return true; apply() saves it
            // asynchronously.
            preferences.edit().putBoolean(firstRunPrefKey, true).apply();
        }
        return launchedBefore;
    }

    private void hideAds() {
    }

    private void showAds() {

        // The grid is shown only when the server reported success 1 and at least one item was
        // parsed; every other case goes to hideAds.
        boolean showAd = false;
        if (adStatus == 1) {
            if (adItems.size() > 0) {
                showAd = true;
            } else {
                showAd = false;
            }
        } else showAd = false;

        if (showAd) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated without a parent and then attached by hand to adsContainer.
            View adView = inflater.inflate(R.layout.ads_gridview, null);
            adsContainer.addView(adView);
            adsGridView = (GridView) adView.findViewById(R.id.ads_gridview);
            AdAdapter adapter = new AdAdapter(context, R.layout.ads_griditem, adItems);
            adsGridView.setAdapter(adapter);

            adsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapt, View v, int position, long id) {
                    // position indexes adItems, the same list given to the adapter, so a tap maps
                    // to the item shown in that cell.
                    String name = adItems.get(position).getAppName();
                    String pkgName = adItems.get(position).getPackageName();
                    showPlayStoreDialog(name, pkgName);
                }

            });

        } else hideAds();
    }

    private void fetchAds() {
        try {
            // Posts the form fields packagename and adtype 1 to getad.php. Volley delivers the
            // reply to the listener on the main thread, so parseAds can touch views.
            String url = serverUrl + "getad.php";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseAds(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures are only logged, so no grid appears and adStatus keeps its earlier
                    // value.
                    Log.e("Error Grid Ads", "==>" + error.getMessage());
                }
            }) {
                @Override
                public String getBodyContentType() {
                    // Declares the form encoding for the body that Volley builds from the map
                    // returned by getParams.
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("packagename", context.getPackageName());
                    params.put("adtype", "1");
                    return params;
                }
            };
            // The shared queue sends the request in the background, so fetchAds returns before any
            // reply comes back.
            AppController.getInstance().addToRequestQueue(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseAds(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getInt throws when success is missing or not numeric, which skips the list; showAds
            // still runs afterwards.
            adStatus = jsonObject.getInt("success");
            if (adStatus == 1) {
                JSONArray JArray = jsonObject.getJSONArray("data");
                // Each entry needs the strings app_name, package_name and app_icon. A malformed
                // entry throws and stops the loop, but the entries added before it are kept.
                for (int i = 0; i < JArray.length(); i++) {
                    JSONObject jobj = JArray.getJSONObject(i);
                    String name = jobj.getString("app_name");
                    String pkg = jobj.getString("package_name");
                    String icon = jobj.getString("app_icon");
                    AdItem adItem = new AdItem();
                    adItem.setAppName(name);
                    adItem.setPackageName(pkg);
                    adItem.setAppIcon(icon);
                    adItems.add(adItem);
                    // The static list on AdItem is handed adItems again after each addition.
                    AdItem.setAdList(adItems);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after both success and JSON failure, so the grid decision rests on adStatus and
        // adItems as they stand at that point.
        showAds();
    }

    /**
     * getParams() runs later on the network thread, so it reads pkg, which a quick second click
     * can't overwrite as it does the field clickedPackageName.
     */
    private void recordClick(final String pkg) {
        clickedPackageName = pkg;
        try {
            // Posts the host package and the clicked package to updatecount.php. Errors are
            // ignored, and a reply is only stored in countResponse.
            String url = serverUrl + "updatecount.php";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    countResponse = response;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("frompackagename", context.getPackageName());
                    params.put("clickedpackagename", pkg);
                    return params;
                }
            };
            AppController.getInstance().addToRequestQueue(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts only this app's package name to updatedownloadcount.php; initFirstRun calls it when
     * the first-run flag was not yet set.
     */
    private void recordDownload() {
        try {
            String url = serverUrl + "updatedownloadcount.php";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    countResponse = response;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("packagename", context.getPackageName());
                    return params;
                }
            };
            AppController.getInstance().addToRequestQueue(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPlayStoreDialog(String name, final String pkg) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(name);
        // With cancelable false, the dialog closes only through the Yes or No button.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder
                .setMessage("Are you sure you want to open " + name + " in Play Store?")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // The click is counted before the store opens, whether or not that
                                // launch succeeds; when no market handler exists, the catch falls
                                // back to the web listing.
                                recordClick(pkg);
                                try {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + pkg)));
                                } catch (ActivityNotFoundException e) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + pkg)));
                                }
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // No only closes the dialog; nothing is counted and no store page
                                // opens.
                                dialog.dismiss();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

}
