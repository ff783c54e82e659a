/*
 * Exercises area storing through the main activity's menu and through the settings screen, using
 * MapTest's start(), act, map, proj and ctl. The first test picks a zoom in the store dialog and
 * reads the expected tile count from the summary. It then stores the area and checks the tile
 * folder on external storage and the single bundle row in the tile database. After that it reuses
 * one StoreEngine for two more runs. The other tests cover the offline prompt, the missing-storage
 * alert and the path from the manage preference to the bundle list.
 */
package ru.meltario.androsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.meltario.androsm.TestSupport.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import ru.meltario.androsm.layers.BaseTileLayer;


public class StoreTest extends MapTest {

	/**
	 * Idling 100 ms of main-looper time lets the menu click build and show its dialog. The dialog
	 * returned is whichever was shown last, so it may be the offline or no-storage alert rather
	 * than the store dialog.
	 */
	private AlertDialog clickStore() {
		shadowOf(act).clickMenuItem(R.id.iStore);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void storeAreaDownloadsEveryTileDownToTheZoomAndRecordsABundle() throws Exception {
		start();
		AlertDialog store = clickStore();
		((Spinner) store.findViewById(R.id.storeZoomSpinner)).setSelection(3);
		// Changing the spinner makes the dialog recount tiles on the main looper, so the summary
		// is only current after this idle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		String summary = ((TextView) store.findViewById(R.id.storeSummary)).getText().toString();
		// The summary begins with the tile count followed by a space, so the text before the first
		// space is the number of files the folder must hold after storing.
		int count = Integer.parseInt(summary.substring(0, summary.indexOf(' ')));
		((EditText) store.findViewById(R.id.storeName)).setText("Akademgorodok");
		store.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click's work on the main thread, which shows the progress dialog while tiles
		// download elsewhere.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		// Stored tiles go under AndrOSM/<layer folder> on external storage, not under the external
		// cache dir that TileCacheTest reads.
		File dir = new File(Environment.getExternalStorageDirectory(), "AndrOSM/osm-mapnik");
		// waitFor keeps idling the main looper until the progress dialog closes, or fails after 10
		// s.
		waitFor(() -> !progress.isShowing());
		assertEquals(count, dir.list().length);
		// Names follow zoom_x_y, as TileInfo's cacheId shows in TileCacheTest, so this is a zoom-9
		// tile, matching the bundle's maxZoom below.
		assertTrue(new File(dir, "9_373_161").isFile());

		Cursor bundles = new TileDBEngine.TileBundles(act.getTileDB()).getBundles();
		assertTrue(bundles.moveToFirst());
		assertEquals("Akademgorodok", bundles.getString(bundles.getColumnIndex("name")));
		assertEquals(9, bundles.getInt(bundles.getColumnIndex("maxZoom")));
		// The stored bounds must enclose the map centre: minLat lies below it and maxLon lies east
		// of it.
		assertTrue(bundles.getDouble(bundles.getColumnIndex("minLat")) < proj.getCenterLat());
		assertTrue(bundles.getDouble(bundles.getColumnIndex("maxLon")) > proj.getCenterLon());
		// Exactly one bundle row may exist after one store.
		assertFalse(bundles.moveToNext());
		bundles.close();

		// The engine gets the layer, zoom 15 and the centre directly, without going through the
		// menu.
		StoreEngine engine = new StoreEngine(act);
		engine.update((BaseTileLayer) map.getBackgroundLayer(), 15, proj.getCenterLat(), proj.getCenterLon());
		// The loop asserts nothing; it passes only if each run closes its progress dialog within
		// waitFor's 10 s.
		for (int i = 0; i < 2; i++) { // the same engine stores a second time
			AlertDialog again = (AlertDialog) engine.getStoreDialog();
			again.show();
			((Spinner) again.findViewById(R.id.storeZoomSpinner)).setSelection(3);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Dialog storing = ShadowDialog.getLatestDialog();
			waitFor(() -> !storing.isShowing());
		}
	}

	@Test
	public void storeAsksFirstWhenOfflineAndAlertsWithoutStorage() throws Exception {
		// commit() writes synchronously, so the activity created by start() already sees offline
		// mode.
		SettingsActivity.getSharedPref(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(SettingsActivity.PREF_NETWORK_OFFLINE, true).commit();
		start();
		// While offline, the store item first shows a confirmation titled lbl_offline_title; its
		// OK leads on to the save-area dialog.
		AlertDialog ask = clickStore();
		assertEquals(act.getString(R.string.lbl_offline_title), shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(act.getString(R.string.title_save_area),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The activity is torn down so the next start() reads the new storage state on a fresh
		// activity.
		ctl.pause().stop().destroy();

		// With storage removed, the store item shows only the nocache alert, with its own title
		// and message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start();
		AlertDialog noStorage = clickStore();
		assertEquals(act.getString(R.string.lbl_nocache_title), shadowOf(noStorage).getTitle().toString());
		assertEquals(act.getString(R.string.lbl_nocache_desc), shadowOf(noStorage).getMessage().toString());
	}

	@Test
	public void manageStoredListsTheBundles() throws Exception {
		// The bundle is written through a separate engine and closed before any activity opens the
		// database.
		TileDBEngine db = new TileDBEngine(RuntimeEnvironment.getApplication());
		new TileDBEngine.TileBundles(db).saveBundle("Akademgorodok", 54.8, 83.0, 54.9, 83.2, 15, "class ru.meltario.androsm.layers.OSMLayer");
		db.close();

		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		Preference manage = settings.findPreference(SettingsActivity.BT_STORE_MANAGE);
		// The listener must report the click as handled and start BundleListActivity.
		assertTrue(manage.getOnPreferenceClickListener().onPreferenceClick(manage));
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(BundleListActivity.class.getName(), next.getComponent().getClassName());

		// The activity is built with the intent that settings sent, so it receives exactly what
		// the preference put in.
		BundleListActivity list = Robolectric.buildActivity(BundleListActivity.class, next).setup().get();
		ListAdapter ad = list.getListAdapter();
		assertEquals(1, ad.getCount());
		// A null convertView makes the adapter inflate a fresh row.
		View row = ad.getView(0, null, list.getListView());
		assertEquals("Akademgorodok", ((TextView) row.findViewById(R.id.item_bundles_lbl_title)).getText().toString());
	}
}
