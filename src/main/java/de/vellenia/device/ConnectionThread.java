/*
 * Keeps a Master attached to the connection named by its getName, on a background thread that the
 * constructor starts at once. The run loop opens the connection, passes its input and output
 * streams to Master.attachStreams, then calls Master.run repeatedly while connected. An
 * IOException closes the streams and lets the outer loop open a new connection, while any other
 * exception ends the thread. Callers share state only through the volatile flags: starting stays
 * true until the first attempt succeeds or fails, and isActive reports a live link that has not
 * been stopped.
 */
package de.vellenia.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class ConnectionThread implements Runnable
{
	  private volatile boolean starting;
	  private volatile boolean stopRequested;
	  private volatile boolean connected = false;
	  private Master protocol;
	  private Thread thread;
	  private String deviceName;

	  public ConnectionThread(Master protocol)
	  {
	    this.deviceName = protocol.getName();
	    this.protocol = protocol;
	    this.thread = new Thread(this, "GHT_MasterThread");
	    this.starting = true;
	    this.stopRequested = false;
	    this.thread.start();
	  }

	  public void setConnected(boolean connected)
	  {
	    this.connected = connected;
	  }

	  public boolean isActive()
	  {
	    return (this.connected) && (!this.stopRequested);
	  }

	  public void stop()
	  {
	    this.stopRequested = true;
	    this.connected = false;
	    this.thread.interrupt();
	    this.protocol = null;
	  }

	  public boolean isStarting()
	  {
	    return this.starting;
	  }

	  @Override
	  public void run() {
	    
	    InputStream in = null;
	    OutputStream out = null;
	    StreamConnection connection = null;
	    
	    // reconnect after I/O errors until stop() is called
	    while (!this.stopRequested)
	    {
	      try
	      {
	        this.connected = false;

	        // Mode 3 is Connector.READ_WRITE, and true asks the connection to throw on timeouts.
	        connection = (StreamConnection) Connector.open(this.deviceName, 3, true);
	        in = connection.openInputStream();
	        out = 	connection.openOutputStream();	      
	        this.protocol.attachStreams(in, out);
	        this.connected = true;
	        this.starting = false;

	        // setConnected(false) or stop() ends this loop once the current run call returns. The
	        // outer loop then opens a new connection unless stopRequested is set.
	        while (this.connected) {
	          this.protocol.run();
	        }
	      }
	      catch (IOException ex)
	      {
	        this.connected = false;
	        this.starting = false;
	
	        try
	        {
	          if (in != null) {
	            in.close();
	          }
	          if (out != null) {
	            out.close();
	          }
	          if (connection != null) {
	        	  connection.close();
	          }
	          ex.printStackTrace();
	        }
	        catch (IOException ex2)
	        {
	        }
	      }
	      catch (Exception ex)
	      {
	        ex.printStackTrace();
	        this.starting = false;
	        this.connected = false;
	        break;
	      }
	    }
	    try
	    {
	      if (connection != null) {
	    	  connection.close();
	      }
	      if (in != null) {
	        in.close();
	      }
	      if (out != null) {
	        out.close();
	      }
	    }
	    catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	  }

}
