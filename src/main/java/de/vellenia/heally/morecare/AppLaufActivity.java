/*
 * Picks the first screen at launch: when the private "appLaufPrefs" store holds a master address,
 * ConnectTest opens with that address and the stored name, otherwise ListBleActivity opens.
 */
package de.vellenia.heally.morecare;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import de.vellenia.heally.morecare.activities.ConnectTest;

/**
 * Launcher: reconnects to the master stored by ConnectTest, or else lists the BLE devices.
 */
public class AppLaufActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("appLaufPrefs", MODE_PRIVATE);
        String masterAddress = settings.getString("master_address", null);

        Intent intent;
        if (masterAddress != null) {
            intent = new Intent(this, ConnectTest.class);
            intent.putExtra("master_address", masterAddress);
            // The name is read separately and may be null if only an address was stored.
            intent.putExtra("master_name", settings.getString("master_name", null));
        } else {
            intent = new Intent(this, ListBleActivity.class);
        }
        startActivity(intent);
        // Finishing here keeps the launcher out of the back stack, so Back from the next screen
        // does not return to it.
        finish();
    }
}
