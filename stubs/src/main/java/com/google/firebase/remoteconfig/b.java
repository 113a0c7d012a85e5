package com.google.firebase.remoteconfig;

/** Stand-in for FirebaseRemoteConfigInfo (shipped obfuscated as "b"). */
public class b {
    private final c settings;

    b(c settings) {
        this.settings = settings;
    }

    /** getConfigSettings */
    public c a() {
        return settings;
    }
}
