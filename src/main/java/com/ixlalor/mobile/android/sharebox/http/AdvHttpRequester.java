/*
 * Builds HttpRequest objects for paths relative to the configured base URL and stamps each with
 * the same identity: basic auth, a passphrase header, a device id, the language and user agent,
 * and timeouts. Credentials live in fields loaded from PreferencesService at construction and
 * changed through setAuthorization, setPassphrase and clear. Cookies go into a CookieManager
 * installed as the process-wide default handler. computeHeaders returns the same identity as a
 * plain map, including cookies, for code that does not send through HttpRequest. check and
 * checkAndRepeat read the response code and turn failures into AdvHttpException, and
 * checkAndRepeat retries timeouts for GET, PUT and HEAD.
 */
package com.ixlalor.mobile.android.sharebox.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.service.Configuration;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

public class AdvHttpRequester {
	/**
	 * Nothing here sets it, so it stays false unless changed elsewhere; when true, the read
	 * timeout is tripled to 60000 ms.
	 */
	private static boolean DEBUG;

	/**
	 * Both values are milliseconds: 5 s to connect, 20 s to read.
	 */
	private static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 5000;
	private static final int DEFAULT_HTTP_READ_TIMEOUT = 20000;

	private final Configuration configuration;
    private final PreferencesService preferenceService;
    private final TelephonyManager telephonyManager;

	/**
	 * All three stay null until set, and configure and computeHeaders send only those that are
	 * present.
	 */
	private String login;
	private String password;
	private String passphrase;

	private CookieManager cookieManager;

	public AdvHttpRequester(final Context context,
                            final Configuration configuration,
                            final PreferencesService preferenceService) {
		this.configuration = configuration;
        this.preferenceService = preferenceService;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// init reads preferenceService, so it must run after the fields above are assigned.
		init();
	}

	void init() {
		// A null store makes the manager use its default in-memory store, and ACCEPT_ALL keeps
		// cookies from any server. Because setDefault replaces the JVM-wide handler, each new
		// instance swaps in its own empty store.
		cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookieManager);
		
		if (preferenceService.containsCredentials()) {
			setAuthorization(preferenceService.getLogin(), preferenceService.getPassword());
		}
		String cryptoKey = preferenceService.getCryptoKey();
		if (cryptoKey != null) {
			setPassphrase(cryptoKey);
		}
	}

	private String buildXDeviceId() {
		// X-DeviceId
		String xDeviceId= getDeviceID() + ';' + Build.MODEL;
		ShareBoxLogger.d(this, "xDeviceId: " + xDeviceId);
		return xDeviceId;
	}
	private String buildAuthorization() {
		// Authorization
		try {
			// For login "a" and password "b", the bytes of "a:b" encode to "YTpi", giving "Basic
			// YTpi"; NO_WRAP keeps the value on one line as a header needs.
			final String authorization = "Basic " + Base64.encodeToString((login + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
			return authorization;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public String buildCompleteURL(String URI) {
		if (URI == null) {
			throw new IllegalArgumentException("URI is null");
		}
		
		// Plain concatenation with no slash added or removed, so whether base and path are
		// separated depends on the base URL and on the RestURI entry, which mixes leading-slash
		// and bare forms.
		return configuration.baseUrl +  URI;
	}

	public void setAuthorization(String login, String password) {
		this.login = login;
		this.password = password;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}
	public String getLogin() {
		return login;
	}
	public String getPassword() {
		return password;
	}

	public void clear() {
		this.login = null;
		this.password = null;
		this.passphrase = null;
      	// Only in-memory state is reset here: the login, password and crypto key kept in
      	// PreferencesService are untouched and come back on the next init.
      	cookieManager.getCookieStore().removeAll();
	}

	public HttpRequest configure(HttpRequest httpRequest) {
		// basic() fills the Authorization header only when both login and password are set.
		configureAuth(httpRequest, login, password, passphrase);
		httpRequest.header(HttpHeaderNames.X_DEVICE_ID, buildXDeviceId());
		httpRequest.header(HttpHeaderNames.HTTP_ACCEPT_LANGUAGE, Locale.getDefault().getLanguage());

		httpRequest.userAgent(configuration.userAgent);
		if (DEBUG) {
			httpRequest.readTimeout(DEFAULT_HTTP_READ_TIMEOUT * 3);
		} else {
			httpRequest.readTimeout(DEFAULT_HTTP_READ_TIMEOUT);
		}
		httpRequest.connectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT);

		return httpRequest;
	}

	public static void configureAuth(HttpRequest httpRequest, String login, String password, String passphrase) {
		if (login != null && password != null) {
			httpRequest.basic(login, password);
		}
		if (passphrase != null) {
			httpRequest.header(HttpHeaderNames.X_PASSPRHASE, passphrase);
		}
	}

	/**
	 * Same headers as configure, but Authorization is built by hand and cookies are added. With
	 * cookies a=1 and b=2 the Cookie value is "a=1; b=2; " with a trailing separator, and with
	 * none it is an empty string that is still put in the map.
	 */
	public Map<String, String> computeHeaders() {
		final Map<String, String> headers = new HashMap<String, String>();
		if (login != null && password != null) {
			headers.put(HttpHeaderNames.AUTHORIZATION, buildAuthorization());
		}
		if (passphrase != null) {
			headers.put(HttpHeaderNames.X_PASSPRHASE, passphrase);
		}
		headers.put(HttpHeaderNames.X_DEVICE_ID, buildXDeviceId());
		headers.put(HttpHeaderNames.HTTP_ACCEPT_LANGUAGE, Locale.getDefault().getLanguage());
		headers.put("User-Agent", configuration.userAgent);

		final List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
		final StringBuilder cookieHeader = new StringBuilder();
		for (HttpCookie cookie : cookies) {
			cookieHeader.append(cookie.getName());
			cookieHeader.append("=");
			cookieHeader.append(cookie.getValue());
			cookieHeader.append("; ");
		}

		headers.put(HttpHeaderNames.COOKIE, cookieHeader.toString());
		return headers;
	}

	public HttpRequest post(String requestURL) {
		// Each verb method resolves the path through buildCompleteURL, so a null path throws
		// IllegalArgumentException before any request exists.
		HttpRequest request = HttpRequest.post(buildCompleteURL(requestURL));
		configure(request);
		return request;
	}

	public HttpRequest get(String requestURL) {
		final HttpRequest request = HttpRequest.get(buildCompleteURL(requestURL));
		configure(request);
		return request;
	}
	public HttpRequest put(String requestURL) {
		final HttpRequest request = HttpRequest.put(buildCompleteURL(requestURL));
		configure(request);
		return request;
	}
    public HttpRequest delete(String requestURL) {
        final HttpRequest request = HttpRequest.delete(buildCompleteURL(requestURL));
        configure(request);
        return request;
    }

    /**
	 * Check the last HTTP response type
	 * 
	 * @throws AdvHttpException
	 *             if the last response code was not in the [200,299] range
	 */
	public void check(HttpRequest request) throws AdvHttpException {
		ShareBoxLogger.d(this, "--> " + request);
		final int responseCode;
		final boolean responseCodeOK;
		try {
			// Reading the code is what performs the exchange, so a connection or I/O failure
			// surfaces here and is wrapped with its cause. A completed non-2xx response is wrapped
			// with a null cause instead: 204 passes and 304 throws.
			responseCode = request.code();
			responseCodeOK = (responseCode >= 200 && responseCode < 300);
		} catch (Exception e) {
			ShareBoxLogger.w(this, "code thrown an exception:" + e.getMessage());
			throw createHttpException(request, e);
		}
		ShareBoxLogger.d(this, "<-- " + request.toString() + " ["+ responseCode + "]");
		if (!responseCodeOK) {
			throw createHttpException(request, null);
		}
	}

    public HttpRequest checkAndRepeat(HttpRequestBuilder requestBuilder) {
        // The default allows one retry, so at most two attempts.
        return checkAndRepeat(requestBuilder, 1);
    }

    /**
     * Check the last HTTP response type
     *
     * @throws AdvHttpException
     *             if the last response code was not in the [200,299] range
     */
    @SneakyThrows
    public HttpRequest checkAndRepeat(HttpRequestBuilder requestBuilder, int maxRetries) {
        // The builder is called once per attempt, so each retry sends a fresh HttpRequest.
        // @SneakyThrows lets the AdvHttpException thrown below leave without a throws clause.
        final HttpRequest httpRequest = requestBuilder.build();
      try {
        ShareBoxLogger.d(this, "--> " + httpRequest);
        final int responseCode;
        final boolean responseCodeOK;
        try {
          responseCode = httpRequest.code();
          responseCodeOK = (responseCode >= 200 && responseCode < 300);
        } catch (HttpRequest.HttpRequestException e) {
          // Library failures are rethrown so the outer catch can decide whether to retry; any
          // other exception is wrapped at once and is never retried.
          throw e;
        } catch (Exception e) {
          ShareBoxLogger.w(this, "code thrown an exception:" + e.getMessage());
          throw createHttpException(httpRequest, e);
        }
        ShareBoxLogger.d(this, "<-- " + httpRequest.toString() + " ["+ responseCode + "]");
        if (!responseCodeOK) {
          throw createHttpException(httpRequest, null);
        }
      } catch (HttpRequest.HttpRequestException e) {
        // only timeouts are retried, and only for idempotent methods
        if (maxRetries > 0 && e.getCause() != null && e.getCause() instanceof SocketTimeoutException) {
            // Trace with maxRetries 1: a GET times out and recurses with 0, and a second timeout
            // is wrapped and thrown. POST and DELETE are wrapped on the first timeout.
            if (isRepeatableRequest(httpRequest)) {
                  ShareBoxLogger.w(this, "repeat request " + httpRequest);
              return checkAndRepeat(requestBuilder, maxRetries - 1);
            }
            throw createHttpException(httpRequest, e);
        } else {
          throw createHttpException(httpRequest, e);
        }
      }
      // Reached only with a 2xx code; the caller then reads the body from this request.
      return httpRequest;
    }

  private boolean isRepeatableRequest(HttpRequest httpRequest) {
    // The method is read back from the underlying connection rather than tracked separately.
    String method = httpRequest.getConnection().getRequestMethod();
        return "GET".equals(method) || "PUT".equals(method) || "HEAD".equals(method);
    }

    public interface HttpRequestBuilder {
        HttpRequest build();
    }

    @SuppressLint("MissingPermission")
	public String getDeviceID() {
		try {
			final String uniqueIdentifier = telephonyManager.getDeviceId();
			if (!TextUtils.isEmpty(uniqueIdentifier))
				return uniqueIdentifier;
		} catch (SecurityException e) {
			// ignore error, use unique generated id instead
		}

		if (TextUtils.isEmpty(preferenceService.getUniqueIdentifier())) {
			// create a unique identifier and save it
			final String uniqueIdentifier = UUID.randomUUID().toString();
			preferenceService.setUniqueIdentifier(uniqueIdentifier);
		}

		// The value is read back from preferences even right after writing it, so all callers get
		// the stored value.
		return preferenceService.getUniqueIdentifier();
	}

	private AdvHttpException createHttpException(HttpRequest request, Exception cause) {
		final AdvHttpException exception = new AdvHttpException(cause, request);		

		// The method and URL are copied from the connection so the exception can describe the
		// failed call.
		exception.setRequestMethod(request.getConnection().getRequestMethod());
		exception.setRequestUrl(request.getConnection().getURL().toString());
		return exception;
	}
}
