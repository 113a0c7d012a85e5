/*
 * Plain MenuItem value object. Group, id and order are fixed in the constructor, and the remaining
 * fields are mutable and read back by their getters. The resource-id overloads resolve through the
 * context and then delegate to the CharSequence and Drawable setters. The action-view, provider,
 * sub-menu and listener methods accept their input and store nothing.
 */
package com.zenrivio.actionbar;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * A menu item that belongs to no menu: the action bar plugins hand it to onMenuItemSelected to
 * report a click on the home icon or title (id android.R.id.home). It keeps the values it is given
 * and has no sub menu, action view or provider.
 */
public class SimpleMenuItem implements MenuItem {
    /**
     * Used only to resolve resource ids, in setTitle(int) and setIcon(int).
     */
    private final Context context;
    private final int groupId;
    private final int itemId;
    private final int order;
    private CharSequence title;
    private CharSequence titleCondensed;
    private Drawable icon;
    private Intent intent;
    private char numericShortcut;
    private char alphabeticShortcut;
    private boolean checkable;
    private boolean checked;
    /**
     * Visible and enabled start true, like a fresh menu item; checkable and checked start false,
     * and the shortcuts start as the zero char.
     */
    private boolean visible = true;
    private boolean enabled = true;

    public SimpleMenuItem(Context context, int groupId, int itemId, int order, CharSequence title) {
        this.context = context;
        this.groupId = groupId;
        this.itemId = itemId;
        this.order = order;
        this.title = title;
    }

    public int getItemId() { return itemId; }
    public int getGroupId() { return groupId; }
    public int getOrder() { return order; }
    public MenuItem setTitle(CharSequence title) { this.title = title; return this; }
    /**
     * The text is looked up at call time, so it follows the context's current resources; an
     * unknown id throws from that lookup.
     */
    public MenuItem setTitle(int title) { return setTitle(context.getText(title)); }
    public CharSequence getTitle() { return title; }
    public MenuItem setTitleCondensed(CharSequence title) { titleCondensed = title; return this; }
    /**
     * Falls back to the full title when no condensed title was set, so a fresh item returns the
     * constructor's title from both getters.
     */
    public CharSequence getTitleCondensed() { return (titleCondensed != null) ? titleCondensed : title; }
    public MenuItem setIcon(Drawable icon) { this.icon = icon; return this; }
    /**
     * Loads the drawable at call time; an unknown id makes the Resources lookup throw
     * Resources.NotFoundException.
     */
    public MenuItem setIcon(int iconRes) { return setIcon(context.getResources().getDrawable(iconRes)); }
    public Drawable getIcon() { return icon; }
    public MenuItem setIntent(Intent intent) { this.intent = intent; return this; }
    public Intent getIntent() { return intent; }
    /**
     * Sets both shortcuts in one call; the single-char setters change one shortcut and keep the
     * other.
     */
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        numericShortcut = numericChar;
        alphabeticShortcut = alphaChar;
        return this;
    }
    public MenuItem setNumericShortcut(char numericChar) { numericShortcut = numericChar; return this; }
    public char getNumericShortcut() { return numericShortcut; }
    public MenuItem setAlphabeticShortcut(char alphaChar) { alphabeticShortcut = alphaChar; return this; }
    public char getAlphabeticShortcut() { return alphabeticShortcut; }
    public MenuItem setCheckable(boolean checkable) { this.checkable = checkable; return this; }
    public boolean isCheckable() { return checkable; }
    public MenuItem setChecked(boolean checked) { this.checked = checked; return this; }
    public boolean isChecked() { return checked; }
    public MenuItem setVisible(boolean visible) { this.visible = visible; return this; }
    public boolean isVisible() { return visible; }
    public MenuItem setEnabled(boolean enabled) { this.enabled = enabled; return this; }
    public boolean isEnabled() { return enabled; }
    public boolean hasSubMenu() { return false; }
    public SubMenu getSubMenu() { return null; }
    /**
     * The listener is not kept, so clicking this item triggers no callback through it.
     */
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) { return this; }
    public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }
    public void setShowAsAction(int actionEnum) { }
    public MenuItem setShowAsActionFlags(int actionEnum) { return this; }
    public MenuItem setActionView(View view) { return this; }
    public MenuItem setActionView(int resId) { return this; }
    public View getActionView() { return null; }
    public MenuItem setActionProvider(ActionProvider actionProvider) { return this; }
    public ActionProvider getActionProvider() { return null; }
    /**
     * All three return false, since there is no action view to expand or collapse.
     */
    public boolean expandActionView() { return false; }
    public boolean collapseActionView() { return false; }
    public boolean isActionViewExpanded() { return false; }
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { return this; }
}
