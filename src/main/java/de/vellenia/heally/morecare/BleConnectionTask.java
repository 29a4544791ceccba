/*
 * Runs a BLE UART link on its own thread: run opens the GATT, then loops on this object's monitor
 * and writes the first queued part to the RX characteristic whenever the link is ready and no
 * write is pending. The GATT callbacks discover the UART service, enable TX notifications and mark
 * the link ready when that descriptor write completes. They also drop each part from the queue as
 * its write completes, waking the loop and any waiting sender. Callers queue data with enqueue or
 * send, and setStopRequested, disconnect or a GATT disconnect ends the loop, after which run
 * disconnects, closes the GATT and reports onDisconnected.
 */
package de.vellenia.heally.morecare;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.UUID;

/**
 * GATT client for a BLE UART: received bytes come from TX notifications, queued bytes are
 * written to RX in parts of at most 20 bytes, one write at a time.
 */
public class BleConnectionTask implements Runnable {

    /**
     * RX is written by this client and TX is notified by the device, both inside UART_SERVICE.
     */
    public static final UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID UART_RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID UART_TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * The standard Client Characteristic Configuration descriptor; writing the enable value to it
     * makes the device send TX notifications.
     */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Twenty bytes fit one write at the default ATT MTU of 23, which leaves 3 bytes for the
     * header.
     */
    private static final int PART_SIZE = 20;

    private final BluetoothManager manager;
    private final Context context;
    private final String mac;
    private final BleCallback callback;

    /**
     * Null until run calls connectGatt; before that, disconnect only sets the stop flag.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rx;
    /**
     * parts and withResponse always grow and shrink together, so their heads describe the same
     * part; a part stays at the head while its write is in flight.
     */
    private final LinkedList<byte[]> parts = new LinkedList<byte[]>();
    private final LinkedList<Boolean> withResponse = new LinkedList<Boolean>();
    /**
     * Counts completed writes over the task's life; send waits for it to reach the target that
     * enqueue returns.
     */
    private long writtenCount;
    /**
     * True while one write is outstanding, which keeps writes to one at a time.
     */
    private boolean writing;
    private boolean ready;
    private boolean stopRequested;

    /**
     * @param mac device address as "AA:BB:CC:DD:EE:FF"
     */
    public BleConnectionTask(BluetoothManager manager, Context context, String mac, BleCallback callback) {
        this.manager = manager;
        this.context = context;
        this.mac = mac;
        this.callback = callback;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            callback.onConnectionStateChanged(newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery starts only after a connection; its result arrives in
                // onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect ends the run loop, which then closes the GATT and reports
                // onDisconnected.
                setStopRequested(true);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(UART_SERVICE);
            // Without the service, ready is never set, so send blocks until the task is stopped.
            if (service == null) {
                Log.w("BleConnectionTask", "No UART service on " + mac);
                return;
            }
            BluetoothGattCharacteristic tx = service.getCharacteristic(UART_TX);
            // rx is set under the monitor so that the run loop, which reads it under the same
            // lock, sees it.
            synchronized (BleConnectionTask.this) {
                rx = service.getCharacteristic(UART_RX);
            }
            g.setCharacteristicNotification(tx, true);
            BluetoothGattDescriptor config = tx.getDescriptor(CLIENT_CONFIG);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The completion of this write arrives in onDescriptorWrite, which marks the link
            // ready.
            g.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BleConnectionTask.this) {
                // ready is set whatever the status, and the status is passed on to onConnected.
                ready = true;
                BleConnectionTask.this.notifyAll();
            }
            callback.onConnected(status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            callback.onDataReceived(characteristic.getValue());
        }

        // Both overloads forward, so data arrives on platform versions that deliver the value
        // either way.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            callback.onDataReceived(value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BleConnectionTask.this) {
                // The head is removed here, not when the write starts, so a refused write can be
                // retried with the same part.
                parts.removeFirst();
                withResponse.removeFirst();
                writtenCount++;
                writing = false;
                BleConnectionTask.this.notifyAll();
            }
            callback.onWriteSuccess();
        }
    };

    /**
     * Queues the bytes without waiting.
     *
     * @param response true to write with response, false without
     * @return how many parts will have been written once these are
     */
    public synchronized long enqueue(boolean response, byte[] data) {
        // Worked example: 45 bytes become parts of 20, 20 and 5; with writtenCount 3 and 2 parts
        // already queued, the method returns 3 + 5 = 8. Empty data adds no part and returns the
        // current target.
        for (int pos = 0; pos < data.length; pos += PART_SIZE) {
            byte[] part = new byte[Math.min(PART_SIZE, data.length - pos)];
            System.arraycopy(data, pos, part, 0, part.length);
            parts.add(part);
            withResponse.add(response);
        }
        // Wakes the run loop, which may be waiting for work.
        notifyAll();
        return writtenCount + parts.size();
    }

    /**
     * Waits until the link is ready, queues the bytes and waits until they are written, or until
     * the task is stopped.
     */
    public synchronized void send(boolean response, byte[] data) throws InterruptedException {
        // wait releases the monitor, so the GATT callbacks can set ready meanwhile.
        while (!ready && !stopRequested) {
            wait();
        }
        long last = enqueue(response, data);
        // A stop returns early even if some of these parts were never written.
        while (writtenCount < last && !stopRequested) {
            wait();
        }
    }

    public synchronized void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
        notifyAll();
    }

    /**
     * Stops the task and disconnects the GATT, closing it when close is true.
     */
    public void disconnect(boolean close) {
        // The flag is set first, so the run loop ends and any send returns even when no GATT
        // exists yet.
        setStopRequested(true);
        BluetoothGatt g = gatt;
        if (g != null) {
            g.disconnect();
            if (close) {
                g.close();
            }
        }
    }

    @Override
    public void run() {
        // autoConnect is false, so the platform attempts a direct connection; getRemoteDevice
        // rejects a malformed address with IllegalArgumentException.
        gatt = manager.getAdapter().getRemoteDevice(mac).connectGatt(context, false, gattCallback);
        try {
            synchronized (this) {
                while (!stopRequested) {
                    // A write starts only when notifications are on, no write is pending and a
                    // part is queued; in every other case the loop sleeps until notified.
                    if (ready && !writing && !parts.isEmpty()) {
                        rx.setValue(parts.getFirst());
                        // WRITE_TYPE_DEFAULT asks for a response; WRITE_TYPE_NO_RESPONSE does not.
                        rx.setWriteType(withResponse.getFirst()
                                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        // The write may complete before writeCharacteristic returns.
                        writing = true;
                        // A refused write, for example while another GATT operation is busy,
                        // leaves the part at the head and retries after 50 ms.
                        if (!gatt.writeCharacteristic(rx)) {
                            writing = false;
                            wait(50);
                        }
                    } else {
                        // Woken by enqueue, by a completed descriptor or characteristic write, or
                        // by a stop.
                        wait();
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupt also ends the loop and falls through to the same cleanup.
            Log.v("BleConnectionTask", "Interrupted");
        }
        gatt.disconnect();
        gatt.close();
        callback.onDisconnected();
    }
}
