/*
 * Drives PlaybackActivity under Robolectric after a simulated first launch with the Japan scan and
 * checks the control bar's setup dialogs, the sound and aspect buttons, the parental password
 * dialog, the hidden signal panel and pausing on screen-off and audio focus. Results are read both
 * from views and from the CiplPlayer session's string properties. Before each test, the sample air
 * file named by the cipl.air property is copied into a temp file with the JAPAN lines appended,
 * and the property is pointed at that file; after each test the property is set back. Every test
 * must call play() first, because it fills host, play, bar and session, which get, choose,
 * subtitle and background all read.
 */
package com.soldalio.ctv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldalio.cipl.CiplPlayer;
import com.soldalio.ctv.mtkst2player.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Live playback's own controls: tracks, sound, picture, parental block, signal panel, pause. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControlsTest {

    /** Beside the sample: an ISDB-T multiplex (Japan); its film channel has two audio and subtitle tracks and an 18 film all day. */
    private static final String JAPAN = "mux|557143|6000|ISDB-T|4|27|32736|FEC:3/4;GI:1/8\n"
            + "service|557143|1024|Film Eins|1|tv|free|256/1440x1080|257|Japanese,English|Japanese,English\n"
            + "event|1024|-1 00:00|2 00:00|Late Film|Not for children|18\n";

    private String sampleAir;
    private AppHost host;
    private PlaybackActivity play;
    private PlaybackControl bar;
    private CiplPlayer session;

    @Before
    public void japaneseAir() throws Exception {
        // The property must already name a readable air file, because its whole content is copied
        // below.
        sampleAir = System.getProperty("cipl.air");
        Path air = Files.createTempFile("japan", ".air");
        // The temp file is removed only when the JVM exits, not after each test.
        air.toFile().deleteOnExit();
        // Sample text first, then the JAPAN lines, so one air file holds both multiplexes for the
        // scan.
        Files.write(air, (new String(Files.readAllBytes(Paths.get(sampleAir)), "UTF-8") + JAPAN).getBytes("UTF-8"));
        System.setProperty("cipl.air", air.toString());
    }

    @After
    public void sampleAir() {
        System.setProperty("cipl.air", sampleAir);
    }

    /** First launch with a scan of Japan, then a tap on the channel list's first row, as a user starts live TV. */
    private void play() throws Exception {
        host = new AppHost().plug(true);
        host.firstLaunch("Japan");
        ListView list = host.top().findViewById(R.id.channellist);
        list.getAdapter().getView(0, null, list).performClick();
        host.runUntilRest();
        play = (PlaybackActivity) host.top();
        // The control bar is a private field of the activity, so it is read by reflection.
        bar = ReflectionHelpers.getField(play, "playbackControl");
        session = play.ciplSession;
        // Playback is asynchronous: nothing is checked until the tuner reports video or the wait
        // gives up.
        host.waitFor("pictures", this::decoding, 30);
    }

    /** Pictures come out: the tuner reports the video. */
    private boolean decoding() {
        // An empty videoinfo property means no video is being decoded yet.
        return !get("videoinfo").isEmpty();
    }

    private String get(String property) {
        return session.getStringProperty(property);
    }

    /** Opens a setup entry and picks an item of its dialog (none when negative): the checked item, then the items. */
    private List<String> choose(int entry, int item) throws Exception {
        // Element 0 of the result is the checked position as text ("-1" when none is checked); the
        // item labels follow. Both are read before the click, so they show the state before the
        // choice. For example, choose(R.id.text_ctrl_setup_mts, 1) returns ["0", "Japanese",
        // "English"], and afterwards caudio is "1".
        bar.findView(entry).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = dialog.getListView();
        List<String> shown = new ArrayList<>(Arrays.asList("" + items.getCheckedItemPosition()));
        for (int i = 0; i < items.getCount(); i++) {
            shown.add(String.valueOf(items.getItemAtPosition(i)));
        }
        if (item >= 0) {
            shadowOf(dialog).clickOnItem(item);
        }
        // Lets the player apply the choice before the caller reads session properties.
        host.settle();
        return shown;
    }

    /** The subtitle picture shown over the video. */
    private Bitmap subtitle() {
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) play.findViewById(R.id.subtitle_tvc)).getDrawable();
        // A missing drawable means no subtitle is on screen, and null is returned.
        return shown == null ? null : shown.getBitmap();
    }

    private int background(View view) {
        // The drawable resource the background came from, compared against R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void audioTrackChannelSubtitlesDecoderAndBattery() throws Exception {
        play();
        assertEquals(Arrays.asList("0", "Japanese", "English"), choose(R.id.text_ctrl_setup_mts, 1));
        assertEquals("1", get("caudio"));

        // ISDB-T has the audio channel entry; the choice is kept for the next play.
        assertEquals(Arrays.asList("0", play.getString(R.string.str_achs_dual), play.getString(R.string.str_achs_main),
                play.getString(R.string.str_achs_sub)), choose(R.id.text_ctrl_setup_achs, 2));
        assertEquals("Right", get("audiomode"));
        assertEquals("Right", AppUtils.getLastAudioMode(play));

        String off = play.getString(R.string.str_off);
        // Off takes list index 0, so item 2 is English and the session's subtitle index is one
        // lower, "1".
        assertEquals(Arrays.asList("0", off, "Japanese", "English"), choose(R.id.text_ctrl_setup_subtitle, 2));
        assertEquals("1", get("csubtitle"));
        assertEquals(0xFFFFFF00, subtitle().getPixel(360, 500));
        // Japanese, then English again, both pictures queued before one is drawn: the newest shows.
        session.select("subtitle", 0);
        session.select("subtitle", 1);
        host.settle();
        assertEquals(0xFFFFFF00, subtitle().getPixel(360, 500));

        // Picking the decoder in use changes nothing; the software one restarts playback, which brings the chosen subtitle back.
        assertEquals(Arrays.asList("1", play.getString(R.string.str_pb_sw_decoder), play.getString(R.string.str_pb_hw_decoder)),
                choose(R.id.text_ctrl_setup_hw_decoder, 1));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing() && decoding());
        // Item 0 is the software decoder; videocodecmode "0" confirms it.
        choose(R.id.text_ctrl_setup_hw_decoder, 0);
        assertEquals("0", get("videocodecmode"));
        host.waitFor("the subtitle again", () -> "1".equals(get("csubtitle")) && subtitle() != null, 30);
        assertTrue(decoding());

        // Checked position "2" shows English survived the restart; item 0 is Off, which sets
        // csubtitle to "-1".
        assertEquals("2", choose(R.id.text_ctrl_setup_subtitle, 0).get(0));
        assertEquals("-1", get("csubtitle"));
        assertNull(subtitle());

        // The battery dialog had item 0 checked; item 1 shows the tuner's battery in place of the
        // device's.
        assertEquals("0", choose(R.id.text_ctrl_setup_battery, 1).get(0));
        TextView tuner = (TextView) bar.findView(R.id.text_battery_tuner);
        assertTrue(tuner.getVisibility() == View.VISIBLE && tuner.getText().toString().equals("80%"));
        assertEquals(View.GONE, bar.findView(R.id.text_battery).getVisibility());
    }

    @Test
    public void muteButtonVolumeAndAspect() throws Exception {
        play();
        View sound = bar.findView(R.id.btn_tc_sound);
        // One tap mutes both the session and the stored mute state, which AppUtils reports as 1.
        sound.performClick();
        assertEquals("1", get("mute"));
        assertEquals(1, AppUtils.getMuteState(play));
        assertEquals(R.drawable.btn_mute, background(sound));
        AudioManager audio = play.getSystemService(AudioManager.class);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        SeekBar slider = (SeekBar) bar.findView(R.id.pb_sb_sound_progress);
        // Muted, the slider changes nothing.
        slider.setProgress(volume + 2);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A volume key gives the sound back.
        play.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("0", get("mute"));
        slider.setProgress(volume + 1);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Stretch keeps the whole picture; crop fills the screen, cutting it.
        View surface = play.findViewById(R.id.surface_view);
        // The width before any toggle, compared after crop and again after the return to stretch.
        int stretched = surface.getLayoutParams().width;
        bar.findView(R.id.btn_tc_disp).performClick();
        assertEquals(R.drawable.btn_disp_lettbox, background(bar.findView(R.id.btn_tc_disp)));
        assertTrue(surface.getLayoutParams().width > stretched);
        bar.findView(R.id.btn_tc_disp).performClick();
        assertEquals(R.drawable.btn_disp_stretch, background(bar.findView(R.id.btn_tc_disp)));
        assertEquals(stretched, surface.getLayoutParams().width);
    }

    @Test
    public void parentalBlockUnblockedByThePassword() throws Exception {
        // As the settings' parental page stores them.
        ParentalSettings.getInstance().setAge(RuntimeEnvironment.getApplication(), 12);
        ParentalSettings.getInstance().setPassword(RuntimeEnvironment.getApplication(), "1234");
        play();
        String blocked = play.getString(R.string.osd_parental_ctrl_blocked);
        // The block dialog comes once the event rating is known, so the test waits for the newest
        // dialog's title.
        host.waitFor("the block", () -> blocked.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 30);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // parentalage "12" shows the filter is active in the session.
        assertEquals("12", get("parentalage"));

        // A wrong password tells so; cancelling that asks again.
        ((EditText) ask.findViewById(R.id.editTextInputPassword)).setText("4321");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        AlertDialog wrong = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(play.getString(R.string.tips_parental_psw_incor), shadowOf(wrong).getMessage().toString());
        assertEquals("12", get("parentalage"));
        // Cancelling the error dialog must open a new password dialog, not reshow the old one.
        wrong.cancel();
        host.settle();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(again.isShowing() && again != wrong);

        ((EditText) again.findViewById(R.id.editTextInputPassword)).setText("1234");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(again.isShowing());
        // After the right password the session filter is cleared: age "0" and content "none".
        assertEquals("0", get("parentalage"));
        assertEquals("none", get("parentalcontent"));
        assertTrue(ParentalSettings.getInstance().isUnblocked(play));

        // The unblock lasts until the player comes back: then the filter is on again.
        host.stack.get(host.stack.size() - 1).pause().resume();
        host.waitFor("the block again", () -> ShadowAlertDialog.getLatestDialog().isShowing(), 30);
        assertEquals("12", get("parentalage"));
        assertFalse(ParentalSettings.getInstance().isUnblocked(play));
    }

    @Test
    public void fiveTapsOnTheSignalIconShowTheSignalPanel() throws Exception {
        play();
        View icon = bar.findView(R.id.img_tc_single);
        View panel = play.findViewById(R.id.signal_status_container);
        // Four taps must not open the panel; the fifth does.
        for (int i = 0; i < 4; i++) {
            icon.performClick();
        }
        assertFalse(panel.isShown());
        icon.performClick();
        assertTrue(panel.isShown());
        // The tuner's signal reports fill it.
        TextView text = play.findViewById(R.id.signal_status_text);
        // The panel fills from the tuner's signal reports, which come later, so the test waits for
        // them.
        host.waitFor("the signal report", () -> text.getText().toString().startsWith("Locked\nLevel:4/4"), 30);
        icon.performClick();
        assertFalse(panel.isShown());
        // Hiding the panel also clears its text.
        assertEquals("", text.getText().toString());
    }

    @Test
    public void screenOffPausesUntilThePlayButtonAndAudioFocusMutes() throws Exception {
        play();
        // The activity is paused before the screen-off broadcast, in the order the device sends
        // them.
        host.stack.get(host.stack.size() - 1).pause();
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        assertFalse(decoding());
        // The pause popup is a private field, read by reflection.
        PopupWindow popup = ReflectionHelpers.getField(play, "popupWindow");
        assertTrue(popup.isShowing());

        // Back on, the play button waits for a tap.
        host.stack.get(host.stack.size() - 1).resume();
        host.settle();
        assertFalse(decoding());
        popup.getContentView().findViewById(R.id.btn_tc_rec_play_pause).performClick();
        host.waitFor("pictures again", this::decoding, 30);
        assertFalse(popup.isShowing());

        // A call takes the sound for a while; a music player takes it for good.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(play.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("1", get("mute"));
        // A transient loss mutes only the session; the stored mute state stays 0, so the user's
        // own setting is kept.
        assertEquals(0, AppUtils.getMuteState(play));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("0", get("mute"));
        // A permanent loss stops decoding rather than just muting.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(decoding());
    }
}
