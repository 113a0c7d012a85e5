/*
 * Runs the user-data storage tab, which adds the big-file categories to the base fragment's scan
 * and sends cleaning through a confirmation dialog when the big-file group is selected. While the
 * base fragment shows its empty panel, an EmptyLayerObserver listens to the storage file info and
 * rewrites the empty tip on each change, until the panel is hidden. The confirmation dialog puts
 * all groups into one FileDeleteAdapter list and lets the user uncheck rows. It then removes the
 * unchecked entries from the caller's group lists before startCleanTask runs. A coach dialog is
 * shown once, guarded by a stored first-show flag that is cleared after it is displayed.
 */
package com.zenrivio.sc.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.app.BaseApplication;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.cleaner.storage.StorageStats;
import com.zenrivio.cleaner.storage.StorageStats.FileEntry;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.resources.storage.R;
import com.zenrivio.storageclean.SCManager;
import com.zenrivio.storageclean.WhiteList;
import com.zenrivio.sc.fileinfo.AllFilesInfoService;
import com.zenrivio.sc.fileinfo.AppFileInfoService;
import com.zenrivio.sc.storage.StorageSettings;
import com.zenrivio.sc.utils.StorageHelper;
import com.zenrivio.sc.widget.ProgressRing;
import com.zenrivio.widget.VerTabCoachLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SCUserDataFragment extends SCFileScanBaseFragment {

    private static final String TAG = "SCUserDataFragment";
    /**
     * Set only between onEmptyShown and onEmptyHidden; a second onEmptyShown while it is set
     * creates no new observer.
     */
    private EmptyLayerObserver emptyLayer;

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        // Assigned after super.onInitialize, so this value replaces anything the base class set
        // there.
        serviceName = "jfs";
    }

    @Override
    public void setupViews() {
        // Appends every big-file type key to the base class's category keys, then sets the tab
        // title.
        for (String key : StorageHelper.BIG_FILE_TYPES) {
            mCategoryKeys.add(key);
        }

        tabName = getString(R.string.sc_space_indicator_tab_name_user_data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "Fragment.onCreate() is called");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() is the root passed in as view, since the fragment's view is in place once
        // onViewCreated runs.
        final ProgressRing spaceRing = (ProgressRing) getView().findViewById(R.id.space_progress_ring);
        spaceRing.setLogoImage(R.drawable.sc_group_junk);

        // Reports this screen with numeric code 16 and no extra labels each time the view is
        // created.
        AnalyticsEvents.sendScreenViewEvent(getContext(), 16, null, null);
    }

    @Override
    protected void onEmptyHidden(View emptyPanel) {
        // Unsubscribes before dropping the reference, so no more update() callbacks redraw this
        // panel; a later onEmptyShown builds a fresh observer.
        if (emptyLayer != null) {
            emptyLayer.stopObserving();
            emptyLayer = null;
        }
    }

    @Override
    protected void onEmptyShown(View emptyPanel) {
        super.onEmptyShown(emptyPanel);
        Activity activity = getActivity();
        // Skipped when detached or when an observer already exists, so repeated show calls keep a
        // single subscription.
        if (activity != null && emptyLayer == null) {
            emptyLayer = new EmptyLayerObserver(activity, emptyPanel);
            DebugLog.debug("Storage_report", "Junk file update empty layer in onShowEmptyPanel()!");
            emptyLayer.startObserving();
        }
    }

    /**
     * Ties the empty panel's tip to the storage manager's file info; the observing flag blocks
     * double registration and late redraws.
     */
    private class EmptyLayerObserver implements Observer {

        private Context context;
        private View view;
        private boolean observing;
        private AllFilesInfoService bigFileInfo;
        private AppFileInfoService fileInfoService;

        private EmptyLayerObserver(Context ctx, View v) {
            context = ctx;
            view = v;
        }

        /**
         * Only the first call registers, and it draws the tip at once so the panel has text before
         * any change arrives.
         */
        private void startObserving() {
            if (!observing) {
                observing = true;
                SCManager.getInstance(context).getStorage().getFileInfo().addObserver(this);
                DebugLog.debug("Storage_report", "big file update empty layer in start()!");
                showEmptyTip(view);
            }
        }

        /**
         * Clears observing first, so a runnable already posted by update() finds it false and
         * skips the redraw.
         */
        private void stopObserving() {
            if (observing) {
                observing = false;
                SCManager.getInstance(context).getStorage().getFileInfo().deleteObserver(this);
                if (bigFileInfo != null) {
                    bigFileInfo.deleteObserver(this);
                    bigFileInfo = null;
                }
                if (fileInfoService != null) {
                    fileInfoService.deleteObserver(this);
                    fileInfoService = null;
                }
            }
        }

        /**
         * The view work is not done inline: it is posted through TaskRunner, and observing is
         * checked when the runnable runs, which covers a stop that happens after posting.
         */
        @Override
        public void update(Observable observable, Object o) {
            DebugLog.debug("Storage_report", "big file update empty layer in update()!");

            TaskRunner.post(new Runnable() {
                @Override
                public void run() {
                    if (observing) {
                        showEmptyTip(view);
                    }
                }
            });
        }

        private void showEmptyTip(View view) {
            // getString needs the fragment attached to an activity. The tip is left untouched
            // after detach or while emptyContainer is null.
            if (getActivity() != null && emptyContainer != null) {
                TextView summary = (TextView) view.findViewById(R.id.empty_tip);
                summary.setText(getString(R.string.sc_files_empty));
            }
        }
    }

    @Override
    protected void cleanFiles(Map<String, List<FileEntry>> fileGroups) {
        // Only a selection that includes the "ext.bigfile" group opens the confirmation dialog,
        // which lists the files of every group in the map; any other selection is cleaned at once
        // without confirmation.
        if (fileGroups.keySet().contains("ext.bigfile")) {
            new ConfirmDeleteDialog(getActivity(), fileGroups).show();
        } else {
            startCleanTask(fileGroups);
        }
    }

    /**
     * Backs the confirmation list with one FileItem per file. Rows that match the whitelist carry
     * a package, app label and description and are sorted to the top.
     */
    private static class FileDeleteAdapter extends BaseAdapter {

        /**
         * Row state for one file; selected starts true in the adapter constructor and changes only
         * through setChecked.
         */
        private static class FileItem {
            /**
             * package name, might be null
             */
            String packageName;
            /**
             * Name of app, might be null if package name is null or the label
             * intrinsic to the application can't be found...
             */
            CharSequence appLabel;
            String filePath;
            String fileName;
            String description;
            boolean selected;
            FileEntry fileEntry;
        }

        private static class ItemComparator implements Comparator {
            @Override
            public int compare(Object object1, Object object2) {
                final FileItem entry1 = (FileItem) object1;
                final FileItem entry2 = (FileItem) object2;

                return compareItems(entry1, entry2);
            }

            /**
             * Orders only by whether a description exists: described items come before undescribed
             * ones, and all other pairs compare equal. Since Collections.sort is stable, [A(no
             * desc), B(desc), C(no desc)] becomes [B, A, C], and order within each group is kept.
             */
            @SuppressWarnings("all")
            public int compareItems(FileItem entry1, FileItem entry2) {
                if (entry1.description == null) {
                    if (entry2.description == null)
                        return 0;
                    else
                        return 1;
                }
                if (entry2.description != null)
                    return 0;
                return -1;
            }
        }

        private View.OnClickListener itemClickListener;
        private CompoundButton.OnCheckedChangeListener checkListener;

        private Context context;
        private WhiteList infoProvider;

        /**
         * Filled and sorted once in the constructor; rows are only flagged later, never added,
         * removed or moved, so positions stay valid.
         */
        private List<FileItem> items;

        private FileDeleteAdapter(Context context, List<FileEntry> fileList) {
            this.context = context;
            // Queried once per file below; when it is null or empty, no row gets a package, label
            // or description.
            this.infoProvider = SCManager.getInstance(context).getWhiteList();

            items = new ArrayList<FileItem>();

            PackageManager packageManager = this.context.getPackageManager();

            for (FileEntry src : fileList) {
                FileItem item = new FileItem();
                item.fileEntry = src;
                item.filePath = src.path;
                item.fileName = new File(src.path).getName();
                // Every row starts checked, so confirming without changes cleans every listed
                // file.
                item.selected = true;
                if (infoProvider != null && infoProvider.size() > 0) {
                    // A match is read as an array whose index 0 is the package name and index 3
                    // the description; no match leaves both null, and the row then shows the file
                    // location.
                    Object[] fileInfo = infoProvider.findMatch(src.path);
                    if (fileInfo != null) {
                        String packageName = (String) fileInfo[0];
                        String description = (String) fileInfo[3];
                        item.packageName = packageName;
                        item.appLabel = loadAppLabel(packageManager, packageName);
                        item.description = description;
                    }
                }
                items.add(item);
            }
            // Sorting happens once, here, so the positions used later as checkbox tags refer to
            // this sorted order.
            Collections.sort(items, new ItemComparator());
        }

        /**
         * @return null if application not exists
         */
        private Drawable loadAppIcon(PackageManager packageManager, String packageName) {
            // A package that is not installed makes getPackageInfo throw; that and any other
            // exception is logged and falls through to null, as does a null package manager.
            try {
                PackageInfo info = null;
                if (packageManager != null) {
                    info = packageManager.getPackageInfo(packageName, 0);
                }

                if (info != null) {
                    return info.applicationInfo.loadIcon(packageManager);
                }
            } catch (Exception e) {
                DebugLog.debugThrowable(TAG, "Failed to load package icon:" + packageName, e);
            }
            return null;
        }

        /**
         * Same lookup as loadAppIcon but returns the app label; it yields null for a missing
         * package, a null manager or any exception, and that null is stored as the row's appLabel.
         */
        private CharSequence loadAppLabel(PackageManager packageManager, String packageName) {
            try {
                PackageInfo info = null;
                if (packageManager != null) {
                    info = packageManager.getPackageInfo(packageName, 0);
                }
                if (info != null) {
                    return info.applicationInfo.loadLabel(packageManager);
                }
            } catch (Exception e) {
                DebugLog.debugThrowable(TAG, "Failed to load package name:" + packageName, e);
            }
            return null;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        public FileItem getEntry(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids; they stay stable because the list is never reordered after
            // construction.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileItem entry = getEntry(position);
            ImageView icon;
            View view = convertView;
            // Listeners are attached only when a row is inflated, and recycled rows keep them, so
            // setItemClickListener and setCheckListener must be called before the list first
            // renders.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.sc_file_batch_delete_item, null,
                        false);
                view.setOnClickListener(itemClickListener);
                CheckBox check = (CheckBox) view.findViewById(R.id.check);
                check.setOnCheckedChangeListener(checkListener);
            }

            ((TextView) view.findViewById(R.id.file_name)).setText(entry.fileName);
            icon = (ImageView) view.findViewById(R.id.app_icon);
            PackageManager packageManager = context.getPackageManager();
            // The icon is looked up again on every bind; a null from loadAppIcon clears the image
            // instead of falling back to the generic file icon.
            if (entry.packageName != null) {
                icon.setImageDrawable(loadAppIcon(packageManager, entry.packageName));
            } else {
                icon.setImageResource(R.drawable.sc_icon_file);
            }

            TextView desc1 = (TextView) view.findViewById(R.id.desc1);
            TextView desc2 = (TextView) view.findViewById(R.id.desc2);

            // A non-empty description marks a whitelisted file: the first line names the owning
            // app and the warning line is shown. Otherwise only the path appears, and the warning
            // line is set to GONE, which recycled rows need reset explicitly.
            if (entry.description != null && entry.description.length() > 0) {
                desc1.setText(Html.fromHtml(context.getString(
                        R.string.sc_file_delete_dialog_package_tip, entry.appLabel)));
                desc2.setText(context.getString(R.string.sc_file_delete_warn_message));
                desc2.setVisibility(View.VISIBLE);
            } else {
                desc1.setText(context
                        .getString(R.string.sc_file_details_dialog_file_location, entry.filePath));
                desc2.setText(null);
                desc2.setVisibility(View.GONE);
            }

            CheckBox check = (CheckBox) view.findViewById(R.id.check);
            // The tag must be set before setChecked. On a recycled row, setChecked fires the check
            // listener, which reads the tag as the position; setting the tag afterwards would
            // write this row's state into the row the view showed before.
            check.setTag(position);
            check.setChecked(entry.selected);

            return view;
        }

        /**
         * Matches a group entry against selected rows by path and size together, so an entry whose
         * size differs counts as unchecked. Each call scans every row.
         */
        public boolean containsChecked(FileEntry entry) {
            for (FileItem item : items) {
                if (!item.selected)
                    continue;
                if (TextUtils.equals(item.fileEntry.path, entry.path)
                        && item.fileEntry.size == entry.size)
                    return true;
            }
            return false;
        }

        public void setChecked(int position, boolean value) {
            synchronized (items) {
                // Out-of-range positions are ignored instead of throwing.
                if (position >= 0 && position < items.size())
                    items.get(position).selected = value;
            }
        }

        /**
         * Drives the delete button's enabled state: returns false once every row is unchecked.
         */
        @SuppressWarnings("all")
        public boolean hasChecked() {
            synchronized (items) {
                for (FileItem item : items) {
                    if (item.selected)
                        return true;
                }
            }
            return false;
        }

        public void setItemClickListener(View.OnClickListener listener) {
            itemClickListener = listener;
        }

        public void setCheckListener(CompoundButton.OnCheckedChangeListener listener) {
            checkListener = listener;
        }
    }

    /**
     * Lists every file of every group in one checkable list. Delete cuts the caller's group lists
     * down, in place, to the checked files and then starts cleaning.
     */
    private final class ConfirmDeleteDialog extends AlertDialog implements
            DialogInterface.OnKeyListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        private TextView cancelButton;
        private TextView deleteButton;
        private ListView fileList;
        private FileDeleteAdapter adapter;
        private Map<String, List<FileEntry>> groups;

        protected ConfirmDeleteDialog(Context context, Map<String, List<FileEntry>> fileGroups) {
            super(context);

            // Back presses go to onKey, which closes the dialog without cleaning.
            setOnKeyListener(this);

            View customView = LayoutInflater.from(context).inflate(
                    R.layout.sc_file_batch_delete_confirmation, null, false);
            setView(customView);

            fileList = (ListView) customView.findViewById(R.id.lstv_files);
            cancelButton = (TextView) customView.findViewById(R.id.flat_btn_cancel);
            deleteButton = (TextView) customView.findViewById(R.id.flat_btn_delete);
            cancelButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);

            groups = fileGroups;

            // This local list shadows the fileList ListView field, which is why the adapter is set
            // on this.fileList below.
            List<FileEntry> fileList = new ArrayList<FileEntry>();

            // merge all groups into one
            for (List<FileEntry> group : groups.values()) {
                // Groups are appended in the map's iteration order; the adapter then re-sorts by
                // description, so group boundaries are not kept.
                fileList.addAll(group);
            }

            adapter = new FileDeleteAdapter(getContext(), fileList);
            adapter.setItemClickListener(this);
            adapter.setCheckListener(this);
            this.fileList.setAdapter(adapter);
        }

        @Override
        public void onClick(View v) {
            // A row click toggles the checkbox, which fires onCheckedChanged, so the adapter state
            // and delete button update the same way as for a direct checkbox tap.
            if (v.getId() == R.id.file_list_item) {
                CheckBox check = (CheckBox) v.findViewById(R.id.check);
                check.toggle();
            } else if (v.getId() == R.id.flat_btn_cancel) {
                dismiss();
            } else if (v.getId() == R.id.flat_btn_delete) {
                // Removes unchecked entries from the caller's own lists through the iterator, so
                // the map passed to startCleanTask holds only checked files. For example, group
                // [a, b] with b unchecked becomes [a], and a group with nothing checked stays as
                // an empty list.
                for (Map.Entry<String, List<FileEntry>> entry : groups.entrySet()) {
                    Iterator<StorageStats.FileEntry> iterator = entry.getValue().iterator();
                    while (iterator.hasNext()) {
                        StorageStats.FileEntry fileEntry = iterator.next();
                        if (!adapter.containsChecked(fileEntry))
                            iterator.remove();
                    }
                }

                dismiss();
                startCleanTask(groups);
            }
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Consumes back, so the dialog closes without further handling; other keys return
            // false and keep the default behaviour.
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                dialog.dismiss();
                return true;
            }

            return false;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Object tag = buttonView.getTag();
            // Only rows bound by getView carry an Integer position tag; any other button is
            // ignored.
            if (tag == null || !(tag instanceof Integer))
                return;

            int position = (int) buttonView.getTag();
            adapter.setChecked(position, isChecked);
            // Re-checked on every change: unchecking the last row disables Delete, and checking
            // any row enables it again.
            deleteButton.setEnabled(adapter.hasChecked());
        }
    }

    @Override
    protected boolean shouldShowCoachDialog() {
        // True until onCoachDialogShown clears the stored flag, so the coach dialog is offered
        // only while that flag is set.
        return StorageSettings.isFileCoachMarkFirstShow(BaseApplication.getInstance());
    }

    @Override
    protected void onCoachDialogShown() {
        // Clearing the flag here stops shouldShowCoachDialog from offering the dialog again.
        StorageSettings.setFileCoachMarkFirstShow(BaseApplication.getInstance(), false);
    }

    @Override
    public Dialog createCoachDialog(Activity activity) {
        // Returns null when there is no tab data; the createDeleteDialog in this class supplies
        // two tabs, so a dialog is built.
        Dialog coachDialog = null;
        List<VerTabCoachLayout.TabItem> data = createDeleteDialog();
        if (data != null && data.size() > 0) {
            coachDialog = new Dialog(activity, R.style.CoachMarkDialogStyle);
            // Dims the screen behind the dialog with black at alpha 128 of 255, about half
            // opacity.
            coachDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.argb(128, 0, 0, 0)));
            LayoutInflater inflater = LayoutInflater.from(activity);
            View customView = inflater.inflate(R.layout.storage_coach_mark_layout, null);
            VerTabCoachLayout tabCoachlayout = (VerTabCoachLayout) customView.findViewById(R.id.ver_tab_coach_layout);
            // Copied to a final local so the close listener can reference the dialog.
            final Dialog finalCoachDialog = coachDialog;
            tabCoachlayout.setCloseOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalCoachDialog != null && finalCoachDialog.isShowing()) {
                        finalCoachDialog.dismiss();
                    }
                }
            });
            tabCoachlayout.setData(data);
            coachDialog.setContentView(customView);
            // Back cancels the dialog, but a touch outside it does not.
            coachDialog.setCancelable(true);
            coachDialog.setCanceledOnTouchOutside(false);

            final String screenName = getString(R.string.ga_screen_storage_files);
            final BaseApplication application = BaseApplication.getInstance();
            // The screen view uses code 29 and the files screen name, and is sent when the dialog
            // is built rather than when it is shown.
            AnalyticsEvents.sendScreenViewEvent(application, 29,
                    screenName, null);
        }

        return coachDialog;
    }

    /**
     * Builds the coach tabs in display order, files first and then downloads; each tab gets a
     * default icon, a selected icon, and a title and description from resources.
     */
    protected List<VerTabCoachLayout.TabItem> createDeleteDialog() {
        List<VerTabCoachLayout.TabItem> dataList = new ArrayList<>();
        Resources resources = getResources();
        VerTabCoachLayout.TabItem tabItem = new VerTabCoachLayout.TabItem();
        tabItem.setIconRes(R.drawable.storage_coach_mark_files_def);
        tabItem.setSelectedIconRes(R.drawable.storage_coach_mark_files_select);
        tabItem.setTitle(resources.getString(R.string.storage_coach_mark_file_title));
        tabItem.setDesc(resources.getString(R.string.storage_coach_mark_file_desc));
        dataList.add(tabItem);

        tabItem = new VerTabCoachLayout.TabItem();
        tabItem.setIconRes(R.drawable.storage_coach_mark_downloads_def);
        tabItem.setSelectedIconRes(R.drawable.storage_coach_mark_downloads_select);
        tabItem.setTitle(resources.getString(R.string.storage_coach_mark_download_title));
        tabItem.setDesc(resources.getString(R.string.storage_coach_mark_download_desc));
        dataList.add(tabItem);

        return dataList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "Fragment.onDestroy() is called");
        }
    }
}
