package com.zenrivio.batteryadvisor.alerts.triggers;

import android.content.Context;

import com.zenrivio.cleaner.image.ImageHashDao;

/**
 * Trigger for blurry and similar photos.
 */
public class ImageCleanTrigger extends BaseTrigger {

    public ImageCleanTrigger(Context context) {
        super(context);
    }

    @Override
    public int getType() {
        return 6;
    }

    /**
     * Eligibility requires that there are more than 20 blurry or similar images
     *
     * @return true if the trigger is eligible
     */
    @Override
    public boolean isEligible() {
        // Needs 21 or more; exactly 20 is both not eligible and skippable.
        return getCleanableCount() > 20;
    }

    @Override
    public boolean isSkippable() {
        return isOverdue() || getCleanableCount() <= 20;
    }

    int getCleanableCount() {
        ImageHashDao dao = new ImageHashDao(context);
        int blurImages = dao.countBlurryPhotos();
        int similarImages = dao.countSimilarPhotos();
        // A photo counted both blurry and similar is added twice.
        return blurImages + similarImages;
    }

}
