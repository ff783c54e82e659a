/*
 * Draws a map background from square tiles, each 256 pixels at its own zoom, fetched through a
 * bitmap provider that is chosen by whether a cache tag is given. render reads the projection
 * once, finds the tile under the view center and visits tiles in a spiral outward. renderTile
 * draws each tile from memory; when a tile is missing it queues a load and fills the spot from
 * loaded tiles one or two zoom levels coarser and then one level finer. The provider calls
 * bitmapAdded when a bitmap arrives, and that asks the map view to repaint. TileInfo keys are
 * pooled in one static cache shared by all layers, so repeated frames reuse the same objects.
 */
package ru.meltario.androsm.layers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import ru.bridelix.tilemaps.BaseCoordinateSystem;
import ru.bridelix.tilemaps.BaseTileConnectionProvider;
import ru.meltario.androsm.BaseBitmapProvider;
import ru.meltario.androsm.BitmapProvider;
import ru.meltario.androsm.ConnectivityListener;
import ru.meltario.androsm.LightingModeChangeListener;
import ru.meltario.androsm.MapView;
import ru.meltario.androsm.MemoryCache;
import ru.meltario.androsm.NonCachingBitmapProvider;
import ru.meltario.androsm.Pausable;
import ru.meltario.androsm.R;
import ru.meltario.androsm.projections.LatLon;
import ru.meltario.androsm.projections.Projection;

/***********
 * 
 * Базовый класс подкладочного слоя (собственно карт)
 * 
 ***********/
public abstract class BaseTileLayer extends BaseBackgroundLayer implements
		BaseBitmapProvider.CacheChangedListener, ConnectivityListener, Pausable,DownloadingProvider
{
	/**
	 * Used only when no coarser tile could cover a missing one; tiles outside the valid index
	 * range get the gap bitmap even when this is false.
	 */
	protected boolean fillGaps; // если true, то недокачанные тайлы будут
								// замостены
	// "пустышками"

	public BaseBitmapProvider getBitmapProvider()
	{
		return provider;
	}
	
	public BaseCoordinateSystem getTileCoordinates()
	{
		return tileCoordinates;
	}

	/**
	 * A non-null tag selects the caching BitmapProvider, while the tag-less constructor ends up
	 * with a NonCachingBitmapProvider.
	 */
	protected BaseTileLayer(MapView parent,Projection proj, String tag,
			BaseTileConnectionProvider pp, BaseCoordinateSystem cs,int minzoom,int maxzoom,
			boolean fillGaps)
	{
		super(parent,proj,minzoom,maxzoom);
		init(pp, cs, tag, fillGaps);
	}
	
	protected BaseTileLayer(MapView parent,Projection proj, String tag,
			BaseTileConnectionProvider pp, BaseCoordinateSystem cs,int minzoom,int maxzoom,
			boolean fillGaps,LightingModeChangeListener.LightingMode lighting)
	{
		super(parent,proj,lighting,minzoom,maxzoom);
		init(pp, cs, tag, fillGaps);
	}

	protected BaseTileLayer(MapView parent,Projection proj, BaseTileConnectionProvider pp,
			BaseCoordinateSystem cs,int minzoom,int maxzoom, boolean fillGaps)
	{
		super(parent,proj,minzoom,maxzoom);
		init(pp, cs, null, fillGaps);
	}
	

	/**
	 * Runs from every constructor after the superclass has set parent, which it needs for the
	 * context and the resources.
	 */
	private void init(BaseTileConnectionProvider pp, BaseCoordinateSystem cs,
			String cacheTag, boolean fillGaps)
	{
		setZorder(Orderable.ORDER_BACKGROUND);
		// Creates the shared TileInfo pool on first use so that render can call createTileInfo.
		TileInfo.init(parent.getContext());
		if (cacheTag == null)
			provider = new NonCachingBitmapProvider(parent.getContext(), pp);
		else
			provider = new BitmapProvider(parent.getContext(), pp, cacheTag);
		tileCoordinates = cs;
		this.fillGaps = fillGaps; // можно использовать int, для указания цвета
									// пустышек или что-нибудь ещё в этом роде
		provider.setCacheListener(this);
		provider.start();
		// btGap is static, so the checker bitmap is decoded once and shared by all tile layers.
		if (btGap == null)
			btGap = BitmapFactory.decodeResource(parent.getResources(),
					R.drawable.checker);
	}

	/** Класс, содержащий полную информации о тайле */
	public static class TileInfo
	{

		/**
		 * Tile column and row within the 2^zoom by 2^zoom grid of that zoom; createTileInfo wraps
		 * x into range, but it leaves y as given.
		 */
		public final int x;
		public final int y;
		public final int zoom;
		private final int hash;
		/**
		 * Built from zoom, x and y only, leaving out sourceId: zoom 3, x 1, y 2 gives "3_1_2".
		 */
		public final String cacheId;
		public final int sourceId;

		/**
		 * Shared by all tile layers, sized at three times the tile cache size and keyed by the
		 * precomputed hash.
		 */
		private static MemoryCache<Integer, TileInfo> pool;

		private static void init(Context ctx)
		{
			if (pool == null)
				pool = new MemoryCache<Integer, TileInfo>(
						BaseBitmapProvider.calculateTileCacheSize(ctx) * 3);
		}

		public static TileInfo createTileInfo(int x, int y, int zoom,
				int sourceId)
		{
			// Wraps x around the world horizontally. At zoom 2 maxtile is 4, so x = -1 becomes -1
			// % 4 + 4 = 3 and x = 5 becomes 1.
			int maxtile = (1 << zoom);
			if (x < 0)
				x = (x % maxtile) + maxtile;
			if (x >= maxtile)
				x = x % maxtile;
			Integer h = hash(x, y, zoom, sourceId);
			TileInfo tl = pool.get(h);
			// Different tiles can share a hash, so a pooled entry is reused only when its
			// coordinates match; otherwise a new one replaces it in the pool.
			if (tl == null || tl.x != x || tl.y != y || tl.zoom != zoom)
			{
				tl = new TileInfo(x, y, zoom, h, sourceId);
				pool.put(h, tl);
			}
			return tl;
		}

		public static TileInfo createTileInfo(int x, int y, int zoom,
				BaseBitmapProvider source)
		{
			// The provider's hashCode serves as sourceId, so the same indices in different layers
			// give different keys.
			return createTileInfo(x, y, zoom, source.hashCode());
		}

		public static TileInfo createTileInfo(int x, int y, int zoom,
				String source)
		{
			return createTileInfo(x, y, zoom, source.hashCode());
		}

		private TileInfo(int x, int y, int zoom, int h, int sourceId)
		{
			this.x = x;
			this.y = y;
			this.zoom = zoom;
			this.sourceId = sourceId;
			hash = h;
			cacheId = getTileCacheId();
		}

		
		private String getTileCacheId()
		{
			return (zoom + "_" + x + "_" + y);
		}

		private static int hash(int x, int y, int zoom, int sourceId)
		{
			// Linear mix of the four fields, computed once per instance and returned by hashCode.
			return 133 * x + 3857 * y + 111853 * zoom + 3243737 * sourceId;
		}

		@Override
		public boolean equals(Object o)
		{
			if (o == null || !(o instanceof TileInfo))
				return false;
			if (o == this)
				return true;
			TileInfo tl = (TileInfo) o;
			if (tl.x == x && tl.y == y && tl.zoom == zoom
					&& tl.sourceId == sourceId)
				return true;
			return false;
		}

		@Override
		public int hashCode()
		{
			return hash;
		}

		@Override
		public String toString()
		{
			return cacheId;
		}

	}

	

	protected BaseCoordinateSystem tileCoordinates;
	protected static Bitmap btGap;
	/**
	 * Set once in init; every load, queue and cache call of this layer goes through it.
	 */
	protected BaseBitmapProvider provider;
	private Paint pt = new Paint();
	{
		pt.setColor(Color.BLACK);
		pt.setTextSize(15);
		pt.setAntiAlias(true);
		pt.setStyle(Paint.Style.STROKE);
	}

	
	
	
	/**
	 * Forwards pause and resume to the provider, passing it the preferences editor or the
	 * preferences.
	 */
	@Override
	public void pause(SharedPreferences.Editor edt)
	{
		provider.pause(edt);
	}
	
	@Override
	public void resume(SharedPreferences pref)
	{
		provider.resume(pref);
	}
	
	/**
	 * A newly loaded bitmap shows up only on the next render, so a repaint is requested.
	 */
	@Override
	public void bitmapAdded(TileInfo tl, Bitmap bt)
	{
		parent.requestRepaint();
	}
	
	/**
	 * Overrides BaseLayer's default of true.
	 */
	@Override
	public boolean isPersistent()
	{
		return false;
	}

	@Override
	public void render(Canvas cc)
	{
		LatLon startPoint = new LatLon();
		Rect viewport = new Rect();
		int izoom;
		float tileSize;
		int tileLength;
		int cx, cy;
		// Viewport, scale and center are read under the projection's lock, so all of them come
		// from one consistent state.
		synchronized (cProj)
		{
			cProj.getViewport(viewport);
			double dzoom = cProj.getScaleOsm();
			izoom = (int) Math.round(dzoom);
			// izoom is the nearest whole zoom, and tiles are scaled to cover the fraction. At
			// scale 3.4 izoom is 3 and a tile is 256 * 2^0.4, about 338 px; at 3.6 izoom is 4 and
			// a tile is about 194 px.
			tileSize = (float) (256 * Math.pow(2, dzoom - izoom));
			// Rings needed to span the longer view side, plus two spare: an 800 by 480 view with
			// 256 px tiles gives ceil(3.125) + 2 = 6.
			tileLength = (int) (Math.ceil(Math.max(viewport.width() / tileSize,
					viewport.height() / tileSize))) + 2;
			cx = cProj.getCenterMatchX();
			cy = cProj.getCenterMatchY();
			cProj.toReal(cx, cy, startPoint);
		}
		double[] tilePoint = new double[2];
		tileCoordinates.getTileXY(startPoint, izoom, tilePoint);

		// Screen position of the top-left corner of the tile that holds the center. With tile x
		// 10.25, tile size 256 and cx 400, winx = 400 - 0.25 * 256 = 336.
		float winx = (float) (cx - (tilePoint[0] - Math.floor(tilePoint[0]))
				* tileSize);
		float winy = (float) (cy - (tilePoint[1] - Math.floor(tilePoint[1]))
				* tileSize);

		int tx = (int) Math.floor(tilePoint[0]);
		int ty = (int) Math.floor(tilePoint[1]);

		int dir = -1; // сначала влево

		// обход тайлов по спирали от центрального
		renderTile(cc, tileSize, tx, ty, izoom, winx, winy, viewport);

		// Ring ln takes ln steps along x and then ln steps along y before the direction flips. So
		// ln=1 goes left then up and ln=2 goes right then down, which covers a growing square;
		// renderTile drops tiles that are off screen.
		for (int ln = 1; ln <= tileLength; ln++)
		{
			for (int i = 0; i < ln; i++)
			{
				tx += dir;
				winx += dir * tileSize;
				renderTile(cc, tileSize, tx, ty, izoom, winx, winy, viewport);
			}
			for (int j = 0; j < ln; j++)
			{

				ty += dir;
				winy += dir * tileSize;
				renderTile(cc, tileSize, tx, ty, izoom, winx, winy, viewport);
			}
			dir = -dir; // меняем направление обработки
		}
	}

	/**
	 * Returns false for a tile that lies wholly outside the viewport or outside the grid, and true
	 * for any valid visible tile, whether or not a bitmap was drawn.
	 */
	private boolean renderTile(Canvas cc, float tileRectSize, int tx, int ty,
			int tzoom, float winx, float winy, Rect viewport)
	{
		// сначала нужно выяснить с позиции cc, где нарисовать тайл, в случае, 
		// если позиция тайла находится за пределами viewport, тайл рисовать 
		// не нужно.
		if (
				winx >= viewport.right ||
				winx+tileRectSize <= viewport.left || 
				winy >= viewport.bottom || 
				winy+tileRectSize <= viewport.top){
			return false;
		}
		long tileLimit = 1 << tzoom; // число тайлов в данном зуме;
		RectF btRect = new RectF(winx, winy, winx + tileRectSize, winy
				+ tileRectSize);
		// tx is not wrapped here, so columns beyond the world and rows out of range both show the
		// checker, whatever fillGaps is.
		if (ty < 0 || ty >= tileLimit | tx >= tileLimit | tx < 0)
		{
			// рисуем пустышку и не рисуем подложки
			cc.drawBitmap(btGap, null, btRect, null);
			return false;
		} else
		{
			Bitmap bt;
			TileInfo tile;
			tile=TileInfo.createTileInfo(tx,ty,tzoom,provider);

			if (!provider.hasInMemory(tile))
			{
				// In degraded mode nothing new is queued; the tile is drawn only from what is
				// already in memory.
				if (!degraded)
					provider.requestLoad(tile);
				// если в памяти его нет, то сначала ищем в памяти картинку со
				// степенью zoom меньшей, затем больше
				boolean haveOriginal = provider.hasLocal(tile);
				TileInfo nearTile;
				Rect imgRect = new Rect(0, 0, 0, 0);
				int w = 256;
				nearTile = tile;
				// havePrevTile tracks whether the finer level just tried is stored locally, so a
				// coarser tile is queued only when the finer one is not.
				boolean havePrevTile = provider.hasLocal(nearTile);
				boolean gapFilled = false;
				int mZoomDelta = 2;
				for (int i = 0; i < mZoomDelta; i++)
				{
					// если есть локально, то пробуем загрузить из файловой системы
					int sx = (nearTile.x / 2d - nearTile.x / 2 > 0.4) ? 1 : 0;
					// sx and sy are 1 for an odd index, meaning the tile lies in the right or
					// bottom half of its parent.
					int sy = (nearTile.y / 2d - nearTile.y / 2 > 0.4) ? 1 : 0;
					w /= 2;
					// Halves the previous offset and adds the half this level lies in. For x = 7
					// at zoom 5, the first pass gives pixels 128..256 of tile 3 and the second
					// gives 192..256 of tile 1 at zoom 3.
					imgRect.left = (imgRect.left + 1) / 2 + sx * 128;
					imgRect.top = (imgRect.top + 1) / 2 + sy * 128;
					imgRect.right = imgRect.left + w;
					imgRect.bottom = imgRect.top + w;

					nearTile = TileInfo.createTileInfo(nearTile.x / 2,
							nearTile.y / 2, nearTile.zoom - 1, provider);
					bt = provider.getBitmapFromMemory(nearTile);
					if (provider.isValidBitmap(bt))
					{
						cc.drawBitmap(bt, imgRect, btRect, null);
						gapFilled = true;
						break;
					}
					else if (!degraded&&!haveOriginal)
					{
						boolean haveTile = provider.hasLocal(nearTile);
						// Queues a local-only load so the coarser tile is ready for a later frame.
						if (!havePrevTile && haveTile)
							provider.requestLoad(nearTile,
									BaseBitmapProvider.LoadMode.ONLY_LOCAL); // для последущего
															// отображения
						havePrevTile = haveTile;
					}
				}
				// нет ни одного подходящего тайла, рисуем пустышку
				if (!gapFilled && fillGaps)
					cc.drawBitmap(btGap, null, btRect, null);

				// тайлы следующего зума, покрывающие данный
				int dx[][] = { new int[] { 0, 0 }, new int[] { 1, 0 },
						new int[] { 0, 1 }, new int[] { 1, 1 } };
				RectF subRect = new RectF();

				// Finer tiles are drawn over their quadrant on top of any coarser fill: for tile
				// (3,5) these are (6,10), (7,10), (6,11) and (7,11) at the next zoom.
				for (int i = 0; i < dx.length; i++)
				{
					nearTile = TileInfo.createTileInfo(tile.x * 2 + dx[i][0],
							tile.y * 2 + dx[i][1], tile.zoom + 1, provider);
					bt = provider.getBitmapFromMemory(nearTile);
					if (provider.isValidBitmap(bt))
					{
						// The dx offsets move the half-size rectangle into the right and/or lower
						// half of the tile's screen square.
						subRect.left = btRect.left + dx[i][0] * tileRectSize
								/ 2f;
						subRect.top = btRect.top + dx[i][1] * tileRectSize / 2f;
						subRect.right = subRect.left + tileRectSize / 2f;
						subRect.bottom = subRect.top + tileRectSize / 2f;

						cc.drawBitmap(bt, null, subRect, null);
					}
					else if (!degraded&&!haveOriginal)
					{
						boolean haveTile = provider.hasLocal(nearTile);
						if (!haveOriginal && haveTile)
							provider.requestLoad(nearTile,
									BaseBitmapProvider.LoadMode.ONLY_LOCAL); // для последущего
															// отображения
					}
				}
			} else
			{
				// The tile is in memory, so its whole bitmap is scaled into the screen square.
				bt = provider.getBitmapFromMemory(tile);
				cc.drawBitmap(bt, null, btRect, null);
			}
			return true;
		}
	}

	
	@Override
	public DownloadingProvider.DownloadState getDownloadState()
	{
		// The remote queue is checked first, so Internet wins over Filesystem, which wins over
		// Nothing.
		return provider.getRemoteQueueSize()!=0?DownloadState.Internet:(provider.getLocalQueueSize()!=0?DownloadState.Filesystem:DownloadState.Nothing);
	}
	
	/**
	 * Returns null when both queues are empty; otherwise it returns a short text with the counts
	 * of the non-empty queues.
	 */
	public String getMessage()
	{
		String res="";
		if (provider.getRemoteQueueSize()!=0)
			res=provider.getRemoteQueueSize()+" from inet ";
		if (provider.getLocalQueueSize()!=0)
			res+=" "+provider.getLocalQueueSize()+" from FS";
		if (res=="")
			res=null;
		return res;
	}
	

	@Override
	public void destroy()
	{
		// Stops the provider before dropping its cache.
		provider.stop();
		provider.dropCache();
	}

	@Override
	public void startDegradation()
	{
		super.startDegradation();
		// Sets both the layer flag, which stops renderTile from queuing loads, and the provider's
		// own mode.
		provider.degrade();
	}

	@Override
	public void stopDegradation()
	{
		super.stopDegradation();
		provider.undegrade();
	}

	@Override
	public void connectivityChanged(State state)
	{
		provider.connectivityChanged(state);
	}

	// clear threads queue
	public void clearTileQueue(int from)
	{
		provider.clearQueue(from);
	}
	// Reload tile
	public void reloadTile(LatLon rpt,int zoom) // force reload tile from internet
	{
		// Goes through createTileInfo, so x is wrapped, and asks the provider to fetch that tile
		// from the network again.
		TileInfo tl=TileInfo.createTileInfo(tileCoordinates.getTileX(rpt.lat, rpt.lon, zoom),tileCoordinates.getTileY(rpt.lat, rpt.lon, zoom), zoom,provider);
		provider.reloadTileFromInet(tl);
		
	}

	
}
