package de.vellenia.device;

import de.vellenia.protocol.callback.PacketFilter;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;

/**
 * A Master with no session whose sent frames are answered at once: each frame the master writes
 * is followed by the reply given, handed to the filter as Master.run would.
 */
class LinkTestBase {
    PacketFilter filter;
    byte[][] replies = new byte[0][];
    final Master master = new Master("none://");

    LinkTestBase() {
        master.attachStreams(new ByteArrayInputStream(new byte[0]), new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void write(byte[] b) {
                for (byte[] reply : replies) {
                    filter.accept(reply);
                }
            }
        });
    }
}
