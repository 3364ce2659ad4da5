/*
 * Adapter for the editor's Gallery strip. The count is the length of the resource-id array,
 * getItem returns the id at that position and getItemId returns the position itself. Each cell is
 * a 64 dp square ImageView showing that drawable.
 */
package sollelin.pip.camera.photo.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * The editor's frame strip: one thumbnail per frame drawable.
 */
public class GalleryAdapter extends BaseAdapter {

    private Context context;
    private int[] frameResIds;

    public GalleryAdapter(Context context, int[] frameResIds) {
        this.context = context;
        this.frameResIds = frameResIds;
    }

    @Override
    public int getCount() {
        return frameResIds.length;
    }

    @Override
    public Object getItem(int position) {
        return frameResIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Cells are always ImageViews, so a recycled view can be cast and reused; its image is
        // replaced on every bind.
        ImageView thumbnail = convertView != null ? (ImageView) convertView : new ImageView(context);
        int size = (int) (64 * context.getResources().getDisplayMetrics().density);
        thumbnail.setLayoutParams(new Gallery.LayoutParams(size, size));
        thumbnail.setBackgroundColor(0xFFEEEEEE);
        thumbnail.setImageResource(frameResIds[position]);
        return thumbnail;
    }
}
