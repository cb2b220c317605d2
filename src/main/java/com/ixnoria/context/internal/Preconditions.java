/*
 * requireNotNull and checkParameter only delegate to checkNotNull, so all three fail the same way,
 * while assertNotNull throws IllegalStateException instead. The numeric checks differ only at
 * zero: checkPositive rejects 0 and checkNonNegative accepts it.
 */
package com.ixnoria.context.internal;

/**
 * Argument checks; each throws IllegalArgumentException naming the argument.
 */
public class Preconditions {
    public static void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    public static void requireNotNull(Object value, String name) {
        checkNotNull(value, name);
    }

    public static void checkParameter(Object value, String name) {
        checkNotNull(value, name);
    }

    /** For the SDK's own invariants: a null here is a fault of the SDK, not of its caller. */
    public static void assertNotNull(Object value, String name) {
        if (value == null) {
            throw new IllegalStateException(name + " is null");
        }
    }

    public static void checkPositive(long value, String name) {
        if (value <= 0) {
            // The message includes the value, e.g. checkPositive(-3, "size") throws "size must be
            // positive: -3".
            throw new IllegalArgumentException(name + " must be positive: " + value);
        }
    }

    public static void checkNonNegative(long value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must not be negative: " + value);
        }
    }
}
