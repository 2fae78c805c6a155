/*
 * Drives the programme-guide screens under Robolectric through AppHost, which reaches a main
 * screen with a scanned channel list before each test touches the guide. Expected values are not
 * hard-coded: each check compares what the screen shows with what the tuner session returns for
 * the same query ("programex", "programpresent", "audio"), so the tests follow whatever the sample
 * listing holds. The helpers feed those comparisons: texts collects visible strings, titles asks
 * the tuner for a service's events on a day, shown reads the names the adapter holds, cell finds a
 * TextView by its exact text, and date formats a day the way the date label is compared.
 * firstLaunch, or a test's own assignment, must set host before any other step uses it.
 */
package com.soldalio.ctv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.soldalio.cipl.DelimitedTable;
import com.soldalio.ctv.mtkst2player.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The EPG screens (EpgActivityEx, EpgListActivity) over the channel list of a first launch. */
@RunWith(RobolectricTestRunner.class)
public class EpgTest {
    /**
     * Each test gets its own instance, so this is set by firstLaunch or by the test itself and
     * never shared between tests.
     */
    private AppHost host;

    /** Welcome → Next → scan → Done: MainActivity with the sample's channel list. */
    private Activity firstLaunch() throws Exception {
        // Builds a new host on every call, so a test that already made one (gridOfChannelsAndDays)
        // starts again from a fresh host here.
        host = new AppHost().plug(true);
        return host.firstLaunch(null);
    }

    private static List<String> texts(Activity a) {
        return AppHost.texts(a.getWindow().getDecorView());
    }

    /** Titles the tuner has for a service on a day. */
    private static List<String> titles(BaseActivity a, int id, Calendar day) {
        // The query is "programex <id> yyyy/MM/dd", for example "programex 1 2024/03/05" for
        // service 1 on 5 March 2024; column 0 of each row is taken as the title, and a null table
        // yields an empty list because the loop tests for null first.
        DelimitedTable t = a.ciplSession.showItem("programex " + id + " " + new SimpleDateFormat("yyyy/MM/dd").format(day.getTime()));
        List<String> names = new ArrayList<String>();
        for (int i = 0; t != null && i < t.getRowCount(); i++) {
            names.add(t.getCell(i, 0));
        }
        return names;
    }

    private static List<String> shown(EventListAdapter events) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < events.getCount(); i++) {
            // Items are cast to EventInfo, so the adapter must hold only that type for this helper
            // to work.
            names.add(((AppUtils.EventInfo) events.getItem(i)).name);
        }
        return names;
    }

    private static View cell(View view, String text) {
        // Depth-first search that checks the view itself before its children and returns the first
        // exact text match, or null when none matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = cell(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String date(Calendar day) {
        // Renders the month name, a newline, a two-digit day, two spaces and the short weekday,
        // for example "March\n05  Tue" in an English locale; assertions compare with equals, so
        // this must match the label character for character.
        return new SimpleDateFormat("MMMM\ndd  E").format(day.getTime());
    }

    /** EpgActivityEx: tap a channel tunes it, one day's events, previous day, Now, event dialog, Play. */
    @Test
    public void epgListTunesAndPlays() throws Exception {
        Activity main = firstLaunch();
        main.findViewById(R.id.rl_btn_epg).performClick();
        // runUntilRest returns the activity now at rest on top; the cast fails if the EPG tab
        // opened any other screen.
        EpgActivityEx epg = (EpgActivityEx) host.runUntilRest();
        ListView channels = epg.findViewById(R.id.channellist);
        ListView eventList = epg.findViewById(R.id.eventlist);
        EventListAdapter events = (EventListAdapter) eventList.getAdapter();
        TextView dateText = epg.findViewById(R.id.date_txtv);
        assertTrue(texts(epg).containsAll(List.of("Tele One", "Radio Blue", "News 24", "Kino Plus")));

        // The screen opens on the day of the current service's present programme; a tap keeps it.
        DelimitedTable opened = epg.ciplSession.showItem("programpresent " + epg.tunerManager.getCurrentServiceIndex());
        // getView builds a fresh row for position 1 and performItemClick passes position 1 and id
        // 1, so the tap selects the second service, which the next line confirms.
        channels.performItemClick(channels.getAdapter().getView(1, null, channels), 1, 1);
        assertEquals(1, epg.tunerManager.getCurrentServiceIndex());
        assertEquals("Stereo", epg.ciplSession.showItem("audio").getCell(0, 0));
        DelimitedTable present = epg.ciplSession.showItem("programpresent 1");
        GregorianCalendar day = new GregorianCalendar();
        // The start day is column 2 of the present programme of the service that was current
        // before the tap, because tapping a channel must leave the shown day unchanged.
        day.setTime(epg.tunerManager.parseDate(opened.getCell(0, 2)));

        epg.findViewById(R.id.preday_btn).performClick();
        // One previous-day click moves exactly one day back; the label's text, its colour and the
        // event rows are all checked against that day.
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(date(day), dateText.getText().toString());
        assertEquals(epg.getResources().getColor(R.color.epg_date), dateText.getCurrentTextColor());
        assertEquals(titles(epg, 1, day), shown(events));

        epg.findViewById(R.id.nextday_btn).performClick();
        epg.findViewById(R.id.nextday_btn).performClick();
        // From the previous day, two next-day clicks land one day after the start, for example 4
        // March, then 5, then 6 March.
        day.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(date(day), dateText.getText().toString());
        assertEquals(titles(epg, 1, day), shown(events));

        // Now: the day of the tapped channel's present programme.
        epg.findViewById(R.id.ll_now_btn).performClick();
        // Now jumps to the day of service 1's present programme, taken from the table read right
        // after the tap.
        day.setTime(epg.tunerManager.parseDate(present.getCell(0, 2)));
        assertEquals(date(day), dateText.getText().toString());
        assertEquals(titles(epg, 1, day), shown(events));
        // The present position must point at the row whose name is column 0 of programpresent for
        // the tapped service.
        int now = events.getPresentEventPosition();
        assertEquals(present.getCell(0, 0), ((AppUtils.EventInfo) events.getItem(now)).name);

        // An event that is not on now: its dialog has no Play.
        int other = now == 0 ? 1 : 0;
        events.getView(other, null, eventList).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_txtv)).getText().toString()
                .endsWith(((AppUtils.EventInfo) events.getItem(other)).name));
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_play).getVisibility());
        dialog.dismiss();
        // Lets pending main-thread work finish after the dismissal so the next tap opens a fresh
        // dialog.
        host.settle();

        events.getView(now, null, eventList).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Column 1 of programpresent is the description the dialog must show for the event on now.
        assertEquals(present.getCell(0, 1), ((TextView) dialog.findViewById(R.id.content_txtv)).getText().toString());
        dialog.findViewById(R.id.ll_play).performClick();
        Activity played = host.runUntilRest();
        assertEquals(PlaybackActivity.class, played.getClass());
        assertEquals(1, played.getIntent().getIntExtra("servicePosition", -1));
        // After Play, no controller on the host's stack holds the EPG screen any longer.
        assertFalse(host.stack.stream().anyMatch(c -> c.get() == epg));
    }

    /** EpgListActivity: the host starts the grid: channels × day, sweep progress and tuning, days, details. */
    @Test
    public void gridOfChannelsAndDays() throws Exception {
        // Without the main screen (the app's memory lost) the grid closes itself.
        host = new AppHost().plug(true);
        // Launched without the main screen, the grid is already finishing when launch returns;
        // runUntilRest then drains what follows.
        assertTrue(host.launch(new Intent(host.app, EpgListActivity.class)).isFinishing());
        host.runUntilRest();

        // The sample's air, with today's premiere on Kino Plus ending at midnight.
        String sample = System.getProperty("cipl.air");
        // A temporary copy is written because the listing is read from the path in the cipl.air
        // property; the finally block restores the sample path even if firstLaunch throws.
        Path air = Files.createTempFile("midnight", ".air");
        air.toFile().deleteOnExit();
        // Splits the Premiere line for 4162 so Premiere runs from day 0 20:00 to day 1 00:00 and a
        // new Late Film runs from 00:00 to 02:00; replace leaves the text unchanged if that exact
        // line is absent.
        Files.writeString(air, Files.readString(Paths.get(sample)).replace("event|4162|0 20:00|1 02:00|Premiere|",
                "event|4162|1 00:00|1 02:00|Late Film|A new feature film|12\nevent|4162|0 20:00|1 00:00|Premiere|"));
        System.setProperty("cipl.air", air.toString());
        try {
            firstLaunch();
        } finally {
            System.setProperty("cipl.air", sample);
        }
        EpgListActivity grid = (EpgListActivity) host.launch(new Intent(host.app, EpgListActivity.class));
        // The grid fills in asynchronously, so the test waits until Kino Plus is among its texts,
        // up to the limit passed last.
        host.waitFor("grid", () -> texts(grid).contains("Kino Plus"), 60);
        // The Premiere cell that now ends exactly at midnight must still be laid out with a
        // positive width.
        assertTrue(cell(grid.getWindow().getDecorView(), "Premiere").getLayoutParams().width > 0);
        GregorianCalendar today = new GregorianCalendar();
        // Services 0 to 3 are the sample's four channels; every title the tuner lists for today
        // must appear in the grid.
        for (int id = 0; id < 4; id++) {
            assertTrue(texts(grid).containsAll(titles(grid, id, today)));
        }
        DelimitedTable present = grid.ciplSession.showItem("programpresent 0");
        // Details text is the name, six spaces, start and end times from character 11 of
        // "yyyy/MM/dd HH:mm:ss" (for example "2024/03/05 06:00:00" gives "06:00:00"), a newline,
        // then the description.
        assertTrue(texts(grid).contains(present.getCell(0, 0) + "      " + present.getCell(0, 2).substring(11)
                + " - " + present.getCell(0, 3).substring(11) + "\n" + present.getCell(0, 1)));
        // A string such as "42%" shows the sweep's progress.
        assertTrue(texts(grid).stream().anyMatch(s -> s.matches("\\d+%")));

        // The sweep moves on from the first frequency to the next one's first service.
        host.waitFor("sweep step", () -> grid.tunerManager.isFrequencyScanned("474000KHz"), 90);
        // Once 474000KHz is marked scanned, the session has moved to the next frequency's first
        // service, whose audio row 1 is checked here.
        assertEquals("English (audio description)", grid.ciplSession.showItem("audio").getCell(1, 0));

        // The grid's date label is the view with id 50 and clicking the view with id 99 moves one
        // day back, as the following assertions show.
        TextView dateLabel = grid.findViewById(50);
        grid.findViewById(99).performClick();
        today.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(date(today), dateLabel.getText().toString().trim());
        // A day other than today is drawn in white, whereas today (checked below) uses rgb 0x60,
        // 0xa5, 0xee.
        assertEquals(Color.WHITE, dateLabel.getCurrentTextColor());
        // Morning Show is absent from the previous day, so its disappearance shows the grid has
        // reloaded.
        host.waitFor("previous day", () -> !texts(grid).contains("Morning Show"), 30);
        assertTrue(texts(grid).containsAll(titles(grid, 3, today)));

        ((ViewGroup) dateLabel.getParent()).getChildAt(2).performClick();
        // The third child of the label's parent moves one day forward, back to today.
        today.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(date(today), dateLabel.getText().toString().trim());
        assertEquals(Color.rgb(0x60, 0xa5, 0xee), dateLabel.getCurrentTextColor());
        host.waitFor("today", () -> texts(grid).contains("Morning Show"), 30);

        // Tapping a cell shows its details in the same layout as the present programme's line
        // checked earlier.
        cell(grid.getWindow().getDecorView(), "Morning Show").performClick();
        assertTrue(texts(grid).contains("Morning Show      06:00:00 - 12:00:00\nNews, weather and guests"));
    }

    /** After a pause and resume the grid still hears the tuner: a service update stores the scan. */
    @Test
    public void gridHearsTheTunerAfterPauseAndResume() throws Exception {
        firstLaunch();
        EpgListActivity grid = (EpgListActivity) host.launch(new Intent(host.app, EpgListActivity.class));
        // The top controller is the grid's; pause then resume exercises the re-registration the
        // update below relies on.
        host.stack.get(host.stack.size() - 1).pause().resume();
        File scan = new File(grid.tunerManager.getScanFilePath());
        // The delete must succeed, which proves the scan file existed, so its reappearance can
        // only come from the update.
        assertTrue(scan.delete());
        // Callback arguments are the session name, the notification with a tab and service 0, and
        // an empty third field.
        grid.ciplContainer.eventCallback(new String[] { CiplContainer.mDefSessionStr, "CIPL_PGD_ServiceInfoUpdated\t0", "" });
        host.settle();
        assertTrue(scan.exists());
    }
}
