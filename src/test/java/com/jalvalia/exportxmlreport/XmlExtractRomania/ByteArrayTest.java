/*
 * Tests ByteArray's cursor and unescape rules on small char buffers built by array, which passes
 * null through so a buffer-less array can be checked.
 */
package com.jalvalia.exportxmlreport.XmlExtractRomania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteArrayTest {

    private static ByteArray array(String chars, int size) {
        ByteArray array = new ByteArray();
        array.BarrInit(chars == null ? null : chars.toCharArray(), size, 0);
        return array;
    }

    @Test
    public void unescapingIntoAFullArrayRewindsTheWholeEscape() {
        // '}' marks an escape, and the char after it is XORed with 0x20, so '^' becomes '~'.
        ByteArray source = array("}^x", 3);
        ByteArray full = array("", 0);
        // A target of capacity 0 can't take the decoded char; the -1 and a count back at 0 show
        // the source's cursor returned to before the '}'.
        assertEquals(-1, source.BarrUnescapeFn(full));
        assertEquals(0, source.BarrGetCount());
        ByteArray room = array("  ", 2);
        assertEquals(0, source.BarrInsertTransformedUnescape(room));
        assertEquals("~x", new String(room.buf));
    }

    @Test
    public void aTrailingEscapeAddsNothing() {
        ByteArray source = array("}", 1);
        ByteArray target = array(" ", 1);
        source.BarrUnescapeFn(target);
        assertEquals(0, target.BarrGetCount());
        assertTrue(source.BarrAtEnd());
    }

    @Test
    public void theCursorStaysWithinTheWindowAndANullBufferPopsZeros() {
        ByteArray preamble = array(null, 2);
        // Rewinding past the start leaves the count at 0.
        preamble.BarrRewind(5);
        assertEquals(0, preamble.BarrGetCount());
        assertEquals(1, preamble.BarrPop());
        assertEquals('\0', preamble.newCharValue);
        // Moving the cursor 10 places in a 2-char window leaves nothing to pop, so the pop gives
        // -1.
        preamble.BarrMovePointer(10);
        assertEquals(-1, preamble.BarrPop());
        preamble.BarrReset();
        preamble.BarrForceAtEnd();
        assertEquals(0, preamble.BarrGetRemaining());
    }
}
