/*
 * Checks that TimeStamp reads a 0x3b-marked record of day, month, two-digit year, hour, minute and
 * second, followed by a little-endian four-byte serial, and that it refuses any other marker.
 */
package de.vellenia.protocol.parse;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class TimeStampTest {

    @Test
    public void readsTheMastersClockAndSerial() {
        TimeStamp t = new TimeStamp(new byte[] { 0x3b, 17, 12, 26, 9, 30, 5, 0x34, 0x12, 0, 0x01 });
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.DECEMBER, 17, 9, 30, 5);
        assertEquals(c.getTimeInMillis(), t.toMillis());
        assertEquals(0x01001234L, t.serialNumber);
        // A top serial byte of 0x80 must still give a positive long, so the four serial bytes are
        // read unsigned.
        assertEquals(0x80001234L, new TimeStamp(new byte[] { 0x3b, 17, 12, 26, 9, 30, 5, 0x34, 0x12, 0, (byte) 0x80 }).serialNumber);
    }

    @Test(expected = IllegalArgumentException.class)
    public void anotherMarkerIsRefused() {
        new TimeStamp(new byte[] { 60, 17, 12, 26, 9, 30, 5 });
    }
}
