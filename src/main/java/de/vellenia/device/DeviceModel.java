/*
 * Holds what is known about a device and its up to 32 sections: the DeviceInfo, one StatusHeader
 * per section, up to 42 channel descriptors and 42 labels per section, and the latest
 * ChannelRecord and ConfigRecord. Byte arrays enter through parseFrame, parseTable and
 * parseRecords. parseRecords splits a buffer into length-prefixed records, and parseRecord routes
 * each one by its type byte to the label table, parseChannel or parseTable. Every stored
 * descriptor is also entered in channelsByKey, which getChannelList flattens across sections. read
 * and setStatusText make the Resettable listener reset.
 */
package de.vellenia.device;

import de.vellenia.protocol.callback.Resettable;
import de.vellenia.protocol.parse.PacketDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class DeviceModel
{
	  private Resettable listener;
	  ChannelRecord info;
	  ConfigRecord config;
	  /**
	   * Indexed by section, then slot; a section's row stays null until parseChannel or parseTable
	   * creates it with 42 slots, so getChannels may return null.
	   */
	  ChannelDescriptor[][] channels = new ChannelDescriptor[32][];
	  StatusHeader[] headers = new StatusHeader[32];
	  String[][] labels = new String[32][];
	  DeviceInfo deviceInfo = new DeviceInfo();
	  String serialNumber;
	  private String statusText;
	  PacketDispatcher buffer = new PacketDispatcher();
	  /**
	   * Keyed by getType, so a later descriptor with the same key replaces the earlier one here
	   * even while both remain in channels.
	   */
	  Hashtable channelsByKey = new Hashtable();

	  public DeviceModel()
	  {
	  }

	  /**
	   * Drops a descriptor whose index is -2 or whose sampleRate or scale is zero. A kept
	   * descriptor always enters channelsByKey. It goes into the section's first free slot only if
	   * no equal descriptor sits in an earlier slot, and with all 42 slots filled it stays out of
	   * the section.
	   */
	  private void parseChannel(InputStream in, int defaultSection) {
	    ChannelDescriptor entry = new ChannelDescriptor();
	    try {
	      entry.readFrom(in);	
	      if ((entry.index == -2) || (entry.sampleRate == 0.0F) || (entry.scale == 0.0F))
	      {
	        return;
	      }
	      this.channelsByKey.put(entry.getType(), entry);

	      if (this.channels[defaultSection] == null) {
	        this.channels[defaultSection] = new ChannelDescriptor[42];
	      }
	      // store in the first free slot unless already present
	      for (int i = 0; i < 42; i++) {
	        ChannelDescriptor channel = this.channels[defaultSection][i];
	        if (channel == null)
	        {
	          this.channels[defaultSection][i] = entry;
	          return;
	        }if (channel.equals(entry))
	          return;
	      }
	    } catch (IOException ex) {
	      ex.printStackTrace();
	    }
	  }

	  /**
	   * Returns the flag byte as 0..255, or 0 for a negative index or one past the end of
	   * slaveFlags; because index is a byte, only entries 0..127 are reachable.
	   */
	  public int getFlag(byte index) {
	    if ((index >= 0) && (index < this.deviceInfo.slaveFlags.length)) {
	      return this.deviceInfo.slaveFlags[(index & 0xFF)] & 0xFF;
	    }
	    return 0;
	  }

	  public StatusHeader getHeaderAt(int idx) {
	    return this.headers[idx];
	  }

	  public DeviceInfo getDeviceInfo() {
	    return this.deviceInfo;
	  }

	  public void setBuffer(PacketDispatcher buffer)
	  {
	    PacketDispatcher oldBuffer = this.buffer;
	    this.buffer = buffer;
	    oldBuffer.stop();
	  }

	  public void setListener(Resettable listener) {
	    this.listener = listener;
	  }

	  public void read(InputStream in) throws IOException {
	    this.deviceInfo.readFrom(in);
	    notifyListener();
	  }

	  /**
	   * Each record begins with three bytes: its total length, its type, and a third byte whose
	   * use depends on the type. An idx outside 0..31, an unknown type and an IOException all
	   * leave the model unchanged.
	   */
	  public void parseRecord(InputStream in, byte idx)
	  {
	    try
	    {
	      if ((idx < 0) || (idx >= this.labels.length)) {
	        return;
	      }
	      byte size = (byte)in.read();
	      byte paramType = (byte)in.read();
	      byte message = (byte)in.read();

	      switch (paramType)
	      {
	      case 4:
	        // The length byte counts the three header bytes, so for example record {8, 4, 5,
	        // 'H','E','L','L','O'} stores "HELLO" as label 5 of the section.
	        int labelLen = (size & 0xFF) - 3;
	        if ((labelLen < 0) || (message < 0) || (message >= 42)) {
	          break;
	        }
	        byte[] source = new byte[labelLen];
	        in.read(source);
	        if (this.labels[idx] == null)
	        {
	          this.labels[idx] = new String[42];
	        }
	        this.labels[idx][message] = new String(source);
	        break;
	      case 23:
	        parseChannel(in, idx);
	        break;
	      case 16:
	        // Rewinds to the record's first byte, so parseTable gets the whole record, including
	        // its length and type bytes; this is why parseHeader finds type 16 at data[1].
	        in.reset();
	        byte[] data = new byte[in.available()];
	        in.read(data);
	        parseTable(data, idx);
	        break;
	      default:
	        break;
	      }
	    }
	    catch (IOException localIOException)
	    {
	    }
	  }

	  public void setStatusText(String statusText) {
	    this.statusText = statusText;
	    notifyListener();
	  }

	  /**
	   * Fills header from the first 20 bytes only when data has at least 20 bytes and its
	   * descriptor-type byte, data[1], is 16.
	   */
	  public boolean parseHeader(StatusHeader header, byte[] data, int size) {
	    boolean result = false;
	    if ((data.length > 19) && (data[1] == 16))
	    {
	      ByteArrayInputStream stream = new ByteArrayInputStream(data);
	      try {
	        header.read(stream);
	        result = true;
	      }
	      catch (IOException localIOException) {
	      }
	    }
	    return result;
	  }

	  /**
	   * Decodes only data whose byte 2 is 40. Byte 3 then selects a new ChannelRecord (0) or
	   * ConfigRecord (1), which is read from byte 1 onward and replaces the previous one.
	   */
	  public boolean parseFrame(byte[] data) {
	    boolean result = false;

	    if (data[2] == 40) {
	      try {
	        switch (data[3]) {
	        case 0:
	          this.info = new ChannelRecord();
	          this.info.read(new ByteArrayInputStream(data, 1, data.length - 1));
	          result = true;
	          break;
	      	 case 1:
	          this.config = new ConfigRecord();
	          this.config.read(new ByteArrayInputStream(data, 1, data.length - 1));
	          result = true;
	          break;
	        default:
	          break;
	        }
	      } catch (IOException localIOException) {
	      }
	    }
	    return result;
	  }

	  /**
	   * Replaces the section's header and its whole descriptor row, whereas parseChannel adds to
	   * the row. Descriptors are read in 20-byte steps after the header, up to numChannels and 42.
	   * For example, 60 bytes with numChannels 3 fill only slots 0 and 1, because size reaches 0.
	   * A failed read returns false but keeps the header and the slots already filled.
	   */
	  public boolean parseTable(byte[] data, byte idx) {
	    boolean result = false;
	    if ((idx < 0) || (idx >= this.headers.length)) {
	      return result;
	    }
	    StatusHeader header = new StatusHeader();
	    if (parseHeader(header, data, data.length))
	    {
	      this.headers[idx] = header;
	      int size = data.length - 20;
	      this.channels[idx] = new ChannelDescriptor[42];
	      int offset = 20;
	      byte pos = 0;
	      // channel descriptors follow the 20 byte header, 20 bytes each
	      while ((size > 0) && (pos < this.headers[idx].numChannels) && (pos < 42))
	      {
	        ByteArrayInputStream stream = new ByteArrayInputStream(data, offset, 20);
	        ChannelDescriptor channel = new ChannelDescriptor();
	        try
	        {
	          channel.readFrom(stream);
	        }
	        catch (IOException localIOException) {
	          return result;
	        }
	        this.channels[idx][pos] = channel;
	        this.channelsByKey.put(channel.getType(), channel);
	        offset += 20;
	        pos = (byte)(pos + 1);
	        size -= 20;
	      }
	      // section 0 gets an extra battery voltage channel
	      if ((idx == 0) && (pos < 42)) {
	        ChannelDescriptor channel = new ChannelDescriptor();
	        channel.variant = -128;
	        channel.kind = 15;
	        channel.dataType = 0;
	        channel.scale = 1000.0F;
	        channel.group = 23;
	        channel.sampleRate = 0.1F;
	        channel.index = 0;
	        channel.label = "BATTV".getBytes();
	        // It takes the slot right after the last parsed descriptor and is registered in
	        // channelsByKey like the parsed ones.
	        this.channels[idx][pos] = channel;
	        this.channelsByKey.put(channel.getType(), channel);
	      }
	      result = true;
	    }
	    return result;
	  }

	  protected void notifyListener()
	  {
	    if (this.listener != null)
	      this.listener.reset();
	  }

	  public void setSerialNumber(byte[] data)
	  {
	    // Uses bytes 3..10, decoded with the platform charset, so data needs at least 11 bytes.
	    this.serialNumber = new String(data, 3, 8);
	  }

	  /**
	   * Walks records whose first byte is their length. For example, {8, seven bytes, 0} hands
	   * bytes 0..7 to parseRecord and stops at the 0 at index 8. A length of 0 or 255 ends the
	   * walk, and fewer than three remaining bytes are never read as a record.
	   */
	  public void parseRecords(byte[] data, byte idx) {
	    int pos = 0;
	    while (pos < data.length - 2) {
	      int recordLen = data[pos] & 0xFF;
	      if ((recordLen == 255) || (recordLen == 0)) {
	        break;
	      }
	      ByteArrayInputStream in = new ByteArrayInputStream(data, pos, data[pos] & 0xFF);
	      parseRecord(in, idx);
	      pos += recordLen;
	    }
	  }

	  public boolean isFlagSet(byte id)
	  {
	    // Id 0 always counts as set; any other id needs bit 0x8 of its flag byte.
	    return (id == 0) || ((getFlag(id) & 0x8) != 0);
	  }

	  public ChannelDescriptor[] getChannels(int idx) {
	    return this.channels[idx];
	  }

	  public String getLcdLine1() {
	    return new String(this.deviceInfo.lcdLine1);
	  }

	  public String[] getLabels(int idx) {
	    return this.labels[idx];
	  }

	  public String getLcdLine2() {
	    return new String(this.deviceInfo.lcdLine2);
	  }

	  public String getStatusText() {
	    return this.statusText;
	  }

	  public PacketDispatcher getBuffer() {
	    return this.buffer;
	  }

	  public String getSerialNumber() {
	    if (this.serialNumber == null) {
	      return "";
	    }
	    return this.serialNumber;
	  }

	  public boolean isBusy() {
	    // status is compared unsigned, so 0xA1 (161) and above count as busy.
	    return (this.deviceInfo.status & 0xFF) > 160;
	  }

	  public ChannelDescriptor[] getChannelList()
	  {
	    // The result follows Hashtable enumeration order, not sections or slots.
	    ChannelDescriptor[] result = new ChannelDescriptor[this.channelsByKey.size()];
	    Enumeration iter = this.channelsByKey.elements();
	    int cnt = 0;
	    while (iter.hasMoreElements()) {
	      result[(cnt++)] = ((ChannelDescriptor)iter.nextElement());
	    }
	    return result;
	  }

	  public void flushBuffer() {
	    this.buffer.stop();
	  }

	  /**
	   * Decodes a 45-byte little-endian block: three single bytes, four 32-bit ints, four shorts
	   * and a curve of nine shorts.
	   */
	  public class ConfigRecord
	  {
		  byte typeCode;
		  byte subCode;
		  byte count;
		  int baseValue;
		  int rateValue;
		  int limitValue;
		  int offsetValue;
		  short threshold;
		  short maxValue;
		  short minValue;
		  short step;
		  short[] curve = new short[9];

	    public ConfigRecord()
	    {
	    }

	    public void read(InputStream in)
	      throws IOException
	    {
	      this.typeCode = (byte)in.read();
	      this.subCode = (byte)in.read();
	      this.count = (byte)in.read();
	      
	      // The first byte read is the lowest, so bytes 0x10, 0x27, 0, 0 give 10000.
	      baseValue = 	(in.read() & 0xFF) | in.read() << 8 | in.read() << 16 | in.read() << 24;
	      
	      
	      this.rateValue = ((in.read() & 0xFF) | in.read() << 8 | in.read() << 16 | in.read() << 24);
	      this.limitValue = ((in.read() & 0xFF) | in.read() << 8 | in.read() << 16 | in.read() << 24);
	      this.offsetValue = ((in.read() & 0xFF) | in.read() << 8 | in.read() << 16 | in.read() << 24);
	      // Only the low 16 bits are kept, so bytes 0xFF, 0xFF give -1.
	      this.threshold = (short)((in.read() & 0xFF) | in.read() << 8);
	      this.maxValue = (short)((in.read() & 0xFF) | in.read() << 8);
	      this.minValue = (short)((in.read() & 0xFF) | in.read() << 8);
	      this.step = (short)((in.read() & 0xFF) | in.read() << 8);
	      for (int i = 0; i < 9; i++)
	        this.curve[i] = ((short)((in.read() & 0xFF) | in.read() << 8));
	    }
	  }

	  /**
	   * Decodes a 51-byte little-endian block; scaleNum and scaleDen are declared first but are
	   * the last two shorts read.
	   */
	  public class ChannelRecord
	  {
		  short scaleNum;
		  short scaleDen;
		  byte channelType;
		  byte channelIndex;
		  byte channelFlags;
		  short baseIndex;
		  short recordSize;
		  short gainValue;
		  short offsetValue;
		  short calibA;
		  short calibB;
		  byte lastIndex;
		  byte unitCode;
		  short zeroLevel;
		  short fullScale;
		  short warnLow;
		  short warnHigh;
		  short alarmLow;
		  short alarmHigh;
		  short hysteresis;
		  short filterTime;
		  short sampleCount;
		  short averageCount;
		  short delay;
		  short timeout;
		  short scale;
		  short bias;
		  short spanValue;
	    public ChannelRecord()
	    {
	    }

	    /**
	     * Past the end of a ByteArrayInputStream, read returns -1 rather than throwing, so all 51
	     * bytes must be present for the fields to hold real data.
	     */
	    public void read(InputStream in) throws IOException {
	      this.channelType = (byte)in.read();
	      this.channelIndex = (byte)in.read();
	      this.channelFlags = (byte)in.read();
	      this.baseIndex = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.recordSize = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.gainValue = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.offsetValue = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.calibA = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.calibB = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.lastIndex = (byte)in.read();
	      this.unitCode = (byte)in.read();
	      this.zeroLevel = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.fullScale = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.warnLow = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.warnHigh = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.alarmLow = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.alarmHigh = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.hysteresis = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.filterTime = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.sampleCount = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.averageCount = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.delay = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.timeout = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.scale = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.bias = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.spanValue = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.scaleNum = ((short)((in.read() & 0xFF) | in.read() << 8));
	      this.scaleDen = ((short)((in.read() & 0xFF) | in.read() << 8));
	    }
	  }
}
