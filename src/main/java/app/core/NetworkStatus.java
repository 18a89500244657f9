/*
 * Classifies the device's current connectivity into a ConnectionState, then lets settings turn
 * roaming, mobile data or the probe's metered flag into NO_CONNECTIVITY. getInstance returns the
 * singleton and creates the static SystemConnectivityProbe on first use. The probe reads
 * ConnectivityManager and, on the first query, registers a NetworkCallback that keeps the metered
 * flag current. updateState recomputes state and reports whether it changed, isConnected calls it,
 * and start and stop manage the active flag, stop also unregistering the callback. Once
 * PERMISSION_DENIED is reached, updateState no longer recomputes.
 */
package app.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.provider.Settings.Secure;
import android.provider.Settings.SettingNotFoundException;

public final class NetworkStatus {

	public static enum ConnectionState{
		UNKNOWN, NO_CONNECTIVITY, WIFI_AVAILABLE, MOBILEDATA_AVAILABLE, OTHER_CONNECTION_AVAILABLE, PERMISSION_DENIED, MOBILEDATA_ROAMING, OTHER_CONNECTION_ROAMING
	}
	private static final NetworkStatus instance = new NetworkStatus(); 
	/**
	 * Set inside getInstance before the instance is returned, so any caller holding the instance
	 * finds the probe in place.
	 */
	private static ConnectivityProbe probe=null;
	    	
	public interface ConnectivityProbe{
	    public boolean isNetworkConnected(Context context, int networkType);
	    public boolean isNetworkRoaming(Context context, int networkType);
	    public boolean isDataRoamingEnabled(Context context);
	    public boolean isUnmetered(Context context);
	    public void stop();
	}
	
	/**
	 * An inner class, so it needs an enclosing NetworkStatus, which is why getInstance builds it
	 * with instance.new.
	 */
	public final class SystemConnectivityProbe implements ConnectivityProbe {
	    private ConnectivityManager connectivityManager=null;
		private NetworkCallback callback;
		/**
		 * True while the network counts as metered: the last capability report lacked NOT_METERED,
		 * or none has come yet. Starts true and changes only once the registered callback reports.
		 */
		boolean unmetered=true;
		
	    protected SystemConnectivityProbe(){}
	    /**
	     * Is network connection established
	     * (can be roaming)
	     */
	    @Override
	    public final boolean isNetworkConnected(final Context context, final int networkType) {
	        // The manager comes from the first context passed; contexts passed later are not used
	        // for it.
	        if (connectivityManager == null) {
	            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        }
	        // Every query here, in isNetworkRoaming and in isUnmetered registers the callback on
	        // first use; isDataRoamingEnabled does not.
	        if (callback==null) registerCallback();    	        
	        NetworkInfo networkInfo = null;
	        // -100 selects the active network instead of a network type
	        if (networkType != -100)
	            networkInfo = connectivityManager.getNetworkInfo(networkType);
	        else
	            networkInfo = connectivityManager.getActiveNetworkInfo();

	        return (networkInfo != null) && (networkInfo.isConnected());
	    }

	    /**
	     * registerNetworkCallback requires API level 21.
	     */
	    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
		private void registerCallback() {
		    final SystemConnectivityProbe self=this;
	        callback = new NetworkCallback() {
	            @Override
	            public final void onAvailable(Network network) {
	                super.onAvailable(network);
	            }

	            @Override
	            public final void onLost(Network network) {
	                super.onLost(network);
	            }

	            @Override
	            public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
	                super.onCapabilitiesChanged(network, networkCapabilities);
	                // Locking on the probe pairs this write on the callback thread with the locked
	                // read in isUnmetered.
	                synchronized(self){
	                    // Whichever network matching the request reported last overwrites the
	                    // flag; true means that report lacked NOT_METERED.
	                    self.unmetered = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
	                }
	            }
	        };
	        
	        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
        }

	 
		@Override
	    public final boolean isNetworkRoaming(final Context context, final int networkType) { 
	        if (connectivityManager == null) {
	             connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        }
	        if (callback==null) registerCallback();    	        	        	        
	        NetworkInfo networkInfo = null;
	        if (networkType != -100)
	            networkInfo = connectivityManager.getNetworkInfo(networkType);
	        else
	            networkInfo = connectivityManager.getActiveNetworkInfo();

	        return (networkInfo != null) && (networkInfo.isRoaming());
		}

		@Override
		public final boolean isDataRoamingEnabled(final Context context) { 
			try {
            	// A stored value of 1 means data roaming is on; a missing setting counts as off.
            	return (Secure.getInt(context.getContentResolver(), Secure.DATA_ROAMING) == 1);	
            } catch (SettingNotFoundException e) {        
            	return false;
            }
		}
		    
		@Override
		public final boolean isUnmetered(final Context context) { 
	        if (connectivityManager == null) {
	             connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        }
		    if (callback==null) registerCallback();    	        	        	        
	        synchronized(this){
	            return unmetered;
	        }
		}

		@Override
		public final void stop() {
            // Clearing callback lets the next query register a new one; if unregistering throws,
            // callback stays set and nothing is re-registered.
            if (connectivityManager!=null && callback!=null){
                try{
                    connectivityManager.unregisterNetworkCallback(callback);
                    callback=null;
                }catch(IllegalArgumentException e){}
            }
		}
	}
	    
	public static final synchronized NetworkStatus getInstance() { 
		if (probe==null) probe=instance.new SystemConnectivityProbe();
		return NetworkStatus.instance; 
	}

	/**
	 * Returns boolean indicating whether state has changed
	 */
	@SuppressLint("MissingPermission")
	public final boolean updateState(final Context context) {
		// PERMISSION_DENIED is sticky: once set, this returns false without asking the probe
		// again.
		boolean stateChanged = false;
		if (state == ConnectionState.PERMISSION_DENIED) return stateChanged;
		final ConnectionState oldState = this.state;
		try {
			// Wi-Fi wins over mobile, and mobile over the active network; with both Wi-Fi and
			// mobile up the state is WIFI_AVAILABLE.
			state = 
				probe.isNetworkConnected(context, ConnectivityManager.TYPE_WIFI) ? 
				ConnectionState.WIFI_AVAILABLE :
				probe.isNetworkConnected(context, ConnectivityManager.TYPE_MOBILE) ? 
					probe.isNetworkRoaming(context, ConnectivityManager.TYPE_MOBILE) ? 
						ConnectionState.MOBILEDATA_ROAMING : 
						ConnectionState.MOBILEDATA_AVAILABLE :
					probe.isNetworkConnected(context, -100)? 
						probe.isNetworkRoaming(context, -100) ? 
							ConnectionState.OTHER_CONNECTION_ROAMING : 
							ConnectionState.OTHER_CONNECTION_AVAILABLE : 
						ConnectionState.NO_CONNECTIVITY;
		} catch (SecurityException e) {
			// The steps below still run, so the metered check can replace PERMISSION_DENIED with
			// NO_CONNECTIVITY.
			state = ConnectionState.PERMISSION_DENIED;
		}
		// Roaming is only allowed when data roaming is on; then it becomes the matching AVAILABLE
		// state, otherwise NO_CONNECTIVITY.
		switch (state) {
			case MOBILEDATA_ROAMING:
			case OTHER_CONNECTION_ROAMING:
				if (probe.isDataRoamingEnabled(context)) {
					if (state == ConnectionState.MOBILEDATA_ROAMING)
						state = ConnectionState.MOBILEDATA_AVAILABLE;
					else if (state == ConnectionState.OTHER_CONNECTION_ROAMING)
						state = ConnectionState.OTHER_CONNECTION_AVAILABLE;
				} else {
					state = ConnectionState.NO_CONNECTIVITY;
				}
		}
		// Runs after the roaming step, so allowed mobile roaming must also pass this setting.
		if (state == ConnectionState.MOBILEDATA_AVAILABLE) {
			if (!SettingsReader.getInstance().isEnabled("ULSETT_a3")) {
					state = ConnectionState.NO_CONNECTIVITY;
			}			
		}
		// Unless this setting is on, any state, Wi-Fi included, becomes NO_CONNECTIVITY whenever
		// the probe's isUnmetered returns true.
		if (!SettingsReader.getInstance().isEnabled("ULSETT_a14")){
		    if (isUnmetered(context))
		        state = ConnectionState.NO_CONNECTIVITY;		    	
		}
		
		if (oldState != state) stateChanged = true;
		return stateChanged;
	}

	@SuppressLint("MissingPermission")
	private synchronized final boolean isUnmetered(Context context) {
		return probe.isUnmetered(context);
	}

	/**
	 * Only records start and stop; updateState does not read it.
	 */
	private boolean active;
	public ConnectionState state = ConnectionState.UNKNOWN;
	    
	public final synchronized boolean isConnected(final Context context) {
		updateState(context);
		// PERMISSION_DENIED counts as connected; the roaming states are never seen here because
		// updateState rewrites them.
		return (state == ConnectionState.PERMISSION_DENIED) ||
			   (state == ConnectionState.WIFI_AVAILABLE) || 
			   (state == ConnectionState.OTHER_CONNECTION_AVAILABLE) ||
			   (state == ConnectionState.MOBILEDATA_AVAILABLE);
	}
	
	/**
	 * Starts network availability monitoring
	 */
	public final synchronized void start(final Context context) {
		active = true;
		updateState(context);
		// Monitoring is marked inactive when the first update finds the permission missing.
		if (state == ConnectionState.PERMISSION_DENIED) active = false;
	}
	 
	/**
	 * Stops network availability monitoring
	 */
	public final synchronized void stop() {
		active = false;
		// Unregisters the probe's callback; the next probe query registers it again.
		probe.stop();
	}

	public final synchronized boolean isStarted() {
		return active;
	}

}
