/*
 * Shows the BLE devices seen by a scan that runs while the activity is resumed, adding each result
 * to a DeviceListAdapter on the UI thread. Tapping a row stops the scan and opens ConnectTest with
 * a master address built by ConnectionFactory from the device and with the row's name. The single
 * menu item opens WebServicePreferences.
 */
package de.vellenia.heally.morecare;

import android.Manifest;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import de.vellenia.heally.ConnectionFactory;
import de.vellenia.heally.morecare.activities.ConnectTest;
import de.vellenia.heally.morecare.activities.WebServicePreferences;
import de.vellenia.healthlab.heally.morecare.R;

/**
 * Lists the BLE devices found by a scan; a tap connects to the chosen master.
 */
public class ListBleActivity extends ListActivity {

    private DeviceListAdapter adapter;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // The adapter and its list view are changed only on the UI thread, so each result is
            // posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.addDevice(result.getDevice(), result.getRssi(), result.getScanRecord());
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new DeviceListAdapter(this);
        setListAdapter(adapter);
        // Scans find nothing without the location permission.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The answer is not awaited; a scan started before the grant finds nothing until the
            // next resume.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getBluetoothLeScanner returns null while Bluetooth is off, and no scan starts then.
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The scanner is fetched again on each resume because stopScan clears it.
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    @Override
    protected void onPause() {
        stopScan();
        super.onPause();
    }

    private void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            // Clearing the field makes a second stopScan, as onPause after a tap, do nothing.
            scanner = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The scan is stopped before leaving, so it does not keep running behind ConnectTest.
        stopScan();
        Intent intent = new Intent(this, ConnectTest.class);
        // The address is a connection URL built by ConnectionFactory, not the raw Bluetooth
        // address.
        intent.putExtra("master_address", ConnectionFactory.urlFromDevice(adapter.getDevice(position)));
        intent.putExtra("master_name", adapter.getDeviceName(position));
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.title_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu has only one item, so any selection opens the web service settings.
        startActivity(new Intent(this, WebServicePreferences.class));
        return true;
    }
}
