/*
 * Server error code strings, each matched by ErrorCodeUtils.ErrorCode against the code a
 * FailOperationException carries; values are compared as exact strings, leading zeros included.
 */
package com.ixlalor.mobile.android.sharebox.http;

public interface HttpErrorCodes {
	String DISSOCIATED = "00217";
	String DEVICE_MUST_BE_VALIDATED = "00220";
	String ACCOUNT_MUST_BE_VALIDATED = "00236";
	String EMAIL_ALREADY_USED = "00201";
	String BLOCKED_ACCOUNT = "00204";
	String OVERSTORAGE = "00223";
	String PAYMENT_REQUIRED = "00222";
	String NOT_ENOUGHT_SPACE = "00409";
	String ITEM_NAME_ALREADY_USED = "00402";
	String ITEM_NOT_EXISTS = "00405";
	String TOO_MANY_DEVICES = "00706";
}
