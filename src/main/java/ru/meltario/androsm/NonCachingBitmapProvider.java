/*
 * Supplies map tile bitmaps from an in-memory LRU cache fed by two downloader threads that pull
 * from a shared request queue. requestLoad marks a tile with the DOWNLOADING placeholder, then
 * either queues a request or, when internet use is off or unavailable, stores null as a failure
 * marker. Each worker takes a request, downloads and decodes the tile, stores a non-null bitmap
 * and notifies the change listener. The cache is guarded by its own monitor and the busy-thread
 * counter by remoteQueue's monitor; start must run before requests are served.
 */
package ru.meltario.androsm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ru.bridelix.tilemaps.BaseTileConnectionProvider;
import ru.meltario.androsm.layers.BaseTileLayer.TileInfo;

/**
 * Bitmap provider that keeps tiles only in memory and downloads them without a file cache.
 *
 */
public class NonCachingBitmapProvider extends BaseBitmapProvider {

	protected static final int DOWNLOADER_THREADS_NUM = 2;
	
	/**
	 * Unbounded; workers block on take() until a request arrives.
	 */
	protected final BlockingQueue<DownloadRequest> remoteQueue = new LinkedBlockingQueue<DownloadRequest>();

	private final MemoryCache<TileInfo, Bitmap> cache; 
	protected Thread[] downloaderThreads;
	
	
	public NonCachingBitmapProvider(final Context ctx, final BaseTileConnectionProvider connectionProvider) {
		connProv = connectionProvider;
		// The size limit comes from calculateTileCacheSize, and MemoryCache evicts the least
		// recently used tiles beyond it.
		cache = new MemoryCache<TileInfo, Bitmap>(calculateTileCacheSize(ctx));
		downloaderThreads = new DownloaderThread[DOWNLOADER_THREADS_NUM];
		
		for (int ii=0;ii<DOWNLOADER_THREADS_NUM;ii++) {
			DownloaderThread th = new DownloaderThread(ii);
			downloaderThreads[ii] = th;
		}
	}
	

	@Override
	public boolean hasInMemory(TileInfo tl) {
		synchronized(cache) {
			return isValidBitmap(cache.get(tl));
		}
	}	

	@Override
	public boolean hasLocal(TileInfo tl) {
		return hasInMemory(tl);
	}

	
	@Override
	public int getCacheSize() {
		return cache.size();
	}
	
	@Override
	public int getQueueSize() {
		return getRemoteQueueSize();
	}

	@Override
	public int getLocalQueueSize() {
		return 0;
	}
	
	@Override
	public int getRemoteQueueSize() {
		// Counts requests still waiting plus those a worker is processing, so 3 queued and 2 busy
		// gives 5.
		return remoteQueue.size()+getBusyThreads();
	}
	
	@Override
	public int getBusyThreads() {
		synchronized(remoteQueue) {
			return busyDlThreads;
		}
	}

	@Override
	public void requestLoad(TileInfo tl, LoadMode mode) {
		synchronized(cache) {
			// An entry of any kind (placeholder, failure marker or bitmap) suppresses a new
			// request unless the mode forces a remote reload.
			if (!cache.containsKey(tl)) {
				cache.put(tl, DOWNLOADING);
			} else {
				if (mode!=LoadMode.ONLY_REMOTE) {
					return;
				}
			}
		}
		DownloadRequest req = DownloadRequest.getRequest(tl);





		// ONLY_LOCAL has no local source here, so nothing is scheduled.
		if (mode == LoadMode.ONLY_REMOTE) {
			req.bypassCache = true;
			scheduleDownloadFromInet(req);
		} else if (mode == LoadMode.ONLY_LOCAL) {
		} else {
			scheduleDownloadFromInet(req);
		}
	}
	
	@Override
	public void requestLoad(TileInfo tl) {
		requestLoad(tl, LoadMode.NORMAL);
	}

	private void scheduleDownloadFromInet(DownloadRequest req) {
		// Internet is skipped when disabled, when no connection is known, or when wifi-only is set
		// and the connection is not wifi.
		if (!USE_INTERNET || (currentState==ConnectivityListener.State.NO_INET) 
						  || (USE_WIFI_ONLY && currentState!=ConnectivityListener.State.INET_WIFI)) {
			// The null marker is written only when no valid bitmap is present, so a forced reload
			// while offline keeps an existing tile.
			if (!hasInMemory(req.tile())) {
				synchronized(cache) {
					cache.put(req.tile(), null); // 'null' is like 'FAILED'
				}
			}
			req.release();
		} else {
			remoteQueue.offer(req);
		}
	}
	
	
	@Override
	public void reloadTileFromInet(TileInfo tl) {
		requestLoad(tl, LoadMode.ONLY_REMOTE);
	}

	
	
	@Override
	public Bitmap getBitmapFromMemory(TileInfo tl) {
		synchronized(cache) {
			return cache.get(tl);
		}
	}

	@Override
	public void start() {
		for (Thread th : downloaderThreads) {
			th.start();
		}
	}

	@Override
	public void stop() {
		// Interrupts every worker first so they wind down together, then waits up to 500 ms for
		// each.
		for (Thread th : downloaderThreads) th.interrupt();
		for (Thread th : downloaderThreads) {
			try {
				th.join(500);
			} catch(Exception ex) {
				Utils.loge(this+".stop(): Exception", ex);
			}
		}
	}

	
	
	private class DownloaderThread extends Thread {
		public DownloaderThread(int idx) {
			super("DownloaderThread"+idx);
			this.setPriority(Thread.MIN_PRIORITY);

		}

		@Override
		public void run() {

		try{
			// An interrupt during take ends the loop through the catch below; an interrupt while
			// downloading is seen here once that tile is finished.
			while (!this.isInterrupted()) {
				
				DownloadRequest req;
				try {
					req = remoteQueue.take();
				} catch(InterruptedException e) {
					break;
				}
				
				TileInfo tile = req.tile();
				if (tile==null) {
					throw new NullPointerException("tile is null here!");
				}
				
				synchronized(remoteQueue) {
					// Both workers change busyDlThreads and getBusyThreads reads it, so it changes
					// only under remoteQueue's lock.
					busyDlThreads++;
				}
				
				Bitmap bt = downloadBitmap(req);
				
				req.release();


				// A failed download leaves the placeholder in the cache, but the listener below is
				// still told, with a null bitmap.
				if (bt!=null) {
					synchronized(cache) {
						cache.put(tile, bt);
					}
				}

				synchronized(remoteQueue) {
					busyDlThreads--;
				}

				if (changeLis!=null) {
					changeLis.bitmapAdded(tile, bt);
				}
			}
			Utils.logi(this.getName()+".run(): graceful exit");
		} catch (final OutOfMemoryError ee) {
			Utils.loge(this.getName()+".run: ", ee);
			throw ee;
		}
		}
	}
	
	
	@Override
	public void undegrade() {
		super.undegrade();
		// Wakes any thread waiting on degradationLock once the base class has lifted degradation.
		synchronized(degradationLock) {
			degradationLock.notifyAll();
		}
	}
	
	@Override
	public void refreshCache() {
		synchronized(cache) {
			// Keys are copied first because removing while iterating the live key set would throw,
			// and get on an access-ordered map also reorders entries.
			Set<TileInfo> keys = new HashSet<TileInfo>(cache.keySet());
			for (TileInfo tl : keys) {
				Bitmap bt = cache.get(tl);
				if (!isValidBitmap(bt)) {
					cache.remove(tl);
				}
			}
		}
	}

	@Override
	public void dropCache() {
		synchronized(cache) {
			cache.clear();
		}
	}

	@Override
	public void clearQueue(int clearedZoom) {
		// The LinkedBlockingQueue iterator is weakly consistent, so removing through it works
		// while workers take; removed requests are released just as a worker would release them.
		synchronized(remoteQueue) {
			Iterator<DownloadRequest> ii = remoteQueue.iterator();
			
			while (ii.hasNext()) {
				DownloadRequest r = ii.next();
				if (r.tile().zoom==clearedZoom) {
					ii.remove();
					r.release();
				}
			}
		}
	}

	private Bitmap downloadBitmap(DownloadRequest req) {
		InputStream in = download(req);

		// A stream that does not decode makes BitmapFactory return null, which is treated like a
		// failed download.
		Bitmap bt = (in==null) 
				? null
				: BitmapFactory.decodeStream(in);
		if (in != null) try {
			in.close();
		} catch (IOException e) {}
		return bt;
	}


	private InputStream download(final DownloadRequest req) {
		InputStream stream = null;
		try {

			TileInfo tile = req.tile();
			// A missing tile surfaces from getInputStream as FileNotFoundException and yields null
			// silently; network errors are logged, and every failure returns null.
			HttpURLConnection conn = connProv.getConnection(tile.x, tile.y, tile.zoom);
			conn.setDoInput(true);
			conn.connect();

			stream = conn.getInputStream();


		} catch (FileNotFoundException ex) {

		} catch (UnknownHostException e) {
			Utils.logi(this+".download: Network is unavailable: " + e);
		} catch (ConnectException ce) {
			Utils.logi(this+".download: Network is unavailable: " + ce);
		} catch (Exception e) {
			Utils.loge(this+".download: Exception", e);
		}
		return stream;
	}

}
