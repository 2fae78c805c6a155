package com.soldalio.ctv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** The rules of the app's data manager that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void currentServiceAndListPositions() {
        AppUtils utils = AppUtils.getInstance(app);
        // The sort list saves its order as MainActivity's drop listener does.
        utils.saveChannels();
        utils.saveChannel("Three", 2, "a/b/474000KHz", "474000KHz", "3");
        utils.saveChannel("One", 0, "a/b/474000KHz", "474000KHz", "1");
        utils.saveChannel("Two", 1, "a/b/522000KHz", "522000KHz", "2");

        ArrayList<AppUtils.ChannelInfo> list = new AppUtils(app).getChannels(104);
        assertEquals(3, list.size());
        assertEquals("Three", list.get(0).name);
        assertEquals("1", list.get(1).lcn);
        assertEquals("", list.get(2).programName);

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
        assertEquals(0, new AppUtils(app).getCurrentServiceIndex());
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
            seen[region.standard] = true;
            assertEquals(region.name, app.getString(region.labelRes));
            assertEquals(-1, region.countryCode);
        }
        assertTrue(seen[0] && seen[1] && seen[2] && seen[3]);

        assertEquals(3, utils.getCurrentRegion(app).standard);
        assertTrue(utils.isScanHeaderEnabled(app));
        utils.setRegion(app, "United States");
        assertEquals(2, new AppUtils(app).getCurrentRegion(app).standard);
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

        ArrayList<AppUtils.RecordingInfo> listed = new AppUtils(app).getRecordings();
        assertEquals(1, listed.size());
        assertEquals("News", listed.get(0).title);
        assertEquals("01:02:03", listed.get(0).duration);
        assertTrue(listed.get(0).filePath.startsWith(utils.getRecordPath(false)));

        // As MainActivity deletes one: thumbnail looked up first, then the row.
        SQLiteDatabase db = AppUtils.getInstance(app).getDatabase();
        assertEquals(record.thumbnailPath, AppUtils.getThumbnailPath(db, record.filePath));
        AppUtils.deleteFromDb(db, record.filePath);
        assertEquals("", AppUtils.getThumbnailPath(db, record.filePath));
        assertTrue(new AppUtils(app).getRecordings().isEmpty());
    }

    @Test
    public void launchCountAndSubscription() {
        AppUtils utils = AppUtils.getInstance(app);
        utils.initialize();
        assertEquals(0, AppUtils.getLaunchCount(app));
        utils.resetSettings(app);
        utils.initialize();
        assertEquals(1, AppUtils.getLaunchCount(app));

        // Ads and the free version's limits hold until a purchase is confirmed.
        AppUtils.setIabPending(true);
        assertTrue(AppUtils.shouldShowAd());
        AppUtils.setIabPending(false);
        assertFalse(AppUtils.shouldShowAd());
        AppUtils.setIabPending(true);
    }
}
