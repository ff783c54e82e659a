/*
 * Drives recording and track management end to end on a 360×640 dp screen. The first test binds
 * TrackerService through Robolectric, starts tracking from the menu, feeds three locations and
 * stops. It then names the track through its dialog and reads the result back from TrackManager.
 * The second test opens TracksActivity from settings and uses its row menu and import item to
 * display, rename, export, import and delete. Dialogs are answered through the latest AlertDialog.
 */
package ru.meltario.androsm.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.meltario.androsm.TestSupport.draw;
import static ru.meltario.androsm.TestSupport.fix;
import static ru.meltario.androsm.TestSupport.sendFix;
import static ru.meltario.androsm.TestSupport.waitFor;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.meltario.androsm.AMainActivity;
import ru.meltario.androsm.MapView;
import ru.meltario.androsm.R;
import ru.meltario.androsm.SettingsActivity;
import ru.meltario.androsm.TestSupport;
import ru.meltario.androsm.projections.Projection;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TrackingTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/**
	 * Package-private so that TrackRulesTest can build points the same way.
	 */
	static Track.TrackPoint point(float lat, float lon, long time) {
		Track.TrackPoint pt = new Track.TrackPoint();
		pt.lat = lat;
		pt.lon = lon;
		pt.time = time;
		return pt;
	}

	private static AlertDialog latestDialog() {
		// Idles 100 ms so that a dialog posted by a click is showing before it is fetched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** answers the latest dialog with its OK, having typed text into its EditText */
	private static void answer(String text) {
		AlertDialog dlg = latestDialog();
		((EditText) shadowOf(dlg).getView()).setText(text);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startTrackRecordsFixesAndStopTrackSavesANamedTrack() throws Exception {
		ActivityController<AMainActivity> ctl = TestSupport.startMap();
		AMainActivity act = ctl.get();
		MapView map = (MapView) act.findViewById(R.id.vMap);
		// The service's binder is registered for this intent, so the activity's bindService
		// connects to this instance.
		ServiceController<TrackerService> service = Robolectric.buildService(TrackerService.class);
		Intent ii = new Intent(act, TrackerService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				ii, new ComponentName(act, TrackerService.class), service.get().onBind(ii));

		// The first click on the track item starts recording and asks for the service.
		shadowOf(act).clickMenuItem(R.id.iGpx);
		service.get().onCreate(); // the host starts the service that startService asked for
		ctl.pause().resume(); // before the connection has called back
		shadowOf(Looper.getMainLooper()).idle();
		// Recording must have requested TrackerService via startService.
		assertEquals(TrackerService.class.getName(), shadowOf(act).getNextStartedService().getComponent().getClassName());
		GPXTrackLayer layer = map.findLayer(GPXTrackLayer.class);
		for (int i = 0; i < 3; i++)
			sendFix(act, fix(55.03 + i * 0.001, 82.91, 1, 1000 + i * 3000));
		assertEquals(3, layer.getTrack().getPointCount());
		// Drawing runs the track layer's rendering with real points.
		draw(act);

		// The second click stops recording and asks for a name.
		shadowOf(act).clickMenuItem(R.id.iGpx);
		answer("Morning ride");
		// Service and activity are destroyed before the saved track is read back.
		service.destroy();
		ctl.pause().stop().destroy();

		TrackManager tm = TrackManager.getInstance(act);
		assertEquals(1, tm.getHeaders().size());
		assertEquals("Morning ride", tm.getHeaders().get(0).name);
		assertEquals(3, tm.findTrack(0).getPointCount());
	}

	/** a context menu item of the list's row pos, as a long press gives it */
	private static RoboMenuItem rowItem(int id, final int pos) {
		// getMenuInfo reports the row as position pos, which is what the activity reads to pick
		// the track.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, pos, pos);
			}
		};
	}

	private static String rowTitle(TracksActivity ta, int pos) {
		View row = ta.getListAdapter().getView(pos, null, ta.getListView());
		return ((TextView) row.findViewById(R.id.item_tracks_lbl_title)).getText().toString();
	}

	@Test
	public void tracksScreenDisplaysRenamesExportsImportsAndDeletes() throws Exception {
		TrackManager tm = TrackManager.getInstance(RuntimeEnvironment.getApplication());
		Track track = new Track();
		track.addPoint(point(55.1f, 83.0f, 1000));
		track.addPoint(point(55.11f, 83.01f, 4000));
		tm.saveTrack(track);

		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		Preference manage = settings.findPreference(SettingsActivity.BT_TRACKS_MANAGE);
		manage.getOnPreferenceClickListener().onPreferenceClick(manage);
		TracksActivity ta = Robolectric.buildActivity(TracksActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals(1, ta.getListAdapter().getCount());
		assertEquals(track.getHeader().name, rowTitle(ta, 0));

		ta.onContextItemSelected(rowItem(R.id.menu_item_tracks_display, 0));
		Intent display = shadowOf(ta).getNextStartedActivity();
		// The display intent must carry CLEAR_TOP and SINGLE_TOP so that a running map activity is
		// reused.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, display.getFlags());
		ActivityController<AMainActivity> ctl = TestSupport.startMap();
		Projection proj = ((MapView) ctl.get().findViewById(R.id.vMap)).getProjection();
		// The intent goes to the already running map activity, as SINGLE_TOP would deliver it.
		ctl.pause().newIntent(display).resume();
		// Displaying a track centres the map on its first point, 55.1, 83.0.
		waitFor(() -> Math.abs(proj.getCenterLat() - 55.1) < 1e-5 && Math.abs(proj.getCenterLon() - 83.0) < 1e-5);
		assertNotNull(((MapView) ctl.get().findViewById(R.id.vMap)).findLayer(GPXTrackLayer.class));
		ctl.pause().stop().destroy();

		ta.onContextItemSelected(rowItem(R.id.menu_item_tracks_rename, 0));
		answer("Evening walk");
		assertEquals("Evening walk", rowTitle(ta, 0));

		ta.onContextItemSelected(rowItem(R.id.menu_item_tracks_export, 0));
		// Export writes AndrOSM/<track file name>.gpx on external storage.
		File gpx = new File(Environment.getExternalStorageDirectory(), "AndrOSM/" + track.getHeader().filename + ".gpx");
		assertTrue(gpx.isFile());
		shadowOf(ta).clickMenuItem(R.id.menu_item_tracks_import);
		// A missing path shows the error toast and adds no row.
		answer(gpx.getPath() + ".missing");
		assertEquals(ta.getString(R.string.err), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ta.getListAdapter().getCount());
		shadowOf(ta).clickMenuItem(R.id.menu_item_tracks_import);
		answer(gpx.getPath());
		assertEquals(2, ta.getListAdapter().getCount());
		// The imported copy is appended as row 1 and keeps the renamed title.
		assertEquals("Evening walk", rowTitle(ta, 1));
		Track.TrackPoint back = tm.findTrack(1).getSegment(0).getPart(0).get(1);
		assertEquals(55.11f, back.lat, 0);
		assertEquals(83.01f, back.lon, 0);

		ta.onContextItemSelected(rowItem(R.id.menu_item_tracks_delete, 0));
		// Delete asks for confirmation first; its OK removes row 0 and leaves a single track, so
		// index 1 no longer exists.
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ta.getListAdapter().getCount());
		assertNull(tm.findTrack(1));
	}
}
