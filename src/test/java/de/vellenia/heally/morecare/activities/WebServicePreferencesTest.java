/*
 * Tests the web service settings screen: the summaries built from the stub's base URL, the
 * connect-test dialog for right and wrong credentials, and the mapping of status codes to message
 * texts.
 */
package de.vellenia.heally.morecare.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceManager;

import de.vellenia.heally.morecare.Host;
import de.vellenia.heally.morecare.HostRunner;
import de.vellenia.stubs.WebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(HostRunner.class)
public class WebServicePreferencesTest {

    /**
     * Runs the connect test through the preference's click listener, then polls up to 10 s for the
     * latest AlertDialog to carry the message; it returns false on timeout rather than throwing.
     */
    private boolean connectTestShows(WebServicePreferences screen, String message) {
        Preference test = screen.findPreference("wspref_connect_test");
        test.getOnPreferenceClickListener().onPreferenceClick(test);
        return Host.waitFor(() -> {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return dialog != null && message.equals(org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        }, 10000);
    }

    @Test
    public void summariesShowTheAddressesAndConnectTestChecksTheLogin() throws Exception {
        WebService web = new WebService();
        // The stub answers 401 unless the request logs in as nurse with password secret.
        web.requireAuth("nurse", "secret");
        Host.useWebService(web.url());
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("wspref_auth", true)
                .putString("wspref_auth_user", "nurse").putString("wspref_auth_pass", "secret").commit();
        WebServicePreferences screen = Robolectric.buildActivity(WebServicePreferences.class).setup().get();

        assertEquals(web.url() + "push", screen.findPreference("wspref_push").getSummary());
        assertEquals(web.url() + "register", screen.findPreference("wspref_descr").getSummary());
        assertTrue(connectTestShows(screen, "The web service answers."));

        // Changed while the screen stays open, and the next connect test reports the wrong login,
        // so the credentials are read at click time.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("wspref_auth_pass", "wrong").commit();
        assertTrue(connectTestShows(screen, "User or password wrong."));
        web.stop();
    }

    @Test
    public void statusMessagesNameEachAnswer() {
        // Paired with the codes below by index: 200 and 204 give the same text, -1 and -2 give the
        // no-connection and timeout texts, and an unlisted code such as 418 is named in the
        // message.
        String[] expected = { "The web service answers.", "The web service answers.",
                "The web service redirects elsewhere.", "User or password wrong.",
                "Address not found on the web service.", "Internal error of the web service.",
                "No connection to the web service.", "The web service did not answer in time.",
                "Unexpected answer 418." };
        int[] codes = { 200, 204, 302, 401, 404, 500, -1, -2, 418 };
        for (int i = 0; i < codes.length; i++) {
            assertEquals(expected[i], WebServicePreferences.statusMessage(Host.app(), codes[i]).toString());
        }
    }
}
