package com.soldalio.ctv.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldalio.ctv.mtkst2player.R;

import java.util.ArrayList;

/**
 * Event rows of one channel's day: time span and name. A time outside the shown day (an event
 * that starts the day before or ends the next day) is left out.
 */
public class EventListAdapter extends BaseAdapter {
    public interface EventItemBinder {
        /** Called after each row is bound, with the row's view and event. */
        void bindEvent(View view, int position, AppUtils.EventInfo info);
    }

    private LayoutInflater inflater;
    private AppUtils tunerManager;
    private ArrayList<AppUtils.EventInfo> events = new ArrayList<AppUtils.EventInfo>();
    private EventItemBinder itemListener = null;

    public EventListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        tunerManager = AppUtils.getInstance(context);
    }

    public void setItemListener(EventItemBinder binder) {
        itemListener = binder;
    }

    /** A null list empties the rows. */
    public void setEvents(ArrayList<AppUtils.EventInfo> events) {
        this.events = events == null ? new ArrayList<AppUtils.EventInfo>() : events;
    }

    /** The position of the first present event, or 0 when none is. */
    public int getPresentEventPosition() {
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).isPresent)
                return i;
        }
        return 0;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.epgex_event_item, parent, false);
        AppUtils.EventInfo info = events.get(position);
        String start = info.startVisible && info.startTime != null ? tunerManager.formatTime(info.startTime) : "";
        String end = info.endVisible && info.endTime != null ? tunerManager.formatTime(info.endTime) : "";
        ((TextView) convertView.findViewById(R.id.time_txtv)).setText(start + " - " + end);
        ((TextView) convertView.findViewById(R.id.name_txtv)).setText(info.name == null ? "" : info.name);
        if (itemListener != null)
            itemListener.bindEvent(convertView, position, info);
        return convertView;
    }
}
