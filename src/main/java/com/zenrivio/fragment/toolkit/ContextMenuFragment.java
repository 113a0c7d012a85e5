package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import com.zenrivio.batteryoptimizer.R;

/**
 * A menu item that carries the context of the screen it is on (helpContext), such as the help or
 * tutorial page to open.
 */
public class ContextMenuFragment extends MenuFragment {
    protected String helpContext;

    @Override
    public void onInflateAttributes(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ContextMenuFragment);
        helpContext = a.getString(R.styleable.ContextMenuFragment_helpContext);
        a.recycle();
        super.onInflateAttributes(context, attrs, savedInstanceState);
    }
}
