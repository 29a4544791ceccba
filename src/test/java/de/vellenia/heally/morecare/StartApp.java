package de.vellenia.heally.morecare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import de.vellenia.stubs.BleUartPeripheral;
import de.vellenia.stubs.MasterDevice;
import de.vellenia.stubs.WebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Starts the app in its host, Robolectric, with the master and web service stand-ins, as the
 * launcher would, and prints what the screen shows. Not a test: the README's start command runs it.
 */
@RunWith(HostRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WebService web = new WebService();
        MasterDevice master = new MasterDevice();
        web.addPatient(master.serial, "Erika Mustermann");
        new BleUartPeripheral(master, "C4:7F:51:0A:12:34").advertise("Heally " + master.serial, -58);
        Host.useWebService(web.url());
        Host.masterService();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity launcher = Robolectric.buildActivity(AppLaufActivity.class, launch).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        Host.waitFor(() -> false, 500);

        System.out.println("Screen: " + screen.getClass().getName());
        System.out.print(Host.screen(screen));
        web.stop();
        master.close();
    }
}
