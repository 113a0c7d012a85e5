/*
 * Registers as a Glide module whose two callbacks have empty bodies, so neither one changes
 * anything passed to it.
 */
package com.zenrivio.batteryadvisor.application;

import android.content.Context;

import com.bumptech.glide.g_2;
import com.bumptech.glide.h;

public class BOGlideModule implements com.bumptech.glide.d.a {
    @Override
    public void a(Context context, h builder) {
    }

    @Override
    public void a(Context context, g_2 glide) {
    }
}
