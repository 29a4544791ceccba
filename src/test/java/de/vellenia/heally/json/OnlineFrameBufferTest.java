/*
 * Tests that OnlineFrameBuffer strips the leading '1' from online records, drops records of the
 * wrong length, reformats some others and pushes the result to the web service, while remembering
 * the last record's configuration code.
 */
package de.vellenia.heally.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.vellenia.heally.morecare.Host;
import de.vellenia.heally.morecare.HostRunner;
import de.vellenia.stubs.WebService;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class OnlineFrameBufferTest {

    @Test
    public void packsRecordsDropsBadLengthsAndKeepsTheConfigurationCode() throws Exception {
        WebService web = new WebService();
        // The static flag is set before use and cleared after, so other tests do not see it.
        OnlineFrameBuffer.recording = true;
        OnlineFrameBuffer buffer = new OnlineFrameBuffer("DEV-4711", web.url() + "push", "Basic eDp5", false);
        buffer.enqueue(new byte[] { '1', 'L', 0, 3, (byte) 0xCF });
        // Four bytes is a bad length, so this record is dropped.
        buffer.enqueue(new byte[] { '1', 'L', 0, 3 });
        // Expected output: 0x34 and 0xB6 each get a four-byte record led by 0x80, 0, carrying the
        // high and low nibbles of 0xA5 as 0x0A and 0x05.
        buffer.enqueue(new byte[] { '1', (byte) 0x80, 0x34, (byte) 0xA5, (byte) 0xB6 });
        // Expected output keeps 34, 0xD1 and 7 with 0 in place of 0x65, and configCode becomes 7.
        buffer.enqueue(new byte[] { '1', 34, 0x65, (byte) 0xD1, 7 });
        ByteArrayOutputStream pushed = new ByteArrayOutputStream();
        // Polls up to 10 s until the 4 + 8 + 4 = 16 expected bytes have been pushed.
        assertTrue(Host.waitFor(() -> {
            pushed.reset();
            web.pushedContent.forEach(pushed::writeBytes);
            return pushed.size() >= 16;
        }, 10000));
        buffer.stop();
        OnlineFrameBuffer.recording = false;

        assertArrayEquals(new byte[] { 'L', 0, 3, (byte) 0xCF, (byte) 0x80, 0, 0x0A, 0x34, (byte) 0x80, 0, 0x05,
                (byte) 0xB6, 34, 0, (byte) 0xD1, 7 }, pushed.toByteArray());
        assertEquals(7, OnlineFrameBuffer.configCode);
        assertEquals("DEV-4711", web.pushed.get(0).getString("device"));
        assertEquals(false, web.pushed.get(0).getBoolean("isNew"));
        assertEquals("null", web.pushEncodings.get(0));
        web.stop();
    }
}
