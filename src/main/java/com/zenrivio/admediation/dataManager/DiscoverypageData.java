/*
 * Plain mutable holder for one discover page entry, with public fields for a native ad and its
 * bitmap, an RSS item, and shared text and URL fields.
 */
package com.zenrivio.admediation.dataManager;

import android.graphics.Bitmap;

import com.facebook.ads.NativeAd;

import java.io.Serializable;

public class DiscoverypageData implements Serializable {

    public int itemType;
    //FB
    public Bitmap bitmap;
    public NativeAd ad;//for FB
    public int fbAdLoadStatus = -1;

    //RSS
    public RssItem rssItem;

    //common
    public String title,subTitle,url,urlToImage,SourceId;
}
