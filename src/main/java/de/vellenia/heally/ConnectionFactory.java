/*
 * Opens byte-stream connections described by URL strings and converts between Bluetooth device
 * addresses and such URLs. openConnection picks a transport from the URL scheme: a TCP socket, a
 * Bluetooth RFCOMM socket, or a BLE link run by a background task. It wraps each transport in an
 * anonymous StreamConnection whose stream and close methods delegate to it. For BLE, incoming data
 * reaches the reader through a pipe, while writes go straight to the connection task. The static
 * context must be set before any btle URL is opened.
 */
package de.vellenia.heally;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import de.vellenia.heally.morecare.BleCallback;
import de.vellenia.heally.morecare.BleConnectionTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.util.UUID;

import javax.microedition.io.StreamConnection;
import javax.net.SocketFactory;

/**
 * Factory to create connections to
 * bluetooth devices and the network.
 */
public class ConnectionFactory {

	/**
	 * Shared by all BLE connections; openConnection throws IOException for a btle URL while it is
	 * null.
	 */
	public static Context context;

	public static String urlFromDevice( final BluetoothDevice device ){
	    final String address = device.getAddress();
	    final String mac = address.substring( 0, 2 )+address.substring( 3, 5 )+address.substring( 6, 8 )+
	            address.substring( 9, 11 )+address.substring( 12, 14 )+address.substring( 15, 17 );

	    return "btle://"+ mac +":1";
	}
	
	/**
	 * Inverse of urlFromDevice: a URL host such as aabbccddeeff comes back as AA:BB:CC:DD:EE:FF.
	 */
	public static String macFromUrl( final String url ){
	    final Uri uri = Uri.parse( url );
	    final String mac = uri.getHost();

	    return formatMac( mac );
	}

	/**
	 * Needs at least 12 characters or substring throws; characters past the twelfth are ignored,
	 * and the result is upper-cased.
	 */
	public static String formatMac( String mac ){
    return (mac.substring( 0,2)+":"+mac.substring( 2, 4 )+":"+mac.substring( 4, 6 )+":"+
            mac.substring( 6, 8 )+":"+mac.substring( 8, 10 )+":"+mac.substring( 10, 12 )).toUpperCase();
	    
	}
	
  /**
   * Schemes are compared after lower-casing; any scheme other than socket, btspp or btle returns
   * null, and connect failures surface as IOException.
   */
  public static StreamConnection openConnection(String url) throws IOException {
    final Uri uri = Uri.parse(url);
    final String scheme = uri.getScheme();
    StreamConnection connection = null;
    
    if( scheme.toLowerCase().equals( "socket" )) {
    	final String ip = uri.getHost();
    	int port = uri.getPort();
    	
    	// Uri.getPort gives -1 when the URL names no port, so such a URL is rejected here.
    	if( port < 0 ){
    		throw new IOException( "Invalid Port" );
    	}
    	
    	// createSocket with a host and port connects at once, so an unreachable host throws here
    	// and no connection object is built.
    	Socket socket = SocketFactory.getDefault().createSocket( ip, port );
    	connection = new StreamConnection(){
        
        public OutputStream openOutputStream() throws IOException {
          OutputStream res = socket.getOutputStream();
          return res;
        }
        
        public InputStream openInputStream() throws IOException {
          return socket.getInputStream();
        }
        
        public void close() throws IOException {
          socket.shutdownInput();
          socket.shutdownOutput();
          socket.close();
        }
      };
    	
    } else if( scheme.toLowerCase().equals( "btspp" )) {
    	String rem = uri.getHost();

    	BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
    	BluetoothDevice dev = ba.getRemoteDevice( formatMac( rem ));
    	UUID uuid = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );
    	final BluetoothSocket btSocket = dev.createRfcommSocketToServiceRecord( uuid );
    	
    	// A running discovery scan slows connection setup, so it is cancelled before connect.
    	ba.cancelDiscovery();
      
      // Blocks until the connection is up or throws IOException, after closing the socket.
      try {
        btSocket.connect();
      } catch( IOException ex ){
        btSocket.close();
        throw ex;
      }
    	
      connection = new StreamConnection() {
        

        @Override
        public void close() throws IOException {
          btSocket.close();
        }
        
        @Override
        public OutputStream openOutputStream() throws IOException {
          return btSocket.getOutputStream();
        }
        
        @Override
        public InputStream openInputStream() throws IOException {
          return btSocket.getInputStream();
        }
      };
    } else if( scheme.toLowerCase().equals( "btle" )) {

    	if( context == null ){
    	    throw new IOException( "staticContext is NULL, please set first!" );
    	}
    	
      final String bleMac = formatMac( uri.getHost() );

      Log.i( ConnectionFactory.class.getName(), "Connect to "+ bleMac );

      final PipedOutputStream pipeOut = new PipedOutputStream();
      // 256-byte buffer. When it is full, pipeOut.write in the callback blocks until the reader
      // drains it. Connected at once, so bytes that arrive before the reader asks are kept.
      final PipedInputStream pipeIn = new PipedInputStream(pipeOut, 256);
            
      // Incoming data reaches the reader only through the pipe; connect events are logged and
      // disconnect events change nothing, so the pipe stays open until close.
      BleCallback cb = new BleCallback()
      {
        
        @Override
        public void onDisconnected() {
        }

        @Override
        public void onConnected( int val ) {
          // connected
          Log.i( "ConnectorImpl", "Connected "+val );
        }
        
        @Override
        public void onDataReceived( byte[] data ) {
          try {
            pipeOut.write( data, 0, data.length );
            // wakes the reader, which otherwise polls the pipe once a second
            pipeOut.flush();
          } catch( IOException e ){
            // Once close has closed the pipe, writes here throw, and the received data is dropped
            // after the trace is printed.
            e.printStackTrace();
          }
        }
      };

      OutputStream out;

      final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService( Context.BLUETOOTH_SERVICE );
      final BleConnectionTask connectionTask = new BleConnectionTask( bluetoothManager, context, bleMac, cb );
      // Each write becomes one send call on the connection task with its own byte array and false
      // as the first argument.
      out = new OutputStream() {

        @Override
        public void write( int bte ) throws IOException {
          final byte[] payload = new byte[1];
          payload[0] = (byte)bte;
          try {
            // On interruption the caller gets an InterruptedIOException and keeps its interrupt.
            connectionTask.send( false, payload );
          } catch( InterruptedException e ){
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
          }
        }

        @Override
        public void write( byte[] buffer ) throws IOException {
          try {
            connectionTask.send( false, buffer );
          } catch( InterruptedException e ){
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
          }
        }

        @Override
        public void write( byte[] buffer, int offset, int count ) throws IOException {
          // Copies the slice because send takes a whole array, e.g. offset 2 and count 3 send
          // buffer[2..4]; a count of 0 or less sends nothing, and a range past the array makes
          // arraycopy throw.
          if( count > 0 ){
            final byte[] dest = new byte[count];
            System.arraycopy( buffer, offset, dest, 0, dest.length );
            try {
              connectionTask.send( false, dest );
            } catch( InterruptedException e ){
              Thread.currentThread().interrupt();
              throw new InterruptedIOException();
            }
          }
        }
      };

      // The task starts only after both streams exist, and openConnection returns without waiting
      // for onConnected.
      new Thread( connectionTask ).start();

      connection = new StreamConnection() {

        public OutputStream openOutputStream() {
          return out;
        }

        // Closing the writer end first lets a blocked read return end of stream; the connection
        // task is told to disconnect last.
        public void close() throws IOException {
          pipeOut.close();
          pipeIn.close();
          connectionTask.disconnect( true );
        }

        public InputStream openInputStream() throws IOException {
          return pipeIn;
        }
      };
      
    }

    return connection;

  }
}
