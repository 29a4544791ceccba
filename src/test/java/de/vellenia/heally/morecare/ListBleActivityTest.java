/*
 * Drives the device list screen through Robolectric against a stubbed BLE peripheral. One test
 * lets the activity find an advertised master itself, checks the row text, then taps the row and
 * the first menu item to see which activities start. The other fills the DeviceListAdapter
 * directly to check how repeated devices merge and what a row shows when the name or signal is
 * missing.
 */
package de.vellenia.heally.morecare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.content.Intent;

import de.vellenia.heally.morecare.activities.ConnectTest;
import de.vellenia.heally.morecare.activities.WebServicePreferences;
import de.vellenia.stubs.BleUartPeripheral;
import de.vellenia.stubs.MasterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HostRunner.class)
public class ListBleActivityTest {

    @Test
    public void listsTheScannedMasterConnectsOnTapAndOpensSettings() {
        new BleUartPeripheral(new MasterDevice(), "C4:7F:51:0A:12:34").advertise("Heally HM042017", -58);
        ListBleActivity list = Robolectric.buildActivity(ListBleActivity.class).setup().get();
        // Scanning runs asynchronously, so the list is polled for up to 2 s before its text is
        // read; the app title is cut from the screen text before comparing.
        Host.waitFor(() -> list.getListAdapter().getCount() > 0, 2000);
        assertEquals("Heally HM042017\nC4:7F:51:0A:12:34\n-58 db\n",
                Host.screen(list).replace("Heally MoreCare\n", ""));

        shadowOf(list.getListView()).performItemClick(0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ConnectTest.class.getName(), next.getComponent().getClassName());
        assertEquals("btle://C47F510A1234:1", next.getStringExtra("master_address"));
        assertEquals("Heally HM042017", next.getStringExtra("master_name"));

        shadowOf(list).clickMenuItem(0);
        assertEquals(WebServicePreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowsFallBackToTheScanRecordNameAndUnknownDevice() {
        ListBleActivity list = Robolectric.buildActivity(ListBleActivity.class).setup().get();
        DeviceListAdapter adapter = (DeviceListAdapter) list.getListAdapter();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice named = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice unnamed = bluetooth.getRemoteDevice("00:11:22:33:44:66");
        // Length 4, then AD type 0x09 (complete local name) and three name bytes, so the record
        // names the device HM7 although the device itself has none.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] { 4, 0x09, 'H', 'M', '7' });
        adapter.addDevice(named, -40, record);
        // The same device again with -70: the count stays 2 and its row shows -70, so a repeat
        // updates the row rather than adding one.
        adapter.addDevice(named, -70, record);
        // With RSSI 0 and no scan record, the row shows Unknown Device and N/A in place of a
        // signal.
        adapter.addDevice(unnamed, 0, null);
        adapter.notifyDataSetChanged();

        assertEquals(2, adapter.getCount());
        assertEquals("HM7", adapter.getDeviceName(0));
        assertEquals("HM7\n00:11:22:33:44:55\n-70 db\nUnknown Device\n00:11:22:33:44:66\nN/A\n",
                Host.screen(list).replace("Heally MoreCare\n", ""));
    }
}
