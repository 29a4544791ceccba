package de.vellenia.heally.morecare.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import de.vellenia.device.DeviceInfo;
import de.vellenia.device.DeviceModel;
import de.vellenia.device.Master;
import de.vellenia.device.RequestTask;
import de.vellenia.heally.morecare.activities.ConnectTest;
import de.vellenia.healthlab.heally.morecare.R;
import de.vellenia.protocol.callback.Controllable;
import de.vellenia.protocol.callback.Message2;
import de.vellenia.protocol.callback.Resettable;
import de.vellenia.protocol.parse.TimeStamp;

import java.util.List;

/**
 * This service maintains the master link.
 */
public class MasterService extends Service implements Resettable{
	
	/**
	 * Unique identification
	 */
	public static final int NOTIFICATION = 1;
	
	
	/**
	 * Provides access to the master link for app and user
	 */
	private Master link;
	
	/**
	 * Messenger of the bound master link service
	 */
	Messenger messenger;
	
	/**
	 * Express wifi link requirement to system
	 */
	private WifiManager.WifiLock wifiLock;
	
	/**
	 * Task used for connecting to the master device
	 */
	private MasterConnectTask connectTask = null;
	
	/**
	 * Connection flag<br />
	 * reflects a master connection if set, may be slightly asynchronous to the actual link state. 
	 */
	private boolean connected;
	
	/**
	 * Connecting flag<br />
	 * used to guard against concurrent connects
	 */
	private boolean connecting;
	
	/**
	 * Last Service start Id
	 */
	private int startId;
	
	/**
	 * Package name of bound application
	 */
	private String boundPackage;
	
	/**
	 * Class name of bound application
	 */
	private String boundClass;
	
	/** name of connected master
	 */
	private String masterName;

	/**
	 * Client binding
	 */
	LocalBinder binder = new LocalBinder();

	/**
	 * Service connection to bind other service
	 */
	private ServiceConnection bindConnection = new ServiceConnection() {
		
		// The messenger is non-null only while the external link service is bound. bindMaster and
		// onDestroy use it to decide whether to unbind.
		public void onServiceDisconnected(ComponentName name) {
			messenger = null;
			boundPackage = null;
			boundClass = null;
		}
		
		public void onServiceConnected(ComponentName name, IBinder service) {
			messenger = new Messenger(service);
		}
	}; 
	

    /**
     * A class for clients binding to the service
     */
    public class LocalBinder extends Binder {
        public MasterService getService() {
            return MasterService.this;
        }
    }
	
	/**
	 * Connects to the master and synchronizes its clock if needed
	 */
	private class MasterConnectTask extends AsyncTask<Object, String, Long> {
		
		/**
		 * Tries to connect to the HEALLY Master device
		 * @return 1 if connected, null otherwise
		 */
		protected Long identifyMaster(Object...args) {
			Long masterTime = null;
			try {
				// Waits up to 35 s for the link to become ready.
				link.waitUntilReady(35000L);
				Log.v(MasterService.class.getSimpleName(), "Master Connected:");
				// A cancelled task returns null, so onConnected neither goes foreground nor logs
				// success.
				if(isCancelled()) {
					return masterTime; 
				}
				if(link.connect()) {
					connected = true;
					// onMasterIdentity is called only when the serial number differs from the last
					// recorded name.
					if(masterName == null || !masterName.equals( link.getState().getSerialNumber() )) {
						onMasterIdentity(link.getState().getSerialNumber(), link.getName());
						masterName = link.getState().getSerialNumber();
					}
				} else {
					Log.i(MasterService.class.getSimpleName(), "Master Identify failed");
				}
				if(isCancelled()) {
					Log.w(MasterService.class.getSimpleName(), "Master connect cancelled");
					return masterTime;
				}
				if(link == null) { // service may already be unbound or disconnected
					connected = false;
					connecting = false;
					return masterTime;
				}
				
				if(link.getState() != null)
					link.getState().setListener(MasterService.this);
				
				// A request of type 59 with no payload is sent. Its response is parsed as the
				// master's TimeStamp.
				if(connected) {
					Message2 message = new Message2() {
						public byte getType() { return 59; }
						public byte[] getPayload() { return null; }
					};
					RequestTask task = new RequestTask(link, message);
					DeviceInfo info = link.getState().getDeviceInfo();
					// check time and synchronize if needed
					Long time = System.currentTimeMillis(), delta;
					byte[] bytes = task.getResponse();
					if(bytes != null) {
						TimeStamp masterClock = new TimeStamp(bytes);
						// The delta is in ms, in either direction. For example, a master 45 s
						// behind gives 45000, which is above the 30000 (30 s) threshold and
						// triggers a sync.
						delta = Math.abs( time - masterClock.toMillis() );
						if(delta > 30000) {
							// No clock sync while a measurement runs.
							if(!info.isMeasurementEnabled()) {
								link.synchronizeClock();
								Log.i(MasterService.class.getSimpleName(), "Master time differs by "+delta+"ms, synchronized clock");
							} else {
								Log.i(MasterService.class.getSimpleName(), "Master time differs by "+delta+"ms but MESSUNG enabled, no sync!");
							}
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// On interrupt the link is shut down as well as marked disconnected.
				link.shutdown();
				connected = false;		
			} catch (Throwable e) {
				e.printStackTrace();
				connected = false;		
			}
			// Reached after success and after caught exceptions.
			connecting = false;
			// The return value is only a flag: 1 when connected, null otherwise. It is not a time.
			if(connected) masterTime = 1L;
			return masterTime;
		}
		
		/**
		 * Communicates to other components that 
		 * a master has been connected
		 */
		protected void onConnected(Long masterTime) {
			// The link is null if disconnect ran while the task was working, and the time is null
			// after a failed connect. No broadcast is sent then.
			if(link == null || masterTime == null) return;
			Intent i = new Intent("de.vellenia.healthlab.de.vellenia.healthlab.heally.heally.MASTER_CONNECTED");
			i.putExtra("master_name", masterName);
			i.putExtra("master_address", link.getName());
			sendBroadcast(i);
			// Both the broadcast and the foreground notification follow a successful connect only.
			setForegroundNotification(true);
		}
		
		@Override
		protected Long doInBackground(Object... args) {
			return identifyMaster(args);
		}
		
		@Override
		protected void onPostExecute(Long time) {
			onConnected(time);
		}
	}
	
	
	/**
	 * Quick and dirty Foreground notification
	 */
	@SuppressLint("NewApi")
	private Notification buildNotification(int iconId) {
		CharSequence title = getString(R.string.title_status_masterconnected);
		CharSequence text = String.format(getString(R.string.status_connected_master), masterName);
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(context, ConnectTest.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		Notification.Builder b = new Notification.Builder(this);
		b.setSmallIcon(iconId);
		b.setContentText(text);
		b.setContentTitle(title);
		b.setContentIntent(contentIntent);
		b.setOngoing(true);
		
		Notification notification = b.build();
		// These flags keep the notification from being cleared by the user.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		return notification;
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
			Log.i(MasterService.class.getSimpleName(), "Start Forground");
			// NOTIFICATION is 1. startForeground rejects an id of 0.
			startForeground(NOTIFICATION, notification);
		} else {
			stopForeground(true);
		}
	}
	
	
	/**
	 * Master identity received
	 * @param masterName master name
	 * @param masterLink master link address
	 */
	private void onMasterIdentity(String masterName, String masterLink) {
	}
	
	
	/** 
	 * Broadcasts the current master state.
	 */
	@Override
	public void reset() {
		Intent i = new Intent("de.vellenia.healthlab.de.vellenia.healthlab.heally.heally.MASTERDSC_UPDATED");
		// The status text is read outside the try. Failures reading the LCD lines are ignored and
		// those extras are left out.
		String status = link.getState().getStatusText();
		i.putExtra("master_status", status);
		try {
			i.putExtra("master_lcd_line1", link.getState().getLcdLine1());
			i.putExtra("master_lcd_line2", link.getState().getLcdLine2());
		} catch (Exception e) { }
		
		sendBroadcast(i);
		
	}


	/**
	 * Connect to a master device.<br />
	 * @param masterName - master serial number
	 * @param masterAddress - path to master device connection
	 */
	public void connect(String masterName, String masterAddress) {
		// While a connect task is running, further connect calls return silently.
		if(connecting) return;
		this.masterName = masterName;
		connecting = true;
		Log.i("MasterService", "Connect to: "+masterName);
		
		// The previous link is shut down before the new Master replaces it.
		disconnect();
		
		link = new Master(masterAddress);
		link.getState().setListener(this);
		connectTask = new MasterConnectTask();
		// Starts with null args. The task ignores its arguments.
		connectTask.execute((Object[])null);
		Uri uri = Uri.parse(masterAddress);
		try {
			// For "socket" URIs or any path, the first two path segments name the package and
			// class of an external link service. An address with fewer than two segments throws
			// here and is caught below, so only the local link is started.
			if("socket".equals(uri.getScheme()) || !"".equals(uri.getPath())) {
				List<String> pathSegments = uri.getPathSegments();
				String pkg = pathSegments.get(0);
				String cls = pathSegments.get(1);
				
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(pkg, cls));
				intent.putExtra("master_address", masterAddress);
				intent.putExtra("master_name", masterName);
				startService(intent);
				
				bindMaster(pkg, cls);
			}
		} catch (Throwable e) { e.printStackTrace(); }
		
	}
	
	
	/**
	 * Disconnect master device
	 */
	public void disconnect()
	{
		// stopSelf(startId) stops the service only if no newer start request has arrived. Bound
		// clients still keep it alive.
		stopSelf(startId);
		setForegroundNotification(false);
			
		if(link != null) {
			link.shutdown();
		}
		link = null;
		connected = false;
		if(wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
		
		if(messenger != null) {
			// Sends a message with what=4 to the bound link service.
			Message msg = Message.obtain(null, 4, 0, 0);
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();	
			}
		}
	}
	
	/**
	 * Bind to other master link services
	 * @param pkg Package name
	 * @param cls Class name
	 */
	public void bindMaster(String pkg, String cls) {
		// No-op if the same component is already bound.
		if(pkg.equals(boundPackage) && cls.equals(boundClass)) return;
		Intent bindIntent = new Intent();
		bindIntent.setComponent(new ComponentName(pkg, cls));
		// The previous external binding is released before binding the new one.
		if(messenger != null) unbindService(bindConnection);
		bindService(bindIntent, bindConnection, Context.BIND_AUTO_CREATE);
		boundPackage = pkg;
		boundClass = cls;
	}
	
	/** Flush the link channel */
	public void refresh() {
		if(link != null) link.flushChannel();
	}
	
	/** Send a soft reset to the master device */
	public void startSession() {
		// Requires a prior connect, since link is null before connect and after disconnect.
		link.softReset();
	}

	
	/**
	 * Provide Master connection for communication (Service Link)
	 */
    public Controllable getMasterLink() {
    	return link;
    }
    
    
	public String getStatusText() {
		String status = "Exception";
		// Returns "Exception" when there is no link or no state.
		try { status = link.getState().getStatusText(); }
		catch (Exception e) { }
		return status;
	}



	/** @return connection state */
	public boolean isConnected() { return connected; }

	/** @return name of the master */
	public String getMasterName() { return masterName; }

	/** @return connection string */
	public String getMasterAddress() { return link.getName(); }

	/** @return device description, null when disconnected */
	public DeviceModel getMasterInfo() { return link != null ? link.getState() : null; }	
	

	/**
	 * Poll pending responses on the link
	 */
	public void keepAlive() {
		// Does nothing once disconnected, like refresh.
		if(link != null) link.pollResponse();
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		de.vellenia.heally.ConnectionFactory.context = getApplicationContext();
		connected = false;
		Log.v(MasterService.class.getSimpleName(), "Create Masterservice");
	}

	
	@Override
	public void onDestroy() {
		Log.v(MasterService.class.getSimpleName(), "Destroy Masterservice");
		if(messenger != null) {
			unbindService(bindConnection);
		}
		setForegroundNotification(false);
		if(link != null){
			link.shutdown();
		}
		if(wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean redeliver = false;
		if(intent != null) {
			String masterName = intent.getStringExtra("master_name");
			String masterAddress = intent.getStringExtra("master_address");
			redeliver = intent.getBooleanExtra("master_redeliver_intent", false);
			
			if(masterAddress != null) {
				// Reconnects only when not connected or when the address changed.
				if(!connected || !masterAddress.equals(link.getName())) {
					connect(masterName, masterAddress);
				}
			}
		}
		this.startId = startId;
		// The intent is redelivered after a kill only when master_redeliver_intent is set.
		// Otherwise the service is not restarted.
		return redeliver ? Service.START_REDELIVER_INTENT : Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

}
