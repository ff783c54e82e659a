/*
 * Tests tile fetching and caching against the test tile server. Several tests first run the map
 * until the centre tile is cached. Then they stop the activity, alter the file or its database
 * record, and start again to see how the second run reacts. The rest check network policy, the
 * union of storage and cache, TileInfo wrapping and equality, DownloadState merging, and zoom
 * limits.
 */
package ru.meltario.androsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.meltario.androsm.TestSupport.draw;
import static ru.meltario.androsm.TestSupport.field;
import static ru.meltario.androsm.TestSupport.requests;
import static ru.meltario.androsm.TestSupport.waitFor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ZoomControls;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.meltario.androsm.layers.BaseTileLayer.TileInfo;
import ru.meltario.androsm.layers.DownloadingProvider;
import ru.meltario.androsm.layers.DownloadingProvider.DownloadState;

public class TileCacheTest extends MapTest {
	/**
	 * Server path of the zoom-15 tile at x 23931, y 10359, in zoom/x/y order.
	 */
	private static final String CENTRE_URL = "/15/23931/10359.png";

	private File startAndCacheCentreTile() throws Exception {
		start();
		// Cached tiles live in the external cache dir under the layer's folder name.
		File tile = new File(act.getExternalCacheDir(), "osm-mapnik/" + CENTRE_TILE);
		DownloadingProvider background = (DownloadingProvider) map.getBackgroundLayer();
		// Waiting for an idle provider as well as the file ensures the download has finished
		// writing before teardown.
		waitFor(() -> tile.isFile() && background.getDownloadState() == DownloadState.Nothing);
		ctl.pause().stop().destroy();
		// Cleared so that requests() later counts only the second run.
		TestSupport.server.requests.clear();
		return tile;
	}

	@Test
	public void expiredTileIsAskedAgainAndA304KeepsTheCachedOne() throws Exception {
		File tile = startAndCacheCentreTile();
		// A solid blue tile replaces the cached one, so any overwrite by a fresh download would
		// show in the pixel checks.
		Bitmap blue = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		FileOutputStream fos = new FileOutputStream(tile);
		blue.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		TileDBEngine db = new TileDBEngine(RuntimeEnvironment.getApplication());
		// An expiry 1 s in the past together with an ETag marks the tile stale and gives the
		// re-request a validator.
		new TileDBEngine.TileCache(db).saveCacheInfo("osm-mapnik", CENTRE_TILE, null,
				new Date(System.currentTimeMillis() - 1000), "\"15-23931-10359\"");
		db.close();

		start();
		TileDBEngine.TileCache info = new TileDBEngine.TileCache(act.getTileDB());
		// Passes once the tile was requested again and its stored expiry has moved into the
		// future, which happens only after the server answered.
		waitFor(() -> requests(CENTRE_URL) > 0
				&& info.getTileExpirationDate("osm-mapnik", CENTRE_TILE) > System.currentTimeMillis());
		// The file is still blue, so the answer kept the cached image instead of replacing it.
		assertEquals(Color.BLUE, decode(tile).getPixel(10, 10));
		// The drawn window must show the kept blue tile at a point the test expects inside the
		// centre tile.
		waitFor(() -> draw(act).getPixel(200, 340) == Color.BLUE);
	}

	@Test
	public void brokenCachedFileIsDroppedAndFetchedAgain() throws Exception {
		File tile = startAndCacheCentreTile();
		FileOutputStream fos = new FileOutputStream(tile);
		// Bytes that BitmapFactory cannot decode, so the cached file is unusable.
		fos.write("not a picture".getBytes("UTF-8"));
		fos.close();

		start();
		// A non-null decode means a valid image has been downloaded over the broken file.
		waitFor(() -> requests(CENTRE_URL) > 0 && decode(tile) != null);
		DownloadingProvider background = (DownloadingProvider) map.getBackgroundLayer();
		// The wait also requires that no descriptor under osm-mapnik stays open, so the dropped
		// file's stream must have been closed.
		waitFor(() -> background.getDownloadState() == DownloadState.Nothing && openFiles("osm-mapnik") == 0);
	}

	/** number of files this process holds open in folders of that name */
	private static long openFiles(String folder) {
		// On Linux, /proc/self/fd lists the process's open descriptors as symlinks to their
		// targets.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().contains("/" + folder + "/");
				} catch (IOException e) {
					return false; // closed meanwhile
				}
			}).count();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void wifiOnlyFetchesNothingOverAMobileNetwork() throws Exception {
		SettingsActivity.getSharedPref(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(SettingsActivity.PREF_NETWORK_ONLYWIFI, true).commit();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is mobile, which the wifi-only preference must refuse for tile
		// downloads.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		start();
		draw(act);
		// A fixed pause is used because the test checks that nothing happens, so there is no
		// condition to wait for.
		Thread.sleep(300);
		assertEquals(0, requests(".png"));
	}

	private static Bitmap decode(File ff) {
		try (FileInputStream is = new FileInputStream(ff)) {
			return BitmapFactory.decodeStream(is);
		} catch (Exception ex) {
			// A missing or unreadable file yields null, just like undecodable bytes.
			return null;
		}
	}

	private static String read(java.io.InputStream is) throws Exception {
		return Utils.streamToString(is).trim();
	}

	@Test
	public void persistentStorageIsReadBeforeTheCache() throws Exception {
		// The union reads from storage first and from the cache second.
		UnionFileCache fs = BaseFileCache.getInstance(RuntimeEnvironment.getApplication());
		fs.getCache().setFileStream("osm-mapnik", "1_0_0", new ByteArrayInputStream("cache".getBytes("UTF-8")));
		// Only the cache holds the tile, so the union returns the cache copy.
		assertEquals("cache", read(fs.getFileStream("osm-mapnik", "1_0_0")));
		fs.getStorage().setFileStream("osm-mapnik", "1_0_0", new ByteArrayInputStream("storage".getBytes("UTF-8")));
		// Once storage also holds it, the storage copy wins.
		assertEquals("storage", read(fs.getFileStream("osm-mapnik", "1_0_0")));

		// Writes through the union land in storage.
		fs.setFileStream("osm-mapnik", "1_0_0", new ByteArrayInputStream("fresh".getBytes("UTF-8")));
		assertEquals("fresh", read(fs.getStorage().getFileStream("osm-mapnik", "1_0_0")));
		// removeFile leaves the storage copy, so the cache loses the tile while the union still
		// reports it.
		fs.removeFile("osm-mapnik", "1_0_0");
		assertFalse(fs.getCache().hasInCache("osm-mapnik", "1_0_0"));
		assertTrue(fs.hasInCache("osm-mapnik", "1_0_0"));

		// Yields "part" and then throws, so the copy fails partway through.
		InputStream broken = new SequenceInputStream(new ByteArrayInputStream("part".getBytes("UTF-8")), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("read failed");
			}
		});
		// Whether or not the exception reaches the caller, the only requirement checked is that no
		// partial entry is left.
		try {
			fs.getCache().setFileStream("osm-mapnik", "1_0_1", broken);
		} catch (IOException expected) {
			// the caller is told
		}
		// A failed write leaves no cache entry behind.
		assertFalse(fs.getCache().hasInCache("osm-mapnik", "1_0_1"));
		// The instance was obtained directly from getInstance, so the test ends it itself with
		// finish().
		BaseFileCache.finish();
	}

	@Test
	public void tileInfoWrapsXAtTheWorldsEdgeAndIsEqualBySource() throws Exception {
		// TileInfo's private static init is run with the application context before any
		// createTileInfo call.
		Method init = TileInfo.class.getDeclaredMethod("init", Context.class);
		init.setAccessible(true);
		init.invoke(null, RuntimeEnvironment.getApplication());
		// Zoom 2 has 4 columns, so x -1 wraps to 3 and x 4 wraps to 0. The cacheId is zoom_x_y,
		// giving "2_3_1".
		TileInfo west = TileInfo.createTileInfo(-1, 1, 2, "osm");
		assertEquals(3, west.x);
		assertEquals(0, TileInfo.createTileInfo(4, 1, 2, "osm").x);
		assertEquals("2_3_1", west.cacheId);
		TileInfo same = TileInfo.createTileInfo(3, 1, 2, "osm");
		// Tiles with equal x, y, zoom and source are equal and hash alike; a different source name
		// makes them unequal.
		assertEquals(west, same);
		assertEquals(west.hashCode(), same.hashCode());
		assertNotEquals(west, TileInfo.createTileInfo(3, 1, 2, "ya"));
	}

	@Test
	public void downloadStatesCombineToTheBusiest() {
		// The order is Nothing < Filesystem < Internet, and combine returns the busier state
		// whichever side it is called on.
		assertEquals(DownloadState.Filesystem, DownloadState.Nothing.combine(DownloadState.Filesystem));
		assertEquals(DownloadState.Filesystem, DownloadState.Filesystem.combine(DownloadState.Nothing));
		assertEquals(DownloadState.Internet, DownloadState.Filesystem.combine(DownloadState.Internet));
		assertEquals(DownloadState.Internet, DownloadState.Internet.combine(DownloadState.Nothing));
	}

	@Test
	public void checkZoomClampsToTheLayerAndZoomFromSpeedSteps() throws Exception {
		start();
		// The zoomer is a private field of the map, read by reflection.
		Zoomer zoomer = field(map, "zoomer");
		ZoomControls zc = (ZoomControls) act.findViewById(R.id.btZooms);
		// Asking for 25 returns the layer's top of 18 and disables zoom-in (child 1). Asking for
		// 0.5 returns 1 and disables zoom-out (child 0). A value inside the range, such as 12,
		// returns itself and enables both.
		assertEquals(18, zoomer.checkZoom(25), 0);
		assertFalse(zc.getChildAt(1).isEnabled());
		assertEquals(1, zoomer.checkZoom(0.5), 0);
		assertFalse(zc.getChildAt(0).isEnabled());
		assertEquals(12, zoomer.checkZoom(12), 0);
		assertTrue(zc.getChildAt(0).isEnabled() && zc.getChildAt(1).isEnabled());
		// The test expects -1 for 15, while 12 came back unchanged.
		assertEquals(-1, zoomer.checkZoom(15), 0);

		// Expected points are speed 0 giving 17, speed 10 giving 15.5 and speed 40 giving 14, so
		// faster travel gives a wider view.
		assertEquals(17, zoomer.zoomFromSpeed(0), 0);
		assertEquals(15.5, zoomer.zoomFromSpeed(10), 0);
		assertEquals(14, zoomer.zoomFromSpeed(40), 0);
		assertNotNull(map.getBackgroundLayer());
	}
}
