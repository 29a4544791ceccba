/*
 * Runs the full handshake between Master and a MasterDevice served over TCP on the loopback
 * address, then checks the serial number, strings, channel tables and second section that connect
 * stored in the DeviceModel.
 */
package de.vellenia.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.vellenia.stubs.MasterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import de.vellenia.heally.morecare.HostRunner;

@RunWith(HostRunner.class)
public class MasterProtocolTest {

    @Test
    public void connectReadsSerialStringsTablesAndSlaveBlock() throws Exception {
        MasterDevice device = new MasterDevice();
        // The device listens on a free port and returns it.
        int port = device.listenTcp();
        Master master = new Master("socket://127.0.0.1:" + port);
        try {
            // Waits up to 5000 ms for the socket link before the handshake.
            master.waitUntilReady(5000);
            assertTrue(master.connect());
            DeviceModel state = master.getState();
            assertEquals("HM042017", state.getSerialNumber());
            assertEquals("DEV-4711", state.getLabels(0)[8]);
            assertEquals(5, state.getHeaderAt(0).getNumChannels());
            assertEquals("PWIR ", state.getChannels(0)[4].getLabel());
            assertNotNull(state.getHeaderAt(1));
            assertEquals("ACC-1", state.getLabels(1)[1]);
            assertEquals("ACCY ", state.getChannels(1)[1].getLabel());
            // a second handshake on the same link, as after a failed session
            assertTrue(master.connect());
        } finally {
            // Both ends are shut even when an assertion fails, so the port and threads are
            // released.
            master.shutdown();
            device.close();
        }
    }
}
