/*
 * Shows a grid of the photos found for one app package, lets the user check them and move them to
 * the trash, and opens a report once none remain. onCreate reads the package from the "pkgName"
 * extra, sizes square cells and calls loadPhotos(1). That call loads the images in state 3 from
 * ImageHashDao into listCache and then starts the PathExclusionRules scan. Scan batches collect in
 * allPhotoList, and each refreshList subtracts listCache, sorts newest first, carries check states
 * over by path and updates the used-space text, progress ring and selection summary.
 * CallbackDispatcher events 1 and 2 reload the cache, event 5 syncs check states, and onDestroy
 * removes the listeners and cancels the scan.
 */
package com.zenrivio.batteryadvisor.activity.storage;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.BaseApplication;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.reports.ReportsActivity;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.cleaner.image.ImageHashDao;
import com.zenrivio.cleaner.image.ImageInfo;
import com.zenrivio.cleaner.image.PhotoCleanManager;
import com.zenrivio.cleaner.image.appscan.PathExclusionRules;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.sc.activity.PhotoZoomingActivity;
import com.zenrivio.sc.activity.TrashCanActivity;
import com.zenrivio.sc.utils.ConfirmationDialogFragment;
import com.zenrivio.sc.utils.SizeFormatter;
import com.zenrivio.sc.utils.StorageHelper;
import com.zenrivio.utils.CallbackDispatcher;
import com.zenrivio.widget.Button;
import com.zenrivio.widget.GridView;
import com.zenrivio.widget.RoundProgressBar;
import com.ixsarix.utils.AppLabelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SocialAppPhotoActivity extends BaseActivity implements View.OnClickListener,
        PathExclusionRules.PhotoScanListener, CallbackDispatcher.ValueListener {

    private static final String TAG = "SocialAppPhotoActivity";

    /**
     * Target app package from the "pkgName" extra; it drives the scan, the window title, the
     * delete dialog title and the report extra.
     */
    private String packageName;

    private Resources resources;

    private static int smPadding;

    /**
     * Static, so it is shared by every instance and rewritten on each onCreate; it holds 10dp in
     * pixels, and five of these are taken off the shorter screen side before it is split into
     * three cells.
     */
    private static int smGridSpacing;

    private List<ImageInfo> initPhotoList;

    /**
     * Bound to the main looper in the constructor so results from the background DAO query can be
     * applied to views on the UI thread.
     */
    private Handler mainHanlder;

    /**
     * Images the DAO reports in state 3, which refreshList removes from the scan results; null
     * means not loaded yet or being reloaded, and refreshList does nothing while it is null.
     */
    private List<ImageInfo> listCache;

    /**
     * One listener shared by every cell's checkbox; it copies the box state into the bound
     * ImageInfo and recomputes the summary, delete button and select-all state.
     */
    private View.OnClickListener mCheckClickListener;

    private GridView appPhotoGridView;

    private AppPhotoAdapter appPhotoAdapter;

    private ViewGroup listEmptyContainer;

    private TextView usedSpace;

    private RoundProgressBar storageRateBar;

    private Button delBtn;

    private ImageView recoveryIV;

    private CheckBox selectAllCB;

    /**
     * Cell width in pixels from onCreate; the height is set equal to it, so every cell is square.
     */
    private int sPhotoViewWidth;

    private int sPhotoViewHeight;

    private ViewGroup progressbarcontainer;

    private ViewGroup listwithgroupContainer;

    /**
     * True until onFinished; refreshList gets it to hold back the empty screen and report while
     * batches are still arriving.
     */
    private boolean mScanning = true;

    /**
     * Every ImageInfo delivered by the scan, added batch by batch; the shown code only appends to
     * it, so removed photos are hidden by subtracting listCache rather than by removing them here.
     */
    private List<ImageInfo> allPhotoList;

    private TextView progressTitleTv;

    private TextView progressMsgTv;

    /**
     * Byte total of the checked photos, written by updateSelectionState and the select-all handler
     * and read when the report intent is built.
     */
    private long selectedSpace = 0;

    private TextView selectedSpaceSummaryTv;
    
    /**
     * The handler, list and checkbox listener are created here, before onCreate, so they exist
     * before any view is bound.
     */
    public SocialAppPhotoActivity() {
        mainHanlder = new Handler(Looper.getMainLooper());
        allPhotoList = new ArrayList<ImageInfo>();
        mCheckClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                // The tag is the ViewHolder that getView put on the checkbox, so the click reaches
                // the ImageInfo that the cell currently shows.
                ViewHolder holder = (ViewHolder)view.getTag();
                boolean check = holder.checkBox.isChecked();
                holder.info.setChecked(check);
                
                updateSelectionState();
            }
        };
    }
    
    /**
     * Keeps its own list of references; getPhotos hands out that live list, and onClick,
     * refreshList, updateSelectionState and onValue read it and change check flags on its items
     * directly.
     */
    class AppPhotoAdapter extends BaseAdapter
    {
        private ArrayList<ImageInfo> mPhotoList = new ArrayList<>();

        /**
         * Replaces the contents with the given elements, or clears them on null or empty input;
         * both paths call notifyDataSetChanged so the grid redraws.
         */
        public void setPhotos(List<ImageInfo> photoList)
        {
            if(photoList == null || photoList.size() == 0){
                this.mPhotoList.clear();
            } else{
                this.mPhotoList.clear();
                this.mPhotoList.addAll(photoList);
            }
            notifyDataSetChanged();
        }

        public ArrayList<ImageInfo> getPhotos() {
            return this.mPhotoList;
        }

        public int getCount() {
            return this.mPhotoList.size();
        }
        
        public Object getItem(int position) {
            return this.mPhotoList.get(position);
        }
        
        /**
         * A cell is inflated only when there is no recycled view; the holder is stored on the
         * root, on the checkbox and on the photo view under R.id.glide_tag, so each click path can
         * find the bound item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View retView = convertView;
            ViewHolder holder = null;
            if(retView == null){
                retView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.app_photo_list_item, null);
                holder = new ViewHolder();
                holder.photoView = (ImageView)retView.findViewById(R.id.photo_iv);
                holder.sizeView = (TextView)retView.findViewById(R.id.photo_size_tv);
                holder.checkBox = (CheckBox)retView.findViewById(R.id.photo_cb);
                holder.checkBox.setTag(holder);
                holder.checkBox.setOnClickListener(mCheckClickListener);

                Drawable drawableUnchecked = resources.getDrawable(R.drawable.btn_unchecked_enabled);
                // Minimum height is the top and bottom compound padding plus the unchecked
                // drawable's height; for example paddings of 4 and 4 with a 32px drawable give
                // 40px.
                int h1 = holder.checkBox.getCompoundPaddingTop()
                        + holder.checkBox.getCompoundPaddingBottom()
                        + drawableUnchecked.getIntrinsicHeight();
                holder.checkBox.setMinHeight(h1);

                // Uses the square size from onCreate, so every cell has the same fixed dimensions
                // whatever the image's shape.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sPhotoViewWidth, sPhotoViewHeight);
                holder.photoView.setLayoutParams(params);
                holder.photoView.setTag(R.id.glide_tag,holder);
                holder.photoView.setOnClickListener(SocialAppPhotoActivity.this);
                retView.setTag(holder);
            } else{
                holder = (ViewHolder)retView.getTag();
            }
            ImageInfo imageInfo = this.mPhotoList.get(position);
            if(DebugLog.isLoggable(TAG, Log.DEBUG)){
                DebugLog.debug(TAG, "imageInfo is:" + imageInfo + ",mPhotoList is:" + mPhotoList);
            }
            // Rebinding on every call makes a recycled view point at the current item, which is
            // the object the checkbox listener then writes to.
            holder.info = imageInfo;

            // Skips starting a Glide load once the activity is finishing.
            if (!isFinishing()) {
                Glide.with(SocialAppPhotoActivity.this).load(imageInfo.getPath()).into(holder.photoView);
            }
            holder.sizeView.setText(SizeFormatter.formatSize(getApplicationContext(), imageInfo.getSize(), 2));
            // Set from the model on every bind, because a recycled view would otherwise keep the
            // previous item's check mark.
            holder.checkBox.setChecked(imageInfo.isChecked());
            return retView;
        }

        /**
         * Uses the position as the id.
         */
        public long getItemId(int position) {
            return position;
        }
    }
    
    class ViewHolder
    {
        private CheckBox checkBox;

        private ImageView photoView;

        private TextView sizeView;

        private ImageInfo info;

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The package extra is required; a null or blank value shows a toast and returns before
        // any view, size or listener setup.
        packageName = getIntent().getStringExtra("pkgName");
        if (packageName == null || packageName.trim().length() == 0) {
            Toast.makeText(BaseApplication.getInstance(), "must pass pkgName argument",
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Converts dp to pixels; at density 2.0 the spacing is 20px and the padding 10px.
        smGridSpacing = (int)(10.0F * dm.density);
        smPadding = (int)(5.0F * dm.density);
        // Cell size comes from the shorter screen side; for 1080x1920 at density 3 the spacing is
        // 30px, and (1080 - 150) / 3 gives 310px cells.
        if (dm.widthPixels < dm.heightPixels) {
            sPhotoViewWidth = (int)((dm.widthPixels - 5 * smGridSpacing) / 3.0F);
            sPhotoViewHeight = this.sPhotoViewWidth;
        } else{
            sPhotoViewWidth = (int)((dm.heightPixels - 5 * smGridSpacing) / 3.0F);
            sPhotoViewHeight = this.sPhotoViewWidth;
        }
        if(DebugLog.isLoggable(TAG, Log.DEBUG)){
            DebugLog.debug(TAG, "photoViewWidth is:" + sPhotoViewWidth + ",photoViewHeight is:" + sPhotoViewHeight);
        }
        setContentView(R.layout.social_app_photo);
        initViews();
        // Registers for events 1, 2 and 5, which onValue handles; each is unregistered in
        // onDestroy.
        CallbackDispatcher.getInstance().registerListener(1, this);
        CallbackDispatcher.getInstance().registerListener(2, this);
        CallbackDispatcher.getInstance().registerListener(5, this);

        // The progress texts are set after initViews because the text views are looked up there.
        String progressTitle = getString(R.string.storage_app_photo_scan_progress_title);
        String msg = getString(R.string.storage_app_photo_scan_progress_desc);
        progressTitleTv.setText(progressTitle);
        progressMsgTv.setText(msg);
        // Action 1 starts the scan only after the deleted-photo cache has been loaded on the main
        // thread.
        loadPhotos(1);
        // The scan is started by a runnable posted to the main looper, which cannot run before
        // onCreate returns, so this listener is already in place when the first batch can arrive.
        PathExclusionRules.getInstance().addListener(this);
        AnalyticsEvents.sendScreenViewEvent(getApplicationContext(), 30, (String) null, (String) null);
    }
    
    /**
     * Starts with the grid and empty screen hidden and the progress panel shown; delete and
     * recovery stay disabled until a selection or the loaded cache enables them.
     */
    private void initViews() {
        appPhotoGridView = (GridView)findViewById(R.id.app_photo_list_gv);
        appPhotoAdapter = new AppPhotoAdapter();
        appPhotoGridView.setAdapter(appPhotoAdapter);
        
        usedSpace = (TextView)findViewById(R.id.used_space);
        storageRateBar = (RoundProgressBar)findViewById(R.id.photo_storage_rate_rpb);
        
        delBtn = (Button)findViewById(R.id.del_btn);
        // Enabled later only when updateSelectionState or the select-all handler counts at least
        // one checked photo.
        delBtn.setEnabled(false);
        delBtn.setOnClickListener(this);
        
        recoveryIV = (ImageView)findViewById(R.id.jump_recovery_iv);
        recoveryIV.setOnClickListener(this);
        // Stays disabled until loadPhotos finds at least one photo in state 3.
        recoveryIV.setEnabled(false);
        recoveryIV.setImageResource(R.drawable.ic_recovery_disabled);

        selectAllCB = (CheckBox)findViewById(R.id.select_all_cb);

        // set min height for checkbox
        Drawable drawableUnchecked = resources.getDrawable(R.drawable.btn_unchecked_enabled);
        int h1 = selectAllCB.getCompoundPaddingTop()
                + selectAllCB.getCompoundPaddingBottom()
                + drawableUnchecked.getIntrinsicHeight();
        selectAllCB.setMinHeight(h1);
        selectAllCB.setOnClickListener(this);

        progressbarcontainer = (ViewGroup)findViewById(R.id.progress_bar_container);
        progressTitleTv = (TextView)findViewById(R.id.progress_title_tv);
        progressMsgTv = (TextView)findViewById(R.id.progress_msg_tv);

        selectedSpaceSummaryTv = (TextView)findViewById(R.id.selected_space_summary_tv);
        
        listwithgroupContainer = (ViewGroup)findViewById(R.id.group_list_container);
        listEmptyContainer = (ViewGroup)findViewById(R.id.empty_content_container);

        listwithgroupContainer.setVisibility(View.GONE);
        listEmptyContainer.setVisibility(View.GONE);

        progressbarcontainer.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the action bar home view clickable and has it close this screen.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        View home = findViewById(R.id.actionbar_home);
        home.setEnabled(true);
        home.setClickable(true);
        home.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
				SocialAppPhotoActivity.this.finish();
            }

        });
    }

    /**
     * The title is rebuilt on every resume from the app label of the target package.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setTitle(getString(R.string.storage_app_photo_window_title,
                AppLabelUtils.getAppLabel(BaseApplication.getInstance(), packageName)));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Each non-empty list batch is appended to allPhotoList; the first one swaps the progress
     * panel for the grid, and the refresh runs with mScanning still true so an empty result does
     * not end the screen early.
     */
    @Override
    public void onDataFound(Object data) {
        if(data instanceof List){
            List<ImageInfo> infoList = (List<ImageInfo>)data;
            if(infoList == null || infoList.size() <= 0){
                return;
            }
            listwithgroupContainer.setVisibility(View.VISIBLE);
            listEmptyContainer.setVisibility(View.GONE);
            progressbarcontainer.setVisibility(View.GONE);
            allPhotoList.addAll(infoList);
            refreshList(mScanning);
        }
    }

    /**
     * Clearing the flag before refreshing lets refreshList show the empty screen and launch the
     * report if nothing is left.
     */
    @Override
    public void onFinished() {
        mScanning = false;
        refreshList(mScanning);
    }

    @Override
    public void onCanceled() {

    }

    @Override
    public void onError(int state) {

    }

    /**
     * Runs the DAO query on a background executor and applies the result on the main thread;
     * action 1 starts the scan, action 2 refreshes the grid, and in both cases the recovery icon
     * is enabled only when the state-3 list is non-empty. If the query throws, it only logs, and
     * listCache keeps its previous value.
     */
    private void loadPhotos(final int action) {
        BackgroundExecutors.submit(new Runnable() {
            public void run() {
                try {
                    final List<ImageInfo> list = new ImageHashDao(BaseApplication.getInstance()).getImagesByState(3);
                    mainHanlder.post(new Runnable() {
                        public void run() {
                            // A new list is assigned on the main thread, so refreshList, which
                            // also runs there, never sees a half-filled cache.
                            listCache = new ArrayList<>();
                            listCache.addAll(list);
                            if (action == 1) {
                                PathExclusionRules.getInstance().startScan(packageName);
                            } else if (action == 2) {
                                refreshList(mScanning);

                            }
                            if (list.size() > 0) {
                                recoveryIV.setEnabled(true);
                                recoveryIV.setImageResource(R.drawable.ic_recovery_activ);
                            }
                            else {
                                recoveryIV.setEnabled(false);
                                recoveryIV.setImageResource(R.drawable.ic_recovery_disabled);
                            }
                        }
                    });
                } catch (Exception e) {
                    if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                        DebugLog.debug(TAG, "query deleted num failed", e);
                    }
                }
            }

        });
    }

    /**
     * Dispatches by view id: delete, open a photo, open the trash can, or select all.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.del_btn) {
            // Path-to-ImageInfo map over a snapshot of every scanned photo; onConfirm uses it to
            // clear the check flags of the deleted paths.
            ArrayList<ImageInfo> tmpList = new ArrayList<>();
            tmpList.addAll(allPhotoList);
            final HashMap<String,ImageInfo> infoHashMap = new HashMap<>();
            for(ImageInfo info : tmpList){
                infoHashMap.put(info.getPath(),info);
            }

            List<ImageInfo> photoList = appPhotoAdapter.getPhotos();
            int size = photoList.size();
            // The total is a long sum of byte sizes; it is only passed on to the analytics event.
            long totalDelSpace = 0;
            final ArrayList<ImageInfo> delPhotoList = new ArrayList<>();
            final long currentMillis = System.currentTimeMillis();
            // Checked photos get delete flag 4 and one shared timestamp, and their sizes are
            // summed, all before the dialog is shown.
            for (int i = 0; i < size; i++) {
                ImageInfo imageInfo = photoList.get(i);
                if(imageInfo.isChecked()){
                    imageInfo.setDeleteFlag(4);
                    imageInfo.setTimeStamp(currentMillis);
                    delPhotoList.add(imageInfo);
                    totalDelSpace += imageInfo.getSize();
                }
            }
            final long totalDelSpaceTmp = totalDelSpace;
            // The plural title uses the number of photos to delete and the app label; the message
            // is empty.
            ConfirmationDialogFragment confirmDlg = ConfirmationDialogFragment.newInstance(
                    getResources().getQuantityString(R.plurals.storage_app_photo_del_dlg_title, delPhotoList.size(),
                        delPhotoList.size(), AppLabelUtils.getAppLabel(BaseApplication.getInstance(), packageName)),
                    "", getString(R.string.storage_app_photo_del_dlg_cancel_btn_text),
                    getString(R.string.storage_app_photo_del_dlg_del_btn_text),
                    new ConfirmationDialogFragment.ConfirmationListener() {

                        @Override
                        public void onConfirm() {
                            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                                DebugLog.debug(TAG, "delPhotoList is:" + delPhotoList);
                            }
                            // Clears the check flag on each scanned entry whose path was deleted,
                            // on the main thread and before the background work starts.
                            int delPhotoListSize = delPhotoList.size();
                            for(int i = 0;i < delPhotoListSize;i++){
                                ImageInfo delImageInfo = delPhotoList.get(i);
                                ImageInfo mapImageInfo = infoHashMap.get(delImageInfo.getPath());
                                if(mapImageInfo != null){
                                    mapImageInfo.setChecked(false);
                                }
                            }
                            // Updates the DAO, dispatches event 1 from "AppPhotoActivity" with the
                            // deleted list, schedules cleanup and sends the analytics event, all
                            // off the main thread; an exception skips the remaining steps and is
                            // only logged.
                            BackgroundExecutors.submit(new Runnable() {

                                public void run() {
                                    try {
                                        new ImageHashDao(getApplicationContext())
                                                .updateDeleteState(delPhotoList);
                                        CallbackDispatcher.getInstance().notifyListeners(
                                                "AppPhotoActivity", 1, delPhotoList);
                                        PhotoCleanManager.getInstance().scheduleCleanup(
                                                getApplicationContext());
                                        String delWhatsAppPhotosGALabel=getString(R.string.ga_event_label_clean_whats_app_photos);
                                        AnalyticsEvents.sendStorageCleanEvent(getApplicationContext(), 6, delWhatsAppPhotosGALabel, totalDelSpaceTmp, null);
                                    } catch (Exception e) {
                                        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                                            DebugLog.debug(TAG, "delete photo failed", e);
                                        }
                                    }

                                }

                            });
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
            confirmDlg.show(this.getSupportFragmentManager(),
                    "com.zenrivio.batteryadvisor.activity.storage.AppPhotoActivity.DelAppPhoto");
        } else if (id == R.id.photo_iv) {
            // The holder comes from the glide tag set in getView; the whole shown list and the
            // tapped item's index are passed, and indexOf uses equals, returning -1 if no match is
            // found.
            ViewHolder holder = (ViewHolder)view.getTag(R.id.glide_tag);
            Intent intent = new Intent(BaseApplication.getInstance(), PhotoZoomingActivity.class);
            ArrayList<ImageInfo> list = appPhotoAdapter.getPhotos();
            intent.putExtra("photoList", list);
            int index = list.indexOf(holder.info);
            intent.putExtra("position", index);
            intent.putExtra("photoType", 4);
            startActivity(intent);
        } else if (id == R.id.jump_recovery_iv) {
            Intent intent = new Intent(BaseApplication.getInstance(),TrashCanActivity.class);
            startActivity(intent);
        } else if (id == R.id.select_all_cb) {
            // Applies the checkbox's new state to every shown photo and recomputes the total
            // inline, leaving the select-all box as the user set it.
            CheckBox cb = (CheckBox) view;
            boolean isChecked = cb.isChecked();
            long totalDelSpace = 0;
            int checkedCount = 0;
            List<ImageInfo> photoList = appPhotoAdapter.getPhotos();
            int size = photoList.size();
            for (int i = 0; i < size; i++) {
                ImageInfo imageInfo = photoList.get(i);
                imageInfo.setChecked(isChecked);
                if (isChecked) {
                    checkedCount++;
                    totalDelSpace += imageInfo.getSize();
                }
            }

            // selectedSpace is also written by updateSelectionState for single-item checks.
            selectedSpace = totalDelSpace;

            this.delBtn.setEnabled(checkedCount > 0);

            if (checkedCount > 0) {
                selectedSpaceSummaryTv.setVisibility(View.VISIBLE);
                String totalDelSpaceFmt = SizeFormatter.formatSize(this.getApplicationContext(),
                        totalDelSpace, 2);
                Object[] args1 = new Object[1];
                args1[0] = totalDelSpaceFmt;
                selectedSpaceSummaryTv.setText(getString(R.string.storage_app_photo_selected_space_summary,
                        args1));
            } else {
                selectedSpaceSummaryTv.setVisibility(View.INVISIBLE);
                selectedSpaceSummaryTv.setText("");
            }

            // Redraws the cells so their checkboxes match the new flags.
            appPhotoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Formats the total with one decimal, against two for the selection summary.
     */
    private void showUsedSpace(long value) {
        String usedSpaceFmt = SizeFormatter.formatSize(this.getApplicationContext(), value,
                1);
        Object[] args1 = new Object[1];
        args1[0] = usedSpaceFmt;
        this.usedSpace.setText(getString(R.string.storage_app_photo_used_space, args1));
    }

    /**
     * Shows the scanned photos minus the cached state-3 ones, or shows the empty screen and
     * launches the report once the scan is done and nothing remains. The check states of shown
     * photos are kept across refreshes by matching paths.
     */
    private void refreshList(boolean isScanning) {
        List<ImageInfo> refreshList1 = new ArrayList();
        long totalUseSpace = 0;
        refreshList1.addAll(allPhotoList);
        // nothing to show until the deleted-photo cache has been loaded
        if (listCache == null) {
            return;
        }
        // removeAll drops entries that are equal under ImageInfo.equals to a cached one.
        if (listCache.size() != 0) {
            refreshList1.removeAll(listCache);
        }

        // The empty screen and the report launch happen only after scanning has finished
        // (onFinished clears mScanning); during the scan an empty list is kept on screen
        // so the early batches do not trigger a report.
        if (!isScanning && refreshList1.size() == 0) {
            listwithgroupContainer.setVisibility(View.GONE);
            progressbarcontainer.setVisibility(View.GONE);
            listEmptyContainer.setVisibility(View.VISIBLE);

            // Report type 18; the battery and memory values are -1, and the storage value is the
            // last selected byte total.
            Intent intent = new Intent(this, ReportsActivity.class);
            intent.putExtra("report_type", 18);
            intent.putExtra("extra_report_type_battery_value", -1);
            // selectedSpace holds the size last selected, and the report
            // treats zero or less as "nothing cleaned".
            intent.putExtra("extra_report_type_empty", selectedSpace <= 0);
            intent.putExtra("extra_report_type_memory_value", -1);
            intent.putExtra("extra_report_type_storage_value", selectedSpace);
            intent.putExtra("extra_report_type_social_app_name", packageName);
            startActivity(intent);
            return;
        }

        // Sorts newest first by last-modified time; 300 comes before 100, and equal times keep
        // their order because Arrays.sort on objects is stable.
        ImageInfo[] refreshList = refreshList1.toArray(new ImageInfo[refreshList1.size()]);
        Arrays.sort(refreshList, new Comparator() {

            public int compare(Object lhs, Object rhs) {
                return compareByLastModified((ImageInfo) lhs, (ImageInfo) rhs);
            }

            public int compareByLastModified(ImageInfo imageInfoLeft, ImageInfo imageInfoRight) {
                long longLhs = imageInfoLeft.getLastModifiedTime();
                long longRhs = imageInfoRight.getLastModifiedTime();

                return (longLhs > longRhs) ? -1 : ((longLhs < longRhs) ? 1 : 0);
            }

        });
        refreshList1.clear();
        for (ImageInfo imageInfo : refreshList) {
            refreshList1.add(imageInfo);
        }

        // Maps the paths of the items shown now, so a photo checked before a new batch arrived
        // stays checked after the refresh.
        List<ImageInfo> photoList = appPhotoAdapter.getPhotos();
        final HashMap<String, ImageInfo> allPhotoMap = new HashMap<>();
        int photoSize = photoList.size();
        for (int i = 0; i < photoSize; i++) {
            ImageInfo imageInfo = photoList.get(i);
            allPhotoMap.put(imageInfo.getPath(), imageInfo);
        }

        int listSize = refreshList1.size();
        for (int i = 0; i < listSize; i++) {
            ImageInfo imageInfo = refreshList1.get(i);
            ImageInfo shownInfo = allPhotoMap.get(imageInfo.getPath());
            if (shownInfo != null) {
                if (shownInfo.isChecked() != imageInfo.isChecked()) {
                    imageInfo.setChecked(shownInfo.isChecked());
                }
            }
        }

        // Set before the selection update because updateSelectionState reads the adapter's list.
        appPhotoAdapter.setPhotos(refreshList1);

        // Sums the sizes of every photo still shown, checked or not, for the used-space text and
        // the ring.
        for (int j = 0; j < listSize; j++) {
            totalUseSpace += refreshList1.get(j).getSize();
        }

        showUsedSpace(totalUseSpace);

        updateSelectionState();

        // The ring shows the photo total as a percentage of the device storage's total bytes.
        final int percent = SizeFormatter.toPercent(totalUseSpace, StorageHelper
                .getStorageInfo(getApplicationContext()).totalBytes);
        storageRateBar.setProgress(percent);

    }

    /**
     * Recomputes selectedSpace, the delete button, the summary and the select-all box from the
     * adapter's list; for example three photos with two checked at 1000 and 2500 bytes give 3500,
     * delete enabled, select-all unchecked. On an empty list select-all stays unchecked.
     */
    private void updateSelectionState() {
        int size = 0;
        int count = 0;
        int checkedCount = 0;
        long totalDelSpace = 0;

        List<ImageInfo> photoList = appPhotoAdapter.getPhotos();
        size = photoList.size();
        for (int i = 0; i < size; i++) {
            ImageInfo imageInfo = (photoList.get(i));
            count++;
            if (imageInfo.isChecked()) {
                totalDelSpace += imageInfo.getSize();
                checkedCount++;
            }
        }

        selectedSpace = totalDelSpace;

        this.delBtn.setEnabled(checkedCount > 0);

        if (checkedCount > 0) {
            this.selectedSpaceSummaryTv.setVisibility(View.VISIBLE);
            String totalDelSpaceFmt = SizeFormatter.formatSize(this.getApplicationContext(),
                    totalDelSpace, 2);
            Object[] args1 = new Object[1];
            args1[0] = totalDelSpaceFmt;
            this.selectedSpaceSummaryTv.setText(getString(
                    R.string.storage_app_photo_selected_space_summary, args1));
        } else {
            this.selectedSpaceSummaryTv.setVisibility(View.INVISIBLE);
            this.selectedSpaceSummaryTv.setText("");
        }

        if (checkedCount == count && checkedCount > 0) {
            this.selectAllCB.setChecked(true);
        } else {
            this.selectAllCB.setChecked(false);
        }
    }

    /**
     * Event 5 copies check flags by path from the given list onto the shown items; events 1 and 2
     * reload the cache and then refresh the grid.
     */
    @Override
    public void onValue(String type, int eventId, Object extra) {
        switch (eventId) {
            case 5: {
                if (extra instanceof List) {
                    List<ImageInfo> val = (List<ImageInfo>) extra;
                    if (val == null || val.size() <= 0) {
                        return;
                    }
                    List<ImageInfo> photoList = appPhotoAdapter.getPhotos();
                    int photoListSize = photoList.size();
                    HashMap<String, ImageInfo> allPhotoMap = new HashMap<>();
                    for (int i = 0; i < photoListSize; i++) {
                        ImageInfo imageInfo = photoList.get(i);
                        allPhotoMap.put(imageInfo.getPath(), imageInfo);
                    }
                    int delPhotoList = val.size();
                    boolean change = false;
                    for (int j = 0; j < delPhotoList; j++) {
                        ImageInfo delImageInfo = val.get(j);
                        ImageInfo allPhotoinfo = allPhotoMap.get(delImageInfo.getPath());
                        if (allPhotoinfo != null) {
                            // A change is recorded only when the flags differ, so nothing is
                            // redrawn when the list matches.
                            if (allPhotoinfo.isChecked() != delImageInfo.isChecked()) {
                                allPhotoinfo.setChecked(delImageInfo.isChecked());
                                change = true;
                            }
                        } else {
                            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                                DebugLog.debug(TAG, "passedPath is:" + allPhotoMap + ",allPhotoMap is:"
                                        + allPhotoMap);
                            }
                        }
                    }
                    if (change) {
                        updateSelectionState();
                        appPhotoAdapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            case 1:
            case 2: {
                // Setting the cache to null makes refreshList return early until loadPhotos(2)
                // puts a fresh cache in place and refreshes.
                listCache = null;
                loadPhotos(2);
            }
        }
    }

    /**
     * Removes the scan listener and cancels the scan so no further batches reach this instance,
     * then drops the three event registrations.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PathExclusionRules.getInstance().removeListener(this);
        PathExclusionRules.getInstance().cancel();
        CallbackDispatcher.getInstance().unregisterListener(1, this);
        CallbackDispatcher.getInstance().unregisterListener(2, this);
        CallbackDispatcher.getInstance().unregisterListener(5, this);
    }
}
