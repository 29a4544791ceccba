/*
 * Connects to a Bluetooth master device through the bound service, shows its channels and live
 * SpO2, heart-rate and step values, registers the device with a web service and then starts a
 * streaming session. onCreate loads the endpoints and credentials, and onServiceBound wires the
 * views and, when the service is not yet connected, opens a GATT link whose connect callback
 * starts MasterService. The MASTER_CONNECTED broadcast then runs showConnectionState and
 * registerWithServer, whose result starts runSessionSetup. runSessionSetup installs an
 * OnlineFrameBuffer on the master, attaches the value listeners and finally plots one channel. The
 * static OnlineFrameBuffer.recording flag is shared by the session dialog buttons and every stop
 * path.
 */
package de.vellenia.heally.morecare.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import de.vellenia.device.ChannelDescriptor;
import de.vellenia.device.DeviceModel;
import de.vellenia.heally.json.JsonMapper;
import de.vellenia.heally.json.OnlineFrameBuffer;
import de.vellenia.heally.morecare.ListBleActivity;
import de.vellenia.heally.morecare.service.MasterService;
import de.vellenia.heally.opengles.PlotSurfaceView;
import de.vellenia.healthlab.heally.morecare.R;
import de.vellenia.protocol.callback.Controllable;
import de.vellenia.protocol.parse.ValueDecoder;
import de.vellenia.protocol.parse.ValueListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service field used throughout is not declared here, so it comes from ServiceBoundActivity;
 * onServiceBound is the first point where this class dereferences it.
 */
public class ConnectTest extends ServiceBoundActivity {

    /**
     * These endpoint and credential values are only defaults: loadPreferences, called from
     * onCreate, overwrites all of them, and sets authUser and authPass to null when authentication
     * is turned off.
     */
    private String registerUrl = "http://192.168.3.1/~devuser/android/device/register";
    private String initializationUrl = "http://192.168.3.1/~devuser/android/device/initialization";
    private String baseUrl = "https://hc-test.example/patientrecord-1.0/vitalbox/";
    private String isAliveUrl = "http://192.168.3.1/~devuser/android/isAlive";
    private String authUser = "devuser";
    private String authPass = "<auth-password>";
    /**
     * Passed unchanged to each OnlineFrameBuffer that runSessionSetup creates.
     */
    private boolean gzipEnabled = false;

    /**
     * Stays null until showPlot finds a channel to draw; onStart and onStop use it to resume and
     * halt the refresh loop.
     */
    private PlotRefreshHandler plotHandler;
    private BroadcastReceiver statusReceiver;
    /**
     * Holds the link opened by connectToDevice, which only detects that the device is reachable;
     * showConnectionState and onStop close it and reset it to null.
     */
    private BluetoothGatt gatt;
    /**
     * Built only by loadPreferences as the base URL plus "unregister/"; unregisterDevice appends
     * the master's serial to it.
     */
    private String unregisterUrl;
    /**
     * Static, so the value is shared by every instance: set to 1 after a registration response
     * below 400, and back to 0 on an error response or when unregistering.
     */
    private static int registerStatus = 0;
    Typeface boldFont;
    Typeface regularFont;
    /**
     * Traffic-light image whose level showConnectionState resets to 0 and RatingListener sets to
     * 1, 2 or 3.
     */
    ImageView ampelView;

    RatingBar ratingBarSpO2 = null;

    /**
     * Confirmation dialog for a new session, in two modes: mode 1 offers OK to enable streaming,
     * mode 2 offers a neutral button to go on with streaming off, and both offer cancel to stop
     * the session. Each button casts the host activity to ConnectTest, so this fragment can only
     * be shown from this activity.
     */
    public static class SessionDialog extends DialogFragment {
        /**
         * The settings go into the arguments Bundle rather than fields, so Android can rebuild the
         * fragment with them after a configuration change; "title" holds a string resource id and
         * "name" the message text.
         */
        public static SessionDialog newStartDialog(int messageId, String text) {
            SessionDialog frag = new SessionDialog();
            Bundle args = new Bundle();
            args.putInt("title", messageId);
            args.putInt("mode", 1);
            args.putString("name", text);
            frag.setArguments(args);
            return frag;
        }

        public static SessionDialog newOfflineDialog(int messageId, String text) {
            SessionDialog frag = new SessionDialog();
            Bundle args = new Bundle();
            args.putInt("title", messageId);
            args.putInt("mode", 2);
            args.putString("name", text);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            int title = args.getInt("title");
            // Mode falls back to 1, so a missing or unknown mode gets the start dialog through the
            // default branch.
            int mode = args.getInt("mode", 1);
            String name = args.getString("name", "");

            switch (mode) {
                case 2:
                    return new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(title)
                            .setMessage(name)
                            .setNeutralButton(R.string.startSessionOfflineBtn,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ((ConnectTest) (SessionDialog.this.getActivity())).disableStreaming();
                                        }
                                    }
                            )
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ((ConnectTest) (SessionDialog.this.getActivity())).stopSession();
                                        }
                                    }
                            )
                            .create();
                default:
                    return new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(title)
                            .setMessage(name)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ((ConnectTest) (SessionDialog.this.getActivity())).enableStreaming();
                                        }
                                    }
                            )
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ((ConnectTest) (SessionDialog.this.getActivity())).stopSession();
                                        }
                                    }
                            )
                            .create();
            }
        }
    }

    /**
     * Attaches one listener per channel kind byte to the master's current buffer. It must run
     * after runSessionSetup has called setBuffer, or the listeners would be attached to the buffer
     * that is about to be replaced.
     */
    private void registerListeners(DeviceModel master) {
        master.getBuffer().register((byte) 34, new RatingListener());
        master.getBuffer().register((byte) 'L', new SpO2Listener());
        master.getBuffer().register((byte) 'M', new HeartRateListener());
        master.getBuffer().register((byte) '7', new StepsListener());
    }

    private void showStartDialog(String info) {
        // Create and show the dialog.
        DialogFragment newFragment = SessionDialog.newStartDialog(R.string.startSessionDlgTitle, info);
        // Both dialogs use the same fragment tag.
        newFragment.show(getFragmentManager(), "dialog");
    }

    private void showOfflineDialog(String info) {
        // Create and show the dialog.
        DialogFragment newFragment = SessionDialog.newOfflineDialog(R.string.startSessionOfflineTitle, info);
        newFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Last decoded SpO2 value; the display divides it by 10, so 975 is shown as " 97".
     */
    int spo2Value;

    /**
     * Decodes every sample, but posts a UI update only when the decoded value changes, which keeps
     * runOnUiThread calls down while the reading is steady. The posted Runnable reads the shared
     * field when it runs, so it shows the newest value rather than the one that triggered it.
     */
    private class SpO2Listener implements ValueListener {

        private ValueDecoder parser = new ValueDecoder();

        @Override
        public void handle(byte kind, int value) {
            parser.decode(kind, value);

            if (spo2Value != parser.value) {
                spo2Value = parser.value;
                if (spo2View != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            spo2View.setText(String.format("%3d", spo2Value / 10));
                        }
                    });
                }
            }

        }
    }

    /**
     * Uses only decoded samples whose extra field equals 76, taking the low byte of the value as a
     * rating. Example: rating 12 gives 12*4/100 = 0.48 on the rating bar, traffic-light level 2
     * (at least 1 and below 15) and the yellow tint (at least 10 and below 50).
     */
    private class RatingListener implements ValueListener {

        private ValueDecoder parser = new ValueDecoder();

        @Override
        public void handle(byte kind, int value) {
            parser.decode(kind, value);

            // Both views stay null until showConnectionState assigns them, so earlier samples are
            // decoded, which keeps the decoder's state current, but are not shown.
            if (ampelView == null || ratingBarSpO2 == null) return;
            if (parser.extra != 76) return;

            // For a non-negative value this keeps the low 8 bits, for example 306 (0x0132) gives
            // 50.
            final int rating = parser.value % 256;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A rating of 25 fills 1.0 unit of the bar and a rating of 50 fills 2.0.
                    ratingBarSpO2.setRating(((float) rating) * 4.0f / 100.0f);
                    if (rating < 1) {
                        ampelView.setImageLevel(1);
                    } else if (rating < 15) {
                        ampelView.setImageLevel(2);
                    } else {
                        ampelView.setImageLevel(3);
                    }

                    if (rating < 10) {
                        ratingBarSpO2.setProgressTintList(getResources().getColorStateList(R.color.colorPrimary));
                    } else if (rating < 50) {
                        ratingBarSpO2.setProgressTintList(getResources().getColorStateList(R.color.yellowSecDark));
                    } else {
                        ratingBarSpO2.setProgressTintList(getResources().getColorStateList(R.color.greenSecDark));
                    }
                }
            });
        }
    }

    /**
     * Follows the SpO2 pattern: updates only on change and divides by 10 for display.
     * lastHeartRate starts at 0, so a first sample that decodes to 0 triggers no update.
     */
    private class HeartRateListener implements ValueListener {

        private ValueDecoder parser = new ValueDecoder();

        private int lastHeartRate;

        @Override
        public void handle(byte kind, int value) {
            parser.decode(kind, value);
            if (lastHeartRate != parser.value) {
                lastHeartRate = parser.value;
                if (heartRateView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            heartRateView.setText(String.format("%3d", lastHeartRate / 10));
                        }
                    });
                }
            }
        }
    }

    /**
     * Same change-only update as the other listeners, but the step count is shown without scaling.
     */
    private class StepsListener implements ValueListener {

        private ValueDecoder parser = new ValueDecoder();
        private int lastSteps;

        @Override
        public void handle(byte kind, int value) {
            parser.decode(kind, value);
            if (lastSteps != parser.value) {
                lastSteps = parser.value;
                if (stepsView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stepsView.setText(String.format("%3d", lastSteps));
                        }
                    });
                }
            }
        }
    }

    /**
     * Self-rescheduling refresh loop: each message with what == 1 asks the surface to render and
     * queues the next message 16 ms later, which gives about 60 redraws per second. The Handler is
     * bound to the looper of the thread that creates it, here the UI thread in showPlot. onStop
     * ends the loop with removeMessages(1), and onStart restarts it with the stored surface.
     */
    private class PlotRefreshHandler extends Handler {

        PlotSurfaceView surface;

        public void startRendering(PlotSurfaceView p) {
            surface = p;
            sendEmptyMessageDelayed(1, 16);
        }

        @Override
        public void handleMessage(Message message) {
            // surface must already be set by startRendering, because this branch dereferences it.
            if (message.what == 1) {
                surface.requestRender();
                sendEmptyMessageDelayed(1, 16);
            }
        }
    }

    /**
     * Chooses the channel to plot: the first channel whose trimmed label equals "PWIR", ignoring
     * case, or else the last channel of kind 'i' seen during the scan. Because the scan stops at a
     * PWIR match, for channels [A:'i', B:'i', C:other] with no PWIR it picks B. If neither kind of
     * channel exists, no plot is shown and plotHandler stays null.
     */
    private void showPlot() {
        DeviceModel master = service.getMasterInfo();
        ChannelDescriptor channel = null;
        ChannelDescriptor lastOfKind = null;
        for (ChannelDescriptor k : master.getChannelList()) {
            if (k.getKind() == 'i') lastOfKind = k;
            if (k.getLabel().trim().equalsIgnoreCase("PWIR")) {
                channel = k;
                break;
            }
        }

        if (channel == null) channel = lastOfKind;

        if (channel != null) {
            // we have received some measurement channel data
            PlotSurfaceView plotView = (PlotSurfaceView) findViewById(R.id.plotSurface);

            plotView.setVisibility(View.VISIBLE);
            plotView.addSeries(channel, 5f, getResources().getColor(R.color.colorPrimary));

            // The plot view itself listens on the buffer for the channel's kind, so samples feed
            // it directly while the handler only triggers redraws.
            master.getBuffer().register(channel.getKind(), plotView);
            plotHandler = new PlotRefreshHandler();
            plotHandler.startRendering(plotView);
        }
    }

    /**
     * Assigned in onServiceBound; the listeners check them for null because samples can arrive
     * before then.
     */
    TextView spo2View = null;
    TextView heartRateView = null;
    TextView stepsView = null;

    /**
     * Resets registerStatus at once, then sends the unregister request for the master's serial on
     * a separate thread. Without setDoOutput, HttpURLConnection sends a GET, and getResponseCode
     * is what actually sends it; the code is only logged. Every failure, including one while
     * building the URL, is caught, so closing the session never fails here.
     */
    private void unregisterDevice() {
        try {
            registerStatus = 0;

            String serial = service.getMasterName();

            final String url = unregisterUrl + serial;

            // The credentials are copied into final locals for the Runnable; user is null when
            // authentication is off, and then no header is sent.
            final String user = authUser;
            final String pass = authPass;

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url).openConnection());
                        urlConnection.setReadTimeout(45000);
                        if (user != null) {
                            String userInfo = user + ":" + pass;
                            // The Basic header is "Basic " followed by the Base64 of "user:pass"
                            // in UTF-8; NO_WRAP keeps the encoded value on one line, as an HTTP
                            // header requires.
                            String basicAuth = "Basic " + Base64.encodeToString(userInfo.getBytes("UTF-8"), Base64.NO_WRAP);
                            urlConnection.setRequestProperty("Authorization", basicAuth);
                        }
                        int code = urlConnection.getResponseCode();
                        Log.v("ConnectTestActivity", "UnRegister: " + code);
                    } catch (MalformedURLException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            })).start();

        } catch (Throwable t) {
        }
    }


    /**
     * Reads the web-service settings. The base URL comes from the URL list preference and falls
     * back to the single URL preference when that one is empty. Every endpoint is the base plus a
     * suffix, so the base must end in a separator: with base "X/" and default preferences,
     * registerUrl becomes "X/register" and the push URL "X/push".
     */
    private void loadPreferences() {
        // Read preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        baseUrl = sharedPref.getString("wspref_urllist", "https://hc-test.example/patientrecord-1.0/vitalbox/");
        if ("".equals(baseUrl)) {
            baseUrl = sharedPref.getString("wspref_url", "https://hc-test.example/patientrecord-1.0/vitalbox/");
        }
        // Basic authentication
        boolean enableAuth = sharedPref.getBoolean("wspref_auth", false);
        // When authentication is off, both credential fields become null, which every request and
        // runSessionSetup check before adding an Authorization header.
        if (enableAuth) {
            authUser = sharedPref.getString("wspref_auth_user", "");
            authPass = sharedPref.getString("wspref_auth_pass", "");
        } else {
            authUser = null;
            authPass = null;
        }

        unregisterUrl = baseUrl + "unregister/";
        registerUrl = baseUrl + sharedPref.getString("wspref_descr", "register");
        initializationUrl = baseUrl + "device/initialization";
        isAliveUrl = baseUrl + "isAlive";
        // baseUrl is overwritten with the push endpoint last, so the derived URLs above must be
        // built first; from here on baseUrl means the push target used by OnlineFrameBuffer.
        baseUrl = baseUrl + sharedPref.getString("wspref_push", "push");
        sharedPref.getString("wspref_emergency_phone", "");

        gzipEnabled = sharedPref.getBoolean("wspref_gzip", false);
    }

    /**
     * Sets and clears the static recording flag on OnlineFrameBuffer; the offline button of the
     * dialog clears it, and its OK button sets it.
     */
    private void enableStreaming() {
        OnlineFrameBuffer.recording = true;
    }

    private void disableStreaming() {
        OnlineFrameBuffer.recording = false;
    }

    /**
     * Clears recording first, refreshes the master info on a background thread, and then, on the
     * UI thread, disconnects and finishes the activity. Errors in either step are only logged, so
     * finish is always reached. execute uses AsyncTask's serial executor, which is why the long
     * poll in runSessionSetup is kept off it.
     */
    private void stopSession() {
        OnlineFrameBuffer.recording = false;

        // refresh master info
        (new AsyncTask<Integer, Integer, Integer>() {
            protected Integer runInBackground(Integer... params) {
                try {
                    service.refresh();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return 0;
            }

            protected void onResult(Integer i) {
                super.onPostExecute(i);
                try {
                    service.disconnect();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                finish();
            }

            @Override
            protected Integer doInBackground(Integer[] params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                onResult(integer);
            }
        }).execute(0);
    }

    /**
     * Walks the view tree recursively and gives boldFont to every TextView, including subclasses
     * such as EditText and Button, whose current typeface reports bold; other text views and
     * non-text views are left as they are.
     */
    public void applyBoldTypeface(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View child = g.getChildAt(i);
            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                Typeface old = tv.getTypeface();
                if (old != null && old.isBold()) {
                    tv.setTypeface(boldFont);
                }
            } else if (child instanceof ViewGroup) {
                applyBoldTypeface((ViewGroup) child);
            }
        }
    }

    /**
     * Turns the device URL into a MAC address, gets the remote device for it and opens a GATT link
     * with autoConnect set to true, so Android connects whenever the device becomes available. The
     * callback only reacts to STATE_CONNECTED, and only when the service is not yet connected; it
     * then starts MasterService with the intent's address and name and updates the status text.
     * BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for an address that is not
     * a valid MAC.
     */
    void connectToDevice(String deviceUrl) {
        String masterAddress = de.vellenia.heally.ConnectionFactory.macFromUrl(deviceUrl);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        BluetoothDevice dev = bluetoothAdapter.getRemoteDevice(masterAddress);

        gatt = dev.connectGatt(this, true, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    if (!service.isConnected()) {
                        // Starting the service and changing views are posted to the UI thread,
                        // because the GATT callback does not run on it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The extras come from the activity's launch intent, the same ones
                                // onServiceBound used for deviceUrl.
                                Intent i = getIntent();
                                String masterAddress = i.getStringExtra("master_address");
                                String masterName = i.getStringExtra("master_name");
                                Intent deviceIntent = new Intent(ConnectTest.this, MasterService.class);
                                deviceIntent.putExtra("master_address", masterAddress);
                                deviceIntent.putExtra("master_name", masterName);
                                startService(deviceIntent);

                                TextView msgView = (TextView) (findViewById(R.id.textConnect));
                                // The name is trimmed when present; a null name is passed into the
                                // format as it is.
                                String msg = getResources().getString(R.string.tryConnectGATT2, (masterName != null) ? masterName.trim() : masterName);
                                Log.v("ConnectTestActivity", msg);
                                msgView.setText(msg);
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * Runs once the service reports a connection: it hides the progress bar, resets the rating bar
     * to 1.5 and the traffic light to level 0, and closes the GATT link, which is no longer
     * needed. It then lists the channel labels and, when connected, shows the serial number, the
     * labels and the master as JSON indented by 2.
     */
    protected void showConnectionState() {
        ((ProgressBar) (findViewById(R.id.connecProgressBar))).setVisibility(View.INVISIBLE);

        ratingBarSpO2 = (RatingBar) (findViewById(R.id.ratingBarSpO2));
        ratingBarSpO2.setRating(1.5f);

        ampelView = (ImageView) (findViewById(R.id.ampelSpO2));
        ampelView.setImageLevel(0);

        EditText textView = (EditText) (findViewById(R.id.editText));

        if (gatt != null) {
            gatt.close();
            gatt = null;
        }

        StringBuilder channels = new StringBuilder();
        channels.append("Channels:\n");
        for (ChannelDescriptor channel : service.getMasterInfo().getChannelList()) {
            // A channel with index -2 ends the whole method, so neither text view is updated.
            if (channel.getIndex() == -2) {
                return;
            }
            channels.append(channel.getLabel());
            channels.append(" ");
        }

        TextView textConnect = (TextView) (findViewById(R.id.textConnect));
        if (service.isConnected()) {
            textConnect.setText(String.format("Now conected to: %s", service.getMasterName()));
            channels.append("\n");
            // If building the JSON fails, only the error is logged, and the serial number and
            // labels are still shown.
            try {
                channels.append(JsonMapper.masterToJson(service.getMasterInfo()).toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            textView.setText(String.format("%s\n%s", service.getMasterInfo().getSerialNumber(), channels.toString()));

        } else {
            textConnect.setText(getString(R.string.unableToConnectTo, service.getMasterName()));
            textView.setText("");
        }
    }

    /**
     * Saves the current device name and address to the "appLaufPrefs" preferences, then sends the
     * master description as JSON to the register endpoint on a background task. The result is the
     * HTTP status, -1 on a JSON or I/O error, or -2 on a socket timeout. Whatever the result,
     * onResult starts runSessionSetup; a 2xx status shows the start dialog with the patient name,
     * and any other value shows the offline dialog.
     */
    protected void registerWithServer() {
        // Store the last used Device in the Preferences
        SharedPreferences settings = this.getSharedPreferences("appLaufPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("master_name", service.getMasterName());
        editor.putString("master_address", service.getMasterAddress());
        // commit writes synchronously on the UI thread; the stored address is what the home action
        // later removes.
        editor.commit();

        // The URL is captured when the task is started, so a later loadPreferences does not change
        // this request.
        final String serviceUrl = registerUrl;

        (new AsyncTask<String, Integer, Integer>() {
            // Replaced by the localized string in onPreExecute before the request runs; it keeps
            // that value if the response names no patient.
            private String patientName = "Patient Unbekannt";

            protected Integer registerInBackground(String... params) {

                String urlPath = params[0];
                try {
                    URL requestUrl = new URL(urlPath);
                    String jsonStr = JsonMapper.masterToJson(service.getMasterInfo()).toString();
                    Log.d("ConnectTestActivity", jsonStr);
                    byte[] data = null;
                    data = jsonStr.getBytes("UTF-8");

                    int code = -2;
                    HttpURLConnection urlConnection = (HttpURLConnection) (requestUrl.openConnection());
                    urlConnection.setReadTimeout(45000);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    // The length is taken from the UTF-8 bytes, not from the characters, because a
                    // non-ASCII character such as "ü" takes 2 bytes.
                    urlConnection.setRequestProperty("Content-Length", Integer.toString(data.length));
                    urlConnection.setRequestProperty("User-Agent", "MoreCare Vital");

                    if (authUser != null) {
                        String userInfo = authUser + ":" + authPass;
                        String basicAuth = "Basic " + Base64.encodeToString(userInfo.getBytes("UTF-8"), Base64.NO_WRAP);
                        urlConnection.setRequestProperty("Authorization", basicAuth);
                    }

                    // setDoOutput makes HttpURLConnection send a POST with the JSON body written
                    // below.
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);

                    OutputStream writer = urlConnection.getOutputStream();
                    try {
                        writer.write(data);
                    } finally {
                        writer.close();
                    }

                    code = urlConnection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        Log.w("ConnectTestActivity", "HTTP return code " + Integer.toString(urlConnection.getResponseCode()));
                    }
                    InputStream is;
                    boolean isJson = false;
                    // A status below 400 counts as registered. Example: 302 sets registerStatus to
                    // 1, but because it is not 2xx, onResult still shows the offline dialog.
                    if (code < 400) {
                        is = urlConnection.getInputStream();
                        // The content type must equal "application/json" exactly, ignoring case,
                        // so a value with a charset parameter is logged line by line instead of
                        // being parsed.
                        isJson = "application/json".equalsIgnoreCase(urlConnection.getContentType());
                        if (!isJson) {
                            Log.v("ConnectTestActivity", "HTTP: " + code + " " + urlConnection.getContentType());
                        }
                        registerStatus = 1;
                    } else {
                        is = urlConnection.getErrorStream();
                        registerStatus = 0;
                        // An error response also stops recording, so no data is pushed until a
                        // dialog button or a stop path changes the flag again.
                        OnlineFrameBuffer.recording = false;
                    }

                    // an error response may come without a body
                    if (is == null) {
                        return code;
                    }

                    // InputStreamReader uses the platform default charset here.
                    BufferedReader r = new BufferedReader(new InputStreamReader(is));
                    try {
                        if (!isJson) {
                            String line;
                            while ((line = r.readLine()) != null) {
                                Log.v("ConnectTestActivity", line);
                            }
                        } else {
                            StringBuilder total = new StringBuilder();
                            String line;
                            while ((line = r.readLine()) != null) {
                                total.append(line);
                            }
                            try {
                                JSONObject json = new JSONObject(total.toString());
                                // The patient name is looked up in order: payload.displayName,
                                // then a top-level displayName, then a top-level name.
                                if (json.has("payload")) {
                                    JSONObject payload = json.getJSONObject("payload");
                                    if (payload.has("displayName")) {
                                        patientName = payload.getString("displayName");
                                    }
                                } else if (json.has("displayName")) {
                                    patientName = json.getString("displayName");
                                } else if (json.has("name")) {
                                    patientName = json.getString("name");
                                }
                                Log.v("ConnectTestActivity", json.toString(2));
                            } catch (Throwable t) {
                                t.printStackTrace();
                                Log.v("ConnectTestActivity", "Data Error: " + total.toString());
                            }
                        }
                    } finally {
                        r.close();
                    }

                    return code;

                } catch (JSONException e) {
                    e.printStackTrace();
                    return -1;
                } catch (SocketTimeoutException ex) {
                    ex.printStackTrace();
                    return -2;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return -1;
                }
            }

            // Runs on the UI thread with the code from registerInBackground; the session is set up
            // before the status is shown, whether registration succeeded or not.
            protected void onResult(Integer i) {
                super.onPostExecute(i);
                // Now set up the session
                runSessionSetup();

                TextView status = (TextView) findViewById(R.id.textWebStatus);
                EditText webInfo = (EditText) findViewById(R.id.editText);
                // Only 2xx counts as success; negative error codes and codes of 300 or more go to
                // the else branch with a status message for the code.
                if (i >= 200 && i < 300) {
                    Log.v("ConnectTestActivity", "Register sucess");
                    status.setText(getString(R.string.webServiceIsOK));
                    webInfo.setText(getString(R.string.infoDispStrings, patientName));
                    showStartDialog(getString(R.string.infoDispStrings, patientName));
                } else {
                    webInfo.setText(getString(R.string.webRegisterFailed, WebServicePreferences.statusMessage(ConnectTest.this, i)));
                    status.setText(getString(R.string.webServiceHasError, WebServicePreferences.statusMessage(ConnectTest.this, i)));
                    showOfflineDialog(getString(R.string.webServiceHasError, WebServicePreferences.statusMessage(ConnectTest.this, i)));
                }
            }

            @Override
            protected Integer doInBackground(String[] params) {
                return registerInBackground(params);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                onResult(integer);
            }

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the UI thread before doInBackground, so the default name is
                // localized before the request starts.
                patientName = getString(R.string.patientUnknown);
                TextView status = (TextView) findViewById(R.id.textWebStatus);
                status.setText(getString(R.string.webServiceIsConnecting));
            }
        }).execute(serviceUrl);
    }

    /**
     * Prepares the connected master for streaming on a pool thread. It synchronizes the clock only
     * when measurement is not yet enabled, installs a new OnlineFrameBuffer with the device id,
     * push URL, auth header and gzip setting, attaches the value listeners and enables the link.
     * It then polls once a second while the master is busy, calling keepAlive on every round, and
     * onResult hides the progress bar and shows the plot; any error there finishes the activity.
     */
    protected void runSessionSetup() {
        (new AsyncTask<Integer, Integer, Long>() {

            protected Long runInBackground(Integer... params) {
                // Returning null still leads to onResult, so showPlot runs even when the service
                // is not connected.
                if (!service.isConnected()) return null;

                DeviceModel master = service.getMasterInfo();
                Controllable link = service.getMasterLink();

                if (master != null && !master.getDeviceInfo().isMeasurementEnabled()) {
                    link.synchronizeClock();
                }

                service.keepAlive();

                try {
                    String userInfo = authUser + ":" + authPass;
                    // without authentication the pushes carry no Authorization header
                    String basicAuth = authUser == null ? null : "Basic " + Base64.encodeToString(userInfo.getBytes("UTF-8"), Base64.NO_WRAP);

                    // The device id is the ninth entry of the first label set; any error while
                    // building the buffer is only logged, and the listeners are then attached to
                    // the master's current buffer.
                    String deviceId = master.getLabels(0)[8];
                    OnlineFrameBuffer buffer = new OnlineFrameBuffer(deviceId, baseUrl, basicAuth, gzipEnabled);
                    master.setBuffer(buffer);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                registerListeners(master);

                service.keepAlive();
                link.setEnabled(true);

                // poll while the master stays busy
                while (service.getMasterInfo() != null && service.getMasterInfo().isBusy()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return null;
                    }
                    service.keepAlive();
                }
                return 0L;
            }

            protected void onResult(Long someValue) {
                try {
                    ((ProgressBar) (findViewById(R.id.connecProgressBar))).setVisibility(View.GONE);
                    // showPlot creates the plot handler here, on the UI thread, so the redraw
                    // messages run on the UI looper.
                    showPlot();
                } catch (Throwable t) {
                    t.printStackTrace();
                    finish();
                }
            }

            @Override
            protected Long doInBackground(Integer[] params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(Long aLong) {
                onResult(aLong);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((ProgressBar) (findViewById(R.id.connecProgressBar))).setVisibility(View.VISIBLE);
            }
            // The poll may run for the whole session, so it keeps off the serial executor on which
            // the stop and cancel tasks run.
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    /**
     * Called once the service is available: it starts the GATT probe only when the service is not
     * yet connected, applies the fonts, shows the connecting message with the trimmed name, and
     * shows the progress bar only while no connection exists. The stop button works only while
     * connected; it fires the unregister request on its own thread and runs a task that resets the
     * link and disconnects, behind a "Disconnecting.." dialog.
     */
    @Override
    public void onServiceBound() {
        Intent intent = getIntent();

        String masterAddress = intent.getStringExtra("master_address");
        String masterName = intent.getStringExtra("master_name");

        if (!service.isConnected()) {
            connectToDevice(masterAddress);
        }

        if (masterName != null) {
            masterName = masterName.trim();
        }

        Log.i("ConnectTestActivity", "Connect to " + masterName + " at " + masterAddress);

        spo2View = (TextView) (findViewById(R.id.textViewSpO2));
        spo2View.setTypeface(boldFont);

        heartRateView = (TextView) (findViewById(R.id.textViewHR));
        heartRateView.setTypeface(boldFont);

        stepsView = (TextView) (findViewById(R.id.textViewSteps));
        stepsView.setTypeface(boldFont);

        // Runs after the three value views got boldFont, so the walk changes only the layout's
        // other bold text.
        applyBoldTypeface((ViewGroup) findViewById(R.id.rootLayout));

        TextView status = (TextView) findViewById(R.id.textWebStatus);
        status.setTypeface(regularFont);
        status.setText("");

        TextView msgView = (TextView) (findViewById(R.id.textConnect));
        msgView.setTypeface(regularFont);
        EditText rawInfo = (EditText) (findViewById(R.id.editText));
        rawInfo.setTypeface(regularFont);

        msgView.setText(getResources().getString(R.string.tryConnectGATT1, masterName));
        ProgressBar connecProgressBar = (ProgressBar) (findViewById(R.id.connecProgressBar));
        if (!service.isConnected()) {
            connecProgressBar.setVisibility(View.VISIBLE);
        } else {
            connecProgressBar.setVisibility(View.GONE);
        }

        Button closeBtn = (Button) (findViewById(R.id.buttonStopMeasure));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service.isConnected()) {
                    unregisterDevice();
                    (new AsyncTask<Integer, Integer, Integer>() {

                        // Created in onPreExecute, which runs before the background work, so
                        // onResult can dismiss it without a null check.
                        AlertDialog dialog;

                        protected Integer runInBackground(Integer... params) {
                            service.getMasterLink().reset();
                            service.disconnect();
                            return 0;
                        }

                        protected void onResult(Integer i) {
                            super.onPostExecute(i);
                            dialog.dismiss();
                            finish();
                        }

                        @Override
                        protected Integer doInBackground(Integer[] params) {
                            return runInBackground(params);
                        }

                        @Override
                        protected void onPostExecute(Integer integer) {
                            onResult(integer);
                        }

                        // This has no @Override annotation but still overrides
                        // AsyncTask.onPreExecute, so it runs on the UI thread before
                        // runInBackground.
                        protected void onPreExecute() {
                            super.onPreExecute();
                            OnlineFrameBuffer.recording = false;

                            // Progressdialog wird angezeigt
                            dialog = new AlertDialog.Builder(ConnectTest.this)
                                    .setTitle("Disconnecting..")
                                    .create();
                            dialog.show();
                        }
                    }).execute(1);
                }
            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the application context in a static field of ConnectionFactory; the application
        // context outlives this activity, so the static field does not keep the activity alive.
        de.vellenia.heally.ConnectionFactory.context = getApplicationContext();

        // Keeps the screen on, shows the activity over the lock screen, turns the screen on and
        // dismisses the keyguard, so the measurement view stays visible.
        int fullScreenFlags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        getWindow().addFlags(fullScreenFlags);

        setContentView(R.layout.activity_connect_test);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        boldFont = Typeface.createFromAsset(getAssets(), "font/Montserrat-Bold.otf");
        regularFont = Typeface.createFromAsset(getAssets(), "font/Montserrat-Regular.otf");

        // Runs in onCreate, before the receiver registered in onStart can start
        // registerWithServer, so the endpoints and credentials are already set when a request is
        // made.
        loadPreferences();
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Log.v("ConnectTestActivity", "Menu id: " + featureId + " item id " + item.getItemId());

        switch (item.getItemId()) {
            // The home action disconnects, forgets only the stored address (the stored name
            // stays), returns to the device list and finishes; the call to super still runs
            // afterwards.
            case android.R.id.home:
                service.disconnect();
                SharedPreferences settings = this.getSharedPreferences("appLaufPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("master_address");
                editor.commit();
                startActivity(new Intent(this, ListBleActivity.class));
                finish();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new receiver is made on every start and must be unregistered in onStop;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("de.vellenia.healthlab.de.vellenia.healthlab.heally.heally.MASTERDSC_UPDATED")) {
                    try {
                        service.getMasterInfo().getDeviceInfo();
                        if (service.isConnected()) {
                            TextView msgView = (TextView) (findViewById(R.id.textConnect));
                            // The battery voltage is divided by 100 for display, so a reading of
                            // 372 is shown as 3.72.
                            msgView.setText(String.format(getString(R.string.connectedWithBatt),
                                    service.getMasterName(), service.getMasterInfo().getDeviceInfo().getBatteryLevel(),
                                    ((float) service.getMasterInfo().getDeviceInfo().getBatteryVoltage()) / 100.0f));
                        } else {
                            Log.w("ConnectTestActivity", "Connecting? " + service.getStatusText());
                        }
                    } catch (Exception ex) {
                        Log.e("ConnectTestActivity", "BCR onReceive", ex);
                    }
                }
                // Connecting triggers the UI refresh and then registration; registration in turn
                // starts the session setup.
                if (intent.getAction().equals("de.vellenia.healthlab.de.vellenia.healthlab.heally.heally.MASTER_CONNECTED")) {
                    if (service.isConnected()) {
                        showConnectionState();
                        registerWithServer();
                    }
                }
            }
        };

        // listen for master updates and connects
        IntentFilter filter = new IntentFilter("de.vellenia.healthlab.de.vellenia.healthlab.heally.heally.MASTERDSC_UPDATED");
        filter.addAction("de.vellenia.healthlab.de.vellenia.healthlab.heally.heally.MASTER_CONNECTED");
        registerReceiver(statusReceiver, filter);

        // a plot started before the activity stopped is refreshed again
        if (plotHandler != null) plotHandler.startRendering(plotHandler.surface);
    }

    /**
     * Unregisters the receiver, disconnects and closes any GATT link still open, and stops the
     * plot loop by removing its pending message; onStart restarts that loop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(statusReceiver);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        if (plotHandler != null) plotHandler.removeMessages(1);
    }
}
