package com.ixlalor.mobile.android.sharebox.http;

import com.github.kevinsawicki.http.HttpRequest;

/**
 * A request that failed: either it could not be sent (cause set) or its response code was not
 * 2xx. Carries the request, so the status, headers and body can still be read, and the method, URL
 * and body it was sent with, for the report.
 */
public class AdvHttpException extends RuntimeException {

    private final HttpRequest httpRequest;

    private String requestMethod;

    private String requestUrl;

    private String requestBody;

    public AdvHttpException(Exception cause, HttpRequest httpRequest) {
        super(cause);
        this.httpRequest = httpRequest;
    }

    public HttpRequest getHttpRequest() {
        return httpRequest;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    @Override
    public String getMessage() {
        return requestMethod + " " + requestUrl + (requestBody != null ? " " + requestBody : "")
                + (getCause() != null ? ": " + getCause() : "");
    }
}
