package de.vellenia.heally.morecare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import de.vellenia.heally.ConnectionFactory;
import de.vellenia.heally.morecare.AppLaufActivity;
import de.vellenia.heally.morecare.Host;
import de.vellenia.heally.morecare.HostRunner;
import de.vellenia.stubs.BleUartPeripheral;
import de.vellenia.stubs.MasterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HostRunner.class)
public class WebNetServiceTest {

    @Test
    public void connectsTheMasterInTheForegroundWithWifiAwake() throws Exception {
        // Cleared so the test begins without a context set in ConnectionFactory.
        ConnectionFactory.context = null;
        MasterDevice device = new MasterDevice();
        new BleUartPeripheral(device, "E4:15:F6:2B:7C:91").advertise("Heally", -50);
        // keep_wifi_awake is on, so the service is expected to take a Wi-Fi lock when started.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("keep_wifi_awake", true).commit();
        MasterService master = Host.masterService();
        Intent start = new Intent(Host.app(), WebNetService.class)
                .putExtra("master_name", "Heally").putExtra("master_address", "btle://E415F62B7C91:1");
        WebNetService service = Robolectric.buildService(WebNetService.class, start).create().startCommand(0, 1).get();

        // Tapping the foreground notification must open AppLaufActivity.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(AppLaufActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        WifiManager.WifiLock firstLock = ReflectionHelpers.getField(service, "wifiLock");
        assertTrue(firstLock.isHeld());
        assertTrue(Host.waitFor(master::isConnected, 30000));
        assertEquals("HM042017", master.getMasterInfo().getSerialNumber());

        // started again for another master: MasterService moves to it, the old lock and binding go
        MasterDevice other = new MasterDevice();
        other.serial = "HM050001";
        service.onStartCommand(new Intent(Host.app(), WebNetService.class).putExtra("master_name", "Other")
                .putExtra("master_address", "socket://127.0.0.1:" + other.listenTcp()), 0, 2);
        assertFalse(firstLock.isHeld());
        assertTrue(Host.waitFor(() -> !other.received().isEmpty() && master.isConnected(), 30000));
        assertEquals("HM050001", master.getMasterInfo().getSerialNumber());
        // The unbound-connection count goes from 0 to 1 on the switch and to 2 after onDestroy,
        // one per binding given up.
        assertEquals(1, shadowOf(Host.app()).getUnboundServiceConnections().size());

        service.onDestroy();
        assertFalse(((WifiManager.WifiLock) ReflectionHelpers.getField(service, "wifiLock")).isHeld());
        assertEquals(2, shadowOf(Host.app()).getUnboundServiceConnections().size());
        master.onDestroy();
        device.close();
        other.close();
    }
}
