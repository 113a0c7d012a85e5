package com.google.firebase.storage;

/** Stand-in for StorageMetadata (shipped obfuscated as "f"). */
public class f {
    String contentType;

    /** Stand-in for StorageMetadata.Builder. */
    public static class a {
        private final f metadata = new f();

        /** setContentType */
        public a e(String contentType) {
            metadata.contentType = contentType;
            return this;
        }

        /** build */
        public f a() {
            return metadata;
        }
    }
}
