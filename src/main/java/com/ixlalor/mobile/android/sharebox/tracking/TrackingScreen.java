/*
 * Screen names handed to TrackingService.trackView, where each of its six trackXxxScreen methods
 * passes exactly one of these.
 */
package com.ixlalor.mobile.android.sharebox.tracking;

public interface TrackingScreen {
    // Analytics screen constants
    String FILES_SCREEN = "FilesScreen";
    String DIAPORAMA_SCREEN = "DiaporamaScreen";
    String GALLERY_SCREEN = "GalleryScreen";
    String SHARES_SCREEN = "SharesScreen";
    String SETTINGS_SCREEN = "SettingsScreen";
    String NOTES_SCREEN = "NotesScreen";
}
