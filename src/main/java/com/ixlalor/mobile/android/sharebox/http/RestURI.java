/*
 * Request paths that AdvHttpRequester appends to the base URL, some with a leading slash and some
 * without. The {name} tokens are placeholders filled in by RestURLResolver.resolve.
 */
package com.ixlalor.mobile.android.sharebox.http;

public interface RestURI {
    String ACCOUNT_URI = "account";
    /**
     * Resolved with a URLPart named "accountUsage", for example "/account/usage/7".
     */
    String ACCOUNT_USAGE_URI = "/account/usage/{accountUsage}";
    String ACCOUNT_SECURITY_URI = "account/security";
    String DEVICE_URI = "/account/device";

    String DEVICEBAN_URI = "/account/device/ban";

    String CONFIG_URI = "config";

    String NOOP_URI = "noop";
    String AUTHENTICATION_CHROMECAST_TOKEN = "authentication/chromecast/token";
    String AUTHENTICATION_VALIDATE_URI = "authentication/validate";
    /**
     * The placeholder sits in the query string, so its value goes into the URL exactly as given.
     */
    String FINGERPRINT_CAMERA = "fingerprint/camera?anydevice={anydevice}";

    String ITEM_BASE_URI = "item";
    String ITEM_SPECIAL_URI = "/item/special";
    String ITEM_SPECIAL_CAMERA = "item/special/camera";
    String ITEMS_WITH_GEO = "/item/geo";
    String ITEM_SEARCH_HISTORY_URI = "/item/search/history";
    /**
     * Three placeholders must be supplied; resolve leaves any token it is not given literally in
     * the URL.
     */
    String SEARCH_ITEM_URI = "/item/search?q={searchQuery}&s={sortType}&limit={limit}";
    String ALBUM_SEARCH_HISTORY_URI = "/item/album/search/history";
    String PATH_BY_ID_URI = "/item/{id}/path";

    /**
     * Resolving filters with a null value yields "?f=" with an empty filter.
     */
    String ALBUM_BY_ID_WITH_FILTER_URI = "item/album/{albumId}?f={filters}";
    /**
     * Same string as ALBUM_ITEMS_BY_ALBUM_URI, so either resolves identically.
     */
    String ALBUM_BY_ID_URI = "item/album/{albumId}";

    String ALBUM_ITEMS_FOR_ONE_MONTH_URI = "item/gallerybydate/{month}";
    String ALBUM_ITEMS_BY_MONTH_NO_FILTER_URI = "/item/gallerybydate";
    String ALBUM_ITEMS_BY_MONTH_WITH_FILTER_URI = "/item/gallerybydate?f={filters}";

    String ALBUM_ITEMS_BY_ALBUM_URI = "item/album/{albumId}";
    String ALBUM_NO_FILTER_URI = "item/album";
    String ALBUM_WITH_FILTER_URI = "item/album?f={filters}";


    /**
     * Parent-scoped paths take the parent item id, for example "item/12/folder".
     */
    String FOLDER_BY_PARENT_URI = "item/{parentItemId}/folder";
    String ITEMS_BY_PARENT_URI = "item/{parentItemId}/item";

    String FILE_BY_PARENT_URI = "item/{parentItemId}/file";
    String ITEM_URI = "item/{itemId}";
    String SEARCH_ALBUM_URI = "/item/album/search?q={searchQuery}&s={sortType}";


    String EMPTY_BIN = "/item/bin";

    String PARENTS_BY_ITEM_URI = "item/{itemId}/parents";
    String ITEMS_URI = "items";
    String ITEM_DELETE_URI = "item/delete";

    String MOVE_ITEM_URI = "/item/move";

    String CONTACT_URI = "/contact";
    String CONTACT_SEARCH_URI = "/contact/search?q={searchQuery}";

    String IMAGES_URI = "/images";

    String NOTE_URI = "/data/notes/{noteId}";
    String NOTES_URI = "/data/notes";

    String SHARE_MAIL_URI = "/share/mail";
    String SHARE_LINK_URI = "/share/link";
    String SHARE_NOTE_URI = "/share/note";
    String SHARE_ALBUM_URI = "/share/album";
    String IMPORT_SHARE_URI = "/share/import/{shareKey}";

    String SEARCH_SHARE_URI = "/share/search?q={searchQuery}";
    /**
     * Two placeholders, shareId and id, each replaced independently.
     */
    String SHARE_RECIPIENT_URI = "/share/{shareId}/recipient/{id}";

    String SHARE_SEARCH_HISTORY_URI = "/share/search/history";
    /**
     * Sits under "shareaccess" rather than "share", unlike the other share paths.
     */
    String LINK_SHARE_URI = "/shareaccess/link/{shareId}";

    /**
     * Filtered and unfiltered share listings share the "/share" path and differ only in the f
     * query parameter.
     */
    String SHARES_WITH_FILTER_URI = "/share?f={filters}";

    String SHARES_NO_FILTER_URI = "/share";
    String SHARE_URI = "/share/{shareId}";
}
