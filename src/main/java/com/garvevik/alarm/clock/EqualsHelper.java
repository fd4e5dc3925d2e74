package com.garvevik.alarm.clock;

/**
 * Null-safe equality: two nulls are equal, a null and a value are not.
 */
final class EqualsHelper {

    private EqualsHelper() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
