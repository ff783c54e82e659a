/*
 * The start (mvn -B test -Dtest=Launch): does the device's part and no more. It starts the tile server
 * stand-in behind the proxy settings, marks the external storage mounted, opens AMainActivity at a phone's
 * size, lets it load the tiles of the screen, draws the window into target/androsm.png and prints the path.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import ru.meltario.androsm.AMainActivity;
import ru.meltario.androsm.MapView;
import ru.meltario.androsm.R;
import ru.meltario.androsm.layers.DownloadingProvider;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {

	@Test
	public void start() throws Exception {
		TileServer.startAsProxy();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<AMainActivity> ctl = Robolectric.buildActivity(AMainActivity.class).setup();
		View root = ctl.get().getWindow().getDecorView();
		MapView map = (MapView) ctl.get().findViewById(R.id.vMap);
		DownloadingProvider background = (DownloadingProvider) map.getBackgroundLayer();

		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			root.draw(new Canvas(screen)); // asks for the tiles it lacks
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(200);
			quiet = background.getDownloadState() == DownloadingProvider.DownloadState.Nothing ? quiet + 1 : 0;
		}
		root.draw(new Canvas(screen));

		File out = new File("target/androsm.png");
		FileOutputStream fos = new FileOutputStream(out);
		screen.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		System.out.println("AndrOSM window: " + out.getAbsolutePath());
		ctl.pause().stop().destroy();
	}
}
