/*
 * Copies every entry listed under an asset folder into a directory on disk, handing each one to
 * AesCrypto.reencryptFile with the given key and IV.
 */
package com.zenrivio.crypto;

import android.content.Context;
import android.content.res.AssetManager;

import com.zenrivio.e.log.TagLogger;

import java.io.File;
import java.io.IOException;

public class AssetCopier {

    private Context context;
    private static final String TAG = AssetCopier.class.getSimpleName();

    public AssetCopier(Context mContext) {
        this.context = mContext;
    }

    /**
     * Entries whose target file already exists are skipped, so a rerun only fills in missing ones.
     * For Source "data" listing "a" and Destination "/x", the call receives "data/a" and "/x/a".
     * Returns true once the listing succeeds, even with zero entries, and false on IOException.
     */
    public boolean copyAssetsDir(String Source, String Destination, String sKey, String sIV) {
        File fpgroup = new File(Destination);
        fpgroup.mkdirs();
        boolean flag = false;
        context.getResources();
        AssetManager assets = context.getAssets();
        try {
            String acss[] = assets.list(Source);
            if (acss != null) {
                for (int i = 0; i < acss.length; i++) {
                    File file = new File(fpgroup.getAbsolutePath(), acss[i]);
                    String fpath = file.getPath();
                    if (!file.exists()) {
                        AesCrypto.reencryptFile(context, Source + "/" + acss[i], fpath, sKey, sIV);
                    }
                }
                flag = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            TagLogger.log(TAG, e.getMessage());
        }
        return flag;
    }


}
