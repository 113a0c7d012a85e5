/*
 * Shows groups of similar photos from the image hash database, lets the user check photos and,
 * after a confirmation dialog, marks the checked ones deleted. onCreate registers with
 * CallbackDispatcher and ScanImageServer, loads groups once and starts a scan. loadPhotoGroups
 * reads groups, a count and storage size on a background executor, then posts the view update to
 * uiHandler, carrying check marks over by path. Selection lives in the checked flags of the
 * ImageInfo objects held by GroupAdapter's list, and updateSelectionState recounts them.
 * Dispatcher and scan events trigger reloads or check merges until onDestroy removes every
 * registration.
 */
package com.zenrivio.batteryadvisor.activity.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.zenrivio.batteryadvisor.view.ItemAlwaysClickableListView;
import com.zenrivio.batteryadvisor.view.SpaceItemDecoration;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.cleaner.image.ImageHashDao;
import com.zenrivio.cleaner.image.ImageInfo;
import com.zenrivio.cleaner.image.ImageManager;
import com.zenrivio.cleaner.image.PhotoCleanManager;
import com.zenrivio.cleaner.image.ScanImageServer;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.sc.activity.TrashCanActivity;
import com.zenrivio.sc.utils.ConfirmationDialogFragment;
import com.zenrivio.sc.utils.SizeFormatter;
import com.zenrivio.sc.utils.StorageHelper;
import com.zenrivio.utils.CallbackDispatcher;
import com.zenrivio.widget.Button;
import com.zenrivio.widget.RoundProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The click callback handles the delete button, the recovery image and the select-all box. Scan
 * state arrives through notifyState and dispatcher events through onValue, and each registration
 * made in onCreate is undone in onDestroy.
 */
public class SimilarPhotoGroupListActivity extends BaseActivity implements View.OnClickListener,
        ScanImageServer.ProgressListener, CallbackDispatcher.ValueListener
{

    private ItemAlwaysClickableListView groupListView;
    private GroupAdapter groupAdapter;
    private TextView usedSpaceView;
    private RoundProgressBar storageRateBar;
    private Button deleteButton;
    private ImageView recoveryView;
    private CheckBox selectAllBox;
    private ViewGroup progressContainer;
    private ViewGroup groupListContainer;
    private ViewGroup emptyContainer;
    private TextView progressTitle;
    private TextView progressMessage;
    private TextView selectedSpaceSummary;

    /**
     * Bound to the main looper, so runnables posted from background tasks run on the UI thread,
     * the only thread allowed to touch these views.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Overwritten in onCreate from ImageManager.isScanSimilar; onDestroy cancels the ImageManager
     * only when it is true.
     */
    private boolean cacheEnabled = true;
    private static final String TAG = "SimilarPhotoActivity";
    private Resources resources;
    /**
     * Pixel size of each thumbnail, computed once in onCreate and applied in every
     * PhotoViewHolder; height is set equal to width, so thumbnails are square.
     */
    private int photoViewWidth;
    private int photoViewHeight;
    /**
     * Static, so each onCreate overwrites them for all instances; itemSpacing feeds the thumbnail
     * size math and is also the gap of each row's SpaceItemDecoration.
     */
    private static int itemSpacing;
    private static int smallSpacing;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Converts dp to pixels: at density 3.0, 10 dp gives 30 px and 5 dp gives 15 px, with the
        // cast truncating any fraction.
        itemSpacing = (int) (10 * metrics.density);
        smallSpacing = (int) (5 * metrics.density);
        // Takes the shorter screen side, so thumbnails come out the same size in portrait and
        // landscape.
        if (metrics.widthPixels < metrics.heightPixels)
        {
            // Removes five gaps and divides by 3.5, so about three and a half thumbnails span the
            // short side. Example: 1080 px wide with itemSpacing 30 gives (1080 - 150) / 3.5 =
            // 265.7, truncated to 265.
            photoViewWidth = (int) ((metrics.widthPixels - itemSpacing * 5) / 3.5f);
            photoViewHeight = photoViewWidth;
        }
        else
        {
            photoViewWidth = (int) ((metrics.heightPixels - itemSpacing * 5) / 3.5f);
            photoViewHeight = photoViewWidth;
        }
        if (DebugLog.isLoggable(TAG, Log.DEBUG))
        {
            DebugLog.debug(TAG, "photoViewWidth is:" + photoViewWidth + "," + "photoViewHeight is:" + photoViewHeight);
        }

        // Must come before initViews, because its findViewById calls look up views in this layout.
        setContentView(R.layout.similar_photo_group_list);

        initViews();

        cacheEnabled = ImageManager.isScanSimilar(BaseApplication.getInstance());
        // Registers for dispatcher types 1, 2 and 5; onValue reloads on 1 and 2 and merges check
        // states on 5, and onDestroy unregisters the same three.
        CallbackDispatcher.getInstance().registerListener(1, this);
        CallbackDispatcher.getInstance().registerListener(2, this);
        CallbackDispatcher.getInstance().registerListener(5, this);

        String progressTitleStr = getString(R.string.storage_similar_photo_group_list_scan_progress_title);
        String progressMessageStr = getString(R.string.storage_similar_photo_group_list_scan_progress_desc);
        progressTitle.setText(progressTitleStr);
        progressMessage.setText(progressMessageStr);

        // Added before the scan below is started, so scan state changes reach notifyState.
        ScanImageServer.getInstance().addListener(this);

        // Flag 1 marks the first load: if the database has no groups yet, the progress panel stays
        // up instead of the empty panel and report, since the scan started next may still produce
        // groups.
        loadPhotoGroups(1);

        // Starts a scan; its state comes back through notifyState, which reloads with flag 2 for
        // any status other than 1.
        ImageManager.getInstance(getApplicationContext()).scan(1);

        AnalyticsEvents.sendScreenViewEvent(getApplicationContext(), 28, null, null);
    }

    private void initViews()
    {
        groupListView = (ItemAlwaysClickableListView) findViewById(R.id.similar_photo_group_list_lv);
        groupAdapter = new GroupAdapter();
        groupListView.setAdapter(groupAdapter);
        // Passes the photo checkbox id as an excluded view id, leaving checkbox clicks to
        // itemCheckListener.
        groupListView.setExcludeViewIds(new int[]
        {
            R.id.photo_cb
        });
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (DebugLog.isLoggable(TAG, Log.DEBUG))
                {
                    DebugLog.debug(TAG, "onItemClick() is called,position is:" + position + "," + "view is:" + view);
                }
                Intent intent = new Intent(getApplicationContext(), SimilarPhotoOneGroupActivity.class);
                // The tag is the GroupViewHolder stored in GroupAdapter.getView, so its
                // photoAdapter holds the photos of the tapped group.
                GroupViewHolder groupViewHolder = (GroupViewHolder) view.getTag();
                // Sends a new list holding the group's current photos to the single-group screen.
                intent.putExtra("photoList",
                        new ArrayList<ImageInfo>(groupViewHolder.photoAdapter.getPhotos()));
                startActivity(intent);
            }
        });

        usedSpaceView = (TextView) findViewById(R.id.used_space);
        storageRateBar = (RoundProgressBar) findViewById(R.id.photo_storage_rate_rpb);
        deleteButton = (Button) findViewById(R.id.del_btn);
        // Delete starts disabled; updateSelectionState and the select-all handler enable it once
        // at least one photo is checked.
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(this);
        recoveryView = (ImageView) findViewById(R.id.jump_recovery_iv);
        recoveryView.setOnClickListener(this);
        // Starts disabled; each load enables it only when the DAO count for state 3 is above zero.
        recoveryView.setEnabled(false);
        recoveryView.setImageResource(R.drawable.ic_recovery_disabled);
        selectAllBox = (CheckBox) findViewById(R.id.select_all_cb);
        Drawable drawable = resources.getDrawable(R.drawable.btn_unchecked_enabled);
        int vPadding = selectAllBox.getCompoundPaddingTop() + selectAllBox.getCompoundPaddingBottom();
        // Minimum height is the unchecked image height plus vertical compound padding, so the box
        // is never shorter than its image. Example: a 48 px drawable with 8 px top and bottom
        // padding gives 64 px.
        int minHeight = drawable.getIntrinsicHeight() + vPadding;
        selectAllBox.setMinHeight(minHeight);
        selectAllBox.setOnClickListener(this);
        progressContainer = (ViewGroup) findViewById(R.id.progress_bar_container);
        progressTitle = (TextView) findViewById(R.id.progress_title_tv);
        progressMessage = (TextView) findViewById(R.id.progress_msg_tv);
        selectedSpaceSummary = (TextView) findViewById(R.id.selected_space_summary_tv);
        groupListContainer = (ViewGroup) findViewById(R.id.group_list_container);
        emptyContainer = (ViewGroup) findViewById(R.id.empty_content_container);

        // Only the progress panel shows at first; notifyState and loadPhotoGroups then switch
        // among the three containers, keeping one visible at a time.
        groupListContainer.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has finished; makes the action bar home view clickable and closes
        // the screen on tap.
        View goBack = findViewById(R.id.actionbar_home);
        goBack.setEnabled(true);
        goBack.setClickable(true);
        goBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        setTitle(getString(R.string.storage_similar_photo_group_list_window_title));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void notifyState(int status)
    {
        if (DebugLog.isLoggable(TAG, Log.DEBUG))
        {
            DebugLog.debug(TAG, "imageUpdate() is called,status is:" + status);
        }
        // Status 1 only swaps the visible panels after 100 ms and loads nothing; any other status
        // reloads with flag 2, which shows the empty panel and opens the report if no groups
        // remain.
        if (status == 1)
        {
            uiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    emptyContainer.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);
                    groupListContainer.setVisibility(View.VISIBLE);
                }
            }, 100);
        }
        else
        {
            loadPhotoGroups(2);
        }
    }

    /**
     * Blocking: runs a DAO query and a MediaStore query, so it is meant for a background thread,
     * as loadPhotoGroups uses it. Groups with fewer than two photos are dropped, each kept group's
     * totalSize is the sum of its photo sizes, and the result is sorted largest total first.
     */
    public static ArrayList<PhotoGroup> loadGroupsSync(Context context)
    {
        ImageHashDao dao = new ImageHashDao(context);
        Map<ImageInfo, List<ImageInfo>> groupMap = dao.getDuplicateGroups();
        if (DebugLog.isLoggable(TAG, Log.DEBUG))
        {
            DebugLog.debug(TAG, "loadDataSync() is called," + "groupMap size is:" + groupMap.size() + ","
                    + "groupMap is:" + groupMap);
        }
        ArrayList<PhotoGroup> photoGroups = new ArrayList<PhotoGroup>();
        // Paths are lower-cased on both sides, so lookups ignore case; images outside DCIM are
        // absent from the map and get no MediaStore id here.
        HashMap<String, Long> pathToIdMap = loadMediaIdsByPath(context);
        PhotoGroup photoGroup;
        ImageInfo imageInfo;
        Long idObj;
        for (Map.Entry<ImageInfo, List<ImageInfo>> keyVal : groupMap.entrySet())
        {
            // A single photo has nothing to be similar to. Example: entries A to [A, B] and C to
            // [C] yield one group, from the first entry.
            if (keyVal.getValue().size() >= 2)
            {
                photoGroup = new PhotoGroup();
                photoGroup.groupId = keyVal.getKey().getGroupName();
                // Keeps the DAO's list object itself, so the setIdFromMediaStore calls below
                // change the photos the group returns.
                photoGroup.photoList = keyVal.getValue();
                int photoSize = photoGroup.photoList.size();
                for (int i = 0; i < photoSize; i++)
                {
                    imageInfo = photoGroup.photoList.get(i);
                    idObj = pathToIdMap.get(imageInfo.getPath().toLowerCase());
                    if (idObj != null)
                    {
                        imageInfo.setIdFromMediaStore(idObj.longValue());
                    }
                    // Sums every photo, including the key photo. Example: sizes of 2 MB and 3 MB
                    // give a totalSize of 5 MB.
                    photoGroup.totalSize += imageInfo.getSize();
                }
                photoGroups.add(photoGroup);
                if (DebugLog.isLoggable(TAG, Log.DEBUG))
                {
                    DebugLog.debug(TAG, "groupId is:" + photoGroup.groupId + "," + "photoList size is:"
                            + photoGroup.photoList.size() + "," + "photoList is:" + photoGroup.photoList);
                }
            }
        }
        // PhotoGroup.compareTo orders by descending totalSize, so the biggest groups come first;
        // groups with equal size keep their order because Collections.sort is stable.
        Collections.sort(photoGroups);
        return photoGroups;
    }

    /**
     * triggerFlags is 1 from onCreate, 2 from notifyState and 3 from onValue, and only matters
     * when no groups load: 1 leaves the panels as they are, any other value shows the empty panel
     * and opens the report. Data is read on the background executor and all view work is posted to
     * uiHandler.
     */
    private void loadPhotoGroups(final int triggerFlags)
    {
        BackgroundExecutors.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final ArrayList<PhotoGroup> groups = loadGroupsSync(getApplicationContext());
                    // Only the sign of this count is used: above zero enables the recovery image.
                    final int recoveryPhotoNum = new ImageHashDao(BaseApplication.getInstance())
                            .countByState(3);
                    // Total device storage in bytes, the denominator of the percent shown in the
                    // ring.
                    final long totalSize = StorageHelper.getStorageInfo(getApplicationContext()).totalBytes;
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // With groups, the list is rebuilt with carried-over check marks;
                            // without groups on the first load, this branch and the next both skip
                            // and the panels stay unchanged.
                            if (groups.size() > 0)
                            {
                                // Indexes the photos now shown by path, so the freshly loaded
                                // ImageInfo objects can take over the check marks of the photos
                                // they replace.
                                HashMap<String, ImageInfo> allPhotoMap = new HashMap<String, ImageInfo>();
                                // Read on the UI thread, the same thread where clicks change check
                                // marks, so the two never run at once.
                                ArrayList<PhotoGroup> bakGroups = groupAdapter.getGroups();
                                int groupSize = bakGroups.size();
                                PhotoGroup photoGroup;
                                for (int i = 0; i < groupSize; i++)
                                {
                                    photoGroup = bakGroups.get(i);
                                    if (photoGroup.photoList != null && photoGroup.photoList.size() > 0)
                                    {
                                        int listSize = photoGroup.photoList.size();
                                        for (int j = 0; j < listSize; j++)
                                        {
                                            ImageInfo imageInfo = photoGroup.photoList.get(j);
                                            allPhotoMap.put(imageInfo.getPath(), imageInfo);
                                        }
                                    }
                                }
                                ImageInfo shownInfo;
                                long duplicateSize = 0;
                                groupSize = groups.size();
                                for (int i = 0; i < groupSize; i++)
                                {
                                    photoGroup = groups.get(i);
                                    // Example: groups of 5 MB and 7 MB give a duplicateSize of 12
                                    // MB, shown as text by updateUsedSpace and as a percent of
                                    // total storage in the ring.
                                    duplicateSize += photoGroup.totalSize;
                                    if (photoGroup.photoList != null && photoGroup.photoList.size() > 0)
                                    {
                                        int listSize = photoGroup.photoList.size();
                                        for (int j = 0; j < listSize; j++)
                                        {
                                            ImageInfo imageInfo = photoGroup.photoList.get(j);
                                            shownInfo = allPhotoMap.get(imageInfo.getPath());
                                            if (shownInfo != null)
                                            {
                                                imageInfo.setChecked(shownInfo.isChecked());
                                            }
                                        }
                                    }
                                }

                                groupListContainer.setVisibility(View.VISIBLE);
                                emptyContainer.setVisibility(View.GONE);
                                progressContainer.setVisibility(View.GONE);
                                // Must run before updateSelectionState, which counts the adapter's
                                // list and would otherwise recount the old groups.
                                groupAdapter.setGroups(groups);
                                updateUsedSpace(duplicateSize);
                                updateSelectionState();
                                // The ring shows duplicate bytes as a percentage of total storage,
                                // as computed by SizeFormatter.toPercent.
                                int percent = SizeFormatter.toPercent(duplicateSize, totalSize);
                                storageRateBar.setProgress(percent);
                            }
                            else if (triggerFlags != 1)
                            {
                                // Reached when a later load finds no groups, for example after the
                                // last checked photos were deleted; the empty panel shows and the
                                // report screen opens.
                                groupListContainer.setVisibility(View.GONE);
                                progressContainer.setVisibility(View.GONE);
                                emptyContainer.setVisibility(View.VISIBLE);
                                Intent toCompleteIntent = new Intent(SimilarPhotoGroupListActivity.this,
                                        ReportsActivity.class);
                                // Battery and memory values are passed as -1; only the storage
                                // extra carries selectedSize.
                                toCompleteIntent.putExtra("report_type", 9);
                                toCompleteIntent.putExtra("extra_report_type_battery_value", -1);
                                // selectedSize is the field last written by the select-all
                                // handler or by updateSelectionState, so the report receives the
                                // size selected before the delete and not a count from this load.
                                toCompleteIntent.putExtra("extra_report_type_empty", selectedSize <= 0);
                                toCompleteIntent.putExtra("extra_report_type_memory_value", -1);
                                toCompleteIntent.putExtra("extra_report_type_storage_value", selectedSize);
                                startActivity(toCompleteIntent);
                            }
                            // Runs for every result, including an empty first load, so the
                            // recovery image follows the DAO count after each load.
                            if (recoveryPhotoNum > 0)
                            {
                                recoveryView.setEnabled(true);
                                recoveryView.setImageResource(R.drawable.ic_recovery_activ);
                            }
                            else
                            {
                                recoveryView.setEnabled(false);
                                recoveryView.setImageResource(R.drawable.ic_recovery_disabled);
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    if (DebugLog.isLoggable(TAG, Log.DEBUG))
                    {
                        DebugLog.debugThrowable(TAG, "load data failed", e);
                    }
                    // Any exception from the DAO, MediaStore or storage lookup ends in a short
                    // toast posted to the UI thread, with the panels left as they were.
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(getApplicationContext(), "load data failed,please try again later",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    // Maps lower-cased paths of images under DCIM to their MediaStore ids.
    private static HashMap<String, Long> loadMediaIdsByPath(Context context)
    {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        HashMap<String, Long> pathToIdMap = new HashMap<String, Long>();
        // Selects only id and path columns, and the LIKE pattern keeps rows whose path contains a
        // DCIM directory segment anywhere.
        Cursor cr = resolver.query(uri, new String[]
        {
                MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA
        }, MediaStore.Images.Media.DATA + " like ?", new String[]
        {
            "%/" + Environment.DIRECTORY_DCIM + "/%"
        }, null);
        try
        {
            // A null cursor or an empty result leaves the map empty, and loadGroupsSync then sets
            // no media ids.
            if (cr != null && cr.moveToFirst())
            {
                do
                {
                    // If two rows lower-case to the same path, the later row's id replaces the
                    // earlier one.
                    pathToIdMap.put(
                            cr.getString(cr.getColumnIndex(MediaStore.Images.Media.DATA)).toLowerCase(),
                            cr.getLong(cr.getColumnIndex(MediaStore.Images.Media._ID)));
                }
                while (cr.moveToNext());
            }
        }
        finally
        {
            // Runs even when a read throws, so the cursor is closed on every path.
            if (null != cr)
            {
                cr.close();
            }
        }
        if (DebugLog.isLoggable(TAG, Log.DEBUG))
        {
            DebugLog.debug(TAG, "pathToIdMap is:" + pathToIdMap);
        }
        return pathToIdMap;
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches among the three views this activity registered itself on: the delete button,
        // the recovery image and the select-all box.
        int viewId = v.getId();
        if (viewId == R.id.del_btn)
        {
            // Walks every photo: checked ones get delete flag 1 and the batch timestamp and go
            // into delPhotoList, while the flags below record whether all photos or some whole
            // group is checked, choosing the warning text.
            ArrayList<PhotoGroup> groupList = groupAdapter.getGroups();
            int groupListSize = groupList.size();
            final ArrayList<ImageInfo> delPhotoList = new ArrayList<ImageInfo>();
            // Starts true and turns false at the first unchecked photo; with no photos at all it
            // stays true.
            boolean allSelected = true;
            boolean groupSelectAll = false;
            long delSize = 0;
            // One timestamp shared by the whole batch, taken once before the loop.
            long tick = System.currentTimeMillis();
            for (int i = 0; i < groupListSize; i++)
            {
                PhotoGroup photoGroup = groupList.get(i);
                if (photoGroup.photoList != null && photoGroup.photoList.size() > 0)
                {
                    int listSize = photoGroup.photoList.size();
                    boolean currentGroupAllSelected = true;
                    for (int j = 0; j < listSize; j++)
                    {
                        ImageInfo imgTmp = photoGroup.photoList.get(j);
                        if (imgTmp.isChecked())
                        {
                            // These marks are set on the shown objects here, before the user
                            // confirms.
                            imgTmp.setDeleteFlag(1);
                            imgTmp.setTimeStamp(tick);
                            delPhotoList.add(imgTmp);
                            delSize += imgTmp.getSize();
                        }
                        else
                        {
                            allSelected = false;
                            currentGroupAllSelected = false;
                        }
                    }
                    // Example: groups [A checked, B checked] and [C checked, D unchecked] give
                    // allSelected false and groupSelectAll true, so the first warning text is
                    // used.
                    if (currentGroupAllSelected)
                    {
                        groupSelectAll = true;
                    }
                }
            }
            // The plural form is chosen by the number of checked photos, and the same number is
            // formatted into the text.
            String msg = getResources().getQuantityString(
                    R.plurals.storage_similar_photo_group_list_del_dlg_title, delPhotoList.size(), delPhotoList.size());
            PhotoCleanManager.getInstance().getDelayHours(getApplicationContext());
            getResources();
            CharSequence warnMsg = "";
            // allSelected wins over groupSelectAll; when neither holds, the warning stays an empty
            // string.
            if (allSelected)
            {
                String warnText = getString(R.string.storage_similar_photo_group_list_del_dlg_warn_msg2);
                SpannableStringBuilder ssb = new SpannableStringBuilder(warnText);
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
                // The red span covers the whole warning text.
                ssb.setSpan(redSpan, 0, warnText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                warnMsg = ssb;
            }
            else if (groupSelectAll)
            {
                String warnText = getString(R.string.storage_similar_photo_group_list_del_dlg_warn_msg1);
                SpannableStringBuilder ssb = new SpannableStringBuilder(warnText);
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
                ssb.setSpan(redSpan, 0, warnText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                warnMsg = ssb;
            }
            // delSize is a long sum of byte sizes, and it is copied into a final variable so the
            // background task can use it in the analytics event.
            final long totalDeleteSize = delSize;
            ConfirmationDialogFragment
                    .newInstance(msg,
                            warnMsg,
                            getString(R.string.storage_similar_photo_del_dlg_cancel_btn_text),
                            getString(R.string.storage_similar_photo_del_dlg_del_btn_text),
                            new ConfirmationDialogFragment.ConfirmationListener()
                            {
                                @Override
                                public void onConfirm()
                                {
                                    if (DebugLog.isLoggable(TAG, Log.DEBUG))
                                    {
                                        DebugLog.debug(TAG, "delPhotoList is:" + delPhotoList);
                                    }
                                    BackgroundExecutors.submit(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            try
                                            {
                                                ImageHashDao dao = new ImageHashDao(getApplicationContext());
                                                // Runs before the notification, so a reload
                                                // triggered by that notification reads the updated
                                                // rows.
                                                dao.updateDeleteState(delPhotoList);
                                                // Type 1 is one of the types this activity registers
                                                // for, and onValue answers it with
                                                // loadPhotoGroups(3), which shows the empty panel
                                                // and report if no groups remain.
                                                CallbackDispatcher.getInstance().notifyListeners(
                                                        "SimilarPhotoGroupListActivity", 1, delPhotoList);
                                                PhotoCleanManager.getInstance().scheduleCleanup(
                                                        getApplicationContext());
                                                String label = getString(R.string.ga_event_label_clean_similar_photos);
                                                AnalyticsEvents.sendStorageCleanEvent(getApplicationContext(),
                                                        3,
                                                        label,
                                                        totalDeleteSize, null);
                                            }
                                            catch (Exception e)
                                            {
                                                if (DebugLog.isLoggable(TAG, Log.DEBUG))
                                                {
                                                    DebugLog.debugThrowable(TAG, "delete photo failed", e);
                                                }
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onCancel()
                                {

                                }
                            })
                    .show(getSupportFragmentManager(),
                            "com.zenrivio.batteryadvisor.activity.storage.SimilarPhotoGroupListActivity.DelSimilarPhoto");
        }
        else if (viewId == R.id.jump_recovery_iv)
        {
            // Opens the trash screen; the image is enabled only while the DAO count for state 3 is
            // above zero.
            Intent intent = new Intent(BaseApplication.getInstance(), TrashCanActivity.class);
            startActivity(intent);
        }
        else if (viewId == R.id.select_all_cb)
        {
            // The box's new state is applied to every photo; count and size grow only when
            // selecting, so clearing leaves both at 0. The UI then updates like
            // updateSelectionState, except for the select-all box, which already shows the new
            // state.
            boolean select = ((CheckBox) v).isChecked();
            int selectedCount = 0;
            long selectedSize = 0;
            ArrayList<PhotoGroup> groupList = groupAdapter.getGroups();
            if (groupList != null && groupList.size() > 0)
            {
                int size = groupList.size();
                for (int i = 0; i < size; i++)
                {
                    PhotoGroup group = groupList.get(i);
                    if (group.photoList != null && group.photoList.size() > 0)
                    {
                        int listSize = group.photoList.size();
                        for (int j = 0; j < listSize; j++)
                        {
                            ImageInfo info = group.photoList.get(j);
                            info.setChecked(select);
                            if (select)
                            {
                                selectedCount++;
                                selectedSize += info.getSize();
                            }
                        }
                    }
                }
            }
            // This and updateSelectionState write the field used by the report extras.
            this.selectedSize = selectedSize;
            deleteButton.setEnabled(selectedCount > 0);
            if (selectedCount > 0)
            {
                selectedSpaceSummary.setVisibility(View.VISIBLE);
                String sizeExpr = SizeFormatter.formatSize(getApplicationContext(), selectedSize, 2);
                selectedSpaceSummary.setText(
                        getString(R.string.storage_similar_photo_group_list_selected_space_summary, sizeExpr));
            }
            else
            {
                selectedSpaceSummary.setVisibility(View.INVISIBLE);
                selectedSpaceSummary.setText("");
            }
            // Rebinding each row calls setPhotos again, so every photo checkbox shows its new
            // state.
            groupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Bytes of checked photos from the last recount or select-all click; 0 until either runs.
     */
    private long selectedSize = 0;

    private void updateUsedSpace(long duplicateSize)
    {
        String sizeExpr = SizeFormatter.formatSize(getApplicationContext(), duplicateSize, 1);
        usedSpaceView.setText(getString(R.string.storage_similar_photo_used_space, sizeExpr));
    }

    /**
     * One listener shared by every photo checkbox. Its tag is the PhotoViewHolder set in the
     * constructor, whose info is the photo bound last. By the time onClick runs the box has
     * already toggled, so isChecked is the new state.
     */
    private View.OnClickListener itemCheckListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            PhotoViewHolder holder = (PhotoViewHolder) v.getTag();
            boolean select = holder.checkBox.isChecked();
            holder.info.setChecked(select);
            updateSelectionState();
        }
    };

    /**
     * Recounts from scratch over all groups: checked count, total count and checked bytes drive
     * the delete button, the summary text and the select-all box. Example: 4 photos with all 4
     * checked checks the box; with no photos it stays unchecked because at least one checked photo
     * is required.
     */
    private void updateSelectionState()
    {
        ArrayList<PhotoGroup> groupList = groupAdapter.getGroups();
        int selectedCount = 0;
        int allCount = 0;
        long selectedSize = 0;
        int size = groupList.size();
        for (int i = 0; i < size; i++)
        {
            PhotoGroup group = groupList.get(i);
            if (group.photoList != null && group.photoList.size() > 0)
            {
                int listSize = group.photoList.size();
                for (int j = 0; j < listSize; j++)
                {
                    ImageInfo info = group.photoList.get(j);
                    allCount++;
                    if (info.isChecked())
                    {
                        selectedCount++;
                        selectedSize += info.getSize();
                    }
                }
            }
        }
        this.selectedSize = selectedSize;
        deleteButton.setEnabled(selectedCount > 0);
        if (selectedCount > 0)
        {
            selectedSpaceSummary.setVisibility(View.VISIBLE);
            String sizeExpr = SizeFormatter.formatSize(getApplicationContext(), selectedSize, 2);
            selectedSpaceSummary.setText(
                    getString(R.string.storage_similar_photo_group_list_selected_space_summary, sizeExpr));
        }
        else
        {
            selectedSpaceSummary.setVisibility(View.INVISIBLE);
            selectedSpaceSummary.setText("");
        }
        if (selectedCount == allCount && selectedCount > 0)
        {
            selectAllBox.setChecked(true);
        }
        else
        {
            selectAllBox.setChecked(false);
        }
    }

    /**
     * Types 1 and 2 reload with flag 3; type 5 with a List value copies check marks from the
     * passed photos onto the shown ones, matched by path.
     */
    @Override
    public void onValue(String category, int type, Object value)
    {
        if (type == 1 || type == 2)
        {
            loadPhotoGroups(3);
        }
        else if (type == 5 && value instanceof List<?>)
        {
            boolean hasUpdate = false;
            List<?> list = (List<?>) value;
            if (list != null && list.size() > 0)
            {
                ArrayList<PhotoGroup> groupList = groupAdapter.getGroups();
                int groupSize = groupList.size();
                // Indexes the shown photos by path, so each passed photo finds its shown twin in
                // one lookup; paths with no twin are only logged.
                HashMap<String, ImageInfo> allPhotoMap = new HashMap<String, ImageInfo>();
                PhotoGroup photoGroup;
                for (int i = 0; i < groupSize; i++)
                {
                    photoGroup = groupList.get(i);
                    if (photoGroup.photoList != null && photoGroup.photoList.size() > 0)
                    {
                        int listSize = photoGroup.photoList.size();
                        for (int j = 0; j < listSize; j++)
                        {
                            ImageInfo imageInfo = photoGroup.photoList.get(j);
                            allPhotoMap.put(imageInfo.getPath(), imageInfo);
                        }
                    }
                }
                int listSize = list.size();
                for (int i = 0; i < listSize; i++)
                {
                    // Each element is cast to ImageInfo, so a type 5 value must be a list holding
                    // only ImageInfo.
                    ImageInfo imageInfo = (ImageInfo) list.get(i);
                    String passedPath = imageInfo.getPath();
                    ImageInfo shownInfo = allPhotoMap.get(passedPath);
                    if (shownInfo != null)
                    {
                        if (shownInfo.isChecked() != imageInfo.isChecked())
                        {
                            shownInfo.setChecked(imageInfo.isChecked());
                            hasUpdate = true;
                        }
                    }
                    else
                    {
                        if (DebugLog.isLoggable(TAG, Log.DEBUG))
                        {
                            DebugLog.debug(TAG, "passedPath is:" + passedPath + "," + "allPhotoMap is:" + allPhotoMap);
                        }
                    }
                }
                // Recounts and rebinds only when at least one check mark changed.
                if (hasUpdate)
                {
                    updateSelectionState();
                    groupAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels the ImageManager only when isScanSimilar returned true in onCreate.
        if (cacheEnabled)
        {
            ImageManager.getInstance(this).cancel();
        }
        // Undoes each registration made in onCreate, with the same three dispatcher types.
        ScanImageServer.getInstance().removeListener(this);
        CallbackDispatcher.getInstance().unregisterListener(1, this);
        CallbackDispatcher.getInstance().unregisterListener(2, this);
        CallbackDispatcher.getInstance().unregisterListener(5, this);
    }

    /**
     * Stored as the row view's tag; onItemClick reads photoAdapter from it to find the tapped
     * group's photos.
     */
    class GroupViewHolder
    {
        private TextView countView;
        private TextView sizeView;
        private RecyclerView photoListView;
        private PhotoAdapter photoAdapter;
    }

    /**
     * Keeps one list object for its whole life: setGroups replaces its contents, so getGroups
     * always returns the same list, which the activity's methods walk and change check marks
     * through. A null or empty argument just clears it.
     */
    class GroupAdapter extends BaseAdapter
    {
        private ArrayList<PhotoGroup> groups = new ArrayList<PhotoGroup>();

        public void setGroups(ArrayList<PhotoGroup> groups)
        {
            if (groups != null && groups.size() != 0)
            {
                this.groups.clear();
                this.groups.addAll(groups);
            }
            else
            {
                this.groups.clear();
            }
            notifyDataSetChanged();
        }

        public ArrayList<PhotoGroup> getGroups()
        {
            return groups;
        }

        @Override
        public int getCount()
        {
            return groups.size();
        }

        @Override
        public Object getItem(int position)
        {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            GroupViewHolder groupViewHolder;
            // The RecyclerView setup, decoration and PhotoAdapter are created only when a row view
            // is new, so a reused row never gets a second decoration.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.similar_photo_group_list_item, null);
                groupViewHolder = new GroupViewHolder();
                groupViewHolder.countView = (TextView) convertView.findViewById(R.id.group_duplicate_photo_num_tv);
                groupViewHolder.sizeView = (TextView) convertView.findViewById(R.id.group_duplicate_photo_size_tv);
                groupViewHolder.photoListView = (RecyclerView) convertView
                        .findViewById(R.id.photo_list_layout);
                groupViewHolder.photoListView.setHasFixedSize(true);
                LinearLayoutManager layoutManager = new LinearLayoutManager(SimilarPhotoGroupListActivity.this,
                        LinearLayoutManager.HORIZONTAL, false);
                groupViewHolder.photoListView.setLayoutManager(layoutManager);
                groupViewHolder.photoListView
                        .addItemDecoration(new SpaceItemDecoration(itemSpacing));
                groupViewHolder.photoAdapter = new PhotoAdapter();
                convertView.setTag(groupViewHolder);
            }
            else
            {
                groupViewHolder = (GroupViewHolder) convertView.getTag();
            }
            PhotoGroup group = groups.get(position);

            groupViewHolder.countView.setText(getString(
                    R.string.storage_similar_photo_group_list_group_duplicate_num, group.photoList.size()));
            groupViewHolder.sizeView.setText(SizeFormatter.formatSize(getApplicationContext(), group.totalSize, 2));
            // The row adapter holds its own list, but addAll copies references, so checkbox
            // changes reach the same ImageInfo objects the group holds.
            groupViewHolder.photoAdapter.setPhotos(group.photoList);
            groupViewHolder.photoListView.setAdapter(groupViewHolder.photoAdapter);

            return convertView;
        }

    }

    /**
     * One per thumbnail; it tags its checkbox with itself, so itemCheckListener can reach the
     * bound ImageInfo.
     */
    class PhotoViewHolder extends RecyclerView.ViewHolder
    {
        private ImageInfo info;
        private PhotoAdapter adapter;
        private ImageView thumbView;
        private TextView sizeView;
        private CheckBox checkBox;

        public PhotoViewHolder(PhotoAdapter adapter, View itemView)
        {
            super(itemView);
            this.adapter = adapter;
            thumbView = (ImageView) itemView.findViewById(R.id.photo_iv);
            sizeView = (TextView) itemView.findViewById(R.id.photo_size_tv);
            checkBox = (CheckBox) itemView.findViewById(R.id.photo_cb);
            checkBox.setTag(this);
            checkBox.setOnClickListener(itemCheckListener);
            Drawable drawable = resources.getDrawable(R.drawable.btn_unchecked_enabled);
            int vPadding = checkBox.getCompoundPaddingTop() + checkBox.getCompoundPaddingBottom();
            int minHeight = drawable.getIntrinsicHeight() + vPadding;
            checkBox.setMinHeight(minHeight);
            // Applies the square size from onCreate; the params type requires the thumbnail's
            // parent to be a RelativeLayout.
            thumbView.setLayoutParams(new RelativeLayout.LayoutParams(photoViewWidth, photoViewHeight));
        }
    }

    class PhotoAdapter extends RecyclerView.Adapter
    {
        /**
         * Own list, refilled by setPhotos; a null or empty source leaves it empty.
         */
        private ArrayList<ImageInfo> photos = new ArrayList<ImageInfo>();

        public void setPhotos(List<ImageInfo> srcPhotos)
        {
            if (srcPhotos == null || srcPhotos.size() == 0)
            {
                photos.clear();
            }
            else
            {
                photos.clear();
                photos.addAll(srcPhotos);
            }
            notifyDataSetChanged();
        }

        public List<ImageInfo> getPhotos()
        {
            return photos;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createPhotoViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindPhotoViewHolder((PhotoViewHolder) holder, position);
        }

        public PhotoViewHolder createPhotoViewHolder(ViewGroup parent, int viewType)
        {
            View convertView = LayoutInflater.from(getApplicationContext()).inflate(
                    R.layout.similar_photo_group_list_photo_list_item, null);
            PhotoViewHolder holder = new PhotoViewHolder(this, convertView);
            return holder;
        }

        /**
         * holder.info is set before the checkbox state, so a later click updates the photo now
         * shown. setChecked does not fire the OnClickListener, so binding never changes data.
         */
        public void bindPhotoViewHolder(PhotoViewHolder holder, int position)
        {
            ImageInfo imageInfo = photos.get(position);
            if (DebugLog.isLoggable(TAG, Log.DEBUG))
            {
                DebugLog.debug(TAG, "imageInfo is:" + imageInfo + "," + "mPhotoList is:" + photos);
            }
            holder.info = imageInfo;
            // Glide.with on an activity being torn down can throw, so no load starts once
            // finishing has begun.
            if (!isFinishing())
            {
                Glide.with(SimilarPhotoGroupListActivity.this)
                        .load(imageInfo.getPath()).into(holder.thumbView);
            }
            holder.sizeView.setText(SizeFormatter.formatSize(getApplicationContext(), imageInfo.getSize(), 2));
            holder.checkBox.setChecked(imageInfo.isChecked());
        }

        @Override
        public int getItemCount()
        {
            return photos.size();
        }
    }

    /**
     * Raw Comparable: compareTo casts its argument, so comparing with anything other than a
     * PhotoGroup throws ClassCastException.
     */
    public static class PhotoGroup implements Comparable
    {
        public String groupId;
        public long totalSize;
        public List<ImageInfo> photoList;

        @Override
        public int compareTo(Object another)
        {
            PhotoGroup anotherPhotoGroup = (PhotoGroup) another;
            return compareBySize(anotherPhotoGroup);
        }

        /**
         * Descending order: a group of 7 MB compared with one of 5 MB returns -1, so the larger
         * group sorts first; equal totals return 0.
         */
        public int compareBySize(PhotoGroup another)
        {
            if (totalSize > another.totalSize)
            {
                return -1;
            }
            else if (totalSize < another.totalSize)
            {
                return +1;
            }
            return 0;
        }

        /**
         * Used in the debug log lines of loadGroupsSync, showing the id and the photo list.
         */
        @Override
        public String toString()
        {
            return "SimilarPhotoGroup{" +
                    "groupId=" + groupId +
                    ",photoList=" + photoList +
                    "}";
        }

    }

}
