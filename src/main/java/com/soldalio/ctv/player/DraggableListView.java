package com.soldalio.ctv.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * List whose rows are moved by a long press and a drag. The dragged row follows the finger as a
 * picture; on release the drop listener gets the old position and the position under the finger.
 * With a remove mode set, a row dragged sideways past half the list's width is handed to the
 * remove listener instead.
 */
public class DraggableListView extends ListView {
	public interface DropListener {
		/** to indexes the list after the row at from has been taken out. */
		void onDrop(int from, int to);
	}

	public interface RemoveListener {
		void onRemove(int which);
	}

	public interface LongClickListener {
		void onLongClick(int position);
	}

	// remove_mode: -1 none, 0 fling, 1 slideRight, 2 slideLeft. Fling removes to the right, as
	// slideRight does.
	private static final int REMOVE_NONE = -1;
	private static final int REMOVE_SLIDE_LEFT = 2;

	private DropListener dropListener = null;
	private RemoveListener removeListener = null;
	private LongClickListener longClickListener = null;
	private int dragBackground;
	private int removeMode;

	private Bitmap dragBitmap = null;
	private int dragFrom = -1;
	private int downX, downY;
	private int dragY;
	private int dragOffset;

	public DraggableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.Styleable.TouchListView);
		dragBackground = a.getColor(AttrIds.Styleable.TouchListView_dragndrop_background, 0);
		removeMode = a.getInt(AttrIds.Styleable.TouchListView_remove_mode, REMOVE_NONE);
		a.recycle();

		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				startDrag(view, position);
				if (longClickListener != null)
					longClickListener.onLongClick(position);
				return true;
			}
		});
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		removeListener = l;
	}

	public void setLongClickListener(LongClickListener l) {
		longClickListener = l;
	}

	private void startDrag(View row, int position) {
		dragBitmap = Bitmap.createBitmap(Math.max(row.getWidth(), 1), Math.max(row.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dragBitmap);
		canvas.drawColor(dragBackground);
		row.draw(canvas);
		dragFrom = position;
		dragY = downY;
		dragOffset = downY - row.getTop();
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = (int) ev.getX();
			downY = (int) ev.getY();
		}
		// Once a drag has started, the row under the finger gets no more touches.
		return dragBitmap != null || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = (int) ev.getX();
			downY = (int) ev.getY();
		}
		if (dragBitmap == null)
			return super.onTouchEvent(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragY = (int) ev.getY();
			// Near the top or bottom edge the list scrolls, so a row can go beyond the shown ones.
			int edge = getHeight() / 6;
			if (dragY < edge)
				smoothScrollBy(-dragBitmap.getHeight() / 2, 50);
			else if (dragY > getHeight() - edge)
				smoothScrollBy(dragBitmap.getHeight() / 2, 50);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			int dx = (int) ev.getX() - downX;
			int from = dragFrom;
			stopDrag();
			boolean removed = removeMode != REMOVE_NONE
					&& (removeMode == REMOVE_SLIDE_LEFT ? -dx : dx) > getWidth() / 2;
			if (removed) {
				if (removeListener != null)
					removeListener.onRemove(from);
			} else {
				int to = positionAt((int) ev.getY());
				if (to != from && dropListener != null)
					dropListener.onDrop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	private void stopDrag() {
		dragBitmap = null;
		dragFrom = -1;
		invalidate();
	}

	/** The row under y; above or below the rows, the first or last one shown. */
	private int positionAt(int y) {
		int position = pointToPosition(getWidth() / 2, y);
		if (position == INVALID_POSITION)
			position = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
		return position;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragBitmap != null)
			canvas.drawBitmap(dragBitmap, 0, dragY - dragOffset, null);
	}
}
