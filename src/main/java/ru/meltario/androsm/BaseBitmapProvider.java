/*
 * Defines the contract for tile bitmap providers that serve tiles from memory and local storage,
 * load them over the network, and report queue and cache sizes. Static network flags are refreshed
 * from preferences in resume, and connectivity changes trigger refreshCache unless there is no
 * connection. Sentinel bitmaps and a sentinel stream, compared by identity, mark tiles that are
 * downloading or unchanged. Pooled DownloadRequest objects are reused instead of allocating one
 * per tile. calculateTileCacheSize sizes the memory cache from the screen.
 */
package ru.meltario.androsm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

import ru.bridelix.tilemaps.BaseTileConnectionProvider;
import ru.meltario.androsm.ConnectivityListener.State;
import ru.meltario.androsm.layers.BaseTileLayer.TileInfo;

public abstract class BaseBitmapProvider implements Pausable,ConnectivityListener {

	public enum LoadMode{NORMAL,ONLY_LOCAL,ONLY_REMOTE}
	
	/**
	 * These flags are static and shared by every provider, so the provider resumed last sets them
	 * for all.
	 */
	protected static boolean USE_INTERNET = true;
	protected static boolean USE_WIFI_ONLY = false;
	/**
	 * The sentinels are compared by reference and are never real tiles; each bitmap is a 1x1
	 * placeholder.
	 */
	protected static final Bitmap DOWNLOADING=Bitmap.createBitmap(1, 1, Config.ALPHA_8);
	protected static final Bitmap BT_NOT_MODIFIED=Bitmap.createBitmap(1, 1, Config.ALPHA_8);
	protected static final InputStream IS_NOT_MODIFIED = new ByteArrayInputStream(new byte[1]);
	public static interface CacheChangedListener {
		public void bitmapAdded(TileInfo tile,Bitmap bt);
	}
	protected CacheChangedListener changeLis;
	protected BaseTileConnectionProvider connProv;
	protected ConnectivityListener.State currentState;
	/**
	 * Set by degrade and cleared by undegrade; subclasses decide how it is used.
	 */
	protected boolean degraded;
	protected final Object degradationLock = new Object();
	protected int busyDlThreads = 0;
	
	@Override
	public void pause(Editor pref) {
		// default implementation does nothing
	}

	@Override
	public void resume(SharedPreferences pref) {
		if (pref != null) {
			// A null preferences object keeps the previous flag values.
			USE_INTERNET = ! pref.getBoolean(SettingsActivity.PREF_NETWORK_OFFLINE, false);
			USE_WIFI_ONLY = pref.getBoolean(SettingsActivity.PREF_NETWORK_ONLYWIFI, false);
		}
	}

	public void setCacheListener(CacheChangedListener lis) {
		changeLis = lis;
	}
	
	@Override
	public void connectivityChanged(State state) {
		currentState = state;
		// NO_INET is stored without a refresh; any other state triggers refreshCache.
		if (state != State.NO_INET)
			refreshCache();
	}
	
	public void degrade() {
		degraded=true;
	}
	public void undegrade() {
		degraded=false;
	}
	public BaseTileConnectionProvider getTileProvider() {
		return connProv;
	}
	public String getBitmapStatus(Bitmap bt){
		// Identity checks decide the status, so any other non-null bitmap, including
		// BT_NOT_MODIFIED, reports ok.
		return bt==null?"not in cache":(bt==DOWNLOADING?"dl_in_progress":"ok");
	}
	


	/**
	 * 
	 * @return number of files allready stored on the local storage
	 */
	public abstract int getLocalQueueSize();
	
	/**
	 * 
	 * @return number of files that is queued for the network download
	 */
	public abstract int getRemoteQueueSize();
	
	/**
	 * 
	 * @param type
	 * 		0: clear everything
	 * 		1: clear network
	 * 		2: clear storage
	 */
	public abstract void clearQueue(int type);
	
	public int getQueueSize(){
		return getLocalQueueSize()+getRemoteQueueSize();
	}
	
	public abstract void start();
	public abstract void stop();
	
	public abstract Bitmap getBitmapFromMemory(TileInfo tile);
	public abstract void refreshCache();
	public abstract void dropCache();
	
	public abstract int getCacheSize();
	
	public abstract boolean hasInMemory(TileInfo key);
	
	public abstract boolean hasLocal(TileInfo key);
	
	public abstract void requestLoad(TileInfo tile,LoadMode mode);

	/**
	 * Moves tile to the head of the loading queue (do not adds if not in queue already)
	 * @param tile
	 */
	public abstract void requestLoad(TileInfo tile);
	
	/**
	 * Deletes tile from local cache and refetches it from internet
	 * @param tile TileInfo to refetch
	 */
	public abstract void reloadTileFromInet(TileInfo tile);
	
	/**
	 * 
	 * @return number of currently busy download threads
	 */
	public abstract int getBusyThreads();

	public boolean isValidBitmap(Bitmap bt) {
		// The DOWNLOADING placeholder does not count as a valid bitmap.
		return bt != null && bt != DOWNLOADING;
	}
	
	protected static class DownloadRequest {
		private static final int POOL_INIT_SIZE = 20;
		
		/**
		 * Counts every request created so far, not the free ones; debugGetPoolsize returns the
		 * number of free requests.
		 */
		private static int poolsize = POOL_INIT_SIZE; 
		
		private TileInfo tile_;
		boolean bypassCache;

		private static final Queue<DownloadRequest> pool = new LinkedList<DownloadRequest>(); 
		
		static {
			synchronized(pool) {
			for (int i=0; i < POOL_INIT_SIZE; i++)
				pool.offer(new DownloadRequest());
			}		
		}
		
		public TileInfo tile() {
			if (tile_ == null)
				Utils.loge("tile is null, time now is "+System.currentTimeMillis()+" from "+Thread.currentThread());
			return tile_; 
		}

		public static DownloadRequest getRequest(TileInfo tile) {
			return getRequest(tile, false);
		}
		
		public static DownloadRequest getRequest(TileInfo tile, boolean bypassCache) {
			DownloadRequest req;
			synchronized(pool) {
				// An empty pool grows by ten: one request is returned and nine spares are queued,
				// e.g. poolsize goes from 20 to 30.
				if (pool.isEmpty()) {
					req = new DownloadRequest();
					poolsize += 10;
					for (int i=0; i<9; i++)
						pool.add(new DownloadRequest());
					Utils.logd("DownloadRequest.getRequest: increasing pool capacity to "+poolsize);
				} else
					req = pool.poll();
			}
			// The request is filled outside the lock; the caller owns it until release().
			req.tile_ = tile;
			req.bypassCache = bypassCache;
			return req;
		}
		
		public void release() {
			synchronized(pool) {
				// Clearing the tile makes tile() log an error if a request is used after release;
				// callers must not keep it.
				tile_ = null;
				pool.offer(this);
			}
		}
		
		@Override
		public String toString() {
			return tile_.toString();
		}
	}
	
		
	protected static class DirectByteArrayOutputStream extends ByteArrayOutputStream {
		@Override
		public byte[] toByteArray(){
			// Returns the internal buffer without copying, and it can be longer than size(), so
			// readers must limit themselves to size() bytes.
			return buf;
		}
		public DirectByteArrayOutputStream(int size) {
			super(size);
		}
		public DirectByteArrayOutputStream() {
			super();
		}
	}

	public static int calculateTileCacheSize(Context ctx) {
		int ntiles, screenLayout = ctx.getResources().getConfiguration().screenLayout;
		switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			// Example: 1280x800 gives (5+1)*(3+1)*4 = 96 tiles; the count is never below 40.
			ntiles = (dm.heightPixels / 256 + 1) * (dm.widthPixels / 256 + 1) * 4; //4 screen blocks
			ntiles = Math.max(40, ntiles);
			break;
		default:
			// Small and normal screens always get 40.
			ntiles = 40;
		}
		return ntiles;
	}

	/**
	 * debug
	 */
	public static int debugGetPoolsize() {
		return DownloadRequest.pool.size();
	}

	
}
