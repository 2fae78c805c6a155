package com.soldalio.ctv.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Thumbnail loader of the recordings grid. A worker thread hands each recording of the asked range
 * that has no thumbnail yet to MainActivity.playTsFile, one at a time, waits until MainActivity
 * has stored the result in AppUtils.thumbnails, and redraws the grid.
 */
public class PlaybackSource {
	private static final String TAG = "PlaybackSource";
	// MainActivity gives up on a thumbnail after 10 s.
	private static final long THUMBNAIL_WAIT_MS = 12000;

	/**
	 * Monitor of one thumbnail request: MainActivity notifies it when the request has ended.
	 */
	public interface PlaybackSourceListener {
	}

	/** A recording's thumbnail and duration text, as the grid shows them. */
	public static class ThumbnailInfo {
		public Bitmap bitmap;
		public String durationText;
	}

	private VideoGridAdapter adapter;
	private Context context;
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	private ArrayList<AppUtils.RecordingInfo> items = null;
	private int focusedPosition = -1;
	// Paths already handed to MainActivity, so a recording that gives no thumbnail isn't asked again.
	private Set<String> requested = Collections.synchronizedSet(new HashSet<String>());
	private Thread worker = null;

	public PlaybackSource(VideoGridAdapter adapter, Context context) {
		this.adapter = adapter;
		this.context = context;
	}

	public void setItems(ArrayList<AppUtils.RecordingInfo> items, boolean multiSelect) {
		this.items = items;
	}

	public void setFocusedPosition(int position) {
		focusedPosition = position;
	}

	/**
	 * Loads the thumbnails of positions start to end (the focused one first). Runs on the UI thread;
	 * the waiting is done by the worker.
	 */
	public void loadRange(int start, int end) {
		stopWorker();
		if (items == null)
			return;
		AppUtils dataManager = AppUtils.getInstance(context);
		final ArrayList<String> paths = new ArrayList<String>();
		for (int i = start; i <= end && i < items.size(); i++) {
			String path = items.get(i).filePath;
			if (requested.contains(path)
					|| (dataManager.thumbnails != null && dataManager.thumbnails.containsKey(path)))
				continue;
			if (i == focusedPosition)
				paths.add(0, path);
			else
				paths.add(path);
		}
		if (paths.isEmpty())
			return;
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				loadThumbnails(paths);
			}
		}, TAG);
		worker.start();
	}

	private void loadThumbnails(ArrayList<String> paths) {
		MainActivity activity = (MainActivity) context;
		for (final String path : paths) {
			if (Thread.currentThread().isInterrupted())
				return;
			PlaybackSourceListener listener = new PlaybackSourceListener() {
			};
			// The monitor is held from the request on, so the notify that ends it can't come
			// before the wait.
			synchronized (listener) {
				if (!activity.playTsFile(path, listener)) {
					Log.i(TAG, "tuner not ready, loading stops");
					return;
				}
				requested.add(path);
				try {
					listener.wait(THUMBNAIL_WAIT_MS);
				} catch (InterruptedException e) {
					return;
				}
			}
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	private void stopWorker() {
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
	}

	/**
	 * Stops loading and forgets which recordings were asked for, so the next range asks again.
	 */
	public void clearCache() {
		stopWorker();
		requested.clear();
	}
}
