/*
 * Checks that PacketDispatcher accepts or refuses a frame by its first byte and passes each
 * complete 4-byte entry to the handler registered for its opcode, after enqueue has returned.
 */
package de.vellenia.protocol.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class PacketDispatcherTest {

    @Test
    public void onlyMeasurementFramesAreQueuedAndPartialEntriesIgnored() throws Exception {
        PacketDispatcher dispatcher = new PacketDispatcher();
        // Handlers may run after enqueue returns, so results go into a concurrent list that the
        // test polls.
        List<String> handled = new CopyOnWriteArrayList<String>();
        dispatcher.register((byte) 'L', (opcode, value) -> handled.add((char) opcode + "=" + value));
        dispatcher.register((byte) 0xE3, (opcode, value) -> handled.add("E3=" + value));

        // A frame led by 60 is refused; the one led by '1' below is queued.
        assertFalse(dispatcher.enqueue(new byte[] { 60, 'L', 0, 0, 1 }));
        // Entries: L with 0x0003CF = 975, M with no handler, E3 with 0xFFFFFF = 16777215, then a
        // trailing L with only two value bytes, which is dropped.
        assertTrue(dispatcher.enqueue(new byte[] { '1', 'L', 0, 3, (byte) 0xCF, 'M', 0, 0, 9,
                (byte) 0xE3, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 'L', 0, 7 }));
        for (int i = 0; i < 100 && handled.size() < 2; i++) {
            Thread.sleep(10);
        }
        // An extra pause so that any wrongly delivered entry lands in the list before the exact
        // comparison.
        Thread.sleep(50);
        dispatcher.stop();
        assertEquals(List.of("L=975", "E3=16777215"), handled);
    }
}
