/*
 * Applies styled attributes to an auto-complete text view: the shared TextView attributes first,
 * then a completion hint from the theme or layout. applyAttributes is static, so it also works on
 * a plain framework AutoCompleteTextView.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.resources.ui.R;

public class AutoCompleteTextView extends android.widget.AutoCompleteTextView {
	public AutoCompleteTextView(Context context) {
		this(context, null);
	}
	
	public AutoCompleteTextView(Context context, AttributeSet attrs) {
		// Uses the platform's default auto-complete style, so theme values apply when the view is
		// inflated from XML.
		this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
	}
	
	@SuppressWarnings("deprecation")
	public AutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		applyAttributes(this, context, attrs, defStyle);
	}
	
	public static final void applyAttributes(android.widget.AutoCompleteTextView view, Context context, AttributeSet attrs, int defStyle) {
		TextView.applyAttributes(view, context, attrs, defStyle);
		
		TypedArray a;
		int rawId;
		
		a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AutoCompleteTextView, defStyle, 0);
		
		rawId = a.getResourceId(R.styleable.AutoCompleteTextView_android_completionHint, 0);
		// A resource id of 0 means no hint was given, and the existing hint is left unchanged.
		if(rawId != 0) {
			view.setCompletionHint(context.getText(rawId));
		}
		
		// The TypedArray is recycled after use and must not be read afterwards.
		a.recycle();
	}
}
