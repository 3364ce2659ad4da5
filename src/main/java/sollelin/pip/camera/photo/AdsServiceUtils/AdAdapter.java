/*
 * Binds AdItem rows into grid cells: each cell is inflated from the layout id given to the
 * constructor, or reused. Glide then loads the item's icon URL into img_ad_icon, and txt_ad_name
 * gets the app name.
 */
package sollelin.pip.camera.photo.AdsServiceUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import sollelin.pip.camera.photo.R;

/**
 * The cross-promotion grid: each ad's icon, loaded from its URL, and its name.
 */
public class AdAdapter extends ArrayAdapter<AdItem> {

    private int layoutId;

    public AdAdapter(Context context, int layoutId, List<AdItem> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a null convertView needs inflating, because a recycled cell already holds both
        // child views.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        AdItem item = getItem(position);
        Glide.with(getContext()).load(item.getAppIcon()).into((ImageView) view.findViewById(R.id.img_ad_icon));
        ((TextView) view.findViewById(R.id.txt_ad_name)).setText(item.getAppName());
        return view;
    }
}
