/*
 * Static helpers shared by the tests. reset() clears the singletons and restarts the tile server's
 * request log, and it must run before an activity is built. The other helpers reach private fields
 * by reflection and poll the main looper until a condition holds. They also render the window to a
 * bitmap, count the server's logged requests, and build GPS locations, satellite statuses and
 * multi-pointer touches.
 */
package ru.meltario.androsm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

import ru.meltario.androsm.layers.BaseTileLayer;
import ru.meltario.androsm.tracking.TrackManager;
import stubs.GpsStatusShadow;
import stubs.TileServer;

/** The host's part for the tests: fresh singletons, the tile server stand-in, mounted storage */
public final class TestSupport {
	/**
	 * Assigned by reset(); its requests list is filled by server threads and read by requests()
	 * under its own lock.
	 */
	public static TileServer server;

	/** resets the singletons that outlive a test and does the host's part */
	public static void reset() throws Exception {
		// Nulling inst makes the next getInstance build an object against the current test's
		// application.
		setStatic(LocManager.class, "inst", null);
		setStatic(BaseFileCache.class, "inst", null);
		setStatic(AMainActivity.class, "inst", null);
		setStatic(TrackManager.class, "inst", null);
		// TileInfo's pool is dropped as well, so tile objects from an earlier test are never
		// reused.
		setStatic(BaseTileLayer.TileInfo.class, "pool", null);
		SettingsActivity.GLOBAL_DEBUG = false;
		server = TileServer.startAsProxy();
		// The request log starts empty, so counts in a test see only that test's traffic.
		server.requests.clear();
		// Mounted storage is the default; tests that need it absent set MEDIA_REMOVED themselves.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	public static ActivityController<AMainActivity> startMap() {
		return Robolectric.buildActivity(AMainActivity.class).setup();
	}

	/**
	 * Writes a static field, private ones included. getDeclaredField looks only at cls itself, so
	 * a field inherited from a superclass throws NoSuchFieldException.
	 */
	public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** a private field's value */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object obj, String name) throws Exception {
		// Walks from the runtime class up the superclass chain, so inherited private fields are
		// found. The nearest declaring class wins when names repeat.
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(obj);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// Reached only when no class in the chain declares the name.
		throw new NoSuchFieldException(name);
	}

	/** runs the main looper until cond holds; fails after 10 s */
	public static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Uses the wall clock because the awaited work runs on real background threads, not on
		// Robolectric's clock.
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before each idle, so one that already holds returns at once.
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Idling runs whatever background threads posted to the main thread; the 20 ms sleep
			// gives those threads time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** draws the window as the screen does, which asks the layers for the tiles they lack */
	public static Bitmap draw(Activity act) {
		View root = act.getWindow().getDecorView();
		// The decor view must already be laid out: a zero width or height makes createBitmap
		// throw.
		Bitmap bt = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bt));
		return bt;
	}

	/** number of requests the tile server got whose URL holds part */
	public static int requests(String part) {
		int n = 0;
		// Locked because server threads may add requests while this loop reads.
		synchronized (server.requests) {
			for (String r : server.requests)
				if (r.contains(part))
					n++;
		}
		return n;
	}

	/**
	 * Builds a GPS location with 20 m accuracy and bearing 90. Time is in ms and elapsed realtime
	 * in ns, so time 3000 gives 3,000,000,000 ns.
	 */
	public static Location fix(double lat, double lon, float speed, long time) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(20);
		loc.setBearing(90);
		loc.setSpeed(speed);
		loc.setTime(time);
		loc.setElapsedRealtimeNanos(time * 1000000);
		return loc;
	}

	public static void sendFix(Context ctx, Location loc) {
		// simulateLocation hands the location to registered listeners; the idle then runs their
		// main-thread work before returning.
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void sendSatellites(Context ctx, int used, int unused) {
		GnssStatus.Builder b = new GnssStatus.Builder();
		// Satellites get svids 1 to used+unused, azimuth 90*i, and usedInFix only for the first
		// used ones. For example, used 2 and unused 1 gives svids 1, 2 and 3, with 1 and 2 used.
		for (int i = 0; i < used + unused; i++)
			b.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90 * i, true, true, i < used, false, 0, false, 0);
		// The LocationManager's active shadow must be GpsStatusShadow for this extract and cast to
		// work.
		GpsStatusShadow gps = Shadow.extract(ctx.getSystemService(Context.LOCATION_SERVICE));
		gps.sendSatelliteStatus(b.build());
	}

	/** sends a touch event with one or more pointers at x0, y0, x1, y1 ... */
	public static boolean touch(View v, int action, float... xy) {
		// An odd count drops its last value: five values make two pointers.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids run 0 to n-1 in argument order.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now. For pointer actions on a secondary pointer, the
		// caller must put the pointer index into action.
		MotionEvent ev = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		return v.dispatchTouchEvent(ev);
	}
}
