/*
 * Typed getters and setters over two private SharedPreferences files: one holds only the FCM
 * token, the other every other setting, which lets clear(false) keep the token. Each getter
 * supplies its own default when a key is absent: mostly empty string, false or -1, with a few true
 * defaults, a sort-type default, and one that depends on whether the configuration is a partner
 * build. Every setter writes through apply(), which updates the in-memory values at once and
 * persists to disk in the background.
 */
package com.ixlalor.mobile.android.sharebox.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;

/**
 * Preferences access. It provides easy access methods for each specific preference. It also
 * interprets the stored preference values if needed.
 */
public final class ApplicationPreference {

    /**
     * These are the on-disk key names, so renaming one orphans values already saved under it. All
     * keys live in the main store except KEY_FCM_TOKEN, which only the token methods use, against
     * the token store.
     */
    public static final String KEY_FCM_TOKEN = "fcmToken";
    public static final String KEY_LOGIN = "login";
    public static final String KEY_CRYPTED_PASSWORD = "cryptedPassword";
    public static final String KEY_CRYPTED_CRYPTO_KEY = "cryptedCryptoKey";
    public static final String KEY_CRYPTED_PIN_CODE = "cryptedPinCode";
    public static final String KEY_CONFIG = "config";
    public static final String KEY_VERSION_CODE = "versionCode";
    public static final String KEY_VERSION_NAME = "versionName";
    public static final String KEY_HIDE_SMALL_ALBUMS = "hideSmallAlbums";
    public static final String KEY_HIDE_SMALL_PICS = "hideSmallPics";
    public static final String KEY_HIDE_BY_TYPE_PICS = "hideByTypePics";
    public static final String KEY_IS_FIRST_LAUNCH = "isFirstLaunch";
    public static final String KEY_IS_TOKEN_ON_SERVER = "isTokenOnServer";
    public static final String KEY_HAS_FINISHED_ONBOARDING = "hasFinishedOnboarding";
    public static final String KEY_INSTANT_UPLOAD = "instantUpload";
    public static final String KEY_INSTANT_UPLOAD_WIFI = "instantUploadWifi";
    public static final String KEY_INSTANT_DELETE = "key_instant_delete";
    public static final String KEY_FAVORITE_SEARCH_HISTORY = "favoriteSearchHistory";
    public static final String KEY_ALBUM_SORT_TYPE = "albumSortType";
    public static final String KEY_ACCOUNT_USAGES = "accountUsages";
    public static final String KEY_HIDE_DISABLED_SHARES = "hideDisabledShares";
    public static final String KEY_HIDE_OLD_SHARES = "hideOldShares";
    public static final String KEY_LAST_GALLERY_SYNC_DATE = "lastGallerySyncDate";
    public static final String KEY_CACHE_SYNC_USED = "cacheSyncUsed";
    public static final String KEY_CACHE_USED = "cacheUsed";
    public static final String KEY_UNIQUE_IDENTIFIER = "uniqueIdentifier";

    /**
     * File names of the two stores; renaming either loses what is already saved.
     */
    private final String applicationPreferencesName = "ApplicationPreference";
    private final String fcmTokenPreferences = "FCMTokenPreferences";
    private SharedPreferences appSharedPreferences;
    private SharedPreferences fcmTokenSharedPreferences;
    private final Configuration configuration;

    /**
     * Both stores are opened once here; Android hands back the same instance for a given name
     * within a process, so edits made elsewhere are visible.
     */
    public ApplicationPreference(final Context context, final Configuration configuration) {
        appSharedPreferences = context.getSharedPreferences(applicationPreferencesName, Context.MODE_PRIVATE);
        fcmTokenSharedPreferences = context.getSharedPreferences(fcmTokenPreferences, Context.MODE_PRIVATE);
        this.configuration = configuration;
    }

    // fcm token
    public String fcmToken() {
        // Empty string when never set, which can't be told apart from a token stored as empty.
        return fcmTokenSharedPreferences.getString(KEY_FCM_TOKEN, "");
    }

    public void putFcmToken(String fcmToken) {
        // Written to the separate store, so clear(false) keeps it.
        fcmTokenSharedPreferences.edit().putString(KEY_FCM_TOKEN, fcmToken).apply();
    }

    // login
    public String login() {
        return appSharedPreferences.getString(KEY_LOGIN, "");
    }

    public void putLogin(String login) {
        appSharedPreferences.edit().putString(KEY_LOGIN, login).apply();
    }

    // password
    public String cryptedPassword() {
        // Stored exactly as given; this class neither encrypts nor decrypts, so callers pass and
        // receive the already encrypted text.
        return appSharedPreferences.getString(KEY_CRYPTED_PASSWORD, "");
    }

    public void putCryptedPassword(String cryptedPassword) {
        appSharedPreferences.edit().putString(KEY_CRYPTED_PASSWORD, cryptedPassword).apply();
    }

    public String cryptedCryptoKey() {
        return appSharedPreferences.getString(KEY_CRYPTED_CRYPTO_KEY, "");
    }

    public void putCryptedCryptoKey(String cryptedCryptoKey) {
        appSharedPreferences.edit().putString(KEY_CRYPTED_CRYPTO_KEY, cryptedCryptoKey).apply();
    }

    // pin code
    public String cryptedPinCode() {
        return appSharedPreferences.getString(KEY_CRYPTED_PIN_CODE, "");
    }

    public void putCryptedPinCode(String cryptedPinCode) {
        appSharedPreferences.edit().putString(KEY_CRYPTED_PIN_CODE, cryptedPinCode).apply();
    }

    // config
    public String config() {
        // Raw JSON text; the empty-string default is not valid JSON, so readers have to check for
        // it.
        return appSharedPreferences.getString(KEY_CONFIG, "");
    }

    public void putConfig(String configJson) {
        appSharedPreferences.edit().putString(KEY_CONFIG, configJson).apply();
    }

    // version
    public int versionCode() {
        // -1 means no version code has been stored yet, for example after install or after clear.
        return appSharedPreferences.getInt(KEY_VERSION_CODE, -1);
    }

    public void putVersionCode(int versionCode) {
        appSharedPreferences.edit().putInt(KEY_VERSION_CODE, versionCode).apply();
    }

    public String versionName() {
        return appSharedPreferences.getString(KEY_VERSION_NAME, "");
    }

    public void putVersionName(String versionName) {
        appSharedPreferences.edit().putString(KEY_VERSION_NAME, versionName).apply();
    }

    public boolean hideSmallAlbums() {
        // The default depends on the build: a partner configuration shows small albums (false) and
        // any other build hides them (true). A stored value wins in both cases.
        if (configuration.isPartner) {
            return appSharedPreferences.getBoolean(KEY_HIDE_SMALL_ALBUMS, false);
        } else {
            return appSharedPreferences.getBoolean(KEY_HIDE_SMALL_ALBUMS, true);
        }
    }

    public void putHideSmallAlbums(boolean hide) {
        appSharedPreferences.edit().putBoolean(KEY_HIDE_SMALL_ALBUMS, hide).apply();
    }

    public boolean hideSmallPics() {
        return appSharedPreferences.getBoolean(KEY_HIDE_SMALL_PICS, false);
    }

    public void putHideSmallPics(boolean hide) {
        appSharedPreferences.edit().putBoolean(KEY_HIDE_SMALL_PICS, hide).apply();
    }

    public boolean hideByTypePics() {
        return appSharedPreferences.getBoolean(KEY_HIDE_BY_TYPE_PICS, false);
    }

    public void putHideByTypePics(boolean hide) {
        appSharedPreferences.edit().putBoolean(KEY_HIDE_BY_TYPE_PICS, hide).apply();
    }

    public boolean isFirstLaunch() {
        // True until something stores false, so a fresh install or a clear reports a first launch.
        return appSharedPreferences.getBoolean(KEY_IS_FIRST_LAUNCH, true);
    }

    public void putIsFirstLaunch(boolean isFirstLaunch) {
        appSharedPreferences.edit().putBoolean(KEY_IS_FIRST_LAUNCH, isFirstLaunch).apply();
    }

    public boolean tokenOnServer() {
        // False by default, so after a clear the token counts as not yet on the server.
        return appSharedPreferences.getBoolean(KEY_IS_TOKEN_ON_SERVER, false);
    }

    public void putTokenOnServer(boolean isTokenOnServer) {
        appSharedPreferences.edit().putBoolean(KEY_IS_TOKEN_ON_SERVER, isTokenOnServer).apply();
    }

    public boolean instantUpload() {
        return appSharedPreferences.getBoolean(KEY_INSTANT_UPLOAD, false);
    }

    public void putInstantUpload(boolean instantUpload) {
        appSharedPreferences.edit().putBoolean(KEY_INSTANT_UPLOAD, instantUpload).apply();
    }

    public boolean instantDelete() {
        return appSharedPreferences.getBoolean(KEY_INSTANT_DELETE, false);
    }

    public void putInstantDelete(boolean instantDelete) {
        appSharedPreferences.edit().putBoolean(KEY_INSTANT_DELETE, instantDelete).apply();
    }

    public boolean instantUploadWifi() {
        // Defaults to true, while the other instant-upload flags default to false.
        return appSharedPreferences.getBoolean(KEY_INSTANT_UPLOAD_WIFI, true);
    }

    public void putInstantUploadWifi(boolean instantUploadWifi) {
        appSharedPreferences.edit().putBoolean(KEY_INSTANT_UPLOAD_WIFI, instantUploadWifi).apply();
    }

    public boolean hasFinishedOnboarding() {
        return appSharedPreferences.getBoolean(KEY_HAS_FINISHED_ONBOARDING, false);
    }

    public void putHasFinishedOnboarding(boolean hasFinishedOnboarding) {
        appSharedPreferences.edit().putBoolean(KEY_HAS_FINISHED_ONBOARDING, hasFinishedOnboarding).apply();
    }

    public String accountUsages() {
        return appSharedPreferences.getString(KEY_ACCOUNT_USAGES, "");
    }

    public void putAccountUsages(String accountUsagesJson) {
        appSharedPreferences.edit().putString(KEY_ACCOUNT_USAGES, accountUsagesJson).apply();
    }

    public boolean hideDisabledShares() {
        return appSharedPreferences.getBoolean(KEY_HIDE_DISABLED_SHARES, false);
    }

    public void putHideDisableShares(boolean hide) {
        appSharedPreferences.edit().putBoolean(KEY_HIDE_DISABLED_SHARES, hide).apply();
    }

    public boolean hideOldShares() {
        // Defaults to true, unlike hideDisabledShares.
        return appSharedPreferences.getBoolean(KEY_HIDE_OLD_SHARES, true);
    }

    public void putHideOldShares(boolean hide) {
        appSharedPreferences.edit().putBoolean(KEY_HIDE_OLD_SHARES, hide).apply();
    }

    public long lastGallerySyncDate() {
        // -1 when never stored; otherwise whatever long the caller saved, with no unit enforced
        // here.
        return appSharedPreferences.getLong(KEY_LAST_GALLERY_SYNC_DATE, -1);
    }

    public void putLastGallerySyncDate(long lastGallerySyncDate) {
        appSharedPreferences.edit().putLong(KEY_LAST_GALLERY_SYNC_DATE, lastGallerySyncDate).apply();
    }

    public long cacheSyncUsed() {
        // -1 marks an unknown value, as it does for cacheUsed below.
        return appSharedPreferences.getLong(KEY_CACHE_SYNC_USED, -1);
    }

    public void putCacheSyncUsed(long cacheSyncUsed) {
        appSharedPreferences.edit().putLong(KEY_CACHE_SYNC_USED, cacheSyncUsed).apply();
    }

    public long cacheUsed() {
        return appSharedPreferences.getLong(KEY_CACHE_USED, -1);
    }

    public void putCacheUsed(long cacheUsed) {
        appSharedPreferences.edit().putLong(KEY_CACHE_USED, cacheUsed).apply();
    }

    public String favoriteSearchHistory() {
        return appSharedPreferences.getString(KEY_FAVORITE_SEARCH_HISTORY, "");
    }

    public void putFavoriteSearchHistory(String favoriteSearchHistory) {
        appSharedPreferences.edit().putString(KEY_FAVORITE_SEARCH_HISTORY, favoriteSearchHistory).apply();
    }

    public String albumSortType() {
        // The default is NAME's name(), so it round-trips through SortType.valueOf;
        // putAlbumSortType itself accepts any string.
        return appSharedPreferences.getString(KEY_ALBUM_SORT_TYPE, ItemActionFragment.SortType.NAME.name());
    }

    public void putAlbumSortType(String albumSortType) {
        appSharedPreferences.edit().putString(KEY_ALBUM_SORT_TYPE, albumSortType).apply();
    }

    public String uniqueIdentifier() {
        return appSharedPreferences.getString(KEY_UNIQUE_IDENTIFIER, "");
    }

    public void putUniqueIdentifier(String uniqueIdentifier) {
        appSharedPreferences.edit().putString(KEY_UNIQUE_IDENTIFIER, uniqueIdentifier).apply();
    }

    public void removeByKey(String key) {
        // Acts on the main store only, so it cannot remove the FCM token.
        appSharedPreferences.edit().remove(key).apply();
    }

    public boolean exists(String key) {
        // Tests presence rather than value: a key explicitly stored with its default value still
        // counts. Only the main store is searched.
        return appSharedPreferences.contains(key);
    }

    /**
     * clear app preferences.
     *
     * @param all if clear all
     */
    public void clear(boolean all) {
        // Passing true also wipes the FCM token. For example, clear(false) keeps the token while
        // login, config and every flag revert to their getter defaults, and isFirstLaunch reads
        // true again.
        if (all) {
            fcmTokenSharedPreferences.edit().clear().apply();
        }
        appSharedPreferences.edit().clear().apply();
    }

}
