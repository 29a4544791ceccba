/*
 * Describes one read-out request: its command, a header encoding start and length, the payload
 * collected so far and a State whose mode the transfer updates. configure builds one of three
 * little-endian header layouts chosen by format and width. getStartAddress, writeAddresses and
 * getTotalLength use the offsets of that same layout, so format and width must stay as configure
 * set them. Each append copies the whole payload into a new array.
 */
package de.vellenia.device;

import java.io.ByteArrayOutputStream;

/**
 * Represents a Datareadout communication.
 */
public class Packet {
    public class State {
        private byte mode;

        public byte getMode() {
            return mode;
        }

        /**
         * Values above 8 are ignored, so the mode keeps its previous value; negative bytes are
         * stored.
         */
        public void setMode(byte mode) {
            if (mode <= 8)
                this.mode = mode;
        }
    }

    public byte command;
    public byte format;
    public byte width;
    public byte[] header;
    public byte[] payload;
    public int total;
    public int address;
    public State state = new State();

    /**
     * Little-endian; for example bytes 10 00 01 00 give 0x00010010, which is 65552.
     */
    public static int readInt(byte[] data, int i) {
        return Master.unsignedByte(data[i])
            | Master.unsignedByte(data[i + 1]) << 8
            | Master.unsignedByte(data[i + 2]) << 16
            | Master.unsignedByte(data[i + 3]) << 24;
    }

    public static void writeInt(int number, byte[] data, int pos) {

        data[pos++] = (byte) number;
        data[pos++] = (byte) (number >> 8);
        data[pos++] = (byte) (number >> 16);
        data[pos++] = (byte) (number >> 24);
    }

    /**
     * Reads the start address from the header offset that configure used for this format and
     * width.
     */
    public int getStartAddress() {
        if (format == 0)
            return readInt(header, 1);
        if (width == 0)
            return readInt(header, 4);
        else
            return readInt(header, 6);
    }

    /**
     * Format 0 builds a 9-byte header with start at 1 and length at 5 and sets command 115.
     * Otherwise command stays -125, and the argument goes into the header: with width 0 a 12-byte
     * header with start at 4 and length at 8, else a 14-byte header with start at 6 and length at
     * 10. address and total keep the original range.
     */
    public void configure(byte format, byte command, int start, int length,
        byte width) {
        this.command = (byte) -125;
        this.format = format;
        this.width = width;
        this.payload = null;

        if (this.format == 0) {
            header = new byte[9];
            header[0] = command;
            writeInt(start, header, 1);
            writeInt(length, header, 5);
            this.command = 115;
        } else {
            if (this.width == 0) {
                header = new byte[12];
                header[0] = format;
                header[1] = 30;
                header[2] = 0x09;
                header[3] = command;
                writeInt(start, header, 4);
                writeInt(length, header, 8);
            } else {
                header = new byte[14];
                header[0] = format;
                header[1] = 30;
                header[2] = 0x16;
                header[3] = width;
                header[4] = 0x09;
                header[5] = command;
                writeInt(start, header, 6);
                writeInt(length, header, 10);
            }
        }
        address = start;
        total = length;
    }

    /**
     * Overwrites only start and length, so it needs a header from configure with the same format
     * and width.
     */
    public void writeAddresses(int start, int length) {

        if (format == 0) {
            writeInt(start, header, 1);
            writeInt(length, header, 5);
        } else {
            if (width == 0) {
                writeInt(start, header, 4);
                writeInt(length, header, 8);
            } else {
                writeInt(start, header, 6);
                writeInt(length, header, 10);
            }
        }
    }

    /**
     * Any exception is swallowed and leaves payload as it was.
     */
    public void appendPayload(byte[] data2) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (payload != null)
                buffer.write(payload);
            buffer.write(data2);
            payload = buffer.toByteArray();
            buffer.close();
        } catch (Exception ex) {
        }
    }

    public void appendPayloadRange(byte[] data2, int off, int len) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (payload != null)
                buffer.write(payload);
            buffer.write(data2, off, len);
            payload = buffer.toByteArray();
            buffer.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Only command -25 returns the length given to configure; all other commands read the header,
     * which writeAddresses may have changed to the current chunk's length.
     */
    public int getTotalLength() {
        if (this.command == -25)
            return total;
        if (this.format == 0)
            return readInt(header, 5);
        if (this.width == 0)
            return readInt(header, 8);
        else
            return readInt(header, 10);
    }

}
