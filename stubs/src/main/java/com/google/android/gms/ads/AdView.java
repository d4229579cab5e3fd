// Stand-in for AdMob's AdView (not served by any registry here): a plain banner-coloured View that
// layouts can hold; loadAd logs the request and fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Fetches nothing, unlike AdMob's AdView, which loads a banner.
     */
    public void loadAd(AdRequest request) {
        Log.i("AdView", "loadAd " + request);
    }
}
