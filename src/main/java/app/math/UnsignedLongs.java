/*
 * Treats long values as unsigned 64-bit numbers for comparison, division and text conversion, so
 * negative inputs stand for values from 2^63 up. Comparison flips the sign bit so that signed
 * ordering matches unsigned ordering, and division and conversion build on it.
 */
package app.math;

import com.google.common.base.Preconditions;

public abstract class UnsignedLongs {

    /**
     * Example: -1 flips to Long.MAX_VALUE and 0 flips to Long.MIN_VALUE, so -1 sorts as the
     * largest value.
     */
    public static int compare(long j, long j2) {
        return LongCompare.compare(flipSignBit(j), flipSignBit(j2));
    }

    public static long divide(long dividend, long divisor) {
        // A negative divisor is at least 2^63 unsigned, so the quotient is 1 when the dividend is
        // not below it and 0 otherwise. A zero divisor throws ArithmeticException from the signed
        // divisions below.
        if (divisor < 0) {
            return compare(dividend, divisor) < 0 ? 0 : 1;
        }
        if (dividend >= 0) {
            return dividend / divisor;
        }
        long x = dividend;
        long y = divisor;
        // Halve the dividend so the signed division works, then correct the quotient by at most one
        long quotient = ((x >>> 1) / y) << 1;
        // After halving, the remainder is below twice the divisor, so one correction step is
        // enough.
        long rem = x - quotient * y;
        return quotient + (compare(rem, y) < 0 ? 0 : 1);
    }

    private static long flipSignBit(long a) {
        return a ^ Long.MIN_VALUE;
    }

    public static String toUnsignedString(long x) {
        return toUnsignedStringRadix(x, 10);
    }

    public static String toUnsignedStringRadix(final long x, int radix) {
        Preconditions.checkArgument(radix >= Character.MIN_RADIX && radix <= Character.MAX_RADIX, "radix (%s) must be between Character.MIN_RADIX and Character.MAX_RADIX", radix);
        if (x == 0) {
            return "0";
        }
        if (x > 0) {
            return Long.toString(x, radix);
        }
        // 64 characters hold the longest output, which is base 2 of a value with the top bit set.
        int maxLength = 64;
        char[] buffer = new char[maxLength];
        int offset = maxLength;

        // radixLog2 is zero only when radix is a power of two, so digits can come from masking and
        // shifting.
        int radixLog2 = radix & radix-1;

        long a = x;
        if (radixLog2 == 0) {
            int bps = Integer.numberOfTrailingZeros(radix);
            do {
                buffer[--offset] = Character.forDigit( ((int)a) & (radix-1), radix);
                a = a >>> bps;
            } while (a != 0);
        } else {
            long unsdiv;
            long rem;
            // One unsigned division brings the value under 2^63, and for an even radix, halving
            // both sides gives the same floor. Example: -1 in base 10 gives quotient
            // 1844674407370955161 and last digit 5, and the signed loop writes the rest.
            if ((radix & 1) == 0) {
                unsdiv = (a >>> 1) / (radix >>> 1);
            } else {
                unsdiv = divide(a, radix);
            }
            rem = a - unsdiv * radix;
            buffer[--offset] = Character.forDigit( (int)rem, radix);
            a = unsdiv;

            while (a > 0) {
                buffer[--offset] = Character.forDigit( (int)(a % radix), radix);
                a = a / radix;
            }
        }
        return new String(buffer, offset, maxLength - offset);
    }
}
