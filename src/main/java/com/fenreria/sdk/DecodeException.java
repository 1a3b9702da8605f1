/*
 * Wraps a numeric decode failure code as an IOException, mapping it through ErrorCode.fromCode and
 * appending the optional detail text to the message.
 */
package com.fenreria.sdk;

import java.io.IOException;

public class DecodeException extends IOException {
    public final ErrorCode error;
    private final String detail;

    DecodeException(int code, String detail) {
        this.error = ErrorCode.fromCode(code);
        this.detail = detail;
    }

    @Override
    public String getMessage() {
        if (this.detail == null) {
            return error.getMessage();
        }

        return error.getMessage() + ": " + this.detail;
    }
}
