/*
 * Holds the views of one content row laid out in a LinearLayout: title, attribution line, cover
 * image and source logo. The cover image doubles as a loading spinner: startLoading centres it
 * with fixed margins and plays the animation, stopLoading hides it, and showCover or
 * applyCoverMargins give it back the margins read from integer resources. The bind methods set the
 * title with a fixed attribution line, and loadSourceLogo fills the logo through Picasso.
 */
package com.zenrivio.admediation.viewholder;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.admediation.adapter.DiscoverypageAdapter;
import com.zenrivio.android.b.LogFacade;
import com.squareup.picasso.Picasso;

/**
 * Custom View Holder for Linear layout.
 */
public class LinearViewHolder extends RecyclerView.ViewHolder {
    private final String tag = LinearViewHolder.class.getSimpleName();
    private TextView titleView, poweredBy;
    public ImageView coverImage;
    /**
     * Set only by startLoading; until then stopLoading does nothing.
     */
    public AnimationDrawable loadingAnimation;
    /**
     * Passed to fitCoverImage when a cover bitmap is shown.
     */
    public ViewGroup parent;
    private ImageView sourceLogo;

    public LinearViewHolder(View itemView, ViewGroup parent) {
        super(itemView);
        this.parent = parent;
        titleView = (TextView) itemView.findViewById(R.id.title);
        coverImage = (ImageView) itemView.findViewById(R.id.cover_image);
        sourceLogo = (ImageView) itemView.findViewById(R.id.source_logo);
        poweredBy = (TextView) itemView.findViewById(R.id.poweredby);
    }

    /**
     * Update cover Image.
     */
    public void showCover(Context context, Bitmap bitmap) {
        coverImage.setVisibility(View.VISIBLE);
        // New params replace the centred ones from startLoading, so the cover sits at the left and
        // top margins taken from resources.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(context.getResources().getInteger(R.integer.coverimage_left_margin),
                context.getResources().getInteger(R.integer.coverimage_top_margin), 0, 0);
        coverImage.setLayoutParams(layoutParams);
        DiscoverypageAdapter.fitCoverImage(context, parent, bitmap, coverImage).setImageBitmap(bitmap);
    }

    /**
     * Sets the same margins as showCover but leaves the image, the visibility and any running
     * animation as they are.
     */
    public void applyCoverMargins(final Context context) {

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(context.getResources().getInteger(R.integer.coverimage_left_margin),
                context.getResources().getInteger(R.integer.coverimage_top_margin), 0, 0);
        coverImage.setLayoutParams(layoutParams);

    }

    public void stopLoading() {
        if (null != loadingAnimation) {
            loadingAnimation.stop();
            // The cover is hidden only if an animation was started, since the null check guards
            // both steps.
            coverImage.setVisibility(View.GONE);
        }
    }

    public void startLoading() {

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // LayoutParams margins are in pixels, so these fixed values do not scale with screen
        // density.
        layoutParams.setMargins(10, 30, 10, 10);
        layoutParams.gravity = Gravity.CENTER;
        coverImage.setLayoutParams(layoutParams);
        coverImage.setVisibility(View.VISIBLE);
        coverImage.setImageResource(R.drawable.progressbar_animation);
        // The null check guards a missing drawable; a drawable that is not an animation fails the
        // cast instead.
        loadingAnimation = (AnimationDrawable) coverImage.getDrawable();
        if (null != loadingAnimation && !(loadingAnimation.isRunning())) {
            loadingAnimation.start();
        }

    }

    /**
     * Data Binding functions.
     */
    public void bindNewsApi(String discoverEntity) {
        poweredBy.setText("Powered by News API");
        titleView.setText(discoverEntity);
    }

    public void bindAndroidAuthority(String discoverEntity) {
        poweredBy.setText("Powered by Android Authority");
        titleView.setText(discoverEntity);
    }

    public void bindAA(String discoverEntity) {
        poweredBy.setText("Powered by AA");
        titleView.setText(discoverEntity);
    }

    public void loadSourceLogo(Context context, String url) {
        try {
            // Picasso loads in the background; only exceptions thrown while the request is set up
            // reach the catch and are logged verbose.
            Picasso.with(context).load(url).into(sourceLogo);
        } catch (Exception e) {
            LogFacade.logVerbose(tag, e.getMessage());
        }
    }

}
