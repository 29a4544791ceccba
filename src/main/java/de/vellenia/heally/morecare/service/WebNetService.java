/*
 * Keeps a foreground notification for a master address and makes MasterService connect to that
 * address. onStartCommand passes each new address to startNetServer, which stores the name and
 * address, shows the notification, prepares a wake lock and a Wi-Fi lock, and binds to
 * MasterService. Once the binding is up, its callback starts a connect on a separate thread unless
 * MasterService is already connected to that address. onDestroy releases the Wi-Fi lock and drops
 * the binding.
 */
package de.vellenia.heally.morecare.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import de.vellenia.heally.morecare.AppLaufActivity;
import de.vellenia.healthlab.heally.morecare.R;

/**
 * This Service shows a foreground notification and has the MasterService
 * connect to the supplied master address
 *
 */
public class WebNetService extends Service {
	
	/**
	 * The current master; onStartCommand compares each incoming address with this one to skip
	 * repeated requests.
	 */
	private String masterAddress, masterName;
	
	/**
	 * The current binding to MasterService, replaced on each startNetServer and unbound in
	 * onDestroy.
	 */
	private ServiceConnection masterConnection;
	
	/**
	 * Set in the binding callback and set back to null once MasterService disconnects.
	 */
	private MasterService masterService;

	/**
	 * State after a connect request
	 */
	static final int STATE_CONNECT = 1;
	
	/**
	 * Current service state
	 */
	
	private int serviceState;
	
	/**
	 * Last Service start identifier
	 */
	private int lastStartId;

	/**
	 * Client binding
	 */
	WebNetBinder binder = new WebNetBinder();
	
	private PowerManager powerManager;
	
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * Lock used while accessing server
	 */
	private WifiManager.WifiLock wifiLock;
	
	/**
	 * Quick and dirty Foreground notification
	 */
	private Notification buildNotification(int iconId) {
		CharSequence title = getString(R.string.title_status_masterconnected);
		CharSequence text = String.format(getString(R.string.status_connected_master), masterName);
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(context, AppLaufActivity.class);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		Notification.Builder b = new Notification.Builder(this);
		b.setSmallIcon(iconId);
		b.setContentText(text);
		b.setContentTitle(title);
		b.setContentIntent(contentIntent);
		b.setOngoing(true);
		
		return b.build(); 
	}

	
	/**
	 * Start or stop foreground service notification
	 * 
	 * @param enabled set to true to enable background 
	 * services, false to disable
	 */
	private void setForegroundNotification(boolean enabled) {
		if(enabled) {
			int iconId = R.drawable.heallystatus3;
			Notification notification = buildNotification(iconId);
			// The icon resource id also serves as the foreground notification id, which
			// startForeground requires to be nonzero.
			startForeground(iconId, notification);
		} else {
			stopForeground(true);
		}
	}
	

	public void startNetServer(String masterName, String masterAddress) {
		serviceState = STATE_CONNECT;
		this.masterAddress = masterAddress;
		this.masterName = masterName;
		setForegroundNotification(true);
		
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WebServiceNetServer");
		
		// the lock of the previous master address is released before it is replaced
		if(wifiLock != null) wifiLock.release();
		wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "WebServiceNetServer_WIFI");
		// The lock is not reference counted, so one release undoes any number of acquires.
		wifiLock.setReferenceCounted(false);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The Wi-Fi lock is held only when the "keep_wifi_awake" preference is set, and that
		// preference defaults to off.
		if(pref.getBoolean("keep_wifi_awake", false)) {
			wifiLock.acquire();
		}
		
		// The earlier binding is dropped before a new connection object replaces it.
		if(masterConnection != null) unbindService(masterConnection);
		masterConnection = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				masterService = null;
			}
			public void onServiceConnected(ComponentName name,
					IBinder service) {
				masterService = ((MasterService.LocalBinder)service).getService();
				// Connects unless MasterService is already connected to this master address.
				if(!masterService.isConnected() || !WebNetService.this.masterAddress.equals(masterService.getMasterAddress())) {
					// The connect runs on its own thread, so this callback, which runs on the main
					// thread, returns without waiting for it.
					new Thread(new Runnable() {
						public void run() {
							masterService.connect(WebNetService.this.masterName, WebNetService.this.masterAddress);
						}
					}).start();
				}
			}
		};
		// bind to the master service
		bindService(new Intent(this, MasterService.class), masterConnection, BIND_AUTO_CREATE);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding clients get a binder that has no methods of its own.
		return binder;
	}

	@Override
	public void onDestroy() {
		// Releases the Wi-Fi lock and ends the MasterService binding made by startNetServer.
		if(wifiLock != null) wifiLock.release();
		if(masterConnection != null) unbindService(masterConnection);
		super.onDestroy();
	}

	
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String masterName = intent.getStringExtra("master_name");
			String masterAddress = intent.getStringExtra("master_address");
			serviceState = STATE_CONNECT;
		
			if(masterAddress != null) {
				// Only a changed address restarts the server; a repeat of the current address is
				// ignored, though the state is set in both cases.
				if(!masterAddress.equals(this.masterAddress)) {
					startNetServer(masterName, masterAddress);
				}
			}
		} else {
			// A null intent stops the service instead of connecting.
			stopSelf();
		}
		lastStartId = startId;
		// If the process is killed, the system redelivers the last intent, and the new instance
		// has no stored address, so startNetServer runs again with that master.
		return Service.START_REDELIVER_INTENT;
	}
	
	/**
	 * Client->service communication
	 */
	public class WebNetBinder extends Binder {
		
	}

	
}
