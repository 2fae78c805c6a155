/*
 * Robolectric tests that launch the app from its launcher intent and follow it across screens.
 * They cover a first launch through welcome, scan preparation and scan into the channel list, and
 * a later launch through tuner init. Other cases are a failing tuner, a missing or detached USB
 * tuner, local mode, and exits. rest runs the app until it settles, records each screen's simple
 * name in shown and backs out of a subscription screen once. start and click both end in rest, so
 * assertions see the screen the app settled on. Tests that change cipl.air to a temporary air file
 * restore it in finally.
 */
package com.soldalio.ctv.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.soldalio.cipl.CiplPlayer;
import com.soldalio.ciiabutil.CiIabActivity;
import com.soldalio.ctv.mtkst2player.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Start-up: the first and later launches, the welcome and scan preparation, tuner init, the USB tuner. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * shown keeps growing across start calls within a test and is cleared by hand before a later
     * launch.
     */
    private final List<String> shown = new ArrayList<>();
    private AppHost host;

    /** Runs the app until it rests, noting each screen shown; a subscription screen is backed out of. */
    private Activity rest() throws Exception {
        Activity top = host.runUntilRest(a -> shown.add(a.getClass().getSimpleName()));
        // With no purchase held the subscription screen comes up; Back leaves it once, and a
        // second one would be returned as top.
        if (top instanceof CiIabActivity) {
            top.onBackPressed();
            top = host.runUntilRest(a -> shown.add(a.getClass().getSimpleName()));
        }
        return top;
    }

    private Activity start(boolean plugged) throws Exception {
        // Each start makes a new AppHost, so a later launch runs like a new process while the
        // saved data stays.
        host = new AppHost();
        if (plugged) {
            host.plug(true);
        }
        host.launch(host.launcher());
        return rest();
    }

    private Activity click(int id) throws Exception {
        host.top().findViewById(id).performClick();
        return rest();
    }

    /** The names in the main screen's channel list. */
    private static String channels(Activity main) {
        ListView list = main.findViewById(R.id.channellist);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((AppUtils.ChannelInfo) list.getAdapter().getItem(i)).name);
        }
        return names.toString();
    }

    private static String texts(Activity a) {
        return AppHost.texts(a.getWindow().getDecorView()).toString();
    }

    private static CiplPlayer session() {
        return CiplContainer.getCiplContainerInstance(null, null).getCiplSession();
    }

    private List<String> stack() {
        List<String> names = new ArrayList<>();
        // A trailing ! marks a finishing activity, so a stack of only !-names means every screen
        // was asked to close.
        host.stack.forEach(c -> names.add(c.get().getClass().getSimpleName() + (c.get().isFinishing() ? "!" : "")));
        return names;
    }

    /** The app asks to end its process (System.exit, refused here so that the JVM goes on). */
    private static void assertExits(ThrowingRunnable action) {
        // The security manager turns System.exit into a SecurityException carrying the status,
        // while checkPermission allows everything else; assertThrows then expects status 0.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertEquals("exit 0", assertThrows(SecurityException.class, action).getMessage());
        } finally {
            // Cleared in finally so the exit trap can't reach later tests.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void firstLaunchScansIntoTheListAndALaterLaunchRestoresIt() throws Exception {
        // The application, the middleware's manager, live session and licence row.
        Activity top = start(true);
        assertTrue(host.app instanceof SysApplication);
        // Before any live session the expiry shows dashes and origin is empty.
        assertEquals("----/--/--", ReflectionHelpers.getField(CiplContainer.getCiplContainerInstance(null, null), "mExpirationTime"));
        assertEquals("", session().getStringProperty("origin"));
        // The splash came and went; the welcome screen is up.
        assertEquals(List.of("WelcomeActivity", "SplashActivity", "CiIabActivity", "WelcomeActivity"), shown);
        assertEquals(List.of("MainActivity", "WelcomeActivity"), stack());
        // Next → scan preparation → scan → Done → the list of what the scan found.
        click(R.id.next_btn);
        Activity scan = click(R.id.set_scan_btn);
        host.waitFor("scan end", () -> scan.findViewById(R.id.done_btn).isShown(), 30);
        top = click(R.id.done_btn);
        assertTrue(top instanceof MainActivity);
        assertEquals("[Tele One, Radio Blue, News 24, Kino Plus]", channels(top));
        // The splash is counted once even though Welcome was shown twice.
        assertEquals(1, shown.stream().filter("SplashActivity"::equals).count());
        // Index 3, Kino Plus, the fourth name in the list, is saved for the later launch to
        // restore.
        AppUtils.getInstance(host.app).setCurrentService(3);

        // A later launch, a new process on the same data: tuner init, the saved list, Kino Plus selected.
        for (int i = host.stack.size() - 1; i >= 0; i--) {
            host.stack.get(i).pause().stop().destroy();
        }
        shown.clear();
        top = start(true);
        // A later launch skips Welcome and goes through tuner init, leaving only MainActivity in
        // the stack.
        assertFalse(shown.toString(), shown.contains("WelcomeActivity"));
        assertTrue(shown.toString(), shown.contains("TunerInitialActivity"));
        assertEquals(List.of("MainActivity"), stack());
        assertEquals("[Tele One, Radio Blue, News 24, Kino Plus]", channels(top));
        assertEquals("living", session().getStringProperty("origin"));
        assertEquals(3, AppUtils.getInstance(host.app).getCurrentServiceIndex());
        assertEquals("Español", session().showItem("audio").getCell(1, 0)); // Kino Plus's second track
    }

    @Test
    public void scanPreparationScansTheChosenRegion() throws Exception {
        start(true);
        Activity top = click(R.id.next_btn);
        assertTrue(texts(top), texts(top).contains("Germany"));
        top.findViewById(R.id.reg_chs_btn).performClick();
        ListView regions = shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.regionlist);
        // Position 1 of the region list is United Kingdom, as the next assertion checks; a null
        // view is enough for the item click.
        regions.performItemClick(null, 1, 1);
        assertTrue(texts(top), texts(top).contains("United Kingdom"));
        Activity scan = click(R.id.set_scan_btn);
        assertTrue(scan instanceof ChannelScanActivity);
        host.waitFor("scan end", () -> scan.findViewById(R.id.done_btn).isShown(), 30);
        assertEquals("United Kingdom", AppUtils.getInstance(host.app).getCurrentRegion(host.app).name);
        assertEquals(1, (int) session().getIntProperty("cdevice")); // the DVB-T frontend finds only the DVB-T multiplex
        assertTrue(texts(scan), texts(scan).contains("Found 1 channels"));
    }

    @Test
    public void welcomeDoneInitialisesTheTuner() throws Exception {
        start(true);
        // Done on Welcome skips the scan and goes straight to tuner init, which sets
        // channelInitDone and starts a live session.
        click(R.id.done_btn);
        assertTrue(shown.toString(), shown.contains("TunerInitialActivity"));
        assertEquals(List.of("MainActivity"), stack());
        assertTrue(AppUtils.channelInitDone);
        assertEquals("living", session().getStringProperty("origin"));
        assertEquals(0, (int) session().getIntProperty("cdevice")); // Germany: DVB-T2
        // No scan stored yet: the list stays empty.
        assertEquals(0, AppUtils.getInstance(host.app).getChannels(104).size());
    }

    @Test
    public void welcomeBackExitsTheApp() throws Exception {
        Activity welcome = start(true);
        assertExits(() -> {
            // Back on Welcome ends the process with status 0, after both screens have been asked
            // to finish.
            welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            host.settle();
        });
        assertEquals(List.of("MainActivity!", "WelcomeActivity!"), stack());
    }

    @Test
    public void failedTunerOpenShowsTheErrorAndExit() throws Exception {
        // A stick whose only tuner, DVB-T2, fails to open.
        File air = File.createTempFile("air", ".air");
        Files.writeString(air.toPath(), "device|USB DTV Tuner|DVB-T2|80|0|v1|fail\ncountry|0|276|Germany\n");
        // setProperty returns the old value, so sample keeps the original path for the finally
        // block.
        String sample = System.setProperty("cipl.air", air.getPath());
        try {
            // A first launch in a region whose standard the stick lacks: no device suits, nothing is loaded.
            start(true);
            AppUtils.getInstance(host.app).setRegion(host.app, "United States");
            assertTrue(click(R.id.done_btn) instanceof MainActivity);
            // With no suitable device tuner init is skipped, so channelInitDone stays false.
            assertFalse(shown.toString(), shown.contains("TunerInitialActivity"));
            assertFalse(AppUtils.channelInitDone);

            // A later launch in Germany: tuner init opens the device, which fails.
            AppUtils.getInstance(host.app).setRegion(host.app, "Germany");
            for (int i = host.stack.size() - 1; i >= 0; i--) {
                host.stack.get(i).pause().stop().destroy();
            }
            Activity init = start(true);
            assertTrue(init instanceof TunerInitialActivity);
            // The failure shows later on the init screen, so the test waits for its exit button;
            // the progress view is hidden by then.
            host.waitFor("init failure", () -> init.findViewById(R.id.exit_button).isShown(), 10);
            assertTrue(texts(init), texts(init).contains("The tuner could not be initialized."));
            assertFalse(init.findViewById(R.id.init_progress).isShown());
            assertFalse(AppUtils.channelInitDone);
            assertExits(() -> {
                init.findViewById(R.id.exit_button).performClick();
                host.settle();
            });
        } finally {
            System.setProperty("cipl.air", sample);
            air.delete();
        }
    }

    @Test
    public void withoutATunerInsertTunerWaitsAndBackExitsAll() throws Exception {
        Activity top = start(false);
        assertTrue(top instanceof InsertTunerActivity);
        assertTrue(texts(top), texts(top).contains("Please insert the USB TV tuner.") && texts(top).contains("Local mode: play recordings only"));
        host.settle();
        // After settle, rest giving back the same activity shows the insert screen stays while no
        // tuner is plugged.
        assertSame(top, rest());
        Activity insert = top;
        assertExits(() -> insert.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Back on the insert screen exits with status 0 and leaves every screen in the stack
        // finishing.
        assertTrue(stack().toString(), stack().stream().allMatch(name -> name.endsWith("!")));
    }

    @Test
    public void localModeOpensTheRecordingsWithoutATuner() throws Exception {
        Activity top = start(false);
        // The local-mode text is driven with a raw touch-down event dispatched to it, not with
        // performClick.
        top.findViewById(R.id.local_mode_text).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        top = rest();
        assertTrue(top instanceof MainActivity);
        assertFalse(shown.contains("TunerInitialActivity"));
        // Without a tuner the live TV button is gone while recordings stay reachable, and origin
        // stays empty.
        assertEquals(View.GONE, top.findViewById(R.id.rl_btn_live_tv).getVisibility());
        assertEquals(View.VISIBLE, top.findViewById(R.id.rl_btn_record).getVisibility());
        assertEquals("", session().getStringProperty("origin"));
    }

    @Test
    public void detachingTheTunerStopsTheScanAndWaitsForItAgain() throws Exception {
        // An air with 200 multiplexes: the scan still runs when the tuner goes.
        StringBuilder air = new StringBuilder("device|USB DTV Tuner|DVB-T2|80|0|v1\ncountry|0|276|Germany\n");
        // Frequencies step by 100 from 474000 to 493900, one service each numbered i+1, so a full
        // scan would find 200; that length keeps the scan running until the tuner is pulled.
        for (int i = 0; i < 200; i++) {
            air.append("mux|").append(474000 + i * 100).append("|8000|DVB-T2|4|21|1|FEC:3/4\n")
                    .append("service|").append(474000 + i * 100).append('|').append(i + 1).append("|S").append(i)
                    .append('|').append(i + 1).append("|tv|free|256/720x576|257|English|\n");
        }
        File file = File.createTempFile("air", ".air");
        Files.writeString(file.toPath(), air);
        String sample = System.setProperty("cipl.air", file.getPath());
        try {
            start(true);
            click(R.id.next_btn);
            Activity scan = click(R.id.set_scan_btn);
            assertTrue(scan instanceof ChannelScanActivity);
            // Waits for a first found service so the detach lands mid-scan.
            host.waitFor("scan running", () -> session().getIntProperty("nservice") > 0, 20);
            // The host is unplugged and the detach broadcast sent, as happens when the stick is
            // pulled.
            host.plug(false);
            host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
            Activity top = rest();
            assertTrue(top instanceof InsertTunerActivity);
            assertEquals(List.of("MainActivity", "InsertTunerActivity"), stack());
            int found = session().getIntProperty("nservice");
            host.settle();
            // nservice matching before and after settle shows the scan stopped, and found below
            // 200 shows it stopped early.
            assertEquals(found, (int) session().getIntProperty("nservice"));
            assertTrue(found < 200);
            assertEquals("", session().getStringProperty("origin"));
            // Plugged in again, the app starts over, still in its first launch: Welcome.
            host.plug(true);
            // Plugged in again with no channels saved, the app starts over at Welcome above
            // MainActivity.
            top = rest();
            assertTrue(top instanceof WelcomeActivity);
            assertEquals(List.of("MainActivity", "WelcomeActivity"), stack());
        } finally {
            System.setProperty("cipl.air", sample);
            file.delete();
        }
    }
}
