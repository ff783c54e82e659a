/*
 * Stand-in for the device's GpsStatus support: Robolectric refuses the GpsStatus calls above API 30,
 * so this shadow of LocationManager (named in robolectric.properties) keeps the listeners that
 * LocManager adds and hands them the satellite status that the start or a test sends.
 */
package stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {
	private final Set<GpsStatus.Listener> gpsListeners = new LinkedHashSet<GpsStatus.Listener>();
	private GnssStatus lastStatus = new GnssStatus.Builder().build();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.remove(listener);
	}

	/**
	 * Ignores the passed status and reports first-fix time 0, unlike LocationManager, which
	 * refills a status passed in.
	 */
	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return GpsStatus.create(lastStatus, 0);
	}

	/** Sends a satellite status to every GpsStatus listener */
	public void sendSatelliteStatus(GnssStatus status) {
		lastStatus = status;
		for (GpsStatus.Listener ll : new ArrayList<GpsStatus.Listener>(gpsListeners))
			ll.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}
}
