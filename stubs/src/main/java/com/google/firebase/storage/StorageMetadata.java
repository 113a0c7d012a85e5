package com.google.firebase.storage;

/** Stand-in for StorageMetadata. */
public class StorageMetadata {
    String contentType;

    /** Stand-in for StorageMetadata.Builder. */
    public static class Builder {
        private final StorageMetadata metadata = new StorageMetadata();

        public Builder setContentType(String contentType) {
            metadata.contentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return metadata;
        }
    }
}
