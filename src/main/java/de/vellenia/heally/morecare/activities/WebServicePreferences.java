/*
 * Lets the user edit the web service connection settings, shows the full push and description
 * addresses as summaries, and tests the connection on demand. Clicking the test preference makes
 * testConnection read the base URL and the optional credentials and append "isAlive" to the URL,
 * then run ConnectTestTask, which sends the request off the main thread. The task turns the HTTP
 * status, or a failure, into a code, and statusMessage maps that code to the text shown in a
 * dialog.
 */
package de.vellenia.heally.morecare.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Base64;

import de.vellenia.healthlab.heally.morecare.R;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Preference Activity used to configure the web service connection.
 */
public class WebServicePreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	
	/**
	 * The typed doInBackground and showResult do the work and are reached through the Object
	 * overloads below.
	 */
	private class ConnectTestTask extends AsyncTask
	{
		
		ProgressDialog progressDialog;
		AlertDialog dialog;
	
		protected Integer doInBackground(String... params) {
			// Parameters come in the order URL, user, password, as built by testConnection; a null
			// user means no authentication.
			String user = params[1], pass = params[2];
			int responsecode = -2;
			try {
				URL url = new URL(params[0]);
				HttpURLConnection cn = (HttpURLConnection) url.openConnection();
				if(user != null) {
					String authString = user+":"+pass;
					// For Basic authentication, "user:pass" is encoded as UTF-8 bytes, then as
					// Base64 without line breaks, so the header value stays on one line.
					String encoded = Base64.encodeToString(authString.getBytes("UTF-8"), Base64.NO_WRAP);
					cn.setRequestProperty("Authorization", "Basic " + encoded);
				}
				cn.setReadTimeout(45000);
				// Sends the request and blocks until the status line arrives or the 45 second read
				// timeout fires.
				responsecode = cn.getResponseCode();
				cn.disconnect();
			
			} catch (SocketTimeoutException e) {
				// A read timeout becomes -2 and any other failure becomes -1; statusMessage has
				// its own message for each.
				responsecode = -2;
			}catch (Throwable e) {
				e.printStackTrace();
				responsecode = -1;
			}
			return responsecode;
		}
		
		protected void showResult(Integer result)
		{
			super.onPostExecute(result);
			progressDialog.dismiss();
			dialog = new AlertDialog.Builder(WebServicePreferences.this)
			.setMessage(statusMessage(WebServicePreferences.this, result))
			.setTitle(getString(R.string.wspref_connect_test)).show();
		}
		
		@Override
		protected Integer doInBackground(Object... args)
		{
			// The cast holds because testConnection passes a String array, which becomes the
			// varargs array itself.
			return doInBackground((String[])args);
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			showResult((Integer) result);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = ProgressDialog.show(WebServicePreferences.this, getString(R.string.wspref_connect_test), getString(R.string.webServiceIsConnecting));
		}
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.webservicepref);
		PreferenceManager.setDefaultValues(this, R.xml.webservicepref, false);
		// Called once by hand so both summaries are filled before any preference changes; the key
		// argument is not used.
		onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(this), "wspref_urllist");
		findPreference("wspref_connect_test").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				testConnection();
				return true;
			}
		});
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered only while the activity is resumed, so the summaries follow
		// edits made on this screen.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	private void testConnection() { 
		SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
		String url = prefs.getString("wspref_urllist", "");
		// A non-empty list selection takes precedence over the typed URL.
		if("".equals(url))
			url = prefs.getString("wspref_url", "");
		// Appended with no separator, so the stored base must end with its own separator.
		url += "isAlive";
		String user = null, pass = null;
		// When authentication is off, user stays null and no Authorization header is sent.
		if(prefs.getBoolean("wspref_auth", false)) {
			user = prefs.getString("wspref_auth_user", "");
			pass = prefs.getString("wspref_auth_pass", "");
		}
		new ConnectTestTask().execute(new String[]{url, user, pass});
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		EditTextPreference ep = (EditTextPreference) getPreferenceScreen().findPreference("wspref_push");
		String url = sharedPreferences.getString("wspref_urllist", "");
		if("".equals(url))
			url = sharedPreferences.getString("wspref_url", "");
		// Show the full address as summary
		ep.setSummary(url+ ep.getText());
		
		// The description summary is built on the same base URL as the push summary.
		ep = (EditTextPreference) getPreferenceScreen().findPreference("wspref_descr");
		ep.setSummary(url+ ep.getText());
	}
	
	/**
	 * Show a status message according to an HTTP status code
	 * @param context context for the used strings
	 * @param status HTTP status code
	 * @return status message
	 */
	public static CharSequence statusMessage(Context context, int status) {
		// 200 and 204 share one message, and -1 and -2 are the task's own failure codes; an
		// unlisted code such as 403 is passed to the unknown message as its format argument.
		switch(status) {
		case HttpURLConnection.HTTP_OK: case HttpURLConnection.HTTP_NO_CONTENT: return context.getString(R.string.http_status_msg_200);
		case HttpURLConnection.HTTP_MOVED_TEMP: return context.getString(R.string.http_status_msg_302);
		case -1:  return context.getString(R.string.http_status_msg_minus1);
		case -2:  return context.getString(R.string.http_status_msg_minus2);
		case HttpURLConnection.HTTP_UNAUTHORIZED: return context.getString(R.string.http_status_msg_401);
		case HttpURLConnection.HTTP_NOT_FOUND: return context.getString(R.string.http_status_msg_404);
		case HttpURLConnection.HTTP_INTERNAL_ERROR: return context.getString(R.string.http_status_msg_500);
		default: return context.getString(R.string.http_status_msg_unknown, status);
		}
	}
}
