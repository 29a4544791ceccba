/*
 * Tests how BlockTransfer gathers a packet's payload from reply frames. It checks numbered blocks
 * with code 115 and a running index closed by an end frame, and it checks an announced block sent
 * as parts with rising codes. Replies arrive through LinkTestBase, which hands the given frames to
 * the filter each time the master writes.
 */
package de.vellenia.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.vellenia.heally.morecare.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class BlockTransferTest extends LinkTestBase {

    private Packet packet(int length) {
        Packet p = new Packet();
        // Only the expected payload length varies between tests; the other configure arguments
        // stay fixed.
        p.configure((byte) 0, (byte) -128, 640, length, (byte) 0);
        return p;
    }

    private BlockTransfer transfer(Packet p) {
        BlockTransfer t = new BlockTransfer(master, p);
        // Mode 6 is set after construction as the starting state; the tests check whether the
        // transfer moves it to 1 or 8 or leaves it.
        p.state.setMode((byte) 6);
        return t;
    }

    @Test
    public void numberedBlocksEndWithTheEndFrame() {
        Packet p = packet(4);
        filter = transfer(p);
        // Blocks 0 and 1 carry 1,2 and 3,4, and the 0xFF frame ends the transfer with the four
        // bytes in order.
        replies = new byte[][] { { 115, 0, 1, 2 }, { 115, 1, 3, 4 }, { 115, (byte) 0xFF } };
        ((BlockTransfer) filter).execute();
        assertEquals(1, p.state.getMode());
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, p.payload);

        p = packet(2);
        BlockTransfer t = transfer(p);
        t.accept(new byte[] { 115, 0, 1, 2 });
        // 0xFE also ends a transfer, here after a single two-byte block.
        t.accept(new byte[] { 115, (byte) 0xFE });
        assertEquals(1, p.state.getMode());
    }

    @Test
    public void aBlockOutOfOrderStopsTheTransferWhichTimesOutInMode6() {
        Packet p = packet(4);
        filter = transfer(p);
        // Block 2 arrives where 1 was expected, so only block 0's bytes are kept and the mode
        // stays 6 despite the later frames.
        replies = new byte[][] { { 115, 0, 1, 2 }, { 115, 2, 3, 4 }, { 115, 1, 3, 4 }, { 115, (byte) 0xFF } };
        ((BlockTransfer) filter).execute();
        assertEquals(6, p.state.getMode());
        assertArrayEquals(new byte[] { 1, 2 }, p.payload);
    }

    @Test
    public void announcedBlockIsCollectedFromItsPartsInPhase() {
        Packet p = packet(4);
        BlockTransfer t = transfer(p);
        // Frame 33 announces a 115 block of length 4, and parts 34 and 35 then supply its bytes.
        t.accept(new byte[] { 33, 115, 4, 0, 0 });
        assertEquals(4, t.buffer.totalLength);
        t.accept(new byte[] { 34, 1, 2 });
        t.accept(new byte[] { 35, 3, 4 });
        assertEquals(1, p.state.getMode());
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, p.payload);

        p = packet(4);
        t = transfer(p);
        // Part 35 with no announcement and no part 34 before it sets mode 8.
        t.accept(new byte[] { 35, 3, 4 });
        assertEquals(8, p.state.getMode());
    }
}
