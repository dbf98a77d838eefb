/*
 * Stand-in for the Google Mobile Ads SDK's banner (not the real SDK): an empty view in the ad's
 * place that serves no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the request and loads nothing. */
    public void loadAd(AdRequest request) {
    }
}
