/*
 * Loads map tile bitmaps through three tiers: a synchronized in-memory cache, a union of on-disk
 * cache and storage, and HTTP connections from the tile connection provider. requestLoad puts a
 * DOWNLOADING marker in memory and queues the tile either on localQueue, read by one loader
 * thread, or on remoteQueue, drained by two downloader threads; start must run before queued work
 * is served. Downloads go through the tile DAO for conditional headers and expiry info, so a 304
 * reply reuses the copy already held. Finished tiles are put in memory and reported to changeLis.
 */
package ru.meltario.androsm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ru.bridelix.tilemaps.BaseTileConnectionProvider;
import ru.meltario.androsm.ConnectivityListener.State;
import ru.meltario.androsm.layers.BaseTileLayer.TileInfo;

/**
 * Downloads and caches maps
 */
public class BitmapProvider extends BaseBitmapProvider {
	/**
	 * Each of these threads takes from remoteQueue on its own, so up to this many tiles download
	 * at once.
	 */
	protected static final int DOWNLOADER_THREADS_NUM = 2;
	
	/** when set, expired tiles from local cache are not reloaded from network */
	protected static boolean RESPECT_OLD_CACHE = false;
	
	/**
	 * One paint reused for every debug overlay; its style and color are changed on each draw.
	 */
	private Paint debugPt = new Paint();
	
	/** Queue of tiles to be read from local storage */
	protected BlockingQueue<DownloadRequest> localQueue = new LinkedBlockingQueue<DownloadRequest>();
	/** Internal queue for scheduling tiles for downloading */
	protected final BlockingQueue<DownloadRequest> remoteQueue = 
		new LinkedBlockingQueue<DownloadRequest>();
	
	/**
	 * Namespace key passed with every tile id to the file caches and the tile DAO.
	 */
	private final String TAG;

	protected Thread[] downloaderThreads;
	protected Thread localLoaderThread;
	/**
	 * Values here may be the DOWNLOADING marker, null for a tile that could not be loaded, or a
	 * decoded bitmap; every access in this class except size() holds this object's lock.
	 */
	private final MemoryCache<TileInfo, Bitmap> cache;
	
	protected BaseFileCache fcache;
	protected BaseFileCache fstorage;
	/**
	 * Reads and writes across both cache and storage, while fcache and fstorage address each one
	 * alone.
	 */
	private UnionFileCache unionfs;
	
	/**
	 * Keeps per-tile HTTP validators and expiry dates used for conditional requests and the
	 * expired check.
	 */
	private TileDBEngine.TileCache tileCacheDao ;
	
	/**
	 * Creates memory cache object
	 * 
	 */	
	public BitmapProvider(Context ctx, BaseTileConnectionProvider dl, String tag) {
		debugPt.setTextSize(14);
		debugPt.setAntiAlias(true);
		
		connProv = dl;
				
		TAG = tag;				
		cache = new MemoryCache<TileInfo, Bitmap>(calculateTileCacheSize(ctx));	
		// TODO: why i need to call "getInstance" - fix it. Decide if i need tile DAO's at all
		tileCacheDao = new TileDBEngine.TileCache( AMainActivity.getInstance().getTileDB());
					
		// Threads are only built here; none runs until start().
		downloaderThreads = new DownloaderThread[DOWNLOADER_THREADS_NUM];
		UnionFileCache ff = BaseFileCache.getInstance(ctx);		
		fcache = ff.getCache();
		fstorage = ff.getStorage();
		unionfs = ff;
		
		for (int i = 0; i < DOWNLOADER_THREADS_NUM; i++) {
			Thread th = new DownloaderThread(i);
			downloaderThreads[i] = th;
		}
		
		localLoaderThread = new LocalLoaderThread();
	}
	
	public BaseFileCache getLocalCache() {
		return fcache;
	}
	
	public BaseFileCache getLocalStorage() {
		return fstorage;
	}	
	
	@Override
	public boolean hasInMemory(TileInfo tl) {
		synchronized (cache) {
			return isValidBitmap(cache.get(tl));
		}
	}
	
	@Override
	public boolean hasLocal(TileInfo tl) {		
		// Memory is checked first, so a tile already decoded skips the filesystem lookup.
		return hasInMemory(tl) ? true : unionfs.hasInCache(TAG, tl.cacheId);
	}
			
	@Override
	public int getCacheSize() {
		return cache.size();
	}
	
	@Override
	public int getLocalQueueSize() {
		return localQueue.size();
	}
	
	@Override
	public int getRemoteQueueSize() {
		// Counts tiles being downloaded too, so the figure stays above zero until the last
		// download ends.
		return remoteQueue.size() + getBusyThreads();
	}
	
	@Override
	public int getBusyThreads() {
		// busyDlThreads shares the remoteQueue monitor with the downloader threads that change it.
		synchronized (remoteQueue) {
			return busyDlThreads;
		}
	}
	
	@Override
	public void requestLoad(TileInfo tl, LoadMode mode) {
		// Marking the tile under the lock means a repeat request in NORMAL or ONLY_LOCAL mode
		// returns at once, so one tile is queued once; ONLY_REMOTE goes on even when the tile is
		// already present.
		synchronized (cache) {
			if (!cache.containsKey(tl)) {
				cache.put(tl, DOWNLOADING);
			} else if (mode != LoadMode.ONLY_REMOTE)
				return;
		}
		
		DownloadRequest req = DownloadRequest.getRequest(tl);
		
		// bypassCache stops conditional headers being set in download, so the server sends the
		// full tile.
		if (mode == LoadMode.ONLY_REMOTE) {
			req.bypassCache = true;
			scheduleDownloadFromInet(req);
			return;
		}
		
		// A tile with no local copy goes to the network unless the mode is ONLY_LOCAL, in which
		// case nothing is queued.
		if (hasLocal(tl))
			localQueue.offer(req);
		else if (mode != LoadMode.ONLY_LOCAL) {
			scheduleDownloadFromInet(req);
		}		
	}
	
	@Override
	public void requestLoad(TileInfo tl) {
		requestLoad(tl, LoadMode.NORMAL);
	}
	
	private void scheduleDownloadFromInet(DownloadRequest req) {
		// Network is refused if it is switched off, absent, or wifi-only is set on another link;
		// for example USE_WIFI_ONLY with INET_OTHER marks the tile null and releases the request.
		if (!USE_INTERNET 
		|| currentState == State.NO_INET
		|| (USE_WIFI_ONLY && currentState != State.INET_WIFI)) {
			// A valid bitmap already in memory is kept rather than overwritten with null.
			if (!hasInMemory(req.tile()))
			synchronized (cache) {
				cache.put(req.tile(), null); // no network: mark tile as not loaded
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
		synchronized (cache) {
			return cache.get(tl);
		}
	}
	
	@Override
	public void start() {
		// Meant to run once; starting the same Thread twice throws IllegalThreadStateException.
		for (Thread th : downloaderThreads) th.start();
		localLoaderThread.start();
	}
	
	@Override
	public void stop() {
		// interrupt loader
		localLoaderThread.interrupt();
		// interrupt all downloading threads
		for (Thread th : downloaderThreads) 
			th.interrupt();
		// waiting for downloading threads finish
		for (Thread th : downloaderThreads) {
			// Waits at most 500 ms for each downloader, so with two threads stop returns within
			// about a second.
			try { th.join(500); } catch(Exception ex) {
				Utils.loge(this + ".stop(): Exception", ex);
			}			
		}
	}

	@Override
	public void resume(SharedPreferences pref) {
		super.resume(pref);
		// Read again on each resume, so a change of the setting applies to the next tiles read
		// from disk.
		RESPECT_OLD_CACHE = pref.getBoolean(SettingsActivity.PREF_NETWORK_RESPECT_CACHE, false);
	}
	
	@Override
	public void undegrade() {
		super.undegrade();
		// wake up the local loader waiting for undegradation
		synchronized (degradationLock){
			// LocalLoaderThread waits on this lock while degraded; notifyAll lets it go on.
			degradationLock.notifyAll();
		}
	}
	
	@Override
	public void refreshCache() {
		synchronized (cache) {
			// Keys are copied first so entries can be removed without disturbing iteration over
			// the live key set.
			Set<TileInfo> keys = new HashSet<TileInfo>(cache.keySet());			
			for (TileInfo tl : keys) {										
				if (!isValidBitmap(cache.get(tl))) {				
					cache.remove(tl);
				}
			}
		} 
	}
	
	@Override
	public void dropCache() {
		synchronized (cache) {
			cache.clear();
		}
	}
	
	@Override
	public void clearQueue(int clearedZoom) {
		// Requests dropped here are released, as the worker threads would have done after handling
		// them.
		synchronized (remoteQueue) {
			for (Iterator<DownloadRequest> it = remoteQueue.iterator(); it.hasNext();) {
				DownloadRequest r = it.next();
				if (r.tile().zoom == clearedZoom) { 
					it.remove();
					r.release();
				}
			}
		}

		synchronized (localQueue) {
			for (Iterator<DownloadRequest> it = localQueue.iterator() ; it.hasNext() ; ) {
				DownloadRequest r = it.next();
				if (r.tile().zoom == clearedZoom) {
					it.remove();			
					r.release();
				}
			}
		}
	}
	
	/**
	 * Downloads and caches bitmap in disk cache
	 */
	private Bitmap downloadAndCache(DownloadRequest req, BaseFileCache fc) {		
		// The response stream goes straight into passThroughCache; fc picks the destination, the
		// union by default or storage for downloadToStorage.
		return passThroughCache(req.tile().cacheId, download(req), fc);
	}
	
	private Bitmap downloadAndCache(DownloadRequest req) {
		return downloadAndCache(req, unionfs);
	}
	
	private Bitmap passThroughCache(String tileid, InputStream sin, BaseFileCache fc) {
		// Compared by identity with the sentinel, so a 304 reply becomes BT_NOT_MODIFIED without
		// touching disk.
		if (sin == IS_NOT_MODIFIED)
			return BT_NOT_MODIFIED;

		if (sin == null)
			return null;
		
		// The whole reply is buffered once so the same bytes can be both decoded and written to
		// disk.
		ByteArrayOutputStream bos = 
			new DirectByteArrayOutputStream(8096);
		
		try {
			Utils.copyStream(bos, sin);
			sin.close();
			// 1. create bitmap
			ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
					
			Bitmap bitmap = BitmapFactory.decodeStream(bin);
			
			// Bytes that do not decode are never written, so a broken download does not enter the
			// file cache.
			if (bitmap == null) return null;
			
			// 2. cache bitmap
			ByteArrayInputStream cacheBin = new ByteArrayInputStream(bos.toByteArray());
			fc.setFileStream(TAG, tileid, cacheBin);
						
			return bitmap;
		} catch (IOException ex) {
			Utils.loge(this + ".passThoughCache(): ", ex);
			return null;
		}
	}
	
	private InputStream download(DownloadRequest req) {
		try {			
			TileInfo tile = req.tile();
			HttpURLConnection conn = connProv.getConnection(tile.x, tile.y, tile.zoom);					
			
			// Conditional headers are skipped when bypassing, so the server cannot answer 304.
			if (!req.bypassCache)  tileCacheDao.setConditionalHeaders(TAG, tile.cacheId, conn);		
				
				conn.setDoInput(true);
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);				
				conn.connect();
			
				// Cache info is saved for every reply, 304 included, before the body is read.
				tileCacheDao.saveCacheInfo(TAG, tile.cacheId, conn);
				// For error codes such as 404, HttpURLConnection.getInputStream throws
				// FileNotFoundException, handled below.
				InputStream stream = (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) ? IS_NOT_MODIFIED : conn.getInputStream();
				return stream;
		} catch (FileNotFoundException e) {
			Utils.logi(this + ".download: Got 404 not found:" +e);
		} catch (UnknownHostException e) {
			Utils.logi(this + ".download: Network is unavailable: " + e);
		} catch (ConnectException e) {
			Utils.logi(this + ".download: Network is unavailable: " + e);
		} catch (Exception e) {
			Utils.loge(this + ".download: Exception", e);
		}
		
			// Every failure ends here with null, which callers treat as a tile that was not
			// downloaded.
			return null;

	}
	
	/**
	 * Fetches a tile into permanent storage and returns false on failure. On 304 it copies the
	 * cached file into storage, or, when the tile is in neither place, drops its DAO info and
	 * tries again.
	 */
	public boolean downloadToStorage(TileInfo tl) {
		Bitmap bt = downloadAndCache(DownloadRequest.getRequest(tl),
				fstorage);
		if (bt == BT_NOT_MODIFIED) {
			Utils.logd("BitmapProvider.downloadToStorage("+tl+"): not modified");
			if (fcache.hasInCache(TAG, tl.cacheId))
				try {
					InputStream cached = fcache.getFileStream(TAG, tl.cacheId);
					fstorage.setFileStream(TAG, tl.cacheId, cached);
					cached.close();
				} catch (Exception ex) {
					Utils.loge(this + ".downloadToStorage(" + tl + "): while moving from cache: " + ex);
					return false;
				}
			else if (!fstorage.hasInCache(TAG, tl.cacheId)) {
				Utils.logw("BitmapProvider.downloadToStorage(" + tl + "): got 304 but tile is not in any of caches; removing and reloading");
				tileCacheDao.removeCacheInfo(TAG, tl.cacheId);
				return downloadToStorage(tl);
			}
		} else if (bt != null) {
			// Only touches memory if the tile is already tracked there.
			updateMemoryCache(tl, bt);
			// Once the tile is in storage, the copy in the temporary cache is no longer needed.
			fcache.removeFile(TAG, tl.cacheId);
		} else {
			Utils.logw("BitmapProvider.downloadToStorage(" + tl +"): downloaded tile is broken");
			return false;
		}
		return true;
	}
	
	/**
	 * Thread for downloading data from the Internet
	 */
	private class DownloaderThread extends Thread {
		public DownloaderThread(int id) {
			super("DownloaderThread" + id);
			// Low priority so tile loading yields to the UI thread.
			setPriority(MIN_PRIORITY);
		}
		
		@Override public void run() {
			try {
			
			while (!isInterrupted()) {
				DownloadRequest req;
				try {
					// Blocks until a request arrives; an interrupt while waiting ends the loop.
					req = remoteQueue.take();
				} catch (InterruptedException e) {
					break;
				}				
				TileInfo tile = req.tile();
				if (tile == null) {
					throw new NullPointerException("tile is null here!");
				}
				
				synchronized (remoteQueue) {
					// Counted as busy right after leaving the queue, so getRemoteQueueSize still
					// includes the tile.
					busyDlThreads++;
				}
				Bitmap bt = downloadAndCache(req);
				req.release();
				
				if (bt == BT_NOT_MODIFIED) {
					// On 304 a bitmap in memory is re-put with a dark green marker; otherwise the
					// unchanged disk copy is queued for reading.
					if (hasInMemory(tile)) {
						bt = getBitmapFromMemory(tile);
						bt = debugEmbedText(bt, tile, 0xff008800);
						synchronized (cache) {
							cache.put(tile, bt);
						}
					} else
						localQueue.offer( DownloadRequest.getRequest(tile) );
				} else if (bt == null) {
					Utils.logw(this + ".run(): tile " + tile + " is not downloaded");
				} else {					
					bt = debugEmbedText(bt, tile, Color.GREEN);
					
					synchronized (cache) {
						cache.put(tile, bt);
					}					
				}
				
				synchronized (remoteQueue) {
					busyDlThreads--;
				}										
				
				// The listener is called on failure too, then with a null bitmap.
				if (changeLis != null)
					changeLis.bitmapAdded(tile, bt);
			}
			
			Utils.logi(getName() + ".run(): graceful exit");
			} catch (OutOfMemoryError ee) {
				Utils.loge(getName() + ".run: ", ee);
				// Logged and rethrown, so the thread dies rather than go on without memory.
				throw ee;
			}
		}
	}
	
	/**
	 * Thread for reading data from disk cache
	 */
	private class LocalLoaderThread extends Thread {
		public LocalLoaderThread() {
			super("LocalLoaderThread");
			setPriority(MIN_PRIORITY);
		}

		@Override public void run() {
			try {
			
			while (!isInterrupted()) {
				TileInfo tile;
				try {
					DownloadRequest req = localQueue.take();
					tile = req.tile();					
					// Only the tile is kept; the request goes back at once.
					req.release();
				} catch (InterruptedException e) {
					break;
				}
				
				// While degraded the loader sleeps until undegrade notifies it; an interrupt here
				// ends the thread.
				synchronized (degradationLock) {					
					if (degraded) try {
						degradationLock.wait();
					} catch (InterruptedException e) {
						break;
					}					
				}
				
				InputStream stream = unionfs.getFileStream(TAG, tile.cacheId);
				// decodeStream returns null for a null stream, so a missing file falls into the
				// reload branch below.
				Bitmap bt = BitmapFactory.decodeStream(stream);
				if (stream != null) try {
					stream.close();
				} catch (IOException e) {}
						
				if (bt != null) {
					// An expired tile is still shown, marked red, and fetched again; with
					// RESPECT_OLD_CACHE it is shown gray with no reload.
					if (!RESPECT_OLD_CACHE && tileCacheDao.isTileExpired(TAG,tile.cacheId)) {
						bt = debugEmbedText(bt, tile, Color.RED);
						scheduleDownloadFromInet(DownloadRequest.getRequest(tile));						
					} else
						bt = debugEmbedText(bt, tile, Color.GRAY);
					
					synchronized (cache) {
						cache.put(tile, bt);
					}
					if (changeLis != null) changeLis.bitmapAdded(tile, bt);					
				} else {
					DownloadRequest req = DownloadRequest.getRequest(tile);
					
					// With the cache unavailable the reload bypasses conditional headers;
					// otherwise the DAO info and file are removed so a 304 reply cannot point at
					// missing data.
					if (!unionfs.isCacheAvailable()) {
						Utils.logi(this + ".run(): loaded tile is bad, but cache is unavailable, so it's ok");
						req.bypassCache = true;
					} else {
						if (stream == null)
							Utils.logw(this + ".run: tile " + tile + " is missing from cache, clearing db and reloading");
						else
							Utils.logw(this + ".run(): tile " + tile + " in cache is bad, clearing db and reloading");
						
						tileCacheDao.removeCacheInfo(TAG, tile.cacheId);
						unionfs.removeFile(TAG, tile.cacheId);	
					}
					scheduleDownloadFromInet(req);					
				}				
			}
			Utils.logi(getName() + ".run(): graceful exit");
			} catch (OutOfMemoryError ee) {				
				Utils.loge(getName() + ".run: ", ee);
				throw ee;
			}
		}
	}
	
	private void updateMemoryCache(TileInfo tile, Bitmap bt) {
		synchronized (cache) {
			// only tiles already tracked by the memory cache are updated
			if (cache.containsKey(tile)) {
				cache.put(tile, bt);

				if (changeLis != null) changeLis.bitmapAdded(tile, bt);
			}
		}
	}

	private Bitmap debugEmbedText(Bitmap bt, TileInfo tl, int col) {
		if (SettingsActivity.GLOBAL_DEBUG) {
			// The label shows three characters of the ETag after its first and the expiry time, or
			// n/a for each missing value.
			String t = tileCacheDao.getTileEtag(TAG, tl.cacheId);
			long tm = tileCacheDao.getTileExpirationDate(TAG, tl.cacheId);
			bt = debugEmbedText(bt, 
					(t != null ? t.substring(1, 4) : "n/a") + " " +
					(tm != 0 ? new Date(tm).toLocaleString() : "n/a")				
				, col);
		}
		return bt;
	}
	
	private Bitmap debugEmbedText(Bitmap bt, String text, int col) {
		if (SettingsActivity.GLOBAL_DEBUG) {
			// Draws on a mutable copy, leaving the bitmap passed in unchanged.
			bt = bt.copy(bt.getConfig(), true);
			Canvas c = new Canvas(bt);
			debugPt.setStyle(Paint.Style.FILL);
			debugPt.setColor(col);
			// A filled status-color dot at the top-left corner, outlined in black below.
			c.drawCircle(5, 5, 4, debugPt);
			debugPt.setColor(Color.BLACK);
			c.drawText(text, 12, 12, debugPt);
			debugPt.setStyle(Paint.Style.STROKE);
			c.drawCircle(5, 5, 4, debugPt);
		}
		return bt;
	}
}
