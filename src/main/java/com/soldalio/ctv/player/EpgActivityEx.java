/*
 * Shows a program guide for one channel at a time: a channel list on one side and, on the other,
 * the events of the current service for a selected day, read from the session as delimited tables
 * through "programex" and "programpresent" queries. The day starts at the stream time when it is
 * known, otherwise at the device clock, and can be moved a day at a time or back to the present
 * event. Session callbacks (program updates, stream time, service info) only post numbered
 * messages to uiHandler, and the handler reloads the list or the channels on the main thread.
 * Listeners are registered in onCreate and onResume and cleared in onPause, so callbacks only
 * arrive while the screen is active.
 */
package com.soldalio.ctv.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldalio.cipl.DelimitedTable;
import com.soldalio.ctv.mtkst2player.R;
import com.soldalio.ctv.player.AppUtils.ChannelInfo;
import com.soldalio.ctv.player.AppUtils.EventInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class EpgActivityEx extends BaseActivity
{
	/**
	 * Delay in seconds between the last program update and the event reload; with 1, a burst of
	 * updates leads to a single reload one second after the last one.
	 */
	private int checkIntervalSec = 1;

	private ProgressBar progressBar = null;

	private ImageButton prevDayButton = null;

	private TextView dateTextView = null;

	private ImageButton nextDayButton = null;

	private ImageButton returnButton = null;
	
	private View nowLayout = null;

	private ListView channelListView = null;

	private ChannelListAdapter channelAdapter = null;

	private EventListAdapter eventAdapter = null;

	private ListView eventListView = null;

	private ArrayList<ArrayList<AppUtils.EventInfo>> eventsByChannel = null;
	
	/**
	 * Time taken from the broadcast stream, used as "today" when the date label is coloured.
	 */
	private GregorianCalendar streamCalendar = null;
	
	/**
	 * Day whose events are listed; the day buttons, showPresentEvent and the first stream time all
	 * change it.
	 */
	private GregorianCalendar selectedCalendar = null;
	
	/**
	 * Lets onStreamTimeGet reset the selected day only the first time a stream time arrives.
	 */
	boolean streamTimeReceived = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When the memory-lost check is true, the activity closes before any view or session is
		// touched.
		if (checkMemoryLost())
		{
			Log.d("EpgActivityEx", "=========================onCreate!, memory is lost, exit this activity");
			finish();
			return;
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.epg_activity_ex);

		progressBar = (ProgressBar) findViewById(R.id.update_progressbar);

		nowLayout = findViewById(R.id.ll_now_btn);
		nowLayout.setOnClickListener(nowClickListener);
		if(DeviceConfig.isNowButtonHidden()){
			nowLayout.setVisibility(View.GONE);
		}
		
		prevDayButton = (ImageButton)findViewById(R.id.preday_btn);
		prevDayButton.setOnClickListener(prevDayClickListener);
		
		dateTextView = (TextView)findViewById(R.id.date_txtv);
		
		nextDayButton = (ImageButton)findViewById(R.id.nextday_btn);
		nextDayButton.setOnClickListener(nextDayClickListener);
		
		returnButton = (ImageButton)findViewById(R.id.return_btn);
		returnButton.setOnClickListener(returnClickListener);
		
        findViewById(R.id.title).setSelected(true);
		
		channelListView = (ListView)findViewById(R.id.channellist);
		eventListView = (ListView)findViewById(R.id.eventlist);
		
		// Starts from the device clock and switches to the stream time only when the container
		// already has one; otherwise onStreamTimeGet fills it in later.
		streamCalendar = new GregorianCalendar();
        String streamTime = ciplContainer.getStreamTime();
        if (null != streamTime) {
			streamCalendar.setTime(tunerManager.parseDate(streamTime));
			streamTimeReceived = true;
			Log.i("EpgActivityEx", "mStreamCalendar update in onCreate() --- "+streamCalendar);
        }
		// Cloned so that moving the selected day never moves streamCalendar.
		selectedCalendar = (GregorianCalendar) streamCalendar.clone();
		updateDateText(selectedCalendar);
		
		if (null == eventAdapter)
		{
			eventAdapter = new EventListAdapter(EpgActivityEx.this);
			eventAdapter.setItemListener(eventBinder);
			eventListView.setAdapter(eventAdapter);
		}

        if (null == channelAdapter) {
            channelAdapter = new ChannelListAdapter(EpgActivityEx.this,
                    R.layout.epgex_channel_item, 3);
            channelAdapter.setItemListener(channelBinder);
            channelListView.setAdapter(channelAdapter);
        }
		ArrayList<ChannelInfo> channels = tunerManager
				.getChannels(104);
		// The channel list is filled here, but no channel is selected until message 1 arrives from
		// onResume.
		channelAdapter.setChannels(channels);
		channelAdapter.notifyDataSetChanged();
		
		channelListView.setOnItemClickListener(channelItemClickListener);
		
		ciplContainer.getSession(CiplContainer.mDefSessionStr).setProgramUpdateListener(
				sessionListener);
        ciplContainer.getSession(CiplContainer.mDefSessionStr).setPlaybackListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (checkMemoryLost())
		{
			return;
		}
		
		ciplContainer.getSession(CiplContainer.mDefSessionStr).setProgramUpdateListener(null);
        ciplContainer.getSession(CiplContainer.mDefSessionStr).setPlaybackListener(null);
		ciplContainer.pauseLivingTuner("EpgActivityEx-onPause");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		if (checkMemoryLost())
		{
			return;
		}
		
		ciplContainer.getSession(CiplContainer.mDefSessionStr).setProgramUpdateListener(sessionListener);
        ciplContainer.getSession(CiplContainer.mDefSessionStr).setPlaybackListener(this);
		
		// The 100 ms delay lets the layout and channel list settle before message 1 selects the
		// current channel and jumps to its present event.
		uiHandler.sendEmptyMessageDelayed(1, 100);
	}

	/**
	 * Runs on the main thread and is the only place where session callbacks change the lists: 1
	 * selects the current channel and shows its present event, 3 redraws the date and reloads
	 * after the first stream time, 11 reloads events after program updates, 2 shows the progress
	 * bar, and 12 saves the scan and reloads the channel list.
	 */
	private final Handler uiHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			case 1: {
				// Each case that reads a channel position stops when the adapter is empty, so
				// getItem is never called on an empty list.
				if(channelAdapter.getCount() == 0)
					break;
				int position = tunerManager.getChannelPosition(tunerManager
						.getCurrentServiceIndex());
				selectChannel(position);
				channelListView.setSelection(position);
				
				showPresentEvent();
			}
				break;
				
			// Posted once by onStreamTimeGet after selectedCalendar has been moved to the stream's
			// day.
			case 3: {
				if (channelAdapter.getCount() == 0)
		            break;
				updateDateText(selectedCalendar);
				int position = tunerManager.getChannelPosition(tunerManager
						.getCurrentServiceIndex());
				ChannelInfo chInfo = (ChannelInfo) channelAdapter.getItem(position);
				loadEvents(selectedCalendar, chInfo);
			}
				break;

			// Posted by sessionListener; the progress bar shown by message 2 is hidden again
			// inside loadEvents.
			case 11:
			{
				if(channelAdapter.getCount() == 0)
					break;
				int channelPos = tunerManager
				        .getChannelPosition(tunerManager.getCurrentServiceIndex());
				ChannelInfo chInfo = (ChannelInfo) channelAdapter.getItem(channelPos);
				Log.i("EpgActivityEx", "===> refresh event info, ch: "+chInfo.name);
				loadEvents(selectedCalendar, chInfo);
			}
				break;
			case 2:
				if(progressBar != null)
					progressBar.setVisibility(View.VISIBLE);
				break;
			case 12:{
				Log.d("EpgActivityEx", "PGD_ServiceInfoUpdated");
				// Writes the scan to the tuner's scan path before the channel list is read back
				// from tunerManager.
				ciplSession.setSysCachePath(tunerManager.getScanFilePath());
                ciplSession.storeScan();
				
				ArrayList<ChannelInfo> channelList = tunerManager.getChannels(104);
				channelAdapter.setChannels(channelList);
		        channelAdapter.notifyDataSetChanged();
			}
				break;
				
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};
	
	CiplContainer.SessionItem.ProgramUpdateListener sessionListener = new CiplContainer.SessionItem.ProgramUpdateListener()
	{
		@Override
		public void onProgramUpdate()
		{
			// The progress bar appears after 100 ms, while the reload waits for the full interval.
			uiHandler.sendEmptyMessageDelayed(2, 100);
			
			// Removing the pending reload before posting a new one debounces updates: three
			// updates half a second apart cause one reload, one second after the third.
			if(uiHandler.hasMessages(11)){
				uiHandler.removeMessages(11);
			}
			
			uiHandler.sendEmptyMessageDelayed(11, checkIntervalSec*1000);
			Log.i("EpgActivityEx", "=======onProgramUpdate=======================, check interval is " + checkIntervalSec+" (s)");
		}
	};
	
	View.OnClickListener nowClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showPresentEvent();
		}
	};
	
	View.OnClickListener prevDayClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (channelAdapter.getCount() == 0)
	            return;
			// Calendar.add rolls the month and year over, so stepping back from the first of a
			// month lands on the last day of the previous month.
			selectedCalendar.add(Calendar.DAY_OF_MONTH, -1);
	        updateDateText(selectedCalendar);
	        
	        int position = tunerManager.getChannelPosition(tunerManager.getCurrentServiceIndex());
	        // The events are always loaded for the current service, which selectChannel sets, and
	        // not for the row that has focus.
	        ChannelInfo chInfo = (ChannelInfo) channelAdapter.getItem(position);
			loadEvents(selectedCalendar, chInfo);
		}
	};
	
	View.OnClickListener nextDayClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (channelAdapter.getCount() == 0)
	            return;
			selectedCalendar.add(Calendar.DAY_OF_MONTH, 1);
	        updateDateText(selectedCalendar);
	        
	        int position = tunerManager.getChannelPosition(tunerManager.getCurrentServiceIndex());
	        ChannelInfo chInfo = (ChannelInfo) channelAdapter.getItem(position);
			loadEvents(selectedCalendar, chInfo);
		}
	};
	
	View.OnClickListener returnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Dialog that showEventDialog opened last; the play listener dismisses it.
	 */
	AlertDialog alertDialog;
	
	View.OnClickListener playCurrentClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The activity is finished first; the broadcast then asks another receiver to play the
			// current service.
			alertDialog.dismiss();
			finish();
			
			Intent intent = new Intent("com.soldalio.playcurrentservice");
			sendBroadcast(intent);
		}
	};
	
	AdapterView.OnItemClickListener channelItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3)
		{
			// The row is marked in the adapter first; selectChannel then tunes it and loads its
			// events for the selected day.
			channelAdapter.setSelectedIndex(position);
			selectChannel(position);
		}
	};
	
	ChannelListAdapter.OnItemViewListener channelBinder = new ChannelListAdapter.OnItemViewListener()
	{
		@Override
		public void onItemView(View view, int position)
		{
			// The highlight follows the service that is tuned, not the row that was touched, so
			// after a selection the list is redrawn against the new current service.
			int presentChannelPos = tunerManager.getChannelPosition(tunerManager
					.getCurrentServiceIndex());
			if (position == presentChannelPos) {
				view.setBackgroundResource(R.drawable.epgex_channellist_focus);
			}
			else {
				view.setBackgroundResource(R.drawable.epgex_channel_listitem_bg);
			}
		}
	};

	EventListAdapter.EventItemBinder eventBinder = new EventListAdapter.EventItemBinder()
	{
		@Override
		public void bindEvent(View view, int position, final EventInfo info)
		{
			// isPresent is set in loadEvents when the event's start time matches the present
			// event's start time.
			if (info.isPresent)
			{
				view.setBackgroundResource(R.drawable.epgex_event_listitem_focus);
			}
			else
			{
				view.setBackgroundResource(R.drawable.epgex_event_listitem_bg);
			}
			
			view.setOnClickListener(new ClickFilter() {
	    		@Override
	    	    public void onClick(View v)
	    		{
	    			// The event dialog opens only when the ClickFilter's isClickValid check
	    			// passes.
	    			if (isClickValid())
	    			{
	    				showEventDialog(info);
	    			}
	    		}
	    	});
		}
	};
	
	/**
	 * Moves the selected day to the day of the current service's present event, reloads that day
	 * and scrolls to the present row; when there is no present event the day and list stay
	 * unchanged.
	 */
	private void showPresentEvent() {
		if(channelAdapter.getCount() == 0){
        	return;
        }
		
        GregorianCalendar calendar = getPresentEventTime(tunerManager.getCurrentServiceIndex());
        
        if (calendar == null) {
            Log.i("EpgActivityEx", "no present event info");
        } else {
            selectedCalendar = (GregorianCalendar)calendar.clone();
            updateDateText(selectedCalendar);

            int channelPos = tunerManager.getChannelPosition(tunerManager
                    .getCurrentServiceIndex());
            ChannelInfo chInfo = (ChannelInfo) channelAdapter.getItem(channelPos);
            loadEvents(selectedCalendar, chInfo);
            
            // Read after loadEvents, since the adapter finds the present row among the events just
            // set.
            int presentEvtPos = eventAdapter.getPresentEventPosition();
            Log.i("EpgActivityEx", "presentEvtPos:"+presentEvtPos);
            
            eventListView.setSelection(presentEvtPos);
        }
    }
	
    private void showEventDialog(EventInfo info) {
        // setContentView is called after show() so the custom layout replaces the content that the
        // dialog installs when it is first shown.
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.getWindow().setContentView(R.layout.epgex_eventinfo_pop);
		alertDialog.setCanceledOnTouchOutside(true);

		// Missing parts become empty strings, so an event with no times shows " - " in front of
		// its name.
		String strStartTime = info.startTime == null ? "" : tunerManager
				.formatTime(info.startTime);
        String strEndTime = info.endTime == null ? "" : tunerManager
				.formatTime(info.endTime);
		String strTime = strStartTime + " - " + strEndTime;
        String strTitle = strTime +  "   " + (info.name == null ? "" : info.name);
        String strContent = info.description == null ? "" : info.description;
        TextView tvTitle = (TextView)alertDialog.findViewById(R.id.title_txtv);
        TextView tvContent = (TextView)alertDialog.findViewById(R.id.content_txtv);
        View divider = alertDialog.findViewById(R.id.divider_iv);
        View playView = alertDialog.findViewById(R.id.ll_play);
        tvTitle.setText(strTitle);
        tvContent.setText(strContent);

        // Only the present event can be played; for other events the play row and its divider are
        // hidden.
        if (info.isPresent) {
            playView.setOnClickListener(playCurrentClickListener);
        } else {
            divider.setVisibility(View.GONE);
            playView.setVisibility(View.GONE);
        }
    }
    
	private void updateDateText(GregorianCalendar calendar)
	{
		// Puts the full month name on the first line and the two-digit day with the short weekday
		// name on the second.
		SimpleDateFormat dFmt = new SimpleDateFormat("MMMM\ndd  E");
		dateTextView.setText(dFmt.format(selectedCalendar.getTime()));
		// The label takes the current-date colour only when the selected day is the same day as
		// the stream time.
		if (tunerManager.isSameDay(selectedCalendar,
				streamCalendar))
		{
			dateTextView.setTextColor(AppUtils.getColor(this,
					R.color.epg_current_date));
		}
		else
		{
			dateTextView.setTextColor(AppUtils.getColor(this,
					R.color.epg_date));
		}
	}

	/**
	 * Returns the start time of the channel's present event from row 0, column 2 of the
	 * "programpresent" table, or null when the table is missing, empty or has an empty start time.
	 */
	private GregorianCalendar getPresentEventTime(int channelId) {
		GregorianCalendar cal = null;
		DelimitedTable presentTable = ciplSession
				.showItem("programpresent " + channelId);
		if (presentTable != null && presentTable.getRowCount() != 0) {
			String strEvtPresentStartTime = presentTable.getCell(
					0, 2);
			
			Log.i("EpgActivityEx", "chId: "+channelId+", present: " + strEvtPresentStartTime);
			
			if (!strEvtPresentStartTime.equals("")) {
				cal = new GregorianCalendar();
				cal.setTime(tunerManager
						.parseDate(strEvtPresentStartTime));
			} else {
				Log.i("EpgActivityEx",
						"not found present event, id = " + channelId);
			}
		}
		return cal;
	}
	
	/**
	 * Tunes the channel at the given list position and shows its events for the selected day; a
	 * failed select is only logged, and the current service and list are still updated.
	 */
	void selectChannel(int position) {
		if(channelAdapter.getCount() == 0)
			return;
		Object item = channelAdapter.getItem(position);
		if (item != null) {
			ChannelInfo info = (ChannelInfo) item;
			
			Log.i("EpgActivityEx","select service: "+info.id+"(freq: "+info.frequency+")");
			if (ciplSession.select("service", info.id).isFailure()) {
                Log.e("EpgActivityEx", "select "+info.id+" found error");
            } else {
                Log.i("EpgActivityEx", "select "+info.id+" succeed");
            }
			
			tunerManager.setCurrentService(info.id);
			loadEvents(selectedCalendar, info);
	
			channelListView.setItemChecked(position, true);
		}
	}
	
	/**
	 * Builds the event list for one channel and one day from the "programex" table, whose columns
	 * are 0 name, 1 description, 2 start time and 3 end time. Times are compared as text: the day
	 * is formatted as yyyy/MM/dd, and an event is marked present when its start text equals the
	 * present start formatted as yyyy/MM/dd HH:mm:ss. When the table is missing, the list is
	 * cleared; in both branches the progress bar is hidden.
	 */
	void loadEvents(GregorianCalendar currentCalendar, ChannelInfo chInfo) {
        if (null == chInfo) {
            return;
        }
        ArrayList<EventInfo> events = null;
        String strDate = new SimpleDateFormat("yyyy/MM/dd").format(currentCalendar.getTime());

        DelimitedTable eventTable = ciplSession
                .showItem("programex " + chInfo.id + " " + strDate);

        if (null == eventTable) {
            Log.e("EpgActivityEx", strDate+" spString==null, chInfo.id=" + chInfo.id);
            eventAdapter.setEvents(null);
            eventAdapter.notifyDataSetChanged();
            if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
        } else {
            String strPresentTime = "";
            // The present start is looked up for the current service, which is the channel being
            // loaded whenever chInfo comes from the current service index.
            GregorianCalendar cal = getPresentEventTime(tunerManager
                    .getCurrentServiceIndex());
            if (cal != null) {
                strPresentTime = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"))
                        .format(cal.getTime().getTime());
            }

            events = new ArrayList<EventInfo>();

            int length = eventTable.getRowCount();
            Log.i("EpgActivityEx", strDate+" [" + chInfo.name + "] event count is " + length);
            int curpos = 0;

            curpos += length;
            int curevt = 0;
            for (int i = 0; i < length; ++i) {
                String eventStartTime = eventTable.getCell(i, 2);
                String eventEndTime = eventTable.getCell(i, 3);
                String eventName = eventTable.getCell(i, 0);
                String eventDescription = eventTable.getCell(i, 1);
                tunerManager.parseDate(eventStartTime);
                tunerManager.parseDate(eventEndTime);

                boolean bStartVis = true;
                boolean bEndVis = true;
                // An event that starts the day before and ends on the selected day gets
                // startVisible false and endVisible true, because only its end text begins with
                // the selected day.
                if (!eventStartTime.startsWith(strDate)) {
                    bStartVis = false;
                }
                if (!eventEndTime.startsWith(strDate)) {
                    bEndVis = false;
                }

                EventInfo info = new EventInfo();
                
                if (strPresentTime.equals(eventStartTime)) {
                    info.isPresent = true;
                    Log.i("EpgActivityEx", "found present event, strPresentStartTime is: " + strPresentTime);
                }
                info.channelId = chInfo.id;
                info.name = eventName;
                info.description = eventDescription;
                info.startTime = eventStartTime;
                info.endTime = eventEndTime;
                info.startVisible = bStartVis;
                info.endVisible = bEndVis;
                events.add(info);

                ++curevt;
            }
            Log.i("EpgActivityEx", "curevt: " + curevt);
            
            eventAdapter.setEvents(events);
            eventAdapter.notifyDataSetChanged();
            if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
        }
    }
	private EventRefreshTask refreshTask = null;

	public class EventRefreshTask extends
			AsyncTask<Void, Void, Void>
	{
		private ArrayList<ChannelInfo> channels;

		private ArrayList<ArrayList<EventInfo>> eventsByChannel;

		private boolean cancelled;

		EpgActivityEx activity;
		
		@Override
		protected Void doInBackground(Void... datas)
		{
			Log.i("EpgActivityEx",
					"RefreshEvtTask------------------------------->1");
			loadAllEvents();
			Log.i("EpgActivityEx",
					"RefreshEvtTask------------------------------->2");
			return null;
		}
		
		private void loadAllEvents()
        {
            GregorianCalendar startCal = (GregorianCalendar) activity.streamCalendar.clone();
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            GregorianCalendar endCal = (GregorianCalendar) startCal.clone();
            endCal.add(Calendar.DAY_OF_MONTH, 1);

            Log.i("EpgActivityEx", "mStreamCalendar-->"+activity.streamCalendar.toString());
            String strDate = activity.streamCalendar.get(Calendar.YEAR) + "-"
                    + (activity.streamCalendar.get(Calendar.MONTH) + 1) + "-"
                    + activity.streamCalendar.get(Calendar.DATE);

            Log.i("EpgActivityEx", "display event info --- " + strDate);
            eventsByChannel = new ArrayList<ArrayList<EventInfo>>();
            int chCount = channels.size();

            Log.i("EpgActivityEx", "before get event count ================>");
            int curpos = 0;
            int curevt = 0;
            for (int i = 0; i < chCount; ++i)
            {
                if (cancelled)
                {
                    break;
                }

                ChannelInfo chInfo = channels.get(i);
                if (null == chInfo)
                {
                    eventsByChannel.add(new ArrayList<EventInfo>());
                    Log.e("EpgActivityEx", "chInfo==null, i=" + i);
                }
                else
                {
                    DelimitedTable eventTable = activity.ciplSession.showItem("programex " + chInfo.id + " " + strDate);
                    if (null == eventTable)
                    {
                        eventsByChannel.add(new ArrayList<EventInfo>());
                        Log.e("EpgActivityEx", "spString==null, i=" + i + "chInfo.id=" + chInfo.id);
                    }
                    else
                    {
                        ArrayList<EventInfo> events = new ArrayList<EventInfo>();
                        int length = eventTable.getRowCount();
                        Log.i("EpgActivityEx", "[" + chInfo.name + "] event count is " + length);
                        curpos += length;

                        for (int j = 0; j < length; ++j)
                        {
                            if (cancelled)
                            {
                                break;
                            }

                            String eventStartTime = eventTable.getCell(j, 2);
                            String eventEndTime = eventTable.getCell(j, 3);
                            activity.tunerManager.parseDate(eventStartTime);
                            activity.tunerManager.parseDate(eventEndTime);

                            String eventName = eventTable.getCell(j, 0);
                            String eventDescription = eventTable.getCell(j, 1);

                            EventInfo info = new EventInfo();
                            info.channelId = chInfo.id;
                            info.name = eventName;
                            info.description = eventDescription;
                            info.startTime = eventStartTime;
                            info.endTime = eventEndTime;

                            events.add(info);

                            ++curevt;
                        }
                        Log.i("EpgActivityEx", "curevt: " + curevt);
                        eventsByChannel.add(events);
                    }
                }
            }
        }

        protected void handleResult(Void result)
		{
			super.onPostExecute(result);
			Log.i("EpgActivityEx",
					"[GetEPGTask] onPostExecute------------------------------->"
							+ " result: " + result);
		}

		protected void onCancelled()
		{
			super.onCancelled();
			Log.i("EpgActivityEx",
					"[GetEPGTask] onCancelled------------------------------->");
		}

		protected void onPostExecute(Void result)
		{
			handleResult(result);
		}
	}

	/**
	 * Updates streamCalendar on every call; only the first stream time moves the selected day to
	 * the stream's day and posts message 3 to redraw and reload on the main thread.
	 */
	@Override
	public void onStreamTimeGet() {
		String streamTime = ciplContainer.getStreamTime();
		if (null != streamTime) {
			streamCalendar.setTime(tunerManager.parseDate(streamTime));
			if(!streamTimeReceived) {
			    selectedCalendar = (GregorianCalendar) streamCalendar.clone();
			    uiHandler.sendEmptyMessageDelayed(3, 100);
			    streamTimeReceived = true;
	            Log.i("EpgActivityEx", "got and update stream time in sdk callback");
			}
		}
	}
	
	@Override
    public void onServiceInfoUpdated() {
         // Any pending message 12 is dropped before a new one is posted, so repeated updates cause
         // one scan save and one channel reload.
         if (null != uiHandler)
         {
             if(uiHandler.hasMessages(12)){
                 uiHandler.removeMessages(12);
             }
             uiHandler.sendEmptyMessage(12);
         }
	}
	
	@Override
	public void onUpdateDialogOk(){
		// After the base handling of the update dialog, this screen closes.
		super.onUpdateDialogOk();
		
		finish();
		Log.i("EpgActivityEx", "onTVUpdated"+this);
	}
}
