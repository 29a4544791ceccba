/*
 * Writes queued packets to one OutputStream in FIFO order on its own thread, so enqueue never
 * waits for a write. The lock covers only taking a packet from the queue, not the write. An
 * IOException ends the thread and leaves later packets queued, and stop ends it through the
 * interrupt.
 */
package de.vellenia.device;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class SendThread implements Runnable
{
	private Thread thread;
	  private Vector queue = new Vector();
	  private OutputStream out;
	  private IOException error;

	  public SendThread(OutputStream out) {
	    this.out = out;
	    this.thread = new Thread(this, "Master send");
	    this.thread.start();
	  }

	  public void stop()
	  {
	    this.thread.interrupt();
	  }

	  public synchronized void enqueue(byte[] packet)
	  {
	    this.queue.addElement(packet);
	    notifyAll();
	  }

	  @Override
	  public void run()
	  {
	    while (true)
	      try
	      {
	        byte[] packet;
	        synchronized (this) {
	          while (this.queue.isEmpty())
	          {
	            wait();
	          }
	          packet = (byte[])this.queue.firstElement();
	          this.queue.removeElementAt(0);
	        }
	        this.out.write(packet);
	      }
	      catch (InterruptedException ex)
	      {
	        ex.printStackTrace();
	        return;
	      }
	      catch (IOException ex) {
	        this.error = ex;
	        return;
	      }
	}
}
