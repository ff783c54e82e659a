package ru.meltario.androsm;

import static ru.meltario.androsm.TestSupport.draw;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.meltario.androsm.projections.Projection;

/** Tests that open the map window at a phone's size */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class MapTest {
	/**
	 * Cache file name of the zoom 15 tile at 23931, 10359, under the default centre.
	 */
	protected static final String CENTRE_TILE = "15_23931_10359";
	protected ActivityController<AMainActivity> ctl;
	protected AMainActivity act;
	protected MapView map;
	protected Projection proj;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@After
	public void tearDown() {
		// A test may already have destroyed the current activity itself, and that one is not
		// destroyed twice.
		if (ctl != null && !act.isDestroyed())
			ctl.pause().stop().destroy();
	}

	/** opens the map window and draws it once, as the screen does */
	protected void start() {
		ctl = TestSupport.startMap();
		act = ctl.get();
		map = (MapView) act.findViewById(R.id.vMap);
		proj = map.getProjection();
		// Drawing once here lets tests rely on the first tile requests having started.
		draw(act);
	}
}
