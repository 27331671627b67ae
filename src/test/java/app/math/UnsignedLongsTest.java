/*
 * Checks that negative longs print as their unsigned two's-complement value in base 10 and in
 * other radixes, that zero prints as "0", and that radix 1 is rejected with
 * IllegalArgumentException.
 */
package app.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class UnsignedLongsTest {

    @Test
    public void formatsNegativeValuesAsUnsigned() {
        assertEquals("18446744073709551615", UnsignedLongs.toUnsignedString(-1L));
        assertEquals("ffffffffffffffff", UnsignedLongs.toUnsignedStringRadix(-1L, 16));
        // Compared against the JDK's own Long.toUnsignedString for an odd radix.
        assertEquals(Long.toUnsignedString(Long.MIN_VALUE + 5, 7), UnsignedLongs.toUnsignedStringRadix(Long.MIN_VALUE + 5, 7));
        assertEquals("0", UnsignedLongs.toUnsignedStringRadix(0L, 2));
    }

    @Test
    public void refusesRadixOutsideCharacterRange() {
        assertThrows(IllegalArgumentException.class, () -> UnsignedLongs.toUnsignedStringRadix(-1L, 1));
    }
}
