package com.ixlalor.mobile.android.sharebox.service.localgallery;

/**
 * A folder (media store bucket) of the device gallery. Identity rests only on id, since the type is
 * updated after the album is used as a map key.
 */
public final class LocalGalleryAlbum {

    /** Kind of media. */
    public enum LocalGalleryType {
        IMG, VIDEO
    }

    public long id;
    public String name;
    public LocalGalleryType type;

    public LocalGalleryAlbum(final long id, final String name, final LocalGalleryType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof LocalGalleryAlbum && id == ((LocalGalleryAlbum) obj).id;
    }
}
