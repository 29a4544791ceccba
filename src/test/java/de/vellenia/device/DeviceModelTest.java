/*
 * Tests DeviceModel parsing of memory records, channel tables and the fixed-size state record,
 * with MasterDevice.Section building channel tables and descriptors in the device's byte form.
 */
package de.vellenia.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.vellenia.stubs.MasterDevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class DeviceModelTest {

    /**
     * Frames one channel descriptor as a record with the header bytes 23, 23, 0.
     */
    private static void channelRecord(ByteArrayOutputStream out, byte[] descriptor) throws IOException {
        out.write(new byte[] { 23, 23, 0 });
        out.write(descriptor);
    }

    @Test
    public void recordsFillTheLabelsTableAndChannelsOfTheirSection() throws IOException {
        MasterDevice.Section section = new MasterDevice.Section().channel('a', 0, 5, 0, 2, 0.5f, 25f, "ACCX");
        MasterDevice.Section extra = new MasterDevice.Section()
                .channel('b', 0, 5, 1, 2, 0.5f, 25f, "ACCY")
                .channel('c', 0, 5, -2, 2, 0.5f, 25f, "OFF")
                .channel('d', 0, 5, 2, 2, 0f, 25f, "ZERO")
                .channel('a', 0, 5, 0, 2, 0.5f, 25f, "ACCX");
        ByteArrayOutputStream memory = new ByteArrayOutputStream();
        // A six-byte string record whose text the assertions find at index 1 of section 3's
        // labels.
        memory.write(new byte[] { 6, 4, 1, 'A', 'C', 'C' });
        memory.write(section.table());
        for (byte[] d : extra.channels) {
            channelRecord(memory, d);
        }
        // 0xFF ends the records, so the NOT record after it is never read and labels[2] stays
        // null.
        memory.write(0xFF);
        memory.write(new byte[] { 6, 4, 2, 'N', 'O', 'T' });

        DeviceModel model = new DeviceModel();
        model.parseRecords(memory.toByteArray(), (byte) 3);
        assertEquals("ACC", model.getLabels(3)[1]);
        assertNull(model.getLabels(3)[2]);
        // The header counts only the table's one channel, not the channel records that follow it.
        assertEquals(1, model.getHeaderAt(3).getNumChannels());
        ChannelDescriptor[] channels = model.getChannels(3);
        // Labels come back padded to five characters.
        assertEquals("ACCX ", channels[0].getLabel());
        assertEquals("ACCY ", channels[1].getLabel());
        // Of the four channel records only ACCY is added; OFF, ZERO and the repeated ACCX leave
        // slot 2 empty and the list at two.
        assertNull(channels[2]);
        assertEquals(2, model.getChannelList().length);
    }

    @Test
    public void masterSectionGetsTheBatteryVoltageChannel() {
        byte[] table = new MasterDevice.Section().channel('L', 0, 1, 0, 1, 0.1f, 1f, "SPO2").table();
        DeviceModel model = new DeviceModel();
        // The same table is parsed as section 0 and as section 1.
        assertTrue(model.parseTable(table, (byte) 0));
        assertTrue(model.parseTable(table, (byte) 1));
        // Only section 0 gains a BATTV channel of kind 15 after its table channel.
        assertEquals("BATTV", model.getChannels(0)[1].getLabel());
        assertEquals(15, model.getChannels(0)[1].getKind());
        assertNull(model.getChannels(1)[1]);
    }

    @Test
    public void stateRecordFlagsTheSlavesPresent() throws IOException {
        // Only bytes 43 and 54 of the record are non-zero; the asserts expect flags 0 and 3 set,
        // flag 4 clear and the model busy.
        byte[] record = new byte[79];
        record[43] = (byte) 165;
        record[54] = 8;
        DeviceModel model = new DeviceModel();
        model.read(new ByteArrayInputStream(record));
        assertTrue(model.isFlagSet((byte) 0));
        assertTrue(model.isFlagSet((byte) 3));
        assertFalse(model.isFlagSet((byte) 4));
        assertTrue(model.isBusy());
    }
}
