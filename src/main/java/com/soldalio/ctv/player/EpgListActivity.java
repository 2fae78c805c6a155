/*
 * Shows a one-day electronic program guide as a grid: a channel column on the left, a half-hour
 * time bar on top and, to the right, one row of event cells per channel laid out by start and end
 * time. onResume posts PMSG_UI_INIT, which starts EpgRefreshTask; that task queries every
 * channel's events for the viewed day off the main thread and hands them back, and
 * PMSG_REFRESH_EPG then rebuilds the channel column and the grid. When the tuner reports that an
 * EPG scan is needed, PMSG_EPG_UPDATE_STEPS tunes to one channel per unscanned frequency, one
 * interval apart, while a one-second timer drives a progress bar until isScanFinished. Timer
 * threads and player callbacks only post messages or runnables to uiHandler, so views and the
 * shared selection, calendar and list fields are changed on the thread that created the handler.
 */
package com.soldalio.ctv.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldalio.cipl.DelimitedTable;
import com.soldalio.ctv.mtkst2player.R;
import com.soldalio.ctv.player.AppUtils.ChannelInfo;
import com.soldalio.ctv.player.AppUtils.EventInfo;
import com.soldalio.ctv.player.CiplContainer.SessionItem.ProgramUpdateListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * EPG
 */
@SuppressLint("ResourceAsColor")
public class EpgListActivity extends BaseActivity {

    /**
     * Message codes handled by uiHandler; each case in handleMessage is keyed by one of these
     * values.
     */
    private static final String TAG = "EpgListActivity";
    private static final int PMSG_UI_INIT = 0x01;
    private static final int PMSG_UPDATE_TIMELINE = 0x02;
    private static final int PMSG_REFRESH_EPG = 0x03;
    private static final int PMSG_EPG_UPDATE_STEPS = 0x04;
    private static final int PMSG_EPG_UPDATE_PROGRESS = 0x05;
    private static final int PMSG_EPG_UPDATE_CHANNEL = 0x06;
    private static final int PMSG_SERVICE_INFO_UPDATED = 0x07;
    private static final int PMSG_AUTO_SCROLL = 0x08;

    /**
     * True from the moment startEpgLoad executes a task until endEpgLoad runs, either from
     * PMSG_REFRESH_EPG or when the task finishes while the activity is not resumed.
     */
    private boolean refreshing = false;

    private Toast toast = null;

    private final int cellWidth = 600;

    private RelativeLayout rootLayout = null;

    private TextView spareTextView = null;
    private TextView progressPercentText = null;

    private ObservableHorizontalScrollView timeScrollView = null;
    private ObservableScrollView channelScrollView = null;
    private ObservableScrollView eventListScrollView = null;
    private ObservableHorizontalScrollView eventHScrollView = null;
    private ImageView timelineMarker = null;
    private TextView eventDetailView = null;

    private ImageButton returnButton = null;
    private ImageButton previousDayButton = null;
    private ImageButton nextDayButton = null;
    private TextView dateLabel = null;

    private RelativeLayout eventContainer = null;
    private LinearLayout channelContainer = null;
    /**
     * One row per entry of eventLists, so a row index is also the id given to the matching channel
     * TextView in layoutChannelList; click handlers use this to highlight the pair together.
     */
    private RelativeLayout[] channelRows;

    /**
     * The day being viewed. It is moved by the day buttons and reset to the stream's day by
     * onStreamTimeGet; only its date fields matter to the queries and the date label.
     */
    private GregorianCalendar currentCalendar = new GregorianCalendar();
    /**
     * Day of the broadcast stream time. The date label is drawn in blue when currentCalendar falls
     * on this day and in white otherwise. It must be set before buildLayout, which compares
     * against it.
     */
    private GregorianCalendar streamCalendar = null;

    // index in channelList
    private int selectedChannelIndex = -1;
    /**
     * Id of the highlighted event cell. Event ids start above 100, so the initial 0 matches no
     * cell in eventContainer.
     */
    private int selectedEventId = 0;
    private int screenHeight = 0;
    private int screenWidth = 0;
    /**
     * Position in channelList where frequency stepping resumes; PMSG_UI_INIT resets it to 0 and
     * PMSG_EPG_UPDATE_STEPS advances it.
     */
    private int stepIndex = -1;
    private Timer progressTimer = null;
    private Timer timelineTimer = null;
    private boolean hasResult = false;
    private RelativeLayout progressLayout = null;
    private ProgressBar loadingIndicator = null;
    private ProgressBar progressBar = null;

    Timer refreshTimer = null;

    /**
     * Seconds spent on each frequency while stepping, and also the number of progress ticks
     * counted per frequency. onCreate lowers it to 15 for tuner types other than DVB-T2.
     */
    private int refreshIntervalSec = 60;
    private WakeLockUtil wakeLockUtil = new WakeLockUtil();

    /**
     * Elapsed scan seconds, shared by every instance because it is static. The start value of
     * 65536 makes isScanFinished true unless the tick total is larger, so no progress shows until
     * PMSG_UI_INIT finds that a scan is needed and replaces the value.
     */
    private static int sProgressTicks = 0x10000;

    private TextView loadingLabel;

    private String nowPlayingText;

    /**
     * Horizontal scrolling of the time bar is mirrored onto the event grid, and
     * eventHScrollListener mirrors it back, so the time labels stay above the cells they describe.
     */
    private ObservableHorizontalScrollView.HorizontalScrollListener timeScrollListener =
            new ObservableHorizontalScrollView.HorizontalScrollListener() {
                @Override
                public void onScrolled(int x, int y, int oldX, int oldY) {
                    if (null != eventHScrollView) {
                        eventHScrollView.scrollTo(x, y);
                    }
                }
            };

    private ObservableHorizontalScrollView.HorizontalScrollListener eventHScrollListener =
            new ObservableHorizontalScrollView.HorizontalScrollListener() {
                @Override
                public void onScrolled(int x, int y, int oldX, int oldY) {
                    if (null != timeScrollView) {
                        timeScrollView.scrollTo(x, y);
                    }
                }
            };

    /**
     * Vertical scrolling of the channel column is mirrored onto the event list, and
     * eventScrollListener does the reverse, so each channel name stays level with its row.
     */
    private ObservableScrollView.VerticalScrollListener channelScrollListener =
            new ObservableScrollView.VerticalScrollListener() {
                @Override
                public void onScrolled(int x, int y, int oldX, int oldY) {
                    if (null != eventListScrollView) {
                        eventListScrollView.scrollTo(x, y);
                    }
                }
            };

    private ObservableScrollView.VerticalScrollListener eventScrollListener =
            new ObservableScrollView.VerticalScrollListener() {
                @Override
                public void onScrolled(int x, int y, int oldX, int oldY) {
                    if (null != channelScrollView) {
                        channelScrollView.scrollTo(x, y);
                    }
                }
            };

    /**
     * Channels as last fetched from the tuner manager; rebuilt by startEpgLoad and PMSG_UI_INIT
     * and read by the step loop, the tick total and layoutChannelList.
     */
    private ArrayList<ChannelInfo> channelList = null;

    // events per channel, aligned with channelList
    private ArrayList<ArrayList<EventInfo>> eventLists = null;

    /**
     * Cached result of getScanTickTotal; -1 means it has to be recomputed from channelList.
     */
    private int cachedScanTickTotal = -1;

    /**
     * Frequency of the channel most recently examined by the step loop. Before a later channel is
     * examined it is passed to removeFrequency. onPause empties it so the next pass starts without
     * one.
     */
    private String lastFrequency = "";

    /*
     * This class is utilized to update the state of UI.
     */
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every case runs on the handler's thread, so the timers and listeners that post these
            // codes never touch views directly.
            switch (msg.what) {
                case PMSG_UI_INIT:
                    Log.d(TAG, "---------------------------------PMSG_UI_INIT");
                    startEpgLoad();

                    // Reads the now-playing text once and keeps it; layoutEventGrid auto-selects
                    // the first event only when this text is empty.
                    nowPlayingText = getNowPlayingText();
                    eventDetailView.setText(nowPlayingText);
                    // Fetched again after startEpgLoad so selectedChannelIndex is an index into
                    // the same list the step loop walks.
                    channelList = tunerManager.getChannels(104);
                    selectedChannelIndex = findCurrentChannelIndex(channelList);
                    if (tunerManager.isEpgScanNeeded()) {
                        // Progress resumes from the time already spent on scanned frequencies.
                        // Resetting cachedScanTickTotal makes the total be recomputed from the new
                        // channel list.
                        sProgressTicks = getPassedTime();
                        cachedScanTickTotal = -1;
                        stepIndex = 0;
                        progressLayout.setVisibility(View.VISIBLE);
                        // The progress timer starts at once and posts a tick every 1000 ms; it is
                        // created only when none is running and is cancelled when the scan
                        // finishes or the activity pauses.
                        if (progressTimer == null) {
                            progressTimer = new Timer();
                            progressTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    uiHandler.sendEmptyMessage(PMSG_EPG_UPDATE_PROGRESS);
                                }
                            }, 0, 1000);
                        }
                        // Starts the step loop at the first channel; each pass either tunes to an
                        // unscanned frequency and reschedules itself or walks past the end and
                        // stops.
                        uiHandler.sendEmptyMessage(PMSG_EPG_UPDATE_STEPS);
                    } else {
                        // Puts the tick count back to the start value, so isScanFinished reports a
                        // finished scan for any total up to 65536.
                        sProgressTicks = 0xffff + 1;
                    }

                    break;

                case PMSG_UPDATE_TIMELINE:
                    // move the timeline marker to the current time

                    if (timelineMarker == null || eventContainer == null) {
                        break;
                    }

                    // Uses stream time when it parses and falls back to the device clock, so the
                    // marker still moves when no stream time is available.
                    Date date = tunerManager.parseDate(ciplContainer.getStreamTime());
                    if (date == null) {
                        date = new Date();
                    }

                    int hourInMin = date.getHours() * 60;
                    int minActual = date.getMinutes() + hourInMin;
                    int minBase = 30;
                    int nWidth = 246;
                    // Converts minutes since midnight into pixels at 246 px per 30 minutes. For
                    // 20:15, 1215 minutes give 1215 * 246 / 30 = 9963.
                    int l = minActual * nWidth / minBase;

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    timelineMarker.setBackgroundResource(R.drawable.timeline);
                    int width = timelineMarker.getMeasuredWidth();
                    params.topMargin = 0;
                    // Subtracting half the measured marker width centres the marker image on the
                    // time's x position.
                    params.leftMargin = l - width / 2 + 1;
                    // The marker is stretched to the measured height of all rows, so it crosses
                    // the whole grid.
                    params.height = eventContainer.getMeasuredHeight();
                    eventContainer.updateViewLayout(timelineMarker, params);

                    break;
                case PMSG_REFRESH_EPG:
                    Log.d(TAG, "---------------------------------PMSG_REFRESH_EPG");
                    // Ends the load before the rebuild, so the spinner is hidden and a new load
                    // can start once the grid is drawn.
                    endEpgLoad();
                    refreshEpg();
                    break;
                case PMSG_AUTO_SCROLL:
                    Date d = tunerManager.parseDate(ciplContainer.getStreamTime());
                    if (d == null) {
                        d = new Date();
                    }

                    int hInMin = d.getHours() * 60;
                    int mActual = d.getMinutes() + hInMin;
                    int mBase = 1440;
                    int wth = eventContainer.getMeasuredWidth();
                    // First maps the day fraction onto the container width; the scroll range is
                    // applied a few lines below.
                    int scrollX = mActual * wth / mBase;
                    int maxScrollX = eventContainer.getMeasuredWidth()
                            - eventHScrollView.getWidth();
                    int containerWidth = eventContainer.getMeasuredWidth();
                    // An unmeasured container reports 0, which would make the division below fail;
                    // 11685 is the width layoutEventGrid gives every row.
                    if (containerWidth == 0) {
                        containerWidth = 11685;
                    }

                    Log.d(TAG,
                            "mEvtlstmainLayout.getMeasuredWidth()=" + eventContainer.getMeasuredWidth()
                                    + "mEvtHscrView.getWidth()="
                                    + eventHScrollView.getWidth());

                    // Scales the position into the scroll range so 00:00 scrolls to 0 and the end
                    // of the day to the far right. At 12:00 with an 11685 px container and a 1500
                    // px view: 720 * 11685 / 1440 = 5842, then 5842 * 10185 / 11685 = 5092.
                    scrollX = (scrollX * maxScrollX) / containerWidth;

                    eventHScrollView.scrollTo(scrollX, 0);
                    // Both scroll views are moved so the time bar and the grid stay aligned even
                    // before any listener fires.
                    timeScrollView.scrollTo(scrollX, 0);
                    break;
                case PMSG_EPG_UPDATE_STEPS:
                    Log.d(TAG, "---------------------------------PMSG_EPG_UPDATE_STEPS");
                    // Resumes at stepIndex. A break inside the loop skips the increment, so the
                    // next pass re-checks the same channel and moves on only once its frequency
                    // counts as scanned.
                    for (; stepIndex < channelList.size(); stepIndex++) {
                        ChannelInfo chInfo = channelList.get(stepIndex);
                        // Before a later channel is examined, the frequency remembered from the
                        // previous one is passed to removeFrequency.
                        if (!lastFrequency.equalsIgnoreCase("")) {
                            tunerManager.removeFrequency(lastFrequency);
                        }
                        lastFrequency = chInfo.frequency;
                        // Channels sharing an already scanned frequency are skipped, so at most
                        // one tune per distinct frequency happens per pass.
                        if (!tunerManager.isFrequencyScanned(chInfo.frequency)) {
                            // A pending channel refresh is dropped before tuning, because tuning
                            // to a new service makes the earlier update moot.
                            if (uiHandler.hasMessages(PMSG_EPG_UPDATE_CHANNEL)) {
                                uiHandler.removeMessages(PMSG_EPG_UPDATE_CHANNEL);
                            }
                            ciplSession.select("service", chInfo.id);
                            Log.i(TAG, "select service: " + chInfo.id + "(freq: " + chInfo.frequency + ")");
                            // Comes back after refreshIntervalSec seconds, the time allowed to
                            // collect EPG data on this frequency; 60 s means 60000 ms.
                            uiHandler.sendEmptyMessageDelayed(PMSG_EPG_UPDATE_STEPS, refreshIntervalSec * 1000);
                            break;
                        }
                    }
                    break;
                case PMSG_EPG_UPDATE_PROGRESS:
                    // Each tick stands for one second of scanning, matching one interval second
                    // per frequency in getScanTickTotal.
                    sProgressTicks++;
                    // A total of 0 would divide by zero, so the percentage is skipped and only the
                    // label is hidden.
                    if (getScanTickTotal() == 0) {
                        loadingLabel.setVisibility(View.INVISIBLE);
                    } else {
                        // With 5 distinct frequencies and a 60 s interval the total is 300, so
                        // tick 150 shows 150 * 100 / 300 = 50%.
                        progressPercentText.setText(sProgressTicks * 100
                                / getScanTickTotal() + "%");

                        progressBar.setProgress(sProgressTicks * 100
                                / getScanTickTotal());
                    }
                    // Once the ticks reach the total, the progress UI is hidden, the timer stopped
                    // and the tuner manager told that no further scan is needed.
                    if (isScanFinished()) {
                        loadingLabel.setVisibility(View.INVISIBLE);
                        progressLayout.setVisibility(View.INVISIBLE);
                        if (progressTimer != null) {
                            progressTimer.cancel();
                            progressTimer = null;
                        }
                        tunerManager.setEpgScanNeeded(false);
                    }
                    break;
                case PMSG_EPG_UPDATE_CHANNEL:
                    // Reached 10 s after the last program update while the scan runs; replaces the
                    // stored channels with a fresh list and reloads the grid.
                    tunerManager.replaceChannels(tunerManager.getChannels(104));

                    startEpgLoad();
                    break;
                case PMSG_SERVICE_INFO_UPDATED:
                    Log.d(TAG, "EPGActivity:" + "PGD_ServiceInfoUpdated");
                    // Stores the scan result in the tuner manager's scan path each time service
                    // info changes; onPause does the same.
                    ciplSession.setSysCachePath(tunerManager.getScanFilePath());
                    ciplSession.storeScan();
                    break;
            }
        }
    };

    /**
     * Cancels any running task and clears the loading flags. The progress area is hidden only when
     * the scan has finished, so an ongoing scan keeps its bar visible across reloads.
     */
    private void endEpgLoad() {
        Log.i(TAG, "endGetEPG");
        if (refreshTask != null) {
            refreshTask.cancelLoad();
            Log.i(TAG, "endGetEPG --- after canceled");
        }
        refreshTask = null;
        refreshing = false;
        if (isScanFinished()) {
            progressLayout.setVisibility(View.INVISIBLE);
        }
        loadingIndicator.setVisibility(View.INVISIBLE);
        Log.i(TAG, "endGetEPG --- leave");
    }

    /**
     * The channel column is built first because the grid's click handlers look up views inside
     * channelContainer.
     */
    private void refreshEpg() {
        layoutChannelList();
        Log.i(TAG, "refreshEPG--layoutEvtlistEx-------------------->1");

        layoutEventGrid();
        Log.i(TAG, "refreshEPG--layoutEvtlistEx-------------------->2");
    }

    /**
     * Builds a fresh column on every call, replacing whatever the scroll view held before.
     */
    private void layoutChannelList() {
        channelContainer = new LinearLayout(this);
        channelContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams channelContainerLayoutParams = null;
        channelContainerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        channelScrollView.removeAllViews();
        channelScrollView.addView(channelContainer, channelContainerLayoutParams);

        // A null list is turned into an empty one, so the loop below draws an empty column instead
        // of failing.
        if (channelList == null) {
            channelList = new ArrayList<ChannelInfo>();
        }

        for (int i = 0; i < channelList.size(); i++) {
            ChannelInfo channelInfo = channelList.get(i);
            // A null entry gets no view, so no TextView carries that index as its id.
            if (null == channelInfo) {
                continue;
            }
            // Set the position of layout.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            int nheightNormal = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            int nheightSelect = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 52, getResources().getDisplayMetrics());

            TextView channelTextView = new TextView(this);
            // The view id is the list index, which lets selectedChannelIndex and an event's
            // layoutIndex find this view with findViewById.
            channelTextView.setId(i);
            // The selected channel is drawn in blue and 2 dp taller than the others, matching the
            // row heights in layoutEventGrid.
            if (i == selectedChannelIndex) {
                channelTextView.setBackgroundColor(Color.parseColor("#2c87e1"));
                params.height = nheightSelect;
            } else {
                channelTextView.setBackgroundResource(R.drawable.env_bg);
                params.height = nheightNormal;
            }
            channelTextView.setTextColor(Color.WHITE);
            channelTextView.setPadding(20, 0, 0, 0);
            channelTextView.setGravity(Gravity.CENTER_VERTICAL);
            channelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            channelTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            // On a click the highlight moves from the previous channel and its grid row to this
            // one; only backgrounds change, row heights stay as laid out.
            channelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Change background selection status.
                    if (selectedChannelIndex >= 0) {
                        View preSelectedView = channelContainer
                                .findViewById(selectedChannelIndex);
                        if (preSelectedView != null) {

                            preSelectedView.setBackgroundResource(R.drawable.env_bg);
                        }
                        // The row array can be shorter than the channel list, so each access is
                        // bounds-checked.
                        if (channelRows != null && (selectedChannelIndex < channelRows.length)) {
                            channelRows[selectedChannelIndex].setBackgroundResource(R.drawable.env_bg);
                        }
                    }

                    v.setBackgroundColor(Color.parseColor("#2c87e1"));

                    selectedChannelIndex = v.getId();
                    if (channelRows != null && (selectedChannelIndex >= 0) && (selectedChannelIndex < channelRows.length)) {
                        channelRows[selectedChannelIndex].setBackgroundColor(Color
                                .parseColor("#2c87e1"));
                    }
                }
            });

            channelTextView.setText(new String(channelInfo.name));

            channelContainer.addView(channelTextView, params);
        }
    }

    /**
     * Returns the number of progress ticks a full scan takes: distinct frequencies times
     * refreshIntervalSec. Three channels on two frequencies at 60 s give 120. The result is cached
     * until cachedScanTickTotal is reset to -1.
     */
    private int getScanTickTotal() {
        if (-1 == cachedScanTickTotal) {
            // A null list returns 0 without filling the cache, so the count is retried once
            // channels exist.
            if (channelList == null) {
                return 0;
            }
            ArrayList<String> freqs = new ArrayList<String>();
            for (int i = 0; i < channelList.size(); i++) {
                ChannelInfo channel = channelList.get(i);
                String freq = channel.frequency;
                // contains uses equals, so repeated frequencies are counted once and null
                // frequencies count as one entry.
                if (!freqs.contains(freq)) {
                    freqs.add(freq);
                }
            }
            cachedScanTickTotal = freqs.size() * refreshIntervalSec;
        }
        return cachedScanTickTotal;
    }

    /**
     * Seconds already covered by scanned frequencies, used to resume progress; 2 scanned
     * frequencies at 60 s give 120 ticks.
     */
    private int getPassedTime() {
        int count = tunerManager.getScannedFrequencyCount();
        int passedTime = count * refreshIntervalSec;
        Log.i(TAG, "passedTime is " + passedTime);
        return passedTime;
    }

    private void layoutEventGrid() {
        // Show TimeBar(real time progress)
        Date d = tunerManager.parseDate(ciplContainer.getStreamTime());
        if (d == null) {
            d = new Date();
        }

        // The whole grid is rebuilt on each refresh; the horizontal scroll view is new each time,
        // so its listener is set again here.
        eventListScrollView.removeAllViews();

        RelativeLayout eventHScrollViewContainer = new RelativeLayout(this);
        eventHScrollView = new ObservableHorizontalScrollView(this);
        RelativeLayout.LayoutParams viewLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        eventHScrollView.setHorizontalScrollBarEnabled(false);
        eventHScrollView.setScrollChangedListener(eventHScrollListener);

        eventHScrollViewContainer.addView(eventHScrollView, viewLayout);
        eventListScrollView.addView(eventHScrollViewContainer, viewLayout);

        // Event Container
        eventContainer = new RelativeLayout(this);

        eventHScrollView.addView(eventContainer, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        // Without loaded events the grid gets no rows, only the timeline marker.
        if (eventLists == null) {
            eventLists = new ArrayList<ArrayList<EventInfo>>();
        }

        // One row per event list, stacked by accumulating topMargin. totalHeight collects the total
        // height for the timeline marker.
        channelRows = new RelativeLayout[eventLists.size()];

        int height = 50;
        int nheightNormal = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());

        height = 52;
        int nheightSelect = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());

        // totalHeight sums the row heights for the marker, and topMargin is where the next row
        // starts, because rows in a RelativeLayout stack only by margins.
        int totalHeight = 0;
        // Right edge of the last placed cell, used to close small gaps between cells.
        int prevCellRight = 0;
        int topMargin = 0;

        for (int i = 0; i < eventLists.size(); i++) {
            channelRows[i] = new RelativeLayout(this);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // The selected channel's row is 52 dp instead of 50 dp, matching the channel column so
            // rows stay level.
            if (i == selectedChannelIndex) {
                params.height = nheightSelect;
            } else {
                params.height = nheightNormal;
            }

            totalHeight += params.height;
            params.leftMargin = 0;

            // Every row has the same width; under 246 px per 30 minutes, 11685 px is 1425 minutes,
            // the 23:45 end bound computed below.
            params.width = 11685;
            params.topMargin = topMargin;
            topMargin += params.height;

            if (i == selectedChannelIndex) {
                channelRows[i].setBackgroundColor(Color.parseColor("#2c87e1"));
            } else {
                channelRows[i].setBackgroundResource(R.drawable.env_bg);
            }

            eventContainer.addView(channelRows[i], params);
            ArrayList<EventInfo> chEvtItems = eventLists.get(i);

            // A channel with no events keeps an empty row, so later rows keep their positions.
            if (chEvtItems == null || chEvtItems.size() == 0) {
                Log.e(TAG, "chEvtItem==null || chEvtItem.size==0 --> chIdx=" + i);
            } else {
                for (int j = 0, size = chEvtItems.size(); j < size; j++) {
                    EventInfo evtInfo = chEvtItems.get(j);
                    if (evtInfo == null) {
                        Log.e(TAG, "evtInfo==null --> chIdx=" + i
                                + ",evtId=" + j);
                        continue;
                    }

                    // Event ids keep rising across rebuilds and start above 100, so they never
                    // equal channel indexes or the initial selectedEventId of 0.
                    eventIdCounter++;

                    String name = evtInfo.name;
                    String evtDetailInfo = evtInfo.description;
                    String startTime = evtInfo.startTime;
                    String endTime = evtInfo.endTime;
                    // Times are stored as strings by EpgRefreshTask and parsed here with the tuner
                    // manager's parser.
                    Date startDate = tunerManager.parseDate(startTime);
                    Date endDate = tunerManager.parseDate(endTime);
                    // An event whose times can't be read has no place in the grid.
                    if (startDate == null || endDate == null) {
                        continue;
                    }
                    // Copies the parsed fields into calendars so they can be compared with the
                    // viewed day's bounds.
                    GregorianCalendar startCalendar = new GregorianCalendar(
                            startDate.getYear() + 1900, startDate.getMonth(),
                            startDate.getDate(), startDate.getHours(),
                            startDate.getMinutes(), startDate.getSeconds());
                    GregorianCalendar endCalendar = new GregorianCalendar(
                            endDate.getYear() + 1900, endDate.getMonth(),
                            endDate.getDate(), endDate.getHours(),
                            endDate.getMinutes(), endDate.getSeconds());
                    // Midnight at the start of the viewed day; events starting before it are drawn
                    // from the left edge.
                    GregorianCalendar beginCalendar = (GregorianCalendar) currentCalendar
                            .clone();
                    beginCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
                    beginCalendar.set(GregorianCalendar.MINUTE, 0);
                    beginCalendar.set(GregorianCalendar.SECOND, 0);
                    beginCalendar.set(GregorianCalendar.MILLISECOND, 0);
                    GregorianCalendar finishCalendar = (GregorianCalendar) beginCalendar
                            .clone();
                    // End bound is 23:45, 15 minutes before the next midnight, where the row ends.
                    // Events ending at or after it are clamped to the row end below.
                    finishCalendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
                    finishCalendar.add(GregorianCalendar.MINUTE, -15);

                    EventCellView event = new EventCellView(this);
                    event.setId(eventIdCounter);

                    RelativeLayout.LayoutParams eventLayoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    event.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                    event.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    event.setPadding(2, 0, 2, 0);

                    event.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    event.setLayoutIndex(i);

                    // Events of 10 minutes or less, at most 82 px wide, show "..." instead of a
                    // name that would not fit.
                    if ((((endDate.getTime() - startDate.getTime()) / 1000) > (60 * 10))) {
                        event.setText(name);
                    } else {
                        event.setText("...");
                    }
                    event.setTextColor(0xffa8a8a8);
                    event.setMaxLines(2);

                    // The listener captures this event's name and times, so each cell shows its
                    // own details when clicked.
                    event.setOnClickListener(new View.OnClickListener() {
                        private boolean selected = false;

                        @Override
                        public void onClick(View arg0) {
                            // Resets the previously selected cell to a transparent background and
                            // grey text before marking this one.
                            if (selectedEventId != -1) {
                                EventCellView preSelectedEventView = (EventCellView) eventContainer
                                        .findViewById(selectedEventId);
                                if (null != preSelectedEventView) {
                                    preSelectedEventView
                                            .setBackgroundColor(Color
                                                    .parseColor("#00000000"));
                                    preSelectedEventView
                                            .setTextColor(0xffa8a8a8);
                                    selected = false;
                                }
                            }

                            // The row index recorded at layout time identifies which channel
                            // TextView to highlight.
                            int layoutIndex = ((EventCellView) arg0)
                                    .getLayoutIndex();
                            Log.i(TAG, "layoutIndex is " + layoutIndex);

                            // Change background selection status.
                            if (selectedChannelIndex >= 0) {
                                View preSelectedView = channelContainer
                                        .findViewById(selectedChannelIndex);
                                if (preSelectedView != null) {
                                    preSelectedView
                                            .setBackgroundResource(R.drawable.env_bg);
                                }
                                if (channelRows != null
                                        && (selectedChannelIndex < channelRows.length)) {
                                    channelRows[selectedChannelIndex]
                                            .setBackgroundResource(R.drawable.env_bg);
                                }
                            }

                            // This lookup assumes a channel view exists for the row index, which
                            // holds when no channel entry was null.
                            View currentSelectedView = channelContainer
                                    .findViewById(layoutIndex);
                            currentSelectedView
                                    .setBackgroundColor(Color
                                            .parseColor("#2c87e1"));

                            // The channel selection follows the clicked event, so the channel
                            // column and the grid row move together.
                            selectedChannelIndex = currentSelectedView
                                    .getId();

                            if (channelRows != null && (selectedChannelIndex >= 0)
                                    && (selectedChannelIndex < channelRows.length)) {
                                channelRows[selectedChannelIndex]
                                        .setBackgroundColor(Color
                                                .parseColor("#2c87e1"));
                            }

                            // The clicked cell gets the selected background and black text; event
                            // is the same view as arg0.
                            arg0.setBackgroundResource(R.drawable.evt_bg);
                            event.setTextColor(Color.BLACK);

                            selectedEventId = arg0.getId();
                            String detailInfo = name;
                            // Get detail informations about this
                            // selected event and display.

                            // Format start time.
                            String[] startTimeSplit = startTime.split(" ");
                            // The detail line uses the second space-separated part of each time
                            // string, which is the time when the string holds a date and a time.
                            String startTimeFormated = "";
                            if (startTime == null) {
                            } else {
                                startTimeFormated = startTimeSplit[1];
                            }
                            detailInfo += "      " + startTimeFormated;
                            // Format end time.
                            String[] endTimeSplit = endTime.split(" ");
                            String endTimeFormated = "";
                            if (endTime == null) {
                            } else {
                                endTimeFormated = endTimeSplit[1];
                            }
                            detailInfo += " - " + endTimeFormated;

                            if (evtDetailInfo == null) {
                                detailInfo += "\n" + "";
                            } else {
                                detailInfo += "\n" + evtDetailInfo;
                            }
                            eventDetailView.setText(detailInfo);
                        }
                    });

                    // Select the first event by default
                    if (autoSelectFirst
                            && (i == 0)
                            && (nowPlayingText
                                    .equalsIgnoreCase(""))) {
                        // Format string display.
                        String detailInfo = name;
                        // Format start time.
                        String[] startTimeSplit = startTime.split(" ");
                        String startTimeFormated = "";
                        if (startTime == null) {
                        } else {
                            startTimeFormated = startTimeSplit[1];
                        }
                        detailInfo += "      " + startTimeFormated;
                        // Format end time.
                        String[] endTimeSplit = endTime.split(" ");
                        String endTimeFormated = "";
                        if (endTime == null) {
                        } else {
                            endTimeFormated = endTimeSplit[1];
                        }
                        detailInfo += " - " + endTimeFormated;

                        if (evtDetailInfo == null) {
                            detailInfo += "\n" + "";
                        } else {
                            detailInfo += "\n" + evtDetailInfo;
                        }

                        // Fills the detail panel for the first event of the top row when nothing
                        // is playing, as if it had been clicked.
                        eventDetailView.setText(detailInfo);
                        event.setBackgroundResource(R.drawable.evt_bg);
                        event.setTextColor(Color.BLACK);

                        selectedEventId = event.getId();
                        // Cleared so only one cell is auto-selected per load; the day buttons set
                        // it again.
                        autoSelectFirst = false;
                    }
                    // Minutes since midnight converted at 246 px per 30 minutes; an event at 08:30
                    // starts at 510 * 246 / 30 = 4182.
                    int cellLeft = (startCalendar
                            .get(GregorianCalendar.HOUR_OF_DAY) * 60 + startCalendar
                            .get(GregorianCalendar.MINUTE))
                            * 246 / 30;
                    int cellRight = (endCalendar
                            .get(GregorianCalendar.HOUR_OF_DAY) * 60 + endCalendar
                            .get(GregorianCalendar.MINUTE))
                            * 246 / 30;
                    // An event that began before midnight of the viewed day starts at the row's
                    // left edge. One ending at or after 23:45 of the viewed day runs to 11685, the
                    // width given to every row.
                    if (startCalendar.before(beginCalendar)) {
                        cellLeft = 0;
                    }
                    if (endCalendar.compareTo(finishCalendar) >= 0) {
                        cellRight = 11685;
                    }
                    String message = "chId=" + evtInfo.channelId + ", " + evtInfo.name
                            + ", " + evtInfo.description + ", " + evtInfo.startTime
                            + ", " + evtInfo.endTime;

                    {
                        // Width comes from the raw positions, then is adjusted below when the cell
                        // is moved left.
                        eventLayoutParams.width = cellRight
                                - cellLeft;
                        // A cell at the left edge is never shifted, since nothing can sit to its
                        // left.
                        if (cellLeft == 0) {
                            eventLayoutParams.leftMargin = cellLeft;
                        } else {
                            // A cell starting exactly where the previous one ended keeps its
                            // position.
                            if (prevCellRight == cellLeft) {
                                eventLayoutParams.leftMargin = cellLeft;
                                eventLayoutParams.width = cellRight
                                        - eventLayoutParams.leftMargin;
                            } else if (prevCellRight < cellLeft
                                    && (cellLeft - prevCellRight < 5)) {
                                // A gap under 5 px is closed by starting the cell at the previous
                                // right edge and widening it. With a previous edge at 984 and a
                                // start at 987, the cell starts at 984 and gains 3 px.
                                eventLayoutParams.leftMargin = prevCellRight;
                                eventLayoutParams.width = cellRight
                                        - eventLayoutParams.leftMargin;
                            } else {
                                // Larger gaps and overlaps are left as computed.
                                eventLayoutParams.leftMargin = cellLeft;
                            }
                        }
                    }

                    // Recorded for the gap check of the next cell.
                    prevCellRight = eventLayoutParams.leftMargin
                            + eventLayoutParams.width;
                    channelRows[i].addView(
                            event,
                            eventLayoutParams);
                }
            }
        }

        // The marker is added after the rows, so it is drawn on top of them.
        timelineMarker = new ImageView(this);

        RelativeLayout.LayoutParams eparams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        timelineMarker
                .setBackgroundResource(R.drawable.timeline);
        eparams.topMargin = 0;
        // Same scale as the cells; 13 is subtracted as half of the marker's width because the
        // marker has not been measured yet.
        eparams.leftMargin = (d.getHours() * 60 + d.getMinutes()) * 246 / 30 - 13 + 1;
        // The marker spans the summed row heights, so it reaches the bottom of the last row.
        eparams.height = totalHeight;
        eventContainer.addView(timelineMarker, eparams);

        // Auto-scroll is delayed 100 ms so the new container has been measured when the scroll
        // position is computed.
        uiHandler.sendEmptyMessageDelayed(PMSG_AUTO_SCROLL, 100);
    }

    /**
     * Get now playing program
     */
    private String getNowPlayingText() {
        // Stays -1 when there is no tuner manager, and that value is sent in the query.
        int currentChannelId = -1;

        if (null != tunerManager) {
            currentChannelId = tunerManager.getCurrentServiceIndex();
        }

        // Queries the current programme of the current service; a null table gives an empty
        // string.
        DelimitedTable spOut = ciplSession.showItem("programpresent " + currentChannelId);

        if (spOut == null) {
            return "";
        }
        String text = null;
        // Only the first row is read because the loop breaks after building it. The text reads
        // "name      start - end" with the description on the next line.
        for (int i = 0, size = spOut.getRowCount(); i < size; i++) {
            String name = spOut.getCell(i, 0);
            String desc = spOut.getCell(i, 1);

            String startTime = spOut.getCell(i, 2);
            String endTime = spOut.getCell(i, 3);
            String[] startTimeSplit = startTime == null ? null : startTime.split(" ");
            String[] endTimeSplit = endTime == null ? null : endTime.split(" ");

            // A time without a date part is shown as it is.
            String startTimeFormated = "";
            if (startTime == null) {
            } else {
                // Takes the part after the first space, the time when the string holds a date and
                // a time.
                startTimeFormated = startTimeSplit.length > 1 ? startTimeSplit[1] : startTime;
            }
            text = name + "      " + startTimeFormated;

            String endTimeFormated = "";
            if (endTime == null) {
            } else {
                endTimeFormated = endTimeSplit.length > 1 ? endTimeSplit[1] : endTime;
            }
            text = text + " - " + endTimeFormated;
            if (desc == null) {
                desc = "";
            }
            text = text + "\n" + desc;
            break;
        }

        return text == null ? "" : text;
    }

    /**
     * To Find the index of current channelId
     */
    private int findCurrentChannelIndex(ArrayList<ChannelInfo> list) {
        // Used only when there is no tuner manager; the loop then matches only a channel whose id
        // is -2.
        int curr = -2;
        if (null != tunerManager) {
            curr = tunerManager.getCurrentServiceIndex();
        }
        if (null == list || list.size() <= 0) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            ChannelInfo channelInfo = list.get(i);
            if (channelInfo == null) {
                continue;
            }
            // Matches the channel id against the tuner manager's current service index and returns
            // the list position, or -1 when none matches.
            if (channelInfo.id == curr) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Method: format the time string
     */
    public static String formatHourMinute(Date d) {
        // 24-hour hours and minutes, formatted in the default locale and time zone, for example
        // 23:30.
        SimpleDateFormat sd = new SimpleDateFormat("HH:mm");
        return sd.format(d);
    }

    /**
     * Method:registers
     */
    private void registerListeners() {
        // Both callbacks go to the default session. onResume sets them again and onPause clears
        // them, so they are attached only while the activity is resumed.
        ciplContainer.getSession(CiplContainer.mDefSessionStr).setProgramUpdateListener(
                programUpdateListener);

        ciplContainer.getSession(CiplContainer.mDefSessionStr).setPlaybackListener(this);
    }

    /**
     * Build the whole layout
     */
    private void buildLayout() {
        // Builds the fixed views. Numeric ids are set so RelativeLayout rules can refer to them:
        // 40 title, 38 event details, 97 time bar, 55 channel column, 41 bottom bar, 50 date label
        // and 99 previous-day button.
        rootLayout.setBackgroundColor(Color.parseColor("#000000"));

        Display display = getWindowManager().getDefaultDisplay();
        // Screen size from the default display sets the width of the title and bottom bars.
        screenHeight = display.getHeight();
        screenWidth = display.getWidth();

        // EPG title
        RelativeLayout titleLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams titleLayoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                RelativeLayout.TRUE);
        titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
                RelativeLayout.TRUE);
        titleLayoutParams.width = screenWidth;
        titleLayout.setId(40);

        titleLayout.setBackgroundResource(R.drawable.epg_top_bg);

        rootLayout.addView(titleLayout, titleLayoutParams);

        RelativeLayout.LayoutParams linearContainerParams = null;
        linearContainerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout linearContainer = new LinearLayout(this);
        linearContainer.setOrientation(LinearLayout.HORIZONTAL);
        linearContainer.setGravity(Gravity.CENTER_VERTICAL);

        // Event layout
        ScrollView eventInfoScrollView = new ScrollView(this);
        // The detail panel sits below the title at a fixed 150 px height and scrolls when the text
        // is longer.
        eventInfoScrollView.setId(38);
        RelativeLayout.LayoutParams eventInfoLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, 150);
        eventInfoScrollView.setVerticalScrollBarEnabled(false);

        eventDetailView = new TextView(this);
        eventInfoLayoutParams.addRule(RelativeLayout.BELOW, 40);
        // Set the color of detail information and the font size.
        eventDetailView.setTextColor(0xffb8b8b8);
        eventDetailView.setTextSize(18);
        eventInfoScrollView.addView(eventDetailView);
        rootLayout.addView(eventInfoScrollView, eventInfoLayoutParams);

        // EPG caption
        TextView epgTextView = new TextView(this);
        RelativeLayout.LayoutParams epgTextViewParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        epgTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        epgTextView.setText(AppUtils.getString(this, R.string.str_epg));
        epgTextView.setTextColor(Color.WHITE);
        epgTextView.setTypeface(null, Typeface.BOLD);
        epgTextView.setTextSize(28);
        epgTextView.setId(39);

        linearContainer.addView(epgTextView, epgTextViewParams);
        epgTextView.setPadding(10, 0, 0, 0);

        ImageView leftBottomImageView = new ImageView(this);
        RelativeLayout.LayoutParams leftBottomImageViewParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        leftBottomImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                RelativeLayout.TRUE);
        leftBottomImageViewParams.addRule(
                RelativeLayout.ALIGN_PARENT_BOTTOM,
                RelativeLayout.TRUE);
        leftBottomImageViewParams.width = screenWidth;
        leftBottomImageView.setId(41);
        leftBottomImageView.setBackgroundResource(R.drawable.epgbottombar);
        rootLayout.addView(leftBottomImageView, leftBottomImageViewParams);

        progressLayout = new RelativeLayout(this);
        progressLayout.setVisibility(View.INVISIBLE);

        LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The weights 4, 2 and 1 split the title row between the progress area, the date controls
        // and the return button, with the caption placed first.
        progressLayoutParams.weight = 4;
        linearContainer.addView(progressLayout, progressLayoutParams);

        progressBar = new ProgressBar(
                this, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(100);

        RelativeLayout.LayoutParams lp_percent2 = new RelativeLayout.LayoutParams(
                200,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp_percent2.addRule(RelativeLayout.CENTER_IN_PARENT,
                RelativeLayout.TRUE);
        progressLayout.addView(progressBar, lp_percent2);

        progressPercentText = new TextView(this);
        progressPercentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        progressPercentText.setTextColor(Color.WHITE);
        progressPercentText.setText("");
        RelativeLayout.LayoutParams lp_percent1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressPercentText.setId(61);
        lp_percent1.addRule(RelativeLayout.CENTER_IN_PARENT,
                RelativeLayout.TRUE);
        progressLayout.addView(progressPercentText, lp_percent1);

        timeScrollView = new ObservableHorizontalScrollView(this);
        RelativeLayout.LayoutParams timelineParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        timeScrollView.setId(97);
        // The time bar sits below the detail panel; the channel column and the grid are placed
        // below it by id 97.
        timelineParams.addRule(RelativeLayout.BELOW, 38);
        timeScrollView.setHorizontalScrollBarEnabled(false);
        timeScrollView.setScrollChangedListener(timeScrollListener);
        rootLayout.addView(timeScrollView, timelineParams);

        RelativeLayout dateContainer = new RelativeLayout(this);

        LinearLayout.LayoutParams dateContainerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dateContainerParams.weight = 2;
        dateLabel = new TextView(this);
        RelativeLayout.LayoutParams dateLabelParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The date label sits right of the previous-day button and the next-day button right of
        // the label, giving the order previous, date, next.
        dateLabelParams.addRule(RelativeLayout.RIGHT_OF, 99);
        dateLabel.setMinWidth(170);
        dateLabel.setBackgroundResource(R.drawable.bg_epgcurdate);
        dateLabel.setGravity(Gravity.CENTER_VERTICAL);
        dateLabel.setPadding(10, 10, 10, 10);
        dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        dateLabel.setId(50);
        // Month name on the first line, then day and weekday, for example a month name followed by
        // "05  Mon".
        SimpleDateFormat sdformat = new SimpleDateFormat("MMMM\ndd  E ");
        dateLabel.setText(sdformat.format(currentCalendar.getTime()));
        // Blue marks the stream's own day; other days are drawn in white.
        if (tunerManager.isSameDay(currentCalendar, streamCalendar)) {
            dateLabel.setTextColor(Color.rgb(0x60, 0xa5, 0xee));
        } else {
            dateLabel.setTextColor(Color.WHITE);
        }

        dateContainer.addView(dateLabel, dateLabelParams);
        // Previous date button
        previousDayButton = new ImageButton(this);
        RelativeLayout.LayoutParams previousDateButtonParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        previousDayButton.setId(99);
        previousDateButtonParams.addRule(RelativeLayout.RIGHT_OF, 100);
        previousDateButtonParams.addRule(
                RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        previousDayButton.setBackgroundResource(R.drawable.button_epgpreday);
        dateContainer.addView(previousDayButton, previousDateButtonParams);
        previousDayButton.setOnClickListener(previousDayClickListener);

        // Next date button
        nextDayButton = new ImageButton(this);
        RelativeLayout.LayoutParams nextDateButtonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        nextDateButtonParams.addRule(RelativeLayout.RIGHT_OF, 50);
        nextDateButtonParams.addRule(
                RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        nextDayButton.setBackgroundResource(R.drawable.button_epgnextday);
        dateContainer.addView(nextDayButton, nextDateButtonParams);
        nextDayButton.setOnClickListener(nextDayClickListener);
        linearContainer.addView(dateContainer, dateContainerParams);

        RelativeLayout returnContainer = new RelativeLayout(this);

        RelativeLayout.LayoutParams returnButtonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        returnButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        returnButton = new ImageButton(this);
        LinearLayout.LayoutParams returnContainerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        returnButton.setBackgroundResource(R.drawable.button_epgreturn);

        returnContainerParams.weight = 1;
        returnContainer.addView(returnButton, returnButtonParams);
        linearContainer.addView(returnContainer, returnContainerParams);

        returnButton.setOnClickListener(returnClickListener);

        titleLayout.addView(linearContainer, linearContainerParams);

        int nMargin = 1;
        channelScrollView = new ObservableScrollView(this);
        RelativeLayout.LayoutParams channelInfoLayoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

        channelScrollView.setBackgroundColor(Color.DKGRAY);
        channelInfoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                RelativeLayout.TRUE);
        // The channel column fills the space between the time bar and the bottom bar; its width is
        // 369 - 8 = 361 px.
        channelInfoLayoutParams.addRule(RelativeLayout.BELOW, 97);
        channelInfoLayoutParams.addRule(RelativeLayout.ABOVE, 41);
        channelInfoLayoutParams.topMargin = nMargin;
        channelInfoLayoutParams.bottomMargin = nMargin;
        channelInfoLayoutParams.width = 369;
        channelInfoLayoutParams.width -= 8;

        rootLayout.addView(channelScrollView, channelInfoLayoutParams);
        channelScrollView.setVerticalScrollBarEnabled(false);

        channelScrollView.setScrollChangedListener(channelScrollListener);
        channelScrollView.setId(55);

        // Event list scroll view
        eventListScrollView = new ObservableScrollView(this);
        RelativeLayout.LayoutParams eventListParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        eventListParams.addRule(RelativeLayout.BELOW, 97);
        eventListParams.addRule(RelativeLayout.ABOVE, 41);
        // The grid takes the rest of the width right of the channel column, with a 3 px gap.
        eventListParams.addRule(RelativeLayout.RIGHT_OF, 55);

        eventListParams.topMargin = nMargin;
        eventListParams.bottomMargin = nMargin;
        eventListParams.leftMargin = 3;
        eventListScrollView.setBackgroundColor(Color.DKGRAY);
        eventListScrollView.setHorizontalScrollBarEnabled(true);
        eventListScrollView.setVerticalScrollBarEnabled(false);
        rootLayout.addView(eventListScrollView, eventListParams);

        eventListScrollView.setScrollChangedListener(eventScrollListener);

        // The spinner starts visible and is hidden by endEpgLoad once a load ends.
        loadingIndicator = new ProgressBar(this);
        loadingIndicator.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams progressParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT,
                RelativeLayout.TRUE);
        progressParams.addRule(RelativeLayout.BELOW, 97);
        progressParams.addRule(RelativeLayout.ABOVE, 41);
        rootLayout.addView(loadingIndicator, progressParams);

        loadingLabel = new TextView(this);
        RelativeLayout.LayoutParams loadingLabelParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        loadingLabelParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
                RelativeLayout.TRUE);
        loadingLabelParams.addRule(RelativeLayout.BELOW, 97);
        loadingLabelParams.addRule(RelativeLayout.ABOVE, 41);
        loadingLabel.setGravity(Gravity.CENTER_VERTICAL);
        loadingLabel.setTextColor(Color.WHITE);
        loadingLabel.setVisibility(View.INVISIBLE);
        rootLayout.addView(loadingLabel, loadingLabelParams);
    }

    /**
     * Build the timeline bar
     */
    private void buildTimeline() {
        // Create the layout
        RelativeLayout timeBarLayout = new RelativeLayout(this);
        // Builds the labels of the time bar inside the scroll view created in buildLayout, so
        // buildLayout must run first.
        RelativeLayout.LayoutParams timeBarContainerParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        timeScrollView.addView(timeBarLayout, timeBarContainerParams);

        // Only the hour and minute matter, since formatHourMinute prints HH:mm; the first label
        // reads 23:30.
        Date d = new Date();
        d.setHours(23);
        d.setMinutes(30);
        Calendar c = Calendar.getInstance();
        c.setTime(d);

        // one half-hour cell per slot, starting at 23:30 of the previous day
        for (int i = 0; i < (24 * 2 + 1); i++) {

            ImageView timeImage = new ImageView(this);
            // Ids start at 1 so the cell of index i can be placed right of id i, the cell before
            // it.
            timeImage.setId(i + 1);
            RelativeLayout.LayoutParams timeImageLayoutParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            // 246 px per half-hour cell, the same scale used for events and the marker. 49 cells
            // give 12054 px.
            timeImageLayoutParams.width = 246;

            if (i == 0) {
                timeImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                        RelativeLayout.TRUE);
            } else {
                // Cells are chained left to right; label i is chained to the same previous cell,
                // so each label sits over its own cell.
                timeImageLayoutParams.addRule(RelativeLayout.RIGHT_OF, i);
            }
            timeImage.setBackgroundResource(R.drawable.time_back1);

            timeBarLayout.addView(timeImage, timeImageLayoutParams);

            TextView timeTextView = new TextView(this);
            RelativeLayout.LayoutParams timeTextViewLayoutParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Labels are 12 px narrower than their cells and centred within that width.
            timeTextViewLayoutParams.width = timeImageLayoutParams.width - 12;
            if (i == 0) {
                timeTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                        RelativeLayout.TRUE);
                timeTextViewLayoutParams.leftMargin = 0;
            } else {
                timeTextViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, i);
                timeTextViewLayoutParams.leftMargin = 0;
            }
            timeTextViewLayoutParams.topMargin = 5;
            timeTextView.setTextColor(0xffb8b8b8);
            timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            timeTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            // Each label shows the current slot, then the calendar advances 30 minutes: 23:30,
            // 00:00, 00:30 and so on to 23:30.
            String dateSring = formatHourMinute(c.getTime());
            c.add(Calendar.MINUTE, 30);
            timeTextView.setText(dateSring);

            timeBarLayout.addView(timeTextView,
                    timeTextViewLayoutParams);
        }
    }

    /**
     * Restarts the event load for currentCalendar. Any running task is cancelled first, the date
     * label is refreshed, and a new EpgRefreshTask is started with the spinner shown.
     */
    private void startEpgLoad() {
        Log.i(TAG, "startGetEPG() ==>");
        // Clears the task and flags, so a day change cancels a slow load instead of waiting for
        // it.
        endEpgLoad();

        SimpleDateFormat sdformat = new SimpleDateFormat("MMMM\ndd  E ");
        dateLabel.setText(sdformat.format(currentCalendar.getTime()));
        if (tunerManager.isSameDay(currentCalendar, streamCalendar)) {
            dateLabel.setTextColor(Color.rgb(0x60, 0xa5, 0xee));
        } else {
            dateLabel.setTextColor(Color.WHITE);
        }

        if (refreshTask != null || refreshing) {
            Log.e(TAG, "mRefreshEvt!=null || isRefreshing");
            return;
        }

        loadingIndicator.setVisibility(View.VISIBLE);
        // Channels are refetched, so each load covers the tuner's current list.
        channelList = tunerManager.getChannels(104);
        // The task receives the list and shallow-copies it, so later replacements of channelList
        // do not change the channels it iterates.
        refreshTask = new EpgRefreshTask(channelList);
        refreshTask.execute();
        refreshing = true;
    }

    // Set the listener of return button.
    View.OnClickListener returnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            finish();
        }
    };

    // Set the listener of button of moving to previous date.
    View.OnClickListener previousDayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Moves the view one day back, re-enables auto-selection of the first event and
            // reloads; startEpgLoad rewrites the label with its own format.
            autoSelectFirst = true;
            SimpleDateFormat sdformat = new SimpleDateFormat("MMMM\ndd  E");
            currentCalendar.add(Calendar.DAY_OF_MONTH, -1);
            dateLabel.setText(sdformat.format(currentCalendar.getTime()));

            if (tunerManager.isSameDay(currentCalendar, streamCalendar)) {
                dateLabel.setTextColor(Color.rgb(0x60, 0xa5, 0xee));
            } else {
                dateLabel.setTextColor(Color.WHITE);
            }

            startEpgLoad();
        }
    };

    // Set the listener of button of moving to next date.
    View.OnClickListener nextDayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Same as the previous-day listener, but one day forward.
            autoSelectFirst = true;
            SimpleDateFormat sdformat = new SimpleDateFormat("MMMM\ndd  E");
            currentCalendar.add(Calendar.DAY_OF_MONTH, 1);
            dateLabel.setText(sdformat.format(currentCalendar.getTime()));

            if (tunerManager.isSameDay(currentCalendar, streamCalendar)) {
                dateLabel.setTextColor(Color.rgb(0x60, 0xa5, 0xee));
            } else {
                dateLabel.setTextColor(Color.WHITE);
            }

            startEpgLoad();
        }
    };

    private int programUpdateCount = 0;
    ProgramUpdateListener programUpdateListener = new ProgramUpdateListener() {
        @Override
        public void onProgramUpdate() {
            programUpdateCount++;

            // Each program update restarts a 10 s wait, so the channel refresh runs only after
            // updates stop for 10 s, and only while the scan is unfinished.
            if (uiHandler.hasMessages(PMSG_EPG_UPDATE_CHANNEL)) {
                uiHandler.removeMessages(PMSG_EPG_UPDATE_CHANNEL);
            }
            if (!isScanFinished()) {
                uiHandler.sendEmptyMessageDelayed(PMSG_EPG_UPDATE_CHANNEL, 10 * 1000);
                Log.i(TAG, "=======onProgramUpdate=======================");
            }
        }
    };

    /**
     * Source of event cell ids; incremented before each use, so the first id is 101.
     */
    private int eventIdCounter = 100;

    /**
     * When true, the next grid build selects the first event of the top row if nothing is playing.
     */
    private boolean autoSelectFirst = true;

    /**
     * Loads the viewed day's events off the main thread and returns them to the activity in
     * onPostExecute. cancelLoad stops the per-channel and per-event loops through the cancelled
     * flag.
     */
    public class EpgRefreshTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<ChannelInfo> channels = null;
        // one event list per channel
        private ArrayList<ArrayList<EventInfo>> eventLists = null;
        /**
         * Checked by both loops in loadEvents, so a cancel stops the work between queries, not
         * only through the thread interrupt.
         */
        private boolean cancelled = false;

        public EpgRefreshTask(ArrayList<ChannelInfo> chs) {
            if (chs == null) {
                channels = new ArrayList<ChannelInfo>();
            } else {
                // A shallow copy, so entries are shared but adding to or removing from the
                // activity's list does not affect this loop.
                channels = (ArrayList<ChannelInfo>) chs.clone();
            }

        }

        /**
         * Builds one event list per channel for currentCalendar's date by sending a program query
         * for each channel id and reading each table row into an EventInfo.
         */
        private void loadEvents() {
            GregorianCalendar beginCalendar =
                    (GregorianCalendar)currentCalendar.clone();
            beginCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
            beginCalendar.set(GregorianCalendar.MINUTE, 0);
            beginCalendar.set(GregorianCalendar.SECOND, 0);
            beginCalendar.set(GregorianCalendar.MILLISECOND, 0);
            GregorianCalendar finishCalendar
                    = (GregorianCalendar)beginCalendar.clone();
            finishCalendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
            // The date is written year-month-day with the month made 1-based and no zero padding,
            // so single-digit months and days appear as one digit.
            Log.i(TAG, "mStreamCalendar-->" + currentCalendar.toString());
            // Get the event list of all the channels.
            String currentDate = ""
                    + currentCalendar.get(GregorianCalendar.YEAR)
                    + "-"
                    + (currentCalendar.get(GregorianCalendar.MONTH) + 1)
                    + "-"
                    + currentCalendar.get(GregorianCalendar.DAY_OF_MONTH);
            Log.i(TAG, "display event info --- " + currentDate);

            eventLists = new ArrayList<ArrayList<EventInfo>>();

            int totalevt = 0;
            int curevt = 0;
            Log.i(TAG, "before get event count ================>");
            // Every channel adds exactly one list, empty on a null entry or a failed query, so
            // list index i matches channel i unless a cancel ends the loop early.
            for (int i = 0; (i < channels.size()) && !cancelled; i++) {
                ChannelInfo chInfo = channels.get(i);
                if (chInfo == null) {
                    eventLists.add(new ArrayList<EventInfo>());
                    Log.e(TAG, "chInfo==null, i=" + i);
                    continue;
                }

                // Query event information.
                String evtCmd = "programex " + chInfo.id
                        + " " + currentDate;

                // Columns read below: 0 title, 1 description, 2 start time, 3 end time.
                DelimitedTable eventTable = ciplSession.showItem(evtCmd);

                // Check error.
                if (eventTable == null) {
                    eventLists.add(new ArrayList<EventInfo>());
                    Log.e(TAG, "spString==null, i=" + i + "chInfo.id=" + chInfo.id);
                    continue;
                }

                // Get event informations.
                ArrayList<EventInfo> chEvtItem = new ArrayList<EventInfo>();

                int epgEvtCount = eventTable.getRowCount();
                Log.i(TAG, "[" + chInfo.name + "] event count is " + epgEvtCount);

                totalevt += epgEvtCount;

                // curevt counts events across all channels and is only logged.
                for (int j = 0; j < epgEvtCount && !cancelled; j++, curevt++) {
                    // Start Time
                    String startTime = eventTable.getCell(j, 2);
                    // End Time
                    String endTime = eventTable.getCell(j, 3);
                    Date startDate = tunerManager.parseDate(startTime);
                    Date endDate = tunerManager.parseDate(endTime);

                    // Title
                    String title = eventTable.getCell(j, 0);
                    String desc = eventTable.getCell(j, 1);

                    // Fill data to channel event list array.
                    EventInfo evtInfo = new EventInfo();
                    evtInfo.channelId = chInfo.id;
                    evtInfo.name = title;
                    evtInfo.description = desc;
                    evtInfo.startTime = startTime;
                    evtInfo.endTime = endTime;
                    chEvtItem.add(evtInfo);
                }
                Log.i(TAG, "curevt: " + curevt);
                // Added after the inner loop, so a cancel midway still adds the events read so
                // far.
                eventLists.add(chEvtItem);

            }
        }

        /**
         * Runs on the AsyncTask worker thread; it reads currentCalendar and calls the session from
         * there.
         */
        protected Void loadInBackground(Void[] params) {
            Log.i(TAG, "RefreshEvtTask------------------------------->1");
            loadEvents();
            Log.i(TAG, "RefreshEvtTask------------------------------->2");
            return null;
        }

        /**
         * Sets the flag first so the loops stop at their next check; cancel(true) also marks the
         * task cancelled, after which AsyncTask calls onCancelled instead of onPostExecute.
         */
        public void cancelLoad() {
            cancelled = true;
            cancel(true);
        }

        /**
         * Runs on the main thread after loading. When resumed, the new lists replace the
         * activity's and a refresh is posted; otherwise the load is just ended.
         */
        protected void publishResult(Void result) {
            super.onPostExecute(result);
            Log.i(TAG, "[GetEPGTask] onPostExecute-------------------------------> result: " + result);
            if (uiHandler != null && resumed) {
                if (EpgListActivity.this.eventLists != null) {
                    // Empties the old list object before the new one replaces it.
                    EpgListActivity.this.eventLists.clear();
                }
                EpgListActivity.this.eventLists = eventLists;

                // The refresh runs as a message, so endEpgLoad and the rebuild happen in order on
                // the handler thread.
                uiHandler.sendEmptyMessageDelayed(PMSG_REFRESH_EPG, 0);
            }

            // When not resumed, no refresh is posted, so endEpgLoad is the only path here that
            // clears the loading state.
            if (!resumed) {
                endEpgLoad();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.i(TAG, "[GetEPGTask] onCancelled------------------------------->");
        }

        @Override
        protected void onPostExecute(Void result) {
            publishResult(result);

        }

    }

    private EpgRefreshTask refreshTask = null;

    /**
     * A TextView for one event that remembers its row index and draws black borders on its left,
     * right and bottom edges.
     */
    class EventCellView extends TextView {
        // Mark the index of the channel's layout in which the event
        // locates.
        int layoutIndex = -1;

        public EventCellView(Context context) {
            super(context);
        }

        public int getLayoutIndex() {
            return layoutIndex;
        }

        public void setLayoutIndex(int index) {
            layoutIndex = index;
        }

        // Redefine onDraw method to draw the border lines.
        @Override
        protected void onDraw(Canvas canvas) {
            // The borders are drawn after the text, so they lie on top of the background and text.
            super.onDraw(canvas);

            // Draw the left border.
            Paint paint = new Paint();
            paint.setColor(0xFF000000);
            canvas.drawLine(0, 0, 0, getHeight(), paint);

            // Draw the right border.
            canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, paint);

            // Draw the bottom border.
            canvas.drawLine(0, getHeight(), getWidth(), getHeight(), paint);
        }
    }

    @Override
    public void onStreamTimeGet() {
        // Once the scan has finished, stream time no longer moves the viewed day.
        if (isScanFinished()) {
            return;
        }

        // Runs 100 ms later on the handler thread, so the calendars are changed on the same thread
        // as the views that read them.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String streamTime = ciplContainer.getStreamTime();

                if (ciplContainer.getStreamTime() != null) {
                    Date d = tunerManager.parseDate(streamTime);
                    if (d == null) {
                        d = new Date();
                    }

                    // Only year, month and day are set; the time of day stays as it was when the
                    // calendar was created.
                    GregorianCalendar streamDay = new GregorianCalendar();
                    streamDay.set(d.getYear() + 1900, d.getMonth(),
                            d.getDate());

                    // When the stream reaches a new day, both the stream day and the viewed day
                    // jump to it, so the next load shows the stream's day.
                    if (!tunerManager.isSameDay(streamCalendar, streamDay)) {
                        streamCalendar.set(d.getYear() + 1900, d.getMonth(), d.getDate());
                        currentCalendar = (GregorianCalendar) streamCalendar.clone();
                        Log.i(TAG, "Stream Time update: " + streamCalendar);
                    }
                    Log.i(TAG, "mStreamCalendar update in onGetStreamingTime()");
                }

                // Set even when no stream time was available.
                streamTimeReady = true;
            }
        }, 100);
    }

    @Override
    public void onServiceInfoUpdated() {
        if (null != uiHandler) {
            // Pending duplicates are dropped, so a burst of updates stores the scan once.
            if (uiHandler.hasMessages(PMSG_SERVICE_INFO_UPDATED)) {
                uiHandler.removeMessages(PMSG_SERVICE_INFO_UPDATED);
            }
            uiHandler.sendEmptyMessage(PMSG_SERVICE_INFO_UPDATED);
        }
    }

    /**
     * To identify whether the EPG scan progress has reached the total
     */
    public boolean isScanFinished() {
        // True once the ticks reach the total. With a total of 300 the scan is finished at tick
        // 300; with a total of 0 it is finished for any tick count of 0 or more.
        return sProgressTicks > getScanTickTotal() - 1;
    }

    boolean streamTimeReady;
    /**
     * Tells the finishing task whether the activity is resumed; onPause clears it and onResume
     * sets it.
     */
    private boolean resumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (checkMemoryLost()) {
            Log.d(TAG, "=========================onCreate!, memory is lost, exit this activity");
            finish();
        } else {
            // Tuner types other than DVB-T2 get 15 s per frequency instead of 60.
            if (CiplContainer.getTunerType() != CiplContainer.TUNER_TYPE_DVBT2) {
                refreshIntervalSec = 15;
            }

            // set activity full-screen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Window features have to be requested before setContentView, which is called at the
            // end of this method.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // set callbacks for SoldalioTV
            registerListeners();

            rootLayout = new RelativeLayout(this);
            // When stream time is available, the viewed day starts at the stream's date; otherwise
            // it stays on the device date.
            if (ciplContainer.getStreamTime() != null) {
                Date d = tunerManager.parseDate(ciplContainer.getStreamTime());

                if (d == null) {
                    d = new Date();
                }
                if (currentCalendar == null) {
                    currentCalendar = new GregorianCalendar();
                }
                currentCalendar.set(d.getYear() + 1900, d.getMonth(), d.getDate());
                Log.i(TAG, "mStreamCalendar update in onCreate()");
            }
            // Both calendars start on the same day, so the date label first appears in blue.
            streamCalendar = (GregorianCalendar) currentCalendar.clone();

            // Execute layout
            buildLayout();

            // Must follow buildLayout, which creates the time bar's scroll view.
            buildTimeline();

            setContentView(rootLayout);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending stepping and refresh messages, so they cannot run after the activity is
        // gone.
        if (!checkMemoryLost()) {
            if (uiHandler != null && uiHandler.hasMessages(PMSG_EPG_UPDATE_CHANNEL)) {
                uiHandler.removeMessages(PMSG_EPG_UPDATE_CHANNEL);
            }

            if (uiHandler != null && uiHandler.hasMessages(PMSG_EPG_UPDATE_STEPS)) {
                uiHandler.removeMessages(PMSG_EPG_UPDATE_STEPS);
            }
        }
    }

    /**
     * Method:intercept the key which was pressed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first Back event finishes the activity; key repeats go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (hasResult) {
                setResult(RESULT_OK);
            }
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (checkMemoryLost()) {
            return;
        }
        wakeLockUtil.releaseWakeLock();
        // With this cleared, a task finishing while paused ends the load instead of redrawing the
        // grid.
        resumed = false;
        // Emptied so the first step after resuming has no remembered frequency to pass to
        // removeFrequency.
        lastFrequency = "";

        if (timelineTimer != null) {
            timelineTimer.cancel();
            timelineTimer = null;
        }

        // Both timers are cancelled and nulled, so onResume and PMSG_UI_INIT create fresh ones.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        if (null != ciplContainer) {
            ciplContainer.pauseLivingTuner("EpgListActivity-onPause");

            // Clear the callbacks
            ciplContainer.getSession(CiplContainer.mDefSessionStr).setProgramUpdateListener(null);
            ciplContainer.getSession(CiplContainer.mDefSessionStr).setPlaybackListener(null);
        }

        // Stops the step loop and any pending channel refresh; PMSG_UI_INIT restarts stepping from
        // index 0, and scanned frequencies are skipped.
        if (null != uiHandler && uiHandler.hasMessages(PMSG_EPG_UPDATE_CHANNEL)) {
            uiHandler.removeMessages(PMSG_EPG_UPDATE_CHANNEL);
        }

        if (null != uiHandler && uiHandler.hasMessages(PMSG_EPG_UPDATE_STEPS)) {
            uiHandler.removeMessages(PMSG_EPG_UPDATE_STEPS);
        }

        // Stores the scan results in the tuner manager's scan path when leaving the screen.
        ciplSession.setSysCachePath(tunerManager.getScanFilePath());
        ciplSession.storeScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkMemoryLost()) {
            return;
        }
        wakeLockUtil.acquireWakeLock(this);
        if (null != uiHandler) {
            // The first load runs 400 ms later through the handler, not inside onResume itself.
            uiHandler.sendEmptyMessageDelayed(PMSG_UI_INIT, 400);
        }
        resumed = true;

        // The marker timer posts an update every second, starting at once.
        if (timelineTimer == null) {
            timelineTimer = new Timer();
            timelineTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = PMSG_UPDATE_TIMELINE;
                    if (uiHandler != null) {
                        uiHandler.sendMessage(msg);
                    }
                }
            }, 0, 1000);
        }
        if (null != ciplContainer) {
            // Registers the callback
            ciplContainer.getSession(CiplContainer.mDefSessionStr).setProgramUpdateListener(
                    programUpdateListener);
            ciplContainer.getSession(CiplContainer.mDefSessionStr).setPlaybackListener(this);
        }
        // Called without the null check above, so ciplContainer has to be set whenever the
        // activity resumes.
        ciplContainer.restoreLivingTuner("EpgListActivity-onResume");
    }

    @Override
    protected void onUserLeaveHint() {

        Log.d(TAG, "=========================onUserLeaveHint!");
    }

    @Override
    public void onUpdateDialogOk() {
        // Closes the guide once the update dialog is confirmed.
        super.onUpdateDialogOk();
        finish();
        Log.i(TAG, "onTVUpdated" + EpgListActivity.this);
    }

}
