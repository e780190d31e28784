package com.syvino.mobile.math;

/**
 * A non-negative multiprecision integer that changes in place; intLen is its length in 32-bit
 * words, 0 for zero.
 */
class MutableBigInteger {

    java.math.BigInteger value = java.math.BigInteger.ZERO;

    int intLen;

    MutableBigInteger() {
    }

    MutableBigInteger(int val) {
        set(java.math.BigInteger.valueOf(val & 0xffffffffL));
    }

    MutableBigInteger(MutableBigInteger val) {
        set(val.value);
    }

    private void set(java.math.BigInteger v) {
        value = v;
        intLen = (v.bitLength() + 31) / 32;
    }

    /**
     * Adds the magnitude of addend to this one.
     */
    void add(MutableBigInteger addend) {
        set(value.add(addend.value));
    }

    /**
     * Leaves the magnitude of the difference in this number; returns the sign of this minus b
     * (0 when equal).
     */
    int subtract(MutableBigInteger b) {
        java.math.BigInteger difference = value.subtract(b.value);
        set(difference.abs());
        return difference.signum();
    }
}
