package com.soldalio.ctv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldalio.ctv.mtkst2player.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import tunerstandin.Middleware;
import tunerstandin.StandIn;

/** Region scan, manual scan and tuner-type switch (ChannelScanActivity), started from MainActivity's scan page. */
@RunWith(RobolectricTestRunner.class)
public class ChannelScanTest {
    private AppHost host;
    private MainActivity main;

    /** First launch: back out of the subscription screen, Welcome's Done, then Settings → Scan channels. */
    private void mainUp() throws Exception {
        host = new AppHost().plug(true);
        host.welcome().findViewById(R.id.done_btn).performClick();
        host.runUntilRest();
        main = (MainActivity) host.top();
        main.findViewById(R.id.rl_btn_setting).performClick();
        main.findViewById(R.id.scan_layout).performClick();
        host.settle();
    }

    /** Taps a button of the scan page (region or manual scan) and returns the scan screen it opens. */
    private ChannelScanActivity scan(int button) throws Exception {
        main.findViewById(button).performClick();
        return (ChannelScanActivity) host.runUntilRest();
    }

    private void pickFrequency(String kHz) {
        Spinner spinner = main.findViewById(R.id.spinFreq);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(kHz)) {
                spinner.setSelection(i);
            }
        }
        assertEquals(kHz, spinner.getSelectedItem());
    }

    private static String shown(Activity a) {
        return AppHost.texts(a.getWindow().getDecorView()).toString();
    }

    private static String info(Activity a) {
        return ((TextView) a.findViewById(R.id.channel_info)).getText().toString();
    }

    private List<String> channels() {
        List<String> names = new ArrayList<>();
        for (AppUtils.ChannelInfo c : AppUtils.getInstance(main).getChannels(104)) {
            names.add(c.name);
        }
        return names;
    }

    /** The services of the scan file the scan stored. */
    private List<String> stored() throws Exception {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(AppUtils.getInstance(main).getScanFilePath()))) {
            if (line.startsWith("service|")) {
                names.add(line.split("\\|")[3]);
            }
        }
        return names;
    }

    private int tuner(String property) {
        return main.ciplSession.getIntProperty(property);
    }

    /** Keeps the tuner stand-in's thread busy (no scan step, no event) until the latch is counted down. */
    private static CountDownLatch holdTuner() {
        CountDownLatch hold = new CountDownLatch(1);
        ((ExecutorService) ReflectionHelpers.getStaticField(Middleware.class, "thread")).execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    /** Taps Rescan and lets the main looper send the start command, without waiting for the tuner. */
    private static void rescan(Activity scan) {
        scan.findViewById(R.id.scan_rep_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void regionScanShowsProgressStoresTheServicesAndRebuildsTheList() throws Exception {
        mainUp();
        ChannelScanActivity scan = scan(R.id.set_scan_btn);
        assertTrue(shown(scan), shown(scan).contains("Found 4 channels"));
        assertFalse(shown(scan), shown(scan).contains("Stop"));
        List<String> found = List.of("Tele One", "Radio Blue", "News 24", "Kino Plus");
        assertEquals(found, stored());
        assertEquals(found, channels());

        // Rescan: the first of the Germany region's two DVB-T2 multiplexes shows as half the scan.
        rescan(scan);
        for (int i = 0; i < 100 && tuner("nservice") == 0; i++) {
            Thread.sleep(100);
            StandIn.flush();
        }
        ProgressBar progress = scan.findViewById(R.id.scan_progress);
        for (int i = 0; i < 100 && progress.getProgress() == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(50, progress.getProgress());
        assertEquals("Scanning 474.0MHz", info(scan));
        assertTrue(shown(scan), shown(scan).contains("Stop"));
        host.waitFor("scan end", () -> info(scan).startsWith("Found"), 10);
        assertEquals("Found 4 channels", info(scan));

        // Done: the channel list comes to the front with the services found.
        scan.findViewById(R.id.done_btn).performClick();
        assertEquals(main, host.runUntilRest());
        assertEquals(4, ((ListView) main.findViewById(R.id.channellist)).getAdapter().getCount());
        assertEquals("living", main.ciplSession.getStringProperty("origin"));
    }

    @Test
    public void stopAndBackEndTheRunningScan() throws Exception {
        mainUp();
        ChannelScanActivity scan = scan(R.id.set_scan_btn);

        // Stop before the tuner reported anything: the stopped scan is stored with what it found, nothing.
        CountDownLatch hold = holdTuner();
        rescan(scan);
        assertEquals("Starting the scan…", info(scan));
        scan.findViewById(R.id.stop_btn).performClick();
        hold.countDown();
        host.settle();
        assertEquals("Found 0 channels", info(scan));
        assertTrue(shown(scan), shown(scan).contains("No channels found. Check the antenna and the signal, then scan again."));
        assertEquals(List.of(), stored());
        assertEquals(List.of(), channels());

        // Back during a scan stops it and leaves the scan screen.
        hold = holdTuner();
        rescan(scan);
        scan.findViewById(R.id.back_btn).performClick();
        hold.countDown();
        assertEquals(main, host.runUntilRest());
        assertFalse(host.stack.stream().anyMatch(c -> c.get() == scan));
        assertEquals(0, tuner("nservice"));
    }

    @Test
    public void manualScanOfOneFrequency() throws Exception {
        mainUp();
        pickFrequency("522000");
        ChannelScanActivity scan = scan(R.id.manual_scan_btn);
        assertEquals("Found 2 channels", info(scan));
        assertEquals(List.of("News 24", "Kino Plus"), stored());
        assertEquals(List.of("News 24", "Kino Plus"), channels());

        // A frequency with no multiplex on the air: nothing found, the signal hint shows.
        scan.findViewById(R.id.done_btn).performClick();
        host.runUntilRest();
        pickFrequency("482000");
        scan = scan(R.id.manual_scan_btn);
        assertEquals("Found 0 channels", info(scan));
        assertTrue(shown(scan), shown(scan).contains("No channels found. Check the antenna and the signal, then scan again."));
        assertEquals(List.of(), channels());
    }

    @Test
    public void scanOfAnotherStandardReopensTheDeviceOnItsFrontend() throws Exception {
        mainUp();
        assertEquals(0, tuner("cdevice"));

        // A DVB-T region while DVB-T2 is open: the region scan reopens the device on its DVB-T row.
        AppUtils.getInstance(main).setRegion(main, "United Kingdom");
        ChannelScanActivity scan = scan(R.id.set_scan_btn);
        assertEquals(1, tuner("cdevice"));
        assertEquals(CiplContainer.TUNER_TYPE_DVBT, CiplContainer.getTunerType());
        assertEquals("Found 1 channels", info(scan));
        assertEquals(List.of("Regional"), channels());

        // The manual scan's DVB-T2 front end switches back.
        scan.findViewById(R.id.done_btn).performClick();
        host.runUntilRest();
        scan = scan(R.id.manual_scan_btn);
        assertEquals(0, tuner("cdevice"));
        assertEquals(CiplContainer.TUNER_TYPE_DVBT2, CiplContainer.getTunerType());
        assertEquals("Found 2 channels", info(scan));
        assertEquals(List.of("Tele One", "Radio Blue"), channels());
    }
}
