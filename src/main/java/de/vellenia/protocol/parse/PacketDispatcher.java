/*
 * Hands queued packets to listeners on its own thread, which the constructor starts. enqueue adds
 * packets under the object's lock and wakes run, which takes them in arrival order. dispatch
 * splits each packet into 4-byte records and calls the listener registered for each record's
 * opcode.
 */
package de.vellenia.protocol.parse;

import java.util.Vector;

public class PacketDispatcher implements Runnable {
	private Thread thread;
	private Vector queue = new Vector();
	private boolean stopped = false;
	private ValueListener[] handlers = new ValueListener[256];

	public PacketDispatcher() {
		thread = new Thread(this, "online Thread");
		thread.start();
	}

	static protected int readUnsigned24( int offs, byte[] data ){
        return ((data[offs++] & 0xff) << 16) +
	               ((data[offs++] & 0xff) <<  8) +
	               ( data[offs++] & 0xff);
	    }

	public void stop() {
		thread.interrupt();
	}

	public void register(byte opcode, ValueListener l) {
		int v = opcode & 0xff;
		handlers[v] = l;
	}

	public boolean enqueue(byte[] data) {
		boolean res = false;

		// Only arrays whose first byte is the character '1' are queued; others return false, and
		// an empty array throws.
		if (data[0] == '1') {
			synchronized (this) {
				queue.addElement(data);
				notifyAll();
				res = true;
			}
		}

		return res;
	}

	public void dispatch(byte[] data) {
		// Records start at index 1: one opcode byte, then three value bytes, most significant
		// first. A 9-byte packet gives records at 1 and 5; fewer than 4 trailing bytes are
		// ignored.
		for (int ind = 1; ind <= data.length - 4; ) {
			int bits = data[ind++];
			ValueListener l = handlers[bits & 0xff];

			if (l != null) {
				int value = readUnsigned24(ind, data);
				l.handle((byte) bits, value);
			}
			ind += 3;
		}
	}

	public void run() {
		byte[] msg;

		try {
			while (!stopped) {
				msg = null;
				synchronized (this) {
					if (queue.isEmpty()) {
						wait();
					}

					if (!queue.isEmpty()) {
						msg = (byte[]) queue.firstElement();
						queue.removeElementAt(0);
					}
				}

				if (msg != null) {
					dispatch(msg);
				}
			}
		} catch (InterruptedException e) {
			stopped = true;
		}
	}

}
