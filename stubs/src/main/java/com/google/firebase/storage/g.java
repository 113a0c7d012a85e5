package com.google.firebase.storage;

import android.net.Uri;

/** Stand-in for StorageReference (shipped obfuscated as "g"). */
public class g {
    private final String path;

    g(String path) {
        this.path = path;
    }

    /** child */
    public g a(String child) {
        return new g(path + "/" + child);
    }

    /** putFile: the stand-in uploads nothing and its task never completes */
    public i a(Uri file, f metadata) {
        return new i();
    }
}
