/*
 * An expandable list whose constructor applies styled attributes: the shared ListView ones, then
 * group and child indicator drawables resolved by resource id. The static applyAttributes works on
 * any framework ExpandableListView.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.resources.ui.R;

public class ExpandableListView extends android.widget.ExpandableListView {
	public ExpandableListView(Context context) {
    	// This constructor has no attributes to read, so it skips applyAttributes.
    	super(context);
    }
    
    public ExpandableListView(Context context, AttributeSet attrs) {
    	this(context, attrs, android.R.attr.expandableListViewStyle);
    }
    
    @SuppressWarnings("deprecation")
	public ExpandableListView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	
    	applyAttributes(this, context, attrs, defStyle);
    }
    
    public static final void applyAttributes(android.widget.ExpandableListView view, Context context, AttributeSet attrs, int defStyle) {
    	ListView.applyAttributes(view, context, attrs, defStyle);
    	
    	TypedArray a;
		int rawId;
		
		a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ExpandableListView, defStyle, 0);
		
		rawId = a.getResourceId(R.styleable.ExpandableListView_android_groupIndicator, 0);
		// Only a resource reference is honoured, and an id of 0 leaves the current indicator in
		// place.
		if(rawId != 0) {
			view.setGroupIndicator(context.getResources().getDrawable(rawId));
		}
		
		rawId = a.getResourceId(R.styleable.ExpandableListView_android_childIndicator, 0);
		if(rawId != 0) {
			view.setChildIndicator(context.getResources().getDrawable(rawId));
		}
		
		// Returns the TypedArray for reuse, so it must not be read after this call.
		a.recycle();
    }
}
