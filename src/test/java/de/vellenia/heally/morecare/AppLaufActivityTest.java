/*
 * Checks both launch paths of AppLaufActivity: with no stored master the next activity is
 * ListBleActivity, and with an address and name in appLaufPrefs it is ConnectTest carrying both as
 * extras.
 */
package de.vellenia.heally.morecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.vellenia.heally.morecare.activities.ConnectTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HostRunner.class)
public class AppLaufActivityTest {

    private Intent launch() {
        // setup drives the activity through onCreate, so the launcher must already be finishing.
        AppLaufActivity launcher = Robolectric.buildActivity(AppLaufActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void opensTheDeviceListWithoutAStoredMaster() {
        assertEquals(ListBleActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void reconnectsToTheStoredMaster() {
        // commit writes at once, so the values are present when the launcher reads them; mode 0 is
        // MODE_PRIVATE.
        Host.app().getSharedPreferences("appLaufPrefs", 0).edit()
                .putString("master_address", "btle://C47F510A1234:1").putString("master_name", "HM042017").commit();
        Intent next = launch();
        assertEquals(ConnectTest.class.getName(), next.getComponent().getClassName());
        assertEquals("btle://C47F510A1234:1", next.getStringExtra("master_address"));
        assertEquals("HM042017", next.getStringExtra("master_name"));
    }
}
