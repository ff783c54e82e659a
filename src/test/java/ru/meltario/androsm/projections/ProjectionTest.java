/*
 * Checks MerkatorProjection at zoom 15 with a 360×640 viewport centred on Novosibirsk: the
 * centre's screen position, the scale, the bounds and isOnScreen, and toWin/toReal round trips. It
 * also checks that LatLon distances come out in metres.
 */
package ru.meltario.androsm.projections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectionTest {

	/**
	 * Every projection test starts from this zoom, viewport and centre.
	 */
	private static Projection novosibirsk() {
		Projection p = new MerkatorProjection(15);
		p.setViewport(360, 640);
		p.setCenter(55.033333, 82.916667);
		return p;
	}

	@Test
	public void projectionMapsCentreToScreenAndBackWithItsScaleAndBounds() {
		Projection p = novosibirsk();
		PointF pt = new PointF();
		p.toWin(55.033333, 82.916667, pt);
		// The centre lands at half the viewport: 360/2 = 180 and 640/2 = 320.
		assertEquals(180, pt.x, 1e-3);
		assertEquals(320, pt.y, 1e-3);

		// ground resolution of web Mercator: 156543.03 m/px * cos(lat) / 2^zoom
		double mpp = 156543.03 * Math.cos(Math.toRadians(55.033333)) / (1 << 15);
		// getScalePPM is pixels per metre, the inverse of mpp, checked within 0.5 %.
		assertEquals(1 / mpp, p.getScalePPM(), 1 / mpp * 0.005);
		p.setViewport(360, 640);
		p.setCenter(55.033333, 82.916667);
		p.getScalePPM(); // kept while centre and size stay
		// One zoom step up doubles the pixels per metre.
		p.setScaleOsm(16);
		assertEquals(2 / mpp, p.getScalePPM(), 2 / mpp * 0.005);
		p.setScaleOsm(15);

		double[] bb = new double[4];
		p.screenInReal(bb);
		// The world is 256 px × 2^15 wide across 360°. Each side of the 360 px view therefore
		// spans 180 × degPerPx of longitude.
		double degPerPx = 360.0 / (256 << 15);
		// bb holds minLat, minLon, maxLat, maxLon in that order, as these checks read it.
		assertEquals(82.916667 - 180 * degPerPx, bb[1], 1e-6);
		assertEquals(82.916667 + 180 * degPerPx, bb[3], 1e-6);
		assertTrue(bb[0] < 55.033333 && bb[2] > 55.033333);
		assertTrue(p.isOnScreen(55.034, 82.917));
		// 55.1 lies about 0.067° north of centre, beyond half of the 640 px height at this zoom.
		assertFalse(p.isOnScreen(55.1, 82.917));
	}

	@Test
	public void toRealUndoesToWinAwayFromTheCentre() {
		Projection p = novosibirsk();
		// A fractional zoom must still invert exactly to within 1e-5°.
		p.setScaleOsm(12.5);
		LatLon back = new LatLon();
		PointF pt = new PointF();
		p.toWin(55.1, 82.7, pt);
		p.toReal(pt.x, pt.y, back);
		assertEquals(55.1, back.lat, 1e-5);
		assertEquals(82.7, back.lon, 1e-5);
	}

	@Test
	public void distancesAreInMetres() {
		// One degree of latitude is about 111.2 km. One degree of longitude at 55° is about 111.2
		// × cos 55°, or roughly 63.8 km.
		assertEquals(111195, LatLon.distBetween(55, 83, 56, 83), 5);
		assertEquals(63780, new LatLon(55, 82).distTo(new LatLon(55, 83)), 50);
	}
}
