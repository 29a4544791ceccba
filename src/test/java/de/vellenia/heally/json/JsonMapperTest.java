/*
 * Tests JsonMapper.masterToJson on a DeviceModel holding a serial number, one channel table and
 * two string records for section 0, mainly whether a battery channel is added to the exported
 * channels.
 */
package de.vellenia.heally.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.vellenia.device.DeviceModel;
import de.vellenia.heally.morecare.HostRunner;
import de.vellenia.stubs.MasterDevice;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class JsonMapperTest {

    private static JSONObject master(MasterDevice.Section section) throws Exception {
        DeviceModel model = new DeviceModel();
        // The first three bytes precede the name, and the exported MasterName holds only the eight
        // text characters.
        model.setSerialNumber(new byte[] { -32, 0, 0, 'H', 'M', '0', '4', '2', '0', '1', '7' });
        model.parseTable(section.table(), (byte) 0);
        // String records at indices 0 and 2; index 1 is never set and exports as JSON null.
        model.parseRecord(new ByteArrayInputStream(new byte[] { 9, 4, 0, 'H', 'e', 'a', 'l', 'l', 'y' }), (byte) 0);
        model.parseRecord(new ByteArrayInputStream(new byte[] { 5, 4, 2, 'F', 'W' }), (byte) 0);
        return JsonMapper.masterToJson(model);
    }

    @Test
    public void batteryChannelIsExportedUnderItsVariantUnlessThatKindExists() throws Exception {
        // With only an 'L' channel, export appends a battery channel with bKennung 128, ADC port 0
        // and label BATTV, while bNumChannels still counts the table's one channel.
        JSONObject json = master(new MasterDevice.Section().channel('L', 0, 1, 0, 1, 0.1f, 1f, "SPO2"));
        assertEquals("HM042017", json.getString("MasterName"));
        JSONObject slave = json.getJSONArray("slaves").getJSONObject(0);
        JSONArray strings = slave.getJSONArray("satStrings");
        assertEquals("Heally", strings.getString(0));
        assertTrue(strings.isNull(1));
        assertEquals("FW", strings.getString(2));
        JSONArray channels = slave.getJSONArray("satChannels");
        assertEquals(2, channels.length());
        assertEquals('L', channels.getJSONObject(0).getInt("bKennung"));
        assertEquals(128, channels.getJSONObject(1).getInt("bKennung"));
        assertEquals(0, channels.getJSONObject(1).getInt("bADCPort"));
        assertEquals("BATTV", channels.getJSONObject(1).getString("sChannelLabel"));
        assertEquals(1, slave.getJSONObject("deviceDescriptor").getInt("bNumChannels"));

        // When the table already holds a kind 128 channel, no battery channel is added and the
        // table's own channel is exported, here with bOffset 4.
        json = master(new MasterDevice.Section().channel(128, 0, 1, 0, 3, 1f, 1f, "TEMP"));
        channels = json.getJSONArray("slaves").getJSONObject(0).getJSONArray("satChannels");
        assertEquals(1, channels.length());
        assertEquals("TEMP", channels.getJSONObject(0).getString("sChannelLabel"));
        assertEquals(4, channels.getJSONObject(0).getInt("bOffset"));
    }
}
