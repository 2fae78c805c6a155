/*
 * Wraps the Play Billing client for one subscription SKU chosen through a CustomOption, and turns
 * billing outcomes into callbacks, error codes and dialogs. The flow starts with init, which
 * stores the context, listener and option, builds the BillingClient, starts the connection and
 * reports back through InitListener. Once the client is ready, purchase launches the flow, and the
 * update listener checks signatures, collects purchases and reports them through PurchaseListener;
 * queryPurchase reads current purchases synchronously, while querySkuEverPurchased reads the
 * purchase history asynchronously. needNotify works out a yearly reminder window, which a "never
 * notify before" time kept in SharedPreferences can hold back. Calls that need the SKU throw
 * before init, and calls that need the client return ERR_NOT_READY until it is connected.
 */
package com.soldalio.ciiabutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Used as a process-wide singleton obtained from getInstance; all billing state (client, context,
 * listeners, option, pending purchases, notify time) lives in that one instance.
 */
public class IabManager {
    private static final String TAG = "CiIABFunc2";

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static IabManager instance = null;

    /**
     * Error and result codes handed to listeners. convertResponseCode returns every billing code
     * except 6 unchanged, so codes 0 to 8 arrive with the library's own numeric values, while 100
     * and above are produced only by this class.
     */
    public static int ERR_UNKNOWN                   = -2;
    public static int ERR_NOT_INITIALIZED           = -1;
    public static int RESULT_OK                     = 0;
    public static int RESULT_PENDING                = 1;
    public static int RESULT_CANCELED               = 2;
    public static int ERR_BILLING_UNAVAILABLE       = 3;
    public static int ERR_FEATURE_CODE_4            = 4;
    public static int ERR_FEATURE_CODE_5            = 5;
    public static int ERR_FEATURE_CODE_6            = 6;
    public static int ERR_FEATURE_CODE_7            = 7;
    public static int ERR_FEATURE_CODE_8            = 8;
    public static int ERR_NETWORK                   = 100;
    public static int ERR_CODE_101                  = 101;
    public static int ERR_NOT_READY                 = 102;
    public static int ERR_PERMISSION                = 103;
    public static int ERR_UNSUPPORTED               = 104;
    public static int ERR_CODE_105                  = 105;
    public static int ERR_INVALID_PURCHASE_LIST     = 1000;

    /**
     * Static flag shared by every caller; it is only set and read through setFuncRestrict and
     * isFuncRestrict, and it starts as true.
     */
    private static boolean funcRestrict = true;
    private Context context = null;
    /**
     * Base64 key passed to SignatureVerifier; while it is empty, verifySignature rejects every
     * purchase.
     */
    private String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    private InitListener initListener = null;
    private PurchaseListener purchaseListener = null;
    private BillingClient billingClient = null;

    /**
     * Grows by one entry for each purchase that passes the signature check, across all updates;
     * onPurchaseSuccess always receives the whole list, not just the purchases from the latest
     * update.
     */
    private final List<Purchase> pendingPurchases = new ArrayList<>();
    /**
     * Registered with the BillingClient in init, so it receives the results of flows started by
     * purchase and reports them to whichever PurchaseListener purchase stored last.
     */
    PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
            Log.i(TAG, new StringBuilder()
                    .append("[PurchasesUpdatedListener.onPurchasesUpdated] ")
                    .append("responseCode:").append(responseCode)
                    .append(", purchases:").append((purchases != null) ? purchases.size() : 0).toString());

            // Code 0 with a non-null list is success. Each purchase goes through handlePurchase,
            // and onPurchaseSuccess fires after the loop even when every signature check failed,
            // so the listener has to inspect the list it receives.
            if (0 == responseCode && purchases != null) {
                for (com.android.billingclient.api.Purchase purchase : purchases) {
                    Log.d(TAG, new StringBuilder()
                            .append("[PurchasesUpdatedListener.onPurchasesUpdated] ")
                            .append("purchase:").append(purchase).toString());
                    handlePurchase(purchase);
                }
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseSuccess(pendingPurchases);
                }
            } else if (1 == responseCode) {    // Handle an error caused by a user cancelling the purchase flow.
                Log.w(TAG, new StringBuilder()
                        .append("[PurchasesUpdatedListener.onPurchasesUpdated] ")
                        .append("User canceled the purchase").toString());
                if (purchaseListener != null) {
                    purchaseListener.onUserCancel();
                }
            } else {    // Handle any other error codes.
                Log.e(TAG, new StringBuilder()
                        .append("[PurchasesUpdatedListener.onPurchasesUpdated] ")
                        .append("Other unhandled error").toString());
                // The raw billing code is converted first, so a generic error (6) arrives as
                // ERR_NETWORK or ERR_PERMISSION.
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseError(convertResponseCode(responseCode));
                }
            }
        }
    };

    /**
     * Set only by init. purchase, queryPurchase, querySkuEverPurchased and getCustOpt throw
     * NullPointerException while it is still null.
     */
    private CustomOption custOpt = null;

    /**
     * Written by needNotify with the end of the current trial or yearly period, and read when the
     * user picks "do not show" in the period info dialog; it stays 0 until needNotify finds a
     * matching window.
     */
    private long nextNotifyTime = 0;

    private IabManager() {
    }

    /**
     * Returns 0 when nothing has been stored, and since any current time is at least 0, that
     * default never holds back a notification.
     */
    public static long getNeverNotifyTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("iabPreference", Context.MODE_PRIVATE);
        return pref.getLong("iab_never_notify_time", 0);
    }
    /**
     * apply() writes in the background; any exception while getting the preferences is printed and
     * otherwise ignored.
     */
    public static void setNeverNotifyTime(Context context, long neverNotifyTime) {
        try {
            SharedPreferences pref = context.getSharedPreferences("iabPreference", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            ed.putLong("iab_never_notify_time", neverNotifyTime);
            ed.apply();
            Log.i(TAG, "Never notify sub before " + (new Date(neverNotifyTime).toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One fragment of a styled message: its text, a size in dip, a color and an optional click
     * action that makes the fragment a link.
     */
    public static class SpannedText {
        private int textSize;
        private int textColor;
        private String text;
        private View.OnClickListener onClickListener;

        public SpannedText(String text, int textSize, int textColor) {
            this.textSize = textSize;
            this.textColor = textColor;
            this.text = text;
            this.onClickListener = null;
        }
        public SpannedText(String text, int textSize, int textColor, View.OnClickListener onClickListener) {
            this.textSize = textSize;
            this.textColor = textColor;
            this.text = text;
            this.onClickListener = onClickListener;
        }
    }

    /**
     * Appends the fragments in order, using indexPosition as the start offset of the current
     * fragment. Example: "No network. "(12) then "Settings"(8) puts color and size spans on 0–12
     * and 12–20. An empty list returns an empty builder.
     */
    public static SpannableStringBuilder buildSpannedMessage(List<SpannedText> spannedTexts) {
        SpannableStringBuilder messageSpanned = new SpannableStringBuilder();
        int indexPosition = 0;
        for (SpannedText spanned : spannedTexts) {
            messageSpanned.append(spanned.text);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(spanned.textColor);
            // The true argument makes textSize a dip value rather than raw pixels.
            AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(spanned.textSize,true);
            messageSpanned.setSpan(foregroundColorSpan, indexPosition, indexPosition + spanned.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageSpanned.setSpan(absoluteSizeSpan, indexPosition, indexPosition + spanned.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (spanned.onClickListener != null) {
                // Keeps the fragment's own color and removes the underline that link styling would
                // add. Taps reach onClick only when the TextView uses LinkMovementMethod, which
                // showErrorDialog sets.
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        spanned.onClickListener.onClick(widget);
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(spanned.textColor);
                        ds.setUnderlineText(false);
                    }
                };
                messageSpanned.setSpan(clickableSpan, indexPosition, indexPosition + spanned.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            indexPosition = indexPosition + spanned.text.length();
        }
        return messageSpanned;
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static IabManager getInstance() {
        if (null == instance) {
            instance = new IabManager();
        }
        return instance;
    }

    /**
     * Formats in the device's default time zone; used only to build log lines.
     */
    private String formatTime(long millis) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return fmt.format(cal.getTime());
    }

    /**
     * Changes the static flag for every user of the class.
     */
    public static void setFuncRestrict(boolean isFuncRestrict) {
        funcRestrict = isFuncRestrict;
        Log.i(TAG, "setFuncRestrict to " + isFuncRestrict);
    }

    /**
     * Returns false when the key is empty or SignatureVerifier throws IOException; otherwise
     * returns the verifier's result for the purchase's original JSON and signature.
     */
    private boolean verifySignature(String signedData, String signature) {
        boolean isSignatureValid = false;
        if (publicKey.isEmpty()) {
            Log.e(TAG, "[verifyValidSignature] public key not set yet");
        } else {
            try {
                isSignatureValid = SignatureVerifier.verify(publicKey, signedData, signature);
            } catch (IOException e) {
                Log.e(TAG, "[verifyValidSignature] Got an exception trying to validate a purchase: " + e);
            }
        }
        return isSignatureValid;
    }

    // Maps a billing response code to this class's error codes; a generic ERROR (6)
    // becomes ERR_NETWORK without connectivity, otherwise ERR_PERMISSION.
    private int convertResponseCode(int responseCode) {
        if (6 == responseCode) {
            boolean stillUnresolved;
            // getNetworkType returns 0 only when none of Wi-Fi, mobile or ethernet is connected.
            if (0 == getNetworkType()) {
                responseCode = ERR_NETWORK;
                stillUnresolved = false;
            } else {
                stillUnresolved = true;
            }
            if (stillUnresolved) {
                responseCode = ERR_PERMISSION;
                stillUnresolved = false;
            }
            if (stillUnresolved) {
                ServiceConnection serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        IInAppBillingService iAppBillingService = IInAppBillingService.Stub.asInterface(service);
                        try {
                            Bundle bundle = iAppBillingService.getBuyIntent(3, context.getPackageName(), custOpt.sku, "subs", "");
                            Log.d(TAG, "[response2error] bundle:" + bundle);
                        } catch (RemoteException e) {
                            Log.e(TAG, "[response2error] cause exception of getBuyIntent");
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                };
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(serviceIntent, 0);
                if (intentServices != null && !intentServices.isEmpty()) {
                    if (context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    }
                }
            }
        }
        // Every code other than 6 falls through unchanged, so a billing code of 3 comes out as 3,
        // which equals ERR_BILLING_UNAVAILABLE.
        Log.w(TAG, "[response2error] TODO: add here more special converting");
        return responseCode;
    }

    /**
     * A purchase with a bad signature is only logged and left out of pendingPurchases, so it never
     * reaches the purchase listener.
     */
    private void handlePurchase(com.android.billingclient.api.Purchase purchase) {
        Log.i(TAG, "[handlePurchase] " + purchase.toString());
        boolean isValidPurchase = verifySignature(purchase.getOriginalJson(), purchase.getSignature());
        if (!isValidPurchase) {
            Log.e(TAG, "[handlePurchase] signature is bad, skip it");
            return;
        }
        pendingPurchases.add(purchase);
    }

    /**
     * Returns true for a null context or when Play services report SUCCESS. For a recoverable
     * error it shows the Play services error dialog, but only when the context is an Activity.
     * init calls it for that dialog, and its result does not stop initialization.
     */
    private boolean checkPlayServices(Context context) {
        int code;
        if (null != context) {
            //Check if Google Play Service is updated
            code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (com.google.android.gms.common.ConnectionResult.SUCCESS != code) {    // not updated
                if (GooglePlayServicesUtil.isUserRecoverableError(code) && context instanceof Activity) {
                    GooglePlayServicesUtil.getErrorDialog(code, (Activity) context, 101).show();    // 101 is the request code
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Logs on every call, then returns the shared static flag.
     */
    public static boolean isFuncRestrict() {
        Log.i(TAG, "mIsFuncRestrict is " + funcRestrict);
        return funcRestrict;
    }

    /**
     * Returns true only when a new connection attempt has started; it returns false when init has
     * not created the client or the client is already ready, and in that case no InitListener
     * callback follows. The outcome arrives later through initListener, which init sets before
     * calling this.
     */
    private boolean startServiceConnection() {
        boolean connectionStarted = false;
        if (null == billingClient) {
            Log.e(TAG, "[startServiceConnection] IAB is not initialized, please initialize it first");
        } else if (billingClient.isReady()) {
            Log.i(TAG, "[startServiceConnection] Already connected to Google Play Service");
        } else {
            Log.d(TAG, "[startServiceConnection] Try to connect to Google Play ...");
            instance.billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    Log.e(TAG, "[startServiceConnection] Disconnected !!");
                    Log.e(TAG, "[startServiceConnection] TODO: we never get here even though we cut off all network connection, so we guess it might be here if we log out from google play or uninstall play store");
                    Log.e(TAG, "[startServiceConnection] Once you see this message, please help to finish this code");
                    initListener.onDisconnected();
                }

                @Override
                public void onBillingSetupFinished(int responseCode) {
                    billingClient.isReady();
                    if (0 == responseCode) {
                        Log.i(TAG, "[startServiceConnection.onBillingSetupFinished] Connected !!");
                        // After a successful setup, the listener learns whether the
                        // "subscriptions" feature is available rather than just that the
                        // connection succeeded.
                        initListener.onSubscriptionsChecked(isSubscriptionsSupported());
                    } else {
                        Log.e(TAG, "[startServiceConnection.onBillingSetupFinished] error: responseCode " + responseCode);
                        // Setup failures pass through convertResponseCode, so a code of 6 reaches
                        // onInitError as ERR_NETWORK or ERR_PERMISSION.
                        initListener.onInitError(convertResponseCode(responseCode));
                    }
                }
            });
            connectionStarted = true;
        }
        return connectionStarted;
    }

    /**
     * Returns false when the client is missing or isFeatureSupported gives any code other than 0;
     * purchase, queryPurchase and querySkuEverPurchased use it as a gate.
     */
    private boolean isSubscriptionsSupported() {
        boolean isSubscriptionsSupported = false;
        if (null == billingClient) {
            Log.e(TAG, "[isSubscriptionsSupported] IAB client not initialized");
        } else {
            int responseCode = billingClient.isFeatureSupported("subscriptions");
            if (0 != responseCode) {
                Log.w(TAG, "[isSubscriptionsSupported] got an error response:" + responseCode);
            }
            isSubscriptionsSupported = 0 == responseCode;
        }
        return isSubscriptionsSupported;
    }

    // 0: none, 1: Wi-Fi, 2: mobile, 3: ethernet
    private int getNetworkType() {
        int networkType = 0;
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // The types are checked in order Wi-Fi, mobile, ethernet, and the first one that is both
        // available and connected decides the result. It reads the context stored by init.
        NetworkInfo wifiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo != null && wifiNetworkInfo.isAvailable() && wifiNetworkInfo.isConnected()) {
            networkType = 1;
        } else {
            NetworkInfo mobileNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetworkInfo != null && mobileNetworkInfo.isAvailable() && mobileNetworkInfo.isConnected()) {
                networkType = 2;
            } else {
                NetworkInfo ethernetNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                if (ethernetNetworkInfo != null && ethernetNetworkInfo.isAvailable() && ethernetNetworkInfo.isConnected()) {
                    networkType = 3;
                }
            }
        }
        return networkType;
    }

    /**
     * init starts the connection attempt; a ready client, a setup failure or a lost service
     * connection then reaches this listener through the matching callback.
     */
    public interface InitListener {
        public void onSubscriptionsChecked(boolean isSupported);
        /**
         * error is the billing response code converted to this class's error codes
         */
        public void onInitError(int error);
        public void onDisconnected();
    }
    /**
     * Throws IllegalArgumentException for a null context, listener or option, or for an option
     * whose build() was not called. A client created by an earlier call is kept, so a later call
     * replaces the context, listener and option but not the client. RESULT_OK only means the call
     * went through; the connection result arrives through the listener.
     */
    public int init(Context context, InitListener listener, CustomOption customOption) {
        if (null == context || null == listener) {
            Log.e(TAG, "[IABInit] Invalid arguments, Context:" + context + ", listener:" + listener);
            throw new IllegalArgumentException();
        }
        if (null == customOption) {
            Log.e(TAG, "[IABInit] Invalid arguments, custOpt:" + customOption);
            throw new IllegalArgumentException();
        }
        if (!customOption.built) {
            Log.e(TAG, "[IABInit] custOpt is not complete");
            throw new IllegalArgumentException();
        }
        this.custOpt = customOption;
        this.context = context;
        this.initListener = listener;

        checkPlayServices(context);

        if (null == billingClient) {
            billingClient = BillingClient.newBuilder(this.context).setListener(purchasesUpdatedListener).build();
            // The only path that returns ERR_NOT_READY is a builder that yields no client.
            if (null == billingClient) {
                Log.e(TAG, "[IABInit] Fail to create BillingClient");
                return ERR_NOT_READY;
            }
        }
        startServiceConnection();
        return RESULT_OK;
    }

    public final int STATE_IDLE = 0;
    public final int STATE_CONNECTING = 1;
    public final int STATE_CONNECTED = 2;
    public final int STATE_FAILED = 3;
    /**
     * onSkuChecked with a null purchase means the SKU was not found in the history; onQueryError
     * receives a converted error code.
     */
    public interface QueryListener {
        void onSkuChecked(String sku, com.android.billingclient.api.Purchase purchase);
        void onQueryError(int error);
    }

    /**
     * The return value only tells whether the history query was started. ERR_NOT_READY and
     * ERR_UNSUPPORTED come back with no listener call; RESULT_OK means exactly one listener call
     * will follow when the history response arrives.
     */
    public int querySkuEverPurchased(QueryListener listener) {
        if (null == custOpt) {
            Log.e(TAG, "[querySkuEverPurchased] mIabCustOpt not set");
            throw new NullPointerException();
        }
        Log.i(TAG, "[querySkuEverPurchased] query if sku(" + custOpt.sku + ") has ever been purchased or not");
        if (null == listener) {
            Log.e(TAG, "[querySkuEverPurchased] listener not set");
            throw new IllegalArgumentException();
        }

        int result = RESULT_OK;
        if (null == billingClient || !billingClient.isReady()) {
            Log.e(TAG, "[querySkuEverPurchased] IAB is not ready, please initialize it first");
            result = ERR_NOT_READY;
        } else {
            if (!isSubscriptionsSupported()) {
                result = ERR_UNSUPPORTED;
            } else {
                billingClient.queryPurchaseHistoryAsync("subs", new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(int responseCode, List<com.android.billingclient.api.Purchase> purchasesList) {
                        Log.i(TAG, new StringBuilder().append("[querySkuEverPurchased.onPurchaseHistoryResponse] ")
                                .append("responseCode:").append(responseCode)
                                .append(", purchasesList:").append((purchasesList != null) ? purchasesList.size() : 0).toString());
                        if (0 != responseCode)  {
                            Log.e(TAG, "[querySkuEverPurchased.onPurchaseHistoryResponse] Error");
                            int error = convertResponseCode(responseCode);
                            // For a generic error (6), the log line tells a network error
                            // (ERR_NETWORK after conversion) apart from any other cause.
                            if (6 == responseCode) {
                                Log.e(TAG, new StringBuilder().append("[querySkuEverPurchased.onPurchaseHistoryResponse] ")
                                        .append((ERR_NETWORK == error) ? "Network Error" : "Fatal Error").toString());
                            }
                            listener.onQueryError(error);
                        } else {
                            // A null or empty history is reported as "not purchased", not as an
                            // error.
                            if (null == purchasesList || purchasesList.size() == 0) {
                                Log.w(TAG, "[querySkuEverPurchased.onPurchaseHistoryResponse] no purchase found");
                                listener.onSkuChecked(custOpt.sku, null);
                            } else {
                                boolean isSkuFound = false;
                                // The first history entry whose SKU matches is reported and the
                                // loop stops; when none matches, a single onSkuChecked with null
                                // follows.
                                for (com.android.billingclient.api.Purchase purchase : purchasesList) {
                                    Log.d(TAG, new StringBuilder().append("[querySkuEverPurchased.onPurchaseHistoryResponse] ")
                                            .append(purchase).toString());
                                    long purchaseTime = purchase.getPurchaseTime();
                                    Log.d(TAG, new StringBuilder().append("[querySkuEverPurchased.onPurchaseHistoryResponse] ")
                                            .append("PurchaseTime:").append(purchaseTime).append(", ").append(formatTime(purchaseTime)).toString());
                                    String sku = purchase.getSku();
                                    Log.d(TAG, new StringBuilder().append("[querySkuEverPurchased.onPurchaseHistoryResponse] ")
                                            .append("Sku:").append(sku).toString());
                                    if (sku.equals(custOpt.sku)) {
                                        isSkuFound = true;
                                        Log.d(TAG, new StringBuilder().append("[querySkuEverPurchased.onPurchaseHistoryResponse] ")
                                                .append("sku(").append(custOpt.sku).append(") already purchased at ").append(formatTime(purchaseTime)).toString());
                                        listener.onSkuChecked(custOpt.sku, purchase);
                                        break;
                                    }
                                }
                                if (!isSkuFound) {
                                    listener.onSkuChecked(custOpt.sku, null);
                                }
                            }
                        }
                    }
                });
            }
        }
        return result;
    }

    /**
     * Targets the Play Store activity explicitly. If that activity is missing, it falls back to
     * any app that can view the URL; an ActivityNotFoundException from that second attempt is not
     * caught.
     */
    public void openPlayStore(Context context) {
        try {
            // Open the Play Store app if it is installed.
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.MainActivity"));
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // Fall back to any app that can view the URL.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store"));
            context.startActivity(browserIntent);
        }
    }

    /**
     * ERR_NETWORK and ERR_BILLING_UNAVAILABLE/ERR_NOT_READY get a three-part message whose middle
     * part is a larger, colored link (to system settings or the Play Store); the other codes get
     * plain text. Strings are read through the context stored by init, so init must have run, and
     * ctx serves only the click actions.
     */
    public SpannableStringBuilder getErrorMessage(final Context ctx, int error) {
        SpannableStringBuilder messageSpanned = new SpannableStringBuilder();
        if (error == ERR_NETWORK) {
            List<IabManager.SpannedText> spannedTexts = new ArrayList<>(Arrays.asList(
                    new IabManager.SpannedText(context.getResources().getString(AppResources.StringRes.str_subscription_err_msg_network1), 13, Color.parseColor("#ff000000")),
                    new IabManager.SpannedText(context.getResources().getString(AppResources.StringRes.str_subscription_err_msg_network2), 15, Color.parseColor("#00bd9c"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent networkSettingIntent = new Intent(Settings.ACTION_SETTINGS);
                            if (ctx != null) {
                                ctx.startActivity(networkSettingIntent);
                            }
                        }
                    }),
                    new IabManager.SpannedText(context.getResources().getString(AppResources.StringRes.str_subscription_err_msg_network3), 13, Color.parseColor("#ff000000"))
            ));
            messageSpanned = IabManager.buildSpannedMessage(spannedTexts);
        } else if (error == ERR_BILLING_UNAVAILABLE || error == ERR_NOT_READY) {
            List<IabManager.SpannedText> spannedTexts = new ArrayList<>(Arrays.asList(
                    new IabManager.SpannedText(context.getResources().getString(AppResources.StringRes.str_subscription_err_msg_billing_unavailable), 13, Color.parseColor("#ff000000")),
                    new IabManager.SpannedText(context.getResources().getString(AppResources.StringRes.str_subscription_err_msg_billing_unavailable1), 15, Color.parseColor("#00bd9c"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ctx != null) {
                                openPlayStore(ctx);
                            }
                        }
                    }),
                    new IabManager.SpannedText(context.getResources().getString(AppResources.StringRes.str_subscription_err_msg_billing_unavailable2), 13, Color.parseColor("#ff000000"))
            ));
            messageSpanned = IabManager.buildSpannedMessage(spannedTexts);
        } else if (error == ERR_PERMISSION) {
            messageSpanned.append(context.getResources().getString(AppResources.StringRes.str_subscription_err_msg_google_play_permission));
        } else if (error == ERR_UNSUPPORTED) {
            messageSpanned.append(context.getResources().getString(AppResources.StringRes.str_subscription_err_msg_subscription_unsupport));
        } else {
            // The unknown-error string is expected to contain a format slot that receives the
            // numeric code.
            messageSpanned.append(String.format(context.getResources().getString(AppResources.StringRes.str_subscription_err_msg_unknown), error));
        }
        return messageSpanned;
    }

    /**
     * Uses the context stored by init and attaches no dismiss listener.
     */
    public void showError(int error) {
        showErrorDialog(context, error, null);
    }
    /**
     * The title and message are chosen separately, so ERR_NOT_READY gets the unknown-error title
     * but the billing-unavailable message.
     */
    public void showErrorDialog(Context ctx, int error, DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setCancelable(true);
        if (error == ERR_NETWORK) {
            builder.setTitle(AppResources.StringRes.str_subscription_err_title_network);
        } else if (error == ERR_BILLING_UNAVAILABLE) {
            builder.setTitle(AppResources.StringRes.str_subscription_err_title_google_play);
        } else if (error == ERR_PERMISSION) {
            builder.setTitle(AppResources.StringRes.str_subscription_err_title_google_play_permission);
        } else if (error == ERR_UNSUPPORTED) {
            builder.setTitle(AppResources.StringRes.str_subscription_err_title_unsupport);
        } else {
            builder.setTitle(AppResources.StringRes.str_subscription_err_title_unknow);
        }
        SpannableStringBuilder message = getErrorMessage(ctx, error);
        builder.setMessage(message);
        builder.setPositiveButton(AppResources.StringRes.str_subscription_err_btn_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                // Moves focus to the Close button once the dialog is on screen, because the button
                // only exists after the dialog is shown.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
            }
        });
        if (onDismissListener != null) {
            dialog.setOnDismissListener(onDismissListener);
        }
        // The message view can only be looked up once the dialog is shown; without
        // LinkMovementMethod the clickable spans built by getErrorMessage would not respond to
        // taps.
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
    /**
     * Receives the results of the flow started by purchase; onPurchaseSuccess is given the shared
     * pendingPurchases list.
     */
    public interface PurchaseListener {
        void onPurchaseSuccess(List<com.android.billingclient.api.Purchase> pendingPurchases);
        void onPurchaseError(int error);
        void onUserCancel();
    }
    /**
     * Throws NullPointerException before init. Returns false when the listener is null, the client
     * is not ready, subscriptions are unsupported or launchBillingFlow gives a nonzero code, and
     * true when the flow was launched; the purchase outcome arrives later through
     * purchasesUpdatedListener.
     */
    public boolean purchase(Activity activity, PurchaseListener listener) {
        boolean purchaseStarted = false;
        if (null == custOpt) {
            Log.e(TAG, new StringBuilder().append("[purchase] ").append("mIabCustOpt not set").toString());
            throw new NullPointerException();
        }
        Log.i(TAG, new StringBuilder().append("[purchase] ").append(custOpt.sku).toString());
        if (listener == null) {
            Log.e(TAG, new StringBuilder().append("[purchase] ").append("IABPurchaseOpListener NOT SET").toString());
        } else {
            if (null == billingClient || !billingClient.isReady()) {
                Log.e(TAG, new StringBuilder().append("[purchase] ").append("IAB is not ready, please initialize it first").toString());
            } else {
                if (isSubscriptionsSupported()) {
                    Log.d(TAG, new StringBuilder()
                            .append("[purchase] Try to purchase ").append(custOpt.sku).append("...").toString());
                    // The listener is replaced only once every check has passed, so a rejected
                    // call leaves the previous listener in place.
                    purchaseListener = listener;
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSku(custOpt.sku)
                            .setType("subs")
                            .build();
                    int responseCode = billingClient.launchBillingFlow(activity, flowParams);
                    Log.d(TAG, new StringBuilder()
                            .append("[purchase] ").append("responseCode: ").append(responseCode).toString());
                    if (responseCode != 0) {
                        Log.e(TAG, new StringBuilder()
                                .append("[purchase] ").append("Failed").toString());
                    }
                    purchaseStarted = (responseCode == 0);
                }
            }
        }
        return purchaseStarted;
    }

    /**
     * Returns false, without touching nextNotifyTime, for a null or non-renewing purchase.
     * Otherwise a 30-day trial starting at the purchase time is followed by yearly periods, and
     * the result is true within the last 7 days of the trial or period that contains now, unless
     * the stored never-notify time is still in the future.
     */
    public boolean needNotify(com.android.billingclient.api.Purchase purchase) {
        boolean needNotify = false;
        if (null == purchase) {
            return needNotify;
        }
        else if (!purchase.isAutoRenewing()) {
            return needNotify;
        }
        long purchaseTime = purchase.getPurchaseTime();
        // 30 days in milliseconds: 30 × 86,400,000 = 2,592,000,000.
        long trailDuration = 30L * 24L * 60L * 60L * 1000L;
        long curTime = System.currentTimeMillis();
        Date trailStartTime = new Date(purchaseTime);
        Date curTimeDate = new Date(curTime);
        Log.i(TAG, String.format("purchaseTime(%d): %s", purchaseTime, trailStartTime.toString()));
        Log.i(TAG, String.format("curTime(%d): %s", curTime, curTimeDate.toString()));

        long freeTrailTime;
        long notifyTime;
        long needNotifyTime;
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(trailStartTime);
        if (trailDuration > 0) {
            freeTrailTime = purchaseTime + trailDuration;
            // The window opens 7 days (604,800,000 ms) before the trial ends; for a purchase at P,
            // notification runs from P+23d to P+30d.
            notifyTime = freeTrailTime - (7L * 24L * 60L * 60L * 1000L);
            Log.i(TAG, String.format("[Free Trail] from %s to %s (notify: %s)",
                    new Date(purchaseTime).toString(), new Date(freeTrailTime).toString(), new Date(notifyTime).toString()));
            // When now is past the trial, the yearly periods are counted from the end of the
            // trial.
            calendar.setTime(new Date(freeTrailTime));
        } else {
            freeTrailTime = 0;
            notifyTime = 0;
            purchaseTime = 0;
        }
        // Both ends are inclusive, so now equal to the trial end still counts as the trial.
        // nextNotifyTime becomes the trial end even when no notification is due.
        if (curTime >= purchaseTime && curTime <= freeTrailTime) {  // within the free trial
            nextNotifyTime = freeTrailTime;
            // A never-notify time stored from the dialog keeps this false until now reaches it.
            if (curTime >= notifyTime && curTime >= getNeverNotifyTime(context)) {
                Log.i(TAG, String.format("[Free Trail] need notify, curTime: %s", curTimeDate.toString()));
                needNotify = true;
            }
        } else {
            Log.i(TAG, String.format("calendar: %s", calendar.getTime().toString()));
            // Steps up to 30 calendar years from the end of the trial. Example: with the trial
            // ending at T and now at T+1y−3d, the first period [T, T+1y] matches, the window opens
            // at T+1y−7d, and the result is true. When now falls before the purchase or past the
            // 30 periods, nothing matches and the result is false.
            for (int i=0; i<30; i++) {
                long periodStart = calendar.getTimeInMillis();
                // Calendar.add moves by calendar years, so periods follow the calendar, leap days
                // included, rather than a fixed millisecond count.
                calendar.add(Calendar.YEAR, 1);
                Log.i(TAG, String.format("period(%d): %s", calendar.getTimeInMillis(), calendar.getTime().toString()));
                long periodEnd = calendar.getTimeInMillis();
                if (curTime >= periodStart && curTime <= periodEnd) {
                    nextNotifyTime = periodEnd;
                    needNotifyTime = periodEnd - (7L * 24L * 60L * 60L * 1000L);
                    Log.i(TAG, String.format("need notify from %s to %s", new Date(needNotifyTime).toString(), new Date(periodEnd).toString()));
                    if (curTime >= needNotifyTime && curTime >= getNeverNotifyTime(context)) {
                        Log.i(TAG, String.format("need notify, curTime: %s", curTimeDate.toString()));
                        needNotify = true;
                    }
                    break;
                }
            }
        }
        return needNotify;
    }
    /**
     * Pairs a result code with the matching purchase; the purchase is null on any error and when
     * no current purchase has the configured SKU.
     */
    public class PurchaseResult {
        Purchase purchase = null;
        int responseCode = 0;
        PurchaseResult(int responseCode, Purchase purchase) {
            this.purchase = purchase;
            this.responseCode = responseCode;
        }
        public int getResponseCode() {
            return responseCode;
        }
        public Purchase getPurchase() {
            return purchase;
        }
    }
    /**
     * Throws NullPointerException until init has stored an option.
     */
    public CustomOption getCustOpt() {
        if (null == custOpt) throw new NullPointerException();
        return custOpt;
    }
    /**
     * Synchronous; the result code is ERR_NOT_READY, ERR_UNSUPPORTED, a converted billing error,
     * ERR_INVALID_PURCHASE_LIST for a null list, or RESULT_OK. RESULT_OK with a null purchase
     * means no current subscription matches the SKU, and querySkuEverPurchased can then check the
     * history.
     */
    public PurchaseResult queryPurchase() {
        int responseCode = 0;
        com.android.billingclient.api.Purchase purchase = null;

        if (null == custOpt) {
            Log.e(TAG, new StringBuilder().append("[queryPurchase] ").append("mIabCustOpt not set").toString());
            throw new NullPointerException();
        }
        Log.i(TAG, "[queryPurchase] query " + custOpt.sku);
        if (null == billingClient || !billingClient.isReady()) {
            responseCode = ERR_NOT_READY;
            Log.e(TAG, new StringBuilder().append("[queryPurchase] ").append("IAB is not ready, please initialize it first").toString());
        } else {
            if (!isSubscriptionsSupported()) {
                responseCode= ERR_UNSUPPORTED;
            } else {
                Purchase.PurchasesResult subQueryResult = billingClient.queryPurchases("subs");
                responseCode= subQueryResult.getResponseCode();
                if (0 != responseCode) {
                    Log.e(TAG, "[queryPurchase] Fail to queryPurchases, responseCode:" + responseCode);
                    responseCode = convertResponseCode(responseCode);
                } else {
                    List<Purchase> purchases = subQueryResult.getPurchasesList();
                    if (null == purchases) {
                        responseCode = ERR_INVALID_PURCHASE_LIST;
                        Log.e(TAG, new StringBuilder().append("[queryPurchase] ").append("Invalid purchase list").toString());
                    } else if (purchases.size() == 0) {
                        responseCode = RESULT_OK;
                        Log.w(TAG, new StringBuilder().append("[queryPurchase] ")
                                .append("No purchase found at present, you may need to call querySkuEverPurchased() to check if it has been purchased before").toString());
                    } else {
                        responseCode = RESULT_OK;
                        // The first purchase whose SKU equals the configured one is taken;
                        // purchases for other SKUs are ignored.
                        for (Purchase p : purchases) {
                            Log.d(TAG, "[queryPurchase] purchase:" + p);
                            if (custOpt.sku.equals(p.getSku())) {
                                Log.d(TAG, "[queryPurchase] sku(" + custOpt.sku + ") purchased at " + formatTime(p.getPurchaseTime()));
                                purchase = p;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return new PurchaseResult(responseCode, purchase);
    }

    /**
     * Stays 0 until needNotify has found the current trial or period.
     */
    public long getNextNotifyTime() {
        return nextNotifyTime;
    }
    /**
     * Built on the first showPeriodInfoDialog call with the context stored at that time, then
     * reused for later calls.
     */
    private AlertDialog periodInfoDialog = null;
    public void showPeriodInfoDialog() {
        if (null == periodInfoDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setMessage(context.getResources().getString(AppResources.StringRes.str_subscription_period_info_msg));
            builder.setTitle(AppResources.StringRes.str_subscription_info_title);
            builder.setCancelable(true);
            builder.setPositiveButton(AppResources.StringRes.str_subscription_period_info_do_not_show,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Stores the end of the current trial or period as the never-notify
                            // time, so needNotify stays false until that end has passed. This
                            // relies on needNotify having run first; otherwise the stored value is
                            // 0 and nothing is held back.
                            long neverNotifyTime = getInstance().getNextNotifyTime();
                            setNeverNotifyTime(context, neverNotifyTime);
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(AppResources.StringRes.str_subscription_period_info_show_again,
                    new DialogInterface.OnClickListener() {
                        // "Show again" only closes the dialog; the stored never-notify time stays
                        // as it was.
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            periodInfoDialog = builder.create();
            periodInfoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Gives the "do not show" button focus once the dialog is displayed.
                    periodInfoDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
                }
            });
        }
        periodInfoDialog.show();
    }
    /**
     * Builder for the SKU and options that init requires; being an inner class, it is created
     * through a manager instance (getInstance().new CustomOption()). Call setSku, then build,
     * before passing it to init.
     */
    public class CustomOption {
        private final String TAG = "CiIabCustOption";
        private String custName = "Undefined";
        private String sku;
        /**
         * Set only by skipSubscription and read only through isSkipSub.
         */
        private Boolean skipSub = false;
        /**
         * Set by build() and checked by init, which rejects an option that was never built.
         */
        private Boolean built = false;
        public CustomOption skipSubscription() {
            skipSub = true;
            return this;
        }
        public CustomOption setCustName(String custName) {
            // Null or empty names are rejected right away rather than at build time.
            if (null == custName || custName.isEmpty()) throw new IllegalArgumentException();
            this.custName = custName;
            return this;
        }
        public CustomOption setSku(String sku) {
            if (null == sku || sku.isEmpty()) throw new IllegalArgumentException();
            this.sku = sku;
            return this;
        }
        public Boolean isSkipSub() {
            return skipSub;
        }
        public CustomOption build() {
            if (null == sku || sku.isEmpty()) {
                Log.e(TAG, "[build] mSku not set");
                throw new NullPointerException();
            }
            // Only logs a warning; any non-empty SKU is still accepted, so non-yearly SKUs pass
            // through to the yearly period arithmetic in needNotify.
            if (!sku.contains("yearly") || sku.equalsIgnoreCase("subscription.test.01")) {
                Log.w(TAG, String.format("*** Warning: Current SKU(%s) is NOT a subscription for yearly", sku));
            }
            built = true;
            return this;
        }
        @Override
        public String toString() {
            return super.toString() + (" -> mCustName:" + custName + ", mSku:" + sku + ", mSkipSub:" + skipSub);
        }
    }
}
