package com.soldalio.ctv.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.soldalio.ctv.mtkst2player.R;

import java.util.ArrayList;

/**
 * Pop up list window for displaying available regions
 * 
 * 
 */
public class RegionPopup {
	public static int MODE_DEFAULT = 0;
	public static int MODE_SELECTED = 1;
	private Context context = null;
	private PopupWindow popupWindow = null;
	private LinearLayout rootLayout = null;
	private ListView regionList;
	private ArrayList<AppUtils.RegionItem> regions = null;
	private int screenWidth = 0;
	private int screenHeight = 0;
/**
 * Constructor: read region data and present in the pop up list
 * @param context
 */
	public RegionPopup(Context context) {
		// The context must be an Activity; the cast throws otherwise.
		DisplayMetrics dm;
		this.context = context;
		
		// get screen resolution
		dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(
				dm);

		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;

		// get region list layout view
		LayoutInflater lif = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (LinearLayout) lif.inflate(R.layout.region_list, null);

		// prepare data for target region list
		RegionAdapter adapter = new RegionAdapter(context, R.layout.region_item);

		regionList = (ListView) rootLayout.findViewById(R.id.regionlist);
		regionList.setAdapter(adapter);
		
		// Full-screen and focusable. The background drawable lets the back key and outside touches
		// dismiss it.
		popupWindow = new PopupWindow(rootLayout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		regionList.setOnItemClickListener(l);
	}
/**
 * set focus to a specified by name
 * @param regionname
 */
	public void selectRegionByName(String regionname) {
		// Does nothing until setRegions has been called.
		if (regions == null || regionList == null)
			return;
		Log.i("ciLog", "setSelectedItemByRegionName: " + regionname);
		// The first case-sensitive exact match wins. When no name matches, -1 is still passed to
		// setSelection. Every region name must be non-null.
		int index = -1;
		for (int i = 0; i < regions.size(); i++) {
			if (regions.get(i).name.equals(regionname)) {
				Log.i("ciLog", "found region name, index is " + i);
				index = i;
				break;
			}
		}
		regionList.setSelection(index);
	}

	public void setRegions(ArrayList<AppUtils.RegionItem> regions) {
		this.regions = regions;
	}

	public boolean isShowing() {
		return this.popupWindow.isShowing();
	}

	public void show() {
		if (this.popupWindow != null && !this.popupWindow.isShowing()) 
			this.popupWindow.showAtLocation(rootLayout, Gravity.CENTER, 0, 1);
	}

	public void dismiss() {
		this.popupWindow.dismiss();
	}

	/**
	 * Adapter used in RegionPopup class. get data from RegionPopup and show
	 * content into list cell view
	 * 
	 * 
	 */
	class RegionAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private int layoutResId = 0;

		public RegionAdapter(Context context, int layoutResId) {
			this.layoutResId = layoutResId;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return regions == null ? 0 : regions.size();
		}

		@Override
		public Object getItem(int position) {
			return regions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RegionViewHolder holder = null;

			if (convertView == null) {
				convertView = inflater.inflate(this.layoutResId, null);

				holder = new RegionViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.region_name);
				holder.flagView = (ImageView) convertView
						.findViewById(R.id.region_flag_id);
				holder.standardFlagView = (ImageView) convertView
						.findViewById(R.id.standard_flag);
				convertView.setTag(holder);
			} else {
				holder = (RegionViewHolder) convertView.getTag();
			}

			// update resource
			AppUtils.RegionItem item = regions.get(position);
			if (holder.nameView != null) {
				// A labelRes of -1 means the literal name is shown; any other value is looked up
				// as a string resource.
				if (item.labelRes == -1)
					holder.nameView.setText(item.name);
				else
					holder.nameView.setText(AppUtils.getString(context,
							item.labelRes));
			}

			// A resource id of -1 marks "no image": a recycled row's image is cleared.
			if (holder.flagView != null) {
				holder.flagView.setImageResource(item.flagRes != -1 ? item.flagRes : 0);
			}
			if (holder.standardFlagView != null)
				holder.standardFlagView.setImageResource(item.standardFlagResId != -1 ? item.standardFlagResId : 0);
			return convertView;
		}

		class RegionViewHolder {
			TextView nameView;
			ImageView flagView;
			ImageView standardFlagView;
		}
	}
}
