/*
 * Runs one shared ValueDecoder through opcodes and 24-bit raw values, then checks the type, value,
 * extra, address and opcode fields left by the latest decode call.
 */
package de.vellenia.protocol.parse;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ValueDecoderTest {

    private final ValueDecoder d = new ValueDecoder();

    private void check(int opcode, int raw, int type, int value) {
        d.decode((byte) opcode, raw);
        assertEquals("type of " + opcode, type, d.type);
        assertEquals("value of " + opcode, value, d.value);
    }

    @Test
    public void eachOpcodeRangeDecodesToItsType() {
        check('L', 975, 1, 975);
        // 'L' values are signed 24-bit: 0x800000 gives -8388608 and 0xFFFFFF gives -1.
        check('L', 0x800000, 1, -8388608);
        check('L', 0xFFFFFF, 1, -1);
        check(0x07, 0x123456, 1, 0x123456);
        check(0x0d, 0x123456, 1, 0x123456);
        check(0x1f, 0x123456, 1, 0x123456);

        // Type 2 keeps the low 16 bits as the value and the top byte as extra, here 80 and 76.
        check(34, (76 << 16) | 80, 2, 80);
        assertEquals(76, d.extra);
        check(0x0b, 0x651234, 2, 0x1234);
        assertEquals(0x65, d.extra);
        check(0x0e, 0x010203, 2, 0x0203);
        check(0x20, 0x123456, 2, 0x123456);

        // Type 3 takes the low 12 bits, 0x5B6, as the address. Its value puts the nibble 0xA above
        // the top byte 0x34, giving 0xA34.
        check(0x80, 0x34A5B6, 3, 0xA34);
        assertEquals(0x5B6, d.address);

        check(0x01, 0x123456, 4, 0x123456);
        assertEquals(0x12, d.address);

        // Opcode 0x0f sign-extends its low 16 bits, so 0xFFFF gives -1.
        check(0x0f, 0x07FFFF, 5, -1);
        assertEquals(7, d.extra);
        check(0x0f, 0x071234, 5, 0x1234);

        d.decode((byte) 0xb0, 1);
        assertEquals(0, d.type);
        d.decode((byte) 0x02, 1);
        assertEquals(0, d.type);
    }

    @Test
    public void opcodeZeroTakesItsOpcodeFromTheValueInsideTheWindow() {
        check(0, 0xD81234, 2, 0x1234);
        assertEquals((byte) 0xD8, d.opcode);
        check(0, 0xEF0001, 2, 1);
        assertEquals((byte) 0xEF, d.opcode);
        // 0xD7 and 0xF0 lie just outside the accepted window of 0xD8 to 0xEF, so the opcode stays
        // 0.
        check(0, 0xD70001, 2, 1);
        assertEquals(0, d.opcode);
        check(0, 0xF00001, 2, 1);
        assertEquals(0, d.opcode);
    }
}
