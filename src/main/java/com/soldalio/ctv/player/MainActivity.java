/*
 * Runs the main screen of a TV tuner player, with three top-level pages (channel list, recordings
 * grid and a settings page whose detail pane shows channel sorting, scanning, device information
 * or parental control). selectTab switches the top page and showDetailPage rebuilds the settings
 * pane, keyed by currentTab and settingsTab. Tuner start-up runs through onResume, which either
 * starts a tuner init activity or posts message 2 to uiHandler. Message 2 restores the saved scan
 * or preset, selects a service and redraws; messages 4 and 13 refresh channel data through
 * ServiceInfoTask. Recording thumbnails come from a second player session: playTsFile queues a
 * path, message 7 opens it, session listeners post 9, 10 and 12, and message 11 or
 * stopThumbnailLoading ends each request. A broadcast receiver handles screen, background, exit,
 * phone and billing events, and all of this shares tunerManager, ciplSession and ciplContainer.
 */
package com.soldalio.ctv.player;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.soldalio.ciiabutil.CiIabActivity;
import com.soldalio.ciiabutil.IabManager;
import com.soldalio.cipl.CiplPlayer;
import com.soldalio.cipl.CiplResult;
import com.soldalio.ctv.mtkst2player.R;
import com.soldalio.usbtuner.Bridge;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements two listener interfaces so the default session and ServiceInfoTask can call back into
 * it. onProgramUpdate debounces channel refreshes, onServiceInfoUpdated queues a scan store, and
 * onServicesLoaded merges refreshed service data into the saved channel list. onInitialEnd,
 * onDeinitialEnd and onUpdateDialogOk react to tuner init, tuner shutdown and update-dialog
 * events.
 */
public class MainActivity extends BaseActivity implements CiplContainer.SessionItem.ProgramUpdateListener, ServiceInfoTask.ServiceInfoListener {

    private static String TAG = "PCTVMainActivity";

    /**
     * The four entries on the settings page's button row. showChannelSortTab, showParentalTab and
     * showAboutTab remove their entry together with its divider, and showParentalTab can add the
     * parental one back.
     */
    private RelativeLayout sortLayout;
    private RelativeLayout scanLayout;
    private RelativeLayout parentalLayout;
    private RelativeLayout deviceLayout;
    /**
     * Highlight images for the four settings entries. Each entry's click listener makes its own
     * image visible and hides the other three, so only the entry last chosen is highlighted.
     */
    private ImageView sortBg;
    private ImageView scanBg;
    private ImageView parentalBg;
    private ImageView deviceBg;
    private FrameLayout detailsLayout;
    private RelativeLayout pageRecord;

    /**
     * Set by regionItemClickListener from the chosen RegionItem and copied into regionText and
     * regionFlag on the scan page.
     */
    private String regionName;
    private int regionFlagRes;

    /**
     * List on the live page, fed by channelAdapter in selectTab(TAB_LIVE).
     */
    private ListView channelList;

    /**
     * Dividers between settings entries. divider1, divider3 and divider4 are removed along with
     * the sort, parental and device entries, and updateTabsVisibility hides divider1 and divider2
     * by id.
     */
    private ImageView divider1;
    private ImageView divider2;
    private ImageView divider3;
    private ImageView divider4;
    private TextView sortTv;
    private TextView scanTv;
    private TextView parentalTv;
    private TextView deviceTv;
    private TextView titleText;

    /**
     * Top tab buttons and their labels. selectTab swaps the selected and normal backgrounds and
     * the black and white text colours on these to show the active tab.
     */
    private View liveTabLayout;
    private View recordTabLayout;
    private View epgTabLayout;
    private View settingTabLayout;
    private TextView liveTvLabel;
    private TextView recordLabel;
    private TextView epgLabel;
    private TextView settingLabel;
    private TextView moreButton;
    private RelativeLayout pageSetting;
    private RelativeLayout pageLiveTv;

    /**
     * Two adapters over the channel list returned by getChannels(104). channelAdapter is built in
     * selectTab with last argument 0 and itemViewListener. sortAdapter is built in showDetailPage
     * with 1 and the drag, drop and remove listeners.
     */
    private ChannelListAdapter channelAdapter;
    private ChannelListAdapter sortAdapter;
    private GridView contentGrid;
    private VideoGridAdapter recordAdapter;
    private DraggableListView sortList;
    private TextView regionText;
    private ImageView regionFlag;
    private RelativeLayout regionButton;
    /**
     * Recordings shown in contentGrid. Positions in it must match grid positions, because the
     * click, long-click and delete code index it with the grid position. selectTab(TAB_RECORD) and
     * message 5 replace it.
     */
    private ArrayList<AppUtils.RecordingInfo> recordList = new ArrayList<>();

    /**
     * The same four constants are reused for currentTab and settingsTab, each with its own
     * mapping.
     */
    private final int TAB_LIVE = 0;
    private final int TAB_RECORD = 1;
    private final int TAB_EPG = 2;
    private final int TAB_SETTING = 3;

    /**
     * settingsTab picks the detail page under the settings page, as showDetailPage maps it:
     * TAB_LIVE is the sort list, TAB_RECORD the scan pager, TAB_EPG the device page and
     * TAB_SETTING the parental page.
     */
    private int settingsTab = TAB_LIVE;
    /**
     * currentTab picks the top-level page instead: TAB_LIVE shows the channel list, TAB_RECORD
     * the recordings grid and TAB_EPG the settings page. selectTab has no case for TAB_SETTING.
     */
    private int currentTab = TAB_LIVE;

    /**
     * Bound anew each time the parental page is inflated in showDetailPage, so they point at the
     * page currently shown.
     */
    private CheckBox sexCheckBox;
    private CheckBox violenceCheckBox;
    private CheckBox drugsCheckBox;
    /**
     * Set when the reset-password button is pressed and cleared by showPasswordResult only on a
     * valid result. While it stays set, cancelling the result dialog opens the reset dialog again.
     */
    private boolean passwordResetPending = false;

    /**
     * When a call starts ringing, savedMute keeps the session's mute value before it is forced to
     * 1. callRinging makes sure the value is saved only once per call and restored only when the
     * phone goes idle after ringing.
     */
    private boolean callRinging = false;
    private int savedMute = 0;

    String insertSql = "insert into channel_list (channel_name,id,channel_const_info,channel_hz)values (?,?,?,?)";
    /**
     * Dismissed and cleared in onInitialEnd, whatever the init result.
     */
    private LoadingDialog loadingDialog = null;
    private Thread exitThread = null;
    /**
     * Set first thing in exitApp. openTunerDevice and onDeinitialEnd check it, so no device is
     * opened and no insert-tuner screen is started while the app is shutting down.
     */
    private boolean exiting = false;
    /**
     * Recomputed from the stored password each time the parental pane is requested. An empty
     * stored password makes the pane ask to set one up.
     */
    private boolean passwordNotSet = true;
    /**
     * Starts locked. A correct password, a successful setup or any reset attempt clears it, and
     * building the parental page sets it again, so leaving the page and coming back asks for the
     * password again.
     */
    private boolean parentalLocked = true;
    /**
     * Created on the first showMoreMenu call and reused. Back and the more button dismiss it.
     */
    private PopupWindow moreMenu = null;
    /**
     * Makes onResume call showSplashIfNeeded only once for this activity instance.
     */
    private boolean splashShown = false;
    /**
     * Set when onCreate starts the welcome screen. It makes the next onResume skip tuner init and
     * channel loading; onPause clears it so the resume after the welcome screen does that work.
     */
    public boolean inOtherActivityFromCreate = false;
    /**
     * True from onResume to onPause. onServicesLoaded merges refreshed service data only while it
     * is set, so results that arrive after pausing are dropped.
     */
    private boolean channelRefreshEnabled = false;
    /**
     * Copied from SysApplication in onResume and cleared there once a tuner is found. While set,
     * the live and EPG tabs are hidden, message 2 is not sent and the more menu does not open.
     */
    private boolean memoryLost = false;

    /**
     * Shows the sort list pane. settingsTab TAB_LIVE is the value showDetailPage maps to the
     * draggable channel list.
     */
    public View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (sortBg != null)
                sortBg.setVisibility(View.VISIBLE);
            if (scanBg != null)
                scanBg.setVisibility(View.INVISIBLE);
            if (deviceBg != null)
                deviceBg.setVisibility(View.INVISIBLE);
            if (parentalBg != null)
                parentalBg.setVisibility(View.INVISIBLE);
            settingsTab = TAB_LIVE;
            showDetailPage(settingsTab);
        }
    };

    /**
     * Shows the scan pane. settingsTab TAB_RECORD makes showDetailPage call createScanView.
     */
    public View.OnClickListener scanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (sortBg != null)
                sortBg.setVisibility(View.INVISIBLE);
            if (scanBg != null)
                scanBg.setVisibility(View.VISIBLE);
            if (deviceBg != null)
                deviceBg.setVisibility(View.INVISIBLE);
            if (parentalBg != null)
                parentalBg.setVisibility(View.INVISIBLE);
            settingsTab = TAB_RECORD;
            showDetailPage(settingsTab);
        }
    };

    /**
     * Shows the parental pane. TAB_SETTING makes showDetailPage run the password set-up, unlock or
     * page logic. The password dialogs re-enter here through parentalLayout.performClick.
     */
    public View.OnClickListener parentalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (sortBg != null)
                sortBg.setVisibility(View.INVISIBLE);
            if (scanBg != null)
                scanBg.setVisibility(View.INVISIBLE);
            if (deviceBg != null)
                deviceBg.setVisibility(View.INVISIBLE);
            if (parentalBg != null)
                parentalBg.setVisibility(View.VISIBLE);
            settingsTab = TAB_SETTING;
            showDetailPage(settingsTab);
        }
    };

    /**
     * Shows the device information pane, which showDetailPage maps from TAB_EPG.
     */
    public View.OnClickListener deviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (sortBg != null)
                sortBg.setVisibility(View.INVISIBLE);
            if (scanBg != null)
                scanBg.setVisibility(View.INVISIBLE);
            if (deviceBg != null)
                deviceBg.setVisibility(View.VISIBLE);
            if (parentalBg != null)
                parentalBg.setVisibility(View.INVISIBLE);
            settingsTab = TAB_EPG;
            showDetailPage(settingsTab);
        }
    };

    /**
     * Moves one channel from cur_pos to to_pos in the list from getChannels(104), then writes the
     * whole list back in its new order. to_pos counts positions after the removal. For example,
     * [A,B,C,D] with cur_pos 0 and to_pos 2 becomes [B,C,D] and then [B,C,A,D].
     */
    private DraggableListView.DropListener dropListener = new DraggableListView.DropListener() {
        @Override
        public void onDrop(int cur_pos, int to_pos) {
            ArrayList<AppUtils.ChannelInfo> channelList = tunerManager.getChannels(104);
            if (channelList != null) {
                AppUtils.ChannelInfo tempChannelInfo = channelList.get(cur_pos);
                channelList.remove(tempChannelInfo);
                channelList.add(to_pos, tempChannelInfo);
                // Keeps the highlight on the moved channel, at its new position.
                sortAdapter.setSelectedIndex(to_pos);
                sortAdapter.notifyDataSetChanged();
                sortList.setAdapter(sortAdapter);
                // The same write-back (saveChannels, then saveChannel for each entry in list
                // order) runs after a removal, after a region change and in releaseResources. The
                // lcn is written along with the name, id, constant info and frequency.
                tunerManager.saveChannels();
                for (int i = 0; i < channelList.size(); i++) {
                    AppUtils.ChannelInfo channel = channelList.get(i);
                    tunerManager.saveChannel(channel.name, channel.id, channel.constInfo, channel.frequency, channel.lcn);
                }
            }
        }
    };

    /**
     * Deletes the channel at position which and writes back the remaining list with the same save
     * sequence as a drop. The adapter selection is left as it was.
     */
    private DraggableListView.RemoveListener removeListener = new DraggableListView.RemoveListener() {
        @Override
        public void onRemove(int which) {
            ArrayList<AppUtils.ChannelInfo> channelList = tunerManager.getChannels(104);
            if (channelList != null) {
                AppUtils.ChannelInfo tempChannelInfo = channelList.get(which);
                channelList.remove(tempChannelInfo);
                sortAdapter.notifyDataSetChanged();
                sortList.setAdapter(sortAdapter);
                tunerManager.saveChannels();
                for (int i = 0; i < channelList.size(); i++) {
                    AppUtils.ChannelInfo channel = channelList.get(i);
                    tunerManager.saveChannel(channel.name, channel.id, channel.constInfo, channel.frequency, channel.lcn);
                }
            }
        }
    };

    /**
     * Marks the long-pressed row as selected and vibrates for 200 ms to show the drag can begin.
     */
    private DraggableListView.LongClickListener longClickListener = new DraggableListView.LongClickListener() {
        @Override
        public void onLongClick(final int position) {
            sortAdapter.setSelectedIndex(position);
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // vibrate(long) is the old single-shot call. The app needs vibrate permission for it
            // to succeed.
            vibrator.vibrate(200);
        }
    };

    /**
     * Stores the flag and then pushes the whole content filter to the live session. The parental
     * page attaches this listener before calling setChecked with the stored value, so it also
     * fires while the page is being built whenever the stored value differs from the inflated
     * state.
     */
    public CompoundButton.OnCheckedChangeListener sexCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ParentalSettings.getInstance().setSex(MainActivity.this, isChecked);
            ParentalSettings.getInstance().applyContentFilter(MainActivity.this, ciplSession);
        }
    };

    public CompoundButton.OnCheckedChangeListener violenceCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ParentalSettings.getInstance().setViolence(MainActivity.this, isChecked);
            ParentalSettings.getInstance().applyContentFilter(MainActivity.this, ciplSession);
        }
    };

    public CompoundButton.OnCheckedChangeListener drugsCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ParentalSettings.getInstance().setDrugs(MainActivity.this, isChecked);
            ParentalSettings.getInstance().applyContentFilter(MainActivity.this, ciplSession);
        }
    };

    /**
     * Starts ChannelScanActivity with no scan extras. manualScanClickListener starts the same
     * activity with isManualScan and the chosen frequency, bandwidth and frontend.
     */
    public View.OnClickListener regionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.setClass(MainActivity.this, ChannelScanActivity.class);
            startActivity(intent);
        }
    };

    // Dropdown list for region selection.
    private RegionPopup regionPopup = null;

    /**
     * Opens the region chooser, creating the popup on first use. The region list is fetched again
     * on every click, so the popup shows what tunerManager reports now.
     */
    public View.OnClickListener regionButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (regionPopup == null)
                regionPopup = new RegionPopup(MainActivity.this);

            regionItems = tunerManager.getRegions();
            // A single region of source type 81 offers presets instead of regions.
            if (regionItems.size() == 1) {
                AppUtils.RegionItem region = regionItems.get(0);
                if (region.sourceType == 81) {
                    if (presetPopup == null)
                        presetPopup = new RegionPopup(MainActivity.this);

                    presetItems = tunerManager.getPresets(region.sourceType);
                    presetPopup.setRegions(presetItems);
                    presetPopup.setOnItemClickListener(presetItemClickListener);
                    // Show is called only when the popup is not already up, so repeated taps do
                    // not stack windows.
                    if (!presetPopup.isShowing())
                        presetPopup.show();
                    return;
                }
            }

            regionPopup.setRegions(regionItems);
            regionPopup.setOnItemClickListener(regionItemClickListener);
            // The current region is highlighted by name, so if no entry has that name nothing is
            // highlighted.
            AppUtils.RegionItem region = tunerManager.getCurrentRegion(MainActivity.this);
            regionPopup.selectRegionByName(region.name);
            if (!regionPopup.isShowing())
                regionPopup.show();
        }
    };

    /**
     * Results of the parental password dialogs, which showPasswordResult turns into messages.
     * PASSWORD_WRONG comes from a wrong current password in the reset dialog, and PASSWORD_BLOCKED
     * from a wrong entry at the unlock prompt.
     */
    public static enum PasswordStatus {
        PASSWORD_OK,
        PASSWORD_WRONG,
        PASSWORD_NOT_CONFIRM,
        PASSWORD_EMPTY,
        PASSWORD_BLOCKED
    }

    /**
     * Filled by getPresets in regionButtonListener. presetItemClickListener indexes it by popup
     * position, so the two must stay in step.
     */
    private ArrayList<AppUtils.RegionItem> presetItems = new ArrayList<AppUtils.RegionItem>();

    /**
     * Refreshed on every region button click and indexed by regionItemClickListener with the popup
     * position.
     */
    private ArrayList<AppUtils.RegionItem> regionItems = new ArrayList<AppUtils.RegionItem>();

    private RegionPopup presetPopup = null;

    /**
     * Applies the chosen region, writes back the channel list and then shows or hides the scan
     * page header for the new region. scanView is not null here, because this listener is set only
     * from regionButtonListener and regionButton exists only after createScanView has inflated
     * scanView.
     */
    private AdapterView.OnItemClickListener regionItemClickListener =
            new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {
                    // The popup is dismissed before the region is applied, so a failure further on
                    // does not leave it open.
                    regionPopup.dismiss();

                    AppUtils.RegionItem region = regionItems.get(position);
                    regionName = AppUtils.getString(MainActivity.this, region.labelRes);
                    regionFlagRes = region.flagRes;
                    tunerManager.setRegion(MainActivity.this, region.name);
                    regionText.setText(regionName);
                    regionFlag.setImageResource(regionFlagRes);

                    // Writes the channel list back with the usual saveChannels and per-channel
                    // saveChannel sequence after the region change.
                    tunerManager.saveChannels();
                    for (AppUtils.ChannelInfo channel : tunerManager.getChannels(104)) {
                        tunerManager.saveChannel(channel.name, channel.id, channel.constInfo, channel.frequency, channel.lcn);
                    }

                    // The header (region and manual tabs) is shown only when manual scan is
                    // enabled on the device and tunerManager enables the header for this region.
                    // createScanView uses the same test.
                    boolean showManualScan;
                    boolean showHeader;
                    if (DeviceConfig.isManualScanEnabled() && tunerManager.isScanHeaderEnabled(MainActivity.this)) {
                        showManualScan = true;
                        showHeader = true;
                    } else {
                        showManualScan = false;
                        showHeader = false;
                    }

                    LinearLayout header = (LinearLayout) scanView.findViewById(R.id.llScanPageHeader);
                    View headerDivider = scanView.findViewById(R.id.header_divider);
                    if (scanPager != null)
                        scanPager.setPagingEnabled(showManualScan);
                    if (header != null)
                        header.setVisibility(showHeader ? View.VISIBLE : View.GONE);

                    if (pagerIndicator != null) {
                        if (showHeader == false) {
                            // A zero-distance animation with fillAfter false replaces any earlier
                            // fill-after slide, so the indicator loses its page-1 offset before it
                            // is hidden.
                            Animation anim = new TranslateAnimation(0, 0, 0, 0);
                            anim.setFillAfter(false);
                            pagerIndicator.startAnimation(anim);
                        }
                        pagerIndicator.setVisibility(showHeader ? View.VISIBLE : View.GONE);
                    }

                    if (headerDivider != null) {
                        headerDivider.setVisibility(showHeader ? View.VISIBLE : View.GONE);
                    }
                }
            };

    /**
     * Loads a preset on the live session, saves it as the launch preset, resets the current
     * channel and refreshes the channel list and EPG tab.
     */
    private AdapterView.OnItemClickListener presetItemClickListener =
            new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {
                    AppUtils.RegionItem region = presetItems.get(position);
                    // Tells the live session to load the chosen preset. With presetId 3 the
                    // command reads "load preset 81 3".
                    ciplSession.sendCommand("load preset 81 " + region.presetId);

                    AppUtils.applyPreset(MainActivity.this, true, 81, region.presetId);
                    // The current channel is reset, so the next playback picks a channel from the
                    // new preset's list.
                    tunerManager.resetCurrentChannel(104);
                    updateEpgTabVisibility();

                    // Invalidating, rather than just notifying, makes the channel list rebuild all
                    // rows from the new data.
                    if (channelAdapter != null)
                        channelAdapter.notifyDataSetInvalidated();
                    presetPopup.dismiss();
                }
            };

    /**
     * Does nothing when the live tab is already current, so the list is not rebuilt and does not
     * lose its scroll position.
     */
    public View.OnClickListener liveTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentTab != TAB_LIVE) {
                currentTab = TAB_LIVE;
                selectTab(currentTab);
            }
        }
    };

    /**
     * Called by channelAdapter for each row it binds. It marks the row of the service now playing
     * and gives the row a click handler that opens live playback at that list position.
     */
    ChannelListAdapter.OnItemViewListener itemViewListener = new ChannelListAdapter.OnItemViewListener() {
        @Override
        public void onItemView(View itemView, final int position) {
            // The current service index is turned into a list position before comparing, so the
            // highlight follows the service even after the sort order changes.
            if (position == tunerManager.getChannelPosition(tunerManager.getCurrentServiceIndex())) {
                itemView.setBackgroundResource(R.drawable.bg_ctrl_setup_s);
            } else {
                itemView.setBackgroundResource(R.drawable.bg_ctrl_list_item);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // playbackLaunching blocks a second launch until 500 ms after the first, so a
                    // double tap opens PlaybackActivity only once.
                    if (playbackLaunching == false) {
                        ArrayList<AppUtils.ChannelInfo> channelList = tunerManager.getChannels(104);
                        if (channelList != null) {
                            // An empty list starts no playback. The interstitial check below still
                            // runs whenever the list is not null.
                            if (channelList.size() > 0) {
                                playbackLaunching = true;
                                Intent intent = new Intent();
                                intent.putExtra("isLive", true);
                                intent.putExtra("servicePosition", position);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                                intent.setClass(MainActivity.this, PlaybackActivity.class);
                                startActivity(intent);
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        playbackLaunching = false;
                                    }
                                }, 500);
                            }

                            if (AppUtils.shouldShowAd()) {
                                AdManager.getInstance(MainActivity.this).showInterstitial();
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Thumbnails are loaded only when scrolling stops, so flinging through the grid does not start
     * a load for every cell passed. The cast assumes a VideoGridAdapter, and this listener is
     * attached only to contentGrid, which gets one in selectTab.
     */
    private AbsListView.OnScrollListener gridScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            VideoGridAdapter adapter = (VideoGridAdapter) view.getAdapter();
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    adapter.loadVisibleThumbnails(view);
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    adapter.setCheckable(true);
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    adapter.setCheckable(true);
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    };
    /**
     * Shared guard for channel rows, grid clicks and message 6. Each launch sets it, and a 500 ms
     * delayed post or message 6 clears it.
     */
    private boolean playbackLaunching = false;
    AdapterView.OnItemClickListener contentItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Ignores clicks while a launch is in progress and positions past the end of
                    // recordList, which can happen if the list was replaced after the grid last
                    // drew.
                    if (!playbackLaunching && recordList != null && recordList.size() > position) {
                        playbackLaunching = true;
                        final AppUtils.RecordingInfo record = recordList.get(position);

                        // The thumbnail loader keeps the file open; stop it so the player can open it.
                        stopThumbnailLoading();

                        Log.i(TAG, "contents2 :" + record.filePath);
                        Intent intent = new Intent();
                        intent.putExtra("isLive", false);
                        intent.putExtra("file_path", record.filePath);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        intent.setClass(MainActivity.this, PlaybackActivity.class);
                        startActivity(intent);

                        // Clears the guard 500 ms later, so the grid accepts clicks again once
                        // PlaybackActivity has come up.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playbackLaunching = false;
                            }
                        }, 500);
                    }
                }

            };
    /**
     * Asks for confirmation before deleting a recording, then shows a progress dialog that cannot
     * be cancelled and runs DeleteRecordTask. It returns true even for a stale position, so the
     * long press never also counts as a click.
     */
    AdapterView.OnItemLongClickListener contentItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            if (recordList != null && recordList.size() > position) {
                AppUtils.RecordingInfo record = recordList.get(position);
                final String filePath = record.filePath;
                final String msgTitle = AppUtils.getString(MainActivity.this, R.string.str_delete);
                String name = record.name;
                // A recording without a name is labelled by its 1-based position. Position 2
                // becomes the recording string followed by " 3".
                if (name == null || name.length() == 0) {
                    name = AppUtils.getString(MainActivity.this, R.string.str_recording) + " " + (position + 1);
                }
                String okText = AppUtils.getString(MainActivity.this, R.string.str_ok);
                String cancelText = AppUtils.getString(MainActivity.this, R.string.str_cancel);
                final String msgText = msgTitle + " \"" + name + " \"";

                new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle(msgTitle)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(msgText + "?")
                        .setNegativeButton(cancelText, null)
                        .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The progress dialog cannot be cancelled, so the user cannot act
                                // on the grid until onPostExecute cancels it.
                                ProgressDialog ringProgressDialog = new ProgressDialog(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                                ringProgressDialog.setTitle(msgTitle);
                                ringProgressDialog.setMessage(msgText);
                                ringProgressDialog.setIndeterminate(true);
                                ringProgressDialog.setCancelable(false);
                                ringProgressDialog.setOnCancelListener(null);
                                // Kept in a field because onPostExecute cancels it later from a
                                // posted runnable.
                                deleteProgressDialog = ringProgressDialog;
                                deleteProgressDialog.show();

                                // The grid position at confirm time is passed to the task, and
                                // onPostExecute removes the recordList entry at that index once
                                // deletion finishes.
                                deleteTask = new DeleteRecordTask(MainActivity.this, filePath, position);
                                deleteTask.execute();
                            }
                        })
                        .create().show();
            }
            return true;
        }
    };
    /**
     * Cleared in onPostExecute. The field is assigned before execute, so it stays set for as long
     * as a delete is running.
     */
    DeleteRecordTask deleteTask = null;
    private ProgressDialog deleteProgressDialog = null;

    /**
     * Deletes one recording's video file, its thumbnail file and its database row in the
     * background, then removes the entry from recordList and refreshes the grid on the UI thread.
     * Each file step catches its own exceptions, so one failing step does not stop the later ones.
     */
    class DeleteRecordTask extends AsyncTask<Void, Integer, Void> {
        Context context = null;
        String filePath = "";
        int recordIndex = 0;

        public DeleteRecordTask(Context aContext, final String aPath, int index) {
            context = aContext;
            filePath = aPath;
            recordIndex = index;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "doInBackground------>DeleteRecordThread-->1");
            stopThumbnailLoading();
            Log.i(TAG, "doInBackground------>DeleteRecordThread-->2");

            // With no path, nothing on disk or in the database is touched, but onPostExecute still
            // runs and removes the grid entry at recordIndex.
            if (filePath == null || filePath.equals("")) {
                return null;
            }

            File file = new File(filePath);

            // delete the program ts file.
            try {
                // The thumbnail and database steps run even if the file was missing or could not
                // be deleted.
                if (file.exists()) {
                    boolean ok = file.delete();
                    Log.i(TAG, "Delete TS file-->" + file.getPath() + " ret: " + ok);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // delete the program thumbnail file.
            SQLiteDatabase database = AppUtils.getInstance(context).getDatabase();
            if (database != null) {
                try {
                    // The thumbnail path is looked up in the database before the row is deleted
                    // below; an empty result skips the thumbnail file.
                    String thumbPath = AppUtils.getThumbnailPath(database, filePath);
                    if (!thumbPath.equals("")) {
                        File thumbFile = new File(thumbPath);
                        if (thumbFile.exists()) {
                            thumbFile.delete();
                            Log.i(TAG, "Delete TN file-->" + thumbFile.getPath());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // delete the record from database.
            if (database != null) {
                // The database row is removed whether or not the files were deleted, so the
                // recording drops out of later getRecordings results.
                AppUtils.deleteFromDb(database, filePath);
                Log.i(TAG, "Delete DB:" + filePath);
            }
            return null;
        }

        /**
         * onPostExecute already runs on the UI thread. The extra post runs the list update after
         * anything uiHandler has already queued.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final int index = recordIndex;

            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deleteTask = null;
                        // deleteProgressDialog is set by the delete confirmation before the task
                        // starts.
                        deleteProgressDialog.cancel();
                        deleteProgressDialog = null;

                        // The removed item's hash goes to setItems; it stays null if the index is
                        // no longer in range, for example after message 5 replaced the list with a
                        // shorter one.
                        Integer recordHash = null;
                        if (recordList != null && recordList.size() > index) {
                            try {
                                AppUtils.RecordingInfo record = recordList.get(index);
                                recordHash = record.hashCode();
                                recordList.remove(index);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        recordAdapter.setItems(recordList, false, recordHash);
                        recordAdapter.notifyDataSetChanged();
                        if (uiHandler != null) {
                            // Thumbnails are reloaded in a further post, so the grid can lay out
                            // its new cells after notifyDataSetChanged before the visible ones are
                            // picked.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        recordAdapter.loadVisibleThumbnails(contentGrid);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }


    /**
     * Shows the recordings page unless it is already current. selectTab reloads recordList and
     * starts loading thumbnails.
     */
    public View.OnClickListener recordTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentTab != TAB_RECORD) {
                currentTab = TAB_RECORD;
                selectTab(currentTab);
            }

        }
    };
    /**
     * Opens the EPG screen as a separate activity with a slide-up transition. currentTab is left
     * unchanged, so returning shows the page that was current before.
     */
    public View.OnClickListener epgTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.setClass(MainActivity.this, EpgActivityEx.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
        }
    };
    /**
     * Opens the settings page. The show calls may move settingsTab off a hidden entry, so
     * showDetailPage must run after them.
     */
    public View.OnClickListener settingTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentTab != TAB_EPG) {
                boolean isShow = !DeviceConfig.isSortHidden();
                showChannelSortTab(isShow);

                // The parental entry is offered only for an ISDB-T tuner type and when
                // DeviceConfig does not hide it.
                isShow = !DeviceConfig.isParentalHidden() && (CiplContainer.getTunerType() == CiplContainer.TUNER_TYPE_ISDBT);
                showParentalTab(isShow);

                isShow = !DeviceConfig.isAboutHidden();
                showAboutTab(isShow);

                // currentTab is set before selectTab runs, so selectTab and later redraws such as
                // onUpdateDialogOk see the settings page as current.
                currentTab = TAB_EPG;

                showDetailPage(settingsTab);
                selectTab(currentTab);
            }

        }
    };

    /**
     * Ignored while memoryLost; otherwise toggles the more menu.
     */
    public View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!memoryLost) {
                if (moreMenu != null && moreMenu.isShowing()) {
                    moreMenu.dismiss();
                } else {
                    showMoreMenu();
                }
            }
        }
    };
    /**
     * Registers this activity as playback and program-update listener on the default session.
     * onResume registers again and onPause clears both.
     */
    private void bindSessionListeners() {
        ciplContainer.getSession(CiplContainer.mDefSessionStr).setPlaybackListener(this);
        ciplContainer.getSession(CiplContainer.mDefSessionStr).setProgramUpdateListener(this);
    }

    /**
     * Looks up the tab, page and settings-entry views and attaches their click listeners. The live
     * tab and sort entry start highlighted to match the initial currentTab and settingsTab.
     */
    private void bindViews() {
        liveTabLayout = findViewById(R.id.rl_btn_live_tv);
        recordTabLayout = findViewById(R.id.rl_btn_record);
        epgTabLayout = findViewById(R.id.rl_btn_epg);
        settingTabLayout = findViewById(R.id.rl_btn_setting);

        liveTvLabel = (TextView) findViewById(R.id.btn_live_tv);
        recordLabel = (TextView) findViewById(R.id.btn_record);
        epgLabel = (TextView) findViewById(R.id.btn_epg);
        settingLabel = (TextView) findViewById(R.id.btn_setting);
        // The view is cast to Button but stored as a TextView, so only TextView methods are used
        // on it.
        moreButton = (Button) findViewById(R.id.btn_more);

        liveTabLayout.setBackgroundResource(R.drawable.button_tab_s_left);

        sortLayout = (RelativeLayout) findViewById(R.id.sort_layout);
        scanLayout = (RelativeLayout) findViewById(R.id.scan_layout);
        parentalLayout = (RelativeLayout) findViewById(R.id.parental_layout);
        deviceLayout = (RelativeLayout) findViewById(R.id.device_layout);

        pageSetting = (RelativeLayout) findViewById(R.id.page_setting);
        pageLiveTv = (RelativeLayout) findViewById(R.id.page_live_tv);
        pageRecord = (RelativeLayout) findViewById(R.id.page_record);

        sortBg = (ImageView) findViewById(R.id.sort_bg);
        scanBg = (ImageView) findViewById(R.id.scan_bg);
        parentalBg = (ImageView) findViewById(R.id.parental_bg);
        deviceBg = (ImageView) findViewById(R.id.device_bg);

        detailsLayout = (FrameLayout) findViewById(R.id.details);

        sortTv = (TextView) findViewById(R.id.sort_tv);
        scanTv = (TextView) findViewById(R.id.scan_tv);
        parentalTv = (TextView) findViewById(R.id.parental_tv);
        deviceTv = (TextView) findViewById(R.id.device_tv);
        titleText = (TextView) findViewById(R.id.title);

        channelList = (ListView) findViewById(R.id.channellist);
        contentGrid = (GridView) findViewById(R.id.grid_content);

        divider1 = (ImageView) findViewById(R.id.divider1);
        divider2 = (ImageView) findViewById(R.id.divider2);
        divider3 = (ImageView) findViewById(R.id.divider3);
        divider4 = (ImageView) findViewById(R.id.divider4);

        if (sortLayout != null)
            sortLayout.setOnClickListener(sortClickListener);
        if (scanLayout != null)
            scanLayout.setOnClickListener(scanClickListener);
        if (parentalLayout != null)
            parentalLayout.setOnClickListener(parentalClickListener);
        if (deviceLayout != null)
            deviceLayout.setOnClickListener(deviceClickListener);

        // Only the sort highlight is turned on here; it matches settingsTab starting at TAB_LIVE.
        if (sortBg != null)
            sortBg.setVisibility(View.VISIBLE);

        if (sortTv != null)
            sortTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        if (scanTv != null)
            scanTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        if (parentalTv != null)
            parentalTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        if (deviceTv != null)
            deviceTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        if (titleText != null)
            titleText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        if (liveTabLayout != null)
            liveTabLayout.setOnClickListener(liveTabClickListener);
        if (recordTabLayout != null) {
            recordTabLayout.setOnClickListener(recordTabClickListener);
        }
        if (epgTabLayout != null) {
            epgTabLayout.setOnClickListener(epgTabClickListener);
        }
        if (settingTabLayout != null)
            settingTabLayout.setOnClickListener(settingTabClickListener);
        if (moreButton != null)
            moreButton.setOnClickListener(moreClickListener);

        // In compact layouts the record tab takes its natural width instead of a share of the row.
        // recordTabLayout is used without a null check here, so the layout must contain it.
        if (DeviceConfig.isCompactLayout()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recordTabLayout.getLayoutParams();
            params.weight = 0;
            params.rightMargin = 0;
            recordTabLayout.setLayoutParams(params);
        }
    }

    /**
     * Handles message 11, which ends one thumbnail request. It resets thumbnailBusy, unhooks the
     * thumbnail session's listeners, wakes a playTsFile caller waiting on the pending path and
     * clears the path and listener so the next request can start.
     */
    private void releaseSessionListeners() {
        thumbnailBusy = false;

        CiplContainer.SessionItem session = ciplContainer.getSession(CiplContainer.mSessionStr_Ex2);
        if (session != null) {
            session.setPlaybackListener(null);
            session.setThumbnailListener(null);
            session.setServiceListener(null);
        }

        if (tsFileListener != null) {
            // notify needs the object's monitor, so each wake-up runs inside a synchronized block
            // on the same object. The finally clears the field even if notify throws.
            synchronized (tsFileListener) {
                try {
                    tsFileListener.notify();
                } catch (Exception e) {
                } finally {
                    tsFileListener = null;
                }
            }
        }

        if (tsFilePath != null) {
            // notifyAll wakes every playTsFile caller waiting on this path. The path is set to
            // null inside the lock, and playTsFile re-checks it under the same lock, so a caller
            // that has not yet started to wait does not wait forever.
            synchronized (tsFilePath) {
                try {
                    tsFilePath.notifyAll();
                } catch (IllegalMonitorStateException ex) {
                    ex.printStackTrace();
                } finally {
                    tsFilePath = null;
                }
            }
        }
    }

    /**
     * Handles message 8. It tries to select service 0 on the thumbnail session; a failure, or a
     * tuner that is not ready, closes the source and ends the request through message 11. On
     * success a 10-second timeout (message 12) is armed.
     */
    private void checkThumbnailStep() {
        if (!tunerReady || gtnSession.select("service", 0).isFailure()) {
            closeThumbnailSource();
            uiHandler.sendEmptyMessageDelayed(11, 0);
        } else {
            uiHandler.sendEmptyMessageDelayed(12, 10000);
        }
    }

    /**
     * Handles message 9 from serviceListener. Only the first service change per opened file asks
     * for a thumbnail; thumbnailBusy blocks repeats until openThumbnailSource or
     * releaseSessionListeners clears it.
     */
    private void onServiceChanged() {
        if (thumbnailBusy) {
            Log.d(TAG, "pmsg_tn_tvc_service_changed --> return");
            return;
        }
        thumbnailBusy = true;

        // Drops the previous timeout first, so the 10 seconds below count from this request.
        if (uiHandler.hasMessages(12))
            uiHandler.removeMessages(12);

        if (!tunerReady) {
            closeThumbnailSource();
            uiHandler.sendEmptyMessageDelayed(11, 0);
        } else {
            // Asks the thumbnail session for a bitmap thumbnail. The answer comes back through
            // thumbnailListener as message 10, or message 12 fires after 10 seconds.
            ciplManager.execute(CiplContainer.mSessionStr_Ex2, "thumbnail bmp 0");
            Log.d(TAG, "pmsg_tn_tvc_service_changeed         send cmd : (thumbnail bmp)");
            uiHandler.sendEmptyMessageDelayed(12, 10000);
        }
    }

    /**
     * Handles message 12, which a timeout, end of file or failed open all send. It closes the
     * source, records the timeout in AppUtils and ends the request through message 11.
     */
    private void onThumbnailTimeout() {
        Log.e(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX ----> get thumbnai time out!");
        if (uiHandler.hasMessages(12))
            uiHandler.removeMessages(12);

        closeThumbnailSource();
        AppUtils.setThumbnailTimeout(true);
        uiHandler.sendEmptyMessageDelayed(11, 0);
    }

    private void closeThumbnailSource() {
        if (gtnSession != null) {
            Log.i(TAG, "==========================Thumbnail close Source 1");
            gtnSession.close();
            Log.i(TAG, "==========================Thumbnail close Source 2");
        }
    }

    /**
     * Shuts the app down. It sets exiting first, waits for exitThread if one exists and calls
     * releaseResources so the scan and channel list are written back. Only then does it ask the
     * application to exit, kill the package's background processes, finish and kill its own
     * process.
     */
    private void exitApp() {
        exiting = true;
        Log.i(TAG, "enter exitApp");
        if (exitThread != null) {
            try {
                exitThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        releaseResources();
        String str = ((SysApplication) getApplication()).exitWithLog();
        Log.i(TAG, "retStr: " + str);

        ActivityManager activityMng = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityMng.killBackgroundProcesses(getPackageName());
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Shows the more menu as a drop-down under the tab container. The popup is built only on the
     * first call, so its restore-default handler is attached once.
     */
    private void showMoreMenu() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout)layoutInflater.inflate(R.layout.more_menu, null);
        if (moreMenu == null) {
            moreMenu = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            moreMenu.setFocusable(true);
            moreMenu.setOutsideTouchable(true);
            moreMenu.setBackgroundDrawable(new BitmapDrawable());
            layout.findViewById(R.id.rl_restore_default).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmRestoreDefault();
                    moreMenu.dismiss();
                }
            });
        }

        LinearLayout tabContainer = (LinearLayout) findViewById(R.id.tab_container);
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The x offset is the screen width minus the popup's recorded width, measured from the tab
        // container's left edge.
        int xPos = dm.widthPixels - moreMenu.getWidth();
        moreMenu.showAsDropDown(tabContainer, xPos, 0);
        moreMenu.update();
    }

    /**
     * Asks before resetting settings. The dialog cannot be cancelled by back or outside touch, so
     * the user must pick restore or cancel.
     */
    private void confirmRestoreDefault() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(AppUtils.getString(this, R.string.str_restore_default_info));
        builder.setTitle(R.string.str_restore_default);

        String okText = AppUtils.getString(this, R.string.str_restore);
        String cancelText = AppUtils.getString(this, R.string.str_cancel);
        builder.setCancelable(false);
        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                restoreDefaultSettings();
            }
        });
        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * The live tuner is paused before the settings reset. Then the scan is restored from the scan
     * file, the channel list rebuilt from it and the current page redrawn.
     */
    private void restoreDefaultSettings() {
        if (tunerManager != null) {
            ciplContainer.pauseLivingTuner("MainActivity-restoreDefaultSetting");
            tunerManager.resetSettings(this);
            ciplSession.sendCommand("restorescan " + tunerManager.getScanFilePath());
            tunerManager.refreshServiceData();
            // The detail pane is rebuilt only when the settings page is current, since
            // showDetailPage replaces whatever detailsLayout holds.
            if (currentTab == TAB_EPG) {
                showDetailPage(settingsTab);
            }
            selectTab(currentTab);
            updateEpgTabVisibility();
        }
    }

    /**
     * Offers to switch the video codec mode to 0 after a decoder problem. Both callers first check
     * that the mode is not 0 and then mark the decoder as checked, so the dialog appears at most
     * once.
     */
    private void showDecoderError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(AppUtils.getString(this, R.string.str_decoder_errinfo));
        builder.setTitle(R.string.str_decoder_errtitle);
        String okText = AppUtils.getString(this, R.string.str_decoder_confirm);
        String cancelText = AppUtils.getString(this, R.string.str_decoder_ignore);
        builder.setCancelable(false);
        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                tunerManager.setVideoCodecMode(MainActivity.this, 0);
            }
        });
        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * The EPG tab is hidden when there are no channels or while memoryLost.
     */
    private void updateEpgTabVisibility() {
        if (tunerManager.getChannels(104).size() <= 0 || memoryLost) {
            epgTabLayout.setVisibility(View.GONE);
        } else {
            epgTabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In memory-lost mode it hides the live and EPG tabs and every settings entry except the
     * device one, and points settingsTab at the device pane. Unless the settings page is current,
     * it shows the recordings page through selectTab, which leaves currentTab itself unchanged.
     */
    private void updateTabsVisibility() {
        if (((SysApplication) getApplication()).getMemoryLost()) {
            liveTabLayout.setVisibility(View.GONE);
            epgTabLayout.setVisibility(View.GONE);
            if (currentTab != TAB_EPG) {
                selectTab(TAB_RECORD);
            }
            View divider0 = findViewById(R.id.divider0);
            if (divider0 != null) {
                divider0.setVisibility(View.GONE);
            }
            View sortLayout = findViewById(R.id.sort_layout);
            if (sortLayout != null) {
                sortLayout.setVisibility(View.GONE);
            }
            View divider = findViewById(R.id.divider1);
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
            View scanLayout = findViewById(R.id.scan_layout);
            if (scanLayout != null) {
                scanLayout.setVisibility(View.GONE);
            }
            divider = findViewById(R.id.divider2);
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
            View parentalCltLayout = findViewById(R.id.parental_layout);
            if (parentalCltLayout != null) {
                parentalCltLayout.setVisibility(View.GONE);
            }
            // TAB_EPG is the device pane, the only settings entry left visible in this mode.
            settingsTab = TAB_EPG;
            if (deviceBg != null) {
                deviceBg.setVisibility(View.VISIBLE);
            }
        } else {
            liveTabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts SplashActivity only when the device config enables it. onResume calls this once per
     * activity instance.
     */
    private void showSplashIfNeeded() {
        if (!DeviceConfig.isSplashEnabled()) {
            return;
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.setClass(this, SplashActivity.class);
        startActivity(intent);
    }

    /**
     * On the first call it builds the scan pane: a pager with a region-scan page and, if enabled,
     * a manual-scan page with frequency, bandwidth and frontend spinners. Later calls reuse the
     * same views and only refresh the header, region and indicator before adding scanView back to
     * detailsLayout, which showDetailPage has just cleared.
     */
    private void createScanView() {
        if (scanView == null) {
            Log.i(TAG, "create detail view for scan");
            LayoutInflater inflater = LayoutInflater.from(this);
            scanView = View.inflate(this,
                    R.layout.scan_channels_pager, null);
            scanPager = (CustomViewPager) scanView.findViewById(R.id.scan_viewpager);
            scanPager.setOnPageChangeListener(pageChangeListener);
            pagerIndicator = (ImageView) scanView.findViewById(R.id.imgVP_Line);
            View scanLayout = inflater.inflate(R.layout.scan_channels, null);
            final View manualScanLayout = inflater.inflate(R.layout.manual_scan, null);

            final ArrayList<View> pages = new ArrayList<View>();
            pages.add(scanLayout);
            if (DeviceConfig.isManualScanEnabled()) {
                pages.add(manualScanLayout);
            }

            // Uses the width of detailsLayout, so the indicator is placed correctly only if that
            // layout has already been measured.
            updateIndicatorOffset();

            TextView tvScanTab = (TextView) scanView.findViewById(R.id.tvRegionScan);
            TextView tvManualTab = (TextView) scanView.findViewById(R.id.tvManualScan);

            // Both tab labels are wired to pages 0 and 1 even when only one page exists; the
            // header holding them is hidden in that case by the check further down.
            scanTabs.add(tvScanTab);
            scanTabs.add(tvManualTab);

            for (int i = 0; i < scanTabs.size(); i++) {
                scanTabs.get(i).setOnClickListener(new PageClickListener(i));
            }

            // The pages are fixed views kept in pages. Each page view is also its own key object,
            // which isViewFromObject compares by identity.
            PagerAdapter adapter = new PagerAdapter() {
                @Override
                public void destroyItem(View container, int position, Object object) {
                    ((ViewPager) container).removeView(pages.get(position));
                }

                @Override
                public int getCount() {
                    return pages.size();
                }

                @Override
                public Object instantiateItem(View container, int position) {
                    ((ViewPager) container).addView(pages.get(position));
                    return pages.get(position);
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }
            };
            scanPager.setAdapter(adapter);


            RelativeLayout regionScanButton = (RelativeLayout) scanLayout
                    .findViewById(R.id.set_scan_btn);
            regionFlag = (ImageView) scanLayout.findViewById(R.id.flag);
            regionButton = (RelativeLayout) scanLayout.findViewById(R.id.reg_chs_btn);
            regionText = (TextView) scanLayout.findViewById(R.id.region_text);
            // Keeping the text on a single selected line lets a marquee-ellipsized TextView scroll
            // a long region name without having focus.
            regionText.setSingleLine();
            regionText.setSelected(true);
            regionScanButton.setOnClickListener(regionClickListener);
            regionButton.setOnClickListener(regionButtonListener);

            RelativeLayout manualScanButton = (RelativeLayout) manualScanLayout.findViewById(R.id.manual_scan_btn);
            manualScanButton.setOnClickListener(manualScanClickListener);

            frequencySpinner = (Spinner) manualScanLayout.findViewById(R.id.spinFreq);
            bw6Adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
            bw6Adapter.setDropDownViewResource(R.layout.cidrop_down_item);
            // Builds the list offered for bandwidth 6: from 473000 to 803000 in steps of 6000, 56
            // entries.
            for (int i = 473000; i <= 803000; i += 6000) {
                bw6Adapter.add(String.valueOf(i));
            }

            bw7Adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
            bw7Adapter.setDropDownViewResource(R.layout.cidrop_down_item);
            // The bandwidth 7 list has two runs: 177500 to 226500 in steps of 7000 (8 entries),
            // then 474000 up to 852000 in steps of 7000 (55 entries), because 859000 would pass
            // the 858000 limit.
            for (int i = 177500; i <= 226500; i += 7000) {
                bw7Adapter.add(String.valueOf(i));
            }
            for (int i = 474000; i <= 858000; i += 7000) {
                bw7Adapter.add(String.valueOf(i));
            }

            bw8Adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
            bw8Adapter.setDropDownViewResource(R.layout.cidrop_down_item);
            // The bandwidth 8 list runs from 474000 to 858000 in steps of 8000, 49 entries.
            for (int i = 474000; i <= 858000; i += 8000) {
                bw8Adapter.add(String.valueOf(i));
            }

            bandwidthSpinner = (Spinner) manualScanLayout.findViewById(R.id.spinBandwidth);
            bandwidthAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
            bandwidthAdapter.add("6");
            bandwidthAdapter.add("7");
            bandwidthAdapter.add("8");
            bandwidthAdapter.setDropDownViewResource(R.layout.cidrop_down_item);
            bandwidthSpinner.setAdapter(bandwidthAdapter);
            // Index 2 selects "8". The listener is set afterwards, but a Spinner still reports its
            // initial selection after layout, and that is how frequencySpinner first gets
            // bw8Adapter.
            bandwidthSpinner.setSelection(2);
            bandwidthSpinner.setOnItemSelectedListener(bandwidthSelectedListener);

            frontendSpinner = (Spinner) manualScanLayout.findViewById(R.id.spinFrontend);
            ArrayAdapter<String> frontendAdapter = new ArrayAdapter<String>(this,
                    R.layout.spinner_item);

            // Frontend names come from ciplContainer.mFrontendArray. The spinner is disabled and
            // set to the first entry, so a manual scan always uses the first frontend.
            int count = ciplContainer.mFrontendArray.size();
            Log.i(TAG, "count: " + count);
            for (int i = 0; i < ciplContainer.mFrontendArray.size(); i++) {
                String data = ciplContainer.mFrontendArray.get(i);
                Log.i(TAG, i + ": " + data);
                frontendAdapter.add(ciplContainer.mFrontendArray.get(i));
            }
            frontendAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            frontendSpinner.setAdapter(frontendAdapter);
            frontendSpinner.setSelection(0);
            frontendSpinner.setEnabled(false);
        }

        scanPager.setPagingEnabled(true);
        // Paging is turned on first and then off again when the header is hidden, so the swipe
        // follows the same rule as the header every time the pane is shown.
        if (!DeviceConfig.isManualScanEnabled() || !tunerManager.isScanHeaderEnabled(this)) {
            LinearLayout header = (LinearLayout) scanView.findViewById(R.id.llScanPageHeader);
            View headerDivider = scanView.findViewById(R.id.header_divider);
            if (scanPager != null)
                scanPager.setPagingEnabled(false);
            if (header != null)
                header.setVisibility(View.GONE);
            if (pagerIndicator != null)
                pagerIndicator.setVisibility(View.GONE);
            if (headerDivider != null)
                headerDivider.setVisibility(View.GONE);
        }

        if (regionText != null) {
            AppUtils.RegionItem region = tunerManager.getCurrentRegion(this);
            regionText.setText(AppUtils.getString(this, region.labelRes));
            regionFlag.setImageResource(region.flagRes);
            Log.i(TAG, "=============" + region.name);
        }

        // The re-added view starts without the indicator's slide, so when page 1 was showing it is
        // moved by indicatorStep at once (duration 0) to match.
        if (currentPage == 1) {
            Log.i(TAG, "================================================>>>>>>>>>>");
            Animation anim = new TranslateAnimation(0, indicatorStep, 0, 0);
            anim.setFillAfter(true);
            anim.setDuration(0);
            pagerIndicator.startAnimation(anim);
        }

        scanPager.setCurrentItem(currentPage);
        detailsLayout.addView(scanView);
    }

    /**
     * Clears detailsLayout and builds the pane for the given settingsTab value: the sort list, the
     * scan pager, the device information or the parental flow. Every case except the scan pane
     * inflates new views each time, so state is read back from storage on each call.
     */
    private void showDetailPage(int id) {
        if (detailsLayout != null)
            detailsLayout.removeAllViews();
        switch (id) {
            case TAB_LIVE:
                View sortLayout = View.inflate(this, R.layout.sort_channel_list, null);
                sortList = (DraggableListView) sortLayout.findViewById(R.id.list);
                sortList.setCacheColorHint(0);
                sortList.setDivider(null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

                // The sort adapter is made once, then given the current channel list and an empty
                // selection (-1) each time the pane opens.
                if (sortAdapter == null) {
                    sortAdapter = new ChannelListAdapter(this, R.layout.channels_item, 1);
                }
                ArrayList<AppUtils.ChannelInfo> list = tunerManager.getChannels(104);
                sortAdapter.setChannels(list);
                sortAdapter.setSelectedIndex(-1);
                sortList.setAdapter(sortAdapter);
                sortList.setDropListener(dropListener);
                sortList.setRemoveListener(removeListener);
                sortList.setLongClickListener(longClickListener);
                sortList.getAdapter();
                detailsLayout.addView(sortList, params);
                break;

            case TAB_RECORD:
                createScanView();
                break;

            case TAB_EPG:
                // The device pane is wrapped in a RelativeLayout so it can be centred
                // horizontally.
                View deviceLayout = View.inflate(this, R.layout.device_info, null);
                RelativeLayout deviceInfoLayout = new RelativeLayout(this);
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                deviceInfoLayout.addView(deviceLayout, params);
                detailsLayout.addView(deviceInfoLayout);

                final PackageManager manager = getPackageManager();
                PackageInfo info = null;
                try {
                    info = manager.getPackageInfo(this.getPackageName(), 0);

                    TextView versionTextView = (TextView) findViewById(R.id.text_version_Number);
                    // A non-empty expiration string is appended to the version name, so version V
                    // with expiration E shows as "V ( Expiration: E )".
                    String msgBuf = ciplContainer.getExpirationTime();
                    if (versionTextView != null) {
                        versionTextView.setClickable(true);
                        String version = info.versionName;
                        if (!msgBuf.equals(""))
                            version += " ( Expiration: " + msgBuf + " )";
                        if (DeviceConfig.isDummyTest())
                            version += " dummy test";
                        versionTextView.setText(version);
                    }

                    // In the standard layout the two extra text views, found by the ids
                    // com.google.android.gms.R.id.text1 and text2, are cleared and the version
                    // line is centred. versionTextView is not null-checked here.
                    if (!DeviceConfig.isCustomVersionLayout()) {
                        TextView text1TextView = (TextView) findViewById(com.google.android.gms.R.id.text1);
                        if (text1TextView != null) {
                            text1TextView.setText("");
                        }
                        TextView text2TextView = (TextView) findViewById(com.google.android.gms.R.id.text2);
                        if (text2TextView != null) {
                            text2TextView.setText("");
                        }
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) versionTextView.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        versionTextView.setLayoutParams(layoutParams);
                    }

                    // With extra version info enabled, the driver text is read from the
                    // VersionInfo key of mStrExtraVersionInfo, and the version line is rewritten
                    // with the app name first and the expiration on its own line.
                    if (DeviceConfig.isExtraVersionInfoEnabled()) {
                        TextView extraTextView = (TextView) findViewById(R.id.extra_version_info);
                        if (extraTextView != null && ciplContainer != null && tunerManager != null) {
                            String driverInfo = AppUtils.parseValue(ciplContainer.mStrExtraVersionInfo, "VersionInfo");
                            if (driverInfo != null) {
                                extraTextView.setText(driverInfo);
                            }
                        }

                        if (versionTextView != null) {
                            String version = AppUtils.getString(this, R.string.app_name)
                                    + ": " + info.versionName;
                            if (!msgBuf.equals(""))
                                version += " \n( Expiration: " + msgBuf + " )";
                            if (DeviceConfig.isDummyTest())
                                version += " dummy test";
                            if (DeviceConfig.isUsbTuner()) {
                                String firmwareVersion = null;
                                if (firmwareVersion != null) {
                                    version += "\n" + AppUtils.getString(this, R.string.str_driver_version)
                                            + firmwareVersion;
                                }
                            }
                            versionTextView.setText(version);
                        }
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case TAB_SETTING:
                String password = ParentalSettings.getInstance().getPassword(MainActivity.this);
                // While a password result dialog is current, passwordDialog is set and nothing is
                // built. Cancelling that dialog clears it and calls showDetailPage again.
                if (passwordDialog == null) {
                    passwordNotSet = ((password.isEmpty()) == true) ? true : false;
                    if (passwordNotSet) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                        builder.setTitle(R.string.str_title_setup_parental_control_password);
                        LayoutInflater layoutInflater = getLayoutInflater();
                        final View dialogView = layoutInflater.inflate(R.layout.setup_parental_ctrl_password, null);
                        builder.setView(dialogView)
                                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        EditText passwordText = (EditText) dialogView.findViewById(R.id.editTextInputPassword);
                                        EditText confirmPasswordText = (EditText) dialogView.findViewById(R.id.editTextConfirmPassword);
                                        PasswordStatus ps = PasswordStatus.PASSWORD_OK;
                                        String password = passwordText.getText().toString();
                                        String confirmPassword = confirmPasswordText.getText().toString();
                                        boolean valid = true;
                                        // An empty first field gives PASSWORD_EMPTY and a
                                        // mismatched confirmation gives PASSWORD_NOT_CONFIRM; only
                                        // a matching non-empty pair is stored, and that also
                                        // unlocks the page.
                                        if (!password.isEmpty()) {
                                            if (password.compareTo(confirmPassword) == 0) {
                                                valid = true;
                                                ParentalSettings.getInstance().setPassword(MainActivity.this, password);
                                                parentalLocked = false;
                                            } else {
                                                valid = false;
                                                ps = PasswordStatus.PASSWORD_NOT_CONFIRM;
                                            }
                                        } else {
                                            valid = false;
                                            ps = PasswordStatus.PASSWORD_EMPTY;
                                        }
                                        // The result dialog is shown before performClick, so the
                                        // re-entry into showDetailPage finds passwordDialog set
                                        // and builds nothing. The page or the setup dialog comes
                                        // back when the result is cancelled.
                                        showPasswordResult(valid, ps);
                                        parentalLayout.performClick();
                                    }
                                });
                        builder.create().show();
                    } else if (parentalLocked) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                        builder.setTitle(R.string.str_title_input_parental_control_password);
                        LayoutInflater layoutInflater = getLayoutInflater();
                        final View dialogView = layoutInflater.inflate(R.layout.input_parental_ctrl_password, null);
                        builder.setView(dialogView)
                                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String realPassword = ParentalSettings.getInstance().getPassword(MainActivity.this);
                                        EditText passwordText = (EditText) dialogView.findViewById(R.id.editTextInputPassword);
                                        PasswordStatus ps = PasswordStatus.PASSWORD_OK;
                                        String password = passwordText.getText().toString();
                                        boolean valid = true;

                                        // A wrong entry reports PASSWORD_BLOCKED and leaves
                                        // parentalLocked true, so the redraw after the result
                                        // dialog is cancelled prompts again.
                                        if (password.compareTo(realPassword) == 0) {
                                            valid = true;
                                            // On a correct entry no result dialog is shown, so the
                                            // performClick below goes straight to building the
                                            // unlocked page.
                                            parentalLocked = false;
                                        } else {
                                            valid = false;
                                            ps = PasswordStatus.PASSWORD_BLOCKED;
                                        }
                                        if (!valid) {
                                            showPasswordResult(valid, ps);
                                        }
                                        parentalLayout.performClick();
                                    }
                                });
                        builder.create().show();
                    } else {
                        // Locks again as soon as the page is built, so the next visit to this pane
                        // asks for the password.
                        parentalLocked = true;
                        View pControlLayout = View.inflate(this, R.layout.parental_ctrl, null);
                        sexCheckBox = (CheckBox) pControlLayout.findViewById(R.id.checkBoxSex);
                        violenceCheckBox = (CheckBox) pControlLayout.findViewById(R.id.checkBoxViolence);
                        drugsCheckBox = (CheckBox) pControlLayout.findViewById(R.id.checkBoxDrugs);
                        final RadioButton ctrlAge0 = (RadioButton) pControlLayout.findViewById(R.id.radioAge0);
                        final RadioButton ctrlAge10 = (RadioButton) pControlLayout.findViewById(R.id.radioAge10);
                        final RadioButton ctrlAge12 = (RadioButton) pControlLayout.findViewById(R.id.radioAge12);
                        final RadioButton ctrlAge14 = (RadioButton) pControlLayout.findViewById(R.id.radioAge14);
                        final RadioButton ctrlAge16 = (RadioButton) pControlLayout.findViewById(R.id.radioAge16);
                        final RadioButton ctrlAge18 = (RadioButton) pControlLayout.findViewById(R.id.radioAge18);
                        resetPasswordButton = (LinearLayout) pControlLayout.findViewById(R.id.reset_password_btn);
                        sexCheckBox.setOnCheckedChangeListener(sexCheckedListener);
                        violenceCheckBox.setOnCheckedChangeListener(violenceCheckedListener);
                        drugsCheckBox.setOnCheckedChangeListener(drugsCheckedListener);

                        // Clears all six age buttons and then checks the one for the stored age. A
                        // stored value outside 0, 10, 12, 14, 16 and 18, such as 7, shows as age 0
                        // while the stored value stays 7.
                        ctrlAge0.setChecked(false);
                        ctrlAge10.setChecked(false);
                        ctrlAge12.setChecked(false);
                        ctrlAge14.setChecked(false);
                        ctrlAge16.setChecked(false);
                        ctrlAge18.setChecked(false);
                        // These setChecked calls run after the listeners are attached, so a stored
                        // value that differs from the inflated state stores the flag again and
                        // reapplies the content filter.
                        drugsCheckBox.setChecked(ParentalSettings.getInstance().isDrugs(MainActivity.this));
                        violenceCheckBox.setChecked(ParentalSettings.getInstance().isViolence(MainActivity.this));
                        sexCheckBox.setChecked(ParentalSettings.getInstance().isSex(MainActivity.this));
                        int age = ParentalSettings.getInstance().getAge(MainActivity.this);
                        switch (age) {
                            case 0:
                                ctrlAge0.setChecked(true);
                                break;
                            case 10:
                                ctrlAge10.setChecked(true);
                                break;
                            case 12:
                                ctrlAge12.setChecked(true);
                                break;
                            case 14:
                                ctrlAge14.setChecked(true);
                                break;
                            case 16:
                                ctrlAge16.setChecked(true);
                                break;
                            case 18:
                                ctrlAge18.setChecked(true);
                                break;
                            default:
                                ctrlAge0.setChecked(true);
                                break;
                        }

                        // Each age button's click listener unchecks the other five itself, stores
                        // its age and reapplies the content filter, so only one age button shows
                        // as checked.
                        ctrlAge0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ctrlAge10.setChecked(false);
                                ctrlAge12.setChecked(false);
                                ctrlAge14.setChecked(false);
                                ctrlAge16.setChecked(false);
                                ctrlAge18.setChecked(false);
                                ParentalSettings.getInstance().setAge(MainActivity.this, 0);
                                ParentalSettings.getInstance().applyContentFilter(MainActivity.this, ciplSession);
                            }
                        });
                        ctrlAge10.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ctrlAge0.setChecked(false);
                                ctrlAge12.setChecked(false);
                                ctrlAge14.setChecked(false);
                                ctrlAge16.setChecked(false);
                                ctrlAge18.setChecked(false);
                                ParentalSettings.getInstance().setAge(MainActivity.this, 10);
                                ParentalSettings.getInstance().applyContentFilter(MainActivity.this, ciplSession);
                            }
                        });
                        ctrlAge12.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ctrlAge0.setChecked(false);
                                ctrlAge10.setChecked(false);
                                ctrlAge14.setChecked(false);
                                ctrlAge16.setChecked(false);
                                ctrlAge18.setChecked(false);
                                ParentalSettings.getInstance().setAge(MainActivity.this, 12);
                                ParentalSettings.getInstance().applyContentFilter(MainActivity.this, ciplSession);
                            }
                        });
                        ctrlAge14.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ctrlAge0.setChecked(false);
                                ctrlAge10.setChecked(false);
                                ctrlAge12.setChecked(false);
                                ctrlAge16.setChecked(false);
                                ctrlAge18.setChecked(false);
                                ParentalSettings.getInstance().setAge(MainActivity.this, 14);
                                ParentalSettings.getInstance().applyContentFilter(MainActivity.this, ciplSession);
                            }
                        });
                        ctrlAge16.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ctrlAge0.setChecked(false);
                                ctrlAge10.setChecked(false);
                                ctrlAge12.setChecked(false);
                                ctrlAge14.setChecked(false);
                                ctrlAge18.setChecked(false);
                                ParentalSettings.getInstance().setAge(MainActivity.this, 16);
                                ParentalSettings.getInstance().applyContentFilter(MainActivity.this, ciplSession);
                            }
                        });

                        ctrlAge18.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ctrlAge0.setChecked(false);
                                ctrlAge10.setChecked(false);
                                ctrlAge12.setChecked(false);
                                ctrlAge14.setChecked(false);
                                ctrlAge16.setChecked(false);
                                ParentalSettings.getInstance().setAge(MainActivity.this, 18);
                                ParentalSettings.getInstance().applyContentFilter(MainActivity.this, ciplSession);
                            }
                        });

                        // Opens the reset dialog and marks a reset as pending. A failed reset
                        // leaves it pending, so cancelling the result dialog redraws the page and
                        // reopens this dialog.
                        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                passwordResetPending = true;
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                                builder.setTitle(R.string.str_title_reset_parental_control_password);
                                LayoutInflater layoutInflater = getLayoutInflater();
                                final View resetView = layoutInflater.inflate(R.layout.reset_parental_ctrl_password, null);
                                builder.setView(resetView)
                                        .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                PasswordStatus ps = PasswordStatus.PASSWORD_OK;
                                                EditText currentPasswordText = (EditText) resetView.findViewById(R.id.editTextInputCurrentPassword);
                                                String currentPassword = currentPasswordText.getText().toString();
                                                boolean valid = true;

                                                // The current password must match the stored one
                                                // exactly, compared as Strings. A mismatch gives
                                                // PASSWORD_WRONG without looking at the new-password
                                                // fields.
                                                if (currentPassword.compareTo(ParentalSettings.getInstance().getPassword(MainActivity.this)) == 0) {
                                                    EditText newPasswordText = (EditText) resetView.findViewById(R.id.editTextInputNewPassword);
                                                    EditText confirmPasswordText = (EditText) resetView.findViewById(R.id.editTextConfirmNewPassword);
                                                    String newPassword = newPasswordText.getText().toString();
                                                    String confirmPassword = confirmPasswordText.getText().toString();

                                                    if (!newPassword.isEmpty()) {
                                                        if (newPassword.compareTo(confirmPassword) == 0) {
                                                            valid = true;
                                                            ParentalSettings.getInstance().setPassword(MainActivity.this, newPassword);
                                                        } else {
                                                            valid = false;
                                                            ps = PasswordStatus.PASSWORD_NOT_CONFIRM;
                                                        }
                                                    } else {
                                                        valid = false;
                                                        ps = PasswordStatus.PASSWORD_EMPTY;
                                                    }
                                                } else {
                                                    valid = false;
                                                    ps = PasswordStatus.PASSWORD_WRONG;
                                                }
                                                showPasswordResult(valid, ps);
                                                // Unlocking here lets the redraw after the result
                                                // dialog show the page without asking for the
                                                // password again.
                                                parentalLocked = false;
                                                parentalLayout.performClick();
                                            }
                                        });
                                builder.create().show();
                            }
                        });

                        // The parental page is wrapped in a RelativeLayout so it can be centred
                        // horizontally in detailsLayout.
                        RelativeLayout settingsLayout = new RelativeLayout(this);
                        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        settingsLayout.addView(pControlLayout, params);
                        detailsLayout.addView(settingsLayout);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Adds or removes the parental entry and divider3 on the settings button row. If it is hidden
     * while it is the chosen pane, settingsTab falls back to the device pane.
     */
    private void showParentalTab(boolean bShow) {
        Log.i(TAG, "[showParentalCtrl] isShow " + bShow);
        LinearLayout buttonGroupLayout = (LinearLayout) findViewById(R.id.button_group);

        // Check whether parental layout is contained.
        int indexParental = buttonGroupLayout.indexOfChild(parentalLayout);
        Log.i(TAG, "indexParental is " + indexParental);

        if (!bShow) {
            Log.i(TAG, "tuner type is not ISDBT!");

            // The entry is removed only when indexOfChild finds it after position 0; -1 means it
            // is already absent.
            if (indexParental > 0) {
                buttonGroupLayout.removeView(parentalLayout);
                buttonGroupLayout.removeView(divider3);
            }

            if (settingsTab == TAB_SETTING) {
                settingsTab = TAB_EPG;
            }
        } else {
            if (indexParental < 0) {
                int indexDivider = buttonGroupLayout.indexOfChild(divider2);
                Log.i(TAG, "divider2 index is " + indexDivider);
                // Puts the entry straight after divider2, with divider3 after it. If divider2 is
                // at index 3, the entry goes to 4 and divider3 to 5.
                int indexDefault = indexDivider + 1;
                buttonGroupLayout.addView(parentalLayout, indexDefault);
                indexDefault++;
                buttonGroupLayout.addView(divider3, indexDefault);
            }
        }
    }

    /**
     * Shows the result of a password action and sets the redraw that follows. A valid result
     * clears passwordResetPending. An invalid one picks a message from ps, and any other status
     * gets the generic failure text.
     */
    private void showPasswordResult(boolean valid, PasswordStatus ps) {
        int message = R.string.tips_password_changed_ok;
        if (valid) {
            passwordResetPending = false;
        } else {
            if (ps.equals(PasswordStatus.PASSWORD_WRONG))
                message = R.string.tips_parental_psw_cur_incor;
            else if (ps.equals(PasswordStatus.PASSWORD_NOT_CONFIRM))
                message = R.string.tips_parental_psw_confirm_err;
            else if (ps.equals(PasswordStatus.PASSWORD_EMPTY))
                message = R.string.tips_parental_psw_new_empty;
            else if (ps.equals(PasswordStatus.PASSWORD_BLOCKED))
                message = R.string.tips_parental_psw_incor;
            else
                message = R.string.tips_password_changed_fail;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL);
        builder.setMessage(message);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Acts only while passwordDialog is still set. It clears the field before
                // showDetailPage so the parental branch builds again instead of returning early.
                if (passwordDialog != null) {
                    passwordDialog = null;
                    showDetailPage(settingsTab);
                    if (passwordResetPending && resetPasswordButton != null) {
                        resetPasswordButton.performClick();
                    }
                }
            }
        });
        // The reference is replaced with the new dialog, which from then on gates the parental
        // pane until it is cancelled.
        if (passwordDialog != null) {
            passwordDialog = null;
        }
        passwordDialog = builder.create();
        passwordDialog.setCanceledOnTouchOutside(true);
        passwordDialog.show();
    }

    /**
     * Shows one top-level page and sets the tab highlights. The live and settings cases stop
     * thumbnail loading, because only the recordings page uses it. The recordings case reloads
     * recordList and starts thumbnail loading.
     */
    private void selectTab(int id) {
        switch (id) {
            case TAB_LIVE:
                liveTabLayout.setBackgroundResource(R.drawable.button_tab_s_left);
                liveTvLabel.setTextColor(android.graphics.Color.BLACK);
                settingTabLayout.setBackgroundResource(R.drawable.button_tab_n_right);
                settingLabel.setTextColor(android.graphics.Color.WHITE);
                recordTabLayout.setBackgroundResource(R.drawable.button_tab_n_middle);
                recordLabel.setTextColor(android.graphics.Color.WHITE);
                pageSetting.setVisibility(View.GONE);
                pageRecord.setVisibility(View.GONE);

                stopThumbnailLoading();

                pageLiveTv.setVisibility(View.VISIBLE);
                if (channelAdapter == null) {
                    channelAdapter = new ChannelListAdapter(this, R.layout.channels_item, 0);
                    channelAdapter.setItemListener(itemViewListener);
                    channelList.setAdapter(channelAdapter);
                }

                ArrayList<AppUtils.ChannelInfo> list = tunerManager.getChannels(104);
                channelAdapter.setChannels(list);
                channelAdapter.notifyDataSetChanged();
                int index = tunerManager.getCurrentServiceIndex();
                int channelIndex = tunerManager.getChannelPosition(index);
                // Selects one row above the current channel so it is not at the very top. Current
                // position 5 scrolls the list to row 4.
                channelList.setSelection(channelIndex - 1);
                break;

            case TAB_RECORD:
                pageSetting.setVisibility(View.GONE);
                pageLiveTv.setVisibility(View.GONE);
                pageRecord.setVisibility(View.VISIBLE);

                settingTabLayout.setBackgroundResource(R.drawable.button_tab_n_right);
                settingLabel.setTextColor(android.graphics.Color.WHITE);

                recordTabLayout.setBackgroundResource(R.drawable.button_tab_s_middle);
                recordLabel.setTextColor(android.graphics.Color.BLACK);

                liveTabLayout.setBackgroundResource(R.drawable.button_tab_n_left);
                liveTvLabel.setTextColor(android.graphics.Color.WHITE);

                // recordList is replaced on every visit. The adapter and grid listeners are set up
                // only on the first visit; later visits only swap the items.
                recordList = tunerManager.getRecordings();

                if (recordAdapter == null) {
                    recordAdapter = new VideoGridAdapter(this, R.layout.general_grid_item_l);
                    recordAdapter.setItems(recordList, true, null);
                    contentGrid.setAdapter(recordAdapter);
                    contentGrid.setOnItemClickListener(contentItemClickListener);
                    contentGrid.setOnItemLongClickListener(contentItemLongClickListener);
                    contentGrid.setOnScrollListener(gridScrollListener);
                    contentGrid.setFastScrollEnabled(true);
                } else {
                    recordAdapter.setItems(recordList, false, null);
                    recordAdapter.notifyDataSetChanged();
                }

                // Thumbnail extraction is allowed only once channel init is done.
                // stopThumbnailLoading clears this again.
                tunerReady = AppUtils.channelInitDone;
                // Posted, so the visible thumbnails load after the grid has laid out the new
                // items.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recordAdapter.loadVisibleThumbnails(contentGrid);
                    }
                }, 0);

                // Limit count to 1 time.
                if (DeviceConfig.needsDecoderCheck() && !tunerManager.isDecoderChecked(this) && tunerManager.getVideoCodecMode(this) != 0) {
                    showDecoderError();
                    tunerManager.setDecoderChecked(this, true);
                }
                break;

            case TAB_EPG:
                pageLiveTv.setVisibility(View.GONE);
                pageRecord.setVisibility(View.GONE);
                stopThumbnailLoading();
                pageSetting.setVisibility(View.VISIBLE);
                liveTabLayout.setBackgroundResource(R.drawable.button_tab_n_left);
                liveTvLabel.setTextColor(android.graphics.Color.WHITE);
                settingTabLayout.setBackgroundResource(R.drawable.button_tab_s_right);
                settingLabel.setTextColor(android.graphics.Color.BLACK);
                recordTabLayout.setBackgroundResource(R.drawable.button_tab_n_middle);
                recordLabel.setTextColor(android.graphics.Color.WHITE);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the sort entry and divider1 when asked. If the sort pane was chosen, settingsTab falls
     * back to the scan pane. A true argument adds nothing back.
     */
    private void showChannelSortTab(boolean bShow) {
        Log.i(TAG, "[showCHSort] isShow " + bShow);
        LinearLayout buttonGroupLayout = (LinearLayout) findViewById(R.id.button_group);

        // Check whether sort layout is contained.
        int indexCHSort = buttonGroupLayout.indexOfChild(sortLayout);
        Log.i(TAG, "indexCHSort is " + indexCHSort);

        if (!bShow) {
            if (indexCHSort > 0) {
                buttonGroupLayout.removeView(sortLayout);
                buttonGroupLayout.removeView(divider1);
            }

            if (settingsTab == TAB_LIVE) {
                settingsTab = TAB_RECORD;
            }
        }
    }

    /**
     * Handles message 7. It opens a recording file on the thumbnail session so the session's
     * listeners can produce a thumbnail. If the tuner is not ready or no session can be used, the
     * request ends through message 11; a failed open ends through the timeout path (message 12).
     */
    private void openThumbnailSource(String path) {
        if (!tunerReady) {
            uiHandler.sendEmptyMessageDelayed(11, 0);
            return;
        }

        // Clears the busy flag, so the first service change reported for this file triggers a
        // thumbnail request in onServiceChanged.
        thumbnailBusy = false;
        if (gtnSession == null) {
            gtnSession = ciplContainer.createGTNSession();
        }

        // The listeners are hooked onto the session named mSessionStr_Ex2 for every request,
        // because releaseSessionListeners and stopThumbnailLoading unhook them.
        CiplContainer.SessionItem session = ciplContainer.getSession(CiplContainer.mSessionStr_Ex2);
        if (session != null) {
            session.setThumbnailListener(thumbnailListener);
            session.setServiceListener(serviceListener);
            session.setEofListener(fileEofListener);
        }

        CiplResult hr;
        StringBuffer sb;
        if (ciplManager != null && gtnSession != null) {
            sb = new StringBuffer();
            // The path is wrapped in double quotes, so /media/rec 1.ts becomes "/media/rec 1.ts"
            // and keeps its space as part of one argument.
            sb.append("\"");
            sb.append(path);
            sb.append("\"");

            Log.d(TAG, "pmsg_tn_opensource : " + sb.toString());
            try {

                // Any source left open from an earlier request is closed before the codec mode is
                // set and the new file is opened.
                gtnSession.close();
                gtnSession.setIntProperty("videocodecmode", 0);
                hr = gtnSession.open("file", sb.toString());
                if (hr.isFailure()) {
                    Log.i(TAG, "openSource failed: hr: " + hr);
                    uiHandler.sendEmptyMessageDelayed(12, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                uiHandler.sendEmptyMessageDelayed(12, 0);
            }
        } else {
            uiHandler.sendEmptyMessageDelayed(11, 0);
        }
    }

    /**
     * Hides the device entry and divider4 when asked. If the device pane was chosen, settingsTab
     * falls back to the sort pane. A true argument adds nothing back.
     */
    private void showAboutTab(boolean bShow) {
        Log.i(TAG, "[showAbout] isShow " + bShow);
        LinearLayout buttonGroupLayout = (LinearLayout) findViewById(R.id.button_group);

        // Check whether about layout is contained.
        int indexAbout = buttonGroupLayout.indexOfChild(deviceLayout);
        Log.i(TAG, "indexAbout is " + indexAbout);

        if (!bShow) {
            if (indexAbout > 0) {
                buttonGroupLayout.removeView(deviceLayout);
                buttonGroupLayout.removeView(divider4);
            }

            if (settingsTab == TAB_EPG) {
                settingsTab = TAB_LIVE;
            }
        }
    }

    /**
     * Handles message 10. It cancels the timeout and, when the buffer is not empty, stores a
     * RecordingInfo keyed by tsFilePath with the buffer as thumbnail path and the session's
     * duration as text. It then clears the timeout flag, closes the source and ends the request
     * through message 11.
     */
    private void onThumbnailReady(String mem_buf) {
        if (uiHandler.hasMessages(12))
            uiHandler.removeMessages(12);

        if (!tunerReady) {
            closeThumbnailSource();
            uiHandler.sendEmptyMessageDelayed(11, 0);
        } else {
            if (tunerManager.thumbnails == null) {
                tunerManager.thumbnails = new HashMap<String, AppUtils.RecordingInfo>();
            }

            // An empty or null buffer stores nothing but still counts as finished without a
            // timeout.
            if (mem_buf != null && !mem_buf.equals("")) {
                if (tunerManager.thumbnails.containsKey(mem_buf)) {
                    tunerManager.thumbnails.remove(mem_buf);
                }
                Integer duration = gtnSession.getIntProperty("duration");
                AppUtils.RecordingInfo recordingInfo = new AppUtils.RecordingInfo();
                recordingInfo.thumbnailPath = mem_buf;
                recordingInfo.duration = String.valueOf(duration);
                tunerManager.thumbnails.put(tsFilePath, recordingInfo);
            }

            AppUtils.setThumbnailTimeout(false);
            closeThumbnailSource();
            uiHandler.sendEmptyMessageDelayed(11, 0);
        }
    }

    /**
     * Manual-scan spinners, filled once in createScanView. The bandwidth selection decides which
     * frequency list frequencySpinner shows.
     */
    Spinner frequencySpinner = null;
    Spinner bandwidthSpinner = null;
    Spinner frontendSpinner = null;

    /**
     * Labels of the two scan pages. Only the first createScanView call adds to it, so the list
     * holds at most two entries.
     */
    final ArrayList<TextView> scanTabs = new ArrayList<TextView>();
    ArrayAdapter<String> bandwidthAdapter = null;
    ArrayAdapter<String> bw6Adapter = null;
    ArrayAdapter<String> bw7Adapter = null;
    ArrayAdapter<String> bw8Adapter = null;

    /**
     * Slides the indicator between the two page tabs by indicatorStep over 300 ms. currentPage is
     * updated after choosing the animation so it can tell which way to slide.
     */
    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int arg0) {
            Log.i(TAG, "onPageSelected --- arg0: " + arg0);

            Animation anim = null;
            // Case 0 falls into case 1. When moving from page 1 to 0 the case-1 check fails
            // because currentPage is 1, so the backward slide set in case 0 is kept.
            switch (arg0) {
                case 0:
                    if (currentPage == 1)
                        anim = new TranslateAnimation(indicatorStep, 0, 0, 0);
                case 1:
                    if (currentPage == 0)
                        anim = new TranslateAnimation(0, indicatorStep, 0, 0);
                    break;
                default:
                    break;
            }

            currentPage = arg0;
            if (anim != null) {
                anim.setFillAfter(true);
                anim.setDuration(300);
                pagerIndicator.startAnimation(anim);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    /**
     * OnClick listener events for manual scan view pager tab.
     *
     */
    private class PageClickListener implements Button.OnClickListener {
        /**
         * Page index this tab label switches the scan pager to.
         */
        private int page = 0;

        public PageClickListener(int p) {
            page = p;
        }

        public void onClick(View v) {
            if (scanPager != null)
                scanPager.setCurrentItem(page);
        }
    }

    /**
     * Starts a manual scan with the chosen frequency, bandwidth and frontend as string extras. It
     * relies on frequencySpinner already having an adapter from the bandwidth listener.
     */
    public View.OnClickListener manualScanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String freq = frequencySpinner.getSelectedItem().toString();
            String bw = bandwidthSpinner.getSelectedItem().toString();
            String frontend = frontendSpinner.getSelectedItem().toString();
            Log.i(TAG, "manual scan --- freq: " + freq + ", bw: " + bw + ", frontend: " + frontend);

            Intent intent = new Intent();
            intent.putExtra("isManualScan", true);
            intent.putExtra("frequency", freq);
            intent.putExtra("bandWidth", bw);
            intent.putExtra("frontend", frontend);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.setClass(MainActivity.this, ChannelScanActivity.class);
            startActivity(intent);
        }
    };

    public AdapterView.OnItemSelectedListener bandwidthSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Switches the frequency list to match the bandwidth. Choosing "7" swaps in the
            // 63-entry bw7Adapter.
            String selectedBandwidth = bandwidthAdapter.getItem(position);
            Log.i(TAG, "[SpBW] selected item: " + selectedBandwidth);
            if ("6".equalsIgnoreCase(selectedBandwidth)) {
                frequencySpinner.setAdapter(bw6Adapter);
            } else if ("7".equalsIgnoreCase(selectedBandwidth)) {
                frequencySpinner.setAdapter(bw7Adapter);
            } else if ("8".equalsIgnoreCase(selectedBandwidth)) {
                frequencySpinner.setAdapter(bw8Adapter);
            } else {
                Log.e(TAG, "[onItemSelected] Invalid bandwidth:" + selectedBandwidth);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Log.i(TAG, "[SpBW] onNothingSelected");
        }
    };

    // billing related.
    IabManager.InitListener initListener = new IabManager.InitListener() {
        @Override
        public void onDisconnected() {

        }

        // Init errors and unsupported subscriptions both show the billing error and may show an
        // interstitial. Supported subscriptions go on to a purchase query through message 16.
        @Override
        public void onInitError(int responseCode) {
            IabManager.getInstance().showError(responseCode);
            if (AppUtils.shouldShowAd()) {
                AdManager.getInstance(MainActivity.this).showInterstitial();
            }
        }

        @Override
        public void onSubscriptionsChecked(boolean supported) {
            if (supported) {
                uiHandler.sendEmptyMessageDelayed(16, 0);
            } else {
                IabManager.getInstance().showError(IabManager.ERR_UNSUPPORTED);
                if (AppUtils.shouldShowAd()) {
                    AdManager.getInstance(MainActivity.this).showInterstitial();
                }
            }
        }
    };

    // processing messages.
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Created during activity construction on the main thread, so every message below runs
            // on the UI thread. Numbers 7 to 12 belong to the thumbnail pipeline, and both
            // releaseResources and stopThumbnailLoading drop those numbers in bulk.
            switch (msg.what) {
                case 1: // tuner device prepared
                    Log.i(TAG, "=================PMSG_TVLIVING_PREPARE_DEV done!");
                    try {
                        // Exceptions while opening the device are only logged, so a failed open
                        // leaves the app running without a device.
                        openTunerDevice();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;

                case 2: // channel list initialized
                    Log.i(TAG, "=================PMSG_TVLIVING_INIT_CHLIST done!");
                    // AppUtils.channelInitDone is set only once, so the saved preset or scan is
                    // restored only the first time message 2 arrives; releaseResources clears it
                    // again.
                    if (AppUtils.channelInitDone == false) {
                        AppUtils.channelInitDone = true;
                        if (AppUtils.hasSavedPreset(MainActivity.this)) {
                            int sourceType = AppUtils.getSavedPresetId(MainActivity.this);
                            int index = AppUtils.getSavedPresetSubId(MainActivity.this);
                            // A saved id of 81 with sub id 2 gives the command "load preset 81 2".
                            ciplSession.sendCommand("load preset " + sourceType + " " + index);
                        } else {
                            ciplSession.setSysCachePath(tunerManager.getScanFilePath());
                            ciplSession.sendCommand("restorescan " + tunerManager.getScanFilePath());
                            Log.i(TAG, "restore scan from:" + tunerManager.getScanFilePath());
                        }
                    }

                    updateEpgTabVisibility();

                    if (channelAdapter != null)
                        channelAdapter.notifyDataSetInvalidated();

                    // Queues a channel refresh (message 4) and posts selectTab, so the page is
                    // redrawn after this message has been handled.
                    uiHandler.sendEmptyMessageDelayed(4, 0);
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selectTab(currentTab);
                        }
                    }, 0);

                    if (ciplSession != null) {
                        int index = tunerManager.getCurrentServiceIndex();
                        int count = tunerManager.getChannels(104).size();
                        // Out-of-range indexes fall back to 0. With 5 channels, index 7 or -1
                        // becomes 0, and with 0 channels index 0 is still selected.
                        if (index < 0 || index > count - 1) {
                            index = 0;
                        }

                        CiplResult hr = ciplSession.select("service", index);
                        if (hr.isFailure()) {
                            Log.e(TAG, "select " + index + " found error");
                        } else {
                            tunerManager.setCurrentService(index);
                            Log.i(TAG, "select " + index + " succeed, service count is " + count);
                        }
                    }

                    if (DeviceConfig.isDummyTest()) {
                        Toast.makeText(MainActivity.this, "Warning: this is a dummy test version!", Toast.LENGTH_LONG).show();
                    }
                    // Limit count to 1 time.
                    if (DeviceConfig.needsDecoderCheck() && !tunerManager.isDecoderChecked(MainActivity.this) && tunerManager.getVideoCodecMode(MainActivity.this) != 0) {
                        showDecoderError();
                        tunerManager.setDecoderChecked(MainActivity.this, true);
                    }
                    break;

                case 4: // refresh channel info from the SDK
                    // Hands the current channel list to replaceChannels and starts a
                    // ServiceInfoTask unless one is already running. onServicesLoaded clears
                    // serviceInfoTask so the next message 4 can start another.
                    tunerManager.replaceChannels(tunerManager.getChannels(104));
                    if (serviceInfoTask == null) {
                        serviceInfoTask = new ServiceInfoTask(MainActivity.this);
                        serviceInfoTask.setListener(MainActivity.this);
                        serviceInfoTask.execute();
                    }
                    break;

                case 5: // record list changed
                    recordList = tunerManager.getRecordings();
                    break;

                case 6: // play a recording
                    // Drops further message 6 entries that are already queued, so one launch is
                    // made per burst.
                    removeMessages(6);
                    if (msg.obj != null) {
                        AppUtils.RecordingInfo record = (AppUtils.RecordingInfo) msg.obj;
                        Intent intent = new Intent();
                        intent.putExtra("isLive", false);
                        intent.putExtra("file_path", record.filePath);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        intent.setClass(MainActivity.this, PlaybackActivity.class);
                        startActivity(intent);
                    }
                    playbackLaunching = false;
                    break;

                case 7: // open a file for its thumbnail
                    String strFilePath = (String) msg.obj;
                    openThumbnailSource(strFilePath);
                    break;

                case 8:
                    checkThumbnailStep();
                    break;

                case 9:
                    onServiceChanged();
                    break;

                case 10: // thumbnail done
                    String mem_buf = (String) msg.obj;
                    onThumbnailReady(mem_buf);
                    break;

                case 11: // thumbnail loading finished
                    releaseSessionListeners();
                    Log.i(TAG, Thread.currentThread().getName() + "------>PMSG_TN_FINISHED");
                    break;

                case 12: // thumbnail timed out
                    onThumbnailTimeout();
                    break;

                case 13:
                    Log.d(TAG, "MainActivity:PGD_ServiceInfoUpdated");
                    // Stores the scan to the cache path and then schedules a channel refresh
                    // through onProgramUpdate's one-second debounce.
                    ciplSession.setSysCachePath(tunerManager.getScanFilePath());
                    ciplSession.storeScan();
                    onProgramUpdate();
                    break;

                case 14: // tuner init failed
                    if (DeviceConfig.isInitErrorToastEnabled()) {
                        Toast.makeText(MainActivity.this, AppUtils.getString(MainActivity.this, R.string.str_tuner_device_init_failed), Toast.LENGTH_LONG).show();
                    }
                    break;

                case 16: // query purchase
                    handleBillingResult();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Debounces channel refreshes. Each call drops the pending message 4 and queues a new one a
     * second later. Calls at 0 s and 0.5 s give a single refresh at 1.5 s.
     */
    @Override
    public void onProgramUpdate() {
        if (uiHandler != null) {
            if (uiHandler.hasMessages(4)) {
                uiHandler.removeMessages(4);
            }
            uiHandler.sendEmptyMessageDelayed(4, 1000);
        }
    }

    /**
     * thumbnailBusy blocks repeat thumbnail commands for the open file. tunerReady allows new
     * requests. tsFilePath is the pending request and the monitor playTsFile waits on. gtnSession
     * is the separate player that opens recording files.
     */
    private boolean thumbnailBusy = false;
    public boolean tunerReady = false;
    private String tsFilePath = null;
    private PlaybackSource.PlaybackSourceListener tsFileListener = null;
    private CiplPlayer gtnSession = null;

    /**
     * Forwards a service change on the thumbnail session to uiHandler as message 9, so
     * onServiceChanged runs on the UI thread.
     */
    private CiplContainer.SessionItem.ServiceListener serviceListener = new CiplContainer.SessionItem.ServiceListener() {
        @Override
        public void onServiceChanging() {
        }

        @Override
        public void onServiceChanged() {
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(9);
            }
        }
    };

    /**
     * Forwards the thumbnail result to uiHandler as message 10 with the buffer attached.
     * mem_buf.length() in the log assumes the session passes a non-null string.
     */
    private CiplContainer.SessionItem.ThumbnailListener thumbnailListener = new CiplContainer.SessionItem.ThumbnailListener() {
        @Override
        public void onThumbnail(CiplContainer.SessionItem session, String mem_buf) {
            Log.i(TAG, "On Thumbnail End!, mem_len: " + mem_buf.length());

            if (uiHandler != null) {
                Message msg = new Message();
                msg.what = 10;
                msg.obj = mem_buf;
                uiHandler.sendMessageDelayed(msg, 0);
            } else {
                Log.i(TAG, "mThumbnailListener-->onThumbEnd()-->mHandler==null");
            }
        }
    };

    /**
     * Reaching the end of the file without a thumbnail is treated like a timeout (message 12), so
     * the request is closed and finished.
     */
    private CiplContainer.SessionItem.FileEofListener fileEofListener = new CiplContainer.SessionItem.FileEofListener() {
        @Override
        public void onEof() {
            Log.i(TAG, "onThumbPlaybackEnd!!!!!!!");
            uiHandler.sendEmptyMessageDelayed(12, 0);
        }
    };

    private int unusedIndex = 0;

    /**
     * Releases tuner resources in order. Pending thumbnail messages are dropped and the thumbnail
     * session is closed and destroyed. If channel init had finished, the flag is cleared and the
     * scan stored, and on CI_SOK the channel list is written back. Last, the live tuner is paused,
     * the session closed and the channel state reset.
     */
    public void releaseResources() {
        if (gtnSession != null) {
            try {
                // Drop pending thumbnail messages (7 to 12).
                for (int i = 7; i <= 12; i++) {
                    if (uiHandler.hasMessages(i))
                        uiHandler.removeMessages(i);
                }

                closeThumbnailSource();
            } catch (Exception e) {
            } finally {
                try {
                    ciplContainer.destoryGTNSession();
                    gtnSession = null;
                } catch (Exception e) {
                }
            }
        }

        if (ciplSession != null) {
            // Clearing channelInitDone here makes the next message 2 restore the scan or preset
            // again.
            if (AppUtils.channelInitDone) {
                AppUtils.channelInitDone = false;
                ciplSession.setSysCachePath(tunerManager.getScanFilePath());
                CiplResult hr = CiplResult.CI_SOK;
                hr = ciplSession.storeScan();
                if (CiplResult.CI_SOK == hr && tunerManager != null) {
                    ArrayList<AppUtils.ChannelInfo> channelList = tunerManager.getChannels(104);
                    tunerManager.replaceChannels(channelList);
                    tunerManager.saveChannels();
                    for (int i = 0; i < channelList.size(); i++) {
                        AppUtils.ChannelInfo channel = channelList.get(i);
                        tunerManager.saveChannel(channel.name, channel.id, channel.constInfo, channel.frequency, channel.lcn);
                    }
                }
            }
            ciplContainer.pauseLivingTuner("MainActivity-ClearCache");
            ciplSession.close();
        }

        // Reset resource state.
        AppUtils.resetChannelState();
    }

    /**
     * Queues one recording for thumbnail extraction. If another path is still pending, the caller
     * waits on that path's monitor until releaseSessionListeners or stopThumbnailLoading wakes it,
     * so this must not be called on the thread that runs uiHandler. It returns false without
     * queuing when uiHandler is null or tunerReady is false.
     */
    public boolean playTsFile(String tsFilePath, PlaybackSource.PlaybackSourceListener listener) {
        boolean result = false;
        if (uiHandler != null) {
            String pendingPath = this.tsFilePath;
            if (pendingPath != null) {
                synchronized (pendingPath) {
                    try {
                        Log.i(TAG, "mTSFilePath.wait()");
                        // The path is cleared under its monitor, so a wake-up before this wait
                        // is not missed.
                        if (this.tsFilePath == pendingPath) {
                            pendingPath.wait();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // A caller woken by stopThumbnailLoading finds tunerReady false and gets false back
            // without queuing its path.
            if (tunerReady == true) {
                Log.i(TAG, "mTSFilePath == null");
                this.tsFilePath = tsFilePath;
                this.tsFileListener = listener;
                Message message = new Message();
                message.what = 7;
                message.obj = tsFilePath;
                uiHandler.sendMessageDelayed(message, 0);
                result = true;
            }
        }
        return result;
    }

    /**
     * Releases everything and, for USB or Wi-Fi tuners, starts InsertTunerActivity so the device
     * can be connected again.
     */
    public void restartTuner() {
        releaseResources();
        if (DeviceConfig.isUsbTuner() | DeviceConfig.isWifiTuner()) {
            Intent intent = new Intent(this, InsertTunerActivity.class);
            startActivity(intent);
        }
    }

    /**
     * For a USB tuner, detaches the bridge if it is attached and, unless the app is exiting, asks
     * for the tuner to be inserted again.
     */
    @Override
    public void onDeinitialEnd() {
        if (DeviceConfig.isUsbTuner()) {
            if (Bridge.getBridge().IsAttached()) {
                Bridge.getBridge().SetDetach();
            }
            if (!exiting) {
                Intent intent = new Intent(this, InsertTunerActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Coalesces service-info updates: a pending message 13 is replaced, so a burst of updates
     * stores the scan once.
     */
    @Override
    public void onServiceInfoUpdated() {
        if (uiHandler != null) {
            if (uiHandler.hasMessages(13)) {
                uiHandler.removeMessages(13);
            }
            uiHandler.sendEmptyMessage(13);
        }
    }

    private ServiceInfoTask serviceInfoTask;

    /**
     * Clears serviceInfoTask, then copies name, service id, network id, service type and lcn from
     * the refreshed list onto each saved channel with the same constant info. A saved channel
     * whose constant info matches a returned entry with lcn 7 gets lcn 7. If several entries
     * match, the last one wins.
     */
    @Override
    public void onServicesLoaded(final ArrayList<AppUtils.ChannelInfo> retList) {
        serviceInfoTask = null;
        Log.i(TAG, "==============> SDK channel info start");
        for (int i = 0; i < retList.size(); i++) {
            AppUtils.ChannelInfo channel = retList.get(i);
            Log.i(TAG, "lcn: " + channel.lcn + ", " + channel.name);
        }
        Log.i(TAG, "==============> SDK channel info end");

        if (!channelRefreshEnabled)
            return;

        // Nothing is merged for an empty result, so a failed enumeration leaves the saved channel
        // data unchanged.
        if (retList != null && retList.size() > 0) {
            ArrayList<AppUtils.ChannelInfo> channelList = tunerManager.getChannels(104);
            if (channelList != null) {
                for (int i = 0; i < channelList.size(); i++) {
                    AppUtils.ChannelInfo savedChannel = channelList.get(i);
                    for (int j = 0; j < retList.size(); j++) {
                        AppUtils.ChannelInfo enumChannel = retList.get(j);
                        if (savedChannel.constInfo.equals(enumChannel.constInfo)) {
                            savedChannel.name = enumChannel.name;
                            savedChannel.serviceId = enumChannel.serviceId;
                            savedChannel.networkId = enumChannel.networkId;
                            savedChannel.serviceType = enumChannel.serviceType;
                            savedChannel.lcn = enumChannel.lcn;
                        }
                    }
                }

                if (currentTab == TAB_LIVE && channelAdapter != null)
                    channelAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The loading dialog closes on any result. A failure adds message 14, but message 2 is still
     * sent unless memoryLost.
     */
    @Override
    public void onInitialEnd(boolean result, String message) {
        super.onInitialEnd(result, message);
        Log.i(TAG, "onInitEnd");
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if (result == false) {
            uiHandler.sendEmptyMessage(14);
        }

        if (!memoryLost) {
            uiHandler.sendEmptyMessageDelayed(2, 0);
        }
    }

    /**
     * The reset button of the parental page that was built last; showPasswordResult clicks it to
     * reopen the reset dialog.
     */
    private LinearLayout resetPasswordButton;

    private Toast toast = null;

    /**
     * Set while a password result dialog is the current one. showDetailPage builds no parental
     * pane while it is set.
     */
    private AlertDialog passwordDialog = null;

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "receive action:" + action + " intent:" + intent.toURI());
            // Screen-on and resume-from-background are received but cause no action here.
            if (action.equals(Intent.ACTION_SCREEN_ON)
                    || action.equals("com.soldalio.resumefrombackground")) {
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)
                    || action.equals("com.soldalio.enterbackground")) {
                // Screen-off and enter-background close the live tuner unless the device config
                // keeps it on.
                if (ciplContainer != null && !DeviceConfig.isTunerKeptOn()) {
                    ciplContainer.closeLivingTuner("MainActivity-onReceive");
                }
            } else if (action.equals("com.soldalio.exitapp")) {
                Log.i(TAG, "receive BROADACTION_EXIT, context:" + context);
                exitApp();
            } else if (action.equals("com.soldalio.playcurrentservice")) {
                Log.i(TAG, "receive BROADACTION_PLAYCURRENTSERVICE, context:" + context);
                int index = tunerManager.getChannelPosition(tunerManager.getCurrentServiceIndex());
                Intent toIntent = new Intent();
                toIntent.putExtra("isLive", true);
                toIntent.putExtra("servicePosition", index);
                toIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                toIntent.setClass(MainActivity.this, PlaybackActivity.class);
                startActivity(toIntent);
            } else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int state = manager.getCallState();
                Log.i(TAG, "receive TelephonyManager.ACTION_PHONE_STATE_CHANGED, state: " + state + ", phoneNumber: " + phoneNumber);
                // Mute is saved and forced on when a call rings, and restored when the call goes
                // idle. A mute value of 0 before the call becomes 1 while ringing and off-hook,
                // then 0 again when idle.
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        Log.i(TAG, "CALL_STATE_IDLE --- " + phoneNumber);
                        if (callRinging) {
                            ciplSession.setIntProperty("mute", savedMute);
                        }
                        callRinging = false;
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Log.i(TAG, "CALL_STATE_OFFHOOK --- " + phoneNumber);
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        Log.i(TAG, "CALL_STATE_RINGING --- " + phoneNumber);
                        if (!callRinging) {
                            if (ciplSession != null) {
                                savedMute = ciplSession.getIntProperty("mute");
                            }
                            ciplSession.setIntProperty("mute", 1);
                        }
                        callRinging = true;
                        break;
                }
            } else if (action.equals("com.soldalio.iab.init")) {
                // Starts billing init with the options built here. Results come back through
                // initListener, which may queue message 16.
                IabManager.CustomOption builder = IabManager.getInstance().new CustomOption();
                IabManager.getInstance().init(MainActivity.this, initListener, builder
                        .setCustName("Contoso")
                        .setSku("soldalio.dtv.subscription.imobile.yearly")
                        .skipSubscription()
                        .build());
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult --- requestCode: " + requestCode);
        // Request code 2 is the one handleBillingResult passes when it opens the purchase screen,
        // so an interstitial may follow when that screen returns.
        if (requestCode == 2) {
            if (AppUtils.shouldShowAd()) {
                AdManager.getInstance(MainActivity.this).showInterstitial();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // The tuner manager is initialized before anything reads channels, regions or settings.
        tunerManager.initialize();

        Log.i(TAG, "android.os.Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        Log.i(TAG, "android.os.Build.VERSION.RELEASE = " + Build.VERSION.RELEASE);

        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            Log.i(TAG, "package version: " + info.versionName);

            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            Log.i(TAG, "screen size: " + size.x + " x " + size.y);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Log.i(TAG, "screen density: " + metrics.density + ", densityDpi: " + metrics.densityDpi);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        bindSessionListeners();

        // The status stays -1 unless a USB tuner is configured, so the welcome and finish checks
        // below depend on the bridge only for USB tuners.
        int status = -1;
        if (DeviceConfig.isUsbTuner()) {
            status = Bridge.getBridge().CheckDevice(null);
        }
        Log.i(TAG, "Device Status: " + status);

        if (!DeviceConfig.isAutoScanEnabled()) {
            // The welcome screen is shown on the first launch when no preset is saved and the
            // status is not 32767. A status of 32767 finishes the activity instead.
            if (AppUtils.getLaunchCount(this) == 0 && !AppUtils.hasSavedPreset(this) && status != 32767) {
                Log.i(TAG, "Start Welcome Activity");
                inOtherActivityFromCreate = true;
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.setClass(this, WelcomeActivity.class);
                startActivity(intent);
            } else if (status == 32767) {
                Log.i(TAG, "Finish current Activity");
                finish();
            }
        }

        bindViews();

        // Receiver for screen, background, exit, playback, billing and phone events.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction("com.soldalio.exitapp");
        filter.addAction("com.soldalio.enterbackground");
        filter.addAction("com.soldalio.resumefrombackground");
        filter.addAction("com.soldalio.playcurrentservice");
        filter.addAction("com.soldalio.iab.init");
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // The receiver is not exported, so the custom com.soldalio actions arrive only from this
        // app: on API 33 and up by the flag, below it by the app's own signature permission.
        // System broadcasts such as screen on/off still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter, getPackageName() + ".permission.APP_BROADCAST", null);
        }
        // Billing init is triggered by sending the app's own iab.init action, which the receiver
        // registered just above handles.
        sendBroadcast(new Intent("com.soldalio.iab.init"));

        Log.d(TAG, "=========================after onCreate!");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "=========================onDestroy!");
        // Unregisters the receiver registered in onCreate so it is not leaked once the activity is
        // destroyed.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // The first back press closes the region popup, then the more menu. With neither showing
        // it exits the app. Repeated key events from a held back key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (regionPopup != null && regionPopup.isShowing()) {
                regionPopup.dismiss();
            } else if (moreMenu != null && moreMenu.isShowing()) {
                moreMenu.dismiss();
            } else {
                exitApp();
                result =true;
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "+++++++++++++++++++++++++onPause, mInOtherActivityFormCreate:"
                + inOtherActivityFromCreate);
        // Stops refresh merges and unhooks the session listeners before pausing the tuner, so no
        // callbacks reach a paused screen. A pending message 4 is dropped as well.
        channelRefreshEnabled = false;

        ciplContainer.getSession(CiplContainer.mDefSessionStr).setPlaybackListener(null);
        ciplContainer.getSession(CiplContainer.mDefSessionStr).setProgramUpdateListener(null);

        stopThumbnailLoading();

        ciplContainer.pauseLivingTuner("MainActivity-onPause");

        if (uiHandler != null && uiHandler.hasMessages(4)) {
            uiHandler.removeMessages(4);
        }

        // Clearing the flag makes the next onResume run tuner init and channel loading.
        if (inOtherActivityFromCreate) {
            inOtherActivityFromCreate = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "+++++++++++++++++++++++++onResume, mInOtherActivityFormCreate:"
                + inOtherActivityFromCreate);
        // While set, tabs are trimmed and no tuner init or channel load is started.
        memoryLost = ((SysApplication) getApplication()).getMemoryLost();

        // A tuner counts as ready when the USB bridge check returns 0, or for Wi-Fi when the
        // application reports the device. If both are configured the Wi-Fi result decides.
        if (DeviceConfig.isUsbTuner() || DeviceConfig.isWifiTuner()) {
            boolean deviceReady = false;
            if (DeviceConfig.isUsbTuner()) {
                UsbManager usbManager = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);
                deviceReady = Bridge.getBridge().CheckDevice(usbManager) == 0;
            }
            if (DeviceConfig.isWifiTuner()) {
                deviceReady = ((SysApplication) getApplication()).isSianoWifi();
            }
            // With no tuner and memoryLost not set, the insert-tuner screen is shown and nothing
            // else is resumed. With memoryLost set the screen stays up in memory-lost mode.
            if (!deviceReady) {
                if (!memoryLost) {
                    Intent intent = new Intent(MainActivity.this, InsertTunerActivity.class);
                    startActivity(intent);
                    return;
                }
            } else {
                ((SysApplication) getApplication()).setMemoryLost(false);
                memoryLost = false;
            }
        }
        channelRefreshEnabled = true;
        ciplContainer.getSession(CiplContainer.mDefSessionStr).setPlaybackListener(this);
        ciplContainer.getSession(CiplContainer.mDefSessionStr).setProgramUpdateListener(this);
        ciplContainer.restoreLivingTuner("MainActivity-onResume");

        if (!inOtherActivityFromCreate && !memoryLost) {
            // With no channel list yet, a tuner device is chosen and its init activity started
            // when selectTunerDevice returns 0 or more. With the device already open (as after a
            // scan) the list loads through message 2; no suitable device starts nothing.
            if (!AppUtils.channelInitDone) {
                int ret = CommonFunctions.selectTunerDevice(ciplSession, ciplContainer, MainActivity.this);
                if (ret >= 0) {
                    int flags = Intent.FLAG_ACTIVITY_NO_USER_ACTION;
                    CommonFunctions.startTunerInitialActivity(MainActivity.this, flags, ret);
                } else if (ciplSession.getStringProperty("origin").equalsIgnoreCase("living"))
                    uiHandler.sendEmptyMessageDelayed(2, 0);
            } else {
                // With auto scan enabled and channels already initialized, every such resume opens
                // the scan screen and stops here.
                if (DeviceConfig.isAutoScanEnabled()) {
                    Intent scanIntent = new Intent();
                    scanIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    scanIntent.setClass(this, ChannelScanActivity.class);
                    startActivity(scanIntent);
                    return;
                }

                uiHandler.sendEmptyMessageDelayed(2, 0);
            }
        }

        // Tabs are trimmed for memory-lost mode on every resume. If the settings page is current,
        // the parental entry is checked again because the tuner type may have changed.
        updateTabsVisibility();
        if (currentTab == TAB_EPG) {
            boolean isShow = !DeviceConfig.isParentalHidden() && (CiplContainer.getTunerType() == CiplContainer.TUNER_TYPE_ISDBT);
            showParentalTab(isShow);
        }
        if (!splashShown) {
            splashShown = true;
            showSplashIfNeeded();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        Log.d(TAG, "=========================onUserLeaveHint!");
    }

    /**
     * After the update dialog, selects the current service again with the same range fallback as
     * message 2, then redraws the current page and, on the settings page, its detail pane.
     */
    @Override
    public void onUpdateDialogOk() {
        super.onUpdateDialogOk();
        Log.i(TAG, "onTVUpdated" + this);
        if (ciplSession != null) {
            int index = tunerManager.getCurrentServiceIndex();
            int count = tunerManager.getChannels(104).size();
            if (index < 0 || index > count - 1) {
                index = 0;
            }

            CiplResult hr = ciplSession.select("service", index);
            if (hr.isFailure()) {
                Log.e(TAG, "select " + index + " found error");
            } else {
                tunerManager.setCurrentService(index);
                Log.i(TAG, "select " + index + " succeed, service count is " + count);
            }
        }
        if (currentTab == TAB_EPG) {
            showDetailPage(settingsTab);
        }
        selectTab(currentTab);
    }

    /**
     * Cancels all thumbnail work. tunerReady is cleared first, so waiting playTsFile callers and
     * handlers that are already queued end at once. It then unhooks the session listeners and
     * drops messages 7 to 12. Only a pending request is closed and its waiters woken, and finally
     * the adapter cache is cleared.
     */
    public void stopThumbnailLoading() {
        tunerReady = false;
        CiplContainer.SessionItem session;
        if (ciplContainer != null) {
            session = ciplContainer.getSession(CiplContainer.mSessionStr_Ex2);
        } else {
            session = null;
        }
        if (session != null) {
            session.setPlaybackListener(null);
            session.setThumbnailListener(null);
            session.setServiceListener(null);
            session.setEofListener(null);
        }

        // Drop pending thumbnail messages (7 to 12).
        for (int i = 7; i <= 12; i++)
        {
            if (uiHandler.hasMessages(i))
                uiHandler.removeMessages(i);
        }

        // Only a pending request has a source to close. A playTsFile caller waiting on the path
        // is woken.
        String pendingPath = tsFilePath;
        if (pendingPath != null) {
            closeThumbnailSource();
            synchronized (pendingPath) {
                tsFilePath = null;
                pendingPath.notifyAll();
            }
            tsFileListener = null;
            Log.i(TAG, Thread.currentThread().getName() + "------>PMSG_TN_FINISHED");
        }

        if (recordAdapter != null) {
            Log.d(TAG, "mRecordGridAdapter.stopLoader()-->1");
            recordAdapter.clearCache();
            Log.d(TAG, "mRecordGridAdapter.stopLoader()-->2");
        }
    }

    public void openTunerDevice() {
        // Opens the tuner device only when not exiting and the session's origin is not already
        // "living".
        if (!exiting && (ciplSession != null) && (ciplSession.getStringProperty("origin").equalsIgnoreCase("living") == false)) {
            int tunerType = CiplContainer.getTunerType();
            AppUtils.RegionItem region = tunerManager.getCurrentRegion(this);
            // Region standards 0, 1, 2 and 3 belong to tuner types 1, 2, 3 and 0.
            if ((tunerType == CiplContainer.TUNER_TYPE_DVBT && region.tunerStandard != 0) ||
                    (tunerType == CiplContainer.TUNER_TYPE_ISDBT && region.tunerStandard != 1) ||
                    (tunerType == CiplContainer.TUNER_TYPE_ATSC && region.tunerStandard != 2) ||
                    (tunerType == CiplContainer.TUNER_TYPE_DVBT2 && region.tunerStandard != 3) ||
                    (tunerType == CiplContainer.TUNER_TYPE_UNDEFINE)) {
                // Region standards 0, 1, 2 and 3 select DVB-T, ISDB-T, ATSC and DVB-T2. A DVB-T
                // tuner with region standard 1 is switched to ISDB-T; an undefined type with any
                // other standard stays undefined.
                if (region.tunerStandard == 0)
                    CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_DVBT);
                if (region.tunerStandard == 1)
                    CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_ISDBT);
                if (region.tunerStandard == 2)
                    CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_ATSC);
                if (region.tunerStandard == 3)
                    CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_DVBT2);
            }

            int deviceIndex = CiplContainer.getDeviceIndex(this, ciplManager);
            if (deviceIndex == -1) {
                Log.e(TAG, "deviceIndex == -1");
            } else if (!exiting) {
                CiplResult hr = ciplSession.open("device", String.valueOf(deviceIndex));
                if (hr.isFailure()) {
                    Log.e(TAG, "Cannot openSource: " + hr.getLabel() + ", source : device");
                } else {
                    // The device is waited for before the service filter property is set on it.
                    ciplSession.waitFor("device");
                    if (DeviceConfig.isServiceFilterEnabled()) {
                        ciplSession.setIntProperty("servicefilter", 1);
                    }
                    Log.e(TAG, "openSource: deviceIndex:" + String.valueOf(deviceIndex));
                }
            }
        }
    }

    /**
     * indicatorOffset centres the indicator image in one half of the pane and indicatorStep is
     * half the pane width. currentPage is the scan page currently showing.
     */
    int indicatorOffset = 0;
    int indicatorStep = 0;
    int currentPage = 0;
    ImageView pagerIndicator = null;
    View scanView = null;
    CustomViewPager scanPager;

    /**
     * Decodes the indicator bitmap only to read its width. With a pane 800 wide and a cursor 200
     * wide, the offset is (400 - 200) / 2 = 100 and the step 400. An unmeasured pane of width 0
     * gives offset -100 and step 0.
     */
    public void updateIndicatorOffset() {
        int bmpCursorW = (BitmapFactory.decodeResource(getResources(), R.drawable.viewpager_line))
                .getWidth();
        Log.i(TAG, "iBmpCursorW: " + bmpCursorW);

        int[] location = new int[2];
        detailsLayout.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        Log.i(TAG, "mDetailsLayout(x,y):" + "(" + x + ", " + y + ")");
        int width = detailsLayout.getWidth();
        int height = detailsLayout.getHeight();
        Log.i(TAG, "mDetailsLayout(w,h):" + "(" + width + ", " + height + ")");
        indicatorOffset = (width / 2 - bmpCursorW) / 2;
        indicatorStep = (width / 2);
        Log.i(TAG, "mOffset: " + indicatorOffset);
        Matrix matrix = new Matrix();
        matrix.postTranslate(indicatorOffset, 0);
        pagerIndicator.setImageMatrix(matrix);
    }

    /**
     * Handles message 16. With no purchase and an error code it shows the error and maybe an
     * interstitial. With no purchase and RESULT_OK it opens the purchase screen with request code
     * 2. With a purchase it clears the pending flag and shows the period dialog when the manager
     * asks for it.
     */
    public void handleBillingResult() {
        IabManager.PurchaseResult result = IabManager.getInstance().queryPurchase();
        int responseCode = result.getResponseCode();
        com.android.billingclient.api.Purchase purchase = result.getPurchase();

        if (null == purchase) {
            if (IabManager.RESULT_OK != responseCode) {
                IabManager.getInstance().showError(responseCode);
                if (AppUtils.shouldShowAd()) {
                    AdManager.getInstance(MainActivity.this).showInterstitial();
                }
            } else {
                CiIabActivity.start(MainActivity.this, 2);
            }
        } else {

            AppUtils.setIabPending(false);
            if (IabManager.getInstance().needNotify(purchase)) {
                IabManager.getInstance().showPeriodInfoDialog();
            }
        }
    }
}
