/*
 * Wraps an injected ApplicationPreference store with typed getters and setters for the app's
 * settings and session data. Structured values such as the server Config and the favourite search
 * history are stored as JSON through the JsonTransformer. The password, crypto key and PIN code
 * are encrypted with SecureUtils before storage and decrypted on read. Conversion and encryption
 * failures are logged rather than thrown, and end as null, an empty result or a skipped write, so
 * callers must handle missing values.
 */
package com.ixlalor.mobile.android.sharebox.service;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.AccountUsage;
import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformer;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.utils.DebugUtils;
import com.ixlalor.mobile.android.sharebox.utils.SecureUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PreferencesService {

    private final Context context;
    private final JsonTransformer beanJsonTransformer;
    private final SecureUtils secureUtils;
    private ApplicationPreference preference;

    public PreferencesService(final Context context, final ApplicationPreference preference, final JsonTransformer beanJsonTransformer, final SecureUtils secureUtils) {
        this.context = context;
        this.preference = preference;
        this.beanJsonTransformer = beanJsonTransformer;
        this.secureUtils = secureUtils;
    }

    /**
     * Returns null when the stored JSON cannot be converted; this is the only read that also
     * reports the error through DebugUtils.
     */
    public Config getConfig() {
        try {
            return beanJsonTransformer.transform(preference.config(), new TypeToken<Config>() {
            });
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming config from json", e);
            DebugUtils.crashOrLogOnCrashlytics(e);
        }
        return null;
    }

    /**
     * Returns an immutable empty list when nothing is stored or parsing fails, so callers must
     * copy the list before adding to it.
     */
    public List<String> getSearchFavoriteHistory() {
        if (preference.exists("favoriteSearchHistory")) {
            try {
                return beanJsonTransformer.transform(preference.favoriteSearchHistory(), new TypeToken<List<String>>() {
                });
            } catch (JsonTransformerException e) {
                ShareBoxLogger.e(this, "error while transforming config from json", e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * On a conversion error nothing is written, and the previous history stays in place.
     */
    public void setSearchFavoriteHistory(final List<String> favoriteSearchHistoryList) {
        try {
            preference.putFavoriteSearchHistory(beanJsonTransformer.transform(favoriteSearchHistoryList));
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming history into json", e);
        }
    }

    /**
     * A stored -1 counts as unset even though the key exists.
     */
    public boolean hasVersionCode() {
        return preference.exists("versionCode") && preference.versionCode() != -1;
    }

    public boolean hasVersionName() {
        return preference.exists("versionName") && !TextUtils.isEmpty(preference.versionName());
    }

    public String getUniqueIdentifier() {
        return preference.uniqueIdentifier();
    }

    public void setUniqueIdentifier(String value) {
        preference.putUniqueIdentifier(value);
    }

    public int getVersionCode() {
        return preference.versionCode();
    }

    public String getVersionName() {
        return preference.versionName();
    }

    public void putVersionCode(final int versionCode) {
        preference.putVersionCode(versionCode);
    }

    public void putVersionName(final String versionName) {
        preference.putVersionName(versionName);
    }

    public void setConfig(final Config config) {
        try {
            preference.putConfig(beanJsonTransformer.transform(config));
        } catch (JsonTransformerException e) {
            ShareBoxLogger.e(this, "error while transforming config into json", e);
        }
    }

    public String getFCMToken() {
        return preference.fcmToken();
    }

    public void setFCMToken(String fcmToken) {
        preference.putFcmToken(fcmToken);
    }

    public void setFCMTokenPushed(boolean value) {
        preference.putTokenOnServer(value);
    }

    public boolean isFCMTokenPushed() {
        return preference.tokenOnServer();
    }

    public String getLogin() {
        return preference.login();
    }

    public void setLogin(final String login) {
        preference.putLogin(login);
    }

    /**
     * Any exception from decryption is logged and turns into null. Unlike getCryptoKey and
     * getPinCode, this method first checks nothing for existence.
     */
    public String getPassword() {
        try {
            return secureUtils.decrypt(preference.cryptedPassword());
        } catch (Exception e) {
            ShareBoxLogger.e(this, "error while decrypting password", e);
        }
        return null;
    }

    /**
     * If encryption fails nothing is written, and the old stored password is kept.
     */
    public void setPassword(final String password) {
        try {
            preference.putCryptedPassword(secureUtils.encrypt(password));
        } catch (Exception e) {
            ShareBoxLogger.e(this, "error while encrypting password", e);
        }
    }

    /**
     * Returns null both when no key is stored and when decryption fails, so callers cannot tell
     * the two apart.
     */
    public String getCryptoKey() {
        if (preference.exists("cryptedCryptoKey")) {
            try {
                return secureUtils.decrypt(preference.cryptedCryptoKey());
            } catch (Exception e) {
                ShareBoxLogger.e(this, "error while decrypting cryptokey", e);
            }
        }
        return null;
    }

    public void setCryptoKey(final String cryptokey) {
        try {
            preference.putCryptedCryptoKey(secureUtils.encrypt(cryptokey));
        } catch (Exception e) {
            ShareBoxLogger.e(this, "error while encrypting cryptokey", e);
        }
    }

    public void removeCryptoKey() {
        preference.removeByKey("cryptedCryptoKey");
    }

    /**
     * Only checks that the key exists; it does not test whether the stored value decrypts.
     */
    public boolean hasCryptoKey() {
        return preference.exists("cryptedCryptoKey");
    }

    public String getPinCode() {
        if (preference.exists("cryptedPinCode")) {
            try {
                return secureUtils.decrypt(preference.cryptedPinCode());
            } catch (Exception e) {
                ShareBoxLogger.e(this, "error while decrypting cryptedPinCode", e);
            }
        }
        return null;
    }

    public void setPinCode(final String pinCode) {
        try {
            preference.putCryptedPinCode(secureUtils.encrypt(pinCode));
        } catch (Exception e) {
            ShareBoxLogger.e(this, "error while encrypting pinCode", e);
        }
    }

    public void removePinCode() {
        preference.removeByKey("cryptedPinCode");
    }

    public boolean hasPinCode() {
        return preference.exists("cryptedPinCode");
    }

    /**
     * Both the login and the encrypted password must be present and non-empty; the password is not
     * decrypted here.
     */
    public boolean containsCredentials() {
        final boolean loginIsPeristed = preference.exists("login") && !preference.login().isEmpty();
        final boolean passwordIsPeristed = preference.exists("cryptedPassword") && !preference.cryptedPassword().isEmpty();
        return loginIsPeristed && passwordIsPeristed;
    }

    /**
     * Parses the ';'-joined enum names written by setAccountUsages: "A;B;" splits into "A" and
     * "B", because split drops the trailing empty part. Names that are not AccountUsage constants
     * are logged and skipped, so one bad entry does not lose the others.
     */
    public Set<AccountUsage> getAccountUsages() {
        final Set<AccountUsage> accountUsages = new HashSet<AccountUsage>();
        if (preference.exists("accountUsages")) {
            final String accountUsagesString = preference.accountUsages();
            final String[] accountUsagesArray = accountUsagesString.split(";");
            for (final String accountUsageString : accountUsagesArray) {
                try {
                    accountUsages.add(AccountUsage.valueOf(accountUsageString));
                } catch (Exception e) {
                    ShareBoxLogger.e(e, "error while valueof " + accountUsageString);
                }
            }
        }
        return accountUsages;
    }

    /**
     * Writes each constant's name followed by ';', so an empty set stores an empty string, and the
     * order follows the set's iteration.
     */
    public void setAccountUsages(final Set<AccountUsage> accountUsages) {
        final StringBuilder accountUsagesString = new StringBuilder();
        for (AccountUsage accountUsage : accountUsages) {
            accountUsagesString.append(accountUsage);
            accountUsagesString.append(";");
        }
        preference.putAccountUsages(accountUsagesString.toString());
    }

    public void setCacheSyncUsed(final long cacheSyncUsed) {
        preference.putCacheSyncUsed(cacheSyncUsed);
    }

    public void setLastGallerySyncDate(final long lastSyncDate) {
        preference.putLastGallerySyncDate(lastSyncDate);
    }

    public long getLastGallerySyncDate() {
        return preference.lastGallerySyncDate();
    }

    public void setCacheUsed(final long cacheUsed) {
        preference.putCacheUsed(cacheUsed);
    }

    public long getCacheSyncUsed() {
        return preference.cacheSyncUsed();
    }

    public long getCacheUsed() {
        return preference.cacheUsed();
    }

    /**
     * Clears both the injected store and the default shared preferences, so values held in either
     * are removed.
     */
    public void clear() {
        preference.clear(false);
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
    }
}
