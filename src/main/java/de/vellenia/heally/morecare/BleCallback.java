package de.vellenia.heally.morecare;

/**
 * Events of a BleConnectionTask. Every method does nothing unless overridden.
 */
public abstract class BleCallback {

    /**
     * The UART link is ready: services found and TX notifications enabled.
     */
    public void onConnected(int status) {
    }

    /**
     * The task has ended and its GATT is closed.
     */
    public void onDisconnected() {
    }

    /**
     * Bytes notified by the device on its TX characteristic.
     */
    public void onDataReceived(byte[] data) {
    }

    /**
     * One part written to the RX characteristic.
     */
    public void onWriteSuccess() {
    }

    /**
     * Every GATT connection state change, as BluetoothProfile.STATE_*.
     */
    public void onConnectionStateChanged(int newState) {
    }
}
