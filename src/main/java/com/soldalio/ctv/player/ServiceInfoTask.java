/*
 * Loads the channel list off the UI thread. doInBackground gets the shared session from the
 * container under a fixed session name, then queries each service row and its present program to
 * build ChannelInfo objects. onPostExecute then passes the list to the listener on the UI thread.
 * setListener must be called before the task finishes, because publishServices calls the listener
 * without a null check.
 */
package com.soldalio.ctv.player;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplPlayer;
import com.soldalio.cipl.DelimitedTable;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Background task to load services.
 * 
 * 
 */
public class ServiceInfoTask extends AsyncTask<Void, Void, Void> {

	public interface ServiceInfoListener {
		public void onServicesLoaded(ArrayList<AppUtils.ChannelInfo> services);
	}

	private ServiceInfoListener listener;
	private Context context;
	private Cipl cipl;
	private CiplPlayer session;
	private final String sessionName = "sessionA";
	private AppUtils dataManager = null;
	private CiplContainer container;
	private GregorianCalendar lastUpdated = null;
	private ArrayList<AppUtils.ChannelInfo> services = null;
	private int serviceCount;

	public ServiceInfoTask(Context context) {
		this.context = context;
	}

	private void initSession() {
		container = CiplContainer.getCiplContainerInstance(context,sessionName);
		cipl = container.getCiplMgr();
		session = container.getCiplSession();
	}

	@Override
	protected Void doInBackground(Void... params) {
		return loadInBackground(params);
	}

	protected Void loadInBackground(Void... params) {
		initSession();
		loadServices();
		return null;
	}

	public void loadServices() {
		if (services != null)
			services.clear();
		// The previous list is cleared before a new one is allocated, so a listener still holding
		// the old list sees it become empty.
		services = new ArrayList<AppUtils.ChannelInfo>();

		try {
			// If the session or the property is missing, serviceCount keeps its previous value,
			// which is zero on a fresh task. The loop below then does not run against a null
			// session.
			if (session != null && session.getIntProperty("nservice") != null)
				serviceCount = session.getIntProperty("nservice").intValue();

		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < serviceCount; i++) {
			DelimitedTable table = session.showItem("service " + i);
			if (table != null) {
				// name
				String name = table.getCell(0, 1);
				// channel number list
				String chLstConstStr = table.getCell(0, 4);
				// Column 4 must split on "/" into at least three parts, and the third part becomes
				// the channel number: "a/b/27" gives frequency "27". Rows that fail this are
				// logged and skipped, so the list can hold fewer entries than serviceCount.
				if (chLstConstStr == null || chLstConstStr.split("/").length < 3) {
					Log.i("UpdataCurrentEnvInfo", "chLstConstStr is NULL, "
							+ table.getLine(0));
				} else {
					// ch_no
					String ch_no = chLstConstStr.split("/")[2];
					// channel name
					AppUtils.ChannelInfo channel = new AppUtils.ChannelInfo();
					channel.name = name;
					// A missing logical channel number defaults to "0".
					channel.lcn = table.getCell(0, 2) == null ? "0" : table.getCell(0, 2);
					channel.constInfo = chLstConstStr;
					channel.frequency = ch_no;
					try {
						if (table.getCell(0, 7) != null)
							channel.serviceDetail = table.getCell(0, 7);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					services.add(channel);

					// get list of current event
					table = session.showItem("programpresent " + i);
					// The table variable is reused for the present-program query. A null or empty
					// result leaves programName and the times at their ChannelInfo defaults.
					if (table != null
							&& 0 < table.getRowCount()) {
						String description = table.getCell(0, 0);
						String startTime = table.getCell(0, 2);
						String endTime = table.getCell(0, 3);

						channel.programName = description;
						// format time; times not in the full form stay ""
						if (startTime != null && endTime != null && startTime.length() >= 19 && endTime.length() >= 19) {
							// Characters 11 to 18 are the HH:mm:ss part of a "yyyy-MM-dd HH:mm:ss"
							// layout. The length check of at least 19 keeps substring in range.
							endTime = endTime.substring(11, 19);
							channel.endTime = endTime;
							channel.startTime = startTime.substring(11, 19);
						}
					}
				}
			}
		}
	}

	public void setListener(ServiceInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(Void result) {
		publishServices(result);
	}

	/**
	 * Runs on the UI thread through onPostExecute and hands over the same list object built in
	 * loadServices.
	 */
	protected void publishServices(Void result) {
		super.onPostExecute(result);
		listener.onServicesLoaded(services);
	}
}
