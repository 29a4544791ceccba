/*
 * Reads frames through FrameCodec on its own thread and queues each non-null frame in arrival
 * order, for a consumer that calls waitForFrame and then takeFrame. An IOException stores the
 * error and ends the thread, and stop clears running for the loop's next check.
 */
package de.vellenia.device;

import de.vellenia.frame.FrameCodec;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ReceiveThread implements Runnable
{
	 private FrameCodec reader;
	  private Thread thread;
	  private Vector frames = new Vector();
	  private boolean running;
	  private IOException error;

	  public ReceiveThread(InputStream in) {
	    this.reader = new FrameCodec(in);
	    this.running = true;
	    this.thread = new Thread(this, "Master receive");
	    this.thread.start();
	  }

	  public synchronized boolean waitForFrame(long timeoutMillis)
	    throws InterruptedException
	  {
	    // If frames are already queued, this returns true at once; a timeout of 0 waits until
	    // notified.
	    if (this.frames.isEmpty()) {
	      // after a read error, make the wait below fail at once
	      if (this.error != null) {
	        Thread.currentThread().interrupt();
	      }
	      wait(timeoutMillis);
	    }
	    return (!this.frames.isEmpty());
	  }

	  public synchronized byte[] takeFrame()
	  {
	    byte[] result = null;

	    if (!this.frames.isEmpty())
	    {
	      result = (byte[])this.frames.firstElement();
	      this.frames.removeElementAt(0);
	    }
	    return result;
	  }

	  public boolean isQueueEmpty()
	  {
	    return this.frames.isEmpty();
	  }

	  public void stop()
	  {
	    this.running = false;
	    this.thread.interrupt();
	  }

	  @Override
	  public void run()
	  {
	    while (this.running)
	    {
	      try
	      {
	          byte[] temp = this.reader.readFrame();

	        // readFrame returns null for a frame that is too short or has a bad checksum, and such
	        // frames are dropped.
	        if (temp != null)
	          synchronized (this) {
	            this.frames.addElement(temp);
	            notifyAll();
	          }
	      }
	      catch (IOException ex)
	      {
	        ex.printStackTrace();
	        this.error = ex;
	        return;
	      }
	    }
	  }
}
