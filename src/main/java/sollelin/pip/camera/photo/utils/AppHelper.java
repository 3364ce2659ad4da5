/*
 * Reports whether the activity's ConnectivityManager has an active network that is connected; a
 * null from getActiveNetworkInfo counts as offline.
 */
package sollelin.pip.camera.photo.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppHelper {

    private Activity activity;

    public AppHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
