/*
 * Extends the horizontal scroll view so that one registered listener hears every change of scroll
 * position, after the base widget has already applied it. When no listener is set, scrolling
 * behaves exactly as in the plain widget.
 */
package com.soldalio.ctv.player;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * Customized Horizontal ScrollView class Used to observe the scrolling action
 * of the HorizontalScrollView
 * 
 * 
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

	private HorizontalScrollListener scrollListener;

	public ObservableHorizontalScrollView(Context context) {
		super(context);
		this.scrollListener = null;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The listener is null from construction until setScrollChangedListener runs, and passing
		// null later unregisters it, so this check keeps scrolls in those periods from failing.
		if (scrollListener != null)
			this.scrollListener.onScrolled(l, t, oldl, oldt);
	}

	public void setScrollChangedListener(HorizontalScrollListener listener) {
		this.scrollListener = listener;
	}

	/**
	 * Horizontal scroll listener interface
	 * 
	 * 
	 */
	public interface HorizontalScrollListener {
		public void onScrolled(int l, int t, int oldl, int oldt);
	}
}
