/*
 * Tests FrameCodec: a frame is 'B', a length counting the code and body, the code, the body, an
 * XOR of all bytes before it and 'F'; a bad checksum or end marker reads as null, and a cut stream
 * throws.
 */
package de.vellenia.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class FrameCodecTest {

    private static byte[] frame(int code, byte... body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new FrameCodec(out).writeFrame((byte) code, body);
        return out.toByteArray();
    }

    private static byte[] read(byte[] bytes) throws IOException {
        return new FrameCodec(new ByteArrayInputStream(bytes)).readFrame();
    }

    @Test
    public void writesAndReadsFramesSkippingBytesBeforeTheStart() throws IOException {
        byte[] f = frame(60, (byte) 1, (byte) -2);
        // Worked example: code 60 and two body bytes give length 3, and the checksum XORs 'B', 3,
        // 60, 1 and -2.
        assertArrayEquals(new byte[] { 'B', 3, 60, 1, -2, (byte) ('B' ^ 3 ^ 60 ^ 1 ^ -2), 'F' }, f);
        // Bytes before the start marker are skipped, so reading still yields code and body.
        byte[] noise = new byte[] { 0, 70, 13 };
        byte[] stream = new byte[noise.length + f.length];
        System.arraycopy(noise, 0, stream, 0, noise.length);
        System.arraycopy(f, 0, stream, noise.length, f.length);
        assertArrayEquals(new byte[] { 60, 1, -2 }, read(stream));
    }

    @Test
    public void badChecksumOrEndMarkerGivesNull() throws IOException {
        byte[] f = frame(115, (byte) 0, (byte) 9);
        // Flips the low bit of the checksum byte.
        f[f.length - 2] ^= 1;
        assertNull(read(f));
        f = frame(115, (byte) 0, (byte) 9);
        f[f.length - 1] = 'X';
        assertNull(read(f));
    }

    @Test(expected = IOException.class)
    public void endOfStreamThrows() throws IOException {
        // The length announces 5 bytes but the stream ends after the code.
        read(new byte[] { 'B', 5, 60 });
    }
}
