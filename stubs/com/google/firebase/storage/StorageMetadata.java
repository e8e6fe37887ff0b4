/*
 * Stand-in for the Firebase Storage library's object metadata (files kept on this machine, see
 * FirebaseStorage). Only the content type is given; nothing here reads it back.
 */
package com.google.firebase.storage;

public class StorageMetadata {

    private final String contentType;

    private StorageMetadata(String contentType) {
        this.contentType = contentType;
    }

    public static class Builder {

        private String contentType;

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType);
        }
    }
}
