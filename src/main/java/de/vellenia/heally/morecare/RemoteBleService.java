/*
 * Bridges a Bluetooth LE connection to a local TCP client on the loopback interface, serving one
 * client at a time. An address and name arrive through the start intent or through messages to the
 * bound messenger; the service then runs a BleConnectionTask on its own thread and, from a pool
 * thread, opens a server socket, broadcasts a socket URI carrying the port, address and name, and
 * starts an accept thread. Bytes read from the client are queued to the BLE task, and data the
 * task reports through the callback is written back to the client. Both message paths that switch
 * address call disconnect first.
 */
package de.vellenia.heally.morecare;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class RemoteBleService extends Service {

    private BleConnectionTask bleTask;
    private Thread bleThread;

    /**
     * Preferred port; after binding it holds the port actually bound, so a later server first
     * tries that one.
     */
    private int port = 31977;
    private ServerSocketChannel serverChannel;
    /**
     * Shared between the accept thread, which assigns it, and the BLE callback, which writes to it
     * from another thread.
     */
    private SocketChannel clientChannel;
    /**
     * Also serves as the run flag of the accept loop: the loop continues only while this field
     * still refers to its own thread.
     */
    private Thread writeThread;
    private String address;
    private String name;

    private void startBleThread(String bleAddr, String bleName) {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // The task is kept in a field so the socket reader can queue data to it and disconnect can
        // ask it to stop.
        bleTask = new BleConnectionTask(bluetoothManager, this, bleAddr, bleCallback);
        bleThread = new Thread(bleTask);
        bleThread.setName("BLE runner");
        bleThread.start();
    }


    private void startSocketServer() {
        try {
            serverChannel = ServerSocketChannel.open();
            try {
                serverChannel.socket().setReuseAddress(true);
                // Backlog of one, on the loopback address only, so the socket is reachable only
                // from the same device.
                serverChannel.socket().bind(new InetSocketAddress("127.0.0.1", port), 1);
            } catch (IOException e) {
                /**
                 * If binding to preferred port fails, binding to any available port
                 */
                Log.w("RemoteBleService", String.format("Socket Bind failed for Port %d", port), e);
                serverChannel.close();
                serverChannel = ServerSocketChannel.open();
                // Port 0 lets the system choose a free port, e.g. when 31977 is still held; the
                // chosen number is read back just below.
                serverChannel.socket().bind(new InetSocketAddress("127.0.0.1", 0), 1);
            }
            port = serverChannel.socket().getLocalPort();

            InetSocketAddress ia = (InetSocketAddress)serverChannel.socket().getLocalSocketAddress();

            Log.v("RemoteBleService", String.format("Bind Socket to %s:%d", ia.getHostString(), port));

            final String content = new Uri.Builder().scheme("socket")
                    .encodedAuthority("127.0.0.1" + ":" + Integer.toString(port))
                    .appendPath(getPackageName())
                    .appendPath(RemoteBleService.class.getName())
                    .query(address)
                    .fragment(name).build()
                    .toString();
            Log.v("RemoteBleService", "Connect Heally to: " + content);

            final String action = "de.vellenia.healthlab.de.vellenia.healthlab.heally.heally.master.connectable";

            // The broadcast carries the URI plus the name and this service's package and class
            // names; a failure to send is only printed, and the server still starts.
            Intent intent = new Intent(action);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("master_address", content);
            intent.putExtra("master_name", name);
            intent.putExtra("de.vellenia.de.vellenia.healthlab.heally.heally.service.packagename", getPackageName());
            intent.putExtra("de.vellenia.de.vellenia.healthlab.heally.heally.service.classname", RemoteBleService.class.getName());
            try {
                sendBroadcast(intent);
            }catch (Exception e){
                e.printStackTrace();
            }
            writeThread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // One buffer is reused for every client and read, so each chunk handed
                            // to the BLE task is at most 20 bytes; a 45-byte burst arrives as at
                            // least three chunks, such as 20, 20 and 5.
                            ByteBuffer byteBuffer = ByteBuffer.allocate(20);

                            while (writeThread == Thread.currentThread()) {
                                Selector selector = null;
                                try {
                                    Log.d("RemoteBleService", "Remote BLE Accept..");
                                    // Blocks until a client connects; when disconnect closes the
                                    // server channel this call throws, the outer handler runs, and
                                    // the loop ends because writeThread no longer matches.
                                    clientChannel = serverChannel.accept();
                                    Log.d("RemoteBleService", "Remote BLE Accepted");
                                    // Restores the full 20-byte window before the first read from
                                    // a new client.
                                    byteBuffer.limit(20);
                                    try {
                                        // Java expects a selector here. using
                                        // clientChannel.read blocking would
                                        // not terminate when client
                                        // disconnects
                                        clientChannel.configureBlocking(false);
                                        selector = clientChannel.provider().openSelector();
                                        clientChannel.register(selector, SelectionKey.OP_READ);
                                        
                                        while(true){
                                            // Waits until the channel is readable or its peer
                                            // closes; a read on the non-blocking channel can still
                                            // return 0, which is skipped.
                                            selector.select();
                                            int len = clientChannel.read(byteBuffer);
                                            if (len > 0) {
                                                // After the read, position equals len; rewinding to
                                                // 0 with limit len copies exactly the received
                                                // bytes, and the window is then reset for the next
                                                // read.
                                                byteBuffer.position(0);
                                                byteBuffer.limit(len);
                                                byte[] data = new byte[len];
                                                byteBuffer.get(data);
                                                // Client bytes are passed to the BLE task in the
                                                // order they were read.
                                                bleTask.enqueue(true, data);
                                                byteBuffer.position(0);
                                                byteBuffer.limit(20);
                                            }

                                            // length == -1 indicates that client has
                                            // disconnected
                                            if (len < 0)
                                                break;
                                        }
                                        selector.close();
                                        clientChannel.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        try {
                                            selector.close();
                                            clientChannel.close();
                                        } catch (Throwable throwable) {
                                            Log.v("RemoteBleService", "WriteThread End ", throwable);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        try {
                                            selector.close();
                                            clientChannel.close();
                                            serverChannel.close();
                                        } catch (Throwable throwable) {
                                            Log.v("RemoteBleService", "WriteThread End ", throwable);
                                        }
                                    }
                                } catch (IOException anE) {
                                    // Reached when accept fails, as after disconnect closes the
                                    // channel; the channel is closed here if it is still open.
                                    try {
                                        if (serverChannel.isOpen())
                                            serverChannel.close();

                                    } catch (IOException e) {
                                        // Ignore exception.
                                    }
                                }
                            }
                            try {
                                // Once the loop ends the service stops itself; disconnect also
                                // calls stopSelf, so both paths end the started service.
                                stopSelf();
                            }catch (Throwable throwable) {
                                Log.v("RemoteBleService", "WriteThread StopSelf ", throwable);
                            }
                        }

                    }, "BT LE WRITE"
            );

            writeThread.start();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void startServerTask() {
        // Runs startSocketServer on the AsyncTask thread pool so that opening the socket, binding
        // and broadcasting happen off the caller's thread, which for the handler below is the main
        // thread.
        AsyncTask serverTask = new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String ...arg) {
                startSocketServer();
                return 1;
            }
        };
        serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[])null);
    }

    /*
    Disconnect from active ble connection
     */
    public void disconnect() {
        // Asks the BLE task to stop; its thread is not joined here.
        if (bleTask != null) {
            bleTask.setStopRequested(true);
        }

        Log.v("RemoteBleService", "Ble Disconnect");
        if (writeThread != null) {
            try {
                // writeThread is cleared before the interrupt and close so the accept loop sees a
                // mismatch when accept throws and exits instead of accepting again.
                Thread wakeThread = writeThread;
                writeThread = null;
                wakeThread.interrupt();
                serverChannel.close();
                // The port is free only once the thread's accept has returned, so that a server
                // started next can bind it again.
                wakeThread.join(1000);
            } catch (Throwable throwable) {throwable.printStackTrace();
            }
        }
        // stopSelf ends the started state of the service; callers that start a new connection call
        // startService again afterwards.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("RemoteBleService", "Bind");
        return messenger.getBinder();
    }

    /** Command to the service to display a message */
    static final int MSG_SAY_HELLO      = 1;
    /**
     * Codes handled by ServiceHandler; it also handles code 3, whose data carries a socket URI
     * under master_address.
     */
    static final int MSG_ADDRESS        = 2;
    static final int MSG_DISCONNECT     = 4;

    /**
     * Runs on the thread that created the service, so each message is processed one at a time and
     * connection switches do not overlap.
     */
    class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            final String TAG = "RemoteBleService";
            switch (msg.what) {
                case MSG_SAY_HELLO:
                    Log.d(TAG, "Hello!");
                    break;
                case MSG_ADDRESS:

                    Bundle bundle = msg.getData();
                    // An existing connection is torn down first, so a second address message
                    // replaces the current BLE task and socket server.
                    disconnect();
                    address = bundle.getString("de.vellenia.androidbleuart.extra.ADDRESS");
                    name    = bundle.getString("de.vellenia.androidbleuart.extra.NAME");

                    startBleThread(address, name);
                    startServerTask();

                    // Starting the service again after disconnect called stopSelf keeps it running
                    // once clients unbind.
                    Intent intent = new Intent(RemoteBleService.this, RemoteBleService.class);
                    startService(intent);
                    break;
                case MSG_DISCONNECT:
                    Log.d(TAG, "Disconnect MSG");
                    disconnect();

                    break;
                case 3:
                    final Uri uri = Uri.parse(msg.getData().getString("master_address"));
                    String newAddress = uri.getQuery();

                    // Reconnects only when the URI has a query and it differs from the current
                    // address; the same address, or a URI without a query, leaves the connection
                    // as is.
                    if (newAddress != null && !newAddress.equals(address)){
                        final String newName    = uri.getFragment();

                        disconnect();

                        address         = newAddress;
                        name            = newName;

                        startBleThread(newAddress, newName);
                        startServerTask();

                        intent = new Intent(RemoteBleService.this, RemoteBleService.class);
                        startService(intent);
                    }
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Target we publish for clients to send messages to ServiceHandler.
     */
    final Messenger messenger = new Messenger(new ServiceHandler());

    private BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int newState = intent.getIntExtra("de.vellenia.androidbleuart.extra.CONNECTED_STATE", -1);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    break;
            }
        }
    };

    private BroadcastReceiver writeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] bytes = intent.getByteArrayExtra("de.vellenia.androidbleuart.extra.DATA");
            if (bytes != null && clientChannel != null) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
                try {
                    clientChannel.write(byteBuffer);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Answers only pairing requests for the device this service connects to; requests for
            // other devices are left alone.
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device.getAddress().equals(address)) {
                String fmt = String.format("Pass recv for %s  %s", device.getAddress(), intent.getExtras().toString());
                Log.v("RemoteBleService", fmt);
                try {
                    String pin = "123456";

                    // The PIN string is encoded as UTF-8 bytes and set on the device, then pairing
                    // is confirmed; a failed setPin is logged but confirmation is still attempted.
                    boolean result = device.setPin(pin.getBytes("UTF-8"));
                    if (! result) {
                        Log.e("RemoteBleService", "Set Pin Failed");
                    }
                    result = device.setPairingConfirmation(true);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private BleCallback bleCallback = new BleCallback() {
        @Override
        public void onWriteSuccess() {

        }

        @Override
        public void onConnectionStateChanged(int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.v("RemoteBleService", "Bt is connected!");
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.v("RemoteBleService", "Bt Disconnected!");
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
            // Data from the BLE side is written to whichever client was last accepted; with no
            // client yet, it is dropped.
            if (clientChannel != null) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                try {
                    clientChannel.write(byteBuffer);
                } catch (IOException e1) {
                    Log.d("RemoteBleService", "Write error" + e1.getMessage());
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("RemoteBleService", "onCreate");

        // The pairing receiver lives for the whole service lifetime and is unregistered in
        // onDestroy.
        registerReceiver(this.pairingReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(this.pairingReceiver);
        // Teardown also runs disconnect, stopping the BLE task and the accept thread.
        disconnect();
        Log.v("RemoteBleService", "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String intentAddress = intent.getStringExtra("master_address");

        if (intentAddress != null) {
            final Uri uri = Uri.parse(intentAddress);

            String newAddress = uri.getQuery();
            String newName    = uri.getFragment();

            // Only the first address is taken; disconnect does not reset address, so once it is
            // set every later start with an address only logs, and switching uses message 2 or 3
            // instead.
            if (address == null) {

                address         = newAddress;
                name            = newName;
                Log.v("RemoteBleService", "START Connection " + intentAddress);

                startBleThread(newAddress, newName);
                startServerTask();

                Log.v("RemoteBleService", "Start Command for " + newName);
            }else {
                Log.v("RemoteBleService", "Already connected");
            }
        }

        // The service is not restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("RemoteBleService", "UnBind");
        return super.onUnbind(intent);

    }

}
