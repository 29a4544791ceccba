/*
 * Writes and reads the framed format, with one instance per direction: the InputStream constructor
 * serves readFrame and the OutputStream one serves the write methods. Writing must go writeHeader,
 * then one writeChecked per body byte, then writeEnd, because writeHeader resets the checksum
 * field and each writeChecked adds to it; writeFrame performs this sequence.
 */
package de.vellenia.frame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Frame layout: 66 ('B'), body length + 1, command, body, XOR checksum, 70 ('F')
public class FrameCodec {

	  private OutputStream out;
	  private InputStream in;
	  private byte checksum;

	  public FrameCodec(InputStream in)
	  {
	    this.out = null;
	    this.in = in;
	  }

	public FrameCodec(OutputStream out)
	  {
	    this.out = out;
	    this.in = null;
	  }

	public void writeEnd()
	    throws IOException
	  {
	    this.out.write(this.checksum);
	    this.out.write(70);
	  }

	public void writeChecked(byte ch)
	    throws IOException
	  {
	    this.out.write(ch);
	    this.checksum = ((byte)(this.checksum ^ ch));
	  }

	public void writeHeader(byte cmd, byte length)
	    throws IOException
	  {
	    this.checksum = 0;
	    writeChecked((byte)66);
	    // The length byte also counts the command byte, so a body must stay under 255 bytes to
	    // fit.
	    length = (byte)(length + 1);
	    writeChecked(length);
	    writeChecked(cmd);
	  }

	public void writeFrame(byte cmd, byte[] body)
	    throws IOException
	  {
	    int length = 0;

	    if (body != null) {
	      length = body.length;
	    }
	    writeHeader(cmd, (byte)length);

	    for (int i = 0; i < length; i++) {
	      writeChecked(body[i]);
	    }

	    // For example, a ping (command 60, no body) goes out as 66, 1, 60, 127, 70, since 66 ^ 1 ^
	    // 60 = 127.
	    writeEnd();
	  }

public byte[] readFrame()
    throws IOException
  {
    int readCheck = -1;
    // skip everything up to the start marker
    while (true) {
      readCheck = this.in.read();
      if (readCheck == 66) {
        break;
      }
      if (readCheck < 0) {
        throw new IOException("EOF in stream");
      }
    }
    byte[] result = null;
    
    byte check = 66;
    readCheck = this.in.read();
    if (readCheck < 0) {
        throw new IOException("Frame < 0 Byte! IO Error");
      }
    // A length of 0 or 1 returns null without consuming the rest of the frame; the next call's
    // scan for 66 skips those bytes.
    if (readCheck < 2) { 
        System.err.println("RX Frame <2 Byte");
      } else {
        check = (byte)(check ^ readCheck);
        result = new byte[readCheck];

        int nextByte = 0;
        int bodyLen =    readCheck;

        while (nextByte < bodyLen)
        {
          int read = this.in.read(result, nextByte, bodyLen - nextByte);
          if (read < 0) {
            throw new IOException("EOF in stream");
          }
          nextByte += read;
        }
        // result holds the command byte followed by the body, and XORing them in after 66 and the
        // length repeats the writer's checksum.
        for (int i = 0; i < result.length; i++) {
          check ^= result[i];
          }   

        readCheck = (byte)this.in.read();
        // Both trailer reads are cast to byte, so an end of stream becomes -1 and fails the check
        // instead of throwing.
        check = (byte)(check ^ readCheck);
        readCheck = (byte)this.in.read();
        
        boolean crcOK = (readCheck == 70) && (check == 0);

        if (!crcOK)
        {
          System.err.println("Frame CRC ERROR");
          result = null;
        }
      }
    return result;
  }

}
