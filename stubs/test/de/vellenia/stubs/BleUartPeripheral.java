package de.vellenia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import de.vellenia.heally.morecare.BleConnectionTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the master's BLE radio: a BLE UART peripheral on Robolectric's Bluetooth shadows.
 * It makes the device known to the adapter under its name, offers a scan result that carries the
 * name, and for every GATT that the app opens to it offers the UART service, connects, takes the
 * app's RX writes as the MasterDevice's input and sends its output as TX notifications from one
 * long-lived thread.
 */
public class BleUartPeripheral {

    private final MasterDevice device;
    private final String mac;

    public BleUartPeripheral(MasterDevice device, String mac) {
        this.device = device;
        this.mac = mac;
    }

    /** Makes the device known under name and offers it to the app's scans with this RSSI. */
    public BluetoothDevice advertise(String name, int rssi) {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice remote = adapter.getRemoteDevice(mac);
        shadowOf(remote).setName(name);
        shadowOf(remote).setGattConnectionInterceptor(this::onGatt);

        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        byte[] advertising = new byte[5 + text.length];
        advertising[0] = 2;
        advertising[1] = 0x01;                    // flags
        advertising[2] = 0x06;
        advertising[3] = (byte) (1 + text.length);
        advertising[4] = 0x09;                    // complete local name
        System.arraycopy(text, 0, advertising, 5, text.length);
        ScanRecord record = ScanRecord.parseFromBytes(advertising);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(remote, record, rssi, SystemClock.elapsedRealtimeNanos()));
        return remote;
    }

    private void onGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(BleConnectionTask.UART_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BleConnectionTask.UART_RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BleConnectionTask.UART_TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(BleConnectionTask.CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        shadow.setGattCallback(new Link(gatt, tx, shadow.getGattCallback()));
        shadow.notifyConnection(mac);
    }

    /** One GATT connection: passes the app's callbacks on and carries the UART bytes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCharacteristic tx;
        private final BluetoothGattCallback app;
        private final BytePipe input = new BytePipe();
        private final BytePipe output = new BytePipe();
        private boolean serving;

        Link(BluetoothGatt gatt, BluetoothGattCharacteristic tx, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.tx = tx;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                input.close();
                output.close();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public synchronized void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Any descriptor write starts serving here, whatever descriptor or value it carries. A
            // BLE peripheral, by contrast, sends notifications only once the client configuration
            // descriptor enables them.
            if (!serving) {
                serving = true;
                device.serve(input, new OutputStream() {
                    @Override
                    public void write(int b) {
                        output.feed(new byte[] { (byte) b });
                    }

                    @Override
                    public void write(byte[] b, int off, int len) {
                        output.feed(Arrays.copyOfRange(b, off, off + len));
                    }
                });
                Thread notifier = new Thread(this::notifyApp, "BLE stand-in notify");
                notifier.setDaemon(true);
                notifier.start();
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (BleConnectionTask.UART_RX.equals(c.getUuid())) {
                input.feed(c.getValue());
            }
            app.onCharacteristicWrite(g, c, status);
        }

        private void notifyApp() {
            byte[] part = new byte[20];
            try {
                int n;
                while ((n = output.read(part, 0, part.length)) > 0) {
                    app.onCharacteristicChanged(gatt, tx, Arrays.copyOf(part, n));
                }
            } catch (IOException e) {
                // link closed
            }
        }
    }

    /** A blocking byte stream fed in parts; close() ends it. */
    static class BytePipe extends InputStream {
        private final LinkedBlockingQueue<byte[]> parts = new LinkedBlockingQueue<byte[]>();
        private byte[] current = new byte[0];
        private int pos;

        void feed(byte[] bytes) {
            if (bytes.length > 0) {
                parts.add(bytes.clone());
            }
        }

        @Override
        public void close() {
            parts.add(new byte[0]);
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            try {
                // When len is 0 and the current part is used up, this still blocks for the next
                // part. The InputStream contract instead returns 0 at once when len is 0.
                while (current != null && pos >= current.length) {
                    current = parts.take();
                    pos = 0;
                    if (current.length == 0) {
                        current = null;
                    }
                }
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            if (current == null) {
                return -1;
            }
            int n = Math.min(len, current.length - pos);
            System.arraycopy(current, pos, b, off, n);
            pos += n;
            return n;
        }
    }
}
