package com.syvino.mobile.math;

/**
 * An immutable signed multiprecision integer.
 */
public class BigInteger {

    private final java.math.BigInteger value;

    private BigInteger(java.math.BigInteger value) {
        this.value = value;
    }

    public BigInteger(String val) {
        this(val, 10);
    }

    public BigInteger(String val, int radix) {
        this(new java.math.BigInteger(val, radix));
    }

    BigInteger(MutableBigInteger val, int sign) {
        this(sign < 0 ? val.value.negate() : val.value);
    }

    public BigInteger abs() {
        return new BigInteger(value.abs());
    }

    public BigInteger mod(BigInteger m) {
        return new BigInteger(value.mod(m.value));
    }

    public BigInteger modPow(BigInteger exponent, BigInteger m) {
        return new BigInteger(value.modPow(exponent.value, m.value));
    }

    public BigInteger multiply(BigInteger val) {
        return new BigInteger(value.multiply(val.value));
    }

    public String toString() {
        return value.toString();
    }
}
