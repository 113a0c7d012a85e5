/*
 * Backs a swipeable pager of full-screen photos and lets the user recover, keep or permanently
 * delete the photo shown. Each of recoverImage, keepImage and deleteImage first removes the item
 * from the in-memory list and refreshes the pager on the calling thread. It then runs a background
 * task that updates the ImageHashDao record (and for delete, the file and its media store row),
 * schedules a PhotoCleanManager cleanup, and sends a one-item list to CallbackDispatcher with
 * order 1, 2 or 3 respectively. Because getItemPosition answers POSITION_NONE, every list change
 * makes the pager rebuild its pages from the current list.
 */
package com.zenrivio.sc.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zenrivio.cleaner.image.ImageHashDao;
import com.zenrivio.cleaner.image.ImageInfo;
import com.zenrivio.cleaner.image.PhotoCleanManager;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.utils.CallbackDispatcher;

import java.io.File;
import java.util.ArrayList;

public class PhotoPagerAdapter extends PagerAdapter {
    /**
     * Pages in display order, so a page index equals a list index; each action's position must be
     * a valid index, or get and remove throw before any background work starts.
     */
    private ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
    private Context context;
    /**
     * Selects the delete flag that recoverImage writes.
     */
    private int photoType;

    public PhotoPagerAdapter(Context context, int photoType) {
        // Stores the application context rather than the caller's, so background tasks and Glide
        // loads hold no reference to the caller.
        this.context = context.getApplicationContext();
        this.photoType = photoType;
    }

    /**
     * Appends after any images already held and does not notify, so adding after the pager has
     * read the count needs a notifyDataSetChanged call, or ViewPager throws on the changed count.
     */
    public void addImages(ArrayList<ImageInfo> images) {
        for (ImageInfo imageInfo: images) {
            this.images.add(imageInfo);
        }
    }

    @Override
    public int getCount() {
        return images.size();
    }

    public void recoverImage(final int position) {
        // Captured before removal so the background task still holds the item after the list
        // shifts.
        final ImageInfo info = images.get(position);
        images.remove(position);
        this.notifyDataSetChanged();
        BackgroundExecutors.submit(new Runnable() {
            @Override
            public void run() {
                // Any exception in the background step is swallowed, so the page stays removed
                // from the pager even if the database update fails.
                try {
                    ArrayList<ImageInfo> recoverPhotos = new ArrayList<ImageInfo>();
                    // The new flag mirrors the page's photo type
                    if (photoType == 2) {
                        info.setDeleteFlag(2);
                    } else if (photoType == 1) {
                        info.setDeleteFlag(1);
                    } else if (photoType == 4) {
                        info.setDeleteFlag(4);
                    }
                    // For a photo type other than 1, 2 or 4 the flag keeps its prior value, and
                    // only the timestamp changes before the write.
                    info.setTimeStamp(System.currentTimeMillis());
                    ImageHashDao cacheDao = new ImageHashDao(context);
                    cacheDao.markDeleted(info);
                    recoverPhotos.add(info);

                    PhotoCleanManager.getInstance().scheduleCleanup(context);
                    // Inside the Runnable, this is the anonymous task, so the key is that class's
                    // name, not the adapter's; order 1 marks a recovery.
                    CallbackDispatcher.getInstance().notifyListeners(this.getClass().getName(), 1, recoverPhotos);
                } catch (Exception e) {
                    // Failures are ignored.
                }
            }
        });
    }

    public void keepImage(final int position) {
        final ImageInfo info = images.get(position);
        images.remove(position);
        this.notifyDataSetChanged();
        BackgroundExecutors.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<ImageInfo> keepPhotos = new ArrayList<ImageInfo>();
                    // Flag 0 is the same value TrashPhotoAdapter.recoverSelected writes before
                    // calling updateDeleteFlag.
                    info.setDeleteFlag(0);
                    info.setTimeStamp(System.currentTimeMillis());
                    ImageHashDao cacheDao = new ImageHashDao(context);
                    cacheDao.updateDeleteFlag(info);
                    keepPhotos.add(info);

                    PhotoCleanManager.getInstance().scheduleCleanup(context);
                    CallbackDispatcher.getInstance().notifyListeners(this.getClass().getName(), 2, keepPhotos);
                } catch (Exception e) {
                    // Failures are ignored.
                }
            }
        });
    }

    public void deleteImage(final int position) {
        final ImageInfo info = images.get(position);
        images.remove(position);
        this.notifyDataSetChanged();

        BackgroundExecutors.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<ImageInfo> deletePhotos = new ArrayList<ImageInfo>();
                    ImageHashDao cacheDao = new ImageHashDao(context);
                    // The database row is removed before the file, and deleteFileAt then drops the
                    // media store row only if the file delete succeeds.
                    cacheDao.deleteImage(info);
                    deletePhotos.add(info);
                    deleteFileAt(info.getPath());

                    PhotoCleanManager.getInstance().scheduleCleanup(context);
                    CallbackDispatcher.getInstance().notifyListeners(this.getClass().getName(), 3, deletePhotos);
                } catch (Exception e) {
                    // Failures are ignored.
                }
            }
        });
    }

    /**
     * Only existing regular files are deleted. The media store entry is removed only when
     * File.delete succeeded.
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
        // Matches rows in the external images table whose DATA column equals the file's path; the
        // path is passed as a bound argument, not spliced into the SQL.
        String where = MediaStore.MediaColumns.DATA + " = ?";
        String[] args = {file.getPath()};
        int delete = resolver.delete(uri, where, args);

        if (delete > 0) {
            // Deleted Completed"
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createPageView(container, position);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells ViewPager that every existing page is stale, so after
        // notifyDataSetChanged it destroys the pages and re-creates them from the list, keeping
        // page contents aligned after removals.
        return POSITION_NONE;
    }

    public View createPageView(ViewGroup container, final int position) {
        // The view uses the container's context; the stored application context only drives Glide
        // and the background tasks.
        final TouchImageView view = new TouchImageView(container.getContext());

        // The bitmap arrives asynchronously: the view is added at once and stays empty until
        // onResourceReady sets the image.
        Glide.with(context)
                .load(images.get(position).getPath())
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                        view.setImageBitmap(bitmap);
                    }
                });

        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        // instantiateItem returns the view itself, so it can be cast and removed directly, and
        // isViewFromObject compares by identity.
        container.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
