// Stand-in for the AdMob SDK (not served on Maven Central): the banner's size (320x50 dp).
package com.google.android.gms.ads;

public class AdSize {
    /**
     * No dimensions here, unlike AdMob's 320x50 banner.
     */
    public static final AdSize BANNER = new AdSize();
}
