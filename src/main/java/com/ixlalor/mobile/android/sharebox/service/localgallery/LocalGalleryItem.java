/*
 * Holds one local gallery media entry as public, mutable fields. Equality and hashing use only id,
 * so two entries with the same id but a different path or date are equal and collide in hash-based
 * collections.
 */
package com.ixlalor.mobile.android.sharebox.service.localgallery;

import com.ixlalor.mobile.android.sharebox.service.localgallery.LocalGalleryAlbum.LocalGalleryType;

public final class LocalGalleryItem {
    public long id;
    public long date;
    public LocalGalleryType type;
    public String path;
    public long length;
    public int orientation;
    public long duration;

    public LocalGalleryItem(final long id, final int orientation, final long duration, final long date,
            final String path, final long length, final LocalGalleryType type) {
        super();
        this.id = id;
        this.orientation = orientation;
        this.duration = duration;
        this.date = date;
        this.type = type;
        this.path = path;
        this.length = length;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XORing its high and low halves; for id 5 this gives
        // 5, and the result is 31 * 1 + 5 = 36.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Because the class is final, this exact-class check gives the same result as an
        // instanceof test.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LocalGalleryItem other = (LocalGalleryItem) obj;
        if (id != other.id) {
            return false;
        }
        return true;
    }

}
