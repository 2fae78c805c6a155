/*
 * Abstract BaseAdapter that only keeps a Context in a protected field for subclasses.
 */
package com.soldalio.ctv.player;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class ContextAdapter extends BaseAdapter{
	protected Context context;

	public ContextAdapter(Context context){
		this.context = context;
	}
}
