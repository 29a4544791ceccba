package de.vellenia.device;

import java.io.IOException;
import java.io.InputStream;

/**
 * Read little-endian in fixed order: 16-byte serial, 16-byte key, 16-bit size, single bytes,
 * 16-bit count, more single bytes and 4 extra bytes.
 */
public class DeviceInfo {
    byte[] serial;
    byte[] key;
    int size;
    byte mode;
    byte version;
    byte address;
    byte code;
    short count;
    byte flagsA;
    byte flagsB;
    byte limit;
    byte status;
    byte channels;
    byte options;
    byte level;
    byte slaveCount;
    byte[] extra;
    byte[] reserved = new byte[29];
    
    public byte getMode() {
        return mode;
    }
    
    public void readFrom(InputStream in) throws IOException {
        serial = new byte[16];
        in.read(serial);
        key = new byte[16];
        in.read(key);
     
        // Low byte comes first, so bytes 0x34 0x12 give 0x1234.
        size = (int)(in.read() | in.read() << 8);
        mode = (byte)in.read();
        version = (byte)in.read();
        address = (byte)in.read();
        code = (byte)in.read();
        count = (short) (in.read() | in.read() << 8);
        flagsA = (byte)in.read();
        flagsB = (byte)in.read();
        limit = (byte)in.read();
        
        status = (byte)in.read();
        channels = (byte)in.read();
        options = (byte)in.read();
        level = (byte)in.read();
        slaveCount = (byte)in.read();
        extra = new byte[4];
        in.read(extra);
        // Fills reserved[1] to reserved[27]; this method never writes index 0 or 28.
        in.read(reserved, 1, 27);
    }
    
    public short getCount() {
        return count;
    }
    
    public boolean isOptionSet() {
        return ((options & 4) != 0);
    }    

    /**
     * Battery level, 0..255.
     */
    public int getBatteryLevel() {
        return level & 0xFF;
    }

    /**
     * Battery voltage in hundredths of a volt, from the 16-bit size field.
     */
    public int getBatteryVoltage() {
        return size & 0xFFFF;
    }
}
