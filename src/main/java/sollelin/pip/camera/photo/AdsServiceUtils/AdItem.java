/*
 * Holder for one promoted app's name, package name and icon URL, filled through its setters;
 * AdAdapter reads the name and the icon URL for each cell.
 */
package sollelin.pip.camera.photo.AdsServiceUtils;

import java.util.ArrayList;

/**
 * One cross-promoted app: its name, package and icon URL.
 */
public class AdItem {

    private static ArrayList<AdItem> adList = new ArrayList<>();

    private String appName;
    private String packageName;
    private String appIcon;

    public static void setAdList(ArrayList<AdItem> list) {
        adList = list;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * A URL string, which AdAdapter hands to Glide to load.
     */
    public String getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }
}
