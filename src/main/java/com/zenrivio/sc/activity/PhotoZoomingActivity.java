/*
 * Shows the photos passed in the launching intent as a full-screen, swipeable pager with a delete
 * action and, for one photo type, a recover action. onCreate reads the list, the type and the
 * start position from intent extras. It closes at once if the list is missing or empty or the type
 * is 0, and otherwise builds the adapter and pager. Three confirmation dialogs are built up front.
 * Each confirm acts on the pager's current page through the shared adapter and closes the activity
 * once the adapter holds no pages. Type 3 sends delete to deleteDialog and shows recover, while
 * any other type sends delete to trashDialog and hides recover.
 */
package com.zenrivio.sc.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.resources.storage.R;
import com.zenrivio.sc.utils.ConfirmationDialogFragment;

import java.util.ArrayList;

/**
 * Activity to zoom in/out of photos, show photo list by swipe left or right
 */
public class PhotoZoomingActivity extends BaseActivity {

    com.zenrivio.sc.activity.PhotoPagerAdapter adapter;
    ExtendedViewPager viewPager;
    ConfirmationDialogFragment deleteDialog;
    ConfirmationDialogFragment recoverDialog;
    ConfirmationDialogFragment trashDialog;
    /**
     * These three strings are scratch values, overwritten while each dialog is built in onCreate.
     */
    String message;
    String negativeButtonText;
    String positiveButtonText;

    /**
     * Read once from the intent. 0 makes the activity finish, and 3 selects the delete-and-recover
     * mode.
     */
    private int photoType;

    public PhotoZoomingActivity() {
        super(2147483619);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_zoom);
        Intent intent = getIntent();
        // getSerializableExtra returns null when the extra is absent, and the next check handles
        // that case.
        ArrayList photoList = (ArrayList)intent.getSerializableExtra("photoList");
        if (photoList == null || photoList.size() == 0) {
            finish();
            return;
        }
        // The default of 0 sends an absent type into the finish branch below.
        photoType = intent.getIntExtra("photoType",0);
        if (0 == photoType) {
            finish();
            return;
        }
        // Without a position extra the pager opens on the first photo.
        int position = intent.getIntExtra("position",0);
        viewPager = (ExtendedViewPager)findViewById(R.id.view_pager);
        adapter = new com.zenrivio.sc.activity.PhotoPagerAdapter(getApplicationContext(),photoType);
        adapter.addImages(photoList);
        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one built, so nearby photos stay
        // ready while swiping.
        viewPager.setOffscreenPageLimit(3);
        // The page transformer is not applied on Asus devices
        if (!Build.MANUFACTURER.equalsIgnoreCase("asus"))
            viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // ViewPager clamps an out-of-range position to the first or last page.
        viewPager.setCurrentItem(position);

        negativeButtonText = getResources().getString(R.string.sc_confirmation_dialog_cancel);
        positiveButtonText = getResources().getString(R.string.sc_confirmation_dialog_ok);
        // A quantity of 1 picks the singular plural form and fills its count placeholder with 1.
        message = getResources().getQuantityString(R.plurals.sc_confirmation_dialog_msg_delete,1,1);
        // The listener reads viewPager.getCurrentItem() when the user confirms, so it acts on the
        // page shown then, not on the starting position.
        deleteDialog = ConfirmationDialogFragment.newInstance(message, "", negativeButtonText, positiveButtonText,
                new ConfirmationDialogFragment.ConfirmationListener() {
                    @Override
                    public void onConfirm() {
                        // Do cleanup
                        adapter.deleteImage(viewPager.getCurrentItem());
                        if (adapter.getCount() == 0) { // no photos left, close the activity.
                            finish();
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Do nothing
                    }
                });

        // Reassigning message here leaves deleteDialog unaffected, because it was already given
        // the earlier string reference.
        message = getResources().getQuantityString(R.plurals.sc_confirmation_dialog_msg_recover,1,1);
        recoverDialog = ConfirmationDialogFragment.newInstance(message,"",negativeButtonText, positiveButtonText,
                new ConfirmationDialogFragment.ConfirmationListener() {
                    @Override
                    public void onConfirm() {
                        adapter.keepImage(viewPager.getCurrentItem());
                        if (adapter.getCount() == 0) { // no photos left, close the activity.
                            finish();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });

        message = getResources().getQuantityString(R.plurals.storage_similar_photo_group_list_del_dlg_title, 1, 1);
        // Only trashDialog gets these button texts. The two dialogs above keep the cancel and ok
        // texts.
        negativeButtonText = getString(R.string.storage_similar_photo_del_dlg_cancel_btn_text);
        positiveButtonText = getString(R.string.storage_similar_photo_del_dlg_del_btn_text);
        trashDialog = ConfirmationDialogFragment.newInstance(message, "", negativeButtonText, positiveButtonText,
                new ConfirmationDialogFragment.ConfirmationListener() {
                    @Override
                    public void onConfirm() {
                        // Do cleanup
                        adapter.recoverImage(viewPager.getCurrentItem());
                        if (adapter.getCount() == 0) { // no photos left, close the activity.
                            finish();
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Do nothing
                    }
                });

        ImageView deleteButton = (ImageView)findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button opens a different dialog depending on the photo type read in
                // onCreate.
                if (photoType == 3) {
                    deleteDialog.show(getSupportFragmentManager(), "delete");
                } else {
                    trashDialog.show(getSupportFragmentManager(),"move_to_trash");
                }
            }
        });

        ImageView recoverButton = (ImageView)findViewById(R.id.btnRecover);
        // Recover exists only in type 3 mode. Hiding it with GONE in other modes also leaves it
        // without a click listener.
        if (photoType == 3) {
            recoverButton.setVisibility(View.VISIBLE);
            recoverButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recoverDialog.show(getSupportFragmentManager(), "recover");
                }
            });
        } else {
            recoverButton.setVisibility(View.GONE);
        }
    }

    /**
     * This transformer reduce current page size and reveal sliding previous/next page.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        /**
         * The smallest scale a page shrinks to as it slides fully off to the right.
         */
        private static final float MIN_SCALE = 0.7f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            // position is the page's offset in page widths: 0 is centered, -1 is one page left, 1
            // is one page right.
            if (position < -1) { // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // This page is moving out to the left or just on screen
                // The values are reset explicitly because the same view may carry the alpha, scale
                // and translation set while it was on the right.
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // Next page is about to come, so zooming out
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // Example: at position 0.5 alpha is 0.5, translationX is -0.5 × pageWidth, and the
                // scale is 0.7 + 0.3 × 0.5 = 0.85.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // This page is way off-screen to the right.
                // Pages beyond one width to the right are hidden.
                view.setAlpha(0);
            }
        }
    }
}
