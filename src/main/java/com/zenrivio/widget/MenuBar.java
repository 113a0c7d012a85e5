package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of buttons for menu items. Items are gathered between beginUpdate and endUpdate; each
 * visible entry shows the item's icon, or its title when it has none, and a click goes to the
 * OnMenuClickListener.
 */
public class MenuBar extends android.widget.LinearLayout implements View.OnClickListener {

    public interface OnMenuClickListener {
        void onMenuItemClick(MenuItem item);
    }

    private final List<MenuItem> items = new ArrayList<MenuItem>();
    private OnMenuClickListener listener;

    public MenuBar(Context context) {
        super(context);
    }

    public MenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMenuClickListener(OnMenuClickListener l) {
        listener = l;
    }

    public void beginUpdate() {
        items.clear();
    }

    public void addMenuItem(MenuItem item) {
        items.add(item);
    }

    /** Rebuilds the buttons from the gathered items and returns how many there are. */
    public int endUpdate() {
        removeAllViews();
        for (MenuItem item : items) {
            View button;
            if (item.getIcon() != null) {
                ImageButton image = new ImageButton(getContext());
                image.setImageDrawable(item.getIcon());
                image.setContentDescription(item.getTitle());
                button = image;
            } else {
                android.widget.Button text = new android.widget.Button(getContext());
                text.setText(item.getTitle());
                button = text;
            }
            button.setTag(item);
            button.setEnabled(item.isEnabled());
            button.setOnClickListener(this);
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            params.gravity = Gravity.CENTER_VERTICAL;
            addView(button, params);
        }
        return items.size();
    }

    @Override
    public void onClick(View v) {
        if (listener != null && v.getTag() instanceof MenuItem) {
            listener.onMenuItemClick((MenuItem) v.getTag());
        }
    }
}
