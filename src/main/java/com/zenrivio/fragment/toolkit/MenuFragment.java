package com.zenrivio.fragment.toolkit;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.batteryoptimizer.R;

/**
 * A fragment with no visible view that adds one item to its activity's options menu; choosing the item
 * calls onMenuItemSelected, whose default takes the item's action (takeAction). The item's id, title, icon, order and target come from the layout that
 * declares the fragment, or from onInitialize.
 */
public class MenuFragment extends BaseFragment {
    protected int menuItemId = Menu.NONE;
    protected int menuOrder = Menu.NONE;
    protected CharSequence menuTitle;
    protected int menuIconResId = 0;
    /** The action the item opens, for subclasses that start one. */
    protected String menuTarget;
    private MenuItem menuItem;

    public MenuFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onInflateAttributes(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuFragment);
        menuItemId = a.getResourceId(R.styleable.MenuFragment_android_id, menuItemId);
        menuTitle = a.getText(R.styleable.MenuFragment_android_title);
        menuIconResId = a.getResourceId(R.styleable.MenuFragment_android_icon, 0);
        menuOrder = a.getInt(R.styleable.MenuFragment_android_orderInCategory, menuOrder);
        menuTarget = a.getString(R.styleable.MenuFragment_menuTarget);
        a.recycle();
        // onInitialize runs from here, after the attributes, so it may change them.
        super.onInflateAttributes(context, attrs, savedInstanceState);
    }

    /**
     * A layout that declares the item needs a view from each fragment: an empty one that is gone.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menuItem = menu.add(Menu.NONE, menuItemId, menuOrder, menuTitle);
        if (menuIconResId != 0) {
            menuItem.setIcon(menuIconResId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == menuItem || (menuItemId != Menu.NONE && item.getItemId() == menuItemId)) {
            return onMenuItemSelected();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the item is chosen; true when it was handled. By default it takes the item's
     * action.
     */
    public boolean onMenuItemSelected() {
        return takeAction();
    }

    /**
     * The item's action; true when it was taken.
     */
    public boolean takeAction() {
        return false;
    }

    /**
     * Shows the dialog onCreateDialog builds for the id; false when it builds none.
     */
    protected boolean showMenuDialog(int id) {
        Dialog dialog = onCreateDialog(id);
        if (dialog == null) {
            return false;
        }
        dialog.show();
        return true;
    }

    protected Dialog onCreateDialog(int id) {
        return null;
    }
}
