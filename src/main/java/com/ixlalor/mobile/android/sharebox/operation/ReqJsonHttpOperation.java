package com.ixlalor.mobile.android.sharebox.operation;

import com.github.kevinsawicki.http.HttpRequest;

/**
 * Shared base for JSON requests; each subclass supplies the body and turns the response into the
 * result.
 */
public abstract class ReqJsonHttpOperation extends AbstractHttpOperation {

    private static final long serialVersionUID = -8967639852004285860L;

    private static final String CONTENT_TYPE = "application/json";

    public ReqJsonHttpOperation(final String resourceUrl) {
        super(resourceUrl);
    }

    protected String getContentType() {
        return CONTENT_TYPE;
    }

    /**
     * Convert the HTTP response into the object expected as result of the operation
     * 
     * @return the result of the operation.
     */
    protected abstract Object onSuccessResponse(HttpRequest request);

    /**
     * The JSON entity to send to the server.
     * 
     * @return the JSON entity.
     */
    protected abstract String jsonBody();

}
