/*
 * Sends one Message2 and waits up to 1000 ms for its reply while installed as the master's
 * listener. accept keeps the first frame whose first byte is the request type, or a frame of type
 * 4 whose second byte is the request type, and wakes the waiting thread. Status frames of type -36
 * or 60 update the device state on the way but are not consumed. isAcknowledged and getResponse
 * each call execute, so every call sends the request again.
 */
package de.vellenia.device;

import de.vellenia.protocol.callback.Message2;
import de.vellenia.protocol.callback.PacketFilter;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Manages the requests to the underlying device.
 */
public class RequestTask implements PacketFilter {
    private Message2 request;
    private Master master;
    private byte[] response;

    public RequestTask(Master r, Message2 m) {
        request = m;
        master = r;
        response = null;
    }

    public long getTimeout() {
        return 1000;
    }

    /**
     * Once a response is held, every later frame returns false, so run passes it on to
     * processMessage.
     */
    @Override
    public boolean accept(byte[] data) {
        if (data != null && response == null) {
            try {
                switch (data[0]) {
                case -36:
                case 60:
                    master.getState().read(
                        new ByteArrayInputStream(data, 1, data.length - 1));
                    break;
                case 4:
                    if (data[1] == request.getType()) {
                        response = data;
                        synchronized (this) {
                            this.notifyAll();
                        }
                        return true;
                    }
                    break;
                default:
                    break;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (data[0] == request.getType()) {
                response = data;
                synchronized (this) {
                    this.notifyAll();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the old response before installing the listener and sending, so a reply from an
     * earlier call cannot count as this one's.
     */
    public void execute() {
        long s;
        byte cmd = request.getType();

        response = null;
        this.master.setListener(this);
        this.master.sendFrame(cmd, request.getPayload());

        try {
            s = System.currentTimeMillis();

            // One wait of up to 1000 ms. accept notifies on a match; the response is checked again
            // under the lock, so a match between the two checks is not lost.
            do {
                if (response != null) {
                    this.master.setListener(null);
                    return;
                }
                synchronized (this) {
                    if (response == null)
                        this.wait(getTimeout());
                }
            } while (System.currentTimeMillis() <= (s + getTimeout()));

            this.master.setListener(null);

        } catch (InterruptedException ex) {
            this.master.setListener(null);
            return;
        }

        this.master.setListener(null);

        return;
    }

    /**
     * True when byte 1 is 6, or for a three-byte type-4 frame whose last byte is 6; the response
     * is then cleared. A timeout gives false.
     */
    public boolean isAcknowledged() {
        execute();
        if (response != null) {
            if (response[1] == 6) {
                response = null;
                return true;
            } else if (response.length == 3 && response[0] == 4 && response[2] == 6) {
                response = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null on timeout or for a refusal, meaning a two-byte frame whose byte 1 is 21 or a
     * three-byte type-4 frame ending in 21; any other reply is returned whole.
     */
    public byte[] getResponse() {
        execute();

        if (response != null
         && ((response.length == 2 && response[1] == 21) || (response.length == 3
            && response[0] == 4 && response[2] == 21)))
            return null;
        else
            return response;
    }
}
