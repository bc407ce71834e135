/*
 * Maps a FailOperationException's server error code string onto an ErrorCode constant by scanning
 * the enum in declaration order. Any other OperationException, or a code matching no constant,
 * gives UNKOWN.
 */
package com.ixlalor.mobile.android.sharebox.http;

import com.ixlalor.mobile.android.sharebox.operation.core.exception.FailOperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;

public class ErrorCodeUtils {

    public enum ErrorCode {
        /**
         * UNKOWN holds an empty code and comes first, so a failure carrying "" also resolves to
         * UNKOWN.
         */
        UNKOWN(""),

        DISSOCIATED(HttpErrorCodes.DISSOCIATED),
        DEVICE_MUST_BE_VALIDATED(HttpErrorCodes.DEVICE_MUST_BE_VALIDATED),
        ACCOUNT_MUST_BE_VALIDATED(HttpErrorCodes.ACCOUNT_MUST_BE_VALIDATED),
        TOO_MANY_DEVICES(HttpErrorCodes.TOO_MANY_DEVICES),
        EMAIL_ALREADY_USED(HttpErrorCodes.EMAIL_ALREADY_USED),
        BLOCKED_ACCOUNT(HttpErrorCodes.BLOCKED_ACCOUNT),
        NOT_ENOUGHT_SPACE(HttpErrorCodes.NOT_ENOUGHT_SPACE),
        OVERSTORAGE(HttpErrorCodes.OVERSTORAGE),
        PAYMENT_REQUIRED(HttpErrorCodes.PAYMENT_REQUIRED),
        ITEM_NAME_ALREADY_USED(HttpErrorCodes.ITEM_NAME_ALREADY_USED),
        ITEM_NOT_EXISTS(HttpErrorCodes.ITEM_NOT_EXISTS);

        String code;

        ErrorCode(String code) {
            this.code = code;
        }
    }

    public static ErrorCode getErrorCode(OperationException e) {
        if (e instanceof FailOperationException) {
            FailOperationException failException = (FailOperationException) e;
            String code = failException.getErrorCode();
            for (ErrorCode value : ErrorCode.values()) {
                // The call is made on the constant's code, so a null code from the exception
                // matches nothing and falls through to UNKOWN. "00409" resolves to
                // NOT_ENOUGHT_SPACE.
                if (value.code.equals(code)) {
                    return value;
                }
            }
        }
        return ErrorCode.UNKOWN;
    }

}
