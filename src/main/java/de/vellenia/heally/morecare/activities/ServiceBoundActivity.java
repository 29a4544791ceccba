package de.vellenia.heally.morecare.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import de.vellenia.heally.morecare.service.MasterService;

/**
 * Activity that connects to the MasterService and triggers onServiceBound() as long
 * as the activity is visible
 *
 */
public class ServiceBoundActivity extends FragmentActivity {

	/**
	 * Client->service communication
	 */
	protected MasterService service;
	
	/**
	 * Manage service connection
	 */
	protected ServiceConnection connection;
	
	
	/**
	 * Called after the service has been bound.
	 */
	public void onServiceBound(){
		
	}
	
	/**
	 * Called after the service has been disconnected.
	 */
	public void onServiceUnbound(){
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One connection object is created so that the same instance is passed to bindService and
		// unbindService.
		connection = new ServiceConnection() {
			
			public void onServiceDisconnected(ComponentName name) {
				// This fires when the service process dies, not on unbindService. The service
				// field is left as it was.
				onServiceUnbound();
				
			}
			public void onServiceConnected(ComponentName name, IBinder service) {
				// This cast only holds for MasterService's own in-process LocalBinder.
				MasterService.LocalBinder binder = (MasterService.LocalBinder) service;
				ServiceBoundActivity.this.service = binder.getService();
				onServiceBound();
				
			}
		};
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Binding in onStart and unbinding in onStop keep the service bound while the activity is
		// visible.
		bindService(new Intent(this, MasterService.class), connection, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unbindService(connection);
	}
	
}
