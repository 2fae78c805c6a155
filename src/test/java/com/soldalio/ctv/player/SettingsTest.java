/*
 * Robolectric tests that drive MainActivity's settings screens by tapping real views and answering
 * the latest AlertDialog, then check the tuner session, stored settings and started activities.
 * Each test launches the main screen with host.firstLaunch on one AppHost whose tuner is plugged
 * in. Helpers move between screens: tap clicks a view and then advances the main looper 200 ms so
 * posted work is done before the next assertion. answer fills the latest dialog's fields and
 * presses a button, and result reads and cancels the message dialog that follows.
 */
package com.soldalio.ctv.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldalio.ctv.mtkst2player.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity's settings page (scan, device info, parental control), its More menu and the decoder check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit makes a new SettingsTest for each test method, so each test gets its own freshly
     * plugged host.
     */
    private final AppHost host = new AppHost().plug(true);

    /** Taps the row of the named region in the region picker that is showing. */
    private void pick(String region) {
        // The region picker is a popup window, not a dialog, so its list is found in the latest
        // popup's content view; a name that matches no row clicks nothing and leaves the region
        // unchanged.
        ListView list = shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.regionlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AppUtils.RegionItem) list.getAdapter().getItem(i)).name.equals(region)) {
                // Every matching row is clicked, with i passed as both position and id; getView
                // builds a row view to hand to the click.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a view of the screen and lets a frame be drawn. */
    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Fills the latest dialog's fields in order and presses one of its buttons. */
    private static void answer(int button, int[] fields, String... values) {
        // Fields and values pair by index, so values needs at least as many entries as fields; an
        // empty fields array only presses the button, as the decoder check and restore-default
        // confirmations do.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        }
        dialog.getButton(button).performClick();
        idle();
    }

    /** Cancels the latest dialog, a result message, and gives its text. */
    private static String result() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // In the parental test the password dialog is shown again after this cancel, which is why
        // the next answer can fill its fields once more.
        dialog.cancel();
        idle();
        return message;
    }

    private static void idle() {
        // Advancing 200 ms of looper time also runs delayed posts that fall due within that span,
        // not only those already due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    @Test
    public void scanPageStartsRegionAndManualScans() throws Exception {
        MainActivity main = host.firstLaunch(null);
        tap(main, R.id.rl_btn_setting);
        tap(main, R.id.scan_layout);
        // With no region chosen yet, the scan page shows Germany.
        assertEquals("Germany", text(main, R.id.region_text));
        // ATSC tunes by channel: its region hides the manual scan page.
        tap(main, R.id.reg_chs_btn);
        pick("United States");
        assertFalse(main.findViewById(R.id.llScanPageHeader).isShown());
        tap(main, R.id.reg_chs_btn);
        pick("United Kingdom");
        assertEquals("United Kingdom", text(main, R.id.region_text));
        // Changing the region doesn't clear the saved scan: the list read with the same argument
        // used elsewhere in these tests still has 4 entries.
        assertEquals(4, new AppUtils(host.app).getChannels(104).size()); // the saved list stays
        assertTrue(main.findViewById(R.id.llScanPageHeader).isShown());

        tap(main, R.id.tvManualScan);
        ((Spinner) main.findViewById(R.id.spinBandwidth)).setSelection(1);
        // The frequency is picked only after the bandwidth's selection callback has run on the
        // looper.
        idle();
        ((Spinner) main.findViewById(R.id.spinFreq)).setSelection(9);
        tap(main, R.id.manual_scan_btn);
        // getNextStartedActivity takes the intent off the queue, so the region scan's intent is
        // the next one in it.
        Intent manual = shadowOf(main).getNextStartedActivity();
        assertEquals(ChannelScanActivity.class.getName(), manual.getComponent().getClassName());
        assertTrue(manual.getBooleanExtra("isManualScan", false));
        assertEquals("7", manual.getStringExtra("bandWidth"));
        assertEquals("481000", manual.getStringExtra("frequency"));
        assertEquals("DVB-T2", manual.getStringExtra("frontend"));

        // The region scan tunes the chosen region's DVB-T, which carries one service in the sample.
        tap(main, R.id.set_scan_btn);
        // peek rather than get leaves the region scan's intent queued.
        assertFalse(shadowOf(main).peekNextStartedActivity().hasExtra("isManualScan"));
        host.runUntilRest();
        // Polls the top screen's texts until Done shows, with 60 as the limit passed to waitFor.
        host.waitFor("scan end", () -> AppHost.texts(host.top().getWindow().getDecorView()).contains("Done"), 60);
        assertTrue(host.top() instanceof ChannelScanActivity);
        assertEquals(1, CiplContainer.getTunerType());
        assertTrue(AppHost.texts(host.top().getWindow().getDecorView()).contains("Found 1 channels"));
    }

    @Test
    public void deviceInfoShowsVersionLicenceAndDriver() throws Exception {
        // The sample's air with a licence that expires.
        String sample = System.getProperty("cipl.air");
        // cipl.air names the air file the tuner side reads; a copy of the sample with a licence
        // row appended gives the expiry shown on the device page, and finally restores the
        // property and deletes the copy so later tests read the plain sample.
        Path air = Files.createTempFile("licence", ".air");
        Files.writeString(air, Files.readString(Paths.get(sample)) + "license|2027/06/30\n");
        System.setProperty("cipl.air", air.toString());
        try {
            deviceInfo();
        } finally {
            System.setProperty("cipl.air", sample);
            Files.delete(air);
        }
    }

    private void deviceInfo() throws Exception {
        MainActivity main = host.firstLaunch(null);
        // The driver's version comes with the signal info of a played service.
        ListView list = main.findViewById(R.id.channellist);
        list.getAdapter().getView(0, null, list).performClick();
        host.runUntilRest();
        // The driver version text is empty until signal info arrives for the played service, so
        // the test polls it before leaving the player.
        host.waitFor("signal info", () -> !main.ciplContainer.mStrExtraVersionInfo.isEmpty(), 30);
        host.top().onBackPressed();
        host.runUntilRest();
        // Back from the player must return to this same MainActivity before the settings taps.
        assertSame(main, host.top());

        tap(main, R.id.rl_btn_setting);
        tap(main, R.id.device_layout);
        // The version line joins app name and version with the licence row's date, a newline
        // separating them.
        assertEquals("USB TV Player: 1.0 \n( Expiration: 2027/06/30 )", text(main, R.id.text_version_Number));
        assertEquals("Stand-in tuner driver 1.0", text(main, R.id.extra_version_info));
        // Parental control is for ISDB-T tuners only.
        assertNull(main.findViewById(R.id.parental_layout));
    }

    @Test
    public void parentalPasswordAndChoicesReachTheTuner() throws Exception {
        // A first launch in Japan gives the settings page a parental row.
        MainActivity main = host.firstLaunch("Japan");
        int[] setup = { R.id.editTextInputPassword, R.id.editTextConfirmPassword };
        tap(main, R.id.rl_btn_setting);
        tap(main, R.id.parental_layout);
        // Setting the first password: an empty pair, then a mismatched pair, are each refused with
        // a message before a matching pair is accepted.
        answer(DialogInterface.BUTTON_POSITIVE, setup, "", "");
        assertEquals("The new password is empty.", result());
        answer(DialogInterface.BUTTON_POSITIVE, setup, "1234", "4321");
        assertEquals("The passwords do not match.", result());
        answer(DialogInterface.BUTTON_POSITIVE, setup, "1234", "1234");
        assertEquals("The password was changed.", result());

        // Each choice reaches the tuner session at once; the content string lists drugs before sex
        // although sex was ticked first, so its order doesn't follow the taps.
        tap(main, R.id.radioAge12);
        tap(main, R.id.checkBoxSex);
        tap(main, R.id.checkBoxDrugs);
        assertEquals(12, main.ciplSession.getIntProperty("parentalage").intValue());
        assertEquals("drugs|sex", main.ciplSession.getStringProperty("parentalcontent"));

        // Coming back asks for the password again.
        tap(main, R.id.device_layout);
        tap(main, R.id.parental_layout);
        assertNull(main.findViewById(R.id.radioAge12));
        answer(DialogInterface.BUTTON_POSITIVE, new int[] { R.id.editTextInputPassword }, "4321");
        assertEquals("Wrong password.", result());
        answer(DialogInterface.BUTTON_POSITIVE, new int[] { R.id.editTextInputPassword }, "1234");
        // After the right password the page shows the saved age choice again.
        assertTrue(((RadioButton) main.findViewById(R.id.radioAge12)).isChecked());

        tap(main, R.id.reset_password_btn);
        // The reset dialog takes current, new and confirm in that field order; afterwards
        // ParentalSettings holds the new password.
        answer(DialogInterface.BUTTON_POSITIVE, new int[] { R.id.editTextInputCurrentPassword, R.id.editTextInputNewPassword,
                R.id.editTextConfirmNewPassword }, "1234", "5678", "5678");
        assertEquals("The password was changed.", result());
        assertEquals("5678", ParentalSettings.getInstance().getPassword(main));
    }

    @Test
    public void moreMenuRestoresDefaults() throws Exception {
        MainActivity main = host.firstLaunch(null);
        // Software decoding, mode 0, is set before the settings change so the restore below has a
        // codec mode to undo.
        answer(DialogInterface.BUTTON_POSITIVE, new int[0]); // the decoder check: software decoding
        assertEquals(0, main.tunerManager.getVideoCodecMode(main));
        tap(main, R.id.rl_btn_setting);
        tap(main, R.id.scan_layout);
        tap(main, R.id.reg_chs_btn);
        pick("United Kingdom");

        tap(main, R.id.btn_more);
        PopupWindow more = shadowOf(host.app).getLatestPopupWindow();
        more.getContentView().findViewById(R.id.rl_restore_default).performClick();
        // Declining the confirmation restores nothing, so the region chosen above remains.
        answer(DialogInterface.BUTTON_NEGATIVE, new int[0]);
        assertEquals("United Kingdom", main.tunerManager.getCurrentRegion(main).name);
        // The in-memory list shrinks to 3, so the 4 checked after the restore must come from the
        // stored scan.
        main.tunerManager.getChannels(104).remove(0); // as the sort list removes one
        tap(main, R.id.btn_more);
        more.getContentView().findViewById(R.id.rl_restore_default).performClick();
        answer(DialogInterface.BUTTON_POSITIVE, new int[0]);
        host.settle();
        assertEquals("Germany", text(main, R.id.region_text));
        // The restore sets codec mode 2, the same value the decoder-check test gets by declining.
        assertEquals(2, main.tunerManager.getVideoCodecMode(main));
        // The stored scan is restored on the tuner and in the list.
        assertEquals(4, main.ciplSession.getIntProperty("nservice").intValue());
        assertEquals(4, main.tunerManager.getChannels(104).size());
    }

    @Test
    public void decoderCheckShownOnce() throws Exception {
        MainActivity main = host.firstLaunch(null);
        // The decoder check is the latest dialog right after the first launch.
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(check.isShowing());
        assertEquals("Decoder problem", shadowOf(check).getTitle().toString());
        answer(DialogInterface.BUTTON_NEGATIVE, new int[0]);
        assertEquals(2, main.tunerManager.getVideoCodecMode(main));
        tap(main, R.id.rl_btn_record);
        // Opening the recordings shows no new dialog: the latest dialog is still the same object,
        // so the check appears once.
        assertSame(check, ShadowAlertDialog.getLatestAlertDialog());
    }
}
