/*
 * Manages the app's ads: one interstitial ad, plus banner AdView instances that callers pass in.
 * The constructor initializes MobileAds and picks the interstitial ad unit from the end of the
 * package name. Only when getAdUnitId then returns non-null does it attach adListener and start
 * the first load. adListener asks for a new interstitial after every close and every failed load,
 * so showInterstitial usually finds one ready, and asks for one itself when not. errorCodeMessages
 * turns SDK error codes into names for the logs of both ad kinds.
 */
package com.soldalio.ctv.player;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;

public class AdManager {
    /**
     * One interstitial object per manager, reused for every load and show.
     */
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;
    private final String logTag = "CiAdFunc";
    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static AdManager sInstance = null;
    private Context context = null;
    /**
     * Filled once by an instance initializer; any other code looks up as null, which the log
     * format prints as "null".
     */
    private HashMap<Integer, String> errorCodeMessages = new HashMap<Integer, String>() {
        {
            put(AdRequest.ERROR_CODE_INTERNAL_ERROR, "ERROR_CODE_INTERNAL_ERROR");
            put(AdRequest.ERROR_CODE_INVALID_REQUEST, "ERROR_CODE_INVALID_REQUEST");
            put(AdRequest.ERROR_CODE_NETWORK_ERROR, "ERROR_CODE_NETWORK_ERROR");
            put(AdRequest.ERROR_CODE_NO_FILL, "ERROR_CODE_NO_FILL");
        }
    };

    public AdManager(Context context) {
        this.context = context;
        MobileAds.initialize(this.context, "YOUR_ADMOB_APP_ID");

        interstitialAd = new InterstitialAd(context);
        String apk = context.getPackageName();
        Log.i(logTag, "apk: " + apk);
        // The ad unit is matched by suffix; if the package ends with neither name, no unit is set,
        // and no listener or first load follows.
        if(apk.endsWith("com.soldalio.ctv.mtkst2player")){
            interstitialAd.setAdUnitId("YOUR_MTK_INTERSTITIAL_AD_UNIT_ID");
        }
        else if(apk.endsWith("com.soldalio.ctv.bcmst2player")){
            interstitialAd.setAdUnitId("YOUR_BCM_INTERSTITIAL_AD_UNIT_ID");
        }

        if(interstitialAd.getAdUnitId() != null){
            // adListener is already non-null here, because field initializers run before the
            // constructor body even when they are declared further down.
            interstitialAd.setAdListener(adListener);
            loadInterstitial();
        }
    }

    /**
     * The context of the first call builds the instance; contexts passed later are ignored.
     */
    public static AdManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdManager(context);
        }

        return sInstance;
    }

    /**
     * Builds a fresh request for every load; the field holds only the latest one.
     */
    public void loadInterstitial() {
        adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Starts a banner load and attaches a listener that logs each event under the view's resource
     * entry name. The view needs an id defined as a resource, since that name lookup throws
     * otherwise.
     */
    public void loadAdView(final AdView adView){
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.i(logTag, String.format("[AdView:%s:onAdClosed]",
                        context.getResources().getResourceEntryName(adView.getId())));
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Failures other than network errors start another load at once; a network error
                // is only logged.
                if(errorCode != AdRequest.ERROR_CODE_NETWORK_ERROR){
                    adView.loadAd(new AdRequest.Builder().build());
                }
                Log.e(logTag, String.format("[AdView:%s:onAdFailedToLoad] error code: %d (%s)",
                        context.getResources().getResourceEntryName(adView.getId()),
                        errorCode, errorCodeMessages.get(errorCode)));
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Log.i(logTag, String.format("[AdView:%s:onAdLeftApplication]",
                        context.getResources().getResourceEntryName(adView.getId())));
                Log.i(logTag, "[AdView::onAdLeftApplication]");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i(logTag, String.format("[AdView:%s:onAdLoaded]",
                        context.getResources().getResourceEntryName(adView.getId())));
                Log.i(logTag, "[AdView::onAdLoaded]");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.i(logTag, String.format("[AdView:%s:onAdOpened]",
                        context.getResources().getResourceEntryName(adView.getId())));
                Log.i(logTag, "[AdView::onAdOpened]");
            }


        });
    }

    /**
     * Reloading after a close readies the next ad for showInterstitial; reloading after a failure
     * retries for every error code.
     */
    AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            Log.i(logTag, "[Interstitial::onAdClosed]");
            super.onAdClosed();
            loadInterstitial();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.e(logTag, String.format("[Interstitial::onAdFailedToLoad] error code: %d (%s)",
                    errorCode, errorCodeMessages.get(errorCode)));
            super.onAdFailedToLoad(errorCode);
            loadInterstitial();
        }

        @Override
        public void onAdLeftApplication() {
            Log.i(logTag, "[Interstitial::onAdLeftApplication]");
            super.onAdLeftApplication();
        }

        @Override
        public void onAdLoaded() {
            Log.i(logTag, "[Interstitial::onAdLoaded]");
            super.onAdLoaded();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            Log.i(logTag, "[Interstitial::onAdOpened]");
        }
    };


    /**
     * A show request with nothing loaded shows nothing now and only starts a load for a later
     * call.
     */
    public void showInterstitial() {
        Log.i(logTag, "[showInterstitialAd] mInterstitialAdmob.isLoaded() --- " + interstitialAd.isLoaded());
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            Log.i(logTag, "[showInterstitialAd] mInterstitialAdmob not loaded!");
            loadInterstitial();
        }
    }
}
