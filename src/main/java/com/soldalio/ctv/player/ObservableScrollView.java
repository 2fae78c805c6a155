/*
 * Extends the vertical scroll view so that each change of scroll offset, with its new and old left
 * and top values, reaches at most one listener after the base view has updated.
 */
package com.soldalio.ctv.player;

import android.content.Context;
import android.widget.ScrollView;

/**
 * Customized ScrollView class Used to observe the scrolling action of the ScrollView
 * 
 * 
 */
public class ObservableScrollView extends ScrollView {

	private VerticalScrollListener scrollListener;
	
	public ObservableScrollView (Context context) {
		super(context);
		this.scrollListener = null;
	}
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l,t,oldl,oldt);
		// The listener stays null until one is set, so scrolls before then are handled only by the
		// base class.
		if (scrollListener != null)
		 this.scrollListener.onScrolled(l, t, oldl, oldt);
	}
	
	public void setScrollChangedListener(VerticalScrollListener listener) {
		this.scrollListener = listener;
	}
	
	/**
	 * ScrollView scroll listener interface
	 * 
	 * 
	 */
	public interface VerticalScrollListener {
		public void onScrolled(int l, int t, int oldl, int oldt);
	}
}
