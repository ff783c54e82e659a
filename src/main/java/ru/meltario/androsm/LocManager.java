/*
 * Process-wide singleton around an Android LocationManager that registers location and GPS status
 * listeners through wrapper objects. Each caller's listener maps to one wrapper, and the wrapper
 * is what the platform actually holds. Removing a listener clears its wrapper before unregistering
 * it, so callbacks already dispatched to the wrapper are dropped rather than reaching the removed
 * listener. getInstance(LocationManager) must be called first; the no-argument form returns null
 * until then.
 */
package ru.meltario.androsm;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class LocManager {
	/**
	 * Created lazily by getInstance(LocationManager) and never reset in this class.
	 */
	private static LocManager inst = null;
	
	private LocationManager locMan;
	private Map<LocationListener, LocationListenerWrapper> locationMap = new HashMap<LocationListener, LocationListenerWrapper>();
	
	private Map<GpsStatus.Listener, GpsStatusWrapper> gpsStatusMap = new HashMap<GpsStatus.Listener, GpsStatusWrapper>();

	/**
	 * Public status code for callers; it is not used within this class.
	 */
	public final static int STATUSCHANGE_NOFIX = 0x123456;
	
	private boolean canGps;
	
	public static LocManager getInstance(LocationManager man) {
		if (inst==null) {
			inst = new LocManager(man);
		} else {
			// A later call with a different manager only logs; the first manager stays in use.
			if (inst.locMan != man) {
				Utils.loge("LocManager: passing another LocationManager");
			}
		}
		return inst;
	}
	
	public static LocManager getInstance() {
		return inst;
	}

	private LocManager(LocationManager man) {
		locMan = man;
		// Computed once at construction; a null manager counts as no GPS support.
		canGps = (locMan!=null) && locMan.getAllProviders().contains(LocationManager.GPS_PROVIDER);
	}
	
	public boolean isGpsSupported() {
		return canGps;
	}
	
	/**
	 * Throws if any location or GPS status listener is still registered, letting callers check
	 * that every add was matched by a remove.
	 */
	public void checkSanityExit() {
		if (!inst.gpsStatusMap.isEmpty()) throw new RuntimeException("LocManager: creating new instance without clearing previous one from GPSStatus.Listeners!");
		if (!inst.locationMap.isEmpty()) throw new RuntimeException("LocManager: creating new instance without clearing previous one from LocationListeners!");
	}
	
	public synchronized void addGpsLocationListener(LocationListener list, int timeInterval) {
		LocationListenerWrapper wrapper;
		// Reuses the wrapper already mapped to this listener, so removeLocationListener finds the
		// one object the platform holds for it.
		if (locationMap.containsKey(list)) {
			wrapper = locationMap.get(list);
		} else {
			wrapper = new LocationListenerWrapper(list);
			locationMap.put(list, wrapper);
		}
		// A minimum distance of 0 makes updates depend on the time interval alone.
		locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, timeInterval, 0, wrapper);
	}

	public synchronized void addNetworkLocationListener(LocationListener list, int timeInterval) {
		// When the network provider is disabled nothing is registered and the listener is not
		// added to the map.
		if (!locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Utils.logi("LocManager.addNetworkLocationListener: NETWORK PROVIDER not enabled");
		} else {
			LocationListenerWrapper wrapper;
			if (locationMap.containsKey(list)) {
				wrapper = locationMap.get(list);
			} else {
				wrapper = new LocationListenerWrapper(list);
				locationMap.put(list, wrapper);
			}
			locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, timeInterval, 0, wrapper);
		}
	}
	
	public synchronized void addGpsStatusListener(GpsStatus.Listener list) {
		GpsStatusWrapper wrapper;
		if (gpsStatusMap.containsKey(list)) {
			wrapper = gpsStatusMap.get(list);
		} else {
			wrapper = new GpsStatusWrapper(list);
		}
		// Runs on every call, storing an existing wrapper again without effect.
		gpsStatusMap.put(list, wrapper);
		locMan.addGpsStatusListener(wrapper);
	}
	
	public synchronized void removeLocationListener(LocationListener list) {
		if (locationMap.containsKey(list)) {
			LocationListenerWrapper wrapper = locationMap.get(list);
			// Clearing first stops any callback already dispatched to the wrapper from reaching
			// the listener.
			wrapper.clear();
			locMan.removeUpdates(wrapper);
			locationMap.remove(list);
		}
	}
	
	public synchronized void removeGpsStatusListener(GpsStatus.Listener list) {
		if (gpsStatusMap.containsKey(list)) {
			GpsStatusWrapper wrapper = gpsStatusMap.get(list);
			wrapper.clear();
			locMan.removeGpsStatusListener(wrapper);
			gpsStatusMap.remove(list);
		}
	}

	/**
	 * Passes straight to the platform, which fills the given GpsStatus or creates one when it is
	 * null.
	 */
	public GpsStatus getGpsStatus(GpsStatus stat) {
		return locMan.getGpsStatus(stat);
	}
	
	boolean isGpsEnabled() {
		boolean res = false;
		try {
			// Any exception from the platform check is read as disabled.
			res = canGps && locMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch(Exception ex) {
		}
		return res;
	}
	
	boolean isNetworkLocationEnabled() {
		boolean res = false;
		try {
			res = locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch(Exception ex) {
		}
		return res;
	}
	
	// захватывает текущий LocationListener
	private static class LocationListenerWrapper implements LocationListener {
		/**
		 * Null after clear(); each callback checks it, so the wrapper goes inert.
		 */
		private LocationListener aLis;
		LocationListenerWrapper(LocationListener ll) {
			aLis = ll;
		}
		void clear() { 
			aLis = null;
		}
		
		public void onLocationChanged(Location location) {
			if (aLis != null) aLis.onLocationChanged(location);
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (aLis != null) aLis.onStatusChanged(provider, status, extras);
		}
		public void onProviderEnabled(String provider) {
			if (aLis != null) aLis.onProviderEnabled(provider);
		}
		public void onProviderDisabled(String provider) {
			if (aLis != null) aLis.onProviderDisabled(provider);
		}
	}

	/**
	 * The same forward-until-cleared pattern as the location wrapper, applied to GPS status
	 * events.
	 */
	private static class GpsStatusWrapper implements GpsStatus.Listener {
		private GpsStatus.Listener aLis;
		GpsStatusWrapper(GpsStatus.Listener ll) {
			aLis = ll;
		}
		void clear() { 
			aLis = null;
		}

		public void onGpsStatusChanged(int event) {
			if (aLis != null) 
				aLis.onGpsStatusChanged(event);
		}
	}	
}
