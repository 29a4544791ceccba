/*
 * Tests how a set-option RequestTask reads one reply. With or without a leading 4 byte, code 68
 * followed by 6 acknowledges and code 68 followed by 21 refuses with a null response; any other
 * reply is returned whole.
 */
package de.vellenia.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.vellenia.heally.morecare.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class RequestTaskTest extends LinkTestBase {

    /**
     * Each answer is fed to the task as soon as the master writes the request.
     */
    private RequestTask answered(byte[]... answers) {
        RequestTask task = CommandFactory.createSetOption(master, true);
        filter = task;
        replies = answers;
        return task;
    }

    @Test
    public void bothAcknowledgeFormsAreAccepted() {
        assertTrue(answered(new byte[] { 68, 6 }).isAcknowledged());
        assertTrue(answered(new byte[] { 4, 68, 6 }).isAcknowledged());
        // The 4 prefix with a code other than 68 is not an acknowledgement.
        assertFalse(answered(new byte[] { 4, 42, 6 }).isAcknowledged());
    }

    @Test
    public void bothRefusalFormsGiveNoResponse() {
        assertNull(answered(new byte[] { 68, 21 }).getResponse());
        assertNull(answered(new byte[] { 4, 68, 21 }).getResponse());
        assertArrayEquals(new byte[] { 68, 1, 2 }, answered(new byte[] { 68, 1, 2 }).getResponse());
    }
}
