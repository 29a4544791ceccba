package de.vellenia.heally.morecare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import de.vellenia.heally.morecare.AppLaufActivity;
import de.vellenia.heally.morecare.Host;
import de.vellenia.heally.morecare.HostRunner;
import de.vellenia.stubs.MasterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HostRunner.class)
public class WebNetServiceTest {

    @Test
    public void connectsTheMasterInTheForegroundWithWifiAwake() throws Exception {
        MasterDevice device = new MasterDevice();
        int port = device.listenTcp();
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("keep_wifi_awake", true).commit();
        MasterService master = Host.masterService();
        Intent start = new Intent(Host.app(), WebNetService.class)
                .putExtra("master_name", "Heally").putExtra("master_address", "socket://127.0.0.1:" + port);
        WebNetService service = Robolectric.buildService(WebNetService.class, start).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(AppLaufActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(((WifiManager.WifiLock) ReflectionHelpers.getField(service, "wifiLock")).isHeld());
        assertTrue(Host.waitFor(master::isConnected, 30000));
        assertEquals("HM042017", master.getMasterInfo().getSerialNumber());
        master.onDestroy();
        device.close();
    }
}
