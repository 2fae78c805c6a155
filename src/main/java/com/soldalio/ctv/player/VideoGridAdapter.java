/*
 * Adapter for a grid of recordings, where each cell shows a title, a duration and a thumbnail.
 * setItems passes the items and the selection mode both to this adapter and to a PlaybackSource
 * loader, which the caller drives through loadVisibleThumbnails after scrolling. getView reads
 * thumbnail and duration information synchronously through AppUtils.getThumbnailInfo for the
 * storage path. A pre-draw listener on each newly inflated cell reports the thumbnail view's
 * measured size to AppUtils.
 */
package com.soldalio.ctv.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldalio.ctv.mtkst2player.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoGridAdapter extends ContextAdapter {
	private Context context2 = null;
	private ArrayList<AppUtils.RecordingInfo> items = null;
	private LayoutInflater inflater;
	private HashMap<Integer, SoftReference<Bitmap>> thumbnailCache = null;
	private String recordingLabel = null;
	private AppUtils dataManager = null;
	private int layoutResId;
	private PlaybackSource loader = null;

	public VideoGridAdapter(Context context, int layoutResId) {
		super(context);
		this.context2 = context;
		this.dataManager = AppUtils.getInstance(context);
		this.layoutResId = layoutResId;
		this.inflater = LayoutInflater.from(context);
		this.recordingLabel = AppUtils.getString(context, R.string.str_recording);
		this.thumbnailCache = new HashMap<Integer, SoftReference<Bitmap>>();
		// The loader receives this adapter and the context, and clearCache and
		// loadVisibleThumbnails delegate to it.
		this.loader = new PlaybackSource(this, context);
	}

	/**
	 * Clear all cached bitmaps.
	 */
	public void clearCache() {
		loader.clearCache();
	}

	/**
	 * Load visible items thumbnails.
	 * 
	 * @param gridView
	 *            the list view handling this adapter
	 */
	public void loadVisibleThumbnails(AbsListView gridView) {
		int start = gridView.getFirstVisiblePosition();

		int end = gridView.getLastVisiblePosition();
		
		if(start < 0||end< 0)
			return;
		Log.i("VideoGridAdapter","First pos:" + start +"          last pos:" + end);
		// Both ends of the range are inclusive grid positions. Negative values, reported when
		// nothing is laid out, are rejected just above.
		loader.loadRange(start, end);
	}

	public void setItems(ArrayList<AppUtils.RecordingInfo> items, boolean multiSelect,
			Integer focused_position) {
		this.items = items;
		loader.setItems(items, multiSelect);
		// The focused position is forwarded only in single-select mode. With multiSelect or a null
		// position, the loader keeps its own focus state.
		if (!multiSelect && focused_position != null)
			loader.setFocusedPosition(focused_position);
		notifyDataSetChanged();
	}

	public void setCheckable(boolean checkable) {
	}

	@Override
	public int getCount() {
		return this.items == null ? 0 : this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoItemHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(layoutResId, null);
			holder = new VideoItemHolder();

			holder.titleView = (TextView) convertView
					.findViewById(R.id.file_name);
			holder.durationView = (TextView) convertView
					.findViewById(R.id.during_time);
			holder.thumbnailView = (ImageView) convertView
					.findViewById(R.id.iv_thumbnail);
			
			final ImageView thumbnail = holder.thumbnailView; 
			convertView.setTag(holder);
			// Registered once per inflated cell and never removed, so it runs before every draw.
			// It returns true so drawing goes on, and each call overwrites the stored size with
			// the latest measured values, which can be 0 before layout.
			holder.thumbnailView.getViewTreeObserver()
			.addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							int height_r = thumbnail
									.getMeasuredHeight();
							int width_r = thumbnail
									.getMeasuredWidth();
							if (dataManager != null)
								dataManager.setThumbnailSize(width_r,
										height_r);
							return true;
						}

					});
		} else {
			holder = (VideoItemHolder) convertView.getTag();
		}
		// get and check data
		if (this.items == null) {
			// Placeholder cell numbered from 1: position 0 shows the recording label followed by "
			// 1".
			holder.titleView.setText(recordingLabel + " " + (position + 1));
			holder.durationView.setText("");
			holder.thumbnailView.setImageBitmap(null);
		} else {
			// set text
			AppUtils.RecordingInfo item = this.items.get(position);
			item.filePath.hashCode();
			// An empty title falls back to the item's name.
			if (item.title.length() == 0) {
				holder.titleView.setText(item.name);
			} else {
				holder.titleView.setText(item.title);
			}
			PlaybackSource.ThumbnailInfo thumb = null;
			// Any exception from the lookup is printed and leaves thumb null. The cell then shows
			// no image and an empty duration.
			try {
				thumb = AppUtils.getThumbnailInfo(dataManager.getStoragePath(), item.filePath);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// set thumbnail
			if (thumb != null && thumb.bitmap != null) {
				holder.thumbnailView.setImageBitmap(thumb.bitmap);
				holder.thumbnailView
						.setScaleType(ImageView.ScaleType.FIT_CENTER);

			} else {
				// A recycled cell may still hold another item's bitmap, so the image is cleared
				// explicitly.
				holder.thumbnailView.setImageBitmap(null);
				holder.thumbnailView
						.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}

			// set during time
			if (thumb != null && thumb.durationText != null) {
				holder.durationView.setText(thumb.durationText);
			} else {
				holder.durationView.setText("");
			}
		}
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	class VideoItemHolder {
		TextView titleView;
		TextView durationView;
		ImageView thumbnailView;
	}
}
