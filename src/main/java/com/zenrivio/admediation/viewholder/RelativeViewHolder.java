/*
 * Holds the views of one content row laid out in a RelativeLayout: title, attribution line, cover
 * image and source logo. startLoading turns the cover image into a spinner centred in its parent,
 * stopLoading hides it, and showCover or applyCoverMargins place the cover at margins read from
 * integer resources. The bind methods set the title with a fixed attribution line, and
 * loadSourceLogo loads the logo through Picasso scaled to the parent's width.
 */
package com.zenrivio.admediation.viewholder;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.admediation.adapter.DiscoverypageAdapter;
import com.zenrivio.android.b.LogFacade;
import com.squareup.picasso.Picasso;

/**
 * Custom View Holder for Relative layout.
 */
public class RelativeViewHolder extends RecyclerView.ViewHolder {

    private final String tag = RelativeViewHolder.class.getSimpleName();
    private TextView titleView, poweredBy;
    public ImageView coverImage;
    /**
     * Set only by startLoading; stopLoading and applyCoverMargins skip it while null.
     */
    public AnimationDrawable loadingAnimation;
    /**
     * Its width sizes the source logo, and it is passed to fitCoverImage.
     */
    public ViewGroup parent;
    private ImageView sourceLogo;

    public RelativeViewHolder(View itemView, ViewGroup parent) {
        super(itemView);
        this.parent = parent;
        titleView = (TextView) itemView.findViewById(R.id.title);
        coverImage = (ImageView) itemView.findViewById(R.id.cover_image);
        poweredBy = (TextView) itemView.findViewById(R.id.poweredby);
        sourceLogo = (ImageView) itemView.findViewById(R.id.source_logo);
    }

    /**
     * Update cover Image.
     */
    public void showCover(Context context, Bitmap bitmap) {
        coverImage.setVisibility(View.VISIBLE);
        // New params drop the CENTER_IN_PARENT rule and the fixed margins that startLoading set.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(context.getResources().getInteger(R.integer.coverimage_left_margin),
                context.getResources().getInteger(R.integer.coverimage_top_margin), 0, 0);
        coverImage.setLayoutParams(layoutParams);
        DiscoverypageAdapter.fitCoverImage(context, parent, bitmap, coverImage).setImageBitmap(bitmap);
    }

    public void applyCoverMargins(final Context context) {
        // Unlike stopLoading, this stops the spinner but leaves the cover image visible with its
        // current drawable.
        if (null != loadingAnimation) {
            loadingAnimation.stop();
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(context.getResources().getInteger(R.integer.coverimage_left_margin),
                context.getResources().getInteger(R.integer.coverimage_top_margin), 0, 0);
        coverImage.setLayoutParams(layoutParams);
    }

    public void stopLoading() {
        if (null != loadingAnimation) {
            loadingAnimation.stop();
            coverImage.setVisibility(View.GONE);
        }
    }

    public void startLoading() {

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels and do not scale with screen density.
        layoutParams.setMargins(10, 30, 10, 10);
        // RelativeLayout centres through a rule rather than through gravity as a LinearLayout
        // does.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        coverImage.setLayoutParams(layoutParams);
        coverImage.setVisibility(View.VISIBLE);
        coverImage.setImageResource(R.drawable.progressbar_animation);
        loadingAnimation = (AnimationDrawable) coverImage.getDrawable();
        if (null != loadingAnimation && !(loadingAnimation.isRunning())) {
            loadingAnimation.start();
        }
    }

    /**
     * Data Binding functions.
     */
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
            // A target height of 0 asks Picasso to keep the aspect ratio; before the parent is
            // laid out its width is 0 too, Picasso rejects a 0 by 0 resize, and the exception is
            // logged here.
            Picasso.with(context).load(url).resize(parent.getWidth(),0).into(sourceLogo);
        } catch (Exception e) {
            LogFacade.logVerbose(tag, e.getMessage());
        }
    }

}
