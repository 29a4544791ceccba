/*
 * Captures raw packets that begin with a '1' byte while recording is on, re-encodes them into
 * compact four-byte records, and uploads them in batches as JSON over HTTP. enqueue passes each
 * packet to the superclass and also puts it on a bounded queue. run starts the superclass loop on
 * its own thread, then drains that queue on the calling thread through packAndSend. packAndSend
 * gathers packed frames, turns them into a JSON array once enough pile up or the queue goes idle,
 * and hands the bytes to a small pool that runs UploadTask. Counters and decoded values live in
 * static fields shared by all instances.
 */
package de.vellenia.heally.json;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.vellenia.protocol.parse.PacketDispatcher;
import de.vellenia.protocol.parse.ValueDecoder;

public class OnlineFrameBuffer extends PacketDispatcher {

	/**
	 * Running number stamped on queued frames; it wraps from 65535 back to 0.
	 */
	private int sequence = 0;
	/**
	 * sendCount counts batches handed to the executor, okCount responses with status 200,
	 * errorCount other statuses and I/O failures.
	 */
	public static int sendCount;
	public static int okCount;
	public static int errorCount;
    /**
     * Low byte of a type 2 or 4 record with opcode 0x22, extra 0x65 and value bits 0xff00 equal to
     * 0xd100; for example, value 0xd107 sets it to 7.
     */
    public static int configCode;

	private String deviceId;
	private String authToken;
	private URL serverUrl;
	private SimpleDateFormat timeFormat;
	private JSONArray pendingJson = new JSONArray();
	private List<Frame> pendingFrames =  new ArrayList<Frame>();
	/**
	 * Holds at most 256 raw frames between enqueue and the packer; when it is full, enqueue drops
	 * the oldest.
	 */
	private ArrayBlockingQueue<Frame> frameQueue = new ArrayBlockingQueue<Frame>(256, false);
	private ThreadPoolExecutor sendExecutor;
	private boolean partnerMode;
	private boolean gzipEnabled;
	/**
	 * Numeric body of a 200 response with the largest absolute value so far; the constructor does
	 * not reset it.
	 */
	public static long maxTimeOffset;

	public static int lastValue = -700;


	/**
	 * Scratch area of 131072 bytes, allocated in run, where one frame is re-encoded; bufferPos is
	 * the write position and lastSendTime the time of the last batch.
	 */
	byte[] frameBuffer;
	int bufferPos;
	long lastSendTime;

	public OnlineFrameBuffer(String deviceId, String servicePath, String authToken, boolean gzip) throws MalformedURLException {
		partnerMode = servicePath.contains("examplepartner");
		gzipEnabled = gzip;
		serverUrl = new URL(servicePath);
		this.deviceId = deviceId;
		this.authToken = authToken;
		timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

		// These counters are static, so creating an instance resets the figures that any other
		// instance reports.
		OnlineFrameBuffer.sendCount = 0;
		OnlineFrameBuffer.errorCount = 0;
		OnlineFrameBuffer.okCount = 0;
		OnlineFrameBuffer.configCode = 0;
		OnlineFrameBuffer.dropCount = 0;
	}

	private class Frame {
		public byte[] data;
		public Date timestamp;
		public int sequenceNo;

		/**
		 * Copies the bytes, so later reuse of the shared frameBuffer leaves this frame unchanged.
		 */
		public Frame(byte[] src, int offset, int length, Date timestamp) {
			this.data = new byte[length];
			System.arraycopy(src, offset, this.data, 0, length);
			this.timestamp = timestamp;
			sequenceNo = 0;
		}

		/**
		 * Keeps the given array itself, without copying.
		 */
		public Frame(byte[] data, Date timestamp, int sequenceNo) {
			this.data = data;
			this.timestamp = timestamp;
			this.sequenceNo = sequenceNo;
		}

		/**
		 * Builds a new array with the old bytes followed by add; 4 and 8 bytes give 12.
		 */
		public void append(byte[] add) {
			byte[] newData = new byte[data.length + add.length];
			System.arraycopy(data, 0, newData, 0, data.length);
			System.arraycopy(add, 0, newData, data.length, add.length);
			data = newData;
		}
	}

	public static boolean recording = false;

	/**
	 * Stores the low 24 bits big-endian, so 0x123456 gives 0x12, 0x34, 0x56. pos is a local copy,
	 * so callers advance their own position by 3.
	 */
	private void writeMedium(int pos, byte[] buffer, int value) {
		buffer[pos++] = (byte) (value >> 16);
		buffer[pos++] = (byte) (value >> 8);
		buffer[pos++] = (byte) (value);
	}

	/**
	 * frame is null when the queue poll timed out, which still lets an idle queue flush what is
	 * pending; endFlag is true when no more frames wait.
	 */
	private void packAndSend(Frame frame, boolean endFlag) {
		if(frame != null) {
			int pos;
			ValueDecoder decoder = new ValueDecoder();

			// A frame is one header byte followed by four-byte groups, so a valid length is one
			// more than a multiple of 4, such as 9 for two groups.
			if(frame.data.length % 4 !=1) {
				Log.e("WebOnlineBuffer", "Online Frame Len invalid: " + Integer.toString(frame.data.length));
				return;
			}
			// Each pass reads the opcode at pos, moves past it, reads the next three bytes as an
			// unsigned value, and the loop step skips those three; for length 9, groups start at 1
			// and 5.
			for(pos = 1; pos < frame.data.length; pos += 3) {
				decoder.decode(frame.data[pos++], readUnsigned24(pos, frame.data));

				// Each output record is four bytes; types other than 1 to 5 write nothing.
				switch(decoder.type) {

					case 1:
						frameBuffer[bufferPos++] = decoder.opcode;
						writeMedium(bufferPos, frameBuffer, decoder.value);
						bufferPos += 3;
						break;
					// Type 3 emits two records with the same opcode, one for value and one for
					// address.
					case 3:
						frameBuffer[bufferPos++] = decoder.opcode;
						writeMedium(bufferPos, frameBuffer, decoder.value);
						bufferPos += 3;
						frameBuffer[bufferPos++] = decoder.opcode;
						writeMedium(bufferPos, frameBuffer, decoder.address);
						bufferPos += 3;
						break;
					case 2:
					case 4:
						// opcode 0x22 may carry the configuration code, opcode 0xe3 the last value
						if (decoder.opcode == 34) {
							if (decoder.extra == 0x65 && ((decoder.value & 0xff00) == 0xd100)) {

								configCode = (decoder.value & 0xff);

							}

						} else if(decoder.opcode == (byte) 0xe3){
							lastValue = decoder.value;
						}
						frameBuffer[bufferPos++] = decoder.opcode;
						writeMedium(bufferPos, frameBuffer, decoder.value);
						bufferPos += 3;
						break;
					// Type 5 keeps extra as the second byte and only the low 16 bits of value.
					case 5:
						frameBuffer[bufferPos++] = decoder.opcode;
						frameBuffer[bufferPos++] = (byte)decoder.extra;
						frameBuffer[bufferPos++] = (byte)(decoder.value >> 8);
						frameBuffer[bufferPos++] = (byte)(decoder.value);
						break;
				}
			}

			try {
				// Copies only the written part of the scratch buffer.
				Frame full = new Frame(frameBuffer, 0, bufferPos, frame.timestamp);

				// merge with the previous frame if both share the same timestamp
				if(!pendingFrames.isEmpty()) {
					Frame last = pendingFrames.get(pendingFrames.size() - 1);

					if(last.timestamp.equals(full.timestamp)) {
						last.append(full.data);
						full = null;
					}
				}
				if(full!= null) pendingFrames.add(full);
				bufferPos = 0;
			} catch(Exception e) {
				Log.wtf("WebOnlineBuffer", "Frame Packing Error", e);
			}
		}

		try {
			// A batch goes out when more than 256 frames are pending, or when the queue is empty,
			// something is pending and more than 300 ms have passed since the last send; one
			// pending frame with the last send 200 ms ago waits for a later call.
			if(pendingFrames.size() > 256 || (endFlag && pendingFrames.size() > 0 && (System.currentTimeMillis()-300)>lastSendTime)) {
				lastSendTime = System.currentTimeMillis();

				for(int i = 0; i < pendingFrames.size(); i++) {
					try {
						Frame f = pendingFrames.get(i);
						JSONObject json = new JSONObject();

						json.put("messageContent", Base64.encodeToString(f.data, Base64.NO_WRAP));
						json.put("sendTimeFromDevice", timeFormat.format(f.timestamp));
						json.put("device", deviceId);
						json.put("isNew", false);
						pendingJson.put(json);
					} catch(JSONException e) {
						Log.wtf("WebOnlineBuffer", "Json Error", e);
					}
				}

				// The frames are cleared before the upload runs, so a failed upload does not send
				// them again.
				pendingFrames.clear();

				byte[] sendPkt = pendingJson.toString().getBytes("UTF-8");

				Log.v("WebOnlineBuffer", "PKTw " + Integer.toString(sendPkt.length));

				pendingJson = new JSONArray();
				bufferPos = 0;
				sendCount++;

				// When both pool threads are busy and three tasks wait, BlockingRejectHandler
				// stalls this packer thread until a slot frees, and meanwhile enqueue may drop raw
				// frames.
				sendExecutor.execute(new UploadTask(sendPkt));
			}
		} catch(IOException e1) {
			e1.printStackTrace();
		}
	}

	public static int dropCount;

	@Override
	public boolean enqueue(byte[] rawPacket) {
		boolean ret;

		// Other packets, or any packet while recording is off, go only to the superclass.
		if(recording && rawPacket[0] == (byte)'1') {
			long now = System.currentTimeMillis();

			Frame copy = new Frame(rawPacket, new Date(now), sequence);

			sequence = (sequence+1) % 65536;

			// queue full: drop the oldest frame
			if(!frameQueue.offer(copy)) {
				// Removing the head makes room, so the new frame is kept at the cost of the oldest
				// one.
				frameQueue.poll();
				dropCount++;
				frameQueue.offer(copy);

				Log.v("WebOnlineBuffer", "Drop Online Frame");
			}

			// The result is true whatever the superclass returns.
			super.enqueue(rawPacket);

			ret = true;
		} else {
			ret = super.enqueue(rawPacket);
		}

		return ret;
	}

	@Override
	public void run() {
		// The superclass loop runs on a separate thread, leaving this one free for packing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				OnlineFrameBuffer.super.run();
			}
		},"Online OLD").start();

		while(frameQueue == null) {
			synchronized(this) {
				try {
					this.wait(100);
				} catch(InterruptedException e) {
					return;
				}
			}
		}

		frameBuffer = new byte[131072];
		bufferPos = 0;
		lastSendTime = System.currentTimeMillis();

		// With one core thread and a queue of 3, a second thread starts only once three uploads
		// wait; tasks beyond that go to BlockingRejectHandler.
		sendExecutor = new ThreadPoolExecutor(1, 2, 1000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(3, true), new BlockingRejectHandler());

		try {
			while(true) {
				
				// The 150 ms timeout returns null when idle, so packAndSend still gets a chance to
				// flush.
				Frame current = frameQueue.poll(150, TimeUnit.MILLISECONDS);

				packAndSend(current, frameQueue.isEmpty());
			}
		} catch(InterruptedException e) {
			// shutdown lets queued uploads finish but accepts no new ones.
			sendExecutor.shutdown();
		}
	}

	private class UploadTask implements Runnable {
		byte[] payload;

		public UploadTask(byte[] pkt) {
			payload = pkt;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			ByteArrayOutputStream infBuf = null;

			try {
				conn = (HttpURLConnection) serverUrl.openConnection();

				conn.setRequestProperty("Content-Type", "application/json");

				if(gzipEnabled) {
					infBuf = new ByteArrayOutputStream();

					// Compressing into memory first gives the exact length needed for
					// Content-Length and fixed-length streaming.
					GZIPOutputStream gzOut = new GZIPOutputStream(infBuf);

					gzOut.write(payload);
					gzOut.finish();

					conn.setRequestProperty("Content-Encoding", "gzip");
					conn.setRequestProperty("Content-Length", Integer.toString(infBuf.size()));

					Log.v("WebOnlineBuffer", "Frame " + payload.length + " GZip " + infBuf.size());
					conn.setFixedLengthStreamingMode(infBuf.size());
				} else {
					conn.setRequestProperty("Content-Length", Integer.toString(payload.length));
					conn.setFixedLengthStreamingMode(payload.length);
				}

				if(authToken != null) {
					conn.setRequestProperty("Authorization", authToken);
				}

				conn.setDoOutput(true);
				conn.setDoInput(true);

				OutputStream out = conn.getOutputStream();

				try {
					if(gzipEnabled) {
						infBuf.writeTo(out);
					} else {
						out.write(payload);
					}
				} finally {
					out.close();
				}


				int status = conn.getResponseCode();

				// For statuses of 400 and up, the body comes from the error stream.
				InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();

				// The outer instance's lock guards the counters, since up to two pool threads
				// update them.
				synchronized(OnlineFrameBuffer.this) {
					if(status != HttpURLConnection.HTTP_OK) {
						Log.w("WebOnlineBuffer", "HTTP return code " + Integer.toString(conn.getResponseCode()));
						OnlineFrameBuffer.errorCount++;
					} else {
						OnlineFrameBuffer.okCount++;
					}
				}

				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line = "";

				try {
					StringBuilder buf = new StringBuilder();

					while((line = reader.readLine()) != null) {
						buf.append(line);
					}

					line = buf.toString();

					// a successful response carries a time offset; keep the largest one
					if(status == HttpURLConnection.HTTP_OK && line.length() >= 1) {
						// For example, bodies 5, then -12, then 8 leave maxTimeOffset at -12.
						long lineVal = Long.parseLong(line);

						if(Math.abs(maxTimeOffset) < Math.abs(lineVal)) {
							maxTimeOffset = lineVal;
						}
					}
				} catch(NumberFormatException e) {
					// line holds the whole joined body here, so a reply that is not a number is
					// logged as text.
					Log.v("WebOnlineBuffer", line);
				} finally {
					reader.close();
				}
			} catch(IOException e) {
				synchronized(OnlineFrameBuffer.this) {
					OnlineFrameBuffer.errorCount++;
				}
				Log.e("WebOnlineBuffer", e.getMessage(),e);

				try {
					if(conn != null) {
						// getResponseCode returns -1 when the reply is not valid HTTP, and then no
						// message is fetched.
						int code = conn.getResponseCode();

						Log.d("WebOnlineBuffer", "Response Code: " + Integer.toString(code));

						if(code != -1) {
							Log.d("WebOnlineBuffer", "Response: " + conn.getResponseMessage());
						}
					}
				} catch(IOException e1) {
					Log.e("WebOnlineBuffer", "Error in IOException",e1);
				}
			} catch(Throwable e) {
				Log.wtf("WebOnlineBuffer", "HTTP Error",e);
			}
		}
	}

	// blocks the caller until the executor queue has room
	private class BlockingRejectHandler implements RejectedExecutionHandler {

		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			Log.v("WebOnlineBuffer","PKT wait");

			BlockingQueue<Runnable> queue = executor.getQueue();

			// After shutdown the task cannot be queued, so the rejection goes back to whoever
			// called execute.
			if(executor.isShutdown()) {
				throw new RejectedExecutionException("ThreadPoolExecutor has shutdown while attempting to offer a new task.");
			} else {
				try {
					// put waits for space in the executor queue. If interrupted, the task is not
					// queued and the interrupt stays set, so the packer ends as asked.
					queue.put(r);
				} catch(InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
