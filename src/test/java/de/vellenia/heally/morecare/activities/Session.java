package de.vellenia.heally.morecare.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import de.vellenia.heally.json.OnlineFrameBuffer;
import de.vellenia.heally.morecare.Host;
import de.vellenia.heally.morecare.service.MasterService;
import de.vellenia.healthlab.heally.morecare.R;
import de.vellenia.stubs.BleUartPeripheral;
import de.vellenia.stubs.MasterDevice;
import de.vellenia.stubs.WebService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A ConnectTest session on the stand-ins: the BLE master, the web service and MasterService
 * bound and started as the host does.
 */
class Session {
    static final String MAC = "C4:7F:51:0A:12:34";
    static final String URL = "btle://C47F510A1234:1";

    final MasterDevice device = new MasterDevice();
    final WebService web;
    MasterService service;
    ActivityController<ConnectTest> controller;
    ConnectTest activity;

    Session() throws Exception {
        OnlineFrameBuffer.recording = false;
        web = new WebService();
        web.addPatient(device.serial, "Erika Mustermann");
        new BleUartPeripheral(device, MAC).advertise("Heally", -50);
        Host.useWebService(web.url());
    }

    /** Opens ConnectTest for the master; the host binds MasterService and starts it when asked. */
    void open() {
        service = Host.masterService();
        Intent intent = new Intent(Host.app(), ConnectTest.class)
                .putExtra("master_address", URL).putExtra("master_name", "Heally ");
        controller = Robolectric.buildActivity(ConnectTest.class, intent).setup();
        activity = controller.get();
        Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedService() != null, 2000);
        Intent started;
        for (int id = 1; (started = shadowOf(Host.app()).getNextStartedService()) != null; id++) {
            service.onStartCommand(started, 0, id);
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean connected() {
        return Host.waitFor(() -> text(R.id.editText).contains("PWIR"), 30000);
    }

    /** Waits for the start or offline dialog that follows the registration. */
    AlertDialog dialog() {
        Host.waitFor(() -> activity.getFragmentManager().findFragmentByTag("dialog") != null, 30000);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Taps a button of the dialog. */
    void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the session and confirms the start dialog, as the user does. */
    void measure() {
        open();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    void close() throws Exception {
        if (service != null) {
            service.onDestroy();
        }
        device.close();
        web.stop();
    }
}
