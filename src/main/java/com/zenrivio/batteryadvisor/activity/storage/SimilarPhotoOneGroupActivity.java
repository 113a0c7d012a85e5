/*
 * Shows one group of similar photos, passed in as the "photoList" intent extra, as a list where
 * the user can tick photos, tick all of them, open one full size, or delete the ticked ones after
 * confirming. The ticked state lives in each ImageInfo's checked flag, so the adapter, the header
 * views and any CallbackDispatcher listener all see the same objects. Each tick change is
 * broadcast with action 5. A confirmed delete marks the items, stores that on a background thread
 * and broadcasts action 1. Lists that arrive through onValue under action 1 or 2 are removed from
 * the screen.
 */
package com.zenrivio.batteryadvisor.activity.storage;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.cleaner.image.ImageHashDao;
import com.zenrivio.cleaner.image.ImageInfo;
import com.zenrivio.cleaner.image.PhotoCleanManager;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.sc.activity.PhotoZoomingActivity;
import com.zenrivio.sc.utils.ConfirmationDialogFragment;
import com.zenrivio.sc.utils.SizeFormatter;
import com.zenrivio.utils.CallbackDispatcher;
import com.zenrivio.utils.CallbackDispatcher.ValueListener;

import java.util.ArrayList;
import java.util.List;

/** 显示SimilarPhotoGroup中的Photo */
public class SimilarPhotoOneGroupActivity extends BaseActivity implements
		OnClickListener, ValueListener {
	/**
	 * Used both as the log tag and as the sender tag on every CallbackDispatcher notification sent
	 * from here.
	 */
	private static final String TAG = "SimilarPhotoOneGroupActivity";

	/**
	 * Holds one row's views and the ImageInfo currently bound to it; the checkbox and image click
	 * listeners reach the row's item through this holder, which getView rebinds whenever a row is
	 * recycled.
	 */
	class PhotoViewHolder {
		private ImageView photoImageView;
		private TextView sizeTextView;
		private CheckBox checkBox;

		private ImageInfo imageInfo;
	}

	class PhotoListAdapter extends BaseAdapter {
		/**
		 * The adapter keeps its own list: setPhotos replaces its contents rather than the
		 * reference, while the ImageInfo objects inside stay shared with the caller.
		 */
		private ArrayList<ImageInfo> photos = new ArrayList<ImageInfo>();

		public void setPhotos(ArrayList<ImageInfo> photos) {
			// A null or empty argument just leaves the list empty, so getCount returns 0.
			if ((photos == null) || photos.size() == 0) {
				this.photos.clear();
			} else {
				this.photos.clear();
				this.photos.addAll(photos);
			}
			this.notifyDataSetChanged();
		}

		/**
		 * Returns the live list, not a copy; the delete and zoom paths copy it before using it.
		 */
		public ArrayList<ImageInfo> getPhotos() {
			return this.photos;
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PhotoViewHolder holder;
			// Views are inflated and the holder built only when no recycled view is given; a
			// recycled view brings its holder back through getTag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(
								R.layout.similar_photo_one_group_photo_list_item,
								null);
				holder = new PhotoViewHolder();
				holder.photoImageView = (ImageView) convertView
						.findViewById(R.id.photo_iv);
				holder.sizeTextView = (TextView) convertView
						.findViewById(R.id.photo_size_tv);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.photo_cb);
				holder.checkBox.setTag(holder);
				holder.checkBox.setOnClickListener(checkBoxClickListener);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
				holder.photoImageView.setLayoutParams(params);
				// The holder is stored under a keyed tag, leaving the image view's plain tag free,
				// and onClick reads it back with the same key.
				holder.photoImageView.setTag(R.id.glide_tag, holder);
				holder.photoImageView
						.setOnClickListener(SimilarPhotoOneGroupActivity.this);

				// Sets the checkbox minimum height to its top and bottom compound padding plus the
				// unchecked button image's height, so the box is never shorter than its drawable.
				Drawable btnDrawable = resources
						.getDrawable(R.drawable.btn_unchecked_enabled);
				int vPadding = holder.checkBox.getCompoundPaddingTop()
						+ holder.checkBox.getCompoundPaddingBottom();
				int minHeight = vPadding + btnDrawable.getIntrinsicHeight();
				holder.checkBox.setMinHeight(minHeight);

				convertView.setTag(holder);
			} else {
				holder = (PhotoViewHolder) convertView.getTag();
			}

			ImageInfo imageInfo = photos.get(position);
			if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
				DebugLog.debug(TAG, "imageInfo is:" + imageInfo
						+ ",mPhotoList is:" + photos);
			}

			// Must be reassigned on every bind, since a recycled holder still points at the item
			// of its previous row.
			holder.imageInfo = imageInfo;
			// Skips starting an image load for an activity that is already closing.
			if (!isFinishing()) {
				Glide.with(SimilarPhotoOneGroupActivity.this)
						.load(imageInfo.getPath()).into(holder.photoImageView);
			}

			holder.sizeTextView.setText(SizeFormatter.formatSize(
					getApplicationContext(), imageInfo.getSize(), 2));
			// Sets the box from the model. Because the box uses a click listener rather than a
			// checked-change listener, this does not fire a broadcast.
			holder.checkBox.setChecked(imageInfo.isChecked());

			return convertView;
		}

	}

	private ArrayList<ImageInfo> photoList;
	private ListView photoListView;
	private PhotoListAdapter photoAdapter;
	private Button deleteButton;
	private TextView duplicatePhotoNumTextView;
	private TextView selectedSpaceSummaryTextView;
	private String groupKey;
	private Handler handler = new Handler();
	private Resources resources;
	private CheckBox selectAllCheckBox;

	private int itemWidth;
	private int itemHeight;

	/**
	 * Runs after the click has toggled the box, so isChecked is the new state. It copies that
	 * state to the row's item, refreshes the summary and the select-all box, then broadcasts that
	 * single item with action 5.
	 */
	private OnClickListener checkBoxClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			PhotoViewHolder holder = (PhotoViewHolder) v.getTag();
			boolean checked = holder.checkBox.isChecked();
			holder.imageInfo.setChecked(checked);
			updateSelectionViews();

			ArrayList<ImageInfo> emptyList = new ArrayList<ImageInfo>();
			emptyList.add(holder.imageInfo);
			CallbackDispatcher.getInstance()
					.notifyListeners(TAG, 5, emptyList);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a non-empty list the activity closes at once, returning before any view or
		// listener is set up.
		photoList = (ArrayList<ImageInfo>) getIntent().getSerializableExtra(
				"photoList");
		if (photoList == null || photoList.size() == 0) {
			Toast.makeText(this, "argument is illegal,must pass photoList",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		resources = getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		// Ten density-independent pixels as a pixel count, e.g. 30 px at density 3.0.
		int padding = (int) (10.0F * dm.density);

		// Uses the shorter screen side, so rows keep the same size in both orientations. E.g.
		// 1080x1920 at density 3: width 1080 - 60 = 1020, height 765 (a 4:3 image).
		if (dm.widthPixels < dm.heightPixels) {
			this.itemWidth = dm.widthPixels - padding * 2;
			this.itemHeight = (int) (itemWidth * 0.75F);
		} else {
			this.itemWidth = dm.heightPixels - padding * 2;
			this.itemHeight = (int) (itemWidth * 0.75F);
		}

		// Safe to index because the list was checked to be non-empty above.
		ImageInfo photo = photoList.get(0);
		groupKey = photo.getGroupName();
		setContentView(R.layout.similar_photo_one_group);

		// This must run after setContentView, which provides the views it looks up, and after
		// resources is set, which it reads.
		initViews();

		// Listens for actions 1 and 2, which onValue handles; both are unregistered in onDestroy.
		CallbackDispatcher.getInstance().registerListener(1, this);

		CallbackDispatcher.getInstance().registerListener(2, this);

		// Binding comes first so that updateSelectionViews counts the flags the passed items
		// already carry.
		bindPhotoList(photoList);
		updateSelectionViews();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The action-bar home view simply closes this screen.
		final View viewLayoutBackHome = findViewById(R.id.actionbar_home);
		viewLayoutBackHome.setEnabled(true);
		viewLayoutBackHome.setClickable(true);
		viewLayoutBackHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void initViews() {
		photoListView = (ListView) findViewById(R.id.photo_list_lv);
		photoAdapter = new PhotoListAdapter();
		photoListView.setAdapter(photoAdapter);

		deleteButton = (Button) findViewById(R.id.del_btn);
		deleteButton.setOnClickListener(this);
		duplicatePhotoNumTextView = (TextView) findViewById(R.id.duplicate_photo_num_tv);
		selectedSpaceSummaryTextView = (TextView) findViewById(R.id.selected_space_summary_tv);
		selectAllCheckBox = (CheckBox) findViewById(R.id.select_all_cb);

		Drawable btnDrawable = resources
				.getDrawable(R.drawable.btn_unchecked_enabled);
		int vPadding = selectAllCheckBox.getCompoundPaddingTop()
				+ selectAllCheckBox.getCompoundPaddingBottom();
		int minHeight = vPadding + btnDrawable.getIntrinsicHeight();
		selectAllCheckBox.setMinHeight(minHeight);

		selectAllCheckBox.setOnClickListener(this);
	}

	/**
	 * Fills the adapter and shows the number of photos in the header.
	 */
	private void bindPhotoList(ArrayList<ImageInfo> photos) {
		photoAdapter.setPhotos(photos);

		int size = photos.size();
		long totalSize = 0;
		for (int i = 0; i < size; i++) {
			ImageInfo photo = photos.get(i);
			long pSize = photo.getSize();
			totalSize += pSize;
		}

		duplicatePhotoNumTextView.setText(getString(
				R.string.storage_similar_photo_one_group_total_photo_size,
				size));
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.setTitle(getString(R.string.storage_similar_photo_one_group_window_title));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.del_btn) {
			/** 删除选中照片 */
			ArrayList<ImageInfo> temp = new ArrayList<ImageInfo>(
					photoAdapter.getPhotos());
			// Works on a copy of the adapter's list. Each ticked item gets delete flag 1 and the
			// same timestamp, and its size is added to the total. allChecked stays true only if no
			// item is unticked. E.g. three photos, two ticked of 2 MB and 3 MB: two entries, 5 MB
			// total, allChecked false.
			final ArrayList<ImageInfo> delPhotoList = new ArrayList<ImageInfo>();
			int delPhotoSize = temp.size();
			long totalDelPhotoSize = 0;
			boolean allChecked = true;
			long timeStamp = System.currentTimeMillis();
			for (int i = 0; i < delPhotoSize; i++) {
				ImageInfo imageInfo = temp.get(i);
				if (imageInfo.isChecked()) {
					imageInfo.setDeleteFlag(1);
					imageInfo.setTimeStamp(timeStamp);
					delPhotoList.add(imageInfo);
					totalDelPhotoSize += imageInfo.getSize();
				} else {
					allChecked = false;
				}
			}

			// The plural title is picked and filled in by the number of items to delete.
			String title = getResources().getQuantityString(
					R.plurals.storage_similar_photo_group_list_del_dlg_title,
					delPhotoList.size(), delPhotoList.size());
			final long final_totalDelPhotoSize = totalDelPhotoSize;
			PhotoCleanManager.getInstance().getDelayHours(
					getApplicationContext());
			getResources();
			CharSequence message;
			// Only when every photo in the group is ticked does the dialog carry a message, the
			// warning text coloured red over its whole length; otherwise the message is empty.
			if (allChecked == true) {
				String warnMsg = getString(R.string.storage_similar_photo_group_list_del_dlg_warn_msg2);
				SpannableStringBuilder builder = new SpannableStringBuilder(
						warnMsg);
				message = builder;
				ForegroundColorSpan warnTextStyle = new ForegroundColorSpan(
						Color.RED);
				builder.setSpan(warnTextStyle, 0, warnMsg.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			} else {
				message = "";
			}

			// Nothing is written until the user confirms.
			ConfirmationDialogFragment.newInstance(title, message,
					getString(R.string.storage_similar_photo_del_dlg_cancel_btn_text), 
					getString(R.string.storage_similar_photo_del_dlg_del_btn_text), 
					new ConfirmationDialogFragment.ConfirmationListener() {
						@Override
						public void onConfirm() {
							// On confirm, the work runs off the UI thread. It stores the delete
							// state, broadcasts the deleted items with action 1 (which this
							// activity also receives in onValue), schedules cleanup and reports
							// the freed byte total. Any exception stops the remaining steps and is
							// only logged when debug logging is on.
							BackgroundExecutors.submit(new Runnable() {
								@Override
								public void run() {
									try {
										ImageHashDao dao = new ImageHashDao(getApplicationContext());
										dao.updateDeleteState(delPhotoList);

										CallbackDispatcher.getInstance()
												.notifyListeners(TAG, 1,
														delPhotoList);
										
										PhotoCleanManager manager = PhotoCleanManager.getInstance();
										manager.scheduleCleanup(getApplicationContext());

										String label = getString(R.string.ga_event_label_clean_similar_photos);
										AnalyticsEvents.sendStorageCleanEvent(
												getApplicationContext(),
												3,
												label, final_totalDelPhotoSize,
												null);

									} catch (Exception e) {
										if (DebugLog.isLoggable(TAG,
												Log.DEBUG)) {
											DebugLog.debugThrowable(TAG,
													"delete photo failed", e);
										}
									}
								}
							});
						}

						@Override
						public void onCancel() {

						}
					}).show(SimilarPhotoOneGroupActivity.this
							.getSupportFragmentManager(),
							"com.zenrivio.batteryadvisor.activity.storage.SimilarPhotoOneGroupActivity.DelSimilarPhoto");
		} else if (id == R.id.photo_iv) {
			// Opens the zoom screen with a copy of the current list; photoType 1 is passed to it
			// as well.
			PhotoViewHolder holder = (PhotoViewHolder) v
					.getTag(R.id.glide_tag);
			Intent intent = new Intent(this, PhotoZoomingActivity.class);
			ArrayList<ImageInfo> currentPhotos = new ArrayList<ImageInfo>(
					photoAdapter.getPhotos());
			intent.putExtra("photoList", currentPhotos);
			// The position is looked up in the adapter's current list, and that same current
			// list is what gets passed on.
			intent.putExtra("position", currentPhotos.indexOf(holder.imageInfo));
			intent.putExtra("photoType", 1);
			startActivity(intent);
		} else if (id == R.id.select_all_cb) {

			// The click has already toggled the box. Every item takes its new state, and the count
			// becomes either all items or zero. E.g. four photos of 1 MB ticked gives a count of 4
			// and 4 MB; unticking gives 0 and hides the summary.
			boolean checked = ((CheckBox) v).isChecked();
			ArrayList<ImageInfo> imageInfos = photoAdapter.getPhotos();
			int totalCount = 0;
			long totalSize = 0l;

			if (imageInfos != null && imageInfos.size() > 0) {
				totalCount = imageInfos.size();
				for (int i = 0; i < totalCount; i++) {
					ImageInfo imageInfo = imageInfos.get(i);
					imageInfo.setChecked(checked);
					if (checked) {
						totalSize += imageInfo.getSize();
					}
				}
				if (checked) {
					totalCount = imageInfos.size();
				} else {
					totalCount = 0;
				}
			}

			if (totalCount > 0) {
				selectedSpaceSummaryTextView.setVisibility(View.VISIBLE);

				selectedSpaceSummaryTextView
						.setText(getString(
								R.string.storage_similar_photo_one_group_selected_space_summary2,
								totalCount, SizeFormatter.formatSize(
										getApplicationContext(), totalSize,
										2)));
			} else {
				selectedSpaceSummaryTextView.setVisibility(View.GONE);
				selectedSpaceSummaryTextView.setText("");
			}
			deleteButton.setEnabled(totalCount > 0);

			photoAdapter.notifyDataSetChanged();

			// Every item, ticked or not, is broadcast with action 5, in a separate list from the
			// adapter's own.
			ArrayList<ImageInfo> temp = new ArrayList<ImageInfo>();
			temp.addAll(imageInfos);

			CallbackDispatcher.getInstance()
					.notifyListeners(TAG, 5, temp);
		}
	}

	/**
	 * Recounts ticked items from the model and sets the summary, the delete button and the
	 * select-all box to match. Select-all is ticked only when every item is ticked and there is at
	 * least one: 3 of 3 ticks it, while 2 of 3 and 0 of 0 leave it unticked.
	 */
	private void updateSelectionViews() {

		ArrayList<ImageInfo> imageInfos = photoAdapter.getPhotos();
		int checkedCount = 0;
		long checkedSize = 0l;
		int totalCount = 0;

		if (imageInfos != null && imageInfos.size() > 0) {
			int size = imageInfos.size();
			for (int i = 0; i < size; i++) {
				ImageInfo imageInfo = imageInfos.get(i);
				totalCount++;
				if (imageInfo.isChecked()) {
					checkedCount++;
					checkedSize += imageInfo.getSize();
				}
			}

		}

		if (checkedCount > 0) {
			selectedSpaceSummaryTextView.setVisibility(View.VISIBLE);

			selectedSpaceSummaryTextView.setText(getString(
					R.string.storage_similar_photo_one_group_selected_space_summary2,
					checkedCount, SizeFormatter.formatSize(
							getApplicationContext(), checkedSize,
							2)));
		} else {
			selectedSpaceSummaryTextView.setVisibility(View.GONE);
			selectedSpaceSummaryTextView.setText("");

		}
		deleteButton.setEnabled(checkedCount > 0);

		if (checkedCount == totalCount && checkedCount > 0) {

			selectAllCheckBox.setChecked(true);
		} else {

			selectAllCheckBox.setChecked(false);
		}

	}

	@Override
	public void onValue(String tag, int action, Object obj) {
		if (action == 1 || action == 2) {
			if (obj instanceof List<?>) {

				List<ImageInfo> temp = (List<ImageInfo>) obj;
				ArrayList<ImageInfo> imageInfos = new ArrayList<ImageInfo>(
						photoAdapter.getPhotos());

				if (imageInfos.size() == temp.size()) {
					finish();

				} else {
					imageInfos.removeAll(temp);
					bindPhotoList(imageInfos);
					updateSelectionViews();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes the registrations made in onCreate.
		super.onDestroy();
		CallbackDispatcher.getInstance().unregisterListener(1, this);
		CallbackDispatcher.getInstance().unregisterListener(2, this);
	}
}
