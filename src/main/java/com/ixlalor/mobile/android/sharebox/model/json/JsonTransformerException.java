package com.ixlalor.mobile.android.sharebox.model.json;

/**
 * <p>exception raised when the json transforming to bean doesn't work</p>
 * 
 */
public class JsonTransformerException extends Exception {

    private static final long serialVersionUID = 5452475488001537029L;

    public JsonTransformerException() {

    }

    /**
     * @param detailMessage the detail message for this exception.
     * @param throwable the cause of this exception.
     */
    public JsonTransformerException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new {@code JsonTransformerException} with the current stack trace and the specified detail
     * message.
     * 
     * @param detailMessage the detail message for this exception.
     */
    public JsonTransformerException(final String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code JsonTransformerException} with the current stack trace and the specified cause.
     * 
     * @param throwable the cause of this exception.
     */
    public JsonTransformerException(final Throwable throwable) {
        super(throwable);
    }

}
