/*
 * Stand-in for the Google Mobile Ads SDK's ad request (not the real SDK): it carries nothing, as
 * the stand-in AdView serves no ads.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
