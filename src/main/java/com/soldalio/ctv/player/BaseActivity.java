/*
 * Base activity for the player screens, holding the shared tuner manager, Cipl objects and
 * container that onCreate fetches and registers with the application. It implements the session's
 * playback callbacks, and most of them only log or do nothing. onLockUpdating posts UPDATING to
 * updateHandler, while onUnlockUpdated and onServiceResorting post COMPLETE. Those messages drive
 * a progress dialog, a refresh of the service data, a 10 s watchdog and a result dialog. The
 * static inBackground flag is set in onStop when no process of the package is visible and cleared
 * in onResume, and each change sends a broadcast. Portrait orientation covers the screen with a
 * mask popup.
 */
package com.soldalio.ctv.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplPlayer;
import com.soldalio.cipl.DelimitedTable;
import com.soldalio.ctv.mtkst2player.R;

import java.util.List;

public class BaseActivity extends Activity implements CiplContainer.SessionItem.PlaybackListener{
    private static String TAG = "CiBaseActivity";
    /**
     * Static, so every BaseActivity shares it: the activity that stops last sets it, and whichever
     * activity resumes next clears it and sends the resume broadcast.
     */
    private static boolean inBackground = false;

    /**
     * Written only by checkMemoryLost; static, so it keeps the last result across instances.
     */
    private static boolean mMemoryLost = false;

    private static final int PMSG_TVLIVING_UPDATING = 1;
    private static final int PMSG_TVLIVING_COMPLETE = 2;
    private static final int PMSG_TVLIVING_UPDATE_TIMEOUT = 3;

    /**
     * Built on the first UPDATING message and reused by later ones; dismissed on COMPLETE, on
     * timeout and in onDestroy.
     */
    private ProgressDialog m_pDlgProgress = null;

    private AlertDialog m_pDlgUpdated = null;

    /**
     * Text view inside m_pDlgUpdated, kept so each showUpdateDialog call can change the message
     * without rebuilding the dialog.
     */
    private TextView m_pTvUpdated = null;

    /**
     * False from UPDATING until COMPLETE; the timeout message reads it to decide whether to report
     * failure.
     */
    private boolean mIsServiceUpdated = false;

    /**
     * Set in onCreate; the COMPLETE handling uses tunerManager and ciplSession without null
     * checks, so they must be set before an update callback arrives.
     */
    public AppUtils tunerManager = null;
    public Cipl ciplManager = null;
    public CiplPlayer ciplSession = null;
    public CiplContainer ciplContainer = null;

    /**
     * Non-null only while the portrait mask is shown.
     */
    private PopupWindow maskPopup = null;

    /**
     * Service update flow: UPDATING shows progress and arms a 10 s watchdog. COMPLETE marks the
     * update done, refreshes data and shows success. The watchdog reports failure only if COMPLETE
     * has not arrived first.
     */
    private final Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case PMSG_TVLIVING_UPDATING:
            {
                mIsServiceUpdated = false;
                if (m_pDlgProgress == null) {
                    m_pDlgProgress = new ProgressDialog(BaseActivity.this);
                    m_pDlgProgress.setMessage(getResources().getString(R.string.str_services_updating));
                    // Not cancelable, so the user can't close it with Back while the update runs.
                    m_pDlgProgress.setCancelable(false);
                }
                m_pDlgProgress.show();

                Log.i(TAG, "send PMSG_TVLIVING_UPDATE_TIMEOUT, mIsServiceUpdated: " + mIsServiceUpdated);
                // An earlier update's watchdog is replaced, so it can't report this one early.
                updateHandler.removeMessages(PMSG_TVLIVING_UPDATE_TIMEOUT);
                updateHandler.sendEmptyMessageDelayed(PMSG_TVLIVING_UPDATE_TIMEOUT, 1000 * 10);
            }
                break;
            case PMSG_TVLIVING_COMPLETE:
            {
                mIsServiceUpdated = true;

                // Two COMPLETE messages can be queued together, because onUnlockUpdated and
                // onServiceResorting each post one. Dropping the rest here makes the refresh and
                // the dialog run once for both.
                if (updateHandler.hasMessages(PMSG_TVLIVING_COMPLETE)) {
                    updateHandler.removeMessages(PMSG_TVLIVING_COMPLETE);
                }

                if (m_pDlgProgress != null) {
                    m_pDlgProgress.dismiss();
                }

                // Reloads the service data, then points the session's cache at the tuner manager's
                // scan file path before storing the scan.
                tunerManager.refreshServiceData();
                tunerManager.notifyEvent(104);
                ciplSession.setSysCachePath(tunerManager.getScanFilePath());
                ciplSession.storeScan();

                // Logs every cell of the service table, one block per row; a null table skips the
                // dump, but the success dialog still shows.
                DelimitedTable serviceTable = ciplSession.showItem("service");
                if (serviceTable != null) {
                    int rows = serviceTable.getRowCount();
                    int coloums = 0;
                    Log.i(TAG, "service count is " + rows);
                    for (int i = 0; i < rows; i++) {
                        Log.i(TAG, "");
                        Log.i(TAG, "===============> ch: " + i);
                        coloums = serviceTable.getColumnCount(i);
                        for (int j = 0; j < coloums; j++) {
                            Log.i(TAG, serviceTable.getCell(i, j));
                        }
                    }
                }
                showUpdateDialog(true);
            }
                break;
            case PMSG_TVLIVING_UPDATE_TIMEOUT:
            {
                Log.i(TAG, "receive PMSG_TVLIVING_UPDATE_TIMEOUT, mIsServiceUpdated: " + mIsServiceUpdated);
                // COMPLETE leaves this message queued and only sets the flag. Example: UPDATING at
                // 0 s and COMPLETE at 4 s mean the flag is true at 10 s and nothing happens. With
                // no COMPLETE by 10 s, the progress dialog closes and the failure text is shown.
                if (mIsServiceUpdated == false) {
                    Log.i(TAG, "service update is timeout");
                    if (m_pDlgProgress != null) {
                        m_pDlgProgress.dismiss();
                    }
                    showUpdateDialog(false);
                }
            }
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The dialog is built once; each call sets its text from the flag.
     */
    private void showUpdateDialog(boolean update) {

        // The first call builds a dark-themed dialog whose only content is a centered 16 sp text
        // view.
        if (m_pDlgUpdated == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            TextView tv = new TextView(this);
            m_pTvUpdated = tv;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tv.setGravity(Gravity.CENTER);

            builder.setView(tv);
            builder.setPositiveButton(getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onUpdateDialogOk();
                }
            });
            m_pDlgUpdated = builder.create();
        }
        if (update) {
            m_pTvUpdated.setText(getResources().getString(R.string.str_services_updated));
        } else {
            m_pTvUpdated.setText(getResources().getString(R.string.str_services_update_failed));
        }

        m_pDlgUpdated.show();
        // The button is read after show because the dialog's buttons exist only once it has been
        // shown; the null check covers a dialog that still has none.
        Button pBtnOk = m_pDlgUpdated.getButton(AlertDialog.BUTTON_POSITIVE);
        if (pBtnOk != null) {
            pBtnOk.setTextColor(Color.rgb(51, 181, 229));
        }
    }

    /**
     * Called when OK is pressed in the update dialog; it does nothing here, so subclasses override
     * it to react.
     */
    public void onUpdateDialogOk() {

    }

    /**
     * Stores version info through tunerManager and skips it when tunerManager is null. onCreate
     * registers it only under the conditions noted there, and onDestroy removes it.
     */
    CiplContainer.SessionItem.SignalInfoListener extraVersionInfoListener = new CiplContainer.SessionItem.SignalInfoListener() {
        @Override
        public void onExtraVersionInfo(String versionInfo) {
            if(tunerManager != null){
                tunerManager.saveExtraVersionInfo(BaseActivity.this, versionInfo);

            }
        }
    };

    /**
     * Looks for the running process whose name equals the package name. It returns true only when
     * that process's importance is visible or foreground; no match or a null process list gives
     * false.
     */
    private boolean isAppInForeground() {
        ActivityManager actMgr = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appList = actMgr.getRunningAppProcesses();
        if (appList != null) {
            for (ActivityManager.RunningAppProcessInfo appPro : appList) {
                if (appPro.processName.equals(packageName)) {
                    Log.i(TAG, "appPro.importance: " + appPro.importance);
                    if (appPro.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE ||
                            appPro.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }

            return false;

        } else {
            Log.e(TAG, "appProcessInfo is null");
            return false;
        }
    }

    @Override
    public void onVideoSourceChanged(int i, int j) {

    }

    @Override
    public void onBatteryChanged(ProgressValue progressValue) {
        Log.i(TAG, "onBatteryStatusChanged(" + this + ") capacity: "
                + progressValue.getValue() + ", bCharging: "
                + progressValue.getActive());
    }

    @Override
    public void onSignalStrength(String s) {

    }

    @Override
    public void onInitialEnd(boolean init, String tunerName) {
        Log.i(TAG, "CiBaseActivity::onInitEnd --- " + init);
        // Analytics is sent only when initialization succeeded and the container accepts tunerName
        // as its living tuner.
        if (init && ciplContainer.isLivingTuner(tunerName)) {
            sendTrackToGA();
        }
    }

    @Override
    public void onVersionInfo(String s) {

    }

    protected void sendPauseMusicBroadcast() {

        // send broadcast to pause music player
        Intent intent = new Intent("com.android.music.musicservicecommand.pause");
        intent.putExtra("command", "pause");
        sendBroadcast(intent);

        Log.i(TAG, "send broadcast to pause other music");
    }

    protected void sendTrackToGA() {

        Log.i(TAG, "sendTrackToGA");
        // Requires the Application object to be a SysApplication, since the cast throws otherwise.
        SysApplication application = (SysApplication)getApplication();
        application.sendAnalytics();
    }

    /**
     * Returns true when the application reports that its main activity is no longer in its stack,
     * and keeps the result in mMemoryLost.
     */
    public boolean checkMemoryLost() {
        SysApplication application = (SysApplication)getApplication();
        mMemoryLost = !application.isMainActivityInStack();
        Log.i(TAG, "mMemoryLost is " + mMemoryLost);
        return mMemoryLost;
    }

    @Override
    public void onDeinitialEnd() {
        Log.i(TAG, "onDinitEnd");
    }

    @Override
    public void onFileEof() {

    }

    @Override
    public void onStreamTimeGet() {

    }

    @Override
    public void onDeviceOpTimeout() {

    }

    @Override
    public void onLockUpdating() {
        Log.i(TAG, "onTVLockUpdating " + this);
        // Posting, even with no delay, moves the dialog work onto the handler's looper, the main
        // thread that built this activity, whatever thread calls this.
        updateHandler.sendEmptyMessageDelayed(PMSG_TVLIVING_UPDATING, 0);
    }

    @Override
    public void onUnlockUpdated() {
        Log.i(TAG, "onTVLockUpdated" + this);
        // onServiceResorting posts the same message, so both events end in the COMPLETE handling.
        updateHandler.sendEmptyMessageDelayed(PMSG_TVLIVING_COMPLETE, 0);
    }

    @Override
    public void onServiceInfoUpdated() {
        Log.i(TAG, "onServiceInfoUpdated" + this);
    }

    @Override
    public void onServiceUpdate() {
        Log.i(TAG, "onServiceUpdate" + this);
    }

    @Override
    public void onServiceResorting() {
        Log.i(TAG, "onServiceResorting" + this);
        updateHandler.sendEmptyMessageDelayed(PMSG_TVLIVING_COMPLETE, 0);
    }

    @Override
    public void onVideoInfoReady() {
        Log.i(TAG, "onVideoInfoReady" + this);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, getLocalClassName() + "=========================onConfigurationChanged!"
                + ", orientation(PORTRAIT:1, LANDSCAPE:2): " + newConfig.orientation);

        // Portrait covers the screen with the mask; any other orientation removes it.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            showMaskPopup();
        }
        else {
            hideMaskPopup();
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "==> onCreate(),   " + this.getLocalClassName() + ", savedInstanceState: " + savedInstanceState);
        // The tuner manager and the container are shared instances; the Cipl manager and session
        // come from the container under the default session name.
        tunerManager = AppUtils.getInstance(this);
        ciplContainer = CiplContainer.getCiplContainerInstance(this, CiplContainer.mDefSessionStr);
        ciplManager = ciplContainer.getCiplMgr();
        ciplSession = ciplContainer.getCiplSession();

        SysApplication application = (SysApplication) this.getApplication();
        // Registers this activity with the application; onDestroy removes it again.
        application.addActivity(this);
        if(ciplContainer != null && tunerManager != null){
            CiplContainer.SessionItem sessionItem = ciplContainer.getSession(CiplContainer.mDefSessionStr);
            // listen for extra version info only on the supported platform and while none is stored
            if(DeviceConfig.getPlatform().equals(AppUtils.SUPPORTED_PLATFORM) && sessionItem != null && AppUtils.getExtraVersionInfo(this).isEmpty()) {
                sessionItem.setSignalInfoListener(extraVersionInfoListener);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "==> onDestroy(),   " + this.getLocalClassName());
        SysApplication application = (SysApplication)this.getApplication();
        application.removeActivity(this);
        // No update message reaches the destroyed activity, and its dialogs close with it.
        updateHandler.removeCallbacksAndMessages(null);
        if (m_pDlgProgress != null) {
            m_pDlgProgress.dismiss();
        }
        if (m_pDlgUpdated != null) {
            m_pDlgUpdated.dismiss();
        }
        CiplContainer.SessionItem sessionItem = ciplContainer.getSession(CiplContainer.mDefSessionStr);
        // Cleared only while the session still holds this activity's listener, so a listener that
        // another activity set on the shared session is kept.
        if (sessionItem != null && sessionItem.signalInfoListener == extraVersionInfoListener) {
            sessionItem.setSignalInfoListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "==> onPause(),   " + this.getLocalClassName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "==> onResume(),   " + this.getLocalClassName());

        // Only the first resume after going to the background clears the flag and broadcasts.
        if (inBackground) {
            inBackground = false;
            sendBroadcast(new Intent("com.soldalio.resumefrombackground"));
            Log.i(TAG, "resume from background, " + this.getLocalClassName());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "==> onStop(),   " + this.getLocalClassName());

        // When the app moves between its own activities, the next one is already visible, so the
        // flag stays off. Otherwise the scan is stored and the background broadcast is sent.
        if (!isAppInForeground()) {
            inBackground = true;
            if (this.ciplSession != null) {
                this.ciplSession.storeScan();
            }
            sendBroadcast(new Intent("com.soldalio.enterbackground"));
            Log.i(TAG, "enter background, " + this.getLocalClassName());
        }
    }

    @Override
    public void onTrimMemory(int level) {
        Log.i(TAG, "OnTrimMemory, level: " + level);
        super.onTrimMemory(level);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, this.getLocalClassName() + "=========================onWindowFocusChanged"
                + ", hasFocus: " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onFirstVideoFrame() {
        Log.i(TAG, "onFirstVideoFrame" + this);
    }

    @Override
    public void onFirstAudioFrame() {
        Log.i(TAG, "onFirstAudioFrame" + this);
    }

    public void showMaskPopup(){
        // Any mask already shown is dismissed first, so at most one exists.
        hideMaskPopup();

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.mask_popup, null);

        // The popup fills the window from the top-left corner and isn't focusable, so key input
        // keeps going to the activity.
        maskPopup = new PopupWindow(layout, RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        maskPopup.setFocusable(false);
        maskPopup.showAtLocation(layout, Gravity.NO_GRAVITY, 0, 0);
        maskPopup.update();
    }

    public void hideMaskPopup(){
        if(maskPopup != null) {
            maskPopup.dismiss();
            // Cleared so that repeat calls do nothing and showMaskPopup starts fresh.
            maskPopup = null;
        }
    }

}
