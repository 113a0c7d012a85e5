/*
 * Hands showing ads and listener registration to a DirectAdLoader built at construction, while
 * both load entry points throw UnsupportedOperationException.
 */
package com.zenrivio.admediation.direct;

import android.content.Context;

import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdNetworkHandler;

public class DirectAdDelegate implements AdNetworkHandler {
    private AdNetworkHandler loader;
    private Context context;

    public static final String TAG = DirectAdDelegate.class.getSimpleName();

    /**
     * Public constructor
     *
     * @param context
     */
    public DirectAdDelegate(Context context) {
        this.context = context;
        // Runs after the context is assigned because createLoader reads the context field; a
        // subclass can override createLoader to supply another handler.
        loader = createLoader();
    }

    @Override
    public void loadAd(String placementId, int style) {
        loadAdWithFlag(placementId, style, true);
    }

    @Override
    public void loadAdWithFlag(String placementId, int style, boolean sponsored) {
        throw new UnsupportedOperationException("API Not Implemented");
    }

    @Override
    public void show(Ad ad, boolean isSDKBased) {
        // The null check matters only when an overriding createLoader returns null, in which case
        // show and setListener do nothing.
        if (loader != null) {
            loader.show(ad, isSDKBased);
        }
    }

    @Override
    public void setListener(NetworkListener listener) {
        if (loader != null) {
            loader.setListener(listener);
        }
    }

    public AdNetworkHandler createLoader() {
        return new DirectAdLoader(context);
    }
}
