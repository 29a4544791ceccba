/*
 * Holds the 20-byte header of a section descriptor, filled by read and exposed through getters.
 * DeviceModel reads numChannels directly to limit how many 20-byte channel descriptors it parses
 * after the header.
 */
package de.vellenia.device;

import java.io.IOException;
import java.io.InputStream;

public class StatusHeader
{
	 byte length;
	  byte descriptorType;
	  byte specFlags;
	  byte hSpecification;
	  byte deviceClass;
	  byte slaveAddress;
	  byte wordPosition;
	  byte dwords;
	  short bytesPerPage;
	  byte cpuHardware;
	  byte satType;
	  byte firmwareLow;
	  byte firmwareHigh;
	  byte manufacturer;
	  byte numParams;
	  byte numStrings;
	  byte numChannels;
	  byte maxPower;
	  byte deviceFlags;

	  public byte getLength()
	  {
	    return this.length;
	  }

	  /**
	   * Reads exactly 20 bytes: eight single bytes, bytesPerPage as a little-endian short, then
	   * ten more single bytes. The calls follow the wire order, so they must not be reordered.
	   * Past the end of a ByteArrayInputStream each read yields -1, which is stored as -1.
	   */
	  public void read(InputStream in) throws IOException {
	    this.length = (byte)in.read();
	    this.descriptorType = (byte)in.read();
	    this.specFlags = (byte)in.read();
	    this.hSpecification = (byte)in.read();
	    this.deviceClass = (byte)in.read();
	    this.slaveAddress = (byte)in.read();
	    this.wordPosition = (byte)in.read();
	    this.dwords = (byte)in.read();
	    // The low byte comes first, so bytes 0x00, 0x02 give 512.
	    this.bytesPerPage = (short)((in.read() & 0xFF) | in.read() << 8);
	    this.cpuHardware = (byte)in.read();
	    this.satType = (byte)in.read();
	    this.firmwareLow = (byte)in.read();
	    this.firmwareHigh = (byte)in.read();
	    
	    this.manufacturer = (byte)in.read();
	    this.numParams = (byte)in.read();
	    this.numStrings = (byte)in.read();
	    // numChannels is signed, so a value above 127 reads as negative and DeviceModel.parseTable
	    // then parses no descriptors.
	    this.numChannels = (byte)in.read();
	    this.maxPower = (byte)in.read();
	    this.deviceFlags = (byte)in.read();
	  }

	  public byte getDescriptorType()
	  {
	    return this.descriptorType;
	  }

	  public byte getSpecFlags() {
	    return this.specFlags;
	  }

	  public byte getHSpecification() {
	    return this.hSpecification;
	  }

	  public byte getDeviceClass() {
	    return this.deviceClass;
	  }

	  public byte getSlaveAddress() {
	    return this.slaveAddress;
	  }

	  public byte getWordPosition() {
	    return this.wordPosition;
	  }

	  public byte getDwords() {
	    return this.dwords;
	  }

	  public short getBytesPerPage() {
	    return this.bytesPerPage;
	  }

	  public byte getCpuHardware() {
	    return this.cpuHardware;
	  }

	  public byte getSatType() {
	    return this.satType;
	  }

	  public byte getFirmwareLow() {
	    return this.firmwareLow;
	  }

	  public byte getFirmwareHigh() {
	    return this.firmwareHigh;
	  }

	  public byte getManufacturer() {
	    return this.manufacturer;
	  }

	  public byte getNumParams() {
	    return this.numParams;
	  }

	  public byte getNumStrings() {
	    return this.numStrings;
	  }

	  public byte getNumChannels() {
	    return this.numChannels;
	  }

	  public byte getMaxPower() {
	    return this.maxPower;
	  }

	  public byte getDeviceFlags() {
	    return this.deviceFlags;
	  }
}
