/*
 * Lets the user save the visible map area for offline use. update() takes the screen corners from
 * the layer's projection and refreshes a tile-count estimate, and getStoreDialog() shows a name
 * field, a zoom preset spinner and a size summary. Pressing OK opens a progress dialog and starts
 * ProcessThread, which queues every tile from the preset's max zoom down to 1, records a bundle
 * row, downloads each tile through the BitmapProvider and posts progress to mHandler.
 * calculateSize reads mapLayer, so update() has to run before the first dialog is built.
 */
package ru.meltario.androsm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Queue;

import ru.meltario.androsm.layers.BaseTileLayer;
import ru.meltario.androsm.layers.BaseTileLayer.TileInfo;

public class StoreEngine {
	/** Activity parent */
	private final AMainActivity parent;

	/** Layer with main map. it contains projection to calculate coordinates */
	private BaseTileLayer mapLayer;

	/** Name of the new area */
	private EditText storeName;
	/** Spinner for zoom level selection */
	private Spinner sp;
	/**
	 * TextView for area summary: No of tiles and approximate size of it after
	 * loading
	 */
	private TextView storeSummary;

	// ======== function to load-in-cache area
	/** Enumeration mapZoom* -> max zoom to cache* */
	private enum StoreZoom {
		/**
		 * Each preset pairs the deepest zoom to store with its spinner position; listPos must
		 * match the order used in the spinner array and in the switch in onItemSelected.
		 */
		HOUSE(17, 0), STREET(15, 1), REGION(13, 2), CITY(9, 3);
		int zz;
		int listPos;

		private StoreZoom(int z, int p) {
			zz = z;
			listPos = p;
		}
	};

	/** Currently selected zoom preset */
	private StoreZoom storeZoom = StoreZoom.STREET;

	/** Has anything changed to update estimates */
	private boolean zoomChanged = true, posChanged = true;

	/**
	 * Coordinates of screen corners. Calculated and updated in
	 * update(center,zoom) function
	 */
	private double maxLat, maxLon, minLat, minLon;

	/** Est size of tiles. calculated in calculateSize */
	private int estSize;

	/** Queue of tiles to be loaded. */
	private Queue<TileInfo> queue = new LinkedList<TileInfo>();

	/**
	 * Copied from the selected preset by calculateSize and calculateQueue, then written into the
	 * bundle row.
	 */
	private int maxZoom;
	/**
	 * Written by the worker thread and read by the handler, both under the mHandler lock.
	 */
	private int failed = 0;

	/**
	 * Processing thread for storing area from map as tiles Building queue and
	 * saving tiles one by one.
	 */
	private class ProcessThread extends Thread {
		@Override
		public void run() {
			// The queue is built on the worker thread from the bounds and preset as they stand
			// when OK was pressed.
			calculateQueue();

			BaseBitmapProvider bbp = mapLayer.getBitmapProvider();
			// Only a BitmapProvider can download to storage; otherwise a single 0/0 message is
			// sent, which the handler treats as finished and dismisses the dialog.
			if (bbp instanceof BitmapProvider) {
				BitmapProvider provider = (BitmapProvider) bbp;
				TileDBEngine.TileBundles tdb = new TileDBEngine.TileBundles(
						AMainActivity.getInstance().getTileDB());
				// The bundle row is written before any tile is fetched, so it exists even if the
				// download is cancelled; the source is the layer class's toString text.
				tdb.saveBundle(storeName.getText().toString(), minLat, minLon,
						maxLat, maxLon, maxZoom, mapLayer.getClass()
								.toString());

				int count = 0;
				Message msg;
				synchronized (mHandler) {
					failed = 0;
				}
				for (TileInfo i : queue) {

					// Cancel interrupts the thread, but the flag is checked only between tiles, so
					// a download in progress runs to its end.
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					// A failed tile is counted and the loop goes on to the next one.
					if (!provider.downloadToStorage(i)) {
						Utils.logi("StoreEngine: tile " + i + " failed to download");
						synchronized (mHandler) {
							failed++;
						}
					}

					// One message per tile carries done and total; with 12 queued tiles the last
					// message is 12/12, which makes the handler dismiss the dialog.
					msg = mHandler.obtainMessage();
					++count;
					msg.arg1 = count;
					msg.arg2 = queue.size();
					mHandler.sendMessage(msg);
				}
			} else {
				Utils.loge("Layer is not cachable and not storeable");
				Message msg;
				msg = mHandler.obtainMessage();
				msg.arg1 = 0;
				msg.arg2 = 0;
				mHandler.sendMessage(msg);
			}
		}
	}

	private ProcessThread processThread;

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs StoreEngine and handleMessage touches progressDialog on that thread.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The max is reset on every message to the real queue size, replacing the estimate set
			// when the dialog opened.
			progressDialog.setMax(msg.arg2);
			progressDialog.setProgress(msg.arg1);
			synchronized (mHandler) {
				if(failed != 0){
					progressDialog.setMessage("Failed " + failed + " tiles");
				}
			}
			// Dismissing also fires the dismiss listener, which clears the keep-screen-on flag.
			if (msg.arg1 == msg.arg2) {
				progressDialog.dismiss();
			}
		}
	};

	private ProgressDialog progressDialog;

	public StoreEngine(AMainActivity parent) {
		this.parent = parent;
	}

	public Dialog getStoreDialog() {
		LayoutInflater factory = (LayoutInflater) parent
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View storeView = factory.inflate(R.layout.store_dialog, null);

		final Dialog storeDialog = new AlertDialog.Builder(parent)
				.setTitle(R.string.title_save_area)
				.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						createProgressBarDialog();
						// The estimate serves as the bar's range until the first progress message
						// arrives.
						progressDialog.setMax(estSize);
						progressDialog.show();
						processThread = new ProcessThread();
						processThread.start();
					}
				}).setNegativeButton(R.string.str_cancel, null)
				.setView(storeView).create();

		sp = (Spinner) storeView.findViewById(R.id.storeZoomSpinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(parent, R.array.ar_store_zooms,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		// The spinner opens on the last chosen preset, since storeZoom survives between dialogs.
		sp.setSelection(storeZoom.listPos);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Positions 0 to 3 select the presets in list order; any other position leaves
				// storeZoom unchanged but still marks the estimate for recalculation.
				switch (pos) {
				case 0:
					storeZoom = StoreZoom.HOUSE;
					break;
				case 1:
					storeZoom = StoreZoom.STREET;
					break;
				case 2:
					storeZoom = StoreZoom.REGION;
					break;
				case 3:
					storeZoom = StoreZoom.CITY;
					break;
				}
				zoomChanged = true;
				updateHint();
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		storeName = (EditText) storeView.findViewById(R.id.storeName);
		// The default name is the centre of the bounds, e.g. latitudes 55.70 and 55.80 with
		// longitudes 37.60 and 37.64 give "area_55.75_37.62"; String.format uses the default
		// locale, so the decimal separator can differ.
		storeName.setText(String.format("area_%.2f_%.2f",
				(minLat + maxLat) / 2, (minLon + maxLon) / 2));

		storeSummary = (TextView) storeView.findViewById(R.id.storeSummary);
		// Recomputes only if one of the change flags is still set.
		updateHint();
		return storeDialog;
	}

	public void update(BaseTileLayer layer, double zoom, double lat, double lon) {
		mapLayer = layer;

		double[] scr = new double[4];
		// The four values are read as latitude and longitude of two opposite screen corners; min
		// and max put them in order whichever corner comes first.
		mapLayer.cProj.screenInReal(scr);

		// This may be incorrect if screen is not aligned north-south
		minLat = Math.min(scr[0], scr[2]);
		minLon = Math.min(scr[1], scr[3]);
		maxLat = Math.max(scr[0], scr[2]);
		maxLon = Math.max(scr[1], scr[3]);
		posChanged = true;
		updateHint();
	}

	/** Build estimates */
	private void updateHint() {
		if (zoomChanged || posChanged) {
			zoomChanged = posChanged = false;
			// Calculate approximate tiles count to store :
			// sum_z0 to z1[y1-y0 * x1-x0].

			calculateSize();

			// Publish
			if (storeSummary != null) {
				String estMb;
				int kbPerTile = 5;
				// The size assumes 5 kB per tile and thresholds are in kB; 300 tiles give 1500 kB,
				// above 1024, shown as "1 MB" after integer division.
				if (estSize * kbPerTile > 1024 * 1024) {
					estMb = (estSize * kbPerTile / 1024 / 1024) + " GB";
				} else if (estSize * kbPerTile > 1024) {
					estMb = (estSize * kbPerTile / 1024) + " MB";
				} else {
					estMb = ((estSize * kbPerTile) + " kB");
				}
				storeSummary.setText(parent.getResources().getString(
						R.string.lbl_store_summary, estSize, estMb));
			}
		}
	}

	private void calculateSize() {
		maxZoom = storeZoom.zz;
		int count = 0;
		int u, v;
		// Sums the tile rectangle at each zoom 1..maxZoom; the Y index at minLat is taken as the
		// larger one, e.g. X 10..12 and Y 20..21 add 3 * 2 = 6 tiles.
		for (int z = 1; z <= maxZoom; z++) {
			int iscr[] = {
					mapLayer.getTileCoordinates().getTileX(minLat, minLon, z),
					mapLayer.getTileCoordinates().getTileY(minLat, minLon, z),
					mapLayer.getTileCoordinates().getTileX(maxLat, maxLon, z),
					mapLayer.getTileCoordinates().getTileY(maxLat, maxLon, z), };
			v = iscr[2] - iscr[0] + 1;
			u = iscr[1] - iscr[3] + 1;
			count += v * u;
		}
		estSize = count;
	}

	private void calculateQueue() {

		int u, v;
		TileInfo ti;
		queue.clear();
		maxZoom = storeZoom.zz;
		// Walks the same rectangles as calculateSize, deepest zoom first, so for unchanged bounds
		// and preset the queue length equals estSize.
		for (int Z = maxZoom; Z > 0; Z--) {
			int iscr[] = {
					mapLayer.getTileCoordinates().getTileX(minLat, minLon, Z),
					mapLayer.getTileCoordinates().getTileY(minLat, minLon, Z),
					mapLayer.getTileCoordinates().getTileX(maxLat, maxLon, Z),
					mapLayer.getTileCoordinates().getTileY(maxLat, maxLon, Z), };
			for (int x = iscr[0]; x <= iscr[2]; x++) {
				for (int y = iscr[3]; y <= iscr[1]; y++) {
					ti = TileInfo.createTileInfo(x, y, Z,
							mapLayer.getBitmapProvider());
					queue.add(ti);
				}
			}
		}
	}

	/**
	 * Throws if a previous progress dialog is still showing; the keep-screen-on flag set here is
	 * cleared again by either cancel or dismiss.
	 */
	private Dialog createProgressBarDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			throw new IllegalArgumentException(
					"Attemping to create second Progress dialog!");
		}
		progressDialog = new ProgressDialog(parent);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("");
		progressDialog.setTitle(R.string.lbl_store_progress);
		progressDialog.setCancelable(true);
		// Back or an outside tap cancels the dialog, which clears the flag and interrupts the
		// worker.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				// Undo FLAG_KEEP_SCREEN_ON
				parent.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// Make sure the helper Thread stops when user hits Back button
				processThread.interrupt();
			}
		});
		progressDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// Undo FLAG_KEEP_SCREEN_ON
						parent.getWindow()
								.clearFlags(
										WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});

		// Keep screen on while caching. otherwise application gets killed
		// quiet often
		parent.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		return progressDialog;
	}
}
