/*
 * Keeps the Bluetooth devices seen during a scan in three parallel lists (device, signal strength,
 * scan record) that share one index, and renders each entry as a row with name, address and signal
 * strength. addDevice either appends to all three lists at once or only refreshes the signal value
 * of a known device, so the lists stay the same length, and clear empties them together. Names
 * fall back from the device to the name advertised in its scan record.
 */
package de.vellenia.heally.morecare;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.vellenia.healthlab.heally.morecare.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
    // Adapter for holding devices found through scanning.

    public String getDeviceName(int i) {
        // Returns the device's own name, or else the name advertised in the scan record stored at
        // the same index; the result is null when neither is present, and an index past the list
        // end throws.
        BluetoothDevice bluetoothDevice = devices.get(i);
        String name = bluetoothDevice.getName();
        if(name == null || name.length() < 1) {
            ScanRecord scanRecord = scanRecords.get(i);
            if (scanRecord != null) {
                name = scanRecord.getDeviceName();
            }
        }
        return  name;
    }

    /**
     * These three lists are indexed together: entry i of each belongs to the same device, and they
     * are changed only through addDevice and clear.
     */
    private ArrayList<BluetoothDevice> devices;
    private ArrayList<ScanRecord> scanRecords;
    private ArrayList<Integer> rssiValues;
    private LayoutInflater inflater;

    public DeviceListAdapter(Activity c) {
        super();
        devices = new ArrayList<BluetoothDevice>();
        scanRecords = new ArrayList<ScanRecord>();
        rssiValues = new ArrayList<Integer>();
        inflater = c.getLayoutInflater();
    }

    public void clear() {
        devices.clear();
        rssiValues.clear();
        scanRecords.clear();
    }

    public void addDevice(BluetoothDevice device, int rssi, ScanRecord scanRecord) {
        // If we dont already have the Device in the device list then add it to the list

        if (!devices.contains(device)) {
            devices.add(device);
            rssiValues.add(rssi);
            scanRecords.add(scanRecord);

            // Update the RSSI value, i.e. the signal strength
        } else {
            int index = devices.indexOf(device);
            if (index >= 0) {
                rssiValues.set(index, rssi);
            }
        }
    }

    public BluetoothDevice getDevice(int position) {
        return devices.get(position);
    }

    public int getCount() {
        return devices.size();
    }

    public Object getItem(int i) {
        return getDevice(i);
    }

    /**
     * The position doubles as the id, so ids are not stable across clear.
     */
    public long getItemId(int i) {
        return i;
    }

    // Views for the device list
    private class DeviceViewHolder {
        TextView nameView;
        TextView addressView;
        TextView rssiView;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = view;
        DeviceViewHolder viewHolder;

        // General boilerplate code for populating the list
        if (v == null) {
            // A new row is inflated only when there is no recycled view; its text views are cached
            // in the tag so a reused row skips the lookups.
            v = inflater.inflate(R.layout.master_namerssi, null);
            viewHolder = new DeviceViewHolder();
            viewHolder.addressView = (TextView) v.findViewById(R.id.deviceAddress);
            viewHolder.nameView = (TextView) v.findViewById(R.id.deviceName);
            viewHolder.rssiView = (TextView) v.findViewById(R.id.deviceRssi);
            v.setTag(viewHolder);

        } else {
            viewHolder = (DeviceViewHolder) v.getTag();
        }

        BluetoothDevice device = devices.get(i);
        final int rssi = rssiValues.get(i);
        // Zero is shown as N/A; any other value prints with the suffix, e.g. -67 becomes "-67 db".
        final String rssiString = rssi == 0 ? "N/A" : rssi + " db";


        String deviceName = device.getName();
        final String deviceAddress = device.getAddress();

        // If the device name is null try to read from the scan record
        if (deviceName == null || deviceName.length() <= 0) {
            ScanRecord scanRecord = scanRecords.get(i);
            if (scanRecord != null) {
                deviceName = scanRecord.getDeviceName();
            }
        }

        // If the device name is null then just populate it with unkown device
        String nonNullDeviceName = deviceName;
        // Both the device name and the scan record name came up null or empty, so the row shows a
        // fixed label.
        if (deviceName == null || deviceName.length() <= 0) {
            nonNullDeviceName = "Unknown Device";
        }

        // Populate list
        viewHolder.nameView.setText(nonNullDeviceName);
        viewHolder.addressView.setText(deviceAddress);
        viewHolder.rssiView.setText(rssiString);

        return v;
    }
}
