/*
 * Runs a channel scan on the default session of ciplContainer and shows its progress and then its
 * result. onCreate picks the route: a manual scan posts PMSG_MANUAL_SCAN, and an automatic scan
 * whose tuner type doesn't fit the current region posts PMSG_SCAN_SWITCH_TUNER. Both of those may
 * reopen the device and, on success, queue PMSG_START_SCAN; otherwise PMSG_START_SCAN is posted
 * directly. Session callbacks arrive through onScanUpdate as handler messages, so all progress and
 * finish work runs in scanHandler and updateProgress. scanState is shared by the handler, the stop
 * paths and updateProgress, and reaching 3 in updateProgress stores the scan and swaps the
 * scanning layout for the result layout.
 */
package com.soldalio.ctv.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldalio.cipl.CiplResult;
import com.soldalio.cipl.DelimitedTable;
import com.soldalio.ctv.mtkst2player.R;

import java.util.ArrayList;

/**
 * Registers itself as the session's scan listener only when PMSG_START_SCAN is handled, so no
 * progress reaches it before a start.
 */
public class ChannelScanActivity extends BaseActivity implements
        CiplContainer.SessionItem.ScanListener {

    private static final String TAG = "ChannelScanActivity";

    /**
     * Message codes for scanHandler; PMSG_START_SCAN is the common end point that the manual and
     * tuner-switch paths queue once the device is open.
     */
    private static final int PMSG_START_SCAN = 1;
    private static final int PMSG_SCAN_PROGRESS = 2;
    private static final int PMSG_SCAN_FINISH = 3;
    private static final int PMSG_SCAN_SWITCH_TUNER = 6;
    private static final int PMSG_MANUAL_SCAN = 7;

    /**
     * These only select the log line in onScanFinished; both finish kinds otherwise take the same
     * steps.
     */
    private static final int SCAN_FINISH_NORMAL = 0;
    private static final int SCAN_FINISH_STOP = 1;
    /**
     * Integer session property, read only to log the device index when the tuner is switched.
     */
    private static final String CDEVICE_IDX_STR = "cdevice";

    private TextView channelInfo;

    private ProgressBar scanProgress;
    /**
     * Distinct reported frequencies of the current scan, kept as strings; updateProgress adds each
     * new one in state 2 and clears the list when the result is shown.
     */
    private ArrayList<String> foundFrequencies = new ArrayList<String>();
    /**
     * 0 idle, 1 once a start command path has run, 2 while progress messages arrive, 3 once
     * finished or stopped; the stop paths call stopScan on the session only in states 1 and 2.
     */
    private int scanState = 0;
    /**
     * Acquired in onResume and released in onPause, so the lock is held while this screen is in
     * front.
     */
    private WakeLockUtil wakeLockUtil = new WakeLockUtil();

    private RelativeLayout backBtn;
    private RelativeLayout stopBtn;

    private RelativeLayout doneBtn;
    private RelativeLayout rescanBtn;

    private TextView statusText;

    private LinearLayout resultLayout;
    private LinearLayout scanButtonsLayout;
    private LinearLayout doneButtonsLayout;

    /**
     * Filled from the launch intent in onCreate only when isManualScan is set; its frequency and
     * bandwidth strings are parsed as integers when the scan starts.
     */
    private ManualScanParams manualParams = new ManualScanParams();
    private boolean isManualScan = false;

    /**
     * Created as a field, so it is bound to the looper of the thread that builds the activity, and
     * every scan step, including view updates for session callbacks, runs there in queue order.
     */
    private Handler scanHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PMSG_START_SCAN: {
                    // Drops any other queued start, so a start already waiting and a new post lead
                    // to one start command.
                    removeMessages(PMSG_START_SCAN);
                    if (null != ciplSession) {
                        tunerManager.setCurrentService(-1);
                        CiplContainer.SessionItem item = ciplContainer
                                .getSession(CiplContainer.mDefSessionStr);
                        // Routes onScanUpdate to this activity; openResultScreen or onDestroy clears it
                        // again.
                        item.setScanListener(ChannelScanActivity.this);

                        if (isManualScan) {
                            // Both values must parse as integers; an empty or missing extra makes
                            // Integer.valueOf throw. Example: frequency "474000" and bandWidth "8"
                            // give "startscan 474000 474000 8000", a range that starts and ends on
                            // the one frequency.
                            int freq = Integer.valueOf(manualParams.frequency);
                            int bandwidth = Integer
                                    .valueOf(manualParams.bandWidth) * 1000;
                            String cmd = "startscan "
                                    + freq
                                    + " "
                                    + freq
                                    + " "
                                    + bandwidth;
                            Log.i(TAG, "[ManualScan] called: " + cmd);
                            ciplSession.sendCommand(cmd);
                        } else {
                            int[] ScanInputConfig = tunerManager.getScanInputConfig();
                            // only for debug...//
                            if (ScanInputConfig.length == 3) {
                                Log.d(TAG,
                                        "startKhz:" + ScanInputConfig[0]
                                                + ",endKhz:"
                                                + ScanInputConfig[1]
                                                + ",bandwidthKhz:"
                                                + ScanInputConfig[2]);
                            }
                            AppUtils.RegionItem regionItem = tunerManager
                                    .getCurrentRegion(ChannelScanActivity.this);
                            // Region standard 2 gets a fixed range command and skips the region
                            // lookup; every other standard goes through the region path below.
                            if (regionItem.tunerStandard == 2) {
                                ciplSession.sendCommand("startscan 14 69 6000000");
                            } else {
                                // A country code of -1 is resolved here: it is parsed from row 0,
                                // column 1 of the region table for this region id and stored on
                                // regionItem before the command is built.
                                if (regionItem.countryCode == -1) {
                                    ciplSession.showItem("country");
                                    DelimitedTable table = ciplSession.showTable(
                                            "region",
                                            Integer.toString(regionItem.regionId));
                                    if (null != table) {
                                        regionItem.countryCode = Integer.parseInt(table
                                                .getCell(0, 1));
                                    } else {
                                        Log.d(TAG, "Error get region info");
                                        // Leaves the case before scanState becomes 1 or the start
                                        // text is shown, so no scan starts and the screen keeps
                                        // its preparing text.
                                        break;
                                    }
                                }

                                String strRegionId = Integer
                                        .toString(regionItem.regionId);
                                String strCountryCode = Integer
                                        .toString(regionItem.countryCode);

                                // A tuner whose name ends with the file tuner name scans the
                                // test.ts file from the app path instead of a range; direct
                                // playback uses the configured range, and other setups scan by
                                // region id and country code, e.g. "startscan region 3 49" for
                                // region 3 and country 49.
                                if (DeviceConfig.getTunerName().endsWith(
                                        "Soldalio File Tuner")) {
                                    ciplSession.sendCommand("startscan file "
                                            + AppUtils.getFilePath("test.ts"));
                                } else if (DeviceConfig.isDirectPlayback()) {
                                    DeviceConfig.PlayDelayInfo playInfo = DeviceConfig
                                            .getScanRange();
                                    // With no configured range no command is sent, yet scanState
                                    // below still becomes 1.
                                    if (playInfo != null) {
                                        ciplSession.sendCommand("startscan " + playInfo.start + " "
                                                + playInfo.end + " " + playInfo.bandwidthKhz);
                                    }
                                } else {
                                    Log.i(TAG, "startscan region " + strRegionId
                                            + " " + strCountryCode);
                                    ciplSession.sendCommand("startscan region "
                                            + strRegionId + " " + strCountryCode);
                                }
                            }
                        }
                        // Reached after every start branch above except the region-lookup failure.
                        scanState = 1;
                        AppUtils.updateState(ChannelScanActivity.this,
                                false, 0, 0);

                        if (channelInfo != null) {
                            channelInfo.setText(AppUtils
                                    .getString(ChannelScanActivity.this,
                                            R.string.str_start_to_scan));
                        }
                    }
                    break;
                }

                case PMSG_SCAN_PROGRESS: {
                    Log.d(TAG, "PMSG_SCAN_PROGRESS");
                    // Any progress message marks the scan as running, whatever the state was.
                    scanState = 2;
                    // Keys must match those written in onScanUpdate.
                    int curPercent = msg.getData().getInt("curPercent");
                    int CurFrequencyHz = msg.getData().getInt("nCurFrequencyHz");
                    updateProgress(curPercent, CurFrequencyHz);
                }
                    break;
                case PMSG_SCAN_FINISH:
                    Log.d(TAG, "PMSG_SCAN_FINISH");
                    // onScanFinished sets state 3 before calling updateProgress, so this message
                    // leads to storing the scan and showing the result layout.
                    onScanFinished(SCAN_FINISH_NORMAL);
                    break;

                case PMSG_SCAN_SWITCH_TUNER: {
                    Log.i(TAG, "[PMSG_SCAN_SWITCH_TUNER] cdevice is "
                            + ciplSession.getIntProperty(CDEVICE_IDX_STR).intValue());

                    // Same mismatch test as in onCreate; when the type already fits the region,
                    // only the close and reopen steps below run.
                    int curTunerType = CiplContainer.getTunerType();
                    AppUtils.RegionItem regionItem = tunerManager
                            .getCurrentRegion(ChannelScanActivity.this);
                    // region tuner types 0..3 correspond to container tuner types 1, 2, 3, 0
                    if ((curTunerType == CiplContainer.TUNER_TYPE_DVBT && regionItem.tunerStandard != 0)
                            || (curTunerType == CiplContainer.TUNER_TYPE_ISDBT && regionItem.tunerStandard != 1)
                            || (curTunerType == CiplContainer.TUNER_TYPE_ATSC && regionItem.tunerStandard != 2)
                            || (curTunerType == CiplContainer.TUNER_TYPE_DVBT2 && regionItem.tunerStandard != 3)
                            || curTunerType == CiplContainer.TUNER_TYPE_UNDEFINE) {
                        // A standard outside 0..3 sets nothing, so an undefined container type
                        // stays undefined.
                        if (regionItem.tunerStandard == 0) {
                            CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_DVBT);
                        }
                        if (regionItem.tunerStandard == 1) {
                            CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_ISDBT);
                        }
                        if (regionItem.tunerStandard == 2) {
                            CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_ATSC);
                        }
                        if (regionItem.tunerStandard == 3) {
                            CiplContainer
                                    .setTunerType(CiplContainer.TUNER_TYPE_DVBT2);
                        }
                    }
                    // The session is closed here and reopened below on the device index looked up
                    // after the tuner type was set.
                    ciplSession.close();

                    int tunerIndex = CiplContainer.getDeviceIndex(
                            ChannelScanActivity.this, ciplManager);
                    // On -1 here or an open failure below, the case ends without queueing
                    // PMSG_START_SCAN, so the screen stays on the preparing text.
                    if (tunerIndex == -1) {
                        Log.e(TAG, "deviceIndex == -1");
                        break;
                    }

                    final CiplResult result = ciplSession.open("device",
                            String.valueOf(tunerIndex));
                    if (result.isFailure()) {
                        Log.e(TAG, "Cannot openSource: " + result.getLabel()
                                + ", source : " + "device");
                        break;
                    }

                    // Waits for the device source before the filter property and cache path that
                    // the scan uses are applied.
                    ciplSession.waitFor("device");
                    if (DeviceConfig.isServiceFilterEnabled()) {
                        ciplSession.setIntProperty("servicefilter", 1);
                    }
                    AppUtils.getInstance(ChannelScanActivity.this)
                            .reset();
                    ciplSession.setSysCachePath(tunerManager.getScanFilePath());
                    // A zero delay still puts the start behind messages already queued instead of
                    // running it inline.
                    scanHandler.sendEmptyMessageDelayed(PMSG_START_SCAN, 0);
                    break;
                }
                case PMSG_MANUAL_SCAN:
                    Log.i(TAG, "PMSG_MANUAL_SCAN");
                    startManualScan();
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Stops and stores any running scan, then closes the screen without opening the result screen.
     */
    public OnClickListener backListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            stopScan();
            finish();
        }
    };
    /**
     * onStopClicked ends in updateProgress with state 3, which stores the scan and shows the
     * result layout.
     */
    public OnClickListener stopListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onStopClicked();
        }
    };
    /**
     * Leaves for the player or main screen; this activity is not finished here.
     */
    public OnClickListener doneListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            openResultScreen();
        }
    };
    /**
     * Restores the scanning layout and queues a new scan; PMSG_START_SCAN sets scanState back to 1.
     */
    public OnClickListener rescanListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (channelInfo != null) {
                channelInfo.setText("");
            }
            // Runs before the start is handled; the queued PMSG_START_SCAN only runs after this
            // click handler returns.
            ciplContainer.restoreLivingTuner("ChannelScanActivity-onClickRescanBtn");
            if (null != scanHandler) {
                scanHandler.sendEmptyMessage(PMSG_START_SCAN);
            }

            if(null != scanProgress) {
                scanProgress.setProgress(0);
                scanProgress.setVisibility(View.VISIBLE);
                View progressContainer = ChannelScanActivity.this.findViewById(R.id.scan_progress_container);
                if(progressContainer != null)
                    progressContainer.setVisibility(View.VISIBLE);
            }

            LinearLayout signalCheckInfo = (LinearLayout) ChannelScanActivity.this
                    .findViewById(R.id.llSignalCheckInfo);
            // Hides the no-signal hint that updateProgress may have shown after a scan that found
            // no services.
            signalCheckInfo.setVisibility(View.GONE);

            if (null != statusText) {
                statusText.setVisibility(View.VISIBLE);
            }

            if (null != scanButtonsLayout) {
                scanButtonsLayout.setVisibility(View.VISIBLE);
            }

            if (null != resultLayout) {
                resultLayout.setVisibility(View.GONE);
            }

            if (null != doneButtonsLayout) {
                doneButtonsLayout.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Registered in onCreate for screen on and off plus the two app broadcasts, unregistered in
     * onDestroy; it logs each action received.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "[ChannelScanActivity] receive action:" + action
                    + " context:" + context);
            if (action.equals(Intent.ACTION_SCREEN_ON)
                    || action.equals("com.soldalio.resumefrombackground")) {
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            } else if (action.equals("com.soldalio.enterbackground")) {
            }
        }
    };

    /**
     * Does nothing unless isManualScan is set. When the frontend string maps to a tuner type other
     * than the current one, it sets that type, closes and reopens the session on the matching
     * device, waits for it and applies the service filter, returning without a start on any
     * failure. Otherwise, or after a good reopen, it queues PMSG_START_SCAN, which builds the
     * manual command from manualParams.
     */
    private void startManualScan() {
        Log.i(TAG, "doManualScan");
        if (!isManualScan) {
            return;
        }
        int curTunerType = ciplContainer.getTunerTypeByString(manualParams.frontend);
        int oldTunerType = CiplContainer.getTunerType();
        if (curTunerType != oldTunerType) {
            CiplContainer.setTunerType(curTunerType);
            ciplSession.close();
            int tunerIndex = CiplContainer.getDeviceIndex(ChannelScanActivity.this,
                    ciplManager);
            if (tunerIndex == -1) {
                Log.e(TAG, "[ManualScan] deviceIndex == -1");
                return;
            }

            final CiplResult result = ciplSession.open("device",
                    String.valueOf(tunerIndex));
            if (result.isFailure()) {
                Log.e(TAG, "[ManualScan] Cannot openSource: " + result.getLabel()
                        + ", source : " + "device");
                return;
            }

            ciplSession.waitFor("device");
            if (DeviceConfig.isServiceFilterEnabled()) {
                ciplSession.setIntProperty("servicefilter", 1);
            }
        }
        scanHandler.sendEmptyMessageDelayed(PMSG_START_SCAN, 0);
    }

    /**
     * Sets state 3 first so the updateProgress call takes the result branch.
     */
    private void onScanFinished(int finishType) {
        scanState = 3;
        if (null != stopBtn) {
            stopBtn.setEnabled(true);
        }

        // The bar's maximum, 100 from bindViews, fills it; without a bar, 0 is passed and the bar
        // step is skipped anyway.
        int curPercent = scanProgress != null ? scanProgress.getMax() : 0;
        updateProgress(curPercent, 0);

        switch (finishType) {
            case SCAN_FINISH_NORMAL:
                Log.d(TAG, "======== finish normal =======");
                break;
            case SCAN_FINISH_STOP:
                Log.d(TAG, "======== finish stop =======");
                break;
            default:
                break;
        }
    }

    private void prepareWindow() {
    }

    /**
     * Looks up the views of scan_start_ex; each listener is attached only when its view exists,
     * and the bar gets a maximum of 100 so reported percents map onto it directly.
     */
    private void bindViews() {
        backBtn = (RelativeLayout) this.findViewById(R.id.back_btn);
        stopBtn = (RelativeLayout) this.findViewById(R.id.stop_btn);
        rescanBtn = (RelativeLayout) this.findViewById(R.id.scan_rep_btn);
        doneBtn = (RelativeLayout) this.findViewById(R.id.done_btn);

        resultLayout = (LinearLayout) this.findViewById(R.id.layout3);
        scanButtonsLayout = (LinearLayout) this.findViewById(R.id.btn_layout1);
        doneButtonsLayout = (LinearLayout) this.findViewById(R.id.btn_layout2);

        scanProgress = (ProgressBar) this.findViewById(R.id.scan_progress);
        channelInfo = (TextView) this.findViewById(R.id.channel_info);
        statusText = (TextView) this.findViewById(R.id.text15);

        if (null != backBtn) {
            backBtn.setOnClickListener(backListener);
        }
        if (null != stopBtn) {
            stopBtn.setOnClickListener(stopListener);
        }
        if (null != rescanBtn) {
            rescanBtn.setOnClickListener(rescanListener);
        }
        if (null != doneBtn) {
            doneBtn.setOnClickListener(doneListener);
        }

        if (null != scanProgress) {
            scanProgress.setMax(100);
            // Not focusable, so key navigation skips the bar and moves between the buttons.
            scanProgress.setFocusable(false);
        }
    }

    private void openResultScreen() {
        if (ciplContainer != null) {
            CiplContainer.SessionItem item = ciplContainer
                    .getSession(CiplContainer.mDefSessionStr);
            item.setScanListener(null);
        }
        // Direct playback opens PlaybackActivity live at service position 1; other setups bring an
        // existing MainActivity forward instead of stacking a new one.
        // FLAG_ACTIVITY_NO_USER_ACTION keeps onUserLeaveHint from firing on this screen.
        if (DeviceConfig.isDirectPlayback()) {
            Intent intent = new Intent();
            intent.putExtra("isLive", true);
            intent.putExtra("servicePosition", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.setClass(this, PlaybackActivity.class);
            this.startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setClass(this, MainActivity.class);
            this.startActivity(intent);
        }
    }

    /**
     * State 2 shows the frequency being scanned and records it, state 3 stores the scan and
     * switches to the result layout, and other states only touch the bar.
     */
    private void updateProgress(int curPercent, int CurFrequencyHz) {
        if (null != scanProgress) {
            // A percent of 0 or less keeps the bar where it is, so updateProgress(0, 0) from
            // onStopClicked leaves the bar unchanged.
            int position = (curPercent > 0) ? curPercent : scanProgress
                    .getProgress();
            scanProgress.setProgress(position);
            Log.d(TAG, "Scan Progress position : " + position);
        }

        // Example: a reported 474000 becomes 474.0, shown below with the MHz suffix.
        double curFrequencyMHz = CurFrequencyHz / 1000.0;

        if (scanState == 2) {
            AppUtils.RegionItem regionItem = tunerManager
                    .getCurrentRegion(ChannelScanActivity.this);
            if (foundFrequencies != null) {
                String FrequencyItem = String.valueOf(CurFrequencyHz);
                int item = 0;

                // Linear search; item ends equal to the size only when no entry matched, and only
                // then is the frequency added, so each value is stored once.
                for (item = 0; item < foundFrequencies.size(); item++) {
                    if (foundFrequencies.get(item).equals(FrequencyItem)) {
                        break;
                    }
                }

                if (item == foundFrequencies.size()) {
                    foundFrequencies.add(FrequencyItem);
                }
                // For standard 2 the reported value is logged and shown without conversion; other
                // standards show the divided value.
                if (regionItem.tunerStandard == 2) {
                    Log.d(TAG, "Channel No: " + CurFrequencyHz);
                } else {
                    Log.d(TAG, "freqHz : " + CurFrequencyHz);
                }
            }

            if (channelInfo != null) {
                if (regionItem.tunerStandard == 2) {
                    channelInfo.setText(AppUtils.getString(ChannelScanActivity.this,
                            R.string.str_scanning) + " " + CurFrequencyHz);
                } else {
                    channelInfo.setText(AppUtils.getString(ChannelScanActivity.this,
                            R.string.str_scanning) + " " + curFrequencyMHz + "MHz");
                }
            }
        } else if (scanState == 3) {
            // Stores first, then reads nservice for the count shown.
            storeScanResult();
            int service_count = 0;
            if (foundFrequencies != null) {
                foundFrequencies.clear();
            }
            service_count = ciplSession.getIntProperty("nservice");
            if (null != scanProgress) {
                scanProgress.setVisibility(View.GONE);
                View progressContainer = ChannelScanActivity.this.findViewById(R.id.scan_progress_container);
                if(progressContainer != null)
                    progressContainer.setVisibility(View.GONE);
            }

            if (null != statusText) {
                statusText.setVisibility(View.GONE);
            }

            if (null != scanButtonsLayout) {
                scanButtonsLayout.setVisibility(View.GONE);
            }

            if (null != resultLayout) {
                resultLayout.setVisibility(View.VISIBLE);
            }

            if (null != doneButtonsLayout) {
                doneButtonsLayout.setVisibility(View.VISIBLE);
            }

            String total = null;
            // One customer string value puts the count on its own line above the found label; any
            // other value builds one line of found label, count and channels label.
            if(AppUtils.getString(this, R.string.str_customer).equals("i-mobile")) {
                total = service_count + "\n" + AppUtils.getString(this, R.string.str_channels_found);
            } else {
                total = AppUtils.getString(this, R.string.str_found) + " "
                        + service_count + " " + AppUtils.getString(this, R.string.str_channels);
            }

            Log.d(TAG, total);
            if (channelInfo != null)
                channelInfo.setText(total);
            // The signal-check hint appears only when nothing was found and neither signal option
            // is disabled in DeviceConfig.
            if (service_count == 0
                    && !DeviceConfig.isSignalCheckDisabled()
                    && !DeviceConfig.isSignalInfoDisabled()) {
                LinearLayout signalCheckInfo = (LinearLayout) ChannelScanActivity.this
                        .findViewById(R.id.llSignalCheckInfo);
                signalCheckInfo.setVisibility(View.VISIBLE);
            }

            // Direct playback skips the Done button and moves on at once.
            if (DeviceConfig.isDirectPlayback()) {
                openResultScreen();
                return;
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        localIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        localIntentFilter.addAction("com.soldalio.enterbackground");
        localIntentFilter.addAction("com.soldalio.resumefrombackground");
        // Registered before the memory check, so onDestroy, which follows the early finish, has a
        // registered receiver to remove.
        registerReceiver(screenReceiver, localIntentFilter);
        if (checkMemoryLost()) {
            Log.d(TAG, "=========================onCreate!, memory is lost, exit this activity");
            finish();
            return;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to come before setContentView; Android throws if content was
        // already added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        prepareWindow();

        setContentView(R.layout.scan_start_ex);
        bindViews();

        if (channelInfo != null)
            channelInfo.setText(AppUtils.getString(ChannelScanActivity.this,
                    R.string.str_prepare_to_scan));

        // check whether a manual scan was requested
        Intent i = getIntent();
        // Launch extras: isManualScan plus the string extras frequency, bandWidth and frontend;
        // without the flag the region-driven automatic scan runs.
        isManualScan = i.getBooleanExtra("isManualScan", false);
        if (isManualScan) {
            manualParams.frequency = i.getStringExtra("frequency");
            manualParams.bandWidth = i.getStringExtra("bandWidth");
            manualParams.frontend = i.getStringExtra("frontend");
            Log.i(TAG, "enter manual scan ==========> ");
            Log.i(TAG, "frequency: " + manualParams.frequency);
            Log.i(TAG, "bandWidth: " + manualParams.bandWidth);
            Log.i(TAG, "frontend: " + manualParams.frontend);
            if (null != scanHandler) {
                scanHandler.sendEmptyMessageDelayed(PMSG_MANUAL_SCAN, 0);
            }
        } else {
            // tuner type changed
            int curTunerType = CiplContainer.getTunerType();
            AppUtils.RegionItem regionItem = tunerManager.getCurrentRegion(ChannelScanActivity.this);
            // Same mapping test as PMSG_SCAN_SWITCH_TUNER: a mismatch or undefined type reopens
            // the device first, otherwise the scan starts on the session as it is.
            if ((curTunerType == CiplContainer.TUNER_TYPE_DVBT && regionItem.tunerStandard != 0)
                    || (curTunerType == CiplContainer.TUNER_TYPE_ISDBT && regionItem.tunerStandard != 1)
                    || (curTunerType == CiplContainer.TUNER_TYPE_ATSC && regionItem.tunerStandard != 2)
                    || (curTunerType == CiplContainer.TUNER_TYPE_DVBT2 && regionItem.tunerStandard != 3)
                    || curTunerType == CiplContainer.TUNER_TYPE_UNDEFINE) {
                if (null != scanHandler) {
                    scanHandler.sendEmptyMessageDelayed(PMSG_SCAN_SWITCH_TUNER, 0);
                }
            } else {
                if (null != scanHandler) {
                    scanHandler.sendEmptyMessageDelayed(PMSG_START_SCAN, 0);
                }
            }
        }
    }

    /**
     * Does nothing without a session. The cache path is set again before storeScan; the service
     * list is refreshed, the event sent and the count saved only when storeScan returns CI_SOK,
     * but the scan is marked finished in either case.
     */
    private void storeScanResult() {
        if (ciplSession != null) {

            ciplSession.setSysCachePath(tunerManager.getScanFilePath());

            final CiplResult rs = ciplSession.storeScan();
            if (CiplResult.CI_SOK == rs) {
                int service_count = ciplSession.getIntProperty("nservice");
                tunerManager.refreshServiceData();
                tunerManager.notifyEvent(104);
                AppUtils.saveServiceCount(this, service_count);
            }
            tunerManager.setScanFinished(true);
        }
    }

    /**
     * Used by the Back button and key: stops only a started or running scan (states 1 or 2,
     * PMSG_SCAN_PROGRESS being 2), drops queued progress so it can't set state 2 again, then
     * stores whatever was scanned. Unlike onStopClicked it does not switch to the result layout.
     */
    void stopScan() {
        if (scanState == 1 || PMSG_SCAN_PROGRESS == scanState) {
            if (ciplSession != null) {
                ciplSession.stopScan();
            }
            scanState = 3;
        }
        if (scanHandler != null && scanHandler.hasMessages(PMSG_SCAN_PROGRESS)) {
            scanHandler.removeMessages(PMSG_SCAN_PROGRESS);
        }
        storeScanResult();
    }

    public void onDestroy() {
        // Removes the receiver registered at the start of onCreate.
        unregisterReceiver(screenReceiver);
        // Left by Back without the result screen: later scan callbacks no longer reach this one.
        CiplContainer.SessionItem item = ciplContainer
                .getSession(CiplContainer.mDefSessionStr);
        // Clears only while this instance is still the listener, so another screen that registered
        // itself keeps its callbacks.
        if (item != null && item.scanListener == this) {
            item.setScanListener(null);
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press stops and stores; repeats skip this, and super still handles the
        // key, which closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            stopScan();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Same steps as stopScan except that queued progress messages stay queued.
     */
    public void stopAndStoreScan() {
        if (scanState == 1 || PMSG_SCAN_PROGRESS == scanState) {
            if (ciplSession != null) {
                ciplSession.stopScan();
            }
            scanState = 3;
        }
        storeScanResult();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (checkMemoryLost()) {
            return;
        }
        // The scan buttons are visible only on the scanning layout, since the result branch hides
        // them, so leaving mid-scan acts like Stop and stores the result.
        int visible = scanButtonsLayout.getVisibility();
        Log.i(TAG, "mBtn_layout1 Visibility is " + visible);
        if (visible == View.VISIBLE) {
            onStopClicked();
        }
        wakeLockUtil.releaseWakeLock();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!checkMemoryLost()) {
            // Paired with onPause: the wake lock is taken each time the screen returns to the
            // front.
            ciplContainer.restoreLivingTuner("ChannelScanActivity-onResume");
            wakeLockUtil.acquireWakeLock(this);
        }
    }

    /**
     * Posts to scanHandler instead of touching views; isTuned is not used.
     */
    @Override
    public void onScanUpdate(boolean m_isFinished, final int curProgress,
            int curFreqHz, boolean isTuned) {
        // A finished report ignores the progress and frequency values.
        if (m_isFinished) {
            scanHandler.sendEmptyMessage(PMSG_SCAN_FINISH);
        } else {
            // obtainMessage takes a pooled Message already targeted at scanHandler; the Bundle
            // carries both ints under the keys read in PMSG_SCAN_PROGRESS.
            Message msg = scanHandler.obtainMessage();
            msg.what = PMSG_SCAN_PROGRESS;
            Bundle data = new Bundle();
            data.putInt("curPercent", curProgress);
            data.putInt("nCurFrequencyHz", curFreqHz);
            msg.setData(data);
            scanHandler.sendMessage(msg);
        }
    }

    /**
     * Stops the session only in states 1 and 2 and clears queued progress, then forces state 3 so
     * updateProgress(0, 0) stores the scan and shows the result layout even when no scan was
     * running.
     */
    public void onStopClicked() {
        Log.i(TAG, "click stop button, mScanState is " + scanState
                + ", mCiplSession is " + ciplSession);
        if (scanState == 1 || PMSG_SCAN_PROGRESS == scanState) {
            if (ciplSession != null) {
                ciplSession.stopScan();
            }
            scanState = 0;
        }

        if (scanHandler != null && scanHandler.hasMessages(PMSG_SCAN_PROGRESS)) {
            scanHandler.removeMessages(PMSG_SCAN_PROGRESS);
        }
        scanState = 3;
        updateProgress(0, 0);
    }

    @Override
    protected void onUserLeaveHint() {
        Log.d(TAG, "=========================onUserLeaveHint!");
    }

    /**
     * Holder for the manual scan extras; the fields stay empty strings until onCreate copies the
     * intent values.
     */
    public static class ManualScanParams {
        String frequency = "";
        String bandWidth = "";
        String frontend = "";
    }
}
