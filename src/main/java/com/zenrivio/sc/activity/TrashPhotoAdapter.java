/*
 * Binds a list of photos to grid cells that show a thumbnail, a checkbox and a formatted size, and
 * carries out bulk recover and delete for the checked photos. Selection lives in each ImageInfo's
 * checked flag, so countSelected, selectAll and the bulk actions read the same state that
 * bindViewHolder displays. deleteSelected and recoverSelected first pull the checked items from
 * the list and refresh on the calling thread. They then do the ImageHashDao, file and media store
 * work on a background executor and swallow any errors. Only recovery notifies CallbackDispatcher,
 * with order 2. Clicks are forwarded to a PhotoItemListener along with the cell's position.
 */
package com.zenrivio.sc.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenrivio.batteryadvisor.reports.BatteryReportEvent;
import com.zenrivio.batteryadvisor.reports.ReportNotifier;
import com.zenrivio.cleaner.image.ImageHashDao;
import com.zenrivio.cleaner.image.ImageInfo;
import com.zenrivio.cleaner.image.PhotoCleanManager;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.sc.utils.SizeFormatter;
import com.zenrivio.storage.resources.R;
import com.zenrivio.utils.CallbackDispatcher;
import com.zenrivio.widget.CheckBox;

import java.io.File;
import java.util.ArrayList;

public class TrashPhotoAdapter extends RecyclerView.Adapter {
    /**
     * Null until setPhotos runs; countSelected, setSelected, selectAll, deselectAll,
     * bindViewHolder and both bulk actions need it set, while getItemCount and getTotalSize treat
     * null as empty.
     */
    private ArrayList<ImageInfo> photos;
    private PhotoItemListener listener;
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView photoView;
        CheckBox checkBox;
        TextView sizeText;

        public PhotoViewHolder(View itemView) {
            super(itemView);
        }
    }
    private Context context;
    private LayoutInflater inflater;
    /**
     * Bytes recovered over this adapter's lifetime; only recoverSelected adds to it, and nothing
     * resets it.
     */
    private long cleanedSize = 0;
    /**
     * Running sum of the sizes from every setPhotos call, not of the current list; removals do not
     * lower it, while getTotalSize computes the current sum.
     */
    private long totalSize = 0;

    public TrashPhotoAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setListener(PhotoItemListener listener) {
        this.listener = listener;
    }

    public void setPhotos(ArrayList<ImageInfo> photos) {
        // Keeps the caller's list, so later removals here change the caller's list too.
        this.photos = photos;
        for (ImageInfo item : this.photos) {
            // Adds to the prior total: two calls with 4,000,000 bytes each leave totalSize at
            // 8,000,000.
            totalSize += item.getSize();
        }
        this.notifyDataSetChanged();
    }

    public void removePhotos(ArrayList<ImageInfo> removedPhotos) {
        // Drops every entry equal to one in removedPhotos and ignores items that are not present.
        photos.removeAll(removedPhotos);
        this.notifyDataSetChanged();
    }

    public int countSelected() {
        int counter = 0;
        for (ImageInfo item: photos) {
            if (item.isChecked()) {
                counter++;
            }
        }
        return counter;
    }

    public void setSelected(int position, boolean selected) {
        // Changes only the model flag, with no refresh, because the tapped checkbox already shows
        // the new state.
        photos.get(position).setChecked(selected);
    }

    public void selectAll() {
        for (ImageInfo item : photos) {
            item.setChecked(true);
        }

        this.notifyDataSetChanged();
    }

    public void deselectAll() {
        for (ImageInfo item: photos) {
            item.setChecked(false);
        }

        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PhotoViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return photos != null ? photos.size() : 0;
    }

    public long getTotalSize() {
        long total = 0;
        if (photos != null) {
            for (ImageInfo imageInfo : photos) {
                total += imageInfo.getSize();
            }
        }

        return total;
    }

    public long getCleanedSize() {
        return cleanedSize;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPhotoViewHolder(parent, viewType);
    }

    public PhotoViewHolder createPhotoViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.sc_trash_can_list_item, parent, false);
        PhotoViewHolder mViewHolder = new PhotoViewHolder(itemView);
        mViewHolder.photoView = (ImageView)itemView.findViewById(R.id.photo);
        mViewHolder.checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        mViewHolder.sizeText = (TextView)itemView.findViewById(R.id.size);
        return mViewHolder;
    }

    public void bindViewHolder(final PhotoViewHolder holder, final int position) {
        boolean selected = photos.get(position).isChecked();
        holder.checkBox.setChecked(selected);
        // The tag carries the ImageInfo, while the click handlers below use only the position.
        holder.checkBox.setTag(photos.get(position));
        holder.sizeText.setText(SizeFormatter.formatSize(context, photos.get(position).getSize(), 2));
        Glide.with(context)
                .load(photos.get(position).getPath())
                .into(holder.photoView);

        // Handlers are attached only if a listener was set before binding; the position is the one
        // at bind time and is refreshed by the full rebind after each removal.
        if (listener != null) {
            holder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClicked(v, position);
                }
            });
            
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemCheckChanged(v, position);
                }
            });
        }
    }

    public void deleteSelected() {
        final ArrayList<ImageInfo> selected = new ArrayList<>();
        for (ImageInfo item: photos) {
            if (item.isChecked()) {
                selected.add(item);
            }
        }
        photos.removeAll(selected);
        // When a delete empties the list, the reported size is totalSize, the sum of every list
        // given to setPhotos, e.g. 8,000,000 after the two calls above.
        if (photos.size() <= 0) {
            reportTrashSize(totalSize);
        }
        this.notifyDataSetChanged();

        // Runs after the list has already changed, so a failed database or file step leaves the
        // photo gone from the grid but still on disk or in the database.
        BackgroundExecutors.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ImageHashDao cacheDao = new ImageHashDao(context);
                    for (ImageInfo item : selected) {
                        cacheDao.deleteImage(item);
                        deleteFileAt(item.getPath());
                    }

                    PhotoCleanManager.getInstance().scheduleCleanup(context);
                } catch (Exception e) {
                    // Failures are ignored.
                }
            }
        });
    }

    public void recoverSelected() {
        final ArrayList<ImageInfo> selected = new ArrayList<>();
        for (ImageInfo item: photos) {
            if (item.isChecked()) {
                selected.add(item);
                // Counted on the calling thread before the background write, so TrashCanActivity
                // can read the new value as soon as this method returns.
                cleanedSize += item.getSize();
            }
        }
        photos.removeAll(selected);
        this.notifyDataSetChanged();

        BackgroundExecutors.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // One timestamp shared by every recovered item.
                    long now = System.currentTimeMillis();
                    ImageHashDao cacheDao = new ImageHashDao(context);
                    for (ImageInfo info : selected) {
                        info.setDeleteFlag(0);
                        info.setTimeStamp(now);
                        cacheDao.updateDeleteFlag(info);
                    }

                    PhotoCleanManager.getInstance().scheduleCleanup(context);
                    String tokenId = "notify_by_trash_adapter";
                    // The whole selected list goes out as order 2, the same order
                    // PhotoPagerAdapter uses for a kept photo.
                    CallbackDispatcher.getInstance().notifyListeners(
                            tokenId, 2, selected);
                } catch (Exception e) {
                    // Failures are ignored.
                }
            }
        });
    }

    private void reportTrashSize(long trashSize) {
        BatteryReportEvent logEvent = new BatteryReportEvent(17, -1, trashSize, -1, (trashSize <=0), -1);
        ReportNotifier.getInstance().notifyListeners(logEvent);
    }

    /**
     * Follows the same steps as in PhotoPagerAdapter: missing paths and directories are skipped,
     * and the media store row is removed only when the file delete returns true.
     */
    private void deleteFileAt(String filepath) {
        File file = new File(filepath);
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                deleteMediaEntry(context, file);
            }
        }
    }

    public void deleteMediaEntry(Context context, File file) {
        Uri uri = MediaStore.Images.Media.getContentUri("external");
        ContentResolver resolver = context.getContentResolver();
        // Bound argument matching the DATA column against the exact file path in the external
        // images table.
        String where = MediaStore.MediaColumns.DATA + " = ?";
        String[] args = {file.getPath()};
        int delete = resolver.delete(uri, where, args);

        if (delete > 0) {
            // Deleted Completed"
        }
    }

    /**
     * Callbacks receive the clicked view and the adapter position at bind time; TrashCanActivity
     * reads the checkbox's checked state from that view.
     */
    public interface PhotoItemListener {
        void onItemClicked(View v, int position);
        void onItemCheckChanged(View v, int position);
    }
}
