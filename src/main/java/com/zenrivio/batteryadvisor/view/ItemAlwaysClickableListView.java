/*
 * A ListView that reports item clicks itself from onInterceptTouchEvent, which sees each gesture
 * before the row's children do. On DOWN it records the time, the point and the row under the
 * finger. On UP it fires the item-click listener if the press was shorter than the tap timeout and
 * never moved beyond the reduced slop. It then plays the click sound and sends the accessibility
 * event. Taps that land inside a child whose id is in the exclude list, padded by
 * extraExcludeSpace, are skipped. Every event is still passed to the ListView's own interception.
 */
package com.zenrivio.batteryadvisor.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;

public class ItemAlwaysClickableListView extends ListView{
	private static final String TAG = "ItemAlwaysClickableListView";		
	
	public ItemAlwaysClickableListView(Context context){
		this(context,null);
	}

	public ItemAlwaysClickableListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ItemAlwaysClickableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// Half the platform slop makes a tap stricter, e.g. a scaled slop of 16 px gives 8 px.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop()/2;
		// Two density-independent pixels converted to pixels, e.g. density 3.0 gives 6 px of
		// padding around each excluded view.
		extraExcludeSpace = (int)(2 * context.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * The ids are searched inside the tapped row on each click, and null or an empty array turns
	 * exclusion off.
	 */
	public void setExcludeViewIds(int[] ids){
		this.excludeViewIds = ids;
	}
	
	public void setExtraExcludeSpace(int extraExcludeSpace){
		this.extraExcludeSpace = extraExcludeSpace;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	    int action = ev.getAction();
	    int x = (int)ev.getX(), y = (int)ev.getY();
		if(action == MotionEvent.ACTION_DOWN){
			// Wall-clock time of the press, compared with the tap timeout on UP.
			downTime = System.currentTimeMillis();
			
			downX = x;
			downY = y;
			moved = false;
			
			// The row is fixed at DOWN, so the click goes to the pressed row even if the finger
			// lifts over another one.
			pressedPosition = getPositionAtY(y);
	    }
		else if(action == MotionEvent.ACTION_MOVE){
		    int moveX = downX - x, moveY = downY - y;
		    // Either axis past the slop marks the gesture as moved, and it stays so until the next
		    // DOWN resets it.
		    if(Math.abs(moveX) > touchSlop || Math.abs(moveY) > touchSlop){
		    	moved = true;
		    }
		}
		else if(action == MotionEvent.ACTION_UP){
		    int moveX = downX - x, moveY = downY - y;
		    if(Math.abs(moveX) > touchSlop || Math.abs(moveY) > touchSlop){
		    	moved = true;
		    }
		    
		    if(DebugLog.isLoggable(TAG, Log.DEBUG))
	    		DebugLog.debug(TAG,"touchSlop is:" + touchSlop);
		    
		    long eventTime = System.currentTimeMillis();
		    // A press held past the tap timeout or dragged is not treated as a click here.
		    if(eventTime - downTime < ViewConfiguration.getTapTimeout() && !moved){
		    	OnItemClickListener listener = getOnItemClickListener();
				if(listener != null){
					ListAdapter adapter = getAdapter();
					int position = pressedPosition;
					int count = adapter != null ? adapter.getCount() : 0;
					// Guards against an empty adapter and a position made stale by a data change
					// since DOWN.
					if(adapter != null && count > 0 && position != INVALID_POSITION && position < count){
						// Child index is the adapter position minus the first visible position,
						// and getChildAt gives null when the row has scrolled out of range.
						View clickView = getChildAt(position - getFirstVisiblePosition());
						if(clickView != null){
							// Taps on excluded child views are left to those views
							if (!isInExcludedView(ev, clickView)) {
								// Repeats what a normal ListView click does: sound, accessibility
								// event, then the listener with the row's id.
								playSoundEffect(SoundEffectConstants.CLICK);
								clickView.sendAccessibilityEvent(
										AccessibilityEvent.TYPE_VIEW_CLICKED);
								listener.onItemClick(this, 
										clickView, position, adapter.getItemId(position));
							}
						}
					}
				}
		    }
		}
		// The click is not consumed, so scrolling and child touch handling still run as usual.
		boolean ret = super.onInterceptTouchEvent(ev);
		return ret;
	}
	
	/**
	 * Compares the raw screen point with the on-screen rectangle of each descendant matching an
	 * excluded id, and the first hit ends both loops.
	 */
	private boolean isInExcludedView(MotionEvent event, View clickView) {
		if(excludeViewIds == null || excludeViewIds.length == 0){
			return false;
		}
		
		int rx = (int)event.getRawX();
		int ry = (int)event.getRawY();
		int[] location = new int[2];
		boolean ret = false;
		
		if(DebugLog.isLoggable(TAG, Log.DEBUG))
			DebugLog.debug(TAG, "rawX is:" + rx + ",rawY is:" + ry);
		
		Rect rect = new Rect();
		ArrayList<View> views = new ArrayList<View>();
		for(int i = 0; i < excludeViewIds.length; i++){
			int id = excludeViewIds[i];
			// The list is reused across ids, so it is cleared before each search.
			views.clear();
			collectViewsWithId(clickView, id, views);
			int size = views.size();
			for(int j = 0; j < size; j++){
				View excludedView = views.get(j);
				if(excludedView != null){
					excludedView.getLocationOnScreen(location);
					
					// Example: a 40x40 view at screen (100,200) with 6 px of padding gives the
					// rect (94,194)-(146,246).
					rect.set(location[0] - extraExcludeSpace, 
							 location[1] - extraExcludeSpace, 
							 location[0] + excludedView.getWidth() + extraExcludeSpace, 
							 location[1] + excludedView.getHeight() + extraExcludeSpace);
					
					if(DebugLog.isLoggable(TAG, Log.DEBUG))
						DebugLog.debug(TAG, "rect is:" + rect);
					
					if(rect.contains(rx, ry)){
						ret = true;
						break;
					}
					
				}
			}
			if(ret){
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Depth-first search that includes the starting view and gathers every match, not just the
	 * first one as findViewById would.
	 */
	private void collectViewsWithId(View parent, int id, ArrayList<View> out){
		if(parent instanceof ViewGroup){
			if(parent.getId() == id){
				out.add(parent);
			}
			ViewGroup p = (ViewGroup)parent;
			int size = p.getChildCount();
			View child = null;
			for(int i = 0; i < size; i++){
				child = p.getChildAt(i);
				collectViewsWithId(child, id, out);
			}
		}
		else{
			if(parent.getId() == id){
				out.add(parent);
			}
		}
	}
	
	/**
	 * Top-down, it returns the first child whose bottom is at or below y, so a y in a divider gap
	 * (rows 0-99 and 101-200, y=100) maps to the lower row; from the bottom it returns the last
	 * child whose top is at or above y.
	 */
	private int getPositionAtY(int y){
		int childCount = getChildCount();
		if(childCount > 0){
			if(!isStackFromBottom()){
				for(int i = 0; i < childCount; i++){
			        if(y <= getChildAt(i).getBottom()){
			        	return i + getFirstVisiblePosition();
			        }
				}
			}
			else{
				for(int i = childCount - 1; i >= 0; i--){
					if(y >= getChildAt(i).getTop()){
						return i + getFirstVisiblePosition();
					}
				}
			}
		}
		// No children, or y below the last row, gives INVALID_POSITION, which blocks the click on
		// UP.
		return INVALID_POSITION;
	}
	
	/**
	 * Stays -1 until the first DOWN.
	 */
	private long downTime = -1;
	private int downX, downY;
	private boolean moved = false;
	private int touchSlop;
	private int pressedPosition;
	private int[] excludeViewIds;
	private int extraExcludeSpace = 0;
}
