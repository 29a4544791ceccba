package de.vellenia.device;

import java.io.IOException;
import java.io.InputStream;

public class StatusHeader
{
	 byte kind;
	  byte versionMajor;
	  byte versionMinor;
	  byte revision;
	  byte flagsA;
	  byte flagsB;
	  byte statusA;
	  byte statusB;
	  short timeout;
	  byte channelCount;
	  byte sampleRate;
	  byte gain;
	  byte offset;
	  byte rangeLow;
	  byte rangeHigh;
	  byte unit;
	  byte count;
	  byte mode;
	  byte checksum;

	  public byte getKind()
	  {
	    return this.kind;
	  }

	  public void read(InputStream in) throws IOException {
	    this.kind = (byte)in.read();
	    this.versionMajor = (byte)in.read();
	    this.versionMinor = (byte)in.read();
	    this.revision = (byte)in.read();
	    this.flagsA = (byte)in.read();
	    this.flagsB = (byte)in.read();
	    this.statusA = (byte)in.read();
	    this.statusB = (byte)in.read();
	    this.timeout = (short)((in.read() & 0xFF) | in.read() << 8);
	    this.channelCount = (byte)in.read();
	    this.sampleRate = (byte)in.read();
	    this.gain = (byte)in.read();
	    this.offset = (byte)in.read();
	    
	    this.rangeLow = (byte)in.read();
	    this.rangeHigh = (byte)in.read();
	    this.unit = (byte)in.read();
	    this.count = (byte)in.read();
	    this.mode = (byte)in.read();
	    this.checksum = (byte)in.read();
	  }

	  public byte getVersionMajor()
	  {
	    return this.versionMajor;
	  }

	  public byte getVersionMinor() {
	    return this.versionMinor;
	  }

	  public byte getRevision() {
	    return this.revision;
	  }

	  public byte getFlagsA() {
	    return this.flagsA;
	  }

	  public byte getFlagsB() {
	    return this.flagsB;
	  }

	  public byte getStatusA() {
	    return this.statusA;
	  }

	  public byte getStatusB() {
	    return this.statusB;
	  }

	  public short getTimeout() {
	    return this.timeout;
	  }

	  public byte getChannelCount() {
	    return this.channelCount;
	  }

	  public byte getSampleRate() {
	    return this.sampleRate;
	  }

	  public byte getGain() {
	    return this.gain;
	  }

	  public byte getOffset() {
	    return this.offset;
	  }

	  public byte getRangeLow() {
	    return this.rangeLow;
	  }

	  public byte getRangeHigh() {
	    return this.rangeHigh;
	  }

	  public byte getUnit() {
	    return this.unit;
	  }

	  public byte getCount() {
	    return this.count;
	  }

	  public byte getMode() {
	    return this.mode;
	  }

	  public byte getChecksum() {
	    return this.checksum;
	  }
}
