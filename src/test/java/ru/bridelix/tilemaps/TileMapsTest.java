/*
 * Tests of the tile library. They check the tile numbers of the spherical and elliptical Mercator
 * systems, the URL each connection provider builds, a real tile fetch, and how openStream maps
 * HTTP status codes, the last against a local HttpServer.
 */
package ru.bridelix.tilemaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import stubs.TileServer;

public class TileMapsTest {

	/**
	 * Returns the URL of the connection a provider makes for a tile, so the URL tests don't read
	 * any tile data.
	 */
	private static String url(BaseTileConnectionProvider pp, int x, int y, int z) throws IOException {
		return pp.getConnection(x, y, z).getURL().toString();
	}

	@Test
	public void providerFetchesTheTileThatTheCoordinateSystemFinds() throws Exception {
		TileServer.startAsProxy();
		BaseCoordinateSystem cs = new SphericalMerkatorCoordinateSystem();
		// Column 619 follows from the usual formula: (37.6173 + 180) / 360 × 2^10 = 619.0003,
		// floored to 619.
		int x = cs.getTileX(55.7558, 37.6173, 10), y = cs.getTileY(55.7558, 37.6173, 10);
		assertEquals(619, x);
		assertEquals(320, y);
		BaseTileConnectionProvider osm = new BaseTileConnectionProvider.OsmTileProvider();
		// The pattern allows either host letter, since the provider may pick either one.
		assertTrue(url(osm, x, y, 10).matches("http://[ab]\\.tile\\.openstreetmap\\.org/10/619/320\\.png"));
		InputStream is = osm.openStream(x, y, 10);
		byte[] head = new byte[4];
		assertEquals(4, is.read(head));
		// Bytes 1 to 3 of every PNG file's signature read PNG, so this shows an image came back.
		assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
		is.close();
	}

	@Test
	public void bothMerkatorSystemsFindKnownTiles() {
		BaseCoordinateSystem sph = new SphericalMerkatorCoordinateSystem();
		BaseCoordinateSystem ell = new EllipticalMerkatorCoordinateSystem();
		// Latitude 0 lies on the equator, which is the middle row, 2^10 / 2 = 512, in both
		// systems.
		assertEquals(512, sph.getTileY(0, 0, 10));
		assertEquals(512, ell.getTileY(0, 0, 10));
		assertEquals(23931, ell.getTileX(55.033333, 82.916667, 15));
		assertEquals(10359, sph.getTileY(55.033333, 82.916667, 15));
		// The same point falls in row 10359 on the sphere but 10387 on the ellipsoid.
		assertEquals(10387, ell.getTileY(55.033333, 82.916667, 15));
		double[] xy = ell.getTileXY(new LatLon(55.033333, 82.916667), 15, null);
		assertEquals(23931, (int) xy[0]);
		assertEquals(10387, (int) xy[1]);
	}

	@Test
	public void eachProviderBuildsItsUrl() throws Exception {
		TileServer.startAsProxy();
		// a213 holds the quadkey of tile 3, 5 at zoom 3. From the top bit down, each digit is the
		// x bit plus twice the y bit, giving 2, 1 and 3.
		assertTrue(url(new BaseTileConnectionProvider.BingTileProvider(), 3, 5, 3)
				.matches("http://ecn\\.t[01]\\.tiles\\.virtualearth\\.net/tiles/a213\\.jpeg\\?g=1038&n=z"));
		assertTrue(url(new BaseTileConnectionProvider.GMapsTileProvider(), 1, 2, 3)
				.matches("http://khm[01]\\.google\\.com/kh/v=115&src=app&x=1&y=2&z=3&s=Galil"));
		assertTrue(url(new BaseTileConnectionProvider.YandexTileProvider(), 1, 2, 3)
				.matches("http://sat0[1-4]\\.maps\\.yandex\\.net/tiles\\?l=sat&v=3\\.68\\.0&&x=1&y=2&z=3&lang=ru_RU"));
		assertTrue(url(new BaseTileConnectionProvider.YandexSchemeTileProvider(), 1, 2, 3).contains("l=map&"));
		assertTrue(url(new BaseTileConnectionProvider.DoubleGisTileProvider(), 1, 2, 3)
				.matches("http://tile[12]\\.maps\\.2gis\\.com/tiles\\?x=1&y=2&z=3&v=1"));
		assertEquals("http://tile.stamen.com/toner/3/1/2.png", url(new BaseTileConnectionProvider.OsmTileProvider(
				BaseTileConnectionProvider.OsmTileProvider.Source.STAMEN_TONER), 1, 2, 3));

		long before = System.currentTimeMillis() / 1000;
		String traffic = url(new BaseTileConnectionProvider.YandexTrafficTileProvider(), 1, 2, 3);
		// The tm parameter is read as seconds since the epoch and must lie between two clock
		// readings taken around the call.
		long tm = Long.parseLong(traffic.substring(traffic.indexOf("&tm=") + 4));
		assertTrue(tm >= before && tm <= System.currentTimeMillis() / 1000);
	}

	@Test
	public void openStreamThrowsHttpExceptionOn403And5xx() throws Exception {
		// Port 0 lets the system pick a free port. The handler replies with the status number
		// found in the first path segment, and the URL template puts z there, so openStream(0, 0,
		// 403) asks for /403/0/0 and gets 403.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(Integer.parseInt(ex.getRequestURI().getPath().split("/")[1]), -1);
			ex.close();
		});
		server.start();
		BaseTileConnectionProvider pp = new BaseTileConnectionProvider.SimpleUrlTileProvider(
				"http://127.0.0.1:" + server.getAddress().getPort() + "/%3$d/%1$d/%2$d");
		try {
			for (int code : new int[] { 403, 500, 503 }) {
				try {
					pp.openStream(0, 0, code);
					fail("no HttpException for " + code);
				} catch (HttpException ex) {
					assertEquals(code, ex.getHttpCode());
				}
			}
			try {
				pp.openStream(0, 0, 404);
				fail("404 gives no stream");
			} catch (FileNotFoundException expected) {
				// 404 is no HttpException
			}
			pp.openStream(0, 0, 200).close();
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
