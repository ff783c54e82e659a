/*
 * Bound service that records one track per lifetime. onCreate makes an empty Track, and bound
 * clients push locations through the binder's sendLocation, which appends each one and forwards it
 * to the current listener.
 */
package ru.meltario.androsm.tracking;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import ru.meltario.androsm.Utils;

/**
 * Records the track while the map hands it locations
 */
public class TrackerService extends Service {

	/**
	 * Static so that isRunning can be asked without binding. It is set in onCreate and cleared in
	 * onDestroy.
	 */
	private static boolean running = false;

	private final TrackerBinder binder = new TrackerBinder();
	private Track track;
	private TrackerListener listener;

	public interface TrackerListener {
		void onServiceStopped();
		void onTrackUpdate(Location loc);
		void onStopRequest();
	}

	public class TrackerBinder extends Binder {
		public void setTrackerListener(TrackerListener lis) {
			listener = lis;
		}

		public void removeTrackerListener() {
			listener = null;
		}

		public Track getTrack() {
			return track;
		}

		public void sendLocation(Location loc) {
			track.addLocation(loc);
			if (listener != null)
				listener.onTrackUpdate(loc);
		}
	}

	public static boolean isRunning() {
		return running;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Utils.logi("TrackerService.onCreate()");
		track = new Track();
		running = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		Utils.logi("TrackerService.onDestroy()");
		running = false;
		// running is cleared first, so a listener that checks isRunning from onServiceStopped
		// already sees false.
		if (listener != null)
			listener.onServiceStopped();
		super.onDestroy();
	}
}
