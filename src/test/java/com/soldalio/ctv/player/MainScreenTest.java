/*
 * Exercises MainActivity under Robolectric after preparing the tuner directly instead of through
 * the welcome flow. shown() marks an earlier launch, opens the device session, loads a preset,
 * refreshes service data, stores the scan, launches the app and backs out of its first screen,
 * setting host, utils, live and main for the rest of the test. Tests then act through clicks,
 * touch events, app and system broadcasts, and tuner notifications passed to eventCallback, and
 * check results in the live session's properties, the stored channel order, the recording
 * database, files on disk and the latest dialog. exits stops System.exit with a temporary
 * SecurityManager, and playing waits until the tuner reports the expected video pid; every test
 * calls shown first.
 */
package com.soldalio.ctv.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.soldalio.cipl.CiplPlayer;
import com.soldalio.ctv.mtkst2player.R;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The main screen's jobs: live list, recordings, EPG tab, sort, broadcasts, service updates, Back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set by shown; null until a test calls it.
     */
    private AppHost host;
    private MainActivity main;
    /**
     * The default session of the container, used both to set up the tuner and to read its state in
     * assertions.
     */
    private CiplPlayer live;
    private AppUtils utils;

    /** The main screen after a scan (services stored, tuner open), the unpaid subscription screen backed out of. */
    private ListView shown() throws Exception {
        host = new AppHost().plug(true);
        utils = AppUtils.getInstance(host.app);
        new AppUtils(host.app).initialize(); // an earlier launch, in another process: no Welcome
        CiplContainer container = CiplContainer.getCiplContainerInstance(host.app, CiplContainer.mDefSessionStr);
        live = container.getCiplSession();
        // The tuner type is set before the device is opened.
        CiplContainer.setTunerType(0);
        // Opens the device by its index, passed as a string.
        live.open("device", String.valueOf(CiplContainer.getDeviceIndex(host.app, container.getCiplMgr())));
        live.sendCommand("load preset 81 0");
        utils.refreshServiceData();
        // The cache path is set to the scan file path before storeScan, so the scan is stored
        // where utils expects it.
        live.setSysCachePath(utils.getScanFilePath());
        live.storeScan();
        host.launch(host.launcher());
        // The screen first at rest is backed out of, after which the next screen at rest must be
        // MainActivity.
        host.runUntilRest().onBackPressed();
        main = (MainActivity) host.runUntilRest();
        return main.findViewById(R.id.channellist);
    }

    private List<String> texts(View view) {
        return AppHost.texts(view);
    }

    private boolean dialogShows(int text) {
        // Looks only at the latest dialog, so an earlier dialog left open does not count.
        return texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(main.getString(text));
    }

    private void event(String notification) {
        // The array carries the session name, the notification text with a tab and service 0, and
        // an empty third field, matching the container's callback format.
        main.ciplContainer.eventCallback(new String[] { CiplContainer.mDefSessionStr, notification, "" });
    }

    /** Sends an app broadcast and lets the main looper deliver it. */
    private void broadcast(String action) {
        host.app.sendBroadcast(new Intent(action).setPackage(host.app.getPackageName()));
        // Idling the main looper runs the receivers before this method returns, so assertions
        // right after see their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void phone(int callState) {
        // The shadow's call state is set first so receivers reading TelephonyManager on the
        // broadcast see the new state.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setCallState(callState);
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }

    private long adsOpened() {
        // Counts log lines under the tag CiAdFunc that report an opened interstitial; tests
        // compare the count before and after an action.
        return ShadowLog.getLogsForTag("CiAdFunc").stream().filter(l -> l.msg.contains("Interstitial::onAdOpened")).count();
    }

    /** exitApp ends the process with System.exit; the test stops it there. */
    private void exits(Runnable action) {
        // checkPermission allows everything so only exit is blocked; checkExit throws, turning
        // System.exit into an exception.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) { }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
            // fail throws an AssertionError, which the catch below does not swallow.
            fail("the app did not exit");
        } catch (SecurityException expected) {
        } finally {
            // Cleared in finally so later code can exit normally even when the action fails.
            System.setSecurityManager(null);
        }
    }

    /** The playback screen the app started, once the tuner decodes the service. */
    private Activity playing(String videoPid) throws Exception {
        Activity playback = host.runUntilRest();
        // videoinfo starts with the video pid and a newline, for example "512\n...", once the
        // service decodes.
        host.waitFor("video " + videoPid, () -> live.getStringProperty("videoinfo").startsWith(videoPid + "\n"), 30);
        return playback;
    }

    @Test
    public void liveListShowsChannelsAndATapPlaysWithAnAd() throws Exception {
        ListView list = shown();
        host.settle();
        List<String> rows = texts(list);
        assertEquals(Arrays.asList("1.", "Tele One"), rows.subList(0, 2));
        assertTrue(rows.get(2).endsWith(live.showItem("programpresent 0").getCell(0, 0)));
        // The first row's background must come from bg_ctrl_setup_s.
        assertEquals(R.drawable.bg_ctrl_setup_s, shadowOf(list.getChildAt(0).getBackground()).getCreatedFromResId());

        long ads = adsOpened();
        // The third row is service position 2, which the playback intent must carry, and the tap
        // must open exactly one interstitial.
        list.getChildAt(2).performClick();
        Activity playback = playing("512");
        assertTrue(playback.getIntent().getBooleanExtra("isLive", false));
        assertEquals(2, playback.getIntent().getIntExtra("servicePosition", -1));
        assertEquals(ads + 1, adsOpened());
    }

    @Test
    public void recordingsGridPlaysAndDeletesARecording() throws Exception {
        shown();
        View recordTab = main.findViewById(R.id.rl_btn_record);
        recordTab.performClick();
        GridView grid = main.findViewById(R.id.grid_content);
        // No recordings exist yet, so the grid starts empty.
        assertEquals(0, grid.getAdapter().getCount());

        // A recording as PlaybackActivity makes and stores one: the file, its snapshot, its row.
        live.select("service", 0);
        live.sendCommand("play");
        AppUtils.RecordingInfo record = new AppUtils.RecordingInfo();
        record.filePath = utils.getRecordPath(true);
        record.thumbnailPath = utils.getSnapshotPath(true);
        record.title = "Tele One";
        record.duration = "00:01:05";
        live.sendCommand("start record " + record.filePath);
        live.sendCommand("snapshot bmp " + record.thumbnailPath);
        live.sendCommand("stop record");
        utils.addRecording(record);
        AppUtils.saveRecordingToDb(utils.getDatabase(), record, 1.6f);

        // Switching to live and back makes the recordings grid reload with the new row.
        main.findViewById(R.id.rl_btn_live_tv).performClick();
        recordTab.performClick();
        host.settle();
        View cell = grid.getChildAt(0);
        assertEquals("Tele One", texts(cell).get(0));
        // The duration is shown as HH:mm:ss.
        assertTrue(texts(cell).get(1).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(((ImageView) cell.findViewById(R.id.iv_thumbnail)).getDrawable() != null);

        // A thumbnail request pending and another waiting on it: opening the recording stops the
        // loading, which wakes the waiting one.
        assertTrue(main.playTsFile(record.filePath, new PlaybackSource.PlaybackSourceListener() { }));
        Thread waiting = new Thread(() -> main.playTsFile(record.filePath, new PlaybackSource.PlaybackSourceListener() { }));
        waiting.setDaemon(true);
        waiting.start();
        // Polls up to 500 times 10 ms, about 5 s, for the second thread to block.
        for (int i = 0; i < 500 && waiting.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(10);
        }
        assertEquals(Thread.State.WAITING, waiting.getState());
        List<Activity> opened = new ArrayList<>();
        grid.performItemClick(cell, 0, 0);
        // Opening the recording must wake the blocked thread within 5 s.
        waiting.join(5000);
        assertFalse(waiting.isAlive());
        // Collects each activity that comes to rest so the opened playback screen can be read.
        host.runUntilRest(opened::add);
        assertEquals(record.filePath, opened.get(0).getIntent().getStringExtra("file_path"));
        opened.get(0).finish();
        host.runUntilRest();

        // Long click then the dialog's positive button deletes the recording; the grid empties
        // asynchronously.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor("recording deleted", () -> grid.getAdapter().getCount() == 0, 20);
        assertFalse(new File(record.filePath).exists());
        assertFalse(new File(record.thumbnailPath).exists());
        // A new AppUtils reads the stored recordings afresh, so it proves the database row is
        // gone.
        assertTrue(new AppUtils(host.app).getRecordings().isEmpty());
    }

    @Test
    public void epgTabOpensTheProgrammeGuide() throws Exception {
        shown();
        main.findViewById(R.id.rl_btn_epg).performClick();
        Activity epg = host.runUntilRest();
        assertTrue(epg instanceof EpgActivityEx);
        assertTrue(texts(epg.getWindow().getDecorView()).contains("News 24"));
    }

    /** Drags a row of the list by a long press to the row to, moved sideways by dx. */
    private void drag(ListView list, int from, int to, float dx) {
        // Touches a quarter of the width in and 10 px below each row's top, so both points land
        // inside the rows.
        float x = list.getWidth() / 4f;
        float y = list.getChildAt(from).getTop() + 10, y2 = list.getChildAt(to).getTop() + 10;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for a second between down and move lets the long press fire before the drag
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, x + dx, y2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x + dx, y2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> savedNames() {
        // A fresh AppUtils reads the saved channel order rather than the screen's copy.
        return new AppUtils(host.app).getChannels(104).stream().map(c -> c.name).collect(Collectors.toList());
    }

    @Test
    public void sortDragsAndRemovesChannelsAndKeepsTheOrder() throws Exception {
        shown();
        main.findViewById(R.id.rl_btn_setting).performClick();
        main.findViewById(R.id.sort_layout).performClick();
        host.settle();
        ListView sort = main.findViewById(R.id.list);
        // Dragging row 0 onto row 3 moves Tele One to the end of the stored list.
        drag(sort, 0, 3, 0);
        assertEquals(Arrays.asList("Radio Blue", "News 24", "Kino Plus", "Tele One"), savedNames());
        host.settle();
        // A drag that stays on row 0 but moves sideways by 0.6 of the width removes that row,
        // Radio Blue, from the stored list.
        drag(sort, 0, 0, sort.getWidth() * 0.6f);
        assertEquals(Arrays.asList("News 24", "Kino Plus", "Tele One"), savedNames());
        assertEquals(Arrays.asList("2.", "News 24"), texts(sort).subList(0, 2));
    }

    @Test
    public void broadcastsMuteForACallRestoreTheTunerPlayAndExit() throws Exception {
        shown();
        phone(TelephonyManager.CALL_STATE_RINGING);
        // Ringing mutes the session (mute 1) and idle unmutes it (mute 0).
        assertEquals(1, (int) live.getIntProperty("mute"));
        phone(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(0, (int) live.getIntProperty("mute"));

        // The screen goes off and on again; then the current service plays.
        ActivityController<?> mainController = host.stack.stream().filter(c -> c.get() == main).findFirst().get();
        broadcast(Intent.ACTION_SCREEN_OFF);
        // Mirrors the lifecycle of a screen going off and on so the broadcast receivers run around
        // it.
        mainController.pause().stop();
        broadcast(Intent.ACTION_SCREEN_ON);
        mainController.restart().resume();
        host.settle();
        // Plays the current service, position 0, whose video pid is 256.
        broadcast("com.soldalio.playcurrentservice");
        Activity playback = playing("256");
        assertEquals(0, playback.getIntent().getIntExtra("servicePosition", -1));

        // The exit broadcast must finish both screens and leave the session's origin property
        // empty.
        exits(() -> broadcast("com.soldalio.exitapp"));
        assertTrue(main.isFinishing() && playback.isFinishing());
        assertEquals("", live.getStringProperty("origin"));
    }

    @Test
    public void serviceUpdatesStoreTheScanAndRefreshTheList() throws Exception {
        ListView list = shown();
        File scan = new File(utils.getScanFilePath());
        // The scan file is deleted so the service-info update can be shown to store it again.
        scan.delete();
        event("CIPL_PGD_ServiceInfoUpdated\t0");
        host.waitFor("scan stored", scan::exists, 20);

        AppUtils.ChannelInfo first = utils.getChannels(104).get(0);
        // Clearing the stored first channel's programme name lets the wait detect that the program
        // update read it again.
        first.programName = "";
        event("CIPL_PGD_ProgramUpdate\t0");
        host.waitFor("programme read again", () -> !first.programName.isEmpty(), 20);
        assertTrue(texts(list).get(2).endsWith(live.showItem("programpresent 0").getCell(0, 0)));

        // A lock notification shows the updating dialog, and the unlock shows the updated dialog
        // and stores the scan again.
        event("CIPL_TVC_LockUpdating\t0");
        host.settle();
        assertTrue(dialogShows(R.string.str_services_updating));
        scan.delete();
        event("CIPL_TVC_UnlockUpdated\t0");
        host.settle();
        assertTrue(dialogShows(R.string.str_services_updated));
        assertTrue(scan.exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // No unlock within 10 s: the update failed.
        event("CIPL_TVC_LockUpdating\t0");
        host.waitFor("update failed", () -> dialogShows(R.string.str_services_update_failed), 20);

        // Closed while updating: no watchdog reports to the closed screen.
        event("CIPL_TVC_LockUpdating\t0");
        host.settle();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogShows(R.string.str_services_updating));
        // The main screen's controller is removed from the stack and destroyed, then the clock
        // moves 11 s, past the watchdog; the latest dialog must still be the progress dialog.
        host.stack.remove(host.stack.size() - 1).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backClosesTheMoreMenuThenExits() throws Exception {
        shown();
        main.findViewById(R.id.btn_more).performClick();
        android.widget.PopupWindow menu = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first Back only closes the More popup; the second Back, with no popup open, exits
        // the app.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(menu.isShowing());
        assertFalse(main.isFinishing());
        exits(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(main.isFinishing());
    }
}
