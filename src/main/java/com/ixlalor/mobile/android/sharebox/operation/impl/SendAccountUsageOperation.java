package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.operation.PutJsonHttpOperation;

/**
 * The operation uses automatically the {@code beanJsonTransformer} and
 * {@code advHttpRequester} fields to transform the object to json and make the http request. All operations managed by the
 * {@link OperationExecutorService} will have their {@code beanJsonTransformer} and {@code advHttpRequester} fields set automatically when
 * pushing them in the execution queue. If you want to use the operations out of the {@link OperationExecutorService} , don't forget to set
 * the two fields.
 */
public class SendAccountUsageOperation extends PutJsonHttpOperation {

	private static final long serialVersionUID = 6796557254742390202L;

	public SendAccountUsageOperation(String url) {
		super(url);
	}

	@Override
	protected Object onSuccessResponse(HttpRequest request) {
		return request.ok();
	}

	@Override
	protected String jsonBody() {
		// nothing to serialize
		return null;
	}
}
