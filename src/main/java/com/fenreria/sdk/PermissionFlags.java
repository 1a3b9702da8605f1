/*
 * Bit-mask tests on permission levels; a full mask means the low eight bits are all set, e.g.
 * 0x1FF passes and 0xFE fails.
 */
package com.fenreria.sdk;

public final class PermissionFlags {

    public static boolean isFullMask(long permission) {
        return (permission & 0xffL) == 255L;
    }

    public static boolean hasFlag(long permission, long flag) {
        return (permission & flag) == flag;
    }
}
