/*
 * Runs a blurry-image scan and shows each accepted result as a card in a three-column grid, where
 * the user can select cards and delete them. Scan callbacks put images into pendingQueue and
 * foundPhotos, add to totalSize and post message 0 to uiHandler; the handler then draws cards in
 * small batches and keeps a progress tile at the end of the grid until the scan ends. Selection
 * lives in selectedPhotos and is changed by each card's checkbox and by the select-all box. A
 * confirmed delete removes the checked cards at once; a background task then marks the photos
 * through ImageHashDao, schedules cleanup and posts messages back to refresh the button, usage
 * figures and trash icon. removalListener is registered with CallbackDispatcher in onCreate and
 * unregistered in onDestroy, and removes cards for images that are deleted elsewhere.
 */
package com.zenrivio.batteryadvisor.activity.storage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.BaseApplication;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.reports.ReportsActivity;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.cleaner.image.ImageHashDao;
import com.zenrivio.cleaner.image.ImageInfo;
import com.zenrivio.cleaner.image.ImageUtils;
import com.zenrivio.cleaner.image.PhotoCleanManager;
import com.zenrivio.cleaner.image.blur.BlurryFindCallback;
import com.zenrivio.cleaner.image.blur.BlurryImagesFinder;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.concurrent.ItemCollection;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.sc.activity.PhotoZoomingActivity;
import com.zenrivio.sc.activity.TrashCanActivity;
import com.zenrivio.sc.utils.ConfirmationDialogFragment;
import com.zenrivio.sc.utils.SizeFormatter;
import com.zenrivio.sc.utils.StorageHelper;
import com.zenrivio.utils.CallbackDispatcher;
import com.zenrivio.widget.Button;
import com.zenrivio.widget.RoundProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BlurryPhotoGroupListActivity extends BaseActivity {

    /**
     * Log tag used by every DebugLog call in this activity.
     */
    private final static String OPTION_CLEAR_TAG = "BlurryImagsActivity";

    /**
     * Created in onCreate and cancelled in onDestroy with the same scanListener.
     */
    private BlurryImagesFinder scanner;
    private TextView usedSpaceText; // 图片使用总大小控件
    private RoundProgressBar storageRateBar; // 图片占用空间比例控件
    private GridLayout photoGrid; // 图片网格控件
    private CheckBox selectAllBox;
    private TextView selectText;
    private TextView selectedSpaceSummary; // 已选择图片的大小总合控件
    private Button deleteButton; // 删除按钮
    /**
     * Computed once in initViews; imageHeight is set equal to it, so thumbnails and the progress
     * tile are square.
     */
    private int imageWidth; // 自适应后图片宽度
    private int imageHeight; // 自适应后图片高度
    private ImageView recoveryView;
    /**
     * True while a message 0 drain is posted or running, so a burst of found images posts only one
     * drain chain; flushPendingPhotos resets it when the queue is empty.
     */
    private AtomicBoolean refreshScheduled = new AtomicBoolean(false);
    /**
     * Images accepted by the scan that have no card yet; flushPendingPhotos turns them into cards
     * and removes them.
     */
    private ItemCollection<ImageInfo> pendingQueue = new UniqueItemList<ImageInfo>();
    /**
     * Every accepted image that has not been deleted; used for the empty-result report, select-all
     * syncing and the list handed to the zoom screen.
     */
    private ItemCollection<ImageInfo> foundPhotos = new UniqueItemList<ImageInfo>();
    /**
     * Set once by onFindEnd; after that a drain does not re-add the progress tile, and the
     * select-all controls can appear.
     */
    private AtomicBoolean scanFinished = new AtomicBoolean(false);
    /**
     * Byte total of accepted images, reset in onFindStart and reduced as photos are deleted; it
     * drives the usage bar and text.
     */
    private long totalSize = 0;
    /**
     * Kept free of duplicates by the contains checks made before each add.
     */
    private List<ImageInfo> selectedPhotos = new ArrayList<ImageInfo>();
    private AtomicInteger counter = new AtomicInteger(0);
    /**
     * Progress tile, inflated once by getProcessView and then moved in and out of the grid.
     */
    private View processView;

    /**
     * Multiplies by screen density and truncates, e.g. 15 dp at density 2.0 gives 30 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    private void addProcessView() {
        if (DebugLog.isLoggable(OPTION_CLEAR_TAG, Log.DEBUG)) {
            DebugLog.verbose(OPTION_CLEAR_TAG, "addProcessView");
        }

        // Undefined start and span 1 on both axes let GridLayout put the tile in the next free
        // cell after the last card. It uses the same size and the same 15 dp right and bottom
        // margins as a thumbnail.
        final View item_pro = getProcessView();
        GridLayout.Spec recoveryLayoutSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
        GridLayout.Spec columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
        GridLayout.LayoutParams launcher = new GridLayout.LayoutParams(
                recoveryLayoutSpec, columnSpec);
        launcher.width = imageWidth;
        launcher.height = imageHeight;
        launcher.setMargins(0, 0, dpToPx(15), dpToPx(15));
        // The grid params passed to addView below are the ones the grid applies.
        item_pro.setLayoutParams(new LinearLayout.LayoutParams(launcher.width, launcher.height));
        photoGrid.addView(item_pro, launcher); // 动态添加加载进度控件
    }

    private View getProcessView() {

        // Inflated without attaching, so the same view can be removed and added again on every
        // drain.
        if (null == processView) {
            final LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext());
            processView = inflater.inflate(R.layout.image_progress, photoGrid, false);
        }

        return processView;
    }

    private void removeProcessView() {
        if (DebugLog.isLoggable(OPTION_CLEAR_TAG, Log.DEBUG)) {
            DebugLog.verbose(OPTION_CLEAR_TAG, "removeProcessView");
        }
        photoGrid.removeView(processView); // 移除加载状态百分比控件
    }

    /**
     * Opens ReportsActivity with report type 16 and only a storage value; battery and memory are
     * sent as -1. A storage value of zero or less marks the report as empty, as when onFindEnd
     * passes -1 because nothing was found.
     */
    private void showReport(long storage) {
        final Intent intent = new Intent(BlurryPhotoGroupListActivity.this, ReportsActivity.class);
        intent.putExtra("report_type", 16);
        intent.putExtra("extra_report_type_battery_value", -1);
        intent.putExtra("extra_report_type_empty", storage <= 0);
        intent.putExtra("extra_report_type_memory_value", -1);
        intent.putExtra("extra_report_type_storage_value", storage);
        startActivity(intent);
    }

    private boolean isAlreadyAdded(ImageInfo image) {
        boolean ret = false;
        for (ImageInfo i : pendingQueue.snapshot()) {
            // Matches by path only, and only against images still in pendingQueue, so a photo
            // whose card has already been drawn is not found here. An empty or null path never
            // matches.
            if ((!TextUtils.isEmpty(image.getPath())) && (image.getPath().equals(i.getPath()))) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * 更新图片已使用空间百分比.
     */
    private void updateUsedSpace() {
        // Usage is totalSize as a percentage, from SizeFormatter.toPercent, of the device total
        // that StorageHelper reports.
        final long countSize = StorageHelper.getStorageInfo(getApplicationContext()).totalBytes;
        final int usedPercent = SizeFormatter.toPercent(totalSize, countSize);
        storageRateBar.setProgress(usedPercent); // 更新百分比控件数值
        updateUsedSpaceText(totalSize);
    }

    private void scheduleUiUpdate() {
        // When a drain is already pending nothing is posted; the pending drain picks up the new
        // items because it reads the queue when it runs.
        if (!refreshScheduled.get()) {
            refreshScheduled.set(true);
            uiHandler.sendEmptyMessage(0);
        }
    }

    private void flushPendingPhotos() {
        int adds = 0;
        // Iterates a snapshot, so removing from the queue inside the loop is allowed. The break
        // after adds exceeds 3 caps each message at four cards; a queue of 10 takes three messages
        // (4, 4, 2).
        for (ImageInfo photo : pendingQueue.snapshot()) {
            addPhotoView(photo);
            pendingQueue.remove(photo);
            adds++;

            if (adds > 3) {
                break;
            }
        }
        // Remaining items are handled by posting another message 0 rather than looping here, so
        // other queued messages run between batches; the flag stays true meanwhile.
        if (pendingQueue.size() > 0) {
            uiHandler.sendEmptyMessage(0);
        } else {
            // The select-all controls appear only once the scan has ended and every queued card
            // has been drawn.
            if (scanFinished.get()) {
                selectAllBox.setVisibility(View.VISIBLE);
                selectText.setVisibility(View.VISIBLE);
            }
            refreshScheduled.set(false);
        }
    }

    /**
     * 更新图片已使用空间标识文字
     */
    private void updateUsedSpaceText(long size) {
        String formattedSize = SizeFormatter.formatSize(getApplicationContext(), size, 1);
        usedSpaceText.setText(getString(R.string.storage_blurry_photo_used_space, formattedSize));
    }

    private void initViews() {
        // 图片总大小
        usedSpaceText = (TextView) findViewById(R.id.used_space);
        // 进度条
        storageRateBar = (RoundProgressBar) findViewById(R.id.photo_storage_rate_rpb);
        // 删除按钮
        deleteButton = (Button) findViewById(R.id.del_btn);
        // Disabled until something is selected. It shares itemClickListener with the card
        // checkboxes, which tells them apart by view type and id.
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(itemClickListener);
        // 已选空间
        selectedSpaceSummary = (TextView) findViewById(R.id.selected_space_summary_tv);
        selectAllBox = (CheckBox) findViewById(R.id.selectedAll);
        selectText = (TextView) findViewById(R.id.selectText);
        selectAllBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v instanceof CheckBox) {
                    CheckBox photoView = (CheckBox) v;
                    // The checkbox has already toggled when this runs, so checked means select
                    // every shown card and unchecked means clear them all.
                    if (photoView.isChecked()) {
                        selectAll();
                    } else {
                        deselectAll();
                    }
                }
            }
        });
        // Hidden until flushPendingPhotos sees a finished scan with an empty queue.
        selectAllBox.setVisibility(View.GONE);
        selectText.setVisibility(View.GONE);
        // 回收站
        recoveryView = (ImageView) findViewById(R.id.jump_recovery_iv);
        recoveryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TrashCanActivity.class);
                startActivity(intent);
            }

        });

        // 图片大小
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Subtracts two 20 dp amounts and two 15 dp amounts from the screen width and divides by
        // three columns. For example, 1080 px at density 3 gives (1080 - 120 - 90) / 3 = 290 px.
        imageWidth = (width - dpToPx(20) * 2 - dpToPx(15) * 2) / 3;
        imageHeight = imageWidth;
        if (DebugLog.isLoggable(OPTION_CLEAR_TAG, Log.DEBUG)) {
            DebugLog.verbose(OPTION_CLEAR_TAG,
                    "initUI mImage_width=" + imageWidth + ",mImage_height=" + imageHeight
                            + ",width=" + width);
        }
    }

    private void selectAll() {

        // Walks the cards now in the grid, so photos still waiting in pendingQueue are not
        // selected.
        int childCount = photoGrid.getChildCount();

        CheckBox checkBox = null;
        PhotoTag tag;

        for (int i = 0; i < childCount; i++) {
            checkBox = null;

            View ll = photoGrid.getChildAt(i);
            if (null != ll) {
                checkBox = (CheckBox) ll.findViewById(R.id.photo_cb);

                // The progress tile has no photo_cb, so the null check skips it.
                if (null != checkBox) {
                    checkBox.setChecked(true);

                    tag = (PhotoTag) checkBox.getTag();
                    if ((null != tag) && (!selectedPhotos.contains(tag.photo))) {
                        selectedPhotos.add(tag.photo);
                    }
                }
            }
        }

        // Refreshes the delete button and the summary from the new selection.
        updateDeleteButton();
    }

    /**
     * Unchecks every shown card and drops its photo from selectedPhotos.
     */
    private void deselectAll() {
        int childCount = photoGrid.getChildCount();

        CheckBox checkBox = null;
        PhotoTag tag = null;

        for (int i = 0; i < childCount; i++) {
            checkBox = null;

            View ll = photoGrid.getChildAt(i);
            if (null != ll) {
                checkBox = (CheckBox) ll.findViewById(R.id.photo_cb);

                if (null != checkBox) {
                    checkBox.setChecked(false);

                    tag = (PhotoTag) checkBox.getTag();
                    if ((null != tag)) {
                        selectedPhotos.remove(tag.photo);
                    }
                }
            }
        }

        updateDeleteButton();
    }

    /**
     * Bound to the main looper, so every view change posted from callbacks or the background
     * delete runs there. Message 0 draws a batch, 1 refreshes usage, 2 shows the progress tile, 3
     * hides it, 4 refreshes the delete button and summary, 5 refreshes the trash icon.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // The tile is taken out before new cards are added and put back after them, which
                // keeps it in the last cell while the scan runs.
                removeProcessView();
                flushPendingPhotos();

                if (!scanFinished.get()) {
                    addProcessView();
                }
                updateUsedSpace();
                break;

            case 1:
                updateUsedSpace();
                break;

            case 2:
                addProcessView();
                break;

            case 3:
                removeProcessView();
                break;

            case 4:
                updateDeleteButton();
                break;
            case 5:
                updateRecoveryIcon();
                break;
            default:
                break;
            }
        }
    };

    private BlurryFindCallback scanListener = new BlurryFindCallback() {
        @Override
        public void onFindStart() {
            // Starts a new total for this scan, then posts 2 and 1 so the tile appears and usage
            // shows zero.
            totalSize = 0;
            if (DebugLog.isLoggable(OPTION_CLEAR_TAG, Log.DEBUG)) {
                DebugLog.verbose(OPTION_CLEAR_TAG, "onStart");
            }

            uiHandler.sendEmptyMessage(2);
            uiHandler.sendEmptyMessage(1);
        }

        @Override
        public void onBlurryImageFound(ImageInfo image) {

            if (DebugLog.isLoggable(OPTION_CLEAR_TAG, Log.DEBUG)) {
                DebugLog.verbose(OPTION_CLEAR_TAG,
                        "onFounded path=" + image.getPath() + ",size=" + image.getSize() + ",blur="
                                + image.getBlur());
            }

            // Only images whose blur value passes ImageUtils.isWithinLimit are kept. A duplicate
            // is not added again but still schedules a drain.
            if (ImageUtils.isWithinLimit(image.getBlur())) {
                if (!isAlreadyAdded(image)) {
                    pendingQueue.add(image);
                    foundPhotos.add(image);
                    totalSize += image.getSize();
                }
                scheduleUiUpdate();
            }
        }

        @Override
        public void onFindEnd() {
            if (DebugLog.isLoggable(OPTION_CLEAR_TAG, Log.DEBUG)) {
                DebugLog.verbose(OPTION_CLEAR_TAG, "onFinish");
            }
            // Set before scheduling, so the drain that follows does not re-add the tile and can
            // reveal select-all. If the queue is already empty and no drain is pending, the posted
            // drain simply removes the tile.
            scanFinished.set(true);
            scheduleUiUpdate();
            uiHandler.sendEmptyMessage(1);
            TaskRunner.execute(new Runnable() {

                @Override
                public void run() {
                    // Opens the empty report only when the scan accepted no photo at all.
                    if (foundPhotos.size() <= 0) {
                        showReport(-1);
                    }
                }
            });
            scheduleUiUpdate();
        }
    };

    /**
     * Attached to each card's checkbox and thumbnail to link those views back to the card's
     * ImageInfo.
     */
    private static class PhotoTag {
        ImageInfo photo;
        boolean selected;
    }

    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v instanceof CheckBox && v.getId() == R.id.photo_cb) {
                PhotoTag photoTag = (PhotoTag) v.getTag();
                CheckBox photoView = (CheckBox) v;
                boolean isChecked = photoView.isChecked();
                if (photoTag != null) {
                    if (isChecked) {
                        if (!selectedPhotos.contains(photoTag.photo)) {
                            selectedPhotos.add(photoTag.photo);
                        }
                    } else {
                        selectedPhotos.remove(photoTag.photo);
                    }

                    // Keeps the select-all box in step with the counts; message 4 then refreshes
                    // the button and summary on the handler.
                    syncSelectAllBox();
                    uiHandler.sendEmptyMessage(4);
                }
            } else if (v instanceof Button && v.getId() == R.id.del_btn) {
                showDeleteConfirmation(); // 无论是否选中一张图片，都显示该确认对话框
            }
        }
    };

    @SuppressWarnings("unchecked")
    private CallbackDispatcher.ValueListener removalListener = new CallbackDispatcher.ValueListener() {

        @Override
        public void onValue(String key, int hashValue, Object value) {
            // Only a hashValue of 1 is handled; other values are ignored.
            if (hashValue == 1) {
                List<ImageInfo> list = (ArrayList<ImageInfo>) value;

                int childCount = photoGrid.getChildCount();

                CheckBox checkBox = null;
                PhotoTag tag = null;
                List<View> uiList = new ArrayList<View>();

                for (ImageInfo image : list) {
                    for (int index = 0; index < childCount; index++) {

                        View ll = photoGrid.getChildAt(index);
                        checkBox = (CheckBox) ll.findViewById(R.id.photo_cb);
                        // Skips the progress tile, which has no checkbox.
                        if (null == checkBox) {
                            continue;
                        }
                        tag = (PhotoTag) checkBox.getTag();
                        if (image.getPath().equals(tag.photo.getPath())) {
                            foundPhotos.remove(tag.photo);
                            uiList.add(ll);
                        }
                    }
                }
                // Views are removed only after the search ends, so getChildAt indexes stay valid
                // while the grid is walked.
                for (View shifter : uiList) {
                    photoGrid.removeView(shifter); // 从网格中移除已删除的图片
                }

                syncSelectAllBox();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blurry_photos_group_list);
        photoGrid = (GridLayout) findViewById(R.id.grid);
        // Three columns, matching the width split in initViews.
        photoGrid.setColumnCount(3);

        AnalyticsEvents.sendScreenViewEvent(getApplicationContext(), 25, (String) null, (String) null);
        initViews(); // 初始化UI控件
        // Registered here and unregistered in onDestroy with the same key and listener.
        CallbackDispatcher.getInstance().registerListener(1, removalListener);
        scanner = new BlurryImagesFinder(this.getApplicationContext());
        // Started after initViews because scan callbacks post messages that use those views.
        scanner.startFind(scanListener, true); // 初始化扫描
    }

    private void updateRecoveryIcon() {
        // Enabled only when ImageHashDao.countByState(3) is positive. The query runs on the
        // calling thread, which here is onResume or message 5.
        int size = new ImageHashDao(BaseApplication.getInstance()).countByState(3);
        if (this.recoveryView != null) {
            if (size > 0) {
                this.recoveryView.setEnabled(true);
                this.recoveryView.setImageResource(R.drawable.ic_recovery_activ);
            } else {
                this.recoveryView.setEnabled(false);
                this.recoveryView.setImageResource(R.drawable.ic_recovery_disabled);
            }
        }
    }

    /**
     * A card's height is the measured size label plus the square thumbnail plus 8 dp. For example,
     * a 40 px label and a 290 px thumbnail at density 3 give 40 + 290 + 24 = 354 px.
     */
    private synchronized void addPhotoView(ImageInfo photo) {
        if (DebugLog.isLoggable(OPTION_CLEAR_TAG, Log.DEBUG)) {
            DebugLog.verbose(OPTION_CLEAR_TAG, "addBlurryImageView path=" + photo.getPath());
        }

        View inflated = createPhotoView(photo);
        TextView textView = (TextView) inflated.findViewById(R.id.photo_size_tv);
        textView.measure(imageWidth, 0);
        int photoSizeHeight = textView.getMeasuredHeight();

        GridLayout.Spec recoveryLayoutSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
        GridLayout.Spec columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
        GridLayout.LayoutParams launcher = new GridLayout.LayoutParams(
                recoveryLayoutSpec, columnSpec);
        launcher.width = imageWidth;
        launcher.height = photoSizeHeight + imageHeight + dpToPx(8);
        launcher.setMargins(0, 0, dpToPx(15), dpToPx(15));
        inflated.setLayoutParams(new LinearLayout.LayoutParams(launcher.width, launcher.height));
        photoGrid.addView(inflated, launcher); // 动态添加图片卡片
    }

    /**
     * The title is pluralised by the number of selected photos and the message is empty.
     * Confirming removes the cards first and then updates the data in the background.
     */
    private void showDeleteConfirmation() {

        // 显示是否确认删除布局
        ConfirmationDialogFragment.newInstance(
                getResources().getQuantityString(
                        R.plurals.storage_blurry_photo_group_list_del_dlg_title,
                        selectedPhotos.size(), selectedPhotos.size()), "",
                getString(R.string.storage_blurry_photo_del_dlg_cancel_btn_text),
                getString(R.string.storage_blurry_photo_del_dlg_del_btn_text),
                new ConfirmationDialogFragment.ConfirmationListener() {
                    @Override
                    public void onCancel() {
                        // Do nothing.
                    }

                    @Override
                    public void onConfirm() {
                        removeSelectedViews(); // 从网格中移除已被选中的图片
                        deleteSelectedPhotos();
                    }
                }).show(getSupportFragmentManager(), "Blurry Pictures");
    }

    private void removeSelectedViews() {
        int childCount = photoGrid.getChildCount();

        CheckBox checkBox = null;
        View ll = null;
        List<View> uiList = new ArrayList<View>();

        // Chooses views by checkbox state rather than by selectedPhotos, and collects them first
        // so indexes don't shift while the grid is walked.
        for (int index = 0; index < childCount; index++) {
            ll = photoGrid.getChildAt(index);
            checkBox = (CheckBox) ll.findViewById(R.id.photo_cb);
            if (null == checkBox) {
                continue;
            }
            if (checkBox.isChecked()) {
                uiList.add(ll);
            }
        }
        for (View shifter : uiList) {
            photoGrid.removeView(shifter); // 从网格中移除已被选中的图片
        }
    }

    /**
     * Deleting works on a background executor. For each selected photo it builds a new ImageInfo
     * holding the path, the size, delete flag 2 and the current time. It also adds the photo's
     * bytes to the freed total, removes the photo from foundPhotos and lowers totalSize.
     */
    private void deleteSelectedPhotos() {
        if (DebugLog.isLoggable(OPTION_CLEAR_TAG, Log.DEBUG)) {
            DebugLog.verbose(OPTION_CLEAR_TAG, "******updateDelete*****");
        }

        BackgroundExecutors.submit(new Runnable() {

            @Override
            public void run() {
                ImageHashDao dal = new ImageHashDao(getApplicationContext());
                List<ImageInfo> list = new ArrayList<ImageInfo>();
                long totalDelete = 0;

                for (ImageInfo ii : selectedPhotos) {
                    ImageInfo img = new ImageInfo();
                    img.setPath(ii.getPath()); // 最后一次删除该图片的路径
                    totalDelete += ii.getSize();
                    img.setSize(ii.getSize()); // 最后一次的图片大小

                    img.setDeleteFlag(2);
                    img.setTimeStamp(System.currentTimeMillis());

                    list.add(img);

                    if (DebugLog.isLoggable(OPTION_CLEAR_TAG, Log.DEBUG)) {
                        DebugLog.verbose(OPTION_CLEAR_TAG,
                                "******updateDelete*****path=" + ii.getPath() + ",szie=" + ii.getSize()
                                        + ",delete=" + ii.getDeleteFlag());
                    }

                    foundPhotos.remove(ii);
                    totalSize -= ii.getSize();
                }

                // When no photo remains, the report opens with the bytes that were freed.
                if (foundPhotos.size() <= 0) {
                    showReport(totalDelete);
                }

                // Writes the delete flags first, then asks PhotoCleanManager to schedule cleanup.
                dal.updateDeleteState(list);
                PhotoCleanManager.getInstance().scheduleCleanup(getApplicationContext());

                // Cleared only after the loop above has read the list.
                selectedPhotos.clear(); // 清空待删除的图片列表
                String clean = getResources()
                        .getString(R.string.ga_event_label_clean_blurry_photos);
                AnalyticsEvents.sendStorageCleanEvent(getApplicationContext(),
                        4, clean,
                        (int) (totalDelete / 1024 / 1024), null);
                // These view updates are posted to the main-thread handler instead of being run
                // from this worker thread.
                uiHandler.sendEmptyMessage(4);
                uiHandler.sendEmptyMessage(1);
                uiHandler.sendEmptyMessage(5);
            }
        });
    }

    /**
     * 更新删除按钮可用状态
     */
    private void updateDeleteButton() {
        // The summary is shown only while at least one photo is selected.
        if (selectedPhotos.size() > 0) {
            deleteButton.setEnabled(true);
            updateSelectionSummary(true);
        } else {
            deleteButton.setEnabled(false);
            updateSelectionSummary(false);
        }
    }

    /**
     * 更新已选图片数量、占用总大小信息.
     */
    private void updateSelectionSummary(boolean selected) {
        if (!selected) {
            selectedSpaceSummary.setVisibility(View.GONE);
        } else {
            long size = 0;
            // Sums the bytes of the selected photos for the summary line, which also shows the
            // selection count.
            for (ImageInfo imageInfo : selectedPhotos) {
                size += imageInfo.getSize();
            }

            String formattedSize = SizeFormatter.formatSize(getApplicationContext(), (int) size, 2);
            selectedSpaceSummary.setText(getString(
                    R.string.storage_blurry_photo_selected_space_summary, selectedPhotos.size(),
                    formattedSize));
            selectedSpaceSummary.setVisibility(View.VISIBLE);
        }
    }

    private void syncSelectAllBox() {
        // Compares counts only: 3 of 5 selected unchecks the box, and 5 of 5 checks it.
        if (selectedPhotos.size() < foundPhotos.size()) {
            selectAllBox.setChecked(false);
        } else {
            selectAllBox.setChecked(true);
        }
    }

    /**
     * 每张图片的卡片
     */
    @SuppressWarnings("deprecation")
    private View createPhotoView(ImageInfo photo) {

        // Inflated without attaching; addPhotoView adds the card with its own grid params.
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View view = inflater.inflate(R.layout.blurry_photos_group_list_item, photoGrid, false);

        ImageView imgIv = (ImageView) view.findViewById(R.id.photo_iv);
        TextView sizeTv = (TextView) view.findViewById(R.id.photo_size_tv);
        CheckBox cb = (CheckBox) view.findViewById(R.id.photo_cb);
        // The same tag goes on both the checkbox and the thumbnail, so either click leads back to
        // the photo.
        PhotoTag tag = new PhotoTag();
        tag.selected = false;
        tag.photo = photo;
        sizeTv.setText(SizeFormatter.formatSize(getApplicationContext(), photo.getSize(), 2));
        cb.setTag(tag);
        cb.setOnClickListener(itemClickListener);
        loadPhoto(photo, imgIv); // 将图片通过Glide控件加载到UI控件上
        RelativeLayout.LayoutParams launcher = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        imgIv.setLayoutParams(launcher);
        imgIv.setTag(tag); // 将文件名称和大小做为item的TAG
        imgIv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                PhotoTag pt = (PhotoTag) v.getTag();

                // Position is the photo's index in the foundPhotos snapshot, matched by path with
                // case ignored; with [a, b, c] and b tapped it is 1. If there is no match, it ends
                // up equal to the list size.
                int position = 0;
                for (ImageInfo ii : foundPhotos.snapshot()) {
                    if (ii.getPath().equalsIgnoreCase(pt.photo.getPath())) {
                        break;
                    }
                    position += 1;
                }

                Intent intent = new Intent(BlurryPhotoGroupListActivity.this,
                        PhotoZoomingActivity.class);
                // The zoom screen gets a copy of the current snapshot, so later changes to
                // foundPhotos don't reach it.
                intent.putExtra("photoList", new ArrayList<ImageInfo>(foundPhotos.snapshot()));
                intent.putExtra("position", position);
                intent.putExtra("photoType", 2);
                BlurryPhotoGroupListActivity.this.startActivity(intent);
            }

        });
        return view;
    }

    /**
     * 将图片通过Glide控件加载到UI上.
     */
    private void loadPhoto(ImageInfo photo, ImageView imgIv) {
        // Glide is not started once the activity is finishing, and it decodes at thumbnail size.
        if (!isFinishing()) {
            Glide.with(this).load(photo.getPath()).override(imageWidth, imageHeight)
                    .into(imgIv);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The action bar home view closes this screen.
        View view = findViewById(R.id.actionbar_home);
        view.setEnabled(true);
        view.setClickable(true);
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitle(getString(R.string.storage_blurry_photo_group_list_window_title));

        // Refreshed on every resume, so coming back from the trash screen shows the current state.
        updateRecoveryIcon();
    }

    @Override
    protected void onDestroy() {
        // Clears the queue and drops every pending message type (0 to 5), so no handler work
        // touches the views after destruction. It then unregisters the removal listener and
        // cancels the scan.
        pendingQueue.clear();
        uiHandler.removeMessages(0);
        uiHandler.removeMessages(1);
        uiHandler.removeMessages(2);
        uiHandler.removeMessages(3);
        uiHandler.removeMessages(4);
        uiHandler.removeMessages(5);
        CallbackDispatcher.getInstance().unregisterListener(1, removalListener);

        if (null != scanner) {
            scanner.cancelFind(getApplicationContext(), scanListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
