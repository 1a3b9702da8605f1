/*
 * Ties each numeric error code to a fixed message, and fromCode turns a raw code back into its
 * constant.
 */
package com.fenreria.sdk;

/**
 * The error codes a {@link DecodeException} carries.
 */
public enum ErrorCode {
    FILE_NOT_FOUND(1, "File not found"),
    OPEN_FAILED(2, "Failed to open the given input"),
    UNKNOWN(-1, "Unknown error");

    private final int code;
    private final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Scans the constants in declaration order, and any code with no match, such as 0, yields
     * UNKNOWN.
     */
    static ErrorCode fromCode(int code) {
        for (ErrorCode error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return UNKNOWN;
    }

    public String getMessage() {
        return message;
    }
}
