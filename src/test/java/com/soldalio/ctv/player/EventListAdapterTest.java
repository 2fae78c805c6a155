/*
 * Checks EventListAdapter in isolation with three events built by hand, the first running across
 * midnight. The list is passed through setEvents and a binder is registered through
 * setItemListener before any row is built. The test then checks the present position reported from
 * the isPresent flag, the time and name text of a row whose start is hidden, that the binder
 * receives the very EventInfo object from the list, and that passing null leaves the adapter
 * empty.
 */
package com.soldalio.ctv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soldalio.ctv.mtkst2player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** The EPG's event rows, filled as EpgActivityEx.loadEvents fills them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventListAdapterTest {

    /**
     * Only startVisible varies between the test's events; endVisible is always true here, so any
     * row shows its end time.
     */
    private static AppUtils.EventInfo event(String name, String start, String end, boolean startVisible) {
        AppUtils.EventInfo info = new AppUtils.EventInfo();
        info.name = name;
        info.startTime = start;
        info.endTime = end;
        info.startVisible = startVisible;
        info.endVisible = true;
        return info;
    }

    @Test
    public void presentEventAndRows() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<AppUtils.EventInfo> events = new ArrayList<AppUtils.EventInfo>();
        events.add(event("Night", "2024/03/04 23:00:00", "2024/03/05 01:00:00", false));
        events.add(event("News", "2024/03/05 01:00:00", "2024/03/05 02:00:00", true));
        events.add(event("Film", "2024/03/05 02:00:00", "2024/03/05 04:00:00", true));
        // Only the third event is marked present, so the expected present position is 2.
        events.get(2).isPresent = true;

        final ArrayList<AppUtils.EventInfo> bound = new ArrayList<AppUtils.EventInfo>();
        EventListAdapter adapter = new EventListAdapter(app);
        // The binder records each EventInfo it is handed, so the test can compare identity with
        // the list afterwards.
        adapter.setItemListener(new EventListAdapter.EventItemBinder() {
            @Override
            public void bindEvent(View view, int position, AppUtils.EventInfo info) {
                bound.add(info);
            }
        });
        adapter.setEvents(events);
        assertEquals(2, adapter.getPresentEventPosition());

        View row = adapter.getView(0, null, new FrameLayout(app));
        // With the start hidden, the row shows only " - " and the end time as HH:mm, for example
        // "2024/03/05 01:00:00" becoming " - 01:00".
        assertEquals(" - 01:00", ((TextView) row.findViewById(R.id.time_txtv)).getText().toString());
        assertEquals("Night", ((TextView) row.findViewById(R.id.name_txtv)).getText().toString());
        assertSame(events.get(0), bound.get(0));

        // Passing null must leave an adapter with no rows rather than failing.
        adapter.setEvents((ArrayList<AppUtils.EventInfo>) null);
        assertEquals(0, adapter.getCount());
    }
}
