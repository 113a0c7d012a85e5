/*
 * Drives one tab page that shows grouped items in an expandable list, with space summaries, a sort
 * spinner, a primary action button and separate scan, content, confirmation and empty layers.
 * onViewCreated finds those layers and attaches the adapter that subclasses return from
 * createAdapter. Data arrives through updateItems as a list of ItemGroup, which goes to
 * GroupedListAdapter; updateItems then matches the list view's expand state to each group's flags.
 * The adapter writes expand and collapse changes back into the same ItemGroup objects. The loading
 * flag and the item count together decide whether the empty layer replaces the content and how the
 * panel buttons show. Dialogs from createDialog are cached by id, their showing ids are saved with
 * the state, and restoreDialog shows them again after the fragment is recreated.
 */
package com.zenrivio.sc.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.fragment.toolkit.NestedFragment;
import com.zenrivio.resources.storage.R;
import com.zenrivio.sc.utils.SizeFormatter;
import com.zenrivio.sc.utils.StorageColorProvider;
import com.zenrivio.sc.widget.ProgressRing;
import com.zenrivio.utils.MenuUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The abstract implementation for UI of a child category.
 * 
 */
public class SCPageItemFragment extends NestedFragment implements View.OnClickListener {

    /**
     * Holds the latest value passed to setUserVisibleHint.
     */
    private boolean userVisible;
    protected String fragmentName = null;
    /** Name of the file info service that feeds this page ("jfs" or "app"). */
    protected String serviceName = null;
    protected ExpandableListView listView;
    protected GroupedListAdapter adapter;
    /**
     * Stays true until updateItems finds a visible group, so a page that has not received data yet
     * counts as having no items; with loading it decides the empty state.
     */
    private boolean hasNoItems = true;
    private boolean dirty = false;
    protected String label;
    protected View scanLayer;
    protected View tabContentLayer;
    protected View confirmationLayer;
    protected View emptyContainer;
    /**
     * Last empty state applied to the layers; updateEmptyState changes views only when the
     * requested state differs from this value.
     */
    private boolean emptyShown;
    protected View spaceIndicatorContainer;
    protected TextView freeUpSpaceSummary;
    protected TextView selectedSpaceSummary;
    protected ProgressRing progressRing;
    private View loadingContainer;
    private TextView titleView;
    private TextView loadingTip;
    private Button primaryButton;
    private View panelButton;
    private View panelButtonContainer;
    /**
     * Kept in a field so the click handler set in setPrimaryButton reads whichever listener is
     * current at click time.
     */
    private OnActionClickListener actionListener;
    private View sortByContainer;
    private Spinner sortSpinner;
    /**
     * While true the empty layer is held back and the panel button container stays visible.
     */
    private boolean loading;
    private View footerView;
    /** Dialogs created through createDialog, by id, while they are shown. */
    private final SparseArray<Dialog> dialogs = new SparseArray<Dialog>();
    /** Ids of the dialogs that were showing when the state was saved. */
    private ArrayList<Integer> savedDialogIds;

    @Override
    protected void onInitialize(final Context ctx) {

        super.onInitialize(ctx);
        // The view lookups in onViewCreated rely on this layout supplying the scan, content,
        // confirmation and empty layers and the panel views.
        layoutResId = R.layout.sc_tab_page;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // The four layers are siblings that are switched only by visibility, by updateEmptyState
        // and ScanAnimationListener.
        scanLayer = view.findViewById(R.id.sc_scan_layer);
        tabContentLayer = view.findViewById(R.id.sc_tab_content_layer);
        confirmationLayer = view.findViewById(R.id.sc_confirmation_layer);
        emptyContainer = view.findViewById(R.id.sc_empty_layer);
        // One colour provider is shared by the space, scan and confirmation rings, so all three
        // colour progress the same way.
        StorageColorProvider colorProvider = new StorageColorProvider(getActivity());
        
        progressRing = (ProgressRing) tabContentLayer.findViewById(R.id.space_progress_ring);
        // Clicks on the space ring come to onClick in this class, which shows an info toast.
        progressRing.setOnClickListener(this);
        progressRing.setProgressColorChooser(colorProvider);
        
        ((ProgressRing) scanLayer.findViewById(R.id.scan_progress_ring))
                .setProgressColorChooser(colorProvider);
        ((ProgressRing) confirmationLayer.findViewById(R.id.confirm_progress_ring))
                .setProgressColorChooser(colorProvider);

        // Init list view and adapter
        listView = (ExpandableListView) view.findViewById(android.R.id.list);
        // The subclass's adapter also serves as the group-click, child-click and long-click
        // listener, so subclasses handle clicks by overriding the adapter's hooks.
        adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(adapter);
        listView.setOnChildClickListener(adapter);
        listView.setOnItemLongClickListener(adapter);

        panelButtonContainer = view.findViewById(R.id.panel_button_container);
        primaryButton = (Button) view.findViewById(R.id.primary2);
        panelButton = view.findViewById(R.id.panel_button);
        sortByContainer = view.findViewById(R.id.sort_by_container);
        sortSpinner = (Spinner) view.findViewById(R.id.spinner_sort_app);
        titleView = (TextView) view.findViewById(R.id.title);
        loadingContainer = view.findViewById(R.id.loading_container);
        loadingTip = (TextView) view.findViewById(R.id.loading_tip);
        spaceIndicatorContainer = view.findViewById(R.id.space_indicator_container);
        freeUpSpaceSummary = (TextView) view.findViewById(R.id.free_up_space_summary);
        selectedSpaceSummary = (TextView) view.findViewById(R.id.selected_space_summary);
        footerView = view.findViewById(R.id.footer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ids of dialogs that were showing before recreation; each one stays here until
        // restoreDialog uses it.
        if (savedInstanceState != null) {
            savedDialogIds = savedInstanceState.getIntegerArrayList("sc_page_dialogs");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only dialogs still showing are recorded, so a cached dialog the user already closed is
        // not shown again after recreation.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < dialogs.size(); i++) {
            if (dialogs.valueAt(i).isShowing()) {
                ids.add(dialogs.keyAt(i));
            }
        }
        outState.putIntegerArrayList("sc_page_dialogs", ids);
    }

    /** Builds the dialog of the given id for showDialog; null shows nothing. */
    protected Dialog createDialog(int id) {
        return null;
    }

    /**
     * Reuses the cached dialog for the id, so createDialog runs once per id until dismissDialog
     * drops it; a null from createDialog caches nothing and shows nothing.
     */
    public void showDialog(int id) {
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = createDialog(id);
            if (dialog == null) {
                return;
            }
            dialogs.put(id, dialog);
        }
        dialog.show();
    }

    /**
     * Removes the cache entry before dismissing, so the next showDialog for this id builds a new
     * dialog; an id with no cached dialog is ignored.
     */
    public void dismissDialog(int id) {
        Dialog dialog = dialogs.get(id);
        if (dialog != null) {
            dialogs.remove(id);
            dialog.dismiss();
        }
    }

    /** Shows the dialog again if it was showing when the fragment's state was saved. */
    public void restoreDialog(int id) {
        // remove uses up the id, so a second restoreDialog for it does nothing; Integer.valueOf
        // makes Java pick remove(Object) rather than remove(int index).
        if (savedDialogIds != null && savedDialogIds.remove(Integer.valueOf(id))) {
            showDialog(id);
        }
    }

    public void setHeaderVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }

    /** Shows a status line (such as "Deleting...") under the space summary. */
    protected void setStatusText(String text) {
        ((TextView) spaceIndicatorContainer.findViewById(R.id.status_summary)).setText(text);
    }

    public void setFooterVisibility(int visibility) {
        footerView.setVisibility(visibility);
    }

    /**
     * Recomputes hasNoItems: it stays true unless some non-null group is visible, meaning its
     * visible flag is set or it has children. A null list leaves the adapter untouched but still
     * counts as no items. For example, a hidden group with no children plus a null entry leaves
     * hasNoItems true, and the empty layer shows if nothing is loading.
     */
    public void updateItems(List<ItemGroup> groups) {

        hasNoItems = true;
        if (groups != null) {
            adapter.setGroups(groups);

            // Expansion is applied by index, so index i must be adapter group i, which holds once
            // setGroups above has taken this same list.
            for (int i = 0; i < groups.size(); i++) {
                final ItemGroup group = groups.get(i);
                if (hasNoItems && group != null && group.isVisible()) {
                    hasNoItems = false;
                }

                if (group != null) {
                    // A group that cannot collapse always shows its children.
                    if (group.expanded || !group.collapsible) {
                        // The check skips redundant calls; expanding or collapsing through the
                        // list makes the adapter's onGroupExpanded or onGroupCollapsed write the
                        // flag back into the group.
                        if (!listView.isGroupExpanded(i)) {
                            listView.expandGroup(i);
                        }
                    }
                    else {
                        if (listView.isGroupExpanded(i)) {
                            listView.collapseGroup(i);
                        }
                    }
                }
            }
        }
        // Loading takes priority over having no items, so the empty layer never appears while a
        // load is in progress.
        updateEmptyState(hasNoItems && !loading);
    }

    /**
     * Updates the UI state to support empty state.
     * @param empty Whether the empty state would be shown.
     */
    private void updateEmptyState(boolean empty) {

        // Only a real change of state touches the layers and calls onEmptyShown or onEmptyHidden,
        // so each hook runs once per transition.
        if (emptyShown != empty) {
            emptyShown = empty;
            if (emptyShown) {
                tabContentLayer.setVisibility(View.GONE);
                // The confirmation layer is hidden in both branches; leaving the empty state
                // always returns to the content layer.
                confirmationLayer.setVisibility(View.GONE);
                emptyContainer.setVisibility(View.VISIBLE);
                onEmptyShown(emptyContainer);
            }
            else {
                tabContentLayer.setVisibility(View.VISIBLE);
                confirmationLayer.setVisibility(View.GONE);
                emptyContainer.setVisibility(View.GONE);
                onEmptyHidden(emptyContainer);
            }
            // Panel visibility depends on emptyShown, so it is recomputed right after that flag
            // changes.
            updatePanelButtons();
        }
    }

    /**
     * Computed from the flags, not from emptyShown, so it can return true before the empty layer
     * has been shown, for example before the first updateItems or setLoading call.
     */
    public boolean isEmptyState() {
        return (hasNoItems && !loading);
    }

    /** Triggers when the empty state is updated to shown. */
    protected void onEmptyShown(View emptyContainer) {}

    /** Triggers when the empty state is updated to hidden. */
    protected void onEmptyHidden(View emptyContainer) {}

    /**
     * Subclasses return the list's adapter; it is called once in each onViewCreated.
     */
    protected GroupedListAdapter createAdapter() {
        return null;
    }

    protected void setLoading(boolean loading) {

        // Also re-checks the empty state, since loading suppresses it and ending a load with no
        // items must reveal the empty layer.
        this.loading = loading;
        if (loading) {
            loadingContainer.setVisibility(View.VISIBLE);
        }
        else {
            loadingContainer.setVisibility(View.GONE);
        }
        updateEmptyState(hasNoItems && !this.loading);
        // Called here as well because updateEmptyState refreshes the panel only when the empty
        // state changes, while loading alone also changes it.
        updatePanelButtons();
    }

    private void updatePanelButtons() {
        // Loading keeps the panel visible even with no items; the empty state uses INVISIBLE
        // rather than GONE so the panel still takes its space in the layout.
        if (loading) {
            panelButtonContainer.setVisibility(View.VISIBLE);
        }
        else if (emptyShown) {
            panelButtonContainer.setVisibility(View.INVISIBLE);
        }
        else { // show all panel buttons
            panelButtonContainer.setVisibility(View.VISIBLE);
        }
    }

    protected void setLoadingTip(String tip) {
        loadingTip.setText(tip);
    }

    public void setSortByVisibility(int visibility) {
        sortByContainer.setVisibility(visibility);
    }

    public void setSortSpinnerVisibility(int visibility) {
        // The spinner can be absent from the layout, so a null spinner makes this a no-op.
        if (sortSpinner != null) {
            sortSpinner.setVisibility(visibility);
        }
    }

    /**
     * Sets the spinner on the panel for sort action
     * @param options The string resource IDs representing the sort options
     * @param defaultOptionIndex The default option
     * @param listener The listener which accepts changes of sort action
     */
    public void setSortOptions(int[] options, int defaultOptionIndex,
            AdapterView.OnItemSelectedListener listener) {
        // An activity is needed for the string lookups and the ArrayAdapter; without one, or
        // without a spinner, nothing changes.
        if (getActivity() == null || sortSpinner == null) {
            return;
        }
        // A null options array hides the spinner and keeps its previous adapter and listener.
        if (options == null) {
            sortSpinner.setVisibility(View.GONE);
            return;
        }
        sortSpinner.setVisibility(View.VISIBLE);
        CharSequence[] labels = new CharSequence[options.length];
        for (int i = 0; i < options.length; i++) {
            // Each entry is a string resource id resolved here, so labels follow the current
            // locale.
            labels[i] = getString(options[i]);
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                getActivity(), R.layout.spinner_light_item, labels);
        adapter.setDropDownViewResource(R.layout.spinner_light_dropdown_item);
        sortSpinner.setAdapter(adapter);
        // With a null listener the options still show but the spinner is disabled and reports no
        // selections.
        if (listener != null) {
            sortSpinner.setOnItemSelectedListener(listener);
            sortSpinner.setEnabled(true);
        }
        else {
            sortSpinner.setOnItemSelectedListener(null);
            sortSpinner.setEnabled(false);
        }
        // An index outside the options, such as 3 with three options, leaves the selection the new
        // adapter gives the spinner.
        if (defaultOptionIndex < options.length && defaultOptionIndex >= 0) {
            sortSpinner.setSelection(defaultOptionIndex);
        }
    }

    /**
     * Sets the primary button on the panel for primary action.
     * @param label Button Label. Hide the panel button if label is empty.
     * @param listener The listener which accepts button click event.
     */
    public void setPrimaryButton(CharSequence label, OnActionClickListener listener) {
        // Stored before the null check, so the listener is kept even when the layout has no
        // primary button.
        this.actionListener = listener;
        if (primaryButton == null) {
            return;
        }
        // An empty or null label hides the whole panel button and leaves the button's text and
        // handler unchanged.
        if (TextUtils.isEmpty(label)) {
            panelButton.setVisibility(View.GONE);
            return;
        }
        primaryButton.setText(label);
        panelButton.setVisibility(View.VISIBLE);
        if (actionListener == null) {
            primaryButton.setOnClickListener(null);
            primaryButton.setEnabled(false);
        }
        else {
            primaryButton.setEnabled(true);
            // The handler reads actionListener when clicked and always passes index 0.
            primaryButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onActionClick(0);
                    }
                }
            });
        }
    }

    /**
     * The listener which receives clicks on the panel's primary action button.
     */
    interface OnActionClickListener {
        /**
         * Receives the index of the clicked action; setPrimaryButton always passes 0.
         */
        void onActionClick(int index);
    }

    /**
     * Formats the size in bytes and appends the appropriate unit.
     * @param context The context.
     * @param size The size in bytes.
     * @return Size formatted with appropriate unit.
     */
    protected static String formatSize(Context context, long size) {

        // Delegates to SizeFormatter with a fixed third argument, so every caller of formatSize
        // gets the same formatting.
        return SizeFormatter.formatSize(context, size, 1);
    }
    
    /**
     * {@inheritDoc}.
     */
    @Override
    public void onClick(View v) {
        // Only the space ring id reacts; any other view sent to this listener is ignored.
        if (v.getId() == R.id.space_progress_ring) {
            final Toast toast = Toast.makeText(getActivity(), R.string.sc_info_tip, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /** Updates text displaying the used storage size. */
    public void setUsedSpace(Context context, long used) {
        // The formatted size fills the argument of the in-use string resource, and the text view
        // is looked up in the content layer on each call.
        String usedText = formatSize(context, used);
        TextView usedSummary = (TextView) tabContentLayer.findViewById(R.id.used_space);
        usedSummary.setText(context.getString(R.string.sc_space_indicator_in_use_size, usedText));
    }

    @Override
    public void onDestroy() {

        // The null checks are needed because onDestroy can run without onViewCreated having run.
        if (progressRing != null) {
            progressRing.setOnClickListener(null);
            progressRing.setProgressColorChooser(null);
        }
        
        if (listView != null) {
            listView.setOnGroupClickListener(null);
            listView.setOnChildClickListener(null);
            listView.setOnItemLongClickListener(null);
            // The cast selects the ExpandableListAdapter overload; a bare null would be ambiguous
            // with setAdapter(ListAdapter).
            listView.setAdapter((ExpandableListAdapter) null);
        }

        // Every cached dialog is dismissed so none outlives the fragment's window, then the cache
        // is emptied.
        for (int i = 0; i < dialogs.size(); i++) {
            dialogs.valueAt(i).dismiss();
        }
        dialogs.clear();

        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
    }

    public void setFragmentName(String name) {

        this.fragmentName = name;
    }

    /**
     * Scan animation listener.
     */
    protected class ScanAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            scanLayer.findViewById(R.id.scan_tip).setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            // The tip is hidden again at the end in case it was shown while the animation ran.
            scanLayer.findViewById(R.id.scan_tip).setVisibility(View.GONE);
            scanLayer.setVisibility(View.GONE);
            tabContentLayer.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * A generic base class which presents an expandable list where each group contains different count of children.
     */
    abstract static class GroupedListAdapter extends BaseExpandableListAdapter implements
            AdapterView.OnItemLongClickListener, ExpandableListView.OnChildClickListener,
            ExpandableListView.OnGroupClickListener {
    
        /**
         * The row layout ids are set by initLayouts from the constructor; an override of it runs
         * before the subclass's own fields are initialized, so it must not read them.
         */
        protected Context context;
        protected int groupLayoutRes;
        protected int childLayoutRes;
        /**
         * The same list the fragment passed to updateItems; the adapter writes expanded flags into
         * its ItemGroup objects.
         */
        private List<ItemGroup> groups;
        
        public GroupedListAdapter(Context context) {
            this.context = context;
            initLayouts();
        }
    
        protected void initLayouts() {
            groupLayoutRes = R.layout.sc_list_group_item;
            childLayoutRes = R.layout.sc_list_child_item;
        }
    
        /**
         * Looks up each row view once when the row is created; views missing from the layout stay
         * null in the holder.
         */
        protected GroupViewHolder createGroupHolder(View view) {
            GroupViewHolder holder = new GroupViewHolder();
            holder.expandIcon = (ImageView) view.findViewById(R.id.expand_icon);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.contentView = view.findViewById(R.id.content);
            holder.iconView = (ImageView) view.findViewById(R.id.icon);
            holder.summary1View = (TextView) view.findViewById(R.id.summary1);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
            holder.progressDoneIcon = (ImageView) view.findViewById(R.id.progress_done);
            holder.summary2View = (TextView) view.findViewById(R.id.summary2);
            holder.arrowIcon = (ImageView) view.findViewById(R.id.arrow_icon);
            return holder;
        }
    
        protected ChildViewHolder createChildHolder(View view) {
            ChildViewHolder holder = new ChildViewHolder();
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.iconView = (ImageView) view.findViewById(R.id.icon);
            holder.summary1View = (TextView) view.findViewById(R.id.summary1);
            holder.summary2View = (TextView) view.findViewById(R.id.summary2);
            return holder;
        }
    
        /**
         * Inflates against the parent for layout params without attaching, as an AdapterView
         * requires, and stores the holder as the tag that getGroupView reads.
         */
        protected View newGroupView(ItemGroup group, ViewGroup parent) {
            View groupView = LayoutInflater.from(context).inflate(groupLayoutRes, parent, false);
            groupView.setTag(createGroupHolder(groupView));
            return groupView;
        }
    
        protected abstract void bindGroupView(ItemGroup group, GroupViewHolder holder,
                boolean isExpanded);
    
        /**
         * Called for every child row; the default ignores the positions and gives each child the
         * same background, and subclasses can override it.
         */
        protected void bindGroupBackground(View convertView, int groupPosition, int childPosition) {
            
            View contentView = convertView.findViewById(R.id.content);
            MenuUtils.setBackgroundResource(contentView, R.drawable.sc_bg_child_list_item);
        }
    
        protected View newChildView(ItemGroup group, int index, ViewGroup parent) {
            View childView = LayoutInflater.from(context).inflate(childLayoutRes, null);
            childView.setTag(createChildHolder(childView));
            return childView;
        }
    
        protected abstract void bindChildView(ItemGroup group, int childPosition, ChildViewHolder holder);
    
        protected boolean onGroupLongClick(View v, int groupPosition, long id) {
            return false;
        }
    
        protected boolean onChildLongClick(View v, int groupPosition, int childPosition, long id) {
            return false;
        }
    
        /**
         * A different list instance invalidates the list's data, while the same instance only
         * signals a change, so resubmitting a mutated list refreshes in place.
         */
        public void setGroups(List<ItemGroup> groups) {
            if (this.groups != groups) {
                this.groups = groups;
                notifyDataSetInvalidated();
            }
            else {
                notifyDataSetChanged();
            }
        }
    
        @Override
        public void onGroupExpanded(int groupPosition) {
            // The bounds check ignores positions past the current groups, which can happen when
            // the group list has shrunk.
            if ((groups != null) && (groupPosition < groups.size())) {
                groups.get(groupPosition).expanded = true;
            }
        }
    
        @Override
        public void onGroupCollapsed(int groupPosition) {
            if ((groups != null) && (groupPosition < groups.size())) {
                groups.get(groupPosition).expanded = false;
            }
        }
    
        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }
    
        @Override
        public boolean hasStableIds() {
            return false;
        }
    
        /**
         * Creates a row if none is recycled, sets its background, hides the content for a null
         * group, a group without data or one whose visible flag is false, then calls
         * bindGroupView. bindGroupView runs in all these cases, so it must handle a null group.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            if (groups == null) {
                return convertView;
            }
            if (convertView == null) {
                convertView = newGroupView(groups.get(groupPosition), parent);
            }
            applyGroupBackground(convertView, groupPosition, isExpanded);
            GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
            ItemGroup group = (ItemGroup) getGroup(groupPosition);
            // This uses the visible field, not isVisible(), so a group with children but visible
            // false hides its row content while updateItems still counts it as visible.
            if (group == null || group.data == null || !group.visible) {
                holder.setContentVisibility(View.GONE);
            }
            else {
                holder.setContentVisibility(View.VISIBLE);
            }
            bindGroupView(groups.get(groupPosition), holder, isExpanded);
            return convertView;
        }
    
        /**
         * Chooses a rounded-entry background from the position. With one group and no footer it is
         * single; otherwise group 0 is first. With three groups, group 1 is mid and group 2 is
         * last only when it is collapsed or has no children and has no footer, else mid.
         */
        public void applyGroupBackground(View convertView, int groupPosition, boolean isExpanded) {
            GroupViewHolder tag = (GroupViewHolder) convertView.getTag();
            if (tag != null && tag.contentView != null) {
                ItemGroup group = (ItemGroup) getGroup(groupPosition);
                if (group == null) {
                    return;
                }
                int groupCount = getGroupCount();
                int bgResId = R.drawable.bg_entry_mid;
                if (groupPosition == 0) {
                    bgResId = (groupCount == 1 && !group.hasFooter)
                            ? R.drawable.tab_bg_entry_single
                            : R.drawable.tab_bg_entry_first;
                }
                else
                    if (groupPosition == groupCount - 1) {
                        bgResId = (!isExpanded || getChildrenCount(groupPosition) == 0)
                                && !group.hasFooter ? R.drawable.bg_entry_last : R.drawable.bg_entry_mid;
                    }
                MenuUtils.setBackgroundResource(tag.contentView, bgResId);
            }
        }
    
        /**
         * Group ids are just positions, which is why hasStableIds returns false.
         */
        @Override
        public long getGroupId(int arg0) {
            return arg0;
        }
    
        @Override
        public int getGroupCount() {
            return groups == null ? 0 : groups.size();
        }
    
        @Override
        public Object getGroup(int groupPosition) {
            return groups == null ? null : groups.get(groupPosition);
        }
    
        /**
         * Returns 0 when there are no groups or the group at this position is null.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            int n = 0;
            if (groups != null) {
                ItemGroup group = groups.get(groupPosition);
                if (group != null) {
                    n = group.getChildCount();
                }
            }
            return n;
        }
    
        /**
         * Returns convertView unchanged when there are no groups; otherwise it creates the row if
         * needed, applies the child background and lets the subclass bind it.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            if (groups != null) {
                ItemGroup group = groups.get(groupPosition);
                if (convertView == null) {
                    convertView = newChildView(group, childPosition, parent);
                }
                bindGroupBackground(convertView, groupPosition, childPosition);
                bindChildView(group, childPosition, (ChildViewHolder) convertView.getTag());
            }
            return convertView;
        }
    
        /**
         * Child ids are positions within the group, not item identities.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
    
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            ItemGroup group = groups.get(groupPosition);
            return group == null ? null : group.getChildAt(childPosition);
        }
    
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }
    
        /**
         * Returning false lets the list do its default handling, so a group click still expands or
         * collapses the group.
         */
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            return false;
        }
    
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                int childPosition, long id) {
            return false;
        }
    
        /**
         * Turns the flat list position into group and child indices, then reads the row type from
         * the id and sends it to the matching hook. Any other type returns false, leaving the long
         * click unhandled.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            long packed = ((ExpandableListView) parent).getExpandableListPosition(position);
            int groupPos = ExpandableListView.getPackedPositionGroup(packed);
            int childPos = ExpandableListView.getPackedPositionChild(packed);
            if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                return onChildLongClick(v, groupPos, childPos, id);
            }
            else
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    return onGroupLongClick(v, groupPos, id);
                }
            return false;
        }
    
        /**
         * References to a group row's views, stored as the row's tag; a field stays null when the
         * layout lacks its id.
         */
        public static class GroupViewHolder {
    
            public ImageView expandIcon;
            public View contentView;
            public TextView nameView;
            public ImageView iconView;
            public TextView summary1View;
            public CheckBox checkBox;
            public ProgressBar progressBar;
            public ImageView progressDoneIcon;
            public TextView summary2View;
            public ImageView arrowIcon;
    
            /**
             * Requires contentView, so the group layout must contain the content id.
             */
            void setContentVisibility(int visibility) {
                contentView.setVisibility(visibility);
            }
    
        }
        
        /**
         * Each setter hides its view for empty text or a null value instead of showing a blank
         * view.
         */
        class ChildViewHolder {
    
            private TextView nameView;
            private ImageView iconView;
            private TextView summary1View;
            private TextView summary2View;
            private CheckBox checkBox;
    
            /**
             * Empty or null text hides the line with GONE so the row closes up around it.
             */
            void setSummary1(String text) {
                if (TextUtils.isEmpty(text)) {
                    summary1View.setVisibility(View.GONE);
                }
                else {
                    summary1View.setVisibility(View.VISIBLE);
                    summary1View.setText(text);
                }
            }
    
            void setSummary2(String text) {
                if (TextUtils.isEmpty(text)) {
                    summary2View.setVisibility(View.GONE);
                }
                else {
                    summary2View.setVisibility(View.VISIBLE);
                    summary2View.setText(text);
                }
            }
    
            void setName(String text) {
                if (TextUtils.isEmpty(text)) {
                    nameView.setVisibility(View.GONE);
                }
                else {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(text);
                }
            }
    
            void setIcon(Drawable icon) {
                if (icon == null) {
                    iconView.setVisibility(View.GONE);
                }
                else {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageDrawable(icon);
                }
            }
    
            /**
             * The old listener is detached before setChecked so setting a recycled row's state
             * does not fire the previous row's listener; a null selected hides the box.
             */
            void setChecked(Boolean selected, CompoundButton.OnCheckedChangeListener listener) {
                if (selected == null) {
                    checkBox.setVisibility(View.GONE);
                }
                else {
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setOnCheckedChangeListener(null); // Detach listener temporarily
                    checkBox.setChecked(selected.booleanValue());
                }
                // Without a listener the box is not clickable and only shows state.
                if (listener != null) {
                    checkBox.setClickable(true);
                    checkBox.setOnCheckedChangeListener(listener);
                }
                else {
                    checkBox.setClickable(false);
                }
            }
    
        }
            
    }
    
    /**
     * An abstract data holder which aggregated by {@link GroupedListAdapter} to support
     * presentation to an expandable listview.
     */
    static class ItemGroup {
    
        public Object data; // data object to be shown by parent class.
        /**
         * Child items of the group in display order; the adapter reads them by index.
         */
        public List<Object> children = new ArrayList<Object>();
        /**
         * Written by the adapter on expand and collapse, and read by updateItems to restore that
         * state when groups are submitted again.
         */
        public boolean expanded;
        public boolean visible = true;
        /**
         * When set, the group never gets the single or last background, since a footer follows it.
         */
        public boolean hasFooter;
        /** Whether the group lists its children (files) instead of standing as one item. */
        public boolean expandable;
        public boolean selectable;
        /**
         * When false, updateItems always expands the group whatever expanded says.
         */
        public boolean collapsible = true;
    
        /**
         * A group with children counts as visible even when visible is false; for example, visible
         * false with two children returns true.
         */
        public boolean isVisible() {
            return visible || getChildCount() > 0;
        }
    
        /**
         * The adds do nothing when the children list has been set to null.
         */
        public void addAllChildren(List<Object> children) {
            if (this.children != null) {
                this.children.addAll(children);
            }
        }
    
        public void addChild(Object o) {
            if (children != null) {
                children.add(o);
            }
        }
    
        public int getChildCount() {
            return children != null ? children.size() : 0;
        }
    
        /**
         * An index out of range throws, as List.get does; a null children list returns null.
         */
        public Object getChildAt(int index) {
            return children != null ? children.get(index) : null;
        }
    }
}
