/*
 * Tests Track and TrackManager without the map. It covers how addLocation thins incoming
 * locations, the binary save format's round trip, GPX export and import (routes and malformed
 * input included), and TrackManager's file naming, index lookup, deletion and reload from disk.
 * reset() runs first, so each test gets a fresh TrackManager.
 */
package ru.meltario.androsm.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static ru.meltario.androsm.TestSupport.fix;
import static ru.meltario.androsm.tracking.TrackingTest.point;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.meltario.androsm.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class TrackRulesTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/**
	 * Picks point i of part part in segment seg.
	 */
	private static Track.TrackPoint first(Track t, int seg, int part, int i) {
		return t.getSegment(seg).getPart(part).get(i);
	}

	@Test
	public void addLocationKeepsFixesFarEnoughApartInTimeAndSpace() {
		Track t = new Track();
		// Tracing the calls: 10000 is kept, 11000 is dropped at 1 s, and the 13000 ms point 1.1 m
		// away is dropped. The next 13000 ms point, 3 s and about 111 m on, is kept. At 16000 only
		// 3 s have passed at 25 m/s, so it is dropped, and 19000 (6 s on) is kept, giving 3
		// points.
		t.addLocation(fix(55.0, 83.0, 0, 10000));
		t.addLocation(fix(55.001, 83.0, 0, 11000)); // 1 s later: under 2 s
		t.addLocation(fix(55.00001, 83.0, 0, 13000)); // 1.1 m away: under 2 m
		t.addLocation(fix(55.001, 83.0, 0, 13000));
		t.addLocation(fix(55.002, 83.0, 25, 16000)); // 90 km/h asks for 5 s
		t.addLocation(fix(55.002, 83.0, 25, 19000));
		assertEquals(3, t.getPointCount());
		assertEquals(19000, first(t, 0, 0, 2).time);
	}

	@Test
	public void savedTrackLoadsBackWithItsSegmentsPartsAndPoints() throws Exception {
		Track t = new Track();
		// Thirty points 3 s apart; the loaded copy must report two parts in segment 0, so the part
		// split made while adding survives saving.
		for (int i = 0; i < 30; i++)
			t.addPoint(point(55 + i * 0.001f, 83, i * 3000));
		// The next point opens a second segment.
		t.startSegment();
		t.addPoint(point(56, 84, 100000));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		t.saveTrack(new DataOutputStream(bos));

		// Loading takes the header object alongside the stream.
		Track back = new Track(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())), t.getHeader());
		assertEquals(2, back.getSegmentCount());
		assertEquals(2, back.getSegment(0).getPartCount());
		assertEquals(30, back.getSegment(0).getPointCount());
		// Point 4 of part 1 must match exactly, since a float round trip may not change its value.
		assertEquals(first(t, 0, 1, 4).lat, first(back, 0, 1, 4).lat, 0);
		assertEquals(84, first(back, 1, 0, 0).lon, 0);
		assertEquals(100000, first(back, 1, 0, 0).time);
	}

	@Test
	public void gpxExportImportsBackRoutesImportAndMalformedGpxGivesNull() throws Exception {
		Track t = new Track();
		// The name holds <, > and & so that the export's escaping must round-trip.
		t.getHeader().name = "Ob <river> & back";
		t.addPoint(point(55.01f, 82.9f, 1000));
		t.addPoint(point(55.02f, 82.95f, 7000));
		File gpx = File.createTempFile("track", ".gpx");
		t.exportGpx(gpx);

		List<Track> back = Track.importTrack(new FileInputStream(gpx), gpx.getName());
		assertEquals(1, back.size());
		assertEquals("Ob <river> & back", back.get(0).getHeader().name);
		assertEquals(2, back.get(0).getPointCount());
		assertEquals(82.95f, first(back.get(0), 0, 0, 1).lon, 0);
		assertEquals(7000, first(back.get(0), 0, 0, 1).time);

		// Route points carry no times; a route imports as a track named "import route " followed
		// by the file name.
		String route = "<gpx><rte><rtept lat='55.5' lon='83.5'/><rtept lat='55.6' lon='83.6'/></rte></gpx>";
		List<Track> routes = Track.importTrack(new ByteArrayInputStream(route.getBytes("UTF-8")), "r.gpx");
		assertEquals("import route r.gpx", routes.get(0).getHeader().name);
		assertEquals(2, routes.get(0).getPointCount());

		// Truncated XML yields null rather than an exception or an empty list.
		assertNull(Track.importTrack(new ByteArrayInputStream("<gpx><trk><trkseg><trkpt".getBytes("UTF-8")), "bad.gpx"));
	}

	@Test
	public void managerNeverOverwritesAnotherTracksFileAndDeletesAndFindsByIndex() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TrackManager tm = TrackManager.getInstance(app);
		Track a = new Track();
		a.addPoint(point(1, 1, 0));
		Track b = new Track();
		b.addPoint(point(2, 2, 0));
		// b is given a's file name, so saving b must pick a different one.
		b.getHeader().filename = a.getHeader().filename;
		tm.saveTrack(a);
		tm.saveTrack(b);
		assertNotEquals(a.getHeader().filename, b.getHeader().filename);
		// Indices follow save order, and findTrack returns null for out-of-range indices on either
		// side.
		assertEquals(1, first(tm.findTrack(0), 0, 0, 0).lat, 0);
		assertEquals(2, first(tm.findTrack(1), 0, 0, 0).lat, 0);
		assertNull(tm.findTrack(2));
		assertNull(tm.findTrack(-1));

		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// Asking to name an empty track shows no dialog and adds no header.
		tm.askForName(act, new Track(), null);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(2, tm.getHeaders().size());

		tm.deleteTrack(0);
		// Dropping the singleton forces a reload from disk, showing the deletion was written out.
		TestSupport.setStatic(TrackManager.class, "inst", null);
		tm = TrackManager.getInstance(app);
		assertEquals(1, tm.getHeaders().size());
		assertEquals(2, first(tm.findTrack(0), 0, 0, 0).lat, 0);
		// With b's file gone, findTrack(0) yields null.
		new File(app.getFilesDir(), b.getHeader().filename).delete();
		assertNull(tm.findTrack(0));
	}
}
