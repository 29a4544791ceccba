package de.vellenia.device;

import java.io.IOException;
import java.io.InputStream;

/**
 * Read little-endian in fixed order: 16-byte LCD line 1, 16-byte LCD line 2, 16-bit battery
 * voltage, single bytes, 16-bit count, more single bytes, 4 extra bytes and the slave flags.
 */
public class DeviceInfo {
    byte[] lcdLine1;
    byte[] lcdLine2;
    int batteryVoltage;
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
    byte batteryLevel;
    byte slaveCount;
    byte[] extra;
    byte[] slaveFlags = new byte[29];
    
    public byte getMode() {
        return mode;
    }
    
    public void readFrom(InputStream in) throws IOException {
        lcdLine1 = new byte[16];
        in.read(lcdLine1);
        lcdLine2 = new byte[16];
        in.read(lcdLine2);
     
        // Low byte comes first, so bytes 0x34 0x12 give 0x1234.
        batteryVoltage = in.read() | in.read() << 8;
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
        batteryLevel = (byte)in.read();
        slaveCount = (byte)in.read();
        extra = new byte[4];
        in.read(extra);
        // Fills slaveFlags[1] to slaveFlags[27]; this method never writes index 0 or 28.
        in.read(slaveFlags, 1, 27);
    }
    
    public short getCount() {
        return count;
    }
    
    public boolean isMeasurementEnabled() {
        return ((options & 4) != 0);
    }    

    /**
     * Battery level, 0..255.
     */
    public int getBatteryLevel() {
        return batteryLevel & 0xFF;
    }

    /**
     * Battery voltage in hundredths of a volt.
     */
    public int getBatteryVoltage() {
        return batteryVoltage & 0xFFFF;
    }
}
