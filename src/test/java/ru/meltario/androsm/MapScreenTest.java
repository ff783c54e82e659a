/*
 * Robolectric tests that drive the whole map window through MapTest.start. They cover tile
 * download and caching, dragging, pinching and zoom controls, the Layers dialog, bookmarks,
 * location fixes and follow mode, the satellites dialog, the long-press menu, settings and
 * connectivity changes. Most checks use waitFor on the map's state or on requests counted by the
 * stub tile server, because downloads and zoom animations finish later. TestSupport's field helper
 * reads private fields of the map and its layers by name.
 */
package ru.meltario.androsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.meltario.androsm.TestSupport.draw;
import static ru.meltario.androsm.TestSupport.field;
import static ru.meltario.androsm.TestSupport.fix;
import static ru.meltario.androsm.TestSupport.sendFix;
import static ru.meltario.androsm.TestSupport.sendSatellites;
import static ru.meltario.androsm.TestSupport.requests;
import static ru.meltario.androsm.TestSupport.touch;
import static ru.meltario.androsm.TestSupport.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ZoomControls;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.meltario.androsm.LightingModeChangeListener.LightingMode;
import ru.meltario.androsm.layers.BookmarkLayer;
import ru.meltario.androsm.layers.DownloadingProvider;
import ru.meltario.androsm.layers.GMapsLayer;
import ru.meltario.androsm.layers.GPSLocationLayer;
import ru.meltario.androsm.layers.GridLayer;
import ru.meltario.androsm.layers.OSMLayer;
import ru.meltario.androsm.layers.YandexLayer;
import ru.meltario.androsm.projections.LatLon;

public class MapScreenTest extends MapTest {

	/**
	 * The scale alone isn't enough, since an animated zoom passes through intermediate scales; the
	 * zoomer must also have stopped.
	 */
	private void waitZoom(double zoom) throws Exception {
		Zoomer zoomer = field(map, "zoomer");
		waitFor(() -> Math.abs(proj.getScaleOsm() - zoom) < 1e-6 && !zoomer.isZooming());
	}

	/**
	 * Runs a full pause, stop and destroy before a fresh start, so only the state the map window
	 * saves itself survives.
	 */
	private void restart() {
		ctl.pause().stop().destroy();
		start();
	}

	@Test
	public void startDownloadsDrawsAndCachesTheTilesAroundTheCentre() throws Exception {
		// On a default start, the centre 55.033333, 82.916667 at zoom 15 lies in tile
		// 15_23931_10359, the CENTRE_TILE from MapTest.
		start();
		assertTrue(map.getBackgroundLayer() instanceof OSMLayer);
		assertEquals(55.033333, proj.getCenterLat(), 1e-5);
		assertEquals(82.916667, proj.getCenterLon(), 1e-5);
		assertEquals(15, proj.getScaleOsm(), 1e-9);

		draw(act);
		// Cached tiles sit in the external cache directory under the source tag, one file per
		// tile, named zoom_x_y.
		File tile = new File(act.getExternalCacheDir(), "osm-mapnik/" + CENTRE_TILE);
		waitFor(() -> tile.isFile());
		assertTrue(requests("tile.openstreetmap.org/15/23931/10359.png") > 0);
		TileDBEngine.TileCache info = new TileDBEngine.TileCache(act.getTileDB());
		// The ETag stored with the tile keeps its quotes, and the expiry date lies in the future.
		assertEquals("\"15-23931-10359\"", info.getTileEtag("osm-mapnik", CENTRE_TILE));
		assertTrue(info.getTileExpirationDate("osm-mapnik", CENTRE_TILE) > System.currentTimeMillis());

		waitFor(() -> draw(act).getPixel(200, 340) != Color.GRAY);
		assertEquals(255, Color.alpha(draw(act).getPixel(200, 340)));
	}

	@Test
	public void dragPinchButtonsAndKeysMoveAndZoomTheMap() throws Exception {
		start();
		double lon = proj.getCenterLon();
		// Dragging the finger 100 px to the left moves the view east, so the centre longitude
		// grows.
		touch(map, MotionEvent.ACTION_DOWN, 200, 300);
		touch(map, MotionEvent.ACTION_MOVE, 100, 300);
		touch(map, MotionEvent.ACTION_UP, 100, 300);
		assertTrue(proj.getCenterLon() > lon);
		proj.setCenter(55.03, -180.0011); // a tenth of a tile west of the world's edge
		draw(act);
		// With the view straddling the antimeridian, tiles of column 0 from the other side must be
		// requested too.
		waitFor(() -> requests("/15/0/") > 0);

		touch(map, MotionEvent.ACTION_DOWN, 130, 300);
		// Pointer index 1 shifted into the action marks the second finger going down, and the
		// fingers start 100 px apart.
		touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 300, 230, 300);
		// The spread grows from 100 to 200 px, a ratio of 2, which is exactly one zoom level, from
		// 15 to 16.
		touch(map, MotionEvent.ACTION_MOVE, 80, 300, 280, 300);
		assertEquals(16, proj.getScaleOsm(), 1e-6);
		touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 300, 280, 300);
		touch(map, MotionEvent.ACTION_UP, 80, 300);
		assertEquals(16, proj.getScaleOsm(), 1e-6);

		ZoomControls zc = (ZoomControls) act.findViewById(R.id.btZooms);
		// Child 0 of ZoomControls is the zoom-out button, taking 16 to 15, and the volume-up key
		// zooms back in, taking 15 to 16.
		zc.getChildAt(0).performClick();
		waitZoom(15);
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		waitZoom(16);

		touch(map, MotionEvent.ACTION_DOWN, 180, 320);
		touch(map, MotionEvent.ACTION_UP, 180, 320);
		// The two taps 100 ms apart fall within the double-tap timeout, and the double tap zooms
		// in one level, from 16 to 17.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(map, MotionEvent.ACTION_DOWN, 180, 320);
		touch(map, MotionEvent.ACTION_UP, 180, 320);
		waitZoom(17);
		Zoomer zoomer = field(map, "zoomer");
		synchronized (proj) { // holds the animation at its first step
			act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
			waitFor(zoomer::isZooming);
			zoomer.zoom(16); // the destination again, as zoom by speed asks at each fix
			// Asking again for the destination already being animated to must leave it at 16
			// rather than step one more level down.
			assertEquals(16, zoomer.getZoomDest(), 1e-6);
		}
		waitZoom(16);

		// At 18, the zoom-in button (child 1) changes nothing and is disabled, so 18 is the top of
		// the range.
		proj.setScaleOsm(18);
		zc.getChildAt(1).performClick();
		Thread.sleep(400);
		assertEquals(18, proj.getScaleOsm(), 1e-6);
		assertFalse(zc.getChildAt(1).isEnabled());
	}

	/** opens a dialog of the Layers menu as the screen shows it */
	private AlertDialog openLayers() {
		shadowOf(act).clickMenuItem(R.id.iLayers);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void chooseBackground(int item) throws Exception {
		openLayers();
		// The neutral button of the Layers dialog opens the list of background sources. Idling
		// shows that second dialog before its item is clicked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private void toggleLayer(int item) {
		shadowOf(openLayers()).clickOnItem(item);
	}

	@Test
	public void backgroundSourceSwitchesLayerLightingAndCacheTag() throws Exception {
		start();
		// Background item 4 switches to a dark lighting mode, and its tiles are cached under
		// ya-sat and fetched with l=sat.
		chooseBackground(4);
		assertTrue(map.getBackgroundLayer() instanceof YandexLayer);
		assertEquals(LightingMode.DARK, map.getLightingMode());
		draw(act);
		File dir = new File(act.getExternalCacheDir(), "ya-sat");
		waitFor(() -> dir.list() != null && dir.list().length > 0);
		assertTrue(requests("maps.yandex.net/tiles?l=sat") > 0);
	}

	@Test
	public void layersBackgroundCentreAndZoomSurviveRestart() throws Exception {
		start();
		// Layers item 0 toggles the grid. That, background item 3, and the new centre and zoom
		// must all come back after the restart.
		toggleLayer(0);
		assertNotNull(map.findLayer(GridLayer.class));
		chooseBackground(3);
		proj.setCenter(54.9, 83.1);
		proj.setScaleOsm(12);

		restart();
		assertNotNull(map.findLayer(GridLayer.class));
		assertTrue(map.getBackgroundLayer() instanceof GMapsLayer);
		assertEquals(54.9, proj.getCenterLat(), 1e-4);
		assertEquals(83.1, proj.getCenterLon(), 1e-4);
		assertEquals(12, proj.getScaleOsm(), 1e-6);

		toggleLayer(0);
		assertNull(map.findLayer(GridLayer.class));
	}

	private void tap(float x, float y) {
		touch(map, MotionEvent.ACTION_DOWN, x, y);
		touch(map, MotionEvent.ACTION_UP, x, y);
		// Idling past the double-tap timeout makes the tap count as a single tap, not the first
		// half of a double tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
	}

	@Test
	public void tapPutsABookmarkAndATapOnItRemovesIt() throws Exception {
		start();
		// Layers item 1 turns on bookmarks, and a tap then puts the mark exactly at the projection
		// of the tapped pixel.
		toggleLayer(1);
		BookmarkLayer marks = map.findLayer(BookmarkLayer.class);
		tap(200, 300);
		LatLon mark = field(marks, "mark");
		LatLon expected = new LatLon();
		proj.toReal(200, 300, expected);
		assertEquals(expected.lat, mark.lat, 1e-9);
		assertEquals(expected.lon, mark.lon, 1e-9);
		draw(act);

		// A tap 3 px across and 2 px down still counts as on the mark and removes it.
		tap(203, 302);
		assertNull(field(marks, "mark"));
	}

	@Test
	public void fixesMoveTheMarkerAndGpsCentreFollowsWithZoomBySpeed() throws Exception {
		// Zoom by speed is stored in the settings before the map window starts.
		SettingsActivity.getSharedPref(Robolectric.setupActivity(SettingsActivity.class)).edit()
				.putBoolean(SettingsActivity.PREF_APPEARENCE_ZOOMBYSPEED, true).commit();
		// Network fixes are sent below, so the shadow location manager reports that provider as
		// enabled.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		start();
		Location net = fix(55.02, 82.91, 0, 1000);
		net.setProvider(LocationManager.NETWORK_PROVIDER);
		sendFix(act, net);
		net = fix(55.03, 82.92, 0, 31000); // the next network fix, less accurate
		net.setProvider(LocationManager.NETWORK_PROVIDER);
		net.setAccuracy(500);
		sendFix(act, net);
		// Though less accurate, the later network fix still moves the marker.
		Location marker = field(map.findLayer(GPSLocationLayer.class), "loc");
		assertEquals(55.03, marker.getLatitude(), 1e-9);

		// This fix keeps the provider fix() gives it. After it, the map reports a fix and the
		// marker moves again.
		sendFix(act, fix(55.04, 82.93, 0, 1000));
		assertTrue(map.hasFix());
		marker = field(map.findLayer(GPSLocationLayer.class), "loc");
		assertEquals(55.04, marker.getLatitude(), 1e-9);

		// The GPS centre item recentres on the last fix and turns on follow mode.
		shadowOf(act).clickMenuItem(R.id.iGPSCenter);
		waitFor(() -> Math.abs(proj.getCenterLat() - 55.04) < 1e-9);
		assertTrue(map.isFollowingLocation());

		// While following, each fix recentres the map at once, and with zoom by speed this fix
		// also zooms the map out to 14.
		sendFix(act, fix(55.05, 82.95, 20, 5000));
		assertEquals(55.05, proj.getCenterLat(), 1e-9);
		waitZoom(14);

		// sendSatellites(3, 1) leaves the map's satellite counter at 3, the first count.
		sendSatellites(act, 3, 1);
		assertEquals(3, (int) field(map, "numSatellites"));
		draw(act);
	}

	@Test
	public void satellitesDialogShowsSatellitesAndTheFix() throws Exception {
		start();
		shadowOf(act).clickMenuItem(R.id.iSatInfo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SatView.SatViewDialog);
		assertTrue(dialog.isShowing());

		// The dialog's status lists both counts together, 2 + 3 = 5 satellites, and the dialog
		// also receives the fix.
		sendSatellites(act, 2, 3);
		sendFix(act, fix(55.04, 82.93, 0, 1000));
		SatView sat = field(dialog, "satView");
		GpsStatus st = field(sat, "st");
		int n = 0;
		for (Object s : st.getSatellites())
			n++;
		assertEquals(5, n);
		assertEquals(55.04, ((Location) field(sat, "loc")).getLatitude(), 1e-9);
	}

	@Test
	public void longPressTitlesTheMenuAndReloadTileFetchesItAgain() throws Exception {
		start();
		draw(act);
		File tile = new File(act.getExternalCacheDir(), "osm-mapnik/" + CENTRE_TILE);
		waitFor(() -> tile.isFile());

		touch(map, MotionEvent.ACTION_DOWN, 180, 320);
		// Idling past the long-press timeout with the finger down makes a long press. The menu it
		// opens is titled with the formatted coordinates of the pressed point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		touch(map, MotionEvent.ACTION_UP, 180, 320);
		LatLon under = new LatLon();
		proj.toReal(180, 320, under);
		assertEquals(Utils.formatLatLon(under), ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// The reload must raise the request count for the centre tile even though the tile is
		// already cached.
		int before = requests("/15/23931/10359.png");
		shadowOf(act).clickMenuItem(R.id.iReloadTile);
		waitFor(() -> requests("/15/23931/10359.png") > before);
	}

	@Test
	public void settingsScreenChangesBacklightOfflineAndDebugging() throws Exception {
		ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = sc.get();
		((CheckBoxPreference) settings.findPreference(SettingsActivity.PREF_APPEARENCE_KEEPBACKLIGHT)).setChecked(true);
		((CheckBoxPreference) settings.findPreference(SettingsActivity.PREF_NETWORK_OFFLINE)).setChecked(true);
		((CheckBoxPreference) settings.findPreference(SettingsActivity.PREF_DEBUGGING)).setChecked(true);
		assertNotNull(settings.findPreference(SettingsActivity.PREF_NETWORK_ONLYWIFI));
		assertNotNull(settings.findPreference(SettingsActivity.PREF_NETWORK_RESPECT_CACHE));
		assertNotNull(settings.findPreference(SettingsActivity.PREF_APPEARENCE_SHOWORIENTATION));
		// After the pause GLOBAL_DEBUG is on. It is static, so it is reset to keep other tests
		// from inheriting it.
		sc.pause();
		assertTrue(SettingsActivity.GLOBAL_DEBUG);
		SettingsActivity.GLOBAL_DEBUG = false;

		start();
		// Keep backlight puts FLAG_KEEP_SCREEN_ON on the window, and offline mode means drawing
		// requests no tile within 300 ms.
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		draw(act);
		Thread.sleep(300);
		assertEquals(0, requests(".png"));
	}

	/**
	 * Builds the system connectivity broadcast, where no NetworkInfo means no connectivity. Idling
	 * the main looper lets receivers handle it before the caller checks.
	 */
	private void sendConnectivity(NetworkInfo info) {
		Intent ii = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		ii.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, info == null);
		ii.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
		act.sendBroadcast(ii);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void networkChangesReachTheTileProviders() throws Exception {
		start();
		DownloadingProvider background = (DownloadingProvider) map.getBackgroundLayer();
		// Waiting until the initial downloads finish and then clearing the log makes the count
		// below see only requests made after going offline.
		waitFor(() -> background.getDownloadState() == DownloadingProvider.DownloadState.Nothing);
		TestSupport.server.requests.clear();
		sendConnectivity(null);
		assertEquals(ConnectivityListener.State.NO_INET, map.getCurrentConnectivityState());
		// A new centre needs new tiles, yet none may be requested while the state is NO_INET.
		proj.setCenter(56.0, 84.0);
		draw(act);
		Thread.sleep(300);
		assertEquals(0, requests(".png"));

		// A connected Wi-Fi network gives INET_WIFI, and drawing then fetches tiles again.
		sendConnectivity(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(ConnectivityListener.State.INET_WIFI, map.getCurrentConnectivityState());
		draw(act);
		waitFor(() -> requests(".png") > 0);
	}
}
