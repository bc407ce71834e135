package com.ixlalor.mobile.android.sharebox.model;

/**
 * Acts like a callback with no param.
 */
public abstract class DefaultCallback implements ValueCallback<Void> {
	
	public abstract void onCallBack();

	/**
	 * Adapts the one-argument ValueCallback form to the no-argument onCallBack, dropping the
	 * always-null Void value.
	 */
	@Override
	public void onCallBack(final Void ignored) {
		onCallBack();
	}
}
