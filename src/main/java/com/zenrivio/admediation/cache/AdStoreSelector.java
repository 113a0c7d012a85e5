/*
 * Picks a concrete ad network handler from a type code and forwards every AdNetworkHandler call to
 * it. Type 1 selects AlternateAdNetwork; 0 and any other value select FacebookAdNetwork.
 */
package com.zenrivio.admediation.cache;

import android.content.Context;

import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdNetworkHandler;

public class AdStoreSelector implements AdNetworkHandler {
    private final AdNetworkHandler delegate;
    private final Context context;
    private final int type;

    public AdStoreSelector(Context context, int type) {
        this.context = context;
        this.type = type;
        // Must run after context and type are assigned, because createDelegate reads both.
        delegate  = createDelegate();
    }

    public AdStoreSelector(Context context) {
        this.context = context;
        this.type = 0;
        delegate  = createDelegate();
    }

    @Override
    public void loadAd(String placementId, int numCount) {
        // Plain loads always go out with the test-mode flag set to true.
        loadAdWithFlag(placementId,numCount, true);
    }

    @Override
    public void loadAdWithFlag(String placementId, int numCount, boolean isEnabledTestMode) {
        if (delegate != null){
            delegate.loadAdWithFlag( placementId,  numCount,  isEnabledTestMode);
        }
    }

    @Override
    public void show(Ad ad,boolean test) {
        if (delegate != null){
            delegate.show(ad,test);
        }
    }


    @Override
    public void setListener(NetworkListener listener) {
        if (delegate != null){
            delegate.setListener(listener);
        }
    }

    public AdNetworkHandler createDelegate(){
        switch (type){
            case 0: return new FacebookAdNetwork(context);

            case 1: return new AlternateAdNetwork(context);
        }
        // Any unknown type code falls back to the same network as type 0.
        return new FacebookAdNetwork(context);
    }
}
