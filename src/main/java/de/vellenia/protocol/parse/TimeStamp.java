/*
 * Parses a fixed-layout record of date, time and serial number, and converts the date and time to
 * epoch milliseconds in the default time zone.
 */
package de.vellenia.protocol.parse;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

public class TimeStamp
{
  int year;
  int month;
  int day;
  int hour;
  int minute;
  int second;
  long serialNumber;

  public TimeStamp( byte[] data ){
    ByteArrayInputStream bis = new ByteArrayInputStream( data );
    if( bis.read() != 0x3b ){
      throw new IllegalArgumentException();
    }

    day = bis.read() & 0xff;
    // Kept 0-based for Calendar, so a month byte of 1 means January.
    month = (bis.read() & 0xff) - 1;
    year = (bis.read() & 0xff) + 2000;
    hour   = bis.read() & 0xff;
    minute = bis.read() & 0xff;
    second = bis.read() & 0xff;
    // The last four bytes form the serial number, least significant first, e.g. 01 02 03 04 gives
    // 0x04030201; past the end, read returns -1, which & 0xff turns into 255.
    int low = ((bis.read() & 0xff)) |
              ((bis.read() & 0xff) << 8) |
              ((bis.read() & 0xff) << 16);
    long high = (long) (bis.read() & 0xff) << 24;

    serialNumber = low | high;
  }

  public long toMillis(){
    Calendar c = Calendar.getInstance();
    c.set( Calendar.MILLISECOND,0 );
    c.set( year,month,day,hour,minute,second );
    return c.getTimeInMillis();
  }

}
