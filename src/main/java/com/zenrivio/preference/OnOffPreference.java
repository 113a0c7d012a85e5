/*
 * Decorates a checkbox preference's title with a word for its current state. The constructor reads
 * the state texts, colors and an optional title format from the OnOffPreference styleable, and
 * setTitle builds the shown title from the plain title, the checked state and the enabled state.
 * setChecked and onDependencyChanged both pass the stored plain title back through setTitle, so
 * the suffix follows each state change without being appended twice.
 */
package com.zenrivio.preference;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.zenrivio.plugin.PluginTypedArray;

/**
 * A preference that has an indication for the on-off state, in addition to the usual checkbox
 * used to actually control the underlying flag.  While enabled, the state is shown as a colored
 * suffix rendered from an HTML title format; while disabled, a plain suffix string is appended
 * to the title.
 */
public class OnOffPreference extends CheckBoxPreference {

    /**
     * Undecorated title from the last setTitle call; rebuilding from it keeps earlier suffixes
     * from stacking up.
     */
    private String baseTitle;
    /**
     * Arguments are the title, the state color as six hex digits and the state text, e.g. title
     * "Sync", onText "on" and onColor 0xFF00AA00 give <font>Sync</font><font color="#00AA00">
     * on</font>.
     */
    private String titleFormat = "<font>%s</font><font color=\"#%06X\"> %s</font>";
    /**
     * Used while disabled, so the state shows without color, e.g. "Sync on".
     */
    private String textFormat = "%s %s";
    private String onText = null;
    private String offText = null;
    private int onColor = 0;
    private int offColor = 0;

    public OnOffPreference(Context context) {
        this(context, null);
    }

    public OnOffPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.onOffPreferenceStyle);
    }

    public OnOffPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.OnOffPreference, defStyle, 0);
        a = PluginTypedArray.wrap(a);
        
        final int count = a.getIndexCount();
        for (int n = 0; n < count; ++n) {
            final int attr = a.getIndex(n);
            if (attr == R.styleable.OnOffPreference_titleFormat) {
                titleFormat = a.getString(attr);
            } else if (attr == R.styleable.OnOffPreference_onText) {
                onText = a.getString(attr);
            } else if (attr == R.styleable.OnOffPreference_offText) {
                offText = a.getString(attr);
            } else if (attr == R.styleable.OnOffPreference_onColor) {
                onColor = a.getColor(attr, onColor);
            } else if (attr == R.styleable.OnOffPreference_offColor) {
                offColor = a.getColor(attr, offColor);
            }
        }
        a.recycle();
        
        // Re-applies the current title now that the state texts and colors are known, so it
        // carries the suffix from the start.
        setTitle(getTitle());
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Rebuilds from baseTitle so the suffix matches the new checked state.
        setTitle(baseTitle);
    }

    @Override
    public void setTitle(CharSequence title) {
        baseTitle = title != null ? title.toString() : null;
        final boolean isChecked = isChecked();
        // Disabled preferences get plain text from textFormat instead of colored HTML; in both
        // branches a missing or empty text for the current state falls back to the bare title.
        if (!isEnabled()) {
            if (isChecked && !TextUtils.isEmpty(onText)) {
                super.setTitle(String.format(textFormat, title, onText));
            } else if (!isChecked && !TextUtils.isEmpty(offText)) {
                super.setTitle(String.format(textFormat, title, offText));
            } else {
                super.setTitle(title);
            }
        } else if (isChecked && !TextUtils.isEmpty(onText)) {
            // Masking with 0xFFFFFF drops the alpha byte so %06X yields six digits for the HTML
            // color.
            super.setTitle(Html.fromHtml(
                    String.format(titleFormat, title, 0xFFFFFF & onColor, onText)));
        } else if (!isChecked && !TextUtils.isEmpty(offText)) {
            super.setTitle(Html.fromHtml(
                    String.format(titleFormat, title, 0xFFFFFF & offColor, offText)));
        } else {
            super.setTitle(title);
        }
    }

    @Override
    public void onDependencyChanged(android.preference.Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, disableDependent);
        
        // A dependency change can flip isEnabled, so the title is rebuilt to switch between the
        // colored and the plain form.
        setTitle(baseTitle);
    }
}
