package com.syvino.mobile.math;

/**
 * A class used to represent multiprecision integers that makes efficient
 * use of allocated space by allowing a number to occupy only part of
 * an array so that the arrays do not have to be reallocated as often.
 * When performing an operation with many iterations the array used to
 * hold a number is only increased when necessary and does not have to
 * be the same size as the number it represents. A mutable number allows
 * calculations to occur on the same number without having to create
 * a new number for every step of the calculation as occurs with
 * BigIntegers.
 *
 */
class SignedMutableBigInteger extends MutableBigInteger {

    /**
     * The sign of this MutableBigInteger.
     */
    int sign = 1;

    // Constructors

    /**
     * The default constructor. An empty MutableBigInteger is created with
     * a one word capacity.
     */
    SignedMutableBigInteger() {
    }

    /**
     * Construct a new MutableBigInteger with a magnitude specified by
     * the Integer val.
     */
    SignedMutableBigInteger(int val) {
        super(val);
    }

    /**
     * Construct a new MutableBigInteger with a magnitude equal to the
     * specified MutableBigInteger.
     */
    SignedMutableBigInteger(MutableBigInteger val) {
        super(val);
    }

    // Arithmetic Operations

    /**
     * Adds a signed value to this number.
     */
    void signedAdd(SignedMutableBigInteger addend) {
        // On equal signs the magnitudes add and the sign stays; otherwise subtract returns the
        // sign of the magnitude difference, which flips or keeps the sign.
        if (sign == addend.sign)
            add(addend);
        else
            sign = sign * subtract(addend);

    }

    /**
     * Adds a non-negative value to this number.
     */
    void signedAdd(MutableBigInteger addend) {
        // A plain MutableBigInteger is treated as non-negative, so only a positive receiver adds
        // magnitudes directly.
        if (sign == 1)
            add(addend);
        else
            sign = sign * subtract(addend);

    }

    /**
     * Subtracts a signed value from this number.
     */
    void signedSubtract(SignedMutableBigInteger addend) {
        // Subtracting a value of the same sign reduces magnitude; opposite signs grow it, with the
        // sign unchanged.
        if (sign == addend.sign)
            sign = sign * subtract(addend);
        else
            add(addend);

    }

    /**
     * Subtracts a non-negative value from this number.
     */
    void signedSubtract(MutableBigInteger addend) {
        if (sign == 1)
            sign = sign * subtract(addend);
        else
            add(addend);
        // A zero result is normalised to a positive sign so zero has one form.
        if (intLen == 0)
            sign = 1;
    }

    @Override
    public String toString() {
        // The magnitude and sign are passed separately to build the printable value.
        BigInteger b = new BigInteger(this, sign);
        return b.toString();
    }
}
