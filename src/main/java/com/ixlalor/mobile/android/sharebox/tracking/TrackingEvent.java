/*
 * Holds the string constants passed to TrackingService as category, action and label. Each
 * *_ACTION_CATEGORY constant names a category, and the constants after it name the actions in that
 * category. The TRACKING_LABEL_* values are labels, and the sort-type labels are what
 * TrackingUtils returns for file and note sort orders.
 */
package com.ixlalor.mobile.android.sharebox.tracking;

/**
 * The interface only holds constants. Its fields are implicitly public static final, so they are
 * read as TrackingEvent.NAME and no class has to implement it.
 */
public interface TrackingEvent {
    // Analytcs events constants
    // Category
    String FAVORITES_ACTION_CATEGORY = "FavoritesAction";
    /**
     * This is the only action grouped under the favorites category. The other groups follow the
     * same pattern: a category constant, then its actions.
     */
    String FAVORITES_START_SYNCHRO_EVENT = "FavStartSynchro";
    String SHARES_ACTION_CATEGORY = "SharesAction";
    String SHARES_EDIT_RECIPIENTS_NAME_EVENT = "ShareEditRecipientsName";
    String SHARES_ADD_RECIPIENT_EVENT = "ShareAddRecipient";
    String SHARES_SEARCH_EVENT = "ShareSearch";
    String SHARES_ENABLE_EVENT = "EnableShare";
    String SHARES_DISABLE_EVENT = "DisableShare";
    String SHARES_DELETE_EVENT = "ShareDelete";
    String SHARES_RESENDMAIL_EVENT = "ResendMail";
    /**
     * TrackingService's fixed upload, download, share-link and share-mail helpers use this
     * category, each paired with one FILES_* action below.
     */
    String FILES_ACTION_CATEGORY = "FilesAction";
    String FILE_CREATE_FOLDER_EVENT = "ItemCreateFolder";
    String FILE_IMPORT_FILE_EVENT = "ItemImportFile";
    String FILE_DELETE_EVENT = "ItemDelete";
    String FILE_RENAME_EVENT = "ItemRename";
    String FILE_PLAY_MUSIC = "ItemPlayMusic";
    String FILE_PLAY_MOVIE = "ItemPlayMovie";
    String FILE_EDIT_PICTURE_EVENT = "ItemEditPicture";
    String FILE_SHARE_SOCIAL_EVENT = "ItemShareSocial";
    String FILE_MOVE_EVENT = "ItemMove";
    String FILE_SORT_EVENT = "ItemSort";
    String FILE_OPEN_WITH_EVENT = "ItemOpenWith";
    String FILE_PROPERTIES_EVENT = "ItemProperties";
    String FILE_PRINT_EVENT = "ItemPrint";
    String FILE_SEARCH_EVENT = "ItemSearch";
    String FILE_TOGGLE_FAVORITE_EVENT = "ItemToggleFavorite";
    String FILES_SHARELINK_EVENT = "ShareLink";
    String FILES_SHAREMAIL_EVENT = "ShareMail";
    String FILES_DOWNLOAD_EVENT = "Download";
    String FILES_UPLOAD_EVENT = "Upload";
    String SETTINGS_ACTION_CATEGORY = "SettingsAction";
    String SETTINGS_SETUP_PASSCODE_EVENT = "SettingsSetupPasscode";
    String SETTINGS_DISSOCIATE_EVENT = "SettingsDissociate";
    String SETTINGS_CLEAR_BIN_EVENT = "SettingsClearBin";
    String SETTINGS_SETUP_CAMERA_UPLOAD_EVENT = "SettingsSetupCameraUpload";
    String SETTINGS_SETUP_CAMERA_UPLOAD_WIFI_EVENT = "SettingsSetupCameraUploadWifiOnly";
    String SETTINGS_START_GALLERY_PRELOADING_EVENT = "SettingsStartGalleryPreloading";
    String NOTES_ACTION_CATEGORY = "NotesAction";
    String NOTE_NEW_EVENT = "NoteNew";
    String NOTE_OPEN_EVENT = "NoteOpen";
    String NOTE_SORT_EVENT = "NoteSort";
    String NOTE_DELETE_EVENT = "NoteDelete";
    String NOTE_CHANGE_COLOR_EVENT = "NoteChangeColor";
    String NOTE_SHARE_EVENT = "NoteShare";
    // Labels
    String TRACKING_LABEL_ON = "ON";
    /**
     * Labels go in the third argument of TrackingService.trackEvent. The fixed helpers there never
     * set one.
     */
    String TRACKING_LABEL_OFF = "OFF";
    /**
     * These sort labels are the strings TrackingUtils returns. NOTE_COLOR comes only from the note
     * sort mapping, the others come from the file sort mapping, and DATE is shared by both.
     */
    String TRACKING_LABEL_SORT_TYPE_DATE = "MODIFICATION_DATE";
    String TRACKING_LABEL_SORT_TYPE_NOTE_COLOR = "NOTE_COLOR";
    String TRACKING_LABEL_SORT_TYPE_FILENAME = "FILENAME";
    String TRACKING_LABEL_SORT_TYPE_FILE_TYPE = "FILE_TYPE";
    String TRACKING_LABEL_SORT_TYPE_CREATOR = "CREATOR";
    String TRACKING_LABEL_SORT_TYPE_LOCATION = "LOCATION";
}
