/*
 * Shows the junk-files tab, with one category per StorageHelper.CACHE_TYPES entry and the service
 * name "jfs". When the base class shows the empty view, an EmptyLayerObserver registers with the
 * FileInfoServiceManager and with the "jfs" and "app" services it looks up, and it sets the
 * empty-tip text. Each notification from those sources queues a re-lookup and a fresh tip through
 * TaskRunner. Hiding the empty view detaches every registration and drops the observer. The coach
 * dialog follows the same flag, build and analytics pattern as the image tab, with cache,
 * thumbnail and APK tabs.
 */
package com.zenrivio.sc.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenrivio.app.BaseApplication;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.resources.storage.R;
import com.zenrivio.storageclean.SCManager;
import com.zenrivio.sc.fileinfo.AllFilesInfoService;
import com.zenrivio.sc.fileinfo.AppFileInfoService;
import com.zenrivio.sc.fileinfo.FileInfoServiceManager;
import com.zenrivio.sc.storage.StorageSettings;
import com.zenrivio.sc.utils.StorageHelper;
import com.zenrivio.sc.widget.ProgressRing;
import com.zenrivio.widget.VerTabCoachLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SCJunkFilesFragment extends SCFileScanBaseFragment
{
    /**
     * Non-null only between onEmptyShown and onEmptyHidden. It holds the observer registrations
     * that must be removed when the empty view goes away.
     */
    private EmptyLayerObserver emptyLayer;

    @Override
    protected void onInitialize(Context context)
    {
        super.onInitialize(context);
        // "jfs" is also the service that refreshEmptyTip looks up, so the empty tip follows the
        // same service this tab uses.
        serviceName = "jfs";
    }

    @Override
    protected void setupViews()
    {
        // Category keys follow the order of StorageHelper.CACHE_TYPES.
        for (String c : StorageHelper.CACHE_TYPES)
        {
            mCategoryKeys.add(c);
        }

        tabName = getString(R.string.sc_space_indicator_tab_name_junk_files);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ProgressRing ring = (ProgressRing) spaceIndicatorContainer
                .findViewById(R.id.space_progress_ring);
        ring.setLogoImage(R.drawable.sc_group_junk);

        if (getActivity() != null) {
            AnalyticsEvents.sendScreenViewEvent(getContext(),
                    14, null, null);
        }
    }

    @Override
    protected void onEmptyHidden(View view)
    {
        // Detaching before nulling removes the observer from the manager and both services, so no
        // stale callbacks update a hidden view.
        if (emptyLayer != null)
        {
            emptyLayer.detach();
            emptyLayer = null;
        }
    }

    @Override
    protected void onEmptyShown(View emptyView)
    {
        super.onEmptyShown(emptyView);

        Activity activity = getActivity();
        // The null check keeps repeated empty-view shows from creating and registering a second
        // observer.
        if (activity != null && emptyLayer == null)
        {
            emptyLayer = new EmptyLayerObserver(activity, emptyView);
            DebugLog.debug("Storage_report","Junk file update empty layer in onShowEmptyPanel()!");
            // attach sets the tip at once, without waiting for the first notification.
            emptyLayer.attach();
        }
    }

    @Override
    protected boolean shouldShowCoachDialog() {
        return StorageSettings.isJunkCoachMarkFirstShow(BaseApplication.getInstance());
    }

    @Override
    protected void onCoachDialogShown() {
        StorageSettings.setJunkCoachMarkFirstShow(BaseApplication.getInstance(), false);
    }

    @Override
    public Dialog createCoachDialog(Activity activity) {
        List<VerTabCoachLayout.TabItem> tabs = createCoachTabs();
        if(tabs != null && tabs.size() > 0) {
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

            String screenName = getString(R.string.ga_screen_storage_junk);
            // The screen-view event is sent when the dialog is built, even if it is never
            // displayed.
            AnalyticsEvents.sendScreenViewEvent(context, 29, screenName, null);

            return coachDialog;
        } else {
            return null;
        }
    }

    /**
     * Builds three tabs in fixed order: app cache, thumbnails, APKs.
     */
    private List<VerTabCoachLayout.TabItem> createCoachTabs() {
        List<VerTabCoachLayout.TabItem> list = new ArrayList<VerTabCoachLayout.TabItem>();
        Resources res = getResources();

        VerTabCoachLayout.TabItem cache = new VerTabCoachLayout.TabItem();
        cache.setIconRes(R.drawable.storage_coach_mark_app_cache_def);
        cache.setSelectedIconRes(R.drawable.storage_coach_mark_app_cache_select);
        cache.setTitle(res.getString(R.string.storage_coach_mark_app_cache_title));
        cache.setDesc(res.getString(R.string.storage_coach_mark_app_cache_desc));
        list.add(cache);

        VerTabCoachLayout.TabItem images = new VerTabCoachLayout.TabItem();
        images.setIconRes(R.drawable.storage_coach_mark_images_def);
        images.setSelectedIconRes(R.drawable.storage_coach_mark_images_select);
        images.setTitle(res.getString(R.string.storage_coach_mark_thumbnail_title));
        images.setDesc(res.getString(R.string.storage_coach_mark_thumbnail_desc));
        list.add(images);

        VerTabCoachLayout.TabItem apks = new VerTabCoachLayout.TabItem();
        apks.setIconRes(R.drawable.storage_coach_mark_apk_def);
        apks.setSelectedIconRes(R.drawable.storage_coach_mark_apk_select);
        apks.setTitle(res.getString(R.string.storage_coach_mark_apk_title));
        apks.setDesc(res.getString(R.string.storage_coach_mark_apk_desc));
        list.add(apks);

        return list;
    }

    private class EmptyLayerObserver implements Observer
    {
        private Context context;
        private View anchorView;
        /**
         * Makes attach and detach no-ops when repeated. It is also rechecked inside the queued
         * refresh, so an update queued before detach changes nothing.
         */
        private boolean attached;
        private AllFilesInfoService junkInfo;
        private AppFileInfoService appInfoService;
        private boolean updatePending = false;

        private EmptyLayerObserver(Context ctx, View view)
        {
            context = ctx;
            anchorView = view;
        }

        private void attach()
        {
            if (!attached)
            {
                attached = true;
                SCManager sc = SCManager.getInstance(context);
                FileInfoServiceManager fileManger = sc.getStorage()
                        .getFileInfo();
                // Only the manager is observed here; the per-service registrations are made in
                // refreshEmptyTip through the bind methods.
                fileManger.addObserver(this);

                DebugLog.debug("Storage_report", "junk file update empty layer in update()!");
                refreshEmptyTip(anchorView);
            }
        }

        private void detach()
        {
            if (attached)
            {
                attached = false;
                SCManager sc = SCManager.getInstance(context);
                FileInfoServiceManager fileManger = sc.getStorage()
                        .getFileInfo();
                fileManger.deleteObserver(this);

                // The services bound during refreshEmptyTip are unregistered too, otherwise they
                // would keep notifying this observer after detach.
                if (junkInfo != null)
                {
                    junkInfo.deleteObserver(this);
                    junkInfo = null;
                }

                if (appInfoService != null)
                {
                    appInfoService.deleteObserver(this);
                    appInfoService = null;
                }
            }
        }

        @Override
        public void update(Observable observable, Object data)
        {
            // The refresh is deferred through TaskRunner.post rather than run inside the
            // notification. attached is checked when the work runs, not when the notification
            // arrives.
            TaskRunner.post(new Runnable() {

                @Override
                public void run()
                {
                    if (attached)
                    {
                        DebugLog.debug("Storage_report", "junk file update empty layer in update()!");
                        refreshEmptyTip(anchorView);
                    }
                }

            });
        }

        private void bindAppService(AppFileInfoService appService)
        {
            // Reference comparison: binding the same instance again does nothing. A different
            // instance moves the registration, and null just unregisters.
            if (appInfoService != appService)
            {
                if (appInfoService != null)
                {
                    appInfoService.deleteObserver(this);
                }
                appInfoService = appService;
                if (appInfoService != null)
                {
                    appInfoService.addObserver(this);
                }
            }
        }

        private void bindJunkInfo(AllFilesInfoService jInfo)
        {
            if (junkInfo != jInfo)
            {
                if (junkInfo != null)
                {
                    junkInfo.deleteObserver(this);
                }
                junkInfo = jInfo;
                if (junkInfo != null)
                {
                    junkInfo.addObserver(this);
                }
            }
        }

        private void refreshEmptyTip(View view)
        {
            // Nothing happens once the fragment has no activity, since the lookup uses the
            // activity's application context and getString needs the fragment attached.
            if (getActivity() != null)
            {
                SCManager sc = SCManager.getInstance(getActivity()
                        .getApplicationContext());
                FileInfoServiceManager fileManger = sc.getStorage()
                        .getFileInfo();
                if (fileManger != null)
                {
                    // The services are looked up again on every refresh and rebound, so the
                    // observer follows whatever instances the manager returns now.
                    AllFilesInfoService jInfo = (AllFilesInfoService) fileManger
                            .findService("jfs");
                    AppFileInfoService appService = (AppFileInfoService) fileManger
                            .findService("app");
                    bindJunkInfo(jInfo);
                    bindAppService(appService);
                }

                // emptyContainer is inherited. The tip is looked up inside the view passed in,
                // which is the anchor view given at construction.
                if (emptyContainer != null)
                {
                    TextView emptyTip = (TextView) view
                            .findViewById(R.id.empty_tip);
                    emptyTip.setText(getString(R.string.sc_junks_empty));
                }
            }
        }
    }
}
