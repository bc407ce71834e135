/*
 * Reads the server address, port, SSL flag, REST context path, account and help links and feature
 * flags from Android string and boolean resources, then derives the HTTP settings from them. The
 * constructor runs init, which fills the raw resource fields, then initHttpParams, which parses
 * port and SSL, builds the user agent and joins everything into baseUrl. All fields are public and
 * mutable. The derived fields are set once at construction, so a later edit to serverURL,
 * serverPort, useSSL or contextURI leaves url, port, ssl and baseUrl unchanged.
 */
package com.ixlalor.mobile.android.sharebox.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

/**
 * Conatins the application configuration.
 */
public class Configuration {
    /**
     * Product token placed before the app version in the user agent.
     */
    private static final String USER_AGENT_PRODUCT_NAME = "Ubikube";
    private final Context context;
    public String appName;
    public String serverURL;
    public String serverPort;
    public String useSSL;
    public String contextURI;
    public String feedBackEmail;
    public String helpUrl;
    public String forgottenPasswordURL;
    public String websiteURL;
    public String cguURL;
    public String upgradeURL;
    public boolean isPartner;
    public boolean rightToAddOption;
    public String baseContextURI;
    public String googleCastAppId;
    public boolean mDebugShowTrashDeleteMsg;
    public boolean mDebugShowPaymentRequired;
    public String userAgent;
    public boolean ssl;
    public int port;
    public String url;
    public String baseUrl;
    public String signUpLink;
    public boolean isMediaOnly;
    /**
     * Stays null unless the media-only flag is set, and null makes isMimeTypeSupported accept
     * every type.
     */
    public List<String> supportedMimeTypes;
    public boolean hideShare;

    public Configuration(Context ctx) {
        context = ctx;
        // init must run first, because initHttpParams parses serverPort, useSSL, serverURL and
        // contextURI, which init sets.
        init();
        initHttpParams();
    }

    private void init() {
        appName = context.getString(R.string.APP_NAME);
        serverURL = context.getString(R.string.SERVER_URL);
        serverPort = context.getString(R.string.SERVER_PORT);
        useSSL = context.getString(R.string.SERVER_SSL);
        contextURI = context.getString(R.string.CONTEXT_REST_URL);
        feedBackEmail = context.getString(R.string.FEEDBACK_EMAIL);
        helpUrl = context.getString(R.string.HELP_URL);
        forgottenPasswordURL = context.getString(R.string.FORGOTTEN_PASSWORD_URL);
        websiteURL = context.getString(R.string.WEBSITE_URL);
        // Built from websiteURL by plain concatenation, so a trailing slash in the resource gives
        // a double slash.
        signUpLink = websiteURL + "/comment-lutiliser/";
        cguURL = context.getString(R.string.CGU_URL);
        upgradeURL = context.getString(R.string.UPGRADE_URL);
        isPartner = context.getResources().getBoolean(R.bool.ISPARTNER);
        rightToAddOption = context.getResources().getBoolean(R.bool.RIGHT_TO_ADD_OPTION);
        baseContextURI = context.getString(R.string.BASE_CONTEXT_URL);
        googleCastAppId = context.getString(R.string.GOOGLE_CAST_APP_ID);
        isMediaOnly = context.getResources().getBoolean(R.bool.MEDIA_FILES_ONLY);
        if (isMediaOnly) {
            supportedMimeTypes = new ArrayList<>();
            supportedMimeTypes.add("image");
            supportedMimeTypes.add("video");
        }
        hideShare = context.getResources().getBoolean(R.bool.HIDE_SHARE);
    }

    /**
     * Compares only the part before the last slash: "video/mp4" gives "video", which matches when
     * media-only is on. Whenever the list exists, a null type is rejected, and so is a type with
     * no slash, which yields "".
     */
    public boolean isMimeTypeSupported(final String mimeType) {
        if (supportedMimeTypes == null) {
            return true;
        }

        final String type = mimeType != null ? StringsKt.substringBeforeLast(mimeType, "/", "") : null;
        return type != null && supportedMimeTypes.contains(type);
    }

    /**
     * Initialize Http params from server information
     */
    private void initHttpParams() {
        // Throws NumberFormatException out of the constructor if the port resource is not an
        // integer.
        port = Integer.valueOf(serverPort);
        url = serverURL;
        // Only "true", in any letter case, gives true; any other value, such as "1", means plain
        // HTTP.
        ssl = Boolean.parseBoolean(useSSL);
        userAgent = getUserAgent();
        ShareBoxLogger.d(this, "url=" + url + ";port=" + port + ";ssl=" + ssl + ";userAgent=" + userAgent);
        baseUrl = (ssl ? "https://" : "http://") + url + ":" + port + contextURI;
    }

    /**
     * Computes the user agent String to be used for network requests.
     *
     * @return the user agent
     */
    private String getUserAgent() {
        try {
            // If the package lookup fails, control falls through to return null, so userAgent is
            // null and is logged that way.
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (UIUtils.isPhoneDevice(context)) {
                // The result has the form "<product>/<versionName> (android;mobile;<OS release>)",
                // and only the device-type token differs in the tablet branch.
                return USER_AGENT_PRODUCT_NAME + '/' + packageInfo.versionName + " (android;mobile;" + Build.VERSION.RELEASE + ')';
            } else {
                return USER_AGENT_PRODUCT_NAME + '/' + packageInfo.versionName + " (android;tablet;" + Build.VERSION.RELEASE + ')';
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists the server, link and HTTP fields, but leaves out the cast id, debug, media-only, share
     * and sign-up fields.
     */
    @Override
    public String toString() {
        return "Configuration{" +
                "appName='" + appName + '\'' +
                ", serverURL='" + serverURL + '\'' +
                ", serverPort='" + serverPort + '\'' +
                ", useSSL='" + useSSL + '\'' +
                ", contextURI='" + contextURI + '\'' +
                ", feedBackEmail='" + feedBackEmail + '\'' +
                ", helpUrl='" + helpUrl + '\'' +
                ", forgottenPasswordURL='" + forgottenPasswordURL + '\'' +
                ", websiteURL='" + websiteURL + '\'' +
                ", cguURL='" + cguURL + '\'' +
                ", upgradeURL='" + upgradeURL + '\'' +
                ", isPartner=" + isPartner +
                ", rightToAddOption=" + rightToAddOption +
                ", userAgent='" + userAgent + '\'' +
                ", ssl=" + ssl +
                ", port=" + port +
                ", url='" + url + '\'' +
                ", baseUrl='" + baseUrl + '\'' +
                '}';
    }
}
