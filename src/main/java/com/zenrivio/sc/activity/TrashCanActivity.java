/*
 * Shows the photos stored in state 3 as a three-column grid with per-photo and select-all
 * checkboxes. After a confirmation dialog, the user can recover or permanently delete the checked
 * photos. onCreate loads the list from ImageHashDao on a background executor and hands it to
 * TrashPhotoAdapter on the main thread. The adapter then works on that same list object, and the
 * photos field keeps pointing at it, so removals made by the adapter show up there too. The
 * activity registers with CallbackDispatcher for orders 2 and 3, the values PhotoPagerAdapter
 * sends after keeping or deleting a photo, and drops those photos from the grid. Each confirmed
 * action updates the summary, closes the screen when nothing is left, and reports the freed size
 * in MiB to analytics.
 */
package com.zenrivio.sc.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.reports.BatteryReportEvent;
import com.zenrivio.batteryadvisor.reports.ReportNotifier;
import com.zenrivio.cleaner.image.ImageHashDao;
import com.zenrivio.cleaner.image.ImageInfo;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.sc.utils.ConfirmationDialogFragment;
import com.zenrivio.storage.resources.R;
import com.zenrivio.utils.CallbackDispatcher;
import com.zenrivio.utils.ProgressDialogs;
import com.zenrivio.widget.CheckBox;

import java.util.ArrayList;

public class TrashCanActivity extends BaseActivity implements CallbackDispatcher.ValueListener {
    /**
     * Number of grid columns.
     */
    private final int spanCount = 3;
    private RecyclerView photoList;
    private TrashPhotoAdapter adapter;
    Button recoverButton;
    Button deleteButton;
    CheckBox selectAllCheckBox;
    TextView summaryText;
    /**
     * Same list object the adapter holds after showPhotos, so it shrinks as the adapter removes
     * items; null until the background load finishes.
     */
    private ArrayList<ImageInfo> photos;
    /**
     * Posts work from the background load back to the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Dialog progressDialog;
    /**
     * Last count written to the summary, refreshed after each load and each confirmed action.
     */
    int itemCount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sc_activity_trash_can);
        // Must run after setContentView because it looks up views, and before loadPhotos because
        // showPhotos uses the adapter and summaryText.
        initViews();

        // Registered before loading, so photos kept or deleted from the zoom screen while this
        // screen is open are removed from the grid.
        CallbackDispatcher.getInstance().registerListener(2, this);
        CallbackDispatcher.getInstance().registerListener(3, this);
        // The same state number 3 is passed as photoType when a photo is opened for zooming.
        loadPhotos(3);
        AnalyticsEvents.sendScreenViewEvent(getApplicationContext(), 26, null, null);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        View homeButton = findViewById(R.id.actionbar_home);
        homeButton.setEnabled(true);
        homeButton.setClickable(true);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initViews() {
        adapter = new TrashPhotoAdapter(this);
        selectAllCheckBox = (CheckBox) findViewById(R.id.cbSelectAll);
        recoverButton = (Button) findViewById(R.id.btnRecover);
        deleteButton = (Button) findViewById(R.id.btnDelete);
        photoList = (RecyclerView) findViewById(R.id.photo_list);
        summaryText = (TextView) findViewById(R.id.summary);
        // Shows zero until the background load finishes and showPhotos sets the real
        // count.
        summaryText.setText(getResources().getQuantityString(R.plurals.sc_trash_can_summary, 0, 0));

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager = new GridLayoutManager(this, spanCount);
        photoList.setLayoutManager(layoutManager);

        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked state is read after the click has toggled it: checked selects every
                // photo and enables both buttons, while unchecked clears them all and disables
                // both.
                if (v instanceof CheckBox && ((CheckBox) v).isChecked()) {
                    adapter.selectAll();
                    deleteButton.setEnabled(true);
                    recoverButton.setEnabled(true);
                } else {
                    adapter.deselectAll();
                    deleteButton.setEnabled(false);
                    recoverButton.setEnabled(false);
                }
            }
        });

        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click with nothing selected does nothing; the count fills both the plural
                // choice and the number in the message.
                if (adapter.countSelected() > 0) {
                    String cancel = getResources().getString(R.string.sc_confirmation_dialog_cancel);
                    String confirm = getResources().getString(R.string.sc_confirmation_dialog_ok);
                    ConfirmationDialogFragment.newInstance(getResources().getQuantityString(R.plurals.sc_confirmation_dialog_msg_recover,
                            adapter.countSelected(), adapter.countSelected()),
                            "", cancel, confirm, new ConfirmationDialogFragment.ConfirmationListener() {
                                @Override
                                public void onConfirm() {
                                    final long cleanedBefore = adapter.getCleanedSize();
                                    adapter.recoverSelected();
                                    deleteButton.setEnabled(false);
                                    recoverButton.setEnabled(false);
                                    itemCount = adapter.getItemCount();
                                    // With nothing left the screen closes instead of showing an
                                    // empty grid, and the analytics event below is still sent.
                                    if (itemCount > 0) {
                                        summaryText.setText(getResources().getQuantityString(R.plurals.sc_trash_can_summary, itemCount, itemCount));
                                    } else if (itemCount == 0) {
                                        finish();
                                    }
                                    String event = getResources().getString(R.string.ga_event_label_clean_photos_trash);
                                    // getCleanedSize adds up every recovery made through this
                                    // adapter, so the value from before this recovery is
                                    // subtracted. Integer division
                                    // to MiB truncates: 3,500,000 bytes gives 3.
                                    AnalyticsEvents.sendStorageCleanEvent(TrashCanActivity.this, 5, event, (adapter.getCleanedSize() - cleanedBefore) / 1024 / 1024, null);
                                }

                                @Override
                                public void onCancel() {
                                }
                            })
                            .show(getSupportFragmentManager(), "recover");
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter.countSelected() > 0) {
                    String cancel = getResources().getString(R.string.sc_confirmation_dialog_cancel);
                    String confirm = getResources().getString(R.string.sc_confirmation_dialog_ok);
                    ConfirmationDialogFragment.newInstance(getResources().getQuantityString(R.plurals.sc_confirmation_dialog_msg_delete,
                            adapter.countSelected(), adapter.countSelected()),
                            "", cancel, confirm, new ConfirmationDialogFragment.ConfirmationListener() {
                                @Override
                                public void onConfirm() {
                                    final long totalBefore = adapter.getTotalSize();
                                    // deleteSelected removes the checked photos from the list at
                                    // once and leaves the database and file work for later, so
                                    // getTotalSize read right after already reflects the removal.
                                    adapter.deleteSelected();
                                    deleteButton.setEnabled(false);
                                    recoverButton.setEnabled(false);
                                    itemCount = adapter.getItemCount();
                                    if (itemCount > 0) {
                                        summaryText.setText(getResources().getQuantityString(R.plurals.sc_trash_can_summary, itemCount, itemCount));
                                    } else if (itemCount == 0) {
                                        finish();
                                    }
                                    String event = getResources().getString(R.string.ga_event_label_delete_from_trash);
                                    // Read before and after deleteSelected removed the checked
                                    // photos, so the difference is the deleted size. Integer division
                                    // truncates to whole MiB.
                                    AnalyticsEvents.sendStorageCleanEvent(TrashCanActivity.this, 8, event, ((totalBefore - adapter.getTotalSize())/1024/1024), null);
                                }

                                @Override
                                public void onCancel() {
                                }
                            })
                            .show(getSupportFragmentManager(), "delete");
                }
            }
        });

        // Set before setAdapter because bindViewHolder attaches click handlers only while a
        // listener is present.
        adapter.setListener(new TrashPhotoAdapter.PhotoItemListener() {
            @Override
            public void onItemClicked(View v, int position) {
                // Zoom in the photo
                Intent intent = new Intent(TrashCanActivity.this, PhotoZoomingActivity.class);
                // photos is the adapter's live list, so the clicked position indexes the same item
                // here; the whole list is sent together with photo type 3.
                intent.putExtra("photoList", photos);
                intent.putExtra("position", position);
                intent.putExtra("photoType", 3);
                TrashCanActivity.this.startActivity(intent);
            }

            @Override
            public void onItemCheckChanged(View v, int position) {
                if (v instanceof CheckBox) {
                    if (((CheckBox) v).isChecked()) {
                        adapter.setSelected(position, true);
                    } else {
                        adapter.setSelected(position, false);
                        // Unchecking any one photo clears select-all; checking one does not set it
                        // again, even when every photo ends up checked.
                        selectAllCheckBox.setChecked(false);
                    }

                    // The buttons follow whether at least one photo is checked: unchecking the
                    // last of two checked photos disables both.
                    if (adapter.countSelected() > 0) {
                        deleteButton.setEnabled(true);
                        recoverButton.setEnabled(true);
                    } else {
                        deleteButton.setEnabled(false);
                        recoverButton.setEnabled(false);
                    }
                }
            }
        });
        photoList.setAdapter(adapter);
    }


    @Override
    protected void onResume() {
        super.onResume();
        setTitle(R.string.sc_trash_can_title);
    }

    private void loadPhotos(final int state) {
        // The dialog stays up until showPhotos runs, or until onDestroy if the screen closes
        // first.
        progressDialog = ProgressDialogs.createProgressDialog(this, null);
        progressDialog.show();
        BackgroundExecutors.submit(new Runnable() {
            @Override
            public void run() {
                ImageHashDao mDao = new ImageHashDao(TrashCanActivity.this);
                // Assigned on the background thread and read only by the task posted to the UI
                // thread.
                photos = (ArrayList<ImageInfo>) mDao.getImagesByState(state);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips touching views if the screen began finishing while the query ran;
                        // onDestroy then dismisses the dialog.
                        if (!isFinishing()) {
                            showPhotos();
                        }
                    }
                });
            }
        });
    }

    private void showPhotos() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // An empty trash is reported with size 0 at once; the adapter reports its own total when a
        // delete empties the list.
        if (photos.size() <= 0) {
            reportTrashSize(0);
        }
        // Hands over the list itself, not a copy, and the adapter adds its sizes to its running
        // total.
        adapter.setPhotos(photos);
        itemCount = photos.size();
        summaryText.setText(getResources().getQuantityString(R.plurals.sc_trash_can_summary, itemCount, itemCount));
    }

    private void reportTrashSize(long trashSize) {
        // The fifth argument is true exactly when trashSize is zero or less, as in the empty-trash
        // call from showPhotos.
        BatteryReportEvent logEvent = new BatteryReportEvent(17, -1, trashSize, -1, (trashSize <=0), -1);
        ReportNotifier.getInstance().notifyListeners(logEvent);
    }

    @Override
    public void onValue(String key, int order, Object value) {
        // Only orders 2 and 3 remove photos. A recovery made on this screen is sent as order 2
        // with items the adapter already removed, so if that notice arrives here, removeAll finds
        // nothing and only the refresh runs.
        if (order == 2 || order == 3) {
            // Every sender shown passes an ArrayList of ImageInfo as the value.
            ArrayList<ImageInfo> removedPhotos = (ArrayList<ImageInfo>) value;
            adapter.removePhotos(removedPhotos);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in onCreate.
        CallbackDispatcher.getInstance().unregisterListener(2, this);
        CallbackDispatcher.getInstance().unregisterListener(3, this);
        // Covers a screen that closes while the load is still running, before showPhotos could
        // dismiss the dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
