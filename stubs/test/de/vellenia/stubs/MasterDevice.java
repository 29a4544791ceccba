package de.vellenia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Heally master device: it keeps the master's state (serial number, state record,
 * descriptor tables, strings, slave blocks, clock) and answers the app's frames from that state.
 * While measurement is on it sends '1' frames with the values it has been given. It speaks over
 * any InputStream/OutputStream pair; listenTcp() offers it on 127.0.0.1 for socket:// addresses
 * and BleUartPeripheral offers it as a BLE UART device.
 */
public class MasterDevice {

    /** One descriptor section: section 0 is the master, section i the slave i. */
    public static class Section {
        public final List<byte[]> channels = new ArrayList<byte[]>();
        public final List<String> strings = new ArrayList<String>();
        public int deviceClass;

        /** Adds a 20-byte channel descriptor. */
        public Section channel(int kind, int variant, int group, int index, int dataType,
                float scale, float offset, String label) {
            byte[] d = new byte[20];
            d[0] = (byte) kind;
            d[1] = (byte) variant;
            d[2] = (byte) group;
            d[3] = (byte) index;
            d[5] = (byte) dataType;
            putInt(d, 6, Float.floatToIntBits(scale), 4);
            putInt(d, 10, Float.floatToIntBits(offset), 4);
            byte[] text = label.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(text, 0, d, 14, Math.min(5, text.length));
            channels.add(d);
            return this;
        }

        /** The table record: a 20-byte header (its length, 16, ...) and the channel descriptors. */
        public byte[] table() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int length = 20 + 20 * channels.size();
            out.write(length);
            out.write(16);
            out.write(1);                  // version minor
            out.write(2);                  // revision
            out.write(deviceClass);        // flags A
            out.write(0);                  // flags B
            out.write(0);
            out.write(0);
            out.write(64);                 // timeout, 16 bit
            out.write(0);
            out.write(channels.size());    // channel count
            out.write(50);                 // sample rate
            out.write(1);                  // gain
            out.write(0);                  // offset
            out.write(0);                  // range low
            out.write(255);                // range high
            out.write(strings.size());     // unit: the number of strings
            out.write(channels.size());    // count
            out.write(0);                  // mode
            out.write(0);                  // checksum
            for (byte[] d : channels) {
                out.write(d, 0, d.length);
            }
            return out.toByteArray();
        }
    }

    public volatile String serial = "HM042017";
    public volatile String model = "Heally Master";
    public volatile int status = 150;
    public volatile int batteryLevel = 200;
    /** Hundredths of a volt. */
    public volatile int batteryVoltage = 412;
    public volatile int options;
    public volatile int mode;
    /** The master's clock runs this many ms ahead of this machine's. */
    public volatile long clockOffset;

    /** Memory layout of the block reads. */
    public int baseIndex = 2;
    public int recordSize = 64;
    public int lastIndex = 7;

    public final Map<Integer, Section> sections = new LinkedHashMap<Integer, Section>();
    private final Map<Integer, Integer> values = new LinkedHashMap<Integer, Integer>();

    private final List<String> received = new ArrayList<String>();
    private volatile OutputStream out;
    private volatile boolean closed;
    private ServerSocket server;
    private int sentFrames;

    public MasterDevice() {
        Section master = new Section();
        master.channel('L', 0, 1, 0, 1, 0.1f, 1f, "SPO2")
              .channel('M', 0, 1, 1, 1, 0.1f, 1f, "HR")
              .channel('7', 0, 2, 2, 1, 1f, 1f, "STEPS")
              .channel(34, 0, 3, 3, 1, 1f, 1f, "RATE")
              .channel('i', 0, 4, 4, 1, 1f, 50f, "PWIR");
        master.strings.addAll(Arrays.asList("Heally", "vellenia", "HW 2.1", "FW 1.7", "MoreCare",
                "SpO2", "Puls", "Schritte", "DEV-4711", "Master"));
        sections.put(0, master);

        Section slave = new Section();
        slave.deviceClass = 5;
        slave.channel('a', 0, 5, 0, 2, 0.5f, 25f, "ACCX")
             .channel('b', 0, 5, 1, 2, 0.5f, 25f, "ACCY");
        slave.strings.addAll(Arrays.asList("Sensor", "ACC-1"));
        sections.put(1, slave);

        Thread ticker = new Thread(this::measure, "Master stand-in measurement");
        ticker.setDaemon(true);
        ticker.start();
    }

    /** Sets the value sent for this opcode in each measurement frame. */
    public void setValue(int opcode, int value) {
        synchronized (values) {
            values.put(opcode & 0xFF, value & 0xFFFFFF);
        }
    }

    public boolean isMeasuring() {
        return (options & 4) != 0;
    }

    /** The master's clock in ms. */
    public long clock() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** The codes of the frames received so far, with their bodies, as "code:b1,b2,...". */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    /** Answers the frames read from in on out, on a thread of its own, until in ends. */
    public void serve(final InputStream in, OutputStream out) {
        this.out = out;
        Thread t = new Thread(() -> {
            try {
                while (!closed) {
                    byte[] frame = readFrame(in);
                    if (frame == null) {
                        break;
                    }
                    answer(frame, out);
                }
            } catch (IOException e) {
                // the link has gone
            }
        }, "Master stand-in link");
        t.setDaemon(true);
        t.start();
    }

    /** Accepts connections on 127.0.0.1 and serves each; returns the port. */
    public int listenTcp() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (!closed) {
                    Socket s = server.accept();
                    serve(s.getInputStream(), s.getOutputStream());
                }
            } catch (IOException e) {
                // closed
            }
        }, "Master stand-in listener");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void close() throws IOException {
        closed = true;
        if (server != null) {
            server.close();
        }
    }

    /** Reads one frame: 'B', length, code, body, XOR, 'F'. Returns code and body, or null at the end. */
    static byte[] readFrame(InputStream in) throws IOException {
        while (true) {
            int b;
            do {
                b = in.read();
                if (b < 0) {
                    return null;
                }
            } while (b != 'B');
            int n = in.read();
            if (n < 1) {
                return null;
            }
            byte[] frame = new byte[n];
            int check = 'B' ^ n;
            for (int i = 0; i < n; i++) {
                int c = in.read();
                if (c < 0) {
                    return null;
                }
                frame[i] = (byte) c;
                check ^= c;
            }
            int sum = in.read();
            int end = in.read();
            if (sum == (check & 0xFF) && end == 'F') {
                return frame;
            }
        }
    }

    void send(OutputStream o, int code, byte[] body) throws IOException {
        if (o == null) {
            return;
        }
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write('B');
        f.write(body.length + 1);
        f.write(code);
        f.write(body, 0, body.length);
        byte check = 0;
        for (byte b : f.toByteArray()) {
            check ^= b;
        }
        f.write(check);
        f.write('F');
        synchronized (o) {
            o.write(f.toByteArray());
            o.flush();
        }
    }

    private void answer(byte[] frame, OutputStream o) throws IOException {
        int code = frame[0];
        byte[] body = Arrays.copyOfRange(frame, 1, frame.length);
        StringBuilder log = new StringBuilder().append(code).append(':');
        for (int i = 0; i < body.length; i++) {
            log.append(i > 0 ? "," : "").append(body[i]);
        }
        synchronized (received) {
            received.add(log.toString());
        }

        switch (code) {
        case 60:
            send(o, 60, stateRecord());
            break;
        case -32:
            byte[] s = new byte[10];
            System.arraycopy(fixed(serial, 8), 0, s, 2, 8);
            send(o, -32, s);
            break;
        case 113:
            query(o, body[1], body[2] & 0xFF);
            break;
        case 115:
            blockRead(o, getInt(body, 1), getInt(body, 5));
            break;
        case 68:
            if (body[0] == 4) {
                options = body[1] == 2 ? options | 4 : options & ~4;
            } else if (body[0] == 2) {
                mode = body[1];
            } else if (body[0] == 0) {
                options &= ~4;
                mode = 0;
            }
            send(o, 4, new byte[] { 68, 6 });
            break;
        case 42:
            Calendar c = Calendar.getInstance();
            c.set(2000 + body[2], body[1] - 1, body[0], body[3], body[4], body[5]);
            c.set(Calendar.MILLISECOND, 0);
            clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
            send(o, 4, new byte[] { 42, 6 });
            break;
        case 59:
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(clock());
            byte[] t = new byte[10];
            t[0] = (byte) now.get(Calendar.DAY_OF_MONTH);
            t[1] = (byte) (now.get(Calendar.MONTH) + 1);
            t[2] = (byte) (now.get(Calendar.YEAR) - 2000);
            t[3] = (byte) now.get(Calendar.HOUR_OF_DAY);
            t[4] = (byte) now.get(Calendar.MINUTE);
            t[5] = (byte) now.get(Calendar.SECOND);
            putInt(t, 6, sentFrames, 4);
            send(o, 59, t);
            break;
        default:
            // 0, -68 and unknown commands need no answer
            break;
        }
    }

    private void query(OutputStream o, int type, int index) throws IOException {
        if (type == 16 && sections.containsKey(index)) {
            send(o, 113, sections.get(index).table());
        } else if (type == 40 && index == 0) {
            byte[] r = new byte[51];
            r[0] = 51;
            r[1] = 40;
            putInt(r, 3, baseIndex, 2);
            putInt(r, 5, recordSize, 2);
            r[15] = (byte) lastIndex;
            send(o, 113, r);
        } else if (type == 40 && index == 1) {
            byte[] r = new byte[45];
            r[0] = 45;
            r[1] = 40;
            r[2] = 1;
            putInt(r, 7, 50, 4);    // rate
            send(o, 113, r);
        } else if (type == 4 && index < sections.get(0).strings.size()) {
            byte[] text = sections.get(0).strings.get(index).getBytes(StandardCharsets.US_ASCII);
            byte[] r = new byte[3 + text.length];
            r[0] = (byte) r.length;
            r[1] = 4;
            r[2] = (byte) index;
            System.arraycopy(text, 0, r, 3, text.length);
            send(o, 113, r);
        }
    }

    /** Answers a block read with numbered data frames, then the end frame. */
    private void blockRead(OutputStream o, int start, int length) throws IOException {
        byte[] memory = memory();
        int block = 0;
        for (int pos = 0; pos < length; pos += 48) {
            int n = Math.min(48, length - pos);
            byte[] body = new byte[n + 1];
            body[0] = (byte) block++;
            for (int i = 0; i < n; i++) {
                int at = start + pos + i;
                body[i + 1] = at < memory.length ? memory[at] : (byte) 0xFF;
            }
            send(o, 115, body);
        }
        send(o, 115, new byte[] { (byte) 0xFF });
    }

    /** The descriptor memory: each section's block holds its labels and table, ended by 0xFF. */
    public byte[] memory() {
        int blockSize = (lastIndex + 1) * recordSize;
        int sectionCount = 0;
        for (int i : sections.keySet()) {
            sectionCount = Math.max(sectionCount, i + 1);
        }
        byte[] memory = new byte[(baseIndex + sectionCount * (lastIndex + 1)) * recordSize];
        Arrays.fill(memory, (byte) 0xFF);
        for (Map.Entry<Integer, Section> e : sections.entrySet()) {
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            Section section = e.getValue();
            for (int i = 0; i < section.strings.size(); i++) {
                byte[] text = section.strings.get(i).getBytes(StandardCharsets.US_ASCII);
                records.write(3 + text.length);
                records.write(4);
                records.write(i);
                records.write(text, 0, text.length);
            }
            byte[] table = section.table();
            records.write(table, 0, table.length);
            byte[] bytes = records.toByteArray();
            System.arraycopy(bytes, 0, memory, (baseIndex + e.getKey() * (lastIndex + 1)) * recordSize,
                    Math.min(bytes.length, blockSize - 1));
        }
        return memory;
    }

    /** The DeviceInfo state record. */
    public byte[] stateRecord() {
        byte[] r = new byte[79];
        System.arraycopy(fixed(serial, 16), 0, r, 0, 16);
        System.arraycopy(fixed(model, 16), 0, r, 16, 16);
        putInt(r, 32, batteryVoltage, 2);
        r[34] = (byte) mode;
        r[35] = 1;                          // version
        putInt(r, 38, sections.size(), 2);  // count
        r[43] = (byte) status;
        r[44] = (byte) sections.get(0).channels.size();
        r[45] = (byte) options;
        r[46] = (byte) batteryLevel;
        r[47] = (byte) (sections.size() - 1);
        for (int i : sections.keySet()) {
            if (i > 0) {
                r[51 + i] = 8;              // slaveFlags[i] bit 3: slave i present
            }
        }
        return r;
    }

    private void measure() {
        while (!closed) {
            try {
                Thread.sleep(100);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                synchronized (values) {
                    for (Map.Entry<Integer, Integer> e : values.entrySet()) {
                        body.write(e.getKey());
                        body.write(e.getValue() >> 16);
                        body.write(e.getValue() >> 8);
                        body.write(e.getValue());
                    }
                }
                if (isMeasuring() && body.size() > 0) {
                    send(out, '1', body.toByteArray());
                    sentFrames++;
                }
            } catch (InterruptedException | IOException e) {
                // next round
            }
        }
    }

    private static byte[] fixed(String text, int length) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), length);
    }

    static void putInt(byte[] data, int pos, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            data[pos + i] = (byte) (value >> (8 * i));
        }
    }

    static int getInt(byte[] data, int pos) {
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16
                | (data[pos + 3] & 0xFF) << 24;
    }
}
