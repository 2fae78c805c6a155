/*
 * Runs Cipl against the native library. setUp loads the library, creates and opens the manager,
 * registers the Events callback, and creates session sessionA wrapped in a CiplPlayer. tearDown
 * destroys the manager before unloading the library. Events collects native notifications in a
 * blocking queue, and next waits on it for a named event. The tests cover session errors, scanning
 * with store and restore, the present and following programme, failure labels, and event delivery.
 */
package com.soldalio.cipl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's Cipl classes on the real JNI library, answered by the tuner stand-in and the sample air.
 * It runs in Robolectric's sandbox like the app's tests: a JVM loads the library for one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CiplTest {

    public static class Events implements CiplEventCallback {
        /**
         * The blocking queue lets the test thread wait for notifications that the callback adds.
         */
        final BlockingQueue<String[]> queue = new LinkedBlockingQueue<String[]>();

        public void eventCallback(String[] notification) {
            queue.add(notification);
        }

        /** The next notification of this event, skipping others. */
        String[] next(String event) throws InterruptedException {
            // Each poll waits up to 5 s, and the loop ends only on a match or on a poll that times
            // out. The total wait can therefore run past 5 s while other events keep arriving.
            for (String[] n; (n = queue.poll(5, TimeUnit.SECONDS)) != null;) {
                // Element 1 holds the event name followed by a tab. Matching name plus tab stops a
                // longer name with the same prefix from counting.
                if (n[1].startsWith(event + "\t")) {
                    return n;
                }
            }
            fail(event + " did not arrive");
            // fail throws AssertionError. This return only satisfies Java's rule that the method
            // return a value.
            return null;
        }
    }

    /**
     * Gives scan.db a fresh directory that is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Cipl cipl = new Cipl();
    private final Events events = new Events();
    private CiplPlayer session;

    @Before
    public void setUp() {
        assertEquals(CiplResult.CI_SOK, cipl.loadLibrary("libCiplManager.so"));
        assertEquals(CiplResult.CI_SOK, cipl.createManager());
        // The same char value goes to openManager, CiplPlayer and every DelimitedTable here.
        assertEquals(CiplResult.CI_SOK, cipl.openManager(0, (char) 0x1a));
        assertEquals(CiplResult.CI_SOK, cipl.setEventCallback(events));
        assertEquals(CiplResult.CI_SOK, cipl.createSession("sessionA", 0));
        session = new CiplPlayer("sessionA", cipl, (char) 0x1a);
    }

    @After
    public void tearDown() {
        cipl.destroyManager();
        cipl.unloadLibrary();
    }

    /** Opens the sample's DVB-T2 frontend, found as CiplContainer finds it. */
    private void openDevice(CiplPlayer player) {
        // The row of the first DVB-T2 device (column 4) is passed as text as the device to open.
        DelimitedTable devices = new DelimitedTable(cipl.execute(null, "show device")[1], (char) 0x1a);
        for (int row = 0; row < devices.getRowCount(); row++) {
            if (devices.getCell(row, 4).equals("DVB-T2")) {
                assertEquals(CiplResult.CI_SOK, player.open("device", String.valueOf(row)));
                return;
            }
        }
        fail("no DVB-T2 device");
    }

    @Test
    public void managerAndSessions() {
        // A duplicate session name and an unknown session both give CI_EINVALIDARG.
        assertEquals(CiplResult.CI_EINVALIDARG, cipl.createSession("sessionA", 0));
        assertEquals(CiplResult.CI_EINVALIDARG, cipl.destroySession("none"));
        assertEquals(CiplResult.CI_SOK, cipl.parseStatus(cipl.execute(null, "select session sessionA")));
        assertEquals(CiplResult.CI_SOK, cipl.parseStatus(cipl.execute(null, "wait device manager")));
        DelimitedTable devices = new DelimitedTable(cipl.execute(null, "show device")[1], (char) 0x1a);
        assertEquals("USB DTV Tuner", devices.getCell(0, 1));
        assertEquals("----/--/--", session.showItem("license").getCell(0, 4).split(":")[1]);

        // origin is empty before a device opens and "living" afterwards.
        assertEquals("", session.getStringProperty("origin"));
        openDevice(session);
        assertEquals("living", session.getStringProperty("origin"));
        // The manager hands other commands to the session it selected.
        assertEquals("living", cipl.execute(null, "get origin")[1]);
        assertEquals(CiplResult.CI_SOK, cipl.destroySession("sessionA"));
        // Loading the library again ends the manager made from the one before.
        assertEquals(CiplResult.CI_SOK, cipl.loadLibrary("libCiplManager.so"));
        assertEquals(CiplResult.CI_SOK, cipl.createManager());
    }

    @Test
    public void scanFindsServicesAndStoredScanRestores() throws Exception {
        openDevice(session);
        session.sendCommand("startscan region 0 276");
        assertEquals("CIPL_TVC_ScanProgress\t0", events.next("CIPL_TVC_ScanProgress")[1]);
        // The scan-end value 4 matches the four service rows checked next.
        assertEquals("CIPL_TVC_ScanEnd\t4", events.next("CIPL_TVC_ScanEnd")[1]);
        DelimitedTable services = session.showItem("service");
        assertEquals(4, services.getRowCount());
        assertEquals("Radio Blue", services.getCell(1, 1));
        assertEquals("Digital Radio", services.getCell(1, 5));
        // Column 4 split on "/" gives the frequency as its third part.
        assertEquals("522000KHz", services.getCell(3, 4).split("/")[2]);
        assertEquals("Scrambled", services.getCell(3, 6));

        String path = new File(folder.getRoot(), "scan.db").getPath();
        // storeScan is refused with CI_EACCESSDENIED until setSysCachePath supplies a path.
        assertEquals(CiplResult.CI_EACCESSDENIED, session.storeScan());
        session.setSysCachePath(path);
        assertEquals(CiplResult.CI_SOK, session.storeScan());
        assertEquals(CiplResult.CI_SOK, cipl.createSession("other", 0));
        CiplPlayer other = new CiplPlayer("other", cipl, (char) 0x1a);
        openDevice(other);
        other.sendCommand("restorescan " + path);
        // A second session restored from the file sees the same 4 services, and row 3 matches line
        // for line.
        assertEquals(Integer.valueOf(4), other.getIntProperty("nservice"));
        assertEquals(services.getLine(3), other.showItem("service 3").getLine(0));
    }

    @Test
    public void presentAndFollowingProgramme() throws Exception {
        openDevice(session);
        session.sendCommand("load preset 81 0");
        DelimitedTable present = session.showItem("programpresent 0");
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        long now = System.currentTimeMillis();
        // The present programme starts at or before now and ends after it. The following programme
        // starts where it ends.
        assertTrue(format.parse(present.getCell(0, 2)).getTime() <= now);
        assertTrue(format.parse(present.getCell(0, 3)).getTime() > now);
        DelimitedTable following = session.showItem("programfollow 0");
        assertEquals(present.getCell(0, 3), following.getCell(0, 2));
        String today = new SimpleDateFormat("yyyy/MM/dd").format(now);
        assertTrue(session.showItem("programex 0 " + today).getRowCount() >= 5);
    }

    @Test
    public void failedCommandsGiveTheirLabel() {
        // Selecting before any device is open gives CI_EUNEXPECTED. Index 9, past the loaded
        // services, gives CI_EINVALIDARG.
        assertEquals("CI_EUNEXPECTED", session.select("service", 0).getLabel());
        openDevice(session);
        session.sendCommand("load preset 81 0");
        assertEquals("CI_EINVALIDARG", session.select("service", 9).getLabel());
        assertEquals("CI_ENOTIMPL", session.sendCommand("rewind")[0]);
        // Failed queries return null rather than an empty table or string.
        assertNull(session.showItem("programpresent 9"));
        assertNull(session.getStringProperty("unknown"));
    }

    @Test
    public void eventsReachTheCallback() throws Exception {
        openDevice(session);
        // Opening the device alone sends InitialEnd, with the session name in element 0.
        String[] initialEnd = events.next("CIPL_TVC_InitialEnd");
        assertEquals("sessionA", initialEnd[0]);
        assertEquals("CIPL_TVC_InitialEnd\t0", initialEnd[1]);
        session.sendCommand("load preset 81 0");
        assertEquals(CiplResult.CI_SOK, session.select("service", 0));
        assertEquals(CiplResult.CI_SOK, session.play());
        assertNotNull(events.next("CIPL_PGD_ProgramUpdate"));
        assertEquals("CIPL_MPL_VideoSrcChanged\t1920\t1080", events.next("CIPL_MPL_VideoSrcChanged")[1]);
    }
}
