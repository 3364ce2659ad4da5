/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: a banner that a
 * layout holds and that shows a plain "Ad" label once it is asked to load.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(0xFFFFF59D);
        setTextColor(0xFF000000);
        setText("Ad");
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
