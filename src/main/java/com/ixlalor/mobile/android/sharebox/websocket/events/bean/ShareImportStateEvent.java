/*
 * Fields filled from a share-import progress payload. Equality and hashing use only id, so
 * successive states of one import match in a set.
 */
package com.ixlalor.mobile.android.sharebox.websocket.events.bean;

public class ShareImportStateEvent {
    public String id;
    public int importFolderId;
    public boolean isFinished;
    public int doneFilesCount;
    public int totalFilesCount;
    public int doneFoldersCount;
    public int totalFoldersCount;
    public long doneSize;
    public long totalSize;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ShareImportStateEvent that = (ShareImportStateEvent) o;

        // id must be non-null here and in hashCode, otherwise a NullPointerException is thrown.
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
