/*
 * Checks DataConvertBase through an anonymous subclass whose only source is the values map. Text
 * is parsed to each number type, values already of the asked type come back as they are, and
 * missing names give null or the given default. Lists and booleans follow fixed rules.
 */
package framework.datatype;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataConvertBaseTest {

    private final Map<String, Object> values = new HashMap<>();
    private final DataConvertBase data = new DataConvertBase() {
        @Override
        public Object loadDataValue(String name) {
            return values.get(name);
        }
    };

    @Test
    void convertsTextAndPassesTypedValues() {
        values.put("n", "12");
        values.put("d", "2.5");
        Integer typed = 1000;
        values.put("typed", typed);
        values.put("long", 7L);

        assertEquals((byte) 12, data.getAsByte("n"));
        assertEquals((short) 12, data.getAsShort("n"));
        assertEquals(12, data.getAsInt("n"));
        assertEquals(12L, data.getAsLong("n"));
        assertEquals(2.5, data.getAsDouble("d"));
        assertEquals(2.5f, data.getAsFloat("d"));
        // 1000 lies outside the cached Integer range, so assertSame proves the stored object
        // itself is returned rather than a new one.
        assertSame(typed, data.getAsInt("typed"));
        assertEquals("7", data.getAsString("long"));

        assertNull(data.getAsInt("missing"));
        assertEquals(3, data.getAsInt("missing", 3));
        assertEquals("x", data.getAsString("missing", "x"));

        values.put("list", "a,b,,");
        values.put("path", "a;b");
        // The comma is the default separator and empty items are left out, so a,b,, gives two
        // items.
        assertArrayEquals(new String[] {"a", "b"}, data.getAsArray("list"));
        // The third argument replaces the separator, and null as the second means no default.
        assertArrayEquals(new String[] {"a", "b"}, data.getAsArray("path", null, ";"));
        assertArrayEquals(new String[] {"p", "q"}, data.getAsArray("missing", "p,q"));
        assertNull(data.getAsArray("missing"));
    }

    @Test
    void booleanRule() {
        for (String yes : new String[] {"1", "yes", "true", "TRUE", "True"}) {
            values.put("b", yes);
            assertEquals(true, data.getAsBoolean("b"), yes);
        }
        // Only 1, yes and true in any case count as true. YES is false, so yes is matched
        // case-sensitively, and the empty string is false too.
        for (String no : new String[] {"YES", "0", "no", ""}) {
            values.put("b", no);
            assertEquals(false, data.getAsBoolean("b"), no);
        }
        values.put("b", Boolean.FALSE);
        assertEquals(false, data.getAsBoolean("b", true));
        assertEquals(true, data.getAsBoolean("missing", true));
    }

    @Test
    void nonNumericTextThrows() {
        values.put("text", "abc");
        values.put("double", 5.0);
        assertThrows(NumberFormatException.class, () -> data.getAsInt("text"));
        // A whole Double such as 5.0 is not turned into an int; the call throws instead.
        assertThrows(NumberFormatException.class, () -> data.getAsInt("double"));
        assertThrows(NumberFormatException.class, () -> data.getAsDouble("text"));
    }
}
