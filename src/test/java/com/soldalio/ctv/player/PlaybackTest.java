/*
 * Exercises PlaybackActivity after a first launch with the default scan: live TV opened by
 * servicePosition, a recording file opened by file_path, recording live TV under a test
 * subscription, the channel info popup, and ads for unsubscribed users. Each test calls
 * channelList() before open(), which starts the activity the way MainActivity does and then fills
 * play, bar and session. swipe feeds synthetic MotionEvents straight to onTouchEvent, and ads
 * counts CiAdFunc log lines so tests can compare ad counts before and after an action. Purchases
 * are cleared after every test so a subscription never carries over into another test.
 */
package com.soldalio.ctv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.soldalio.cipl.CiplPlayer;
import com.soldalio.ctv.mtkst2player.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Live TV, recordings, recording live TV, the channel info popup and ads in PlaybackActivity. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private PlaybackActivity play;
    private PlaybackControl bar;
    private CiplPlayer session;

    @After
    public void unpaid() {
        // Removes the purchase added by recordLiveTvIntoTheRecordings, so adsWhileUnsubscribed
        // runs as a free user whatever the test order.
        BillingClient.clearPurchases();
    }

    /** First launch: welcome, scan, the channel list in MainActivity. */
    private void channelList() throws Exception {
        host = new AppHost().plug(true);
        host.firstLaunch(null);
    }

    /** MainActivity starts the player with its extras; the window system then reports the video surface. */
    private void open(String extra, Object value) throws Exception {
        // isLive is true only for an Integer value, a service position; a String value is a file
        // path.
        Intent intent = new Intent().putExtra("isLive", value instanceof Integer).setClass(host.top(), PlaybackActivity.class);
        // The ternary picks the putExtra overload; a value that is neither Integer nor String
        // would fail the cast.
        host.top().startActivity(value instanceof Integer ? intent.putExtra(extra, (Integer) value) : intent.putExtra(extra, (String) value));
        host.runUntilRest();
        play = (PlaybackActivity) host.top();
        bar = ReflectionHelpers.getField(play, "playbackControl");
        session = play.ciplSession;
    }

    private String text(int id) {
        return ((TextView) bar.findView(id)).getText().toString();
    }

    private boolean decoding() {
        String info = session.getStringProperty("videoinfo");
        // A null or empty videoinfo both count as not decoding.
        return info != null && !info.isEmpty();
    }

    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static long ads(String what) {
        // The log builds up during a test, so this is a running total; callers compare it with an
        // earlier count, not with zero.
        return ShadowLog.getLogsForTag("CiAdFunc").stream().filter(l -> l.msg.contains(what)).count();
    }

    /** A finger across the video from x to x + dx (a tap when dx is 0). */
    private void swipe(float x, float dx) {
        // Three events 10 ms apart at y = 300, with the move halfway along; swipe(100, 800) goes
        // 100 → 500 → 900.
        long t = SystemClock.uptimeMillis();
        play.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
        play.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, 300, 0));
        play.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, 300, 0));
    }

    @Test
    public void liveTvTitleSignalChannelChangesAndControlBar() throws Exception {
        channelList();
        open("servicePosition", 0);
        host.waitFor("Tele One", () -> decoding() && text(R.id.text_tc_chan_title).equals("1.  Tele One"), 30);
        // Cell (0, 0) of the present-programme item is its title.
        String present = session.showItem("programpresent 0").getCell(0, 0);
        // Each [\d:]{8} matches an eight-character time such as "20:00:00", so the line reads
        // "start - end title".
        assertTrue(text(R.id.text_tc_chan_info).matches("[\\d:]{8} - [\\d:]{8} " + present));
        assertEquals(R.drawable.ic_sig4, background(bar.findView(R.id.img_tc_single)));
        // A signal report that is no number, just after play started, changes no level.
        ReflectionHelpers.setField(play, "openTime", SystemClock.uptimeMillis());
        // The event arrives as the session name, a tab-separated event line whose level field is
        // "n/a", and an empty third element.
        play.ciplContainer.eventCallback(new String[] { CiplContainer.mDefSessionStr, "CIPL_TVC_SignalChanged\t0\tn/a", "" });
        host.settle();
        assertEquals(R.drawable.ic_sig4, background(bar.findView(R.id.img_tc_single)));

        // The bar hides by itself; a tap shows it.
        host.settle();
        assertFalse(bar.isPopupShowing());
        swipe(500, 0);
        assertTrue(bar.isPopupShowing());

        // A short swipe is no channel change; to the right goes back, from the first round to the last.
        swipe(500, 40);
        assertEquals("1.  Tele One", text(R.id.text_tc_chan_title));
        swipe(100, 800);
        assertEquals("3.  Kino Plus", text(R.id.text_tc_chan_title));
        TextView note = play.findViewById(R.id.video_not_support);
        // Kino Plus is encrypted: the note shows instead of video, once the player has found that
        // out.
        host.waitFor("the encrypted note", () -> note.isShown() && note.getText().toString().equals(play.getString(R.string.str_encrypted_channel)), 30);
        swipe(900, -800);
        swipe(900, -800);
        host.waitFor("the radio", () -> play.findViewById(R.id.radio).isShown(), 30);
        assertEquals("20.  Radio Blue", text(R.id.text_tc_chan_title));

        bar.findView(R.id.list_ctrl_bar).performClick();
        assertTrue(bar.findView(R.id.list_ctrl_container_ex).isShown());
        ListView list = (ListView) bar.findView(R.id.list_ctrl_channels);
        // Row 2 of the bar's channel list leads to News 24; the current service index must then
        // equal getServiceId(2).
        list.getAdapter().getView(2, null, list).performClick();
        host.waitFor("News 24", () -> decoding() && text(R.id.text_tc_chan_title).equals("2.  News 24"), 30);
        assertEquals(R.drawable.ic_sig3, background(bar.findView(R.id.img_tc_single)));
        assertEquals(AppUtils.getInstance(play).getServiceId(2), AppUtils.getInstance(play).getCurrentServiceIndex());
    }

    @Test
    public void recordingPlaysPausesSeeksAndClosesAtItsEnd() throws Exception {
        channelList();
        // The file uses the air format plus a leading recording line; the test treats 60000 as the
        // length in ms, which matches its time checks below.
        File file = new File(host.app.getFilesDir(), "night.ts");
        Files.write(file.toPath(), ("recording|60000\nmux|474000|8000|DVB-T2|4|21|8468|ROT:0\n"
                + "service|474000|4097|Tele One|1|tv|free|256/1920x1080|257|English|\n").getBytes());
        open("file_path", file.getPath());
        host.waitFor("the recording", () -> decoding() && text(R.id.text_tc_chan_title).equals("night.ts"), 30);
        assertEquals("file", session.getStringProperty("origin"));
        View button = bar.findView(R.id.btn_tc_rec_play_pause);
        assertEquals(R.drawable.btn_pause, background(button));
        // Remaining time is shown negative and under a minute.
        assertTrue(text(R.id.text_pb_time_duration).matches("-00:[0-5]\\d"));

        button.performClick();
        assertEquals(R.drawable.btn_play, background(button));
        // Position read once, then again after 300 ms of real time, to prove the pause stopped it.
        int paused = session.getIntProperty("position");
        Thread.sleep(300);
        assertEquals(paused, (int) session.getIntProperty("position"));
        // Paused by the user, it stays paused when the app comes back from the background.
        host.stack.get(host.stack.size() - 1).pause().stop().restart().resume();
        host.settle();
        assertEquals(R.drawable.btn_play, background(button));
        assertEquals(paused, (int) session.getIntProperty("position"));
        button.performClick();
        // Resumes and plays a second so the position has moved before the seek checks.
        Thread.sleep(1000);

        // Dragging the bar to 95% while it plays shows that time; letting go seeks there and plays on.
        SeekBar seek = (SeekBar) bar.findView(R.id.pb_sb_progress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        // A touch of the thumb without a move stays where it plays.
        host.settle();
        int before = session.getIntProperty("position");
        drag.onStartTrackingTouch(seek);
        drag.onStopTrackingTouch(seek);
        // A thumb touch with no move may drift by play time but must not seek more than 1000 ms
        // away.
        assertTrue(before + " ms", Math.abs(session.getIntProperty("position") - before) < 1000);
        drag.onStartTrackingTouch(seek);
        // 950 is 95% of the bar: 57000 ms of 60000, so "00:57" is shown with "-00:03" left.
        drag.onProgressChanged(seek, 950, true);
        assertEquals("00:57", text(R.id.text_pb_time_prog));
        assertEquals("-00:03", text(R.id.text_pb_time_duration));
        drag.onStopTrackingTouch(seek);
        int at = session.getIntProperty("position");
        // The seek lands at 57 s, with up to 500 ms allowed for the time spent playing on.
        assertTrue(at + " ms", at >= 57000 && at < 57500);
        assertEquals(R.drawable.btn_pause, background(button));

        // Played to its end, the activity finishes and MainActivity is back on top.
        host.waitFor("the end of the file", () -> play.isFinishing(), 30);
        host.runUntilRest();
        assertTrue(host.top() instanceof MainActivity);

        // A recording that is gone plays nothing.
        open("file_path", file.getPath() + ".gone");
        host.settle();
        assertEquals("", session.getStringProperty("origin"));
        assertEquals("", text(R.id.text_tc_chan_title));
    }

    @Test
    public void recordLiveTvIntoTheRecordings() throws Exception {
        // A purchase of the yearly subscription, made now and auto-renewing, turns the record
        // button on.
        BillingClient.addPurchase(new Purchase("{\"productId\":\"soldalio.dtv.subscription.imobile.yearly\",\"purchaseTime\":"
                + System.currentTimeMillis() + ",\"autoRenewing\":true}", "c2lnbmF0dXJl"));
        channelList();
        open("servicePosition", 0);
        host.waitFor("Tele One", () -> decoding() && bar.findView(R.id.btn_tc_rec_play_pause).isEnabled(), 30);
        View record = bar.findView(R.id.btn_tc_rec_play_pause);
        TextView timer = play.findViewById(R.id.rec_time_display);

        // A full card records nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        record.performClick();
        assertEquals(play.getString(R.string.str_nofreespace), ShadowToast.getTextOfLatestToast());
        assertFalse(timer.isShown());

        // Registers 100000 total, free and available blocks for the record path, so the next
        // attempt has room.
        ShadowStatFs.registerStats(AppUtils.getInstance(play).getRecordPath(false), 100000, 100000, 100000);
        record.performClick();
        assertEquals(R.drawable.btn_record_stop, background(record));
        // The timer text has a fixed HH:MM:SS width, so string order matches time order.
        host.waitFor("the timer", () -> timer.getText().toString().compareTo("00:00:01") >= 0, 30);
        record.performClick();
        assertFalse(timer.isShown());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(play.getString(R.string.str_save_record_file_to)));
        // This list is checked again at the end, where it holds two entries, so the test relies on
        // it being updated by later saves.
        ArrayList<AppUtils.RecordingInfo> recordings = AppUtils.getInstance(play).getRecordings();
        assertEquals(1, recordings.size());
        AppUtils.RecordingInfo saved = recordings.get(0);
        assertTrue(new File(saved.filePath).exists());
        assertEquals(session.showItem("programpresent 0").getCell(0, 0), saved.title);
        assertTrue(new File(saved.thumbnailPath).exists());
        // The thumbnail path is stored in the database keyed by the recording's file path.
        assertEquals(saved.thumbnailPath, AppUtils.getThumbnailPath(AppUtils.getInstance(play).getDatabase(), saved.filePath));

        // The tuner stops a recording when the card is full (as the device reports it): the file is kept.
        record.performClick();
        host.settle();
        // The file of the recording in progress, read by reflection and passed as the event's
        // third element.
        String file = ((AppUtils.RecordingInfo) ReflectionHelpers.getField(play, "recordingInfo")).filePath;
        play.ciplContainer.eventCallback(new String[] { CiplContainer.mDefSessionStr, "CIPL_MRE_NoDiskSpace\t0", file });
        host.settle();
        assertFalse(timer.isShown());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(play.getString(R.string.str_nofreespace)));
        assertEquals(2, recordings.size());
    }

    @Test
    public void channelInfoPopupShowsServiceEventsAndTuning() throws Exception {
        channelList();
        open("servicePosition", 0);
        host.waitFor("Tele One", this::decoding, 30);
        bar.findView(R.id.btn_tc_chan_info).performClick();
        // The info popup is the private epgPanel field.
        ServiceInfoPopup info = ReflectionHelpers.getField(play, "epgPanel");
        assertTrue(info.isShowing());
        assertEquals("Tele One", info.serviceNameView.getText().toString());
        assertEquals(session.showItem("programpresent 0").getCell(0, 1), info.currentDescView.getText().toString());
        assertEquals(session.showItem("programfollow 0").getCell(0, 1), info.nextDescView.getText().toString());
        // 474000, 21 and 4097 are the frequency, channel and service values of the Tele One mux
        // and service lines written in the recording test above.
        assertEquals("474000KHz", info.getFieldView(ServiceInfoPopup.InfoField.FREQUENCY).getText().toString());
        assertEquals("CH-21", info.getFieldView(ServiceInfoPopup.InfoField.CH_NO).getText().toString());
        assertEquals("4097", info.getFieldView(ServiceInfoPopup.InfoField.PROGRAM_NO).getText().toString());
        // The constellation comes from a later tuning report, so it is waited for rather than read
        // at once.
        host.waitFor("the tuning", () -> "256QAM".equals(info.getFieldView(ServiceInfoPopup.InfoField.CONSTELLATION).getText().toString()), 30);
    }

    @Test
    public void adsWhileUnsubscribed() throws Exception {
        channelList();
        // Baseline interstitial count, taken before the first play.
        long shown = ads("Interstitial::onAdOpened");
        open("servicePosition", 0);
        host.waitFor("Tele One", this::decoding, 30);
        assertTrue(play.findViewById(R.id.adViewFullBanner).isShown());
        assertTrue(ads("AdView:adViewFullBanner:onAdLoaded") > 0);
        // No recording in the free version.
        assertEquals(View.GONE, bar.findView(R.id.btn_tc_rec_play_pause).getVisibility());
        swipe(900, -800);
        host.waitFor("Radio Blue", () -> play.findViewById(R.id.radio).isShown(), 30);
        // The first channel change, the second play, opens no interstitial; the next change, the
        // third play, must open exactly one.
        assertEquals(shown, ads("Interstitial::onAdOpened"));
        swipe(900, -800);
        host.waitFor("the third play's ad", () -> ads("Interstitial::onAdOpened") == shown + 1, 30);
    }
}
