/*
 * Represents a 128-bit identifier as two signed longs and converts it to and from dashed
 * hexadecimal text and a two-entry DataMap. Name-based and clock-seeded instances both come from
 * an MD5 digest. The digest's version and variant bits are overwritten before the private byte
 * constructor packs it. fromString and toString are inverses for the usual 8-4-4-4-12 layout, with
 * toString zero-padding each group through digits and toHexString. hashCode caches its result in
 * the public hashCode field, which readObject resets.
 */
package com.syvino.mobile.util;

import com.syvino.mobile.codec.Hex;

import java.io.IOException;
import java.util.Random;

public class UUID implements Persistable2 {

    public long mostSigBits;
    public long leastSigBits;
    /**
     * -1 marks the hash as not yet computed; a real hash equal to -1 is simply recomputed on every
     * call.
     */
    public int hashCode = -1;

    private static final Random RANDOM = new Random();

    public UUID() {
    }

    public UUID(long mostSigBits, long leastSigBits) {
        this.mostSigBits = mostSigBits;
        this.leastSigBits = leastSigBits;
    }

    /**
     * Packs bytes big-endian: data[0] becomes the top byte of mostSigBits and data[15] the bottom
     * byte of leastSigBits; the array needs at least 16 entries or indexing throws.
     */
    private UUID(byte[] data) {

        long msb = 0;
        long lsb = 0;
        int i;

        for (i = 0; i < 8; i++) {
            msb = (msb << 8) | (data[i] & 0xff);
        }

        for (i = 8; i < 16; i++) {
            lsb = (lsb << 8) | (data[i] & 0xff);
        }

        mostSigBits = msb;
        leastSigBits = lsb;
    }

    public static UUID createFrom(String name) {

        MD5 md5 = new MD5(name.getBytes());
        byte[] md5Bytes = md5.doFinal();

        md5Bytes[6] &= 0x0f;  /* clear version        */
        md5Bytes[6] |= 0x30;  /* set to version 3     */
        md5Bytes[8] &= 0x3f;  /* clear variant        */
        md5Bytes[8] |= 0x80;  /* set to IETF variant  */

        return new UUID(md5Bytes);
    }

    /**
     * Parses rather than hashes, so the argument must already be in dashed hex form; createFrom is
     * the name-based path.
     */
    public static UUID create(String name) {
        return fromString(name);
    }

    public static UUID create() {

        // Seeded by the clock and a random value, so calls in the same millisecond still differ.
        MD5 md5 = new MD5((System.currentTimeMillis() + "-" + RANDOM.nextLong()).getBytes());
        byte[] md5Bytes = md5.doFinal();

        md5Bytes[6] &= 0x0f;  /* clear version        */
        md5Bytes[6] |= 0x30;  /* set to version 3     */
        md5Bytes[8] &= 0x3f;  /* clear variant        */
        md5Bytes[8] |= 0x80;  /* set to IETF variant  */

        return new UUID(md5Bytes);
    }

    /**
     * Splits on the first four dashes. Groups A to C fill mostSigBits, shifting 16 after A and
     * after B, and D lands in the top 16 bits of leastSigBits with E below it. With fewer than
     * four dashes indexOf returns -1 and substring throws, and a non-hex group throws
     * NumberFormatException.
     */
    public static UUID fromString(String name) {

        long mostSigBits;
        long leastSigBits;

        //AAAAAA - - BBBB - - CCCC - - DDDD - - EEEEEE

        // A
        int start = 0;
        int tab = name.indexOf("-", start);
        String component = name.substring(start, tab);
        long val = Long.parseLong(component, 16);
        mostSigBits = val;

        // For a standard string, A's 32 bits reach bits 63 to 32 after this shift and the next
        // one.
        mostSigBits <<= 16;

        // B
        start = tab + 1;
        tab = name.indexOf("-", start);
        component = name.substring(start, tab);
        val = Long.parseLong(component, 16);
        mostSigBits |= val;

        mostSigBits <<= 16;


        // C
        start = tab + 1;
        tab = name.indexOf("-", start);
        component = name.substring(start, tab);
        val = Long.parseLong(component, 16);
        mostSigBits |= val;


        // D
        start = tab + 1;
        tab = name.indexOf("-", start);
        component = name.substring(start, tab);
        val = Long.parseLong(component, 16);
        leastSigBits = val;

        // Moves the 16-bit D group above E's 48 bits.
        leastSigBits <<= 48;


        // E
        start = tab + 1;
        component = name.substring(start);
        val = Long.parseLong(component, 16);
        leastSigBits |= val;

        return new UUID(mostSigBits, leastSigBits);
    }

    /**
     * Parses a sample string and discards the result.
     */
    public static void main(String[] args) {
        UUID.fromString("bf3cf6bc-2df1-94e4-45ac-00951d0bb090");
    }

    public String toString() {
        return (digits(mostSigBits >> 32, 8) + "-" + digits(mostSigBits >> 16, 4) + "-" + digits(mostSigBits, 4) + "-" + digits(leastSigBits >> 48, 4) + "-" + digits(leastSigBits, 12));
    }

    /**
     * Returns exactly the low digits hex characters of val, zero-padded: setting bit digits*4
     * forces a leading 1 that substring(1) drops. For example digits(0xAB, 4) builds 0x100AB,
     * whose five hex digits lose the 1 to leave 0, 0, A, B.
     */
    private static String digits(long val, int digits) {

        long hi = 1L << (digits * 4);

        return toHexString(hi - 1 & val | hi).substring(1);
    }

    /**
     * Emits nibbles from least significant upward into the end of the buffer; the unsigned shift
     * lets negative values reach zero, and the do-while yields one character even for 0.
     */
    private static String toHexString(long value) {

        int shift = 4;
        char[] buf = new char[64];

        int charPos = 64;
        int radix = 1 << shift;
        long mask = radix - 1;
        do {
            buf[--charPos] = (char) Hex.encodingTable[(int) (value & mask)];
            value >>>= shift;
        } while (value != 0);

        return new String(buf, charPos, (64 - charPos));
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof UUID) {

            UUID uuid = (UUID) obj;
            if (uuid.leastSigBits == leastSigBits && uuid.mostSigBits == mostSigBits) {
                return true;
            }

        }

        return false;
    }

    /**
     * Orders by mostSigBits, then leastSigBits, each compared as a signed long.
     */
    public int compareTo(UUID val) {
        return (mostSigBits < val.mostSigBits ? -1
                : (mostSigBits > val.mostSigBits ? 1
                        : (leastSigBits < val.leastSigBits ? -1
                                : (leastSigBits > val.leastSigBits ? 1
                                        : 0))));
    }

    public int hashCode() {

        if (hashCode == -1) {
            // Folds all four 32-bit halves together with XOR; the cast keeps the low 32 bits.
            hashCode = (int) ((mostSigBits >> 32) ^ mostSigBits ^ (leastSigBits >> 32) ^ leastSigBits);
        }

        return hashCode;
    }

    @Override
    public void readObject(DataMap in) throws IOException {

        // Keys 0 and 1 must match those used by writeObject; absent keys default to zero.
        long msb = in.get(0, 0L);
        long lsb = in.get(1, 0L);

        mostSigBits = msb;
        leastSigBits = lsb;
        // Clears the cached hash, which was computed from the old bits; this is the only place the
        // cache is reset.
        hashCode = -1;
    }

    @Override
    public void writeObject(DataMap out) throws IOException {
        out.set(0, mostSigBits);
        out.set(1, leastSigBits);
    }
}
