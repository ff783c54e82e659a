/*
 * Shows a map as a stack of layers drawn through one shared Mercator projection, then draws a
 * crosshair, scale bar, location-receiver icon, network overlay and speed readout on top. The view
 * receives location, GPS status, orientation and connectivity callbacks and passes each one to the
 * layers that implement the matching interface; addLayer and removeLayer keep those per-interface
 * sets in step with the layer set. Touch gestures pan, fling and pinch the projection, and Zoomer
 * handles zoom steps. Animated moves run on one daemon Timer and lock the projection while
 * rendering. pause() saves center, zoom, background class and persistent layer classes to shared
 * preferences; init() and resume() read them back.
 */
package ru.meltario.androsm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomControls;

import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import ru.meltario.androsm.LightingModeChangeListener.LightingMode;
import ru.meltario.androsm.layers.BaseBackgroundLayer;
import ru.meltario.androsm.layers.BaseLayer;
import ru.meltario.androsm.layers.BaseTileLayer;
import ru.meltario.androsm.layers.GPSLocationLayer;
import ru.meltario.androsm.layers.OSMLayer;
import ru.meltario.androsm.layers.Orderable;
import ru.meltario.androsm.layers.Touchable;
import ru.meltario.androsm.overlays.NetworkOverlay;
import ru.meltario.androsm.overlays.Overlay;
import ru.meltario.androsm.projections.LatLon;
import ru.meltario.androsm.projections.MerkatorProjection;
import ru.meltario.androsm.projections.Projection;
import ru.meltario.androsm.tracking.GPXTrackLayer;
import ru.meltario.androsm.tracking.TrackerService;

public class MapView extends View 
		implements LocationListener, SensorEventListener, GpsStatus.Listener, ConnectivityListener, Zoomer.ZoomListener {
	public static final int LAYERS_DIALOG_ID = 3499604;
	
	/**
	 * Preference keys written by pause(). init() reads the map source and the layer list, and
	 * resume() reads the center and zoom.
	 */
	private static final String PREF_CENTERLAT = "centerlat";
	private static final String PREF_CENTERLON = "centerlon";
	private static final String PREF_ZOOM = "zoom";
	private static final String PREF_LAYERS = "miscmaps";
	private static final String PREF_MAPSOURCE = "mapsource";
	
	// incoming location recieving indication
	private enum FixSource {GPS, NETWORK};
	
	// preferences
	private boolean zoomBySpeed;
	
	/**
	 * Sorts by ascending z-order for both layers and touchableLayers. A TreeSet treats layers with
	 * equal z-order as the same element, so contains, add and remove match on z-order alone.
	 */
	private Comparator<Orderable> comp = new ZorderComparator();

	private BaseBackgroundLayer mapLayer;
	/**
	 * Iterated in ascending z-order, so onDraw paints higher z-order layers on top of lower ones.
	 */
	private Set<BaseLayer> layers = new TreeSet<BaseLayer>(comp);
	private LightingMode currentLightingMode;
	
	/**
	 * One projection is handed to every layer by createLayer. It is also the monitor that onDraw
	 * and the timer tasks synchronize on, so a half-moved center is never rendered.
	 */
	private final Projection cProj = new MerkatorProjection(15.0);

	public Projection getProjection() {
		return cProj;
	}

	/**
	 * Delay in ms, after the user touches or pinches, before MoveToGpsTask recenters on the fix
	 * while follow mode is on.
	 */
	public static int UI_ACTIVATION_DELAY = 10000;		// ms
	
	/**
	 * A java.util.Timer runs its tasks one after another on a single daemon thread, so a queued
	 * flick or move waits for the running one to finish.
	 */
	private Timer panTimer = new Timer("PanTimer", true);
	
	private SensorManager sm;
	private Sensor orientSensor;

	private Drawable btOverlay;

	private Overlay networkOverlay;
	
	private LocManager lm;

	public MapView(Context context) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}
	
	public LightingMode getLightingMode() {
		return currentLightingMode;
	}
	
	public float getPixelDensity() {
		return dpiKoef;
	}
	
	/**
	 * common initialization code
	 */
	private void init()
	{
		// The long-press handler calls showContextMenu, which needs this registration.
		// AMainActivity's instance must therefore exist before the view is built.
		AMainActivity.getInstance().registerForContextMenu(this);
		
		
		// default center is set to Novosibirsk, Russia
		cProj.setCenter(55.033333, 82.916667);
		
		SharedPreferences pref = SettingsActivity.getSharedPref(getContext());
		
		Class bkgnd;
		try {
			// The stored value is a fully qualified class name. An empty default or a missing
			// class makes forName throw, and the OSM background is used instead.
			bkgnd = Class.forName(pref.getString(PREF_MAPSOURCE, ""));
		} catch (Exception e) {
			bkgnd = OSMLayer.class;
		}
		changeBackgroundLayer(bkgnd);
		
		// GPS layer is always present
		addLayer(new GPSLocationLayer(this, cProj));
		
		// create layers
		StringTokenizer tk = new StringTokenizer(pref.getString(PREF_LAYERS, ""), ",");
		while (tk.hasMoreTokens()) {
			try {
				addLayer(createLayer(Class.forName(tk.nextToken()).asSubclass(BaseLayer.class), false));
			} catch (ClassNotFoundException c) {
				Utils.logw("MapView(): " + c + " (probably old config files)");
			}
		}

		
		sm = (SensorManager) getContext().getSystemService(
				Context.SENSOR_SERVICE);
		// Without a sensor service orientSensor stays null, and pause() and resume() then skip
		// sensor registration.
		if (sm != null) {
			orientSensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		}
		
		
		// Zoomer reports level changes back through zoomChanged so that tile layers drop stale
		// queued tiles.
		zoomer = new Zoomer(cProj, this, AMainActivity.getInstance());
		zoomer.setZoomListener(this);

		// Only sets a flag; the viewport and icon position are computed on the first onDraw, when
		// the real size is known.
		resize();

		// One listener object serves both the single-touch GestureDetector and the pinch
		// MultitouchDetector, so scroll, fling and zoom share the same fields.
		mgd = new MapGestureDetector();
		gd = new GestureDetector(getContext(), mgd);
		md = new MultitouchDetector(getContext(), mgd);

		networkOverlay = new NetworkOverlay(this);
		
		btOverlay = getResources().getDrawable(R.drawable.overlay);
		
		ptSat.setAlpha(230);
		ptSat.setAntiAlias(true);
		ptSat.setTypeface(Typeface.DEFAULT_BOLD);
		// Every size below is given in density-independent units and multiplied by dpiKoef.
		// dpiKoef is a field initializer, so it is already set when the constructor calls init().
		ptSat.setTextSize(12f * dpiKoef);
		
		ptZoombar.setAntiAlias(true);
		ptZoombar.setStrokeWidth(2f * dpiKoef);
		ptZoombar.setTextSize(18 * dpiKoef);
		ptZoombar.setStrokeCap(Cap.ROUND);
		
		ptZoombarWhite.setColor(0xaaffffff);
		ptZoombarWhite.setAntiAlias(true);
		ptZoombarWhite.setTextSize(ptZoombar.getTextSize());
		ptZoombarWhite.setStyle(Style.STROKE);
		ptZoombarWhite.setStrokeCap(Cap.ROUND);
		
		ptHairline.setAntiAlias(false);
		ptHairline.setStrokeWidth(1);
		
		ptOverlay.setAntiAlias(true);
		ptOverlay.setColor(0xff000000);
		ptOverlay2.setStrokeWidth(3f * dpiKoef);
		ptOverlay2.setStyle(Style.STROKE);
		ptOverlay2.setAntiAlias(true);
		ptOverlay2.setColor(0xffffffff);
	}
	
	/**
	 * Loads the icon bitmaps and paint colors for the light or dark scheme and then tells every
	 * layer that listens for lighting changes. A repeated mode returns early, so the first call
	 * must start from a null mode. The bitmaps loaded here are the ones drawLocationReciever
	 * draws, and btSat's height places the icon in onDraw.
	 */
	private void changeLightingMode(LightingMode val) {
		if (val == currentLightingMode)
			return;
		
		switch (val) {
		case LIGHT:
			btSat = BitmapFactory.decodeResource(getResources(), R.drawable.satellite);
			btSatFollow = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_follow);
			btNet = BitmapFactory.decodeResource(getResources(), R.drawable.cell_station);
			btNetFollow = BitmapFactory.decodeResource(getResources(), R.drawable.cell_station_follow);
			ptSat.setColor(0xff0000ff);
			ptHairline.setColor(0xff000000);
			break;
		case DARK:
			btSat = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_light);
			btSatFollow = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_follow_light);
			btNet = BitmapFactory.decodeResource(getResources(), R.drawable.cell_station_light);
			btNetFollow = BitmapFactory.decodeResource(getResources(), R.drawable.cell_station_follow_light);
			ptSat.setColor(0xffffffff);
			ptHairline.setColor(0xffffffff);
			break;
		}
		this.currentLightingMode = val;
		
		for (Iterator<BaseLayer> iter = layers.iterator(); iter.hasNext();) {
			BaseLayer ll = iter.next();
			if (ll instanceof LightingModeChangeListener) {
				((LightingModeChangeListener) ll).lightingModeChanged(val);
			}
		}
		
		// Asks the VM to collect, so the bitmaps that were just replaced can be reclaimed.
		System.gc();
	}
	
	
	/**
	 * Gives the scale bar a 130 by 55 dp area the first time controls are attached. Until then
	 * zoomW and zoomH are 0, and drawZoomBar places the bar against the right and bottom edges.
	 */
	public void setZoomControls(ZoomControls zc) {
		zoomer.setZoomControls(zc);
		if ((zoomW == 0 || zoomH == 0)) {
			zoomW = (int) (130 * dpiKoef);
			zoomH = (int) (55 * dpiKoef);
		}
	}
	
	void resize() {
		sizeNeeded = true;
	}

	/**
	 * Window rectangle as the projection reports it. onDraw refreshes it, and the timer tasks read
	 * it to decide whether to animate a move.
	 */
	public Rect viewport = new Rect();

	
	/**
	 * Recomputes the viewport whenever the view size differs from the cached rectangle, then
	 * paints the gray background, the layers, the crosshair, scale bar, receiver icon, network
	 * overlay and speed in that order, so later items overlap earlier ones. A hidden view draws
	 * nothing.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (!visible)
			return;
		
		if (viewport.width() != getWidth() || viewport.height() != getHeight()) {
			sizeNeeded = true;
		}
		
		
		/* ajusting coordinates manually */
		if (sizeNeeded) {
			// new window size
			int WW = getWidth();
			int HH = getHeight();
			cProj.setViewport(WW, HH);
			cProj.getViewport(viewport);
			
			Utils.logi("MapView.onDraw(): new size is " + viewport);

			// The receiver icon keeps x at 10 and is placed 10 px above the bottom edge.
			btSatPos.y = HH - 10 - btSat.getHeight();
			sizeNeeded = false;
		}

		canvas.drawColor(Color.GRAY);
		

		
		// draw layers
		synchronized (cProj) {
			// Layers render while holding the projection lock, so FlickTask and the move tasks
			// cannot shift the center partway through a frame.
			for(BaseLayer ll: layers) {
				ll.render(canvas);
			}
		}
		
		// cursor
		if (! followingLocation) {
			// The 20 px crosshair marks the map center only while the view is not locked to the
			// GPS fix.
			int tx = cProj.getCenterMatchX();
			int ty = cProj.getCenterMatchY();
			canvas.drawLine(tx - 10, ty, tx + 10, ty, ptHairline);
			canvas.drawLine(tx, ty - 10, tx, ty + 10, ptHairline);
		}
		
		drawZoomBar(canvas);
		drawLocationReciever(canvas);
		
		// draw network layer
		networkOverlay.draw(canvas);

		
		// speed stays NaN until a fix reports one; a reported zero also hides the readout.
		if (! Double.isNaN(speed) && speed != 0) {
			drawSpeedOverlay(canvas);
		}
	}
	
	/**
	 * Measures the number at 30 dp and the unit at 20 dp, then sizes the padded background to
	 * their combined width, centered at the top edge. Both strings meet at x = cx - (w1+w2)/2 +
	 * w1: the number is right-aligned there and the unit left-aligned. For example, cx=240, w1=60,
	 * w2=40 gives a background spanning 190 to 290 plus padding and a joint at 250. Each string is
	 * drawn first with the 3 dp white stroke paint as a halo, then in black.
	 */
	private void drawSpeedOverlay(Canvas canvas) {
		String ts1 = String.format("%.1f", Utils.fromMps(speed));
		String ts2 = " " + Utils.getSpeedUnitString();
		
		float xscale = 0.9f;
		
		ptOverlay.setTextSize(30f * dpiKoef);
		float w1 = ptOverlay.measureText(ts1);
		float h = ptOverlay.getTextSize() * 0.8f / xscale;
		ptOverlay.setTextSize(20f * dpiKoef);
		float w2 = ptOverlay.measureText(ts2);

		
		Rect rr = new Rect();
		btOverlay.getPadding(rr);
		int cx = viewport.centerX();
		int cy = 0;

		btOverlay.setBounds(
				(int)(cx - (w1 + w2) / 2 - rr.left), 
				cy, 
				(int)(cx + (w1 + w2) / 2 + rr.right), 
				(int)(cy + h + rr.top + rr.bottom));
		btOverlay.draw(canvas);
		
		ptOverlay.setColor(0xff000000);

		ptOverlay.setTextScaleX(xscale);
		ptOverlay2.setTextScaleX(xscale);
		// A text size of 30/0.9 with a 0.9 horizontal scale makes the digits taller while keeping
		// about the width measured at 30. h uses the same ratio: 30 × 0.8 / 0.9 ≈ 26.7 dp.
		ptOverlay.setTextSize(30f * dpiKoef / xscale);
		ptOverlay2.setTextSize(ptOverlay.getTextSize());
		ptOverlay.setTextAlign(Align.RIGHT);
		ptOverlay2.setTextAlign(Align.RIGHT);
		canvas.drawText(ts1, 
				cx - (w1 + w2) / 2 + w1, 
				cy + h + rr.top, 
				ptOverlay2);
		canvas.drawText(ts1, 	
				cx - (w1 + w2) / 2 + w1, 
				cy + h + rr.top, 
				ptOverlay);
		
		// unit
		ptOverlay.setTextScaleX(1f);
		ptOverlay2.setTextScaleX(1f);
		ptOverlay.setTextSize(20f * dpiKoef);
		ptOverlay2.setTextSize(ptOverlay.getTextSize());
		ptOverlay.setTextAlign(Align.LEFT);
		ptOverlay2.setTextAlign(Align.LEFT);
		canvas.drawText(ts2, 
				cx - (w1 + w2) / 2 + w1, 
				cy + h + rr.top, 
				ptOverlay2);
		canvas.drawText(ts2, 
				cx - (w1 + w2) / 2 + w1, 
				cy + h + rr.top, 
				ptOverlay);
	}
	
	/**
	 * Nothing is drawn when GPS is disabled and there is no fix. The icon is faint at alpha 80
	 * without a fix and stronger at 200 with one. The follow variants show follow mode, and the
	 * cell-station icons replace the satellite ones when the current fix came from the network.
	 */
	private void drawLocationReciever(Canvas canvas) {
		if (!haveGps && !haveFix) 
			return;
		
		if (!haveFix) 
			ptSat.setAlpha(80);
		else
			ptSat.setAlpha(200);

		Bitmap src = followLocation ? btSatFollow : btSat;

		if (haveFix && locationFixSource == FixSource.NETWORK) {
			src = followLocation ? btNetFollow : btNet;
		}

		canvas.drawBitmap(src, btSatPos.x, btSatPos.y, ptSat);

		// The satellite count ends 4 dp left of the icon's horizontal center, with its baseline
		// 0.8 text heights below the icon top.
		if (numSatellites > 0) {
			String tsat = "" + numSatellites;
			canvas.drawText( tsat, 
					btSatPos.x + btSat.getWidth() / 2
					- ptSat.measureText(tsat) - 4 * dpiKoef,
					btSatPos.y + ptSat.getTextSize() * 0.8f,
					ptSat
			);
		}
	}
	
	/**
	 * Picks the shortest round distance, in the sequence 10, 20, 50, 100, 200, 500, 1000 m and so
	 * on, whose bar is at least 55 dp long. Each round multiplies by 2, 2.5 and 2 in turn. For
	 * example, at 0.5 px per metre and density 1: 10 m gives 5 px, then 10, 25 and 50 px, and 200
	 * m gives 100 px ≥ 55, so the bar reads 200m and is 100 px long.
	 */
	private void drawZoomBar(Canvas canvas) {
		//[1; 2; 5] * 10 ^ x
		double tt = cProj.getScalePPM();
		int sw = 0;
		int koef = 10;
		while (koef * tt < 55 * dpiKoef) {
			switch (sw % 3) {
			case 0:
				koef *= 2;
				break;
			case 1:
				koef = koef * 5 / 2;
				break;
			case 2:
				koef *= 2;
				break;
			}
			sw ++;
		}

		/*
		 * draw zoombar
		 */
		String tag;
		// Only values above 1000 switch to km, so 1000 shows as "1000m" and 2000 as "2km". Every
		// value past 1000 in the sequence is a whole number of km.
		if (koef > 1000) {
			tag = "" + (koef / 1000) + "km";
		} else {
			tag = "" + koef + "m";
		}
		float x = viewport.right - 10 * dpiKoef - zoomW / 2;
		float y = viewport.bottom - zoomH;
		float w2 = ptZoombar.measureText(tag) / 2;
		ptZoombarWhite.setStrokeWidth(2 * dpiKoef);
		canvas.drawText(tag, x - w2, y - 7 * dpiKoef, ptZoombarWhite);
		canvas.drawText(tag, x - w2, y - 7 * dpiKoef, ptZoombar);

		// Half the bar length in pixels, so the bar is centered on x. The white lines are drawn
		// first and wider so that the dark bar has an outline.
		float t = (float) tt * koef / 2;
		ptZoombarWhite.setStrokeWidth(4 * dpiKoef);
		canvas.drawLine(x - t, y, x + t, y, ptZoombarWhite);
		canvas.drawLine(x - t, y - 6 * dpiKoef, x - t, y, ptZoombarWhite);
		canvas.drawLine(x + t, y - 6 * dpiKoef, x + t, y, ptZoombarWhite);
		canvas.drawLine(x - t, y, x + t, y, ptZoombar);
		canvas.drawLine(x - t, y - 5 * dpiKoef, x - t, y, ptZoombar);
		canvas.drawLine(x + t, y - 5 * dpiKoef, x + t, y, ptZoombar);
		
		// While a zoom animation runs, the rounded zoom level is shown above the distance label.
		if (zoomer.isZooming()) {
			sw = (int) Math.round(cProj.getScaleOsm());
			tag = "" + sw;
			w2 = ptZoombar.measureText(tag) / 2;
			y = y - 10 * dpiKoef - ptZoombar.getTextSize();
			canvas.drawText(tag, x - w2, y, ptZoombarWhite);
			canvas.drawText(tag, x - w2, y, ptZoombar);
		}
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	
	/**
	 * GPS fixes are always taken. A network fix is taken only when there is no fix yet or the
	 * current fix is not from GPS, so once GPS has a fix, network updates are dropped until
	 * haveFix is cleared. An accepted fix updates the position and speed (kept from earlier if
	 * absent), may auto-zoom, recenters while locked, rearms a pending follow, notifies the
	 * layers, feeds the GPX layer while tracking runs, and repaints.
	 */
	public void onLocationChanged(Location loc) {
		// ignore NETWORK location if GPS location is alive
		if ("gps".equals(loc.getProvider())) {
			haveGps = true;
			locationFixSource = FixSource.GPS;
		} else if (! haveFix || locationFixSource != FixSource.GPS) {
			locationFixSource = FixSource.NETWORK;
			locationAcc = loc.getAccuracy();
		} else {
			return;
		}
		
		locationFix.lat = loc.getLatitude();
		locationFix.lon = loc.getLongitude();
		haveFix = true;
		if (loc.hasSpeed())
			speed = loc.getSpeed();
		
		if (zoomBySpeed && followingLocation && !Double.isNaN(speed) && zoomer.isAutozoomEnabled()) {
			zoomer.autoZoom(zoomer.zoomFromSpeed(speed));
		}
		
		// auto centering
		if (followingLocation) {
			cProj.setCenter(locationFix);
		}
		
		// check pan rearming conditions
		if (followLocation && waitToFollow) {
			waitToFollow = false;
			startGpsCentering(0);
		}
		
		// notify listeners
		for (LocationListener ll : locationListeners) 
			ll.onLocationChanged(loc);
		
		// service
		if (TrackerService.isRunning()) {
			GPXTrackLayer gpxLayer = this.findLayer(GPXTrackLayer.class);
			if (gpxLayer != null)
				gpxLayer.addLocation(loc);
		}

		// refresh layer
		requestRepaint();
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		Utils.logi("MapView.StatusChanged(" + provider + ", " + status + ", sats=" + extras.getInt("satellites"));
	}

	/**
	 * Only the GPS provider changes state here; other providers are only logged.
	 */
	public void onProviderEnabled(String provider) {
		Utils.logi("MapView.onProviderEnabled(" + provider + ")");
		if ("gps".equals(provider)) {
			haveGps = true;

			for (LocationListener ll: locationListeners)
				ll.onProviderEnabled(provider);

			requestRepaint();
		}
	}

	public void onProviderDisabled(String provider) {
		Utils.logi("MapView.onProviderDisabled(" + provider + ")");

		if ("gps".equals(provider)) {
			haveGps = false;
			haveFix = false;
			numSatellites = 0;
			for (LocationListener ll: locationListeners)
				ll.onProviderDisabled(provider);
			requestRepaint();
		}
	}

	/***
	 * GpsStatus.Listener methods
	 ***/
	private GpsStatus gpsStat = null;
	/**
	 * First fix and satellite status mark GPS as present. On each status event the satellites used
	 * in the fix are counted, and the view repaints only when the count changes. A drop to zero
	 * while a fix exists sends STATUSCHANGE_NOFIX to the listeners and clears the fix, which lets
	 * network fixes through again.
	 */
	public void onGpsStatusChanged(int c) {
		switch (c) {
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			haveGps = true;
			requestRepaint();
			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			haveGps = true;

			int newSat = 0;
			// The previous GpsStatus object is passed in so the location manager can fill it again
			// instead of creating a new one.
			gpsStat = lm.getGpsStatus(gpsStat);
			
			Iterator<GpsSatellite> it = gpsStat.getSatellites().iterator();
			while (it.hasNext()) {
				GpsSatellite sat = it.next();
				if (sat.usedInFix())
					newSat ++;
			}
			if (numSatellites != newSat) {
				numSatellites = newSat;
				
				// if we lost fix, notify location listeners
				if (numSatellites == 0 && haveFix) {
					for (LocationListener ll : locationListeners) {
						ll.onStatusChanged("gps", LocManager.STATUSCHANGE_NOFIX, null);
					}
					haveFix = false;
				}
				requestRepaint();
			}
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			Utils.logi("MapView.onGpsStatusChanged(GPS_EVENT_STOPPED)");
			haveGps = false;
			haveFix = false;
			numSatellites = 0;

			for (LocationListener ll: locationListeners)
				ll.onStatusChanged("gps", LocManager.STATUSCHANGE_NOFIX, null);
			
			requestRepaint();
			break;
		}
	}

	
	public boolean hasFix() {
		return haveFix;
	}
	
	
	public boolean isFollowingLocation() {
		return followLocation;
	}

	
	/**
	 * Stops location and sensor updates, then saves state through a single editor. Pausable layers
	 * write their own keys first, the map's center, zoom, background class and persistent layer
	 * classes follow, and one commit stores everything.
	 */
	public void pause() {
		
		// location updates
		if (lm != null) {
			lm.removeLocationListener(this);
			lm.removeGpsStatusListener(this);
			locationRegistered = false;
		}
		
		// sensors
		if (orientSensor != null) {
			sm.unregisterListener(this);
		}
		
		
		SharedPreferences pref = SettingsActivity.getSharedPref(getContext());
		SharedPreferences.Editor editor = pref.edit();
		
		// notify pausables
		for (Pausable l: pausables)
			l.pause(editor);
		
		// store map position and current extralayers
		editor.putFloat(PREF_CENTERLAT, (float) cProj.getCenterLat());
		editor.putFloat(PREF_CENTERLON, (float) cProj.getCenterLon());
		editor.putFloat(PREF_ZOOM, (float) cProj.getScaleOsm());
		editor.putString(PREF_MAPSOURCE, mapLayer.getClass().getName());
		
		StringBuilder v = new StringBuilder();
		for (BaseLayer ll : layers) {
			if (ll.isPersistent()) {
				v.append(ll.getClass().getName()).append(",");
			}
		}
		Utils.logi("MapView.store: layers are " + v);
		editor.putString(PREF_LAYERS, v.toString());
		
		editor.commit();
	}

	
	/**
	 * Restores the zoom-by-speed setting, zoom and center (defaulting to level 15 and the same
	 * point init uses), then re-registers for location and, if enabled, compass updates, and
	 * resumes the pausable layers. Setting waitToFollow means the first fix after resuming
	 * recenters the map when follow mode is on.
	 */
	public void resume() {
		SharedPreferences pref = SettingsActivity.getSharedPref(getContext());
		zoomBySpeed = pref.getBoolean(SettingsActivity.PREF_APPEARENCE_ZOOMBYSPEED, false);
		zoomer.setAutozoomEnabled(zoomBySpeed);
		if (followingLocation && zoomBySpeed) {
			zoomer.startAutozooming(0);
		}
		
		if (followLocation)
			waitToFollow = true;

		cProj.setScaleOsm(pref.getFloat(PREF_ZOOM, 15f));
		cProj.setCenter(pref.getFloat(PREF_CENTERLAT, 55.033333f), pref.getFloat(PREF_CENTERLON, 82.916667f));

		registerLocationManager();
		
		useCompass = pref.getBoolean(SettingsActivity.PREF_APPEARENCE_SHOWORIENTATION, false);
		if (useCompass && orientSensor != null)
			sm.registerListener(this, orientSensor,
					SensorManager.SENSOR_DELAY_UI);

		// notify pausables
		for (Pausable l: pausables)
			l.resume(pref);
		
		// move
		if (moveOnResume != null) {
			cancelPan();
			panTimer.schedule(new MoveToLocationTask(moveOnResume), 0);
			moveOnResume = null;
		}
	}

	
	/**
	 * Puts every layer into its degraded mode for drags, flings, pinches and animated moves;
	 * undegradeLayers ends it once motion stops.
	 */
	public void degradeLayers() {
		for(BaseLayer ll : layers) {
			ll.startDegradation();
		}
	}

	public void undegradeLayers() {
		for(BaseLayer ll : layers) {
			ll.stopDegradation();
		}
	}

	
	private boolean locationRegistered = false;
	/**
	 * The flag stops listeners from being registered twice when both setLocationManager and resume
	 * call this. The fix is cleared so an old position is not shown as current.
	 */
	private void registerLocationManager() {
		if (lm != null && !locationRegistered) {
			Utils.logi(this + " registering location manager");
			haveFix = false;
			lm.addGpsLocationListener(this, 500);
			lm.addGpsStatusListener(this);
			lm.addNetworkLocationListener(this, 30000);
			locationRegistered = true;
		}
	}
	/**
	 * Works whether it is called before or after resume(), because registerLocationManager runs
	 * whichever of the two comes second.
	 */
	void setLocationManager(LocManager lm) {
		this.lm = lm;
		gpsSupported = lm.isGpsSupported();
		haveGps = lm.isGpsEnabled();
		registerLocationManager();
	}

	
	// if the activity is paused, this variable keeps the coordinates of the position the map must be centered on onResume
	private LatLon moveOnResume = null;

	/**
	 * postInvalidate can be called off the UI thread, so the timer tasks repaint through here. A
	 * hidden view is not invalidated.
	 */
	public void requestRepaint() {
		if (visible)
			postInvalidate();
	}
	
	/**
	 * Tests whether (x, y) lies strictly inside a square of ss dp whose top-left corner is pt; for
	 * example, 35 dp at density 2 is a 70 px square.
	 */
	private boolean isInButton(PointF pt, float ss, float x, float y) { 
		ss *= dpiKoef;
		return (x > pt.x && x < pt.x + ss && y > pt.y && y < pt.y + ss);
	}
	
	/*** touch screen routines ***/
	
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// The event is consumed unless the multitouch detector used it, the gesture detector
		// rejected it, or it is an UP. Because || short-circuits, the gesture detector never sees
		// events the pinch detector took. UP always goes to onUp, which the simple gesture
		// listener has no callback for.
		int action = evt.getAction() & MotionEvent.ACTION_MASK;

		if (! (md.onTouchEvent(evt) || !gd.onTouchEvent(evt)
				|| (action == MotionEvent.ACTION_UP) ))
			return true;

		if (action == MotionEvent.ACTION_UP)
			return mgd.onUp(evt);

		return super.onTouchEvent(evt);
	}
	
	/**
	 * Volume keys zoom in or out on key-down, and both their down and up events are consumed. All
	 * other keys return false and skip View's default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		
		int act = event.getAction();
		if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			if (act == KeyEvent.ACTION_DOWN) 
				zoomer.zoomIn();
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (act == KeyEvent.ACTION_DOWN) 
				zoomer.zoomOut();
		} else {
			ret = false;
		}
		
		return ret;
	}
	
	
	/**
	 * Toggles GPS tracking
	 */
	public void toggleFollowLocation() {
		if (! followLocation) {
			followLocation = true;
			startGpsCentering(0);
		} else {
			followLocation = false;
			followingLocation = false;
			zoomer.interruptAutozooming();
			requestRepaint();
		}
	}


	/**
	 * Last touch point, updated on down, on each scroll step and on long press. It is both the
	 * scroll reference and the point the context menu uses.
	 */
	private PointF fingerPos = new PointF();

	public PointF getLastTapPosition() {
		return fingerPos;
	}
	
	/**
	 * Centers on GPS location after pan timeout
	 * 
	 */
	private void startGpsCentering(int interval) {
		if (zoomBySpeed)
			zoomer.startAutozooming(interval);
		
		cancelPan();
		panTask = new MoveToGpsTask();
		panTimer.schedule(panTask, interval);
	}


	private void cancelPan() {
		if (panTask != null)
			panTask.cancel();
	}


	/**
	 * Recieves orientation data from device sensor
	 */
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			for (BaseLayer ll : layers) {
				if (ll instanceof SensorEventListener)
					((SensorEventListener)ll).onSensorChanged(event);
			}
		}
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {	
	}


	
	/**
	 * Tells tile layers to drop tiles still queued for the level being left.
	 */
	@Override
	public void zoomChanged(int from, int to) {
		for (BaseLayer ll : layers) {
			if (ll instanceof BaseTileLayer) 
				((BaseTileLayer)ll).clearTileQueue(from);
		}
	}
	
	public void setVisible(boolean b) {
		visible = b;
	}

	
	/**
	 * Destroys every layer and removes cancelled tasks from the timer queue.
	 */
	public void destroy() {
		// destroy all layers
		for (BaseLayer ll : layers) 
			ll.destroy();
		panTimer.purge();
	}


	public void panToOnResume(LatLon pos) {
		moveOnResume = pos;
	}

	
	/**
	 * These sets are filled by addLayer and emptied by removeLayer, based on the interfaces each
	 * layer implements.
	 */
	private Set<Pausable> pausables = new HashSet<Pausable>();
	private Set<ConnectivityListener> connectivityListeners = new HashSet<ConnectivityListener>();
	private Set<LocationListener> locationListeners = new HashSet<LocationListener>();
	private SortedSet<Touchable> touchableLayers = new TreeSet<Touchable>(comp);
	
	/**
	 * Starts with no internet until the first connectivityChanged call, which stores the state and
	 * then passes it to every connectivity-aware layer.
	 */
	private State connState = State.NO_INET;
	
	public State getCurrentConnectivityState() {
		return connState;
	}

	@Override
	public void connectivityChanged(State state) {
		connState = state;
		for (ConnectivityListener ll: connectivityListeners) {
			ll.connectivityChanged(state);
		}
	}
	
	/**
	 * Layer add/remove routines
	 */
	
	public <T extends BaseLayer> T removeLayer(T ll) {
		if (ll instanceof Pausable)
			pausables.remove(ll);
		if (ll instanceof ConnectivityListener)
			connectivityListeners.remove(ll);
		if (ll instanceof Touchable)
			touchableLayers.remove(ll);
		if (ll instanceof LocationListener)
			locationListeners.remove(ll);
		
		if (layers.remove(ll)) {

			if (ll instanceof Pausable) {
				SharedPreferences.Editor ed = SettingsActivity.getSharedPref(getContext()).edit();
				((Pausable) ll).pause(ed);
				ed.commit();
			}
			
			ll.destroy();
			requestRepaint();
		}
		return null;
	}
	

	@SuppressWarnings("unchecked")
	public <T extends BaseLayer> T findLayer(Class<T> c) {
		for (BaseLayer ll : layers)
			if (ll.getClass() == c)
				return (T) ll;
		return null;
	}
	

	/**
	 * Null is ignored. A layer is registered with each listener set it qualifies for only when the
	 * layer set does not already hold a match, and the same object is returned either way.
	 */
	public <T extends BaseLayer> T addLayer(T ll) {
		if (ll == null)
			return null;

		if (! layers.contains(ll)) {
			layers.add(ll);
			if (ll instanceof Pausable)
				pausables.add((Pausable) ll);
			if (ll instanceof ConnectivityListener)
				connectivityListeners.add((ConnectivityListener) ll);
			if (ll instanceof Touchable)
				touchableLayers.add((Touchable) ll);
			if (ll instanceof LocationListener)
				locationListeners.add((LocationListener) ll);
			
			requestRepaint();
		}

		return ll;
	}
	

	/**
	 * Replaces exising layer
	 * 
	 * @param old existing layer
	 * @param newl new layer
	 * @return new layer
	 */
	public <T extends BaseLayer> T replaceLayer(BaseLayer old, T newl) {
		if (layers.contains(old)) {
			removeLayer(old);
			addLayer(newl);
			requestRepaint();
		} else {
			Utils.logw(this + ".replaceLayer(" + newl + ") nothing to replace");
		}
		
		if (newl instanceof Pausable) {
			((Pausable) newl).resume(SettingsActivity.getSharedPref(getContext()));
		}
		
		return newl;
	}
	
	// add or remove misc layers
	public void changeMiscLayer(Class targetClass, boolean add) {
		if (add) {
			BaseLayer ll = addLayer(createLayer(targetClass, false));
			if (ll instanceof Pausable) {
				((Pausable) ll).resume(SettingsActivity.getSharedPref(getContext()));
			}
		} else {
			removeLayer(findLayer(targetClass));
		}
		
		System.gc();
	}
	
	/**
	 * Switches map background
	 * 
	 * @param targetClass class object for layer, must be direct or indirect subclass of BaseBackgroundLayer
	 */
	public void changeBackgroundLayer(Class targetClass) {
		if (mapLayer == null || mapLayer.getClass() != targetClass) {
			BaseBackgroundLayer l = (BaseBackgroundLayer) createLayer(targetClass, true);
			if (l != null) {
				if (mapLayer != null) {
					mapLayer = replaceLayer(mapLayer, l);
				} else {
					mapLayer = addLayer(l);
				}
				changeLightingMode(mapLayer.getLightingMode());
				System.gc();
				requestRepaint();
			}
		}
	}
	
	/**
	 * Tries a (MapView, Projection, boolean) constructor first and falls back to (MapView,
	 * Projection). Any reflection failure, including an exception thrown inside the constructor
	 * and wrapped in InvocationTargetException, is logged, and null is returned.
	 */
	private <T extends BaseLayer> T createLayer(Class<T> c, boolean fillGaps) {
		try {
			try {
				
				return c.getConstructor(MapView.class, Projection.class, 
						boolean.class).newInstance(new Object[] {this, cProj, fillGaps});
				
			} catch (NoSuchMethodException ex) {
				
				return c.getConstructor(MapView.class, Projection.class)
						.newInstance(new Object[] {this, cProj});
				
			}
		} 
		catch (InstantiationException ex) { Utils.loge("MapView.switch layers", ex); }
		catch (IllegalAccessException ex) { Utils.loge("MapView.switch layers", ex); }
		catch (IllegalArgumentException ex) { Utils.loge("MapView.switch layers", ex); }
		catch (InvocationTargetException ex) { Utils.loge("MapView.switch layers", ex); }
		catch (NoSuchMethodException ex) { Utils.loge("MapView.switch layers", ex); }
		catch (NullPointerException ex) { Utils.loge("MapView.switch layers", ex); }
		
		return null;
	}
	
	
	public BaseLayer getBackgroundLayer() {
		return mapLayer;
	}

	/**
	 * Returns the live set, in ascending z-order.
	 */
	public Iterable<BaseLayer> getLayers() {
		return layers;
	}

	
	private Zoomer zoomer;

	/**
	 * Zoom level when a pinch starts; each pinch step is measured from it, and onZoomEnded reuses
	 * it for the rounded target.
	 */
	private double initZoom;

	/**
	 * Holds only the last MoveToGpsTask, so cancelPan cannot stop flick or move-to-location tasks.
	 */
	private TimerTask panTask;

	/**
	 * False until setVisible(true), so onDraw and requestRepaint do nothing before that.
	 */
	private boolean visible;

	private class MapGestureDetector extends GestureDetector.SimpleOnGestureListener implements
			MultitouchDetector.MultiTouchZoomListener 
	{
		@Override
		public void onShowPress(MotionEvent ev) {}
		
		@Override
		public void onLongPress(MotionEvent ev) {
			Utils.logi("onLongPress: " + ev.toString());
			fingerPos.set(ev.getX(), ev.getY());
			showContextMenu();
		}
		
		/**
		 * Converts the previous and current finger points to lat/lon and shifts the center by
		 * their difference, so the spot under the finger moves with it. For example, dragging down
		 * makes the new point's latitude lower, dlat positive, and the center moves north. Any
		 * drag also unlocks the view from the fix.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent evt, float distanceX, float distanceY) {
			isDragging = true;
			if (! mapLayer.isDegraded()) {
				degradeLayers();
			}

			LatLon prevLatLon = new LatLon();
			cProj.toReal(fingerPos.x, fingerPos.y, prevLatLon);

			LatLon newLatLon = new LatLon();
			cProj.toReal(evt.getX(), evt.getY(), newLatLon);

			double dlat = prevLatLon.lat - newLatLon.lat;
			double dlon = prevLatLon.lon - newLatLon.lon;

			cProj.setCenter(cProj.getCenterLat() + dlat, cProj
					.getCenterLon()
					+ dlon);
			fingerPos.set(evt.getX(), evt.getY());
			followingLocation = false;
			zoomer.interruptAutozooming();

			invalidate();

			return true;
		}

		/**
		 * A new touch postpones any pending recenter.
		 */
		@Override
		public boolean onDown(MotionEvent evt) {
			fingerPos.set(evt.getX(), evt.getY());
			cancelPan();
			return true;
		}
		
		/**
		 * Lifts inside the receiver icon are left to onSingleTapConfirmed. Elsewhere, follow mode
		 * re-arms recentering after the delay, and a finished drag undegrades the layers unless a
		 * flick is still animating; FlickTask undegrades them itself when it ends.
		 */
		public boolean onUp(MotionEvent evt) {
			if (!isInButton(btSatPos, 35, evt.getX(), evt.getY())) {
				if (followLocation) {
					Utils.logi("MapView.onTouch(): arming timer");
					startGpsCentering(UI_ACTIVATION_DELAY);
				}
				if (isDragging) {
					if (!isFlicking && mapLayer.isDegraded()) {
						undegradeLayers();
						requestRepaint();
					}
					isDragging = false;
				}
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) 
		{
			cancelPan();
			isFlicking = true;
			panTimer.schedule(new FlickTask(e1.getX(), e1.getY(), velocityX, velocityY), 0);
			
			return true;
		}
		

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (haveFix && isInButton(btSatPos, 35, e.getX(), e.getY())) {
				if (followLocation && ! followingLocation) {
					startGpsCentering(0);
				} else {
					toggleFollowLocation();
				}
				return true;
			}
			
			Rect r = networkOverlay.getBounds();
			if (r.contains((int) e.getX(), (int) e.getY())) {
				if (networkOverlay.onTouch(e)) {
					requestRepaint();
					return true;
				}
			}
			
			for (Touchable l : touchableLayers) {
				if (l.onTouch(e)) {
					requestRepaint();
					return true;
				}
			}
			return false;
		}
		

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			followingLocation = false;
			zoomer.interruptAutozooming();
			zoomer.startAutozoomingDelayed();
			zoomer.zoomAndKeepPosition(zoomer.getZoomDest() + 1, 
					e.getX(), e.getY());
			return true;
		}
		

		@Override
		public void onZoomStarted(float distance, PointF centerPoint) {
			initZoom = cProj.getScaleOsm();
			
			cancelPan();
			zoomer.interruptAutozooming();
			degradeLayers();
		}

		@Override
		public void onZoom(float distance, float relativeToStart) {
			// log2 of the finger distance ratio gives levels, so doubling the distance from 14
			// gives 15 and halving it gives 13. checkZoom returns -1 for a rejected level, and
			// that step is skipped.
			double zoom = zoomer.checkZoom(initZoom + Math.log(relativeToStart) / Math.log(2));
			if (zoom != -1) {
				cProj.setScaleOsm(zoom);
				requestRepaint();
			}
		}

		/**
		 * A pinch that shrank rounds down and one that grew rounds up; for example, 14.3 after
		 * growing becomes 15. With a ratio of exactly 1, the level from the start is used. Follow
		 * mode re-arms delayed recentering when detached; otherwise auto-zoom restarts after its
		 * delay.
		 */
		@Override
		public void onZoomEnded(float distance, float relativeToStart) {
			// quantize zoomlevel if necessary
			if (relativeToStart < 1) {
				initZoom = Math.floor(cProj.getScaleOsm());
			} else if (relativeToStart > 1) {
				initZoom = Math.ceil(cProj.getScaleOsm());
			}
			
			initZoom = zoomer.checkZoom(initZoom);
			if (initZoom != -1)
				zoomer.zoom(initZoom);
			
			if (followLocation && ! followingLocation) 
				startGpsCentering(UI_ACTIVATION_DELAY);
			else
				zoomer.startAutozoomingDelayed();
			
			undegradeLayers();
			requestRepaint();
		}
		
	}

	private boolean isDragging = false;
	private boolean isFlicking = false;

	private MultitouchDetector md;
	
	private GestureDetector gd;

	private MapGestureDetector mgd;
	
	/*** end of touch screen routines ***/

	private boolean followLocation = false;

	// if following, view centers right to GPS point, disabling for drag etc
	private boolean followingLocation = false;
	/**
	 * Last accepted fix, written by onLocationChanged and read by MoveToGpsTask on the timer
	 * thread.
	 */
	private LatLon locationFix = new LatLon();
	private FixSource locationFixSource = FixSource.GPS;

	private boolean waitToFollow = false;


	private boolean haveGps = false;
	
	private boolean haveFix = false;
	private double locationAcc;
	private int numSatellites = 0;
	private boolean useCompass;

	private boolean sizeNeeded = true;


	private boolean gpsSupported = false;

	/**
	 * Turns the fling velocity, in pixels per second, into a lat/lon change per 25 ms frame. The
	 * frame change is the difference between the start point and the start point plus one second
	 * of velocity, divided by 1000 and multiplied by 25. The loop runs nine frames, each 0.65
	 * times the last, so the total is about 2.8 times the first frame: 1000 px/s gives a 25 px
	 * first frame and about 70 px in all. Subtracting the change moves the content the way the
	 * finger flung.
	 */
	private class FlickTask extends TimerTask {
		private static final double DRAG = 0.65;
		private static final int STEPS = 10;

		private float sx, sy;
		private float vx, vy;

		private FlickTask(float x, float y, float velx, float vely) {
			sx = x;
			sy = y;
			vx = velx;
			vy = vely;
		}


		public void run() {
			int intl = 25;
			LatLon res = new LatLon();
			LatLon res2 = new LatLon();

			cProj.toReal(sx, sy, res);
			cProj.toReal(sx + vx, sy + vy, res2);
			double dlat = (res2.lat - res.lat) / 1000 * intl;
			double dlon = (res2.lon - res.lon) / 1000 * intl;

			try {
				degradeLayers();

				for (int i = 1; i < STEPS; i++) {
					synchronized(cProj) {
						cProj.setCenter(cProj.getCenterLat() - dlat, cProj.getCenterLon() - dlon);
					}

					dlat *= DRAG;
					dlon *= DRAG;

					requestRepaint();

					Thread.sleep(intl);
				}
			} catch (InterruptedException e) {
			} finally {
				// Runs even when the sleep is interrupted, so the flick flag and degraded layers
				// are always reset.
				isFlicking = false;
				undegradeLayers();
				requestRepaint();

			}
		}
	}


	/**
	 * Does nothing if follow mode was turned off meanwhile. Without a fix it sets waitToFollow so
	 * the next fix retries. Otherwise it animates seven 1/8 steps 25 ms apart when the fix is
	 * within twice the larger viewport side (1600 px for 480x800), and farther jumps snap straight
	 * there. The finally block always lands exactly on the fix and locks onto it.
	 */
	private class MoveToGpsTask extends TimerTask {
		public void run() {
			if (! followLocation)
				return;
			
			if (! haveFix) {
				waitToFollow = true;
			} else {
				final int STEPS = 8;
				double tlat = cProj.getCenterLat();
				double tlon = cProj.getCenterLon();
				double dlat = (locationFix.lat - tlat) / STEPS;
				double dlon = (locationFix.lon - tlon) / STEPS;
				
				PointF p1 = new PointF();
				PointF p2 = new PointF();

				cProj.toWin(locationFix.lat, locationFix.lon, p1);
				cProj.toWin(tlat, tlon, p2);
				p1.offset(- p2.x, - p2.y);

				float dist = p1.length();
				
				try {
					if (dist < 2 * Math.max(viewport.width(), viewport.height())) {
						degradeLayers();
						for (int i = 1; i < STEPS; i++) {
							synchronized(cProj) {
								cProj.setCenter(i * dlat + tlat, i * dlon + tlon);
							}
							requestRepaint();
							Thread.sleep(25);
						}
					}
				} catch (InterruptedException e) {
				} finally {
					undegradeLayers();
					cProj.setCenter(locationFix);
					followLocation = true;
					followingLocation = true;
					requestRepaint();
				}
			}
		}
	}
	
	/**
	 * Detaches from the fix and moves to the given point with the same seven-step animation and
	 * distance limit. It then re-arms delayed recentering when follow mode is on, so the view
	 * returns to the GPS position later.
	 */
	private class MoveToLocationTask extends TimerTask {
		LatLon ll;
		
		private MoveToLocationTask(LatLon loc) {
			super();
			ll = loc;
		}
		
		@Override
		public void run() {
			followingLocation = false;
			
			final int STEPS = 8;
			double tlat = cProj.getCenterLat();
			double tlon = cProj.getCenterLon();
			double dlat = (ll.lat - tlat) / STEPS;
			double dlon = (ll.lon - tlon) / STEPS;
			
			PointF p1 = new PointF();
			PointF p2 = new PointF();

			cProj.toWin(ll.lat, ll.lon, p1);
			cProj.toWin(tlat, tlon, p2);
			p1.offset(- p2.x, - p2.y);

			float dist = p1.length();
			
			try {
				if (dist < 2 * Math.max(viewport.width(), viewport.height())) {
					degradeLayers();
					for (int i = 1; i < STEPS; i++) {
						synchronized(cProj) {
							cProj.setCenter(i * dlat + tlat, i * dlon + tlon);
						}
						requestRepaint();
						Thread.sleep(25);
					}
				}
			} catch (InterruptedException e) {
			} finally {
				undegradeLayers();
				cProj.setCenter(ll);
				requestRepaint();
				if (followLocation) {
					Utils.logi("MapView.onTouch(): arming timer");
					startGpsCentering(UI_ACTIVATION_DELAY);
				}
			}
		}
	}


	private Bitmap btNet;

	private Bitmap btNetFollow;

	/**
	 * Display density factor used to scale every dp size and touch area in this view.
	 */
	final float dpiKoef = getResources().getDisplayMetrics().density;
	private Paint ptZoombar = new Paint();
	private Paint ptZoombarWhite = new Paint();
	private Bitmap btSat;
	private Bitmap btSatFollow;
	private Paint ptSat = new Paint();
	private Paint ptHairline = new Paint();
	
	private Paint ptOverlay = new Paint();
	private Paint ptOverlay2 = new Paint();
	
	/**
	 * Top-left of the receiver icon and of its touch square; only y changes, in onDraw.
	 */
	private PointF btSatPos = new PointF(10, 10);
	private int zoomW = 0;
	private int zoomH = 0;
	private double speed = Double.NaN;
	
	/**
	 * Subtracts z-orders, so lower values sort first, and a result of 0 makes the two layers count
	 * as one element in the TreeSets.
	 */
	static class ZorderComparator implements Comparator<Orderable> {
		public int compare(Orderable ll1, Orderable ll2) {
			return ll1.getZorder() - ll2.getZorder();
		}
	}
}
