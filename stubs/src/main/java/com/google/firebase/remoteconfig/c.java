package com.google.firebase.remoteconfig;

/** Stand-in for FirebaseRemoteConfigSettings (shipped obfuscated as "c"). */
public class c {
    private final boolean developerMode;

    c(boolean developerMode) {
        this.developerMode = developerMode;
    }

    /** isDeveloperModeEnabled */
    public boolean a() {
        return developerMode;
    }

    /** Stand-in for FirebaseRemoteConfigSettings.Builder. */
    public static class a {
        private boolean developerMode;

        /** setDeveloperModeEnabled */
        public a a(boolean enabled) {
            developerMode = enabled;
            return this;
        }

        /** build */
        public c a() {
            return new c(developerMode);
        }
    }
}
