/*
 * Binds the gallery settings screen: three checkboxes that persist picture and album hiding
 * preferences, a checkbox mirroring the account's automatic gallery sync flag, and a button that
 * starts a full sync. Services are fetched from the application in onCreate, before onViewCreated
 * wires up the views that use them. Each hide toggle saves its preference, clears the bean
 * service's albums and posts an event. A bus listener registered here answers any of those events
 * by re-reading all three preferences into the checkboxes.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.gallery;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;
import com.ixlalor.mobile.android.sharebox.gallerysync.GallerySyncUtils;
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService;
import com.ixlalor.mobile.android.sharebox.service.ApplicationPreference;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;
import com.ixlalor.mobile.android.sharebox.ui.settings.SettingsButtonView;
import com.ixlalor.mobile.android.sharebox.ui.settings.SettingsCbxView;

/**
 * Class in charge of managing view for SETTINGS > GALLERY
 *
 */
public class SettingsGalleryFragment extends ItemActionFragment {

    private SettingsCbxView mCbxViewHideSmallPics;
    private SettingsCbxView mCbxViewHideByTypePics;
    private SettingsCbxView mCbxViewHideSmallAlbums;
    private SettingsCbxView mCbxViewGallerySync;
    private SettingsButtonView mButtonViewPreload;

    private EventBusService eventBusService;
    private ModelBeanService beanService;
    private ApplicationPreference appPreference;

    public SettingsGalleryFragment() {
        // empty default constructor, useful for fragment
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Services are taken from the application object once per fragment instance, and
        // onViewCreated and every listener below depend on them being set here first.
        final ShareBoxApplication shareBoxApplication = getShareBoxApplication();
        appPreference = shareBoxApplication.getApplicationPreference();
        beanService = shareBoxApplication.getModelBeanService();
        eventBusService = shareBoxApplication.getEventBusService();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_gallery, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCbxViewHideSmallPics = (SettingsCbxView) view.findViewById(R.id.cbx_hide_pic_100k);
        mCbxViewHideSmallAlbums = (SettingsCbxView) view.findViewById(R.id.cbx_hide_dir_5pics);
        mCbxViewHideByTypePics = (SettingsCbxView) view.findViewById(R.id.cbx_hide_pic_gif_bitmap);
        mCbxViewGallerySync = (SettingsCbxView) view.findViewById(R.id.cbx_gallery_sync);
        mButtonViewPreload = (SettingsButtonView) view.findViewById(R.id.btn_preload);

        // Each initializer sets its checkbox from stored state before attaching the listener, so
        // displaying the current value does not write it back or post an event.
        initializeSwitchHideAlbum5Pics();
        initializeSwitchHidePicsLess100k();
        initializeSwitchPicsGifOrBitmap();
        initializeSwitchGallerySync();
        initializeButtonPreload();

        // Keeps the three hide checkboxes in step with preferences whenever any hide-preference
        // change is posted on the bus, including changes posted by this screen's own listeners.
        eventBusService.register(new EventBusService.EventBusListener() {
            @Override
            public void onEvent(final EventBusService.Event event) {
                switch (event.mEventType) {
                case PREF_HIDE_SMALL_ALBUMS:
                case PREF_HIDE_BYTYPE_PICS:
                case PREF_HIDE_SMALL_PICS:
                    // All three are refreshed whichever preference changed, because one shared
                    // case handles the three event types.
                    mCbxViewHideByTypePics.setChecked(appPreference.hideByTypePics());
                    mCbxViewHideSmallPics.setChecked(appPreference.hideSmallPics());
                    mCbxViewHideSmallAlbums.setChecked(appPreference.hideSmallAlbums());
                    break;
                default:
                }
            }
        });
    }

    private void initializeButtonPreload() {
        mButtonViewPreload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests a full gallery sync for the current account and records the action as a
                // tracking event in the SettingsAction category.
                GallerySyncUtils.forceFullSync(ShareBoxAccountUtils.getAccount(getActivity()));
                getShareBoxApplication().getTrackingService().trackEvent("SettingsAction",
                        "SettingsStartGalleryPreloading");
            }
        });
    }

    private void initializeSwitchGallerySync() {
        final Account account = ShareBoxAccountUtils.getAccount(getActivity());
        // Turns off restoring this view from the parent's saved state, so the value read from the
        // sync settings is not replaced by a saved checkbox state.
        mCbxViewGallerySync.setSaveFromParentEnabled(false);
        // The checkbox reflects the system's automatic-sync flag for this account and provider
        // authority; the listener writes the flag back on each toggle, so no separate preference
        // is kept.
        mCbxViewGallerySync.setChecked(ContentResolver.getSyncAutomatically(account,
                "com.ixlalor.picsbox.gallery.stub.provider"));
        mCbxViewGallerySync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ContentResolver.setSyncAutomatically(account, "com.ixlalor.picsbox.gallery.stub.provider",
                        isChecked);
            }
        });
    }

    private void initializeSwitchHideAlbum5Pics() {
        // Opting out of parent state restore keeps the preference value from being overwritten
        // when the view hierarchy restores saved state.
        mCbxViewHideSmallAlbums.setSaveFromParentEnabled(false);
        mCbxViewHideSmallAlbums.setChecked(appPreference.hideSmallAlbums());
        mCbxViewHideSmallAlbums.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is stored first, then the bean service's albums are cleared, then
                // the event is posted; the bus listener reads the preference, so it must be saved
                // before the post.
                appPreference.putHideSmallAlbums(isChecked);
                beanService.clearAlbums();
                eventBusService.post(EventBusService.EventType.PREF_HIDE_SMALL_ALBUMS);
            }
        });
    }

    private void initializeSwitchHidePicsLess100k() {
        mCbxViewHideSmallPics.setSaveFromParentEnabled(false);
        mCbxViewHideSmallPics.setChecked(appPreference.hideSmallPics());
        mCbxViewHideSmallPics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same save, clear and post sequence as the small-albums toggle, here with the
                // small-pictures preference and event type.
                appPreference.putHideSmallPics(isChecked);
                beanService.clearAlbums();
                eventBusService.post(EventBusService.EventType.PREF_HIDE_SMALL_PICS);
            }
        });
    }

    private void initializeSwitchPicsGifOrBitmap() {
        mCbxViewHideByTypePics.setSaveFromParentEnabled(false);
        mCbxViewHideByTypePics.setChecked(appPreference.hideByTypePics());
        mCbxViewHideByTypePics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same sequence for the by-type preference; its event also makes the bus listener
                // above refresh all three checkboxes.
                appPreference.putHideByTypePics(isChecked);
                beanService.clearAlbums();
                eventBusService.post(EventBusService.EventType.PREF_HIDE_BYTYPE_PICS);
            }
        });
    }
}
