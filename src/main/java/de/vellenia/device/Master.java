/*
 * Drives one master device connection, where send and receive threads, a session thread and a
 * keep-alive timer share one DeviceModel. run, executed on the session's thread, takes each
 * received frame and offers it first to the state's buffer, then to the current PacketFilter
 * listener, and last to processMessage, which updates the state from descriptor and status frames.
 * Request objects install themselves as the single listener while they wait, so a newer request
 * replaces an older one. connect waits for a usable status, loads descriptors through
 * requestDescriptors and only then starts keep-alive frames.
 */
package de.vellenia.device;

import de.vellenia.frame.FrameCodec;
import de.vellenia.protocol.callback.Controllable;
import de.vellenia.protocol.callback.Message2;
import de.vellenia.protocol.callback.PacketFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is the abstraction of a Master Device or its logical state.
 * A Master Device is identified by a name.
 */
public class Master implements Controllable, Runnable {
	private SendThread writer;
	private ReceiveThread reader;
	private Timer timer;
	private String name;
	private PacketFilter listener;
	private DeviceModel state;
	private ConnectionThread session;
	private TimerTask keepAliveTask;

	/**
	 * Creates an instance of the device with empty device state.
	 * 
	 * @param name
	 *            the name of the new instance
	 */
	public Master(String name) {
		this.name = name;
		listener = null;
		state = new DeviceModel();
		// The session's thread may reach run before the session is stored here, so run first
		// takes this lock, which is held until then.
		synchronized (this) {
			session = new ConnectionThread(this);
		}

		// Run, through a task of its own, by the timer that connect creates, first after 2000 ms
		// and then every 2000 ms, so keep-alive frames start only once descriptors are loaded.
		keepAliveTask = new TimerTask() {
			@Override
			public void run() {
				sendCommand((byte) 60);
			}
		};
	}

	/**
	 * Transformes a byte to an unsigned int.
	 * 
	 * @param b
	 *            Byte to transformate
	 * @return number representing the given value
	 */
	static int unsignedByte(byte b) {
		// Example: byte -1 gives 255, and byte 127 stays 127.
		return b & 0xFF;
	}

	/**
	 * Returns true only for frame types -68, -32 and 113; status frames of type -36 or 60 update
	 * the state but still return false. In type 113 the three table checks are independent tests
	 * of result[2].
	 */
	private boolean processMessage(byte[] result) {
		boolean processed = false;

		if (result == null)
			return false;

		try {
			switch (result[0]) {
			case -36:
			case 60:
				state.read(new ByteArrayInputStream(result, 1, result.length - 1));
				break;
			case -68:
				processed = true;
				break;
			case -32:
				state.setSerialNumber(result);
				processed = true;
				break;
			case 113:
				// result[2] selects the kind of descriptor table
				if (result[2] == 0x10) {
					// Drops the type byte, so parseTable sees the frame from its second byte on,
					// whereas parseFrame below gets the whole frame.
					byte[] tableData = new byte[result.length - 1];
					System.arraycopy(result, 1, tableData, 0, tableData.length);
					state.parseTable(tableData, (byte) 0);
				}
				if (result[2] == 0x28) {
					state.parseFrame(result);
				}
				if (result[2] == 0x04) {
					state.parseRecord(new ByteArrayInputStream(result, 1, result.length - 1), (byte) 0);
				}
				processed = true;
				break;
			default:
				break;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return processed;
	}

	/**
	 * Handle frame requests for binary flow
	 */
	protected int sendPacket(Packet p) {
		// Runs one block transfer on a new packet that shares p's header array; the command is
		// replaced by 115 for format 0 or 44 otherwise. The final mode is copied back to p, and
		// only on mode 1 is the payload appended to p and its length returned; otherwise the
		// result is 0.
		Packet p2 = new Packet();
		int transmitted = 0;

		p2.command = p.command;
		p2.header = p.header;

		if (p.format == 0)
			p2.command = 115;
		else
			p2.command = 44;

		BlockTransfer t = new BlockTransfer(this, p2);
		t.execute();

		p.state.setMode(p2.state.getMode());
		if (p2.state.getMode() == 1) {
			p.appendPayload(p2.payload);
			transmitted = p2.payload.length;
		}

		return transmitted;
	}

	/**
	 * Release all resources referenced by this class and attached threads.
	 */
	public void shutdown() {
		// Stops the keep-alive timer first so no further frames are queued while the session and
		// the I/O threads are being stopped.
		if (timer != null)
			timer.cancel();
		state.flushBuffer();
		state.setBuffer(null);
		listener = null;

		if (session != null)
			session.stop();

		if (writer != null)
			writer.stop();

		if (reader != null)
			reader.stop();
	}

	public void sendCommand(byte c) {
		sendFrame(c, null);
	}

	protected void sendQuery(byte s, byte channel) {
		sendFrame((byte) 113, new byte[] { (byte) 0xFF, s, channel });
	}

	/**
	 * Encodes the command and optional body through FrameCodec into a buffer whose size is only a
	 * starting capacity, then queues the bytes on the writer that attachStreams creates.
	 */
	public void sendFrame(byte c, byte[] b) {
		ByteArrayOutputStream s2 = null;
		FrameCodec code = null;
		int len = 5;

		if (b != null) {
			len += b.length;
		}
		s2 = new ByteArrayOutputStream(len);
		code = new FrameCodec(s2);

		try {
			code.writeFrame(c, b);
			sendBytes(s2.toByteArray());
			s2.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Waits on this object's monitor in slices of timeout/10 until the session is active. It gives
	 * up after the timeout only while the session is not starting, so a starting session can hold
	 * it longer, and a timeout under 10 ms gives wait(0), which blocks until notified.
	 */
	public synchronized void waitUntilReady(long timeout) throws InterruptedException {
		long starttime = System.currentTimeMillis();
		while (!session.isActive()) {
			wait(timeout / 10);
			if (!session.isStarting() && (starttime + timeout) < System.currentTimeMillis())
				break;
		}
	}

	public void setListener(PacketFilter l) {
		listener = l;
	}

	/**
	 * Stops any existing I/O threads before replacing them, so two readers never take frames from
	 * the same master at once.
	 */
	public void attachStreams(InputStream in, OutputStream out) {
		if (writer != null)
			writer.stop();
		if (reader != null)
			reader.stop();

		writer = new SendThread(out);
		reader = new ReceiveThread(in);
	}

	/*
	 * Interface Controllable
	 */

	@Override
	public boolean setEnabled(boolean state) {
		// Enabling while measurement is off first sends a soft reset and waits up to 2000 ms for
		// idle; the option command is sent in every case.
		boolean result;
		if (state == true && this.state.deviceInfo.isMeasurementEnabled() == false) {
			softReset();
			// wait for completion
			waitForIdle(2000);
		}
		result = CommandFactory.createSetOption(this, state).isAcknowledged();
		return result;
	}

	public boolean sendBytes(byte[] b) {
		writer.enqueue(b);
		return true;
	}

	public DeviceModel getState() {
		return state;
	}

	/**
	 * Splits the packet's range into chunks of 4096 bytes for width 0 or 24 bytes otherwise,
	 * rewriting the header before each sendPacket. For example, a total of 10000 at width 0 gives
	 * 4096, 4096 and 1808. The loop stops after a chunk that ends in mode 5, 8 or 6, or when
	 * nothing remains.
	 */
	protected void transferPacket(Packet p) {
		boolean repeat;
		int size, transfer;
		long total;
		long pos;

		total = p.getTotalLength();
		pos = p.getStartAddress();
		size = (p.width == 0) ? 0x1000 : 24;

		do {
			repeat = false;

			if (size > total) {
				size = (int) total;
			}

			p.writeAddresses((int) pos, size);
			transfer = sendPacket(p);
			total -= transfer;
			pos += transfer;
			repeat = (total > 0);

			// stop on a final transfer state
			if (p.state.getMode() == 5 || p.state.getMode() == 8
					|| p.state.getMode() == 6 || total <= 0) {
				repeat = false;
			}

		} while (repeat == true);
	}

	/**
	 * Pings repeatedly until one returns a response or the time runs out; a refusal reply counts
	 * as none. Each ping waits up to 1000 ms, so the call can overrun timeoutvalue by that much.
	 */
	protected boolean waitForResponse(long timeoutvalue) {
		long starttime = System.currentTimeMillis();
		byte[] rec = null;

		while ((starttime + timeoutvalue) > System.currentTimeMillis()) {
			rec = CommandFactory.createPing(this).getResponse();
			if (rec != null) {
				return true;
			}
		}
		return false;
	}

	public int getStatus() {
		return unsignedByte(state.deviceInfo.status);
	}

	public boolean waitForIdle(long maxWaitTime) {
		long timeE = System.currentTimeMillis();
		// One poll runs before isBusy is first checked, so even an idle device costs one
		// awaitResponse.
		pollResponse();
		// Loops while isBusy reports true. Each poll may block up to 10 s, so the return can
		// come that long after maxWaitTime.
		while (state.isBusy()) {
			pollResponse();
			if (timeE + maxWaitTime < System.currentTimeMillis()) {
				return false;
			}

		}
		return true;
	}

	/**
	 * Example: baseIndex 2, lastIndex 3, recordSize 16 and block 1 give start (2 + 1 * 4) * 16 =
	 * 96 and length 16 * 4 = 64. Records are parsed only on mode 1, but the payload is returned
	 * either way and may be null.
	 */
	protected byte[] requestBlock(byte block) {
		Packet p = new Packet();
		p.configure((byte) 0, (byte) -128,
				(state.info.baseIndex + unsignedByte(block) * (unsignedByte(state.info.lastIndex) + 1)) * state.info.recordSize,
				state.info.recordSize * (unsignedByte(state.info.lastIndex) + 1), (byte) 0);
		transferPacket(p);
		if (p.state.getMode() == 1) {
			state.parseRecords(p.payload, block);
		}
		return p.payload;
	}

	public String getName() {
		return name;
	}

	protected boolean awaitResponse() {
		return waitForResponse(10000);
	}

	/**
	 * Sends the first queries, then for up to 5000 ms re-queries only the missing header, info or
	 * config, draining frames into processMessage on this thread. It returns true only once all
	 * three are present, after the string and block 0 requests. Slave blocks are requested in at
	 * most five passes over indices 1 to 28, and the passes stop early when one requests nothing.
	 */
	protected boolean requestDescriptors() throws InterruptedException {
		long starttime;
		int channel;
		int c = 0;
		boolean result = false;
		state.setStatusText("Requesting master descriptors..");
		if (awaitResponse()) {
			sendCommand((byte) -32);
			sendCommand((byte) -68);
			sendQuery((byte) 16, (byte) 0);
			sendQuery((byte) 40, (byte) 0);
			sendQuery((byte) 40, (byte) 1);
			sendQuery((byte) 81, (byte) 0);

			if (awaitResponse()) {

				starttime = System.currentTimeMillis();
				while (((starttime + 5000) > System.currentTimeMillis()) && (state.headers[0] == null
						|| state.info == null || state.config == null)) {

					if (state.headers[0] == null) {
						sendQuery((byte) 16, (byte) 0);
					}
					if (state.info == null) {
						sendQuery((byte) 40, (byte) 0);
					}
					if (state.config == null) {
						sendQuery((byte) 40, (byte) 1);
					}

					reader.waitForFrame(500);
					while (reader.isQueueEmpty() == false) {
						processMessage(reader.takeFrame());
					}
				}

				if (!(state.headers[0] == null || state.info == null || state.config == null)) {

					// Queries string indices 0 to numStrings - 2, one at a time, draining replies
					// after each.
					for (int i = 0; i < state.headers[0].numStrings - 1; i++) {
						sendQuery((byte) 4, (byte) i);
						reader.waitForFrame(500);
						while (reader.isQueueEmpty() == false) {
							processMessage(reader.takeFrame());
						}
					}
					requestBlock((byte) 0);
					state.setStatusText("Requesting slave descriptors..");
					c = 6;
					do {
						c = c - 1;
						channel = 0;
						for (int index = 1; index <= 0x1C; index++) {
							if (state.isFlagSet((byte) index) && state.headers[index] == null) {
								requestBlock((byte) index);
								channel = channel + 1;
							}
						}

					} while (c > 0 && channel > 0);

					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Returns false unless the session is active. Each pass resets the status to -1, which reads
	 * as 255 through getStatus, so the loop repeats until a status frame sets a value below 170. A
	 * pass fails the connect only when six pings of up to 10 s each get no reply and the status is
	 * still unchanged.
	 */
	public boolean connect() {
		if (session.isActive()) {
			state.deviceInfo.status = -1;

			sendCommand((byte) 0);
			sendCommand((byte) 0);

			state.setStatusText("Waiting for valid Master state...");
			do {
				state.deviceInfo.status = -1;
				if (!(waitForResponse(10000) || waitForResponse(10000) || waitForResponse(10000) || waitForResponse(10000)
						|| waitForResponse(10000) || waitForResponse(10000) || state.deviceInfo.status != -1))
					return false;
			} while (getStatus() >= 170);

			byte[] bb = new byte[] { 0x04, 0x00 };
			sendFrame((byte) 68, bb);

			sendCommand((byte) 0);
			sendFrame((byte) 68, bb);
			try {
				if (!requestDescriptors())
					return false;
				state.setStatusText("Waiting for Master to respond...");
				if (!awaitResponse())
					return false;
			} catch (InterruptedException e1) {
				return false;
			}

			// Cancels the timer of an earlier connect so only one keep-alive schedule runs.
			if (timer != null)
				timer.cancel();
			timer = new Timer();
			// A TimerTask can be scheduled only once, so each connect schedules a new one.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					keepAliveTask.run();
				}
			}, 2000, 2000);
			
			return true;
		}
		return false;
	}

	public boolean pollResponse() {
		awaitResponse();
		// Waits until a new response arrives, until timeout occurs.
		return true;
	}

	/**
	 * Acknowledged only when the set-mode reply carries the acknowledge byte that RequestTask
	 * checks.
	 */
	public boolean softReset() {
		boolean result;
		result = CommandFactory.createSetMode(this, false).isAcknowledged();
		return result;
	}

	@Override
	public boolean reset() {
		return CommandFactory.createReset(this).isAcknowledged();
	}

	public boolean flushChannel() {
		CommandFactory.createSetDefault(this).isAcknowledged();
		waitForIdle(3000);
		return true;
	}

	/**
	 * Payload is day, month 1 to 12, year as offset from 2000, hour, minute and second from the
	 * local calendar, then two zero bytes.
	 */
	@Override
	public boolean synchronizeClock() {
		RequestTask current = new RequestTask(this, new Message2() {
			@Override
			public byte getType() {
				return 42;
			}

			@Override
			public byte[] getPayload() {
				byte[] payload = new byte[8];
				Calendar cal = Calendar.getInstance();
				payload[0] = (byte) cal.get(Calendar.DAY_OF_MONTH);
				payload[1] = (byte) (cal.get(Calendar.MONTH) + 1);
				payload[2] = (byte) (cal.get(Calendar.YEAR) - 2000);
				payload[3] = (byte) cal.get(Calendar.HOUR_OF_DAY);
				payload[4] = (byte) cal.get(Calendar.MINUTE);
				payload[5] = (byte) cal.get(Calendar.SECOND);
				payload[6] = 0x00;
				payload[7] = 0x00;
				return payload;
			}
		});
		return current.isAcknowledged();
	}

	/**
	 * Takes the constructor's lock first, sleeps in 5 s steps while the session is starting, then
	 * polls frames each second. A frame kept by state.buffer goes nowhere else, and a frame the
	 * listener accepts skips processMessage.
	 */
	@Override
	public void run() {
		byte[] response;
		synchronized (this) {
			// the constructor has stored the session once this lock is free
		}
		try {
			while (session.isStarting())
				Thread.sleep(5000);

			while (session.isActive()) {
				reader.waitForFrame(1000);

				if ((response = reader.takeFrame()) != null) {
					if (!state.buffer.enqueue(response)) {
						if (listener != null) {
							if (listener.accept(response)) {
								response = null;
							}
						}

						if (response != null)
							processMessage(response);
					}
				}
			}
		} catch (InterruptedException e) {
			// Interruption marks the session disconnected and leaves the receive loop.
			session.setConnected(false);
		}
	}
}
