package de.vellenia.heally.morecare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;

import de.vellenia.device.Master;
import de.vellenia.heally.morecare.service.MasterService;
import de.vellenia.stubs.BleUartPeripheral;
import de.vellenia.stubs.MasterDevice;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HostRunner.class)
public class RemoteBleServiceTest {
    static final String MAC = "C4:7F:51:0A:12:34";

    @Test
    public void bridgesTheBleMasterToMasterServiceUntilToldToDisconnect() throws Exception {
        MasterDevice device = new MasterDevice();
        BluetoothDevice remote = new BleUartPeripheral(device, MAC).advertise("Heally", -50);
        Intent start = new Intent(Host.app(), RemoteBleService.class)
                .putExtra("master_address", "socket://127.0.0.1:0/x/y?" + MAC + "#Heally");
        RemoteBleService bridge = Robolectric.buildService(RemoteBleService.class, start).create().startCommand(0, 1).get();
        String action = "de.vellenia.healthlab.de.vellenia.healthlab.heally.heally.master.connectable";
        // Broadcasts accumulate in the shadow application, so index 0 is the bridge's first
        // announcement; up to 10 s are allowed for it.
        assertTrue(Host.waitFor(() -> !shadowOf(Host.app()).getBroadcastIntents().isEmpty(), 10000));
        Intent connectable = shadowOf(Host.app()).getBroadcastIntents().get(0);
        assertEquals(action, connectable.getAction());
        String address = connectable.getStringExtra("master_address");
        assertEquals(MAC, Uri.parse(address).getQuery());

        // The bridge must answer a pairing request for the stub device with the PIN 123456, which
        // reaches the shadow device asynchronously, hence the wait.
        Host.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
        Host.waitFor(() -> shadowOf(remote).getPin() != null, 2000);
        assertArrayEquals("123456".getBytes("UTF-8"), shadowOf(remote).getPin());

        // Robolectric answers bindService for this component with the running bridge's binder, so
        // MasterService below talks to this bridge instead of creating a new one.
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(
                new ComponentName(Host.app().getPackageName(), RemoteBleService.class.getName()), bridge.onBind(null));
        MasterService master = Robolectric.buildService(MasterService.class).create().get();
        // MasterService connects to the announced address, not to the start address with its port
        // 0.
        master.connect("Heally", address);
        assertTrue(Host.waitFor(master::isConnected, 30000));
        assertEquals("HM042017", master.getMasterInfo().getSerialNumber());

        master.disconnect();
        // Disconnecting the client must make the bridge call stopSelf.
        assertTrue(Host.waitFor(() -> shadowOf(bridge).isStoppedBySelf(), 5000));
        device.close();
    }

    @Test
    public void aBusyPortFallsBackToLoopbackAndANewAddressMovesTheBridge() throws Exception {
        MasterDevice device = new MasterDevice();
        new BleUartPeripheral(device, MAC).advertise("Heally", -50);
        MasterDevice other = new MasterDevice();
        other.serial = "HM050001";
        new BleUartPeripheral(other, "E4:15:F6:2B:7C:91").advertise("Heally 2", -50);
        ServerSocket busy = new ServerSocket(31977, 1, InetAddress.getByName("127.0.0.1"));
        Intent start = new Intent(Host.app(), RemoteBleService.class)
                .putExtra("master_address", "socket://127.0.0.1:0/x/y?" + MAC + "#Heally");
        RemoteBleService bridge = Robolectric.buildService(RemoteBleService.class, start).create().startCommand(0, 1).get();
        assertTrue(Host.waitFor(() -> shadowOf(Host.app()).getBroadcastIntents().size() == 1, 10000));
        Uri first = Uri.parse(shadowOf(Host.app()).getBroadcastIntents().get(0).getStringExtra("master_address"));
        ServerSocketChannel server = ReflectionHelpers.getField(bridge, "serverChannel");
        assertTrue(server.socket().getInetAddress().isLoopbackAddress());

        // message 3, with an address built as the bridge builds it, once its server runs
        assertTrue(Host.waitFor(() -> ReflectionHelpers.getField(bridge, "writeThread") != null, 5000));
        Message move = Message.obtain(null, 3);
        move.getData().putString("master_address", first.buildUpon().query("E4:15:F6:2B:7C:91").fragment("Heally 2").build().toString());
        new Messenger(bridge.onBind(null)).send(move);
        // The move causes a second announcement, so the broadcast list grows to 2.
        assertTrue(Host.waitFor(() -> shadowOf(Host.app()).getBroadcastIntents().size() == 2, 10000));
        String address = shadowOf(Host.app()).getBroadcastIntents().get(1).getStringExtra("master_address");
        assertEquals("E4:15:F6:2B:7C:91", Uri.parse(address).getQuery());
        // the old server has given its port up, so the new one takes it again
        assertEquals(first.getPort(), Uri.parse(address).getPort());
        // A Master opened straight on the new address must reach the second stub, whose serial
        // HM050001 shows the bridge switched devices.
        Master link = new Master(address);
        link.waitUntilReady(5000);
        assertTrue(link.connect());
        assertEquals("HM050001", link.getState().getSerialNumber());
        link.shutdown();
        // onDestroy is called directly to shut the bridge down before the held port and the stubs
        // are closed.
        bridge.onDestroy();
        busy.close();
        device.close();
        other.close();
    }
}
