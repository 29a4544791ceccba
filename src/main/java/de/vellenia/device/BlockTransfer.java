package de.vellenia.device;

import de.vellenia.protocol.callback.PacketFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Used to request an amount of bytes from the underlying device
 */
public class BlockTransfer implements PacketFilter {
    /**
     * Collects the frames 34 and 35 of a block announced by frame 33. append drops each frame's
     * code byte.
     */
    public class BlockBuffer {
        public int totalLength;
        public byte type;
        public byte phase;
        public byte index;
        public byte flags;
        private ByteArrayOutputStream data;

        public void append(byte[] bytes) {
            if (data == null)
                data = new ByteArrayOutputStream();
            this.data.write(bytes, 1, bytes.length - 1);
        }

        public byte[] getData() {
            return data.toByteArray();
        }

        public void reset() {
            if (data != null) {
                try {
                    data.close();
                } catch (IOException io) {
                }
            }
            data = null;
        }
    }

    BlockBuffer buffer;
    private Packet packet;
    private Master master;
    /**
     * Counts block numbers up from 0. 0xFF means all data is in and a terminator is awaited.
     * 0xEFF, outside any unsigned byte value, marks a broken sequence so the message prints once.
     */
    private short expectedBlock;

    public static int readInt24(byte[] data, int i) {
        return Master.unsignedByte(data[i]) | Master.unsignedByte(data[i + 1]) << 8
                | Master.unsignedByte(data[i + 2]) << 16;
    }

    protected long getTimeout() {
        return 3000;
    }

    /**
     * Handles a frame received from the master while the transfer is running.
     */
    @Override
    public boolean accept(byte[] bytes) {
        boolean wake = false;

        try {
            if (bytes == null)
                return false;

            switch (bytes[0]) {
            case 34:
                // Frame 34 continues a block only in phase 1 or 2. Otherwise mode 8 ends the
                // transfer.
                if (this.buffer.phase == 1 || this.buffer.phase == 2) {
                    this.buffer.append(bytes);
                    this.buffer.phase = 2;
                } else {
                    this.packet.state.setMode((byte) 8);
                    wake = true;
                    wakeUp();
                }
                break;
            case 35:
                if (this.buffer.phase == 2) {
                    this.buffer.append(bytes);
                    this.buffer.phase = 3;
                    // The block completes only when its announced type equals the packet command.
                    // Otherwise control falls through to block handling.
                    if (this.packet.command == this.buffer.type) {
                        packet.appendPayload(this.buffer.getData());
                        this.packet.state.setMode((byte) 1);
                        wake = true;
                        wakeUp();
                        break;
                    }
                } else {
                    packet.state.setMode((byte) 8);
                    wake = true;
                    wakeUp();
                    break;
                }
                // an end frame of another type is handled like a data block
            case -25:
            case 115:
                // bytes[1] is the block number and data starts at byte 2. Once the payload reaches
                // the total length, a block 0xFF or a frame 0xFE ends the transfer with mode 1.
                if (expectedBlock == Master.unsignedByte(bytes[1])) {
                    if (expectedBlock == 0xFF) {
                        packet.state.setMode((byte) 1);
                        wake = true;
                        wakeUp();
                    } else {
                        packet.appendPayloadRange(bytes, 2, bytes.length - 2);
                        expectedBlock++;
                        if (packet.getTotalLength() <= packet.payload.length)
                            expectedBlock = 0xFF;
                    }
                } else if (expectedBlock == 0xFF && bytes[1] == (byte) 0xFE) {
                    packet.state.setMode((byte) 1);
                    wake = true;
                    wakeUp();
                } else {
                    if (expectedBlock != 0xEFF)
                        System.out.println("Unexpected Block: "
                                + Master.unsignedByte(bytes[1]) + " expected: "
                                + expectedBlock);
                    expectedBlock = 0xEFF;
                }
                break;
            case 33:
                this.buffer.flags = 0;
                this.buffer.type = bytes[1];
                this.buffer.index = 0;
                this.buffer.phase = 1;
                this.buffer.reset();
                // 24-bit little-endian length in bytes 2 to 4. Example: 0x00 0x10 0x00 gives 4096.
                this.buffer.totalLength = readInt24(bytes, 2) & 0x00FFFFFF;
                break;

            case 45:
                if (handleOtherFrame(bytes, packet)) {
                    wakeUp();
                    wake = true;
                }
                break;
            default:
                break;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return wake;
    }

    /**
     * Used internally to support processing of custom frames in subclasses.
     * 
     * @param data
     *            response received from master
     * @param currentPacket
     *            the packet being transferred
     * @return true if the frame was consumed and waiting threads are to be woken
     */
    public boolean handleOtherFrame(byte[] data, Packet currentPacket) {
        return false;
    }

    protected synchronized void wakeUp() {
        notifyAll();
    }

    public BlockTransfer(Master m, Packet p) {
        packet = p;
        master = m;
        buffer = new BlockBuffer();
    }

    /**
     * Executes the request command in the underlying datafeed.
     */
    public void execute() {
        long current;

        this.master.setListener(this);
        expectedBlock = 0;
        this.packet.state.setMode((byte) 6);

        this.master.sendFrame(this.packet.command, this.packet.header);

        try {
            current = System.currentTimeMillis();

            // Waits on this object, as wakeUp does, until the mode leaves 6 or 3000 ms pass. On
            // timeout the mode stays 6. The mode is checked again under the lock, so a wake-up
            // between the two checks is not lost.
            do {
                if (this.packet.state.getMode() != 6)
                    break;
                synchronized (this) {
                    if (this.packet.state.getMode() == 6)
                        wait(getTimeout());
                }

            } while (System.currentTimeMillis() <= (current + getTimeout()));

            this.master.setListener(null);

        } catch (InterruptedException ex) {
            packet.state.setMode((byte) 7);
            ex.printStackTrace();
        }

        // Cleared on every path so Master.run stops routing frames here.
        this.master.setListener(null);
    }
}
