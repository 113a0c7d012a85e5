/*
 * Shows the image-cleaning tab: one category each for similar photos and blurry photos, one per
 * installed app package that PathExclusionRules supports, and one for trash. setupViews fixes the
 * category keys, and onViewCreated prepares the space indicator, reads free space once and sends a
 * screen-view event. Each onResume cancels any running ScanTask and starts a new one. The task
 * reads counts and a total size from ImageHashDao on a worker thread, then on the UI thread writes
 * each count into the matching CategoryGroup, refreshes the adapter and shows the size. The coach
 * dialog relies on a stored flag that shouldShowCoachDialog reads and onCoachDialogShown clears.
 */
package com.zenrivio.sc.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenrivio.app.BaseApplication;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.cleaner.image.ImageHashDao;
import com.zenrivio.cleaner.image.ImageInfo;
import com.zenrivio.cleaner.image.appscan.PathExclusionRules;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.resources.storage.R;
import com.zenrivio.sc.storage.StorageSettings;
import com.zenrivio.sc.utils.StorageHelper;
import com.zenrivio.sc.widget.ProgressRing;
import com.zenrivio.widget.VerTabCoachLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SCImageCleanerFragment extends SCFileScanBaseFragment {
    private static final String TAG = "SCImageCleanerFragment";
    /**
     * The scan currently in flight. It is replaced on every refresh and cancelled in onDestroy, so
     * at most one task started here is left uncancelled.
     */
    private ScanTask scanTask;
    /**
     * Usable bytes, read once in onViewCreated and not re-read on resume. It is passed with
     * totalSize to updateScanProgress after each scan.
     */
    private long freeSpace = 0;
    /**
     * Written by ScanTask.doInBackground on the worker thread and read on the UI thread in
     * onPostExecute and setUsedSpace. It stays 0 until the first scan finishes.
     */
    private long totalSize = 0;
    @Override
    protected void setupViews() {
        // The two fixed photo categories go first, the supported app packages next, and
        // "ext.trashcan" last. onPostExecute removes these three literal keys to find the package
        // keys, so they must match the keys used there.
        mCategoryKeys.add("ext.similarphoto");
        mCategoryKeys.add("ext.blurryphoto");
        PackageManager pm = getActivity().getPackageManager();
        // Flag 0 asks for the plain application list with no extra metadata.
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "installedApps is:" + installedApps);
        }
        // A null or empty list just leaves the tab with no per-app categories.
        if (installedApps != null && installedApps.size() > 0) {
            for (ApplicationInfo appInfo : installedApps) {
                final String appId = appInfo.packageName;
                // Only packages that PathExclusionRules reports as supported get a category; other
                // installed apps are skipped.
                if(PathExclusionRules.getInstance().isSupportedPackage(appId))
                {
                    mCategoryKeys.add(appId);
                }
            }
        }
        mCategoryKeys.add("ext.trashcan");
        tabName = getString(R.string.sc_space_indicator_tab_name_images);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ProgressRing ring = (ProgressRing) spaceIndicatorContainer.findViewById(R.id.space_progress_ring);
        ring.setLogoImage(R.drawable.sc_group_junk);
        TextView usedSpace = (TextView) spaceIndicatorContainer.findViewById(R.id.used_space);
        // The used-size label stays hidden until a scan reports a size above zero through
        // showSelectedSize.
        usedSpace.setVisibility(View.INVISIBLE);
        freeSpace = StorageHelper.getStorageInfo(this.getContext()).usableBytes;
        hideActionPanel(view);
        showScanningProgress();
        Activity activity = this.getActivity();
        if (activity != null) {
            // This screen may be started by notification panel.
            boolean fromNotification = false;
            Intent intent = activity.getIntent();
            if (intent != null) {
                // A missing extra counts as false, so a normal launch reports the main screen
                // name.
                fromNotification = intent.getBooleanExtra("extra_notification", false);
            }
            String screenName;
            if (fromNotification) {
                Resources res = getResources();
                screenName = res.getString(com.zenrivio.resources.common.R.string.ga_trigger_sticky_notification);
            } else {
                screenName = getResources().getString(com.zenrivio.resources.common.R.string.ga_screen_main);
            }
            Context context = activity.getApplicationContext();
            AnalyticsEvents.sendScreenViewEvent(context, 24, screenName, null);
        }
    }

    private void hideActionPanel(View view) {
        View actionContainer = view.findViewById(R.id.panel_button_container);
        if (actionContainer != null) {
            actionContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "onResume() is called");
        }
        // The scan restarts on every resume, so counts and size are read from the database again
        // each time the user returns.
        refreshFragment();
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the worker. A cancelled AsyncTask runs onCancelled instead of
        // onPostExecute, so no views are touched after destroy.
        if (scanTask != null && !scanTask.isCancelled()) {
            scanTask.cancel(true);
        }
        super.onDestroy();
    }

    private void refreshFragment() {
        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "refreshFragment() is called,current time is:" + System.currentTimeMillis());
        }
        // The older task is cancelled first, so only the newest task delivers results to the UI.
        if (scanTask != null && !scanTask.isCancelled()) {
            scanTask.cancel(true);
        }
        scanTask = new ScanTask();
        // The parameters are unused; doInBackground ignores its arguments.
        scanTask.execute(null, null, null);
    }

    @Override
    public void setUsedSpace(Context context, long incomingSize) {
        // The caller's size is ignored and totalSize from the last scan is passed up instead, so
        // the base class always shows the scanned image total (0 before any scan).
        super.setUsedSpace(context, totalSize);
    }
    private void showSelectedSize(long incomingSize)
    {
        // Returns early when the indicator is missing or not VISIBLE (INVISIBLE or GONE), so a
        // hidden indicator keeps its old text.
        if (spaceIndicatorContainer == null||spaceIndicatorContainer.getVisibility()!=View.VISIBLE)
            return;
        ProgressRing ring = (ProgressRing) spaceIndicatorContainer.findViewById(R.id.space_progress_ring);
        TextView usedSpace = (TextView) spaceIndicatorContainer.findViewById(R.id.used_space);
        TextView freeUpSpaceSummary = (TextView) spaceIndicatorContainer.findViewById(R.id.free_up_space_summary);

        if (freeUpSpaceSummary != null) {
            freeUpSpaceSummary.setText(getContext().getString(R.string.sc_image_clean_scanned));
        }

        // A total of 0, for example an empty image database, hides the label instead of showing a
        // zero size.
        if (incomingSize <= 0) {
            usedSpace.setVisibility(View.INVISIBLE);
        } else {
            usedSpace.setVisibility(View.VISIBLE);
            String desc = formatSize(getActivity(), incomingSize);
            usedSpace.setText(getString(R.string.sc_space_indicator_in_use_size, desc));
        }
    }
    @Override
    protected void showFreedSummary(long incomingSize) {

        // Same label logic as showSelectedSize, but with no check on the container's visibility.
        // It also uses the inherited freeUpSpaceSummary field and allows multi-line text.
        freeUpSpaceSummary.setSingleLine(false);
        freeUpSpaceSummary.setText(getContext().getString(R.string.sc_image_clean_scanned));

        TextView usedSpace = (TextView) spaceIndicatorContainer.findViewById(R.id.used_space);

        if (incomingSize <= 0) {
            usedSpace.setVisibility(View.INVISIBLE);
        } else {
            usedSpace.setVisibility(View.VISIBLE);
            String desc = formatSize(getActivity(), incomingSize);

            usedSpace.setText(getString(R.string.sc_space_indicator_in_use_size, desc));
        }
    }

    @Override
    protected boolean shouldShowCoachDialog() {
        return StorageSettings.isImageCoachMarkFirstShow(BaseApplication.getInstance());
    }

    @Override
    protected void onCoachDialogShown() {
        StorageSettings.setImageCoachMarkFirstShow(BaseApplication.getInstance(), false);
    }

    @Override
    public Dialog createCoachDialog(Activity activity) {
        List<VerTabCoachLayout.TabItem> tabs = createCoachTabs();
        if(tabs != null && tabs.size() > 0) {
            // A dialog is built only when there is at least one tab; otherwise null is returned.
            final Dialog coachDialog = new Dialog(activity, R.style.CoachMarkDialogStyle);
            Window window = coachDialog.getWindow();
            // Alpha 128 out of 255 gives a black backdrop at about half opacity.
            ColorDrawable drawable = new ColorDrawable(Color.argb(128, 0, 0, 0));
            window.setBackgroundDrawable(drawable);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View layout = inflater.inflate(R.layout.storage_coach_mark_layout, null);
            VerTabCoachLayout verTabCoachLayout = (VerTabCoachLayout) layout.findViewById(R.id.ver_tab_coach_layout);
            verTabCoachLayout.setCloseOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close button dismisses the dialog only while it is still showing, so a
                    // second tap does nothing.
                    if (coachDialog != null && coachDialog.isShowing()) {
                        coachDialog.dismiss();
                    }
                }
            });

            verTabCoachLayout.setData(tabs);
            Context context = BaseApplication.getInstance();

            coachDialog.setContentView(layout);
            // Back dismisses the dialog, but a tap outside it does not.
            coachDialog.setCancelable(true);
            coachDialog.setCanceledOnTouchOutside(false);

            String screenName = getString(R.string.ga_screen_storage_photos);
            // The screen-view event is sent when the dialog is built, not when it is displayed.
            AnalyticsEvents.sendScreenViewEvent(context, 29, screenName, null);
            return coachDialog;
        } else {
            return null;
        }

    }

    /**
     * Builds three tabs in fixed order: similar, blurry, then restore. Each tab has a normal icon,
     * a selected icon, a title and a description.
     */
    protected List<VerTabCoachLayout.TabItem> createCoachTabs() {
        List<VerTabCoachLayout.TabItem> list = new ArrayList<VerTabCoachLayout.TabItem>();
        Resources res = getResources();

        VerTabCoachLayout.TabItem similar = new VerTabCoachLayout.TabItem();
        similar.setIconRes(R.drawable.storage_coach_mark_images_def);
        similar.setSelectedIconRes(R.drawable.storage_coach_mark_images_select);
        similar.setTitle(res.getString(R.string.storage_coach_mark_similar_title));
        similar.setDesc(res.getString(R.string.storage_coach_mark_similar_desc));
        list.add(similar);

        VerTabCoachLayout.TabItem blurry = new VerTabCoachLayout.TabItem();
        blurry.setIconRes(R.drawable.storage_coach_mark_similar_def);
        blurry.setSelectedIconRes(R.drawable.storage_coach_mark_similar_select);
        blurry.setTitle(res.getString(R.string.storage_coach_mark_blurry_title));
        blurry.setDesc(res.getString(R.string.storage_coach_mark_blurry_desc));
        list.add(blurry);

        VerTabCoachLayout.TabItem restore = new VerTabCoachLayout.TabItem();
        restore.setIconRes(R.drawable.storage_coach_mark_recovery_def);
        restore.setSelectedIconRes(R.drawable.storage_coach_mark_recovery_select);
        restore.setTitle(res.getString(R.string.storage_coach_mark_restore_title));
        restore.setDesc(res.getString(R.string.storage_coach_mark_restore_desc));
        list.add(restore);

        return list;
    }

    /**
     * The three counts are task fields written in doInBackground and read in onPostExecute.
     * AsyncTask runs those two methods one after the other, so the UI thread sees the values the
     * worker set.
     */
    private class ScanTask extends AsyncTask<Void, Void, Object> {
        private int similarCount = 0;
        private int blurryCount = 0;
        private int trashCount = 0;
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            DebugLog.debug(TAG, "onPreExecute");
        }

        @Override
        protected Object doInBackground(Void[] objects) {
            DebugLog.debug(TAG, "doInBackground,current time is:" + System.currentTimeMillis());
            long startTime;
            long costTime;
            startTime = System.currentTimeMillis();
            long allStartTime = System.currentTimeMillis();
            ImageHashDao imageDao = new ImageHashDao(BaseApplication.getInstance());
            int photoNum = 0;
            // Each map entry is one duplicate group keyed by an ImageInfo. Only groups with two or
            // more members are counted, and their sizes are summed; for example, groups of size 3,
            // 1 and 2 give 3 + 2 = 5.
            Map<ImageInfo, List<ImageInfo>> dupMap = imageDao.getDuplicateGroups();
            for(Map.Entry<ImageInfo, List<ImageInfo>> entry:dupMap.entrySet()){
                if(entry.getValue().size()>=2) {
                    ImageInfo parentInfo = entry.getKey();
                    List<ImageInfo> list = entry.getValue();//物理相似子项
                    if (list != null) {
                         photoNum += list.size();
                    }
                }
            }
            similarCount = photoNum;
            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                costTime = System.currentTimeMillis() - startTime;
                DebugLog.debug(TAG, "similar photoNum is:" + similarCount
                        + ",cost time is:" + costTime);
            }
            startTime = System.currentTimeMillis();
            // Each query below is timed on its own, and the timing is logged only when debug
            // logging is on.
            blurryCount = imageDao.countBlurryPhotos();
            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                costTime = System.currentTimeMillis() - startTime;
                DebugLog.debug(TAG, "blurNum is:" + blurryCount
                        + ",cost time is:" + costTime);
            }
            startTime = System.currentTimeMillis();
            // The count of rows in state 3 becomes the trash category count.
            trashCount = imageDao.countByState(3);
            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                costTime = System.currentTimeMillis() - startTime;
                DebugLog.debug(TAG, "trash photoNum is:" + trashCount
                        + ",cost time is:" + costTime);
            }
            startTime = System.currentTimeMillis();
            // Per-category photo counts keyed by string. onPostExecute looks them up by package
            // id.
            Map<String, Integer> appPhotoNumMap = imageDao.countByCategory();
            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                costTime = System.currentTimeMillis() - startTime;
                DebugLog.debug(TAG, "appPhotoNumMap is:"
                        + appPhotoNumMap + ",cost time is:" + costTime);
            }
            startTime = System.currentTimeMillis();
            // Assigns the outer field directly rather than returning it, so onPostExecute and
            // setUsedSpace both read it from the fragment.
            totalSize = imageDao.getTotalSize();
            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                costTime = System.currentTimeMillis() - startTime;
                DebugLog.debug(TAG, "query total size cost time is:" + costTime
                        + ",total cost time is:" + (System.currentTimeMillis() - allStartTime));
            }
            // Only the per-category map travels as the task result; onPostExecute type-checks it
            // before use.
            return appPhotoNumMap;
        }


        @Override
        protected void onPostExecute(Object result) {
            DebugLog.debug(TAG, "onPostExecute,current time is:" + System.currentTimeMillis());
            // The ring shows the scanned image total against the free space read at view creation.
            updateScanProgress(totalSize, freeSpace);
            SCPageItemFragment.ItemGroup bannerGroup = findGroup("ext.similarphoto");
            // A missing group, or one whose data is not a CategoryGroup, is skipped without error.
            if (bannerGroup != null && bannerGroup.data != null && (bannerGroup.data instanceof CategoryGroup)) {
                CategoryGroup categoryGroup = (CategoryGroup)bannerGroup.data;
                categoryGroup.itemCount = similarCount;
            }
            bannerGroup = findGroup("ext.blurryphoto");
            if (bannerGroup != null && bannerGroup.data != null && (bannerGroup.data instanceof CategoryGroup)) {
                CategoryGroup categoryGroup = (CategoryGroup)bannerGroup.data;
                categoryGroup.itemCount = blurryCount;
            }
            bannerGroup = findGroup("ext.trashcan");
            if (bannerGroup != null && bannerGroup.data != null && (bannerGroup.data instanceof CategoryGroup)) {
                CategoryGroup categoryGroup = (CategoryGroup)bannerGroup.data;
                categoryGroup.itemCount = trashCount;
            }
            // instanceof is already false for null, so a null result skips the per-app counts.
            if(result!=null&&result instanceof Map) {
                Map<String, Integer> appPhotoNumMap = (Map) result;
                // Works on a copy so that removing the fixed keys leaves mCategoryKeys intact. What
                // remains are the supported app package ids.
                List<String> keys = new ArrayList<>(mCategoryKeys);
                keys.remove("ext.similarphoto");
                keys.remove("ext.blurryphoto");
                keys.remove("ext.trashcan");
                int size = keys.size();
                for (int i = 0; i < size; i++) {
                    String key = keys.get(i);
                    bannerGroup = findGroup(key);
                    if (bannerGroup != null && bannerGroup.data != null && (bannerGroup.data instanceof CategoryGroup)) {
                        CategoryGroup categoryGroup = (CategoryGroup) bannerGroup.data;
                        Integer picNum = appPhotoNumMap.get(key);
                        // A package with no entry in the map shows 0 instead of keeping its
                        // previous count.
                        categoryGroup.itemCount = picNum == null ? 0 : picNum;
                    }
                }
            }
            // The adapter is notified once, after all counts are written, so the list redraws with
            // a consistent set.
            adapter.notifyDataSetChanged();
            showSelectedSize(totalSize);
        }

        ScanTask() {
        }

    }

}
