package com.soldalio.ctv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.soldalio.cipl.CiplPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** The rules of the app's data manager that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<AppUtils> restarts = new ArrayList<AppUtils>();

    /** The data manager of a new start of the app. */
    private AppUtils restarted() {
        AppUtils utils = new AppUtils(app);
        restarts.add(utils);
        return utils;
    }

    @After
    public void closeDatabases() {
        restarts.add(AppUtils.getInstance(app));
        for (AppUtils utils : restarts) {
            utils.getDatabase().close();
        }
    }

    @Test
    public void channelsFromTheServiceTableKeepTheSavedOrder() {
        // As SysApplication and the tuner start-up do: the product's settings, then the live
        // session on the sample's DVB-T2 frontend, whose preset gives the middleware its services.
        new DeviceConfig(app).initialize(app);
        CiplContainer container = CiplContainer.getCiplContainerInstance(app, CiplContainer.mDefSessionStr);
        CiplPlayer session = container.getCiplSession();
        CiplContainer.setTunerType(0);
        session.open("device", String.valueOf(CiplContainer.getDeviceIndex(app, container.getCiplMgr())));
        session.sendCommand("load preset 81 0");

        AppUtils utils = AppUtils.getInstance(app);
        utils.refreshServiceData();
        ArrayList<AppUtils.ChannelInfo> list = utils.getChannels(104);
        assertEquals(4, list.size());
        AppUtils.ChannelInfo first = list.get(0);
        assertEquals("Tele One", first.name);
        assertEquals("1", first.lcn);
        assertEquals("474000KHz", first.frequency);
        assertEquals(first.constInfo, session.showItem("service 0").getCell(0, 4));
        assertFalse(first.programName.isEmpty());

        // The sort list moves the last channel to the top and saves the order as MainActivity does.
        AppUtils.ChannelInfo moved = list.remove(3);
        list.add(0, moved);
        utils.saveChannels();
        for (AppUtils.ChannelInfo channel : list) {
            utils.saveChannel(channel.name, channel.id, channel.constInfo, channel.frequency, channel.lcn);
        }
        ArrayList<AppUtils.ChannelInfo> saved = restarted().getChannels(104);
        assertEquals(4, saved.size());
        assertEquals(moved.name, saved.get(0).name);
        assertEquals(3, saved.get(0).id);
        assertEquals("Tele One", saved.get(1).name);
        assertEquals(moved.lcn, saved.get(0).lcn);
    }

    @Test
    public void currentServiceAndListPositions() {
        AppUtils utils = AppUtils.getInstance(app);
        utils.saveChannels();
        utils.saveChannel("Three", 2, "a/b/474000KHz", "474000KHz", "3");
        utils.saveChannel("One", 0, "a/b/474000KHz", "474000KHz", "1");
        utils.saveChannel("Two", 1, "a/b/522000KHz", "522000KHz", "2");

        assertEquals(2, utils.getChannelPosition(1));
        assertEquals(-1, utils.getChannelPosition(7));
        // A row outside the list is the nearest one.
        assertEquals(2, utils.getServiceId(-1));
        assertEquals(1, utils.getServiceId(9));

        // A service that is no longer listed is replaced by the first one; a listed one stays.
        utils.setCurrentService(7);
        utils.notifyEvent(104);
        assertEquals(2, utils.getCurrentServiceIndex());
        utils.setCurrentService(0);
        utils.notifyEvent(104);
        assertEquals(0, restarted().getCurrentServiceIndex());
    }

    @Test
    public void regionsAndStandards() {
        AppUtils utils = AppUtils.getInstance(app);
        ArrayList<AppUtils.RegionItem> regions = utils.getRegions();
        assertEquals(4, regions.size());
        assertTrue(utils.getPresets(81).isEmpty());
        // Standards 0..3 are DVB-T, ISDB-T, ATSC and DVB-T2, one region each.
        boolean[] seen = new boolean[4];
        for (AppUtils.RegionItem region : regions) {
            seen[region.tunerStandard] = true;
            assertEquals(region.name, app.getString(region.labelRes));
            assertEquals(-1, region.countryCode);
        }
        assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);

        // Germany, on DVB-T2, comes first.
        assertEquals(3, utils.getCurrentRegion(app).tunerStandard);
        assertTrue(utils.isScanHeaderEnabled(app));
        utils.setRegion(app, "United States");
        assertEquals(2, restarted().getCurrentRegion(app).tunerStandard);
        // ATSC scans by channel number: no manual scan by frequency.
        assertFalse(utils.isScanHeaderEnabled(app));
    }

    @Test
    public void eventTimes() {
        AppUtils utils = AppUtils.getInstance(app);
        Calendar start = new GregorianCalendar();
        start.setTime(utils.parseDate("2024/03/05 23:30:00"));
        assertEquals(2024, start.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, start.get(Calendar.MONTH));
        assertEquals(23, start.get(Calendar.HOUR_OF_DAY));
        assertEquals("23:30", utils.formatTime("2024/03/05 23:30:00"));
        assertNull(utils.parseDate("2024/03/05"));
        assertNull(utils.parseDate(null));

        Calendar sameDay = new GregorianCalendar(2024, Calendar.MARCH, 5, 0, 5);
        Calendar nextDay = new GregorianCalendar(2024, Calendar.MARCH, 6, 0, 5);
        Calendar yearAfter = new GregorianCalendar(2025, Calendar.MARCH, 5, 23, 30);
        assertTrue(utils.isSameDay(start, sameDay));
        assertFalse(utils.isSameDay(start, nextDay));
        assertFalse(utils.isSameDay(start, yearAfter));
    }

    @Test
    public void recordingsWithTheirThumbnails() {
        AppUtils utils = AppUtils.getInstance(app);
        assertTrue(utils.getRecordings().isEmpty());
        // As PlaybackActivity stores a finished recording.
        AppUtils.RecordingInfo record = new AppUtils.RecordingInfo();
        record.filePath = utils.getRecordPath(true);
        record.title = "News";
        record.startTime = 1000;
        record.thumbnailPath = utils.getSnapshotPath(true);
        record.duration = AppUtils.formatDuration("3723000");
        utils.addRecording(record);
        AppUtils.saveRecordingToDb(utils.getDatabase(), record, 1.6f);

        ArrayList<AppUtils.RecordingInfo> listed = restarted().getRecordings();
        assertEquals(1, listed.size());
        assertEquals("News", listed.get(0).title);
        assertEquals("01:02:03", listed.get(0).duration);
        assertTrue(listed.get(0).filePath.startsWith(utils.getRecordPath(false)));

        // As MainActivity deletes one: thumbnail looked up first, then the row.
        SQLiteDatabase db = AppUtils.getInstance(app).getDatabase();
        assertEquals(record.thumbnailPath, AppUtils.getThumbnailPath(db, record.filePath));
        AppUtils.deleteFromDb(db, record.filePath);
        assertEquals("", AppUtils.getThumbnailPath(db, record.filePath));
        assertTrue(restarted().getRecordings().isEmpty());
    }

    @Test
    public void launchCountAndSubscription() {
        AppUtils utils = AppUtils.getInstance(app);
        utils.initialize();
        utils.initialize(); // MainActivity made again in the same process
        assertEquals(0, AppUtils.getLaunchCount(app));
        // A new process after the settings' reset: one earlier launch.
        utils.resetSettings(app);
        restarts.add(utils);
        ReflectionHelpers.setStaticField(AppUtils.class, "instance", null);
        AppUtils.getInstance(app).initialize();
        assertEquals(1, AppUtils.getLaunchCount(app));

        // Ads and the free version's limits hold until a purchase is confirmed.
        AppUtils.setIabPending(true);
        assertTrue(AppUtils.shouldShowAd());
        AppUtils.setIabPending(false);
        assertFalse(AppUtils.shouldShowAd());
        AppUtils.setIabPending(true);
    }
}
