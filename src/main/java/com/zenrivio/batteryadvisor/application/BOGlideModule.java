/*
 * Both Glide module hooks are empty, so Glide keeps its default options and registered components
 * when this module is used.
 */
package com.zenrivio.batteryadvisor.application;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class BOGlideModule implements com.bumptech.glide.module.GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
