package de.vellenia.heally.morecare.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import de.vellenia.heally.json.OnlineFrameBuffer;
import de.vellenia.heally.morecare.Host;
import de.vellenia.heally.morecare.HostRunner;
import de.vellenia.heally.morecare.ListBleActivity;
import de.vellenia.healthlab.heally.morecare.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HostRunner.class)
public class ConnectTestTest {
    Session session;

    @Before
    public void setUp() throws Exception {
        session = new Session();
    }

    @After
    public void tearDown() throws Exception {
        session.close();
    }

    @Test
    public void connectShowsTheMasterItsBatteryAndSetsItsClock() {
        // The stub's clock starts 60 s off and the check below allows at most 5 s, so connecting
        // must have set the master's clock.
        session.device.clockOffset = -60000;
        session.open();
        assertTrue(session.connected());
        String info = session.text(R.id.editText);
        assertTrue(info, info.startsWith("HM042017\nChannels:\n"));
        assertTrue(info, info.contains("SPO2") && info.contains("\"MasterName\": \"HM042017\""));
        // The whole battery text is compared, with the voltage formatted to two decimals; it is
        // polled because it can appear after the channel info.
        String battery = String.format("Connected to HM042017, battery 200, %.2f V", 4.12f);
        assertTrue(Host.waitFor(() -> session.text(R.id.textConnect).equals(battery), 10000));
        assertTrue(Math.abs(session.device.clockOffset) < 5000);
    }

    @Test
    public void registerShowsThePatientAndTheStartDialog() throws Exception {
        session.open();
        AlertDialog dialog = session.dialog();
        assertEquals("Patient: Erika Mustermann", session.message(dialog));
        assertEquals("Patient: Erika Mustermann", session.text(R.id.editText));
        assertEquals("Web service connected", session.text(R.id.textWebStatus));
        // The registration sent to the web stub names the master by its serial.
        assertEquals("HM042017", session.web.registrations.get(0).getString("MasterName"));
    }

    @Test
    public void unknownMasterGetsTheOfflineDialogWhoseButtonStopsStreaming() {
        // The web stub has no patient for this serial, so registration fails with the same 404
        // text that WebServicePreferences gives.
        session.device.serial = "HM999999";
        // Recording is set first so the check below shows the failed registration turned it off;
        // it is set again before the neutral button to show that the button turns it off too,
        // without closing the screen.
        OnlineFrameBuffer.recording = true;
        session.open();
        AlertDialog dialog = session.dialog();
        String error = "Web service error: Address not found on the web service.";
        assertEquals(error, session.message(dialog));
        assertEquals(error, session.text(R.id.textWebStatus));
        assertFalse(OnlineFrameBuffer.recording);
        OnlineFrameBuffer.recording = true;
        session.click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(OnlineFrameBuffer.recording);
        assertFalse(session.activity.isFinishing());
    }

    @Test
    public void measurementValuesReachTheViewsAndThePlotShows() {
        // The L and M values come back as three-character texts: 975 shows as " 97" and 723 as "
        // 72", each without its last digit.
        session.device.setValue('L', 975);
        session.device.setValue('M', 723);
        session.device.setValue('7', 1234);
        session.device.setValue(34, (76 << 16) | 80);
        session.measure();
        assertTrue(OnlineFrameBuffer.recording);
        // Waiting for the steps text to show 1234 gives the frames time to arrive; the other views
        // are then read without waiting.
        assertTrue(Host.waitFor(() -> session.text(R.id.textViewSteps).equals("1234"), 20000));
        assertTrue(session.device.isMeasuring());
        assertEquals(" 97", session.text(R.id.textViewSpO2));
        assertEquals(" 72", session.text(R.id.textViewHR));
        assertEquals(3.2f, ((RatingBar) session.activity.findViewById(R.id.ratingBarSpO2)).getRating(), 0.01f);
        assertEquals(3, ((ImageView) session.activity.findViewById(R.id.ampelSpO2)).getDrawable().getLevel());
        assertTrue(Host.waitFor(() -> session.activity.findViewById(R.id.plotSurface).getVisibility() == View.VISIBLE, 5000));

        // the plot refresh stops with the screen and starts again with it
        Handler refresh = ReflectionHelpers.getField(session.activity, "plotHandler");
        // Pausing and stopping must remove the pending refresh message 1, and restart must post it
        // again.
        session.controller.pause().stop();
        assertFalse(refresh.hasMessages(1));
        session.controller.restart();
        assertTrue(refresh.hasMessages(1));
    }

    @Test
    public void framesAreStreamedGzippedToThePushAddress() throws Exception {
        // With gzip on, the stub records gzip as the encoding of each push.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("wspref_gzip", true).commit();
        session.device.setValue('L', 975);
        session.measure();
        assertTrue(Host.waitFor(() -> !session.web.pushed.isEmpty(), 20000));
        assertEquals("DEV-4711", session.web.pushed.get(0).getString("device"));
        assertEquals("gzip", session.web.pushEncodings.get(0));
        byte[] content = session.web.pushedContent.get(0);
        // Pushed content is a run of 4-byte entries, an opcode then a 3-byte value; the first is
        // 'L' with 0x0003CF = 975, the value set above.
        assertEquals(0, content.length % 4);
        assertTrue(Arrays.equals(new byte[] { 'L', 0, 3, (byte) 0xCF }, Arrays.copyOf(content, 4)));
    }

    @Test
    public void cancelRefreshesAndDisconnectsTheMasterAndCloses() {
        session.open();
        // The negative button of the start dialog cancels: the master receives 68:2,0 and
        // MasterService lets go of its link.
        session.click(session.dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Host.waitFor(() -> session.activity.isFinishing(), 20000));
        assertTrue(session.device.received().contains("68:2,0"));
        assertNull(session.service.getMasterLink());
    }

    @Test
    public void stopUnregistersResetsAndDisconnectsTheMaster() {
        session.open();
        session.dialog();
        session.activity.findViewById(R.id.buttonStopMeasure).performClick();
        assertTrue(Host.waitFor(() -> session.activity.isFinishing(), 20000));
        assertTrue(Host.waitFor(() -> session.web.unregistered.contains("HM042017"), 5000));
        // Stop sends 68:0,0 instead and unregisters the serial at the web stub.
        assertTrue(session.device.received().contains("68:0,0"));
        assertNull(session.service.getMasterLink());
    }

    @Test
    public void stopEndsTheSessionWhileTheMasterStaysBusy() {
        // With the stub's status at 165 the master is already measuring, and stopping must still
        // end the session and drop the link.
        session.device.status = 165;
        session.measure();
        assertTrue(Host.waitFor(session.device::isMeasuring, 20000));
        session.activity.findViewById(R.id.buttonStopMeasure).performClick();
        assertTrue(Host.waitFor(() -> session.activity.isFinishing(), 20000));
        assertNull(session.service.getMasterLink());
        // the session's poll ends with the link, and its task finishes
        assertTrue(Host.waitFor(() -> session.activity.findViewById(R.id.connecProgressBar).getVisibility() == View.GONE, 5000));
    }

    @Test
    public void homeForgetsTheMasterAndListsTheDevices() {
        session.open();
        session.dialog();
        // Opening the session stores its address in appLaufPrefs; the home button must remove it
        // and return to the device list.
        assertEquals(Session.URL, Host.app().getSharedPreferences("appLaufPrefs", 0).getString("master_address", null));
        shadowOf(session.activity).clickMenuItem(android.R.id.home);
        assertNull(Host.app().getSharedPreferences("appLaufPrefs", 0).getString("master_address", null));
        Intent next = shadowOf(session.activity).getNextStartedActivity();
        assertEquals(ListBleActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(session.activity.isFinishing());
        assertNull(session.service.getMasterLink());
    }
}
