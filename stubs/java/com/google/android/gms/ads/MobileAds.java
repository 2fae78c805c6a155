package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK entry point (no ad service here): initialising does nothing.
 */
public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
