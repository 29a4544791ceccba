/*
 * Holds one channel descriptor as a fixed 20-byte record: six single bytes, two little-endian IEEE
 * floats, a 5-byte label and a terminator byte. readFrom and writeTo use the same field order, so
 * a written record reads back the same, except that zero label bytes become spaces on reading.
 * getType folds kind and variant into one number, and equals compares only those two fields.
 */
package de.vellenia.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ChannelDescriptor {
    byte kind;
    byte variant;
    byte group;
    byte index;
    byte flags;
    byte dataType;
    float scale;
    float sampleRate;
    byte terminator;
    byte[] label = new byte[5];

    /**
     * Decodes the five label bytes with the platform default charset; after readFrom, zero bytes
     * have already become spaces.
     */
    public String getLabel() {
        return new String(label);
    }

    public void readFrom(InputStream in) throws IOException {
        kind = (byte) in.read();
        variant = (byte) in.read();
        group = (byte) in.read();
        index = (byte) in.read();
        flags = (byte) in.read();
        dataType = (byte) in.read();
        // Assembles four bytes, low byte first, into the float's bit pattern; for example bytes 00
        // 00 80 3F give 0x3F800000, which is 1.0f.
        scale = Float.intBitsToFloat(in.read() & 0xFF | in.read() << 8
                | in.read() << 16 | in.read() << 24);
        sampleRate = Float.intBitsToFloat(in.read() & 0xFF | in.read() << 8
                | in.read() << 16 | in.read() << 24);
        in.read(label);
        // Replaces zero bytes so getLabel returns space-padded text instead of NUL characters.
        for (int i = 0; i < 5; i++) {
            if (label[i] == 0)
                label[i] = ' ';
        }
        terminator = (byte) in.read();
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(kind);
        out.write(variant);
        out.write(group);
        out.write(index);
        out.write(flags);
        out.write(dataType);

        // Writes the float bits low byte first, the same order readFrom expects.
        int i3 = Float.floatToIntBits(scale);
        out.write(i3 & 0xff);
        out.write(i3 >> 8 & 0xff);
        out.write(i3 >> 16 & 0xff);
        out.write(i3 >> 24 & 0xff);
        
        i3 = Float.floatToIntBits(sampleRate);
        out.write(i3 & 0xff);
        out.write(i3 >> 8 & 0xff);
        out.write(i3 >> 16 & 0xff);
        out.write(i3 >> 24 & 0xff);
        
        out.write(label);
        out.write(terminator);

    }

    /**
     * Returns kind as 0..255, or for kind 15 the variant plus 256, so extended types fall in
     * 256..511; for example kind 15 with variant 3 gives 259.
     */
    public Integer getType() {
        int type = Master.unsignedByte(kind);
        // kind 15 selects an extended type given by the variant
        if (type == 15)
            type = Master.unsignedByte(variant) + 256;

        return new Integer(type);
    }

    /**
     * Returns the channel type
     */
    public byte getKind() {
        return kind;
    }

    /**
     * Returns the channel subtype used for further identification
     */
    public byte getVariant() {
        return variant;
    }

    public byte getGroup() {
        return group;
    }

    /**
     * Index, flags, scale and label are ignored, so descriptors that differ only there compare
     * equal; non-descriptor objects fall back to identity.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ChannelDescriptor) {
            ChannelDescriptor desc = (ChannelDescriptor)o;
            return desc.kind == kind && desc.variant == variant;
        } else
            return super.equals(o);
    }

    /**
     * Returns the channel index
     */
    public byte getIndex() {
        return index;
    }

    /**
     * Returns the channel flags
     */
    public byte getFlags() {
        return flags;
    }

    public byte getDataType() {
        return dataType;
    }

    public float getScale() {
        return scale;
    }

    public float getSampleRate() {
        return sampleRate;
    }

    public byte getTerminator() {
        return terminator;
    }

    /**
     * For dataType 1 to 12 returns 2 to the power dataType minus 1, so dataType 4 gives 8.0; any
     * other value, negatives included, gives 0.
     */
    public float getBitWeight() {
        if (dataType != 0 && 1 <= dataType && dataType <= 12) {
            return 1 << (dataType - 1);
        } else
            return 0;
    }

}
