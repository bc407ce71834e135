/*
 * Header names used when building requests; AdvHttpRequester sets X_DEVICE_ID, X_PASSPRHASE,
 * Accept-Language, Authorization and Cookie from here.
 */
package com.ixlalor.mobile.android.sharebox.http;

public interface HttpHeaderNames {
	// "standard" HTTP headers
	String HTTP_ACCEPT_CHARSET = "Accept-Charset";

	String ACCEPT = "Accept";

	String CONTENT_TYPE = "Content-Type";
	String CONTENT_DISPOSITION = "Content-Disposition";
    String CONTENT_ENCODING = "Content-Encoding";

	String AUTHORIZATION = "Authorization";

	String HTTP_ACCEPT_LANGUAGE = "Accept-Language";
	/**
	 * An alias of ACCEPT, so both constants name the same header.
	 */
	String HTTP_ACCEPT = ACCEPT;

	String COOKIE = "Cookie";
	String SET_COOKIE = "Set-Cookie";

	// custom headers
	String X_DEVICE_ID = "X-DeviceId";
	String X_PASSPRHASE = "X-Passphrase";
    String X_ERROR_CODE = "X-Error-code";
}
