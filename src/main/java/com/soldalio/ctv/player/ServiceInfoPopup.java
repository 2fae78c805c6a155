/*
 * Builds a centered popup that shows the current service: its name, the times and descriptions of
 * the present and next events, and tuner parameter labels chosen by an enum. The constructor
 * inflates the layout once and caches the name and event views. Tuner field views are looked up
 * again on each setFieldText call through getFieldView. resetFields blanks the cached views and
 * writes the not-available string into the tuner fields. show opens the window only when it is not
 * already showing.
 */
package com.soldalio.ctv.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.soldalio.ctv.mtkst2player.R;

/**
 * PopupWindow used to show the current service information
 * 
 * 
 */
public class ServiceInfoPopup {

	/**
	 * Enum used in ServiceInfoPopup class Used to identify field ID according
	 * to different Tuner information
	 * 
	 */
	public enum InfoField {
		/**
		 * Each constant has exactly one case in getFieldView. A constant added without a case
		 * there makes setFieldText do nothing for it.
		 */
		ROTATION, FEC, CONSTELLATION, CODE_RATE, GUARD_INTERVAL, MPLP, SPLP, FFT, PP, QUALITY, CH_NO, PROGRAM_NO, BAND, FREQUENCY, VPID, APID,
	}

	private View rootView = null;
	private Context context;

	private PopupWindow popupWindow;

    TextView serviceNameView = null;
    TextView currentTimeView = null;
    TextView currentDescView = null;
    TextView nextTimeView = null;
    TextView nextDescView = null;
	
    /**
     * Constructor: initial the current service information
     * @param context
     */
	public ServiceInfoPopup(Context context) {
		DisplayMetrics dm;
		this.context = context;
		// get screen resolution
		dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);

		// create popup window
		int screenWidth = ((Activity) context).getWindowManager()
				.getDefaultDisplay().getWidth();
		int screenHeight = ((Activity) context).getWindowManager()
				.getDefaultDisplay().getHeight();

		LayoutInflater lif = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = lif.inflate(R.layout.service_info, null);

		// The width is three quarters of the display width: a 1920 px display gives 1920 - 1920/4
		// = 1440 px. The height wraps the inflated content, and the window takes focus.
		this.popupWindow = new PopupWindow(rootView, screenWidth - screenWidth/4,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Outside touches are allowed and a non-null background drawable is set, which PopupWindow
		// relies on to close on a touch outside it.
		this.popupWindow.setOutsideTouchable(true);
		this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        serviceNameView = (TextView)rootView.findViewById(R.id.service_name);
        currentTimeView = (TextView)rootView.findViewById(R.id.current_event_time);
        currentDescView = (TextView)rootView.findViewById(R.id.current_event_description);
        nextTimeView = (TextView)rootView.findViewById(R.id.next_event_time);
        nextDescView = (TextView)rootView.findViewById(R.id.next_event_description);
	}

	/**
	 * Returns the second space-separated token, so "A B" gives "B". An input with no space has
	 * only one segment, and segments[1] then throws ArrayIndexOutOfBoundsException.
	 */
	private String extractTime(String src) {
	   String[] segments = src.split(" ");
	   return segments[1];
	}
	
	/**
	 * Looks the view up in the inflated layout on every call instead of caching it. It returns
	 * null only if the layout lacks the matching id.
	 */
	public TextView getFieldView(InfoField field) {
		TextView view = null;

		switch (field) {
		case ROTATION:
			view = (TextView) rootView.findViewById(R.id.text_rotation);
			break;
		case FEC:
			view = (TextView) rootView.findViewById(R.id.text_fec);
			break;
		case CONSTELLATION:
			view = (TextView) rootView.findViewById(R.id.text_constellation);
			break;
		case CODE_RATE:
			view = (TextView) rootView.findViewById(R.id.text_code_rate);
			break;
		case GUARD_INTERVAL:
			view = (TextView) rootView.findViewById(R.id.text_guard_interval);
			break;
		case MPLP:
			view = (TextView) rootView.findViewById(R.id.text_mplp);
			break;
		case SPLP:
			view = (TextView) rootView.findViewById(R.id.text_splp);
			break;
		case FFT:
			view = (TextView) rootView.findViewById(R.id.text_fft);
			break;
		case PP:
			view = (TextView) rootView.findViewById(R.id.text_pilot_pp);
			break;
		case CH_NO:
			view = (TextView) rootView.findViewById(R.id.text_channel_no);
			break;
		case PROGRAM_NO:
			view = (TextView) rootView.findViewById(R.id.text_program_no);
			break;
		case BAND:
			view = (TextView) rootView.findViewById(R.id.text_band);
			break;
		case FREQUENCY:
			view = (TextView) rootView.findViewById(R.id.text_freq);
			break;
		case VPID:
			view = (TextView) rootView.findViewById(R.id.text_vpid);
			break;
		case APID:
			view = (TextView) rootView.findViewById(R.id.text_apid);
			break;
		case QUALITY:
			view = (TextView) rootView.findViewById(R.id.text_quality);
		}
		return view;
	}

	public void setCurrentEvent(EventInfo eventInfo) {
		if (eventInfo != null) {
			// An empty start time counts as "no event". Only the description is cleared, so the
			// time view keeps whatever text it had before.
			if(eventInfo.startTime.equals("")) {
				currentDescView.setText("");
			} else {
				String startTime;
				String endTime;
				if (currentTimeView != null) {
					startTime = extractTime(eventInfo.startTime);
					endTime = extractTime(eventInfo.endTime);
					currentTimeView.setText(startTime+" - " +endTime);
				}
				if (currentDescView != null) {
					currentDescView.setSelected(true);
					currentDescView.setText(eventInfo.description);
				}
			}
		}
	}

	/**
	 * A null text is ignored and the field keeps its previous value. A missing view is also
	 * skipped, so the call never fails for an absent field.
	 */
	public void setFieldText(InfoField field, String text) {
		if (text != null) {
			TextView view = getFieldView(field);
			if (view != null) {
				view.setText(text);
			}
		}
	}

	public void setServiceName(String name) {
		if (name == null)
			return;
		if (serviceNameView != null) {
			serviceNameView.setText(name);
		}
	}
	
	public boolean isShowing() {
		return this.popupWindow.isShowing();
	}

	public void show() {
		if (this.popupWindow != null && !this.popupWindow.isShowing()) {
			this.popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
		}
	}

	public void setNextEvent(EventInfo eventInfo) {
		if (eventInfo != null) {
			if(eventInfo.startTime.equals("")) {
				nextDescView.setText("");
			} else {
				String startTime;
				String endTime;
				if (nextTimeView != null) {
					startTime = extractTime(eventInfo.startTime);
					endTime = extractTime(eventInfo.endTime);
					nextTimeView.setText(startTime+" - " +endTime);
				}
				if (nextDescView != null) {
					nextDescView.setSelected(true);					
					nextDescView.setText(eventInfo.description);
				}
			}
		}
	}
	
	public void dismiss() {
		this.popupWindow.dismiss();
	}

	/**
	 * Only the ten tuner parameters get the not-available text. Channel number, program number,
	 * band, frequency and the two PIDs keep their previous values. The cached views are used
	 * without the null checks that the setters make.
	 */
	public void resetFields() {
		serviceNameView.setText("");
		currentTimeView.setText("");
		currentDescView.setText("");
		nextTimeView.setText("");
		nextDescView.setText("");
		String not_available = AppUtils.getString(this.context,
				R.string.str_not_available);
		setFieldText(InfoField.ROTATION, not_available);
		setFieldText(InfoField.FEC, not_available);
		setFieldText(InfoField.CONSTELLATION, not_available);
		setFieldText(InfoField.CODE_RATE, not_available);
		setFieldText(InfoField.GUARD_INTERVAL, not_available);
		setFieldText(InfoField.MPLP, not_available);
		setFieldText(InfoField.SPLP, not_available);
		setFieldText(InfoField.FFT, not_available);
		setFieldText(InfoField.PP, not_available);
		setFieldText(InfoField.QUALITY, not_available);
	}

	/**
	 * The fields default to "", so the equals("") checks in setCurrentEvent and setNextEvent meet
	 * null only if a caller assigns null.
	 */
	static class EventInfo {
		public EventInfo() {}
		String startTime = "";
		String endTime = "";
		String description = "";
	}
}
