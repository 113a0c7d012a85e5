package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

/** Stand-in for StorageReference (shipped obfuscated as "g"): a file in the bucket's folder. */
public class g {
    private final File file;

    g(File file) {
        this.file = file;
    }

    /** child */
    public g a(String child) {
        return new g(new File(file, child));
    }

    /** putFile: copies the local file to this place in the bucket's folder */
    public i a(Uri file, f metadata) {
        return new i(new File(file.getPath()), this.file);
    }
}
