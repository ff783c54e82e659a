/*
 * Hosts the map screen. onCreate builds the tile database and the shared file cache, reads the
 * background and overlay layer classes from string-array resources, and connects the MapView to
 * the location manager and the zoom controls. onResume and onPause work in pairs: they open and
 * close the tile database, register and unregister the connectivity receiver, resume and pause the
 * view, and bind to or unbind from the tracker service while it runs. Options and context menu
 * items both go through onOptionsItemSelected. Track recording reaches the map through the bound
 * TrackerBinder and a GPXTrackLayer.
 */
package ru.meltario.androsm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

import ru.meltario.androsm.ConnectivityListener.State;
import ru.meltario.androsm.layers.BaseBackgroundLayer;
import ru.meltario.androsm.layers.BaseLayer;
import ru.meltario.androsm.layers.BaseTileLayer;
import ru.meltario.androsm.projections.LatLon;
import ru.meltario.androsm.tracking.GPXTrackLayer;
import ru.meltario.androsm.tracking.TrackManager;
import ru.meltario.androsm.tracking.TrackerService;

public class AMainActivity extends Activity{

	/**
	 * Intent extra that holds a track index; onNewIntent loads that track into a GPX layer unless
	 * the value is -1.
	 */
	public static final String CMD_LOAD_TRACK = "load_track_index";
	
	private MapView view;
	/**
	 * Reread from preferences on every resume, so a change made in SettingsActivity takes effect
	 * when the user returns.
	 */
	private boolean keepBacklight=false; 
	/**
	 * True from onResume until onPause.
	 */
	private boolean isActive=false;
	/**
	 * Created once in onCreate, opened in each onResume and closed in each onPause, so it is only
	 * usable while the activity is resumed.
	 */
	private TileDBEngine db;
	/**
	 * Kept in the order of ar_map_sources_classes; configureBackground maps a dialog index from
	 * ar_map_sources straight into this list, so the two arrays must stay aligned.
	 */
	public List<Class<? extends BaseBackgroundLayer>> availableBackgrounds = new ArrayList<Class<? extends BaseBackgroundLayer>>(5);
	/**
	 * Kept in the order of ar_layers_classes; the layers dialog indexes this list with positions
	 * from ar_layers, so both arrays must keep the same order.
	 */
	public List<Class<? extends BaseLayer>> availableLayers = new ArrayList<Class<? extends BaseLayer>>(5);
	/**
	 * Created in onCreate, but it only listens between registerReceiver in onResume and
	 * unregisterReceiver in onPause.
	 */
	private ConnectivityReciever cr;

	/**
	 * Set in onCreate and onResume, cleared in onPause and onDestroy.
	 */
	private static AMainActivity inst = null;
	/**
	 * Track layer for the tracker service or a loaded track; it is created on the first service
	 * connection and reattached on later ones.
	 */
	private GPXTrackLayer gpxLayer;
	/**
	 * Non-null from onServiceConnected until detachFromService clears it.
	 */
	private TrackerService.TrackerBinder tracker=null;
	/**
	 * Assigned in onCreateDialog; paused and resumed with the activity only while it is showing.
	 */
	private SatView.SatViewDialog satDialog;
	
	public AMainActivity() {
	}
	
	/**
	 * Returns null after onPause or onDestroy until the next onCreate or onResume.
	 */
	public static AMainActivity getInstance(){
		return inst;
	}
		
	/**
	 * The returned engine is open only between onResume and onPause.
	 */
	public TileDBEngine getTileDB() {
		return db;
	}
	
	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inst=this;
		db=new TileDBEngine(this);
		
		// Later lookups, such as the store menu check, reuse this instance; onDestroy releases it
		// through BaseFileCache.finish.
		BaseFileCache.getInstance(this); //create cache
		
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map_window);
		
		// Each name is resolved by reflection. A missing class stops startup with a
		// RuntimeException, and a class of the wrong type makes asSubclass throw
		// ClassCastException.
		for (String cls:getResources().getStringArray(R.array.ar_map_sources_classes)) {
			try {
				availableBackgrounds.add(Class.forName(cls).asSubclass(BaseBackgroundLayer.class));
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Layer class from xml is not found in codebase: "+cls, e);
			}
			
		}
		for (String layer:getResources().getStringArray(R.array.ar_layers_classes)) {
			try {
				availableLayers.add(Class.forName(layer).asSubclass(BaseLayer.class));
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Layer class xml is not found in codebase: "+layer, e);
			}
		}

		view=(MapView) findViewById(R.id.vMap);
		
		LocationManager locm=(LocationManager)getSystemService(LOCATION_SERVICE);
		// When the location service is unavailable, the view gets no location manager at all.
		if (locm!=null)
			view.setLocationManager(LocManager.getInstance(locm));
		view.setZoomControls((ZoomControls) findViewById(R.id.btZooms));
		
		// A long press on the map then opens the menu built in onCreateContextMenu.
		this.registerForContextMenu(view);

		cr=new ConnectivityReciever();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Stays enabled while already following, so the user can stop following even without a
		// fix.
		menu.findItem(R.id.iGPSCenter).setEnabled(view.isFollowingLocation() || view.hasFix());
		menu.findItem(R.id.iGPSCenter).setTitle(view.isFollowingLocation() ? R.string.menu_gps_center_stop : R.string.menu_gps_center);
		// The satellite and GPX items are hidden when the device reports no GPS support.
		menu.findItem(R.id.iSatInfo).setVisible(LocManager.getInstance().isGpsSupported());
		menu.findItem(R.id.iGpx).setVisible(LocManager.getInstance().isGpsSupported());
		menu.findItem(R.id.iGpx).setTitle(! TrackerService.isRunning() ? R.string.menu_gpx_start : R.string.menu_gpx_stop);
		return true;
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items share the options dispatcher; only items it does not handle fall back to
		// the default handling.
		return onOptionsItemSelected(item) || super.onContextItemSelected(item);
	}
	
	@Override
	public void onPause() {
        super.onPause();
        unregisterReceiver(cr);
		isActive=false;
		
		view.pause();
		view.setVisible(false);

		// Passing false only unbinds and leaves the service running, so recording continues while
		// the activity is in the background.
		if (TrackerService.isRunning())
			detachFromService(false);
		
        if (satDialog != null && satDialog.isShowing())
        	satDialog.pause();
        
		LocManager.getInstance().checkSanityExit();
		// Both are restored in onResume, which sets the instance again and reopens the database.
		inst=null;
		db.close();

    }

	@Override
	public void onResume() {
		super.onResume();
		inst=this;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		keepBacklight = pref.getBoolean(SettingsActivity.PREF_APPEARENCE_KEEPBACKLIGHT, false);
		if (keepBacklight) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		isActive=true;
		// Pairs with db.close() in onPause.
		db.open(this);

		// Rebinds to a service still running from before; onServiceConnected then reattaches or
		// creates the track layer.
		if (TrackerService.isRunning())
			attachToService();

		//we have started without gpx file
        if (gpxLayer != null && gpxLayer.isLayerStatic() && ! gpxLayer.trackExists())
        	gpxLayer = view.removeLayer(gpxLayer);
        
		// The view resumes before it becomes visible and repaints.
		view.resume();
		view.setVisible(true);
		view.requestRepaint();
		
        if (satDialog != null && satDialog.isShowing())
        	satDialog.resume();

    	// Pushes the current network state to the view at once, before the receiver is registered
    	// to report later changes.
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo ni = cm.getActiveNetworkInfo();    	
    	notifyListener(ni, view);
		IntentFilter fconn=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(cr, fconn);
		
    }
	
	@Override
	public void onNewIntent(Intent ii) {
		if (ii.hasExtra(CMD_LOAD_TRACK)) {
			// -1 is both the default for a missing value and a value that is ignored.
			int t = ii.getIntExtra(CMD_LOAD_TRACK, -1);
			if (t != -1) {
				GPXTrackLayer nl;
				try {
					nl = new GPXTrackLayer(view, view.getProjection(), t);
				} catch (Exception ex) {
					// When the layer cannot be built, the error is logged and the method returns
					// without calling super.onNewIntent.
					Utils.loge("Trying to create new gpx layer", ex);
					return;
				}
				// At most one GPX layer is kept: an existing one is replaced, otherwise the new
				// one is added.
				GPXTrackLayer old = view.findLayer(GPXTrackLayer.class);
				GPXTrackLayer nl1;
				if (old != null)
					nl1 = view.replaceLayer(old, nl);
				else
					nl1 = view.addLayer(nl);

				LatLon loc = nl1.getTrackStart(); //get first point of the track
				// The pan is deferred because onNewIntent runs before onResume when the activity
				// comes back to the front.
				if (loc != null)
					view.panToOnResume(loc);
			}
		}
		super.onNewIntent(ii);
	};
	
	
	@Override
	public void onDestroy() {
		Utils.logi(this+".onDestroy(): called");
		inst=null;
		// The view is torn down first, then the shared file cache is closed and cleared so a later
		// getInstance builds a new one.
		view.destroy();
		BaseFileCache.finish();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only resizes the view; the activity itself is not rebuilt here.
		view.resize();
	}
	
	private void showStoreDialog() {
		// The cast assumes a tiled background; the context menu shows iStore only when the
		// background is a BaseTileLayer.
		StoreEngine storeEngine = new StoreEngine(AMainActivity.this);
		// The store engine is seeded with the current OSM scale and map centre.
		storeEngine.update((BaseTileLayer)view.getBackgroundLayer(), view.getProjection().getScaleOsm(),
				view.getProjection().getCenterLat(), view.getProjection().getCenterLon());
		storeEngine.getStoreDialog().show();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.iGpx:
		{
			// Toggles recording: when stopped it starts and binds the service, when running it
			// unbinds and stops it after asking for a track name.
			if (! TrackerService.isRunning())
				attachToService();
			else
				detachFromService(true);
			return true;
		}

		case R.id.iGPSCenter:
		{
			view.toggleFollowLocation();
	        return true;
		}


		case R.id.iLayers:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Each available layer class is checked when the view already holds a layer of that
			// class.
			boolean[] selItems = new boolean[availableLayers.size()];
			for (int i=0; i<selItems.length; i++) {
				if (view.findLayer(availableLayers.get(i)) != null)
					selItems[i]=true;
			}
			builder.setTitle(R.string.title_layers)
			       .setCancelable(true)
			       .setMultiChoiceItems(R.array.ar_layers, selItems, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int item, boolean checked) {
							// Adds or removes the layer class at the same position, which relies
							// on ar_layers matching availableLayers.
							view.changeMiscLayer(availableLayers.get(item), checked);
						}
					})
			       .setNeutralButton(R.string.bt_background_source, new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							configureBackground();							
						}
					});
			AlertDialog layersDialog=builder.create();
			layersDialog.show();
			return true;
		}
			
			
		case R.id.iSatInfo:
		{
			// Android's managed dialogs create this once through onCreateDialog and show the same
			// instance on later calls.
			showDialog(37211126);
	        return true;
		}
			
		case R.id.iSettings:
		{
			Intent ii = new Intent(this, SettingsActivity.class);
			startActivity(ii);
			return true;
		}
		
		case R.id.iStore:
		{
			// Storing is refused with an explanation when no file cache is available.
			if (! BaseFileCache.getInstance(this).isCacheAvailable()) {
				new AlertDialog.Builder(this)
					.setTitle(R.string.lbl_nocache_title)
					.setMessage(R.string.lbl_nocache_desc)
					.show();
				return true;
			}

			SharedPreferences pref = SettingsActivity.getSharedPref(this);
			// In offline mode the store dialog opens only after the user confirms; choosing no
			// does nothing.
			if (pref.getBoolean(SettingsActivity.PREF_NETWORK_OFFLINE, false)) {
				new AlertDialog.Builder(AMainActivity.this)
					.setTitle(R.string.lbl_offline_title)
					.setMessage(R.string.lbl_offline_desc)
					.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							showStoreDialog();
						}
					})
					.setNegativeButton(R.string.str_no, null)
					.show();	            			
			} else {
				showStoreDialog();
			}			
	        return true;
	        
		}
		
		case R.id.iReloadTile:
		{
			LatLon rpt=new LatLon();
			PointF finger=view.getLastTapPosition();
			// Converts the last tap from screen coordinates to latitude and longitude.
			view.getProjection().toReal(finger.x, finger.y, rpt);
			// The OSM scale is rounded to the nearest zoom, e.g. 12.6 becomes 13 and 12.4 becomes
			// 12.
			int zoom=(int) Math.round(view.getProjection().getScaleOsm());
			// Every tile layer, not only the background, reloads its tile that covers the tapped
			// point at that zoom.
			for (BaseLayer l:view.getLayers())
				if (l instanceof BaseTileLayer) {
					((BaseTileLayer)l).reloadTile(rpt, zoom);
				}
			view.requestRepaint();
			return true;
		}
				
		default:
			return super.onOptionsItemSelected(item);

		}

	}
	
	private void configureBackground() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// When the current background class is not in the list this gives -1, which leaves no item
		// checked.
		int id = availableBackgrounds.indexOf(view.getBackgroundLayer().getClass());
		builder.setTitle(R.string.title_background_source)
		.setSingleChoiceItems(R.array.ar_map_sources, id, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Picking an entry switches the background at once and closes the dialog.
						view.changeBackgroundLayer(availableBackgrounds.get(item));
						dialog.dismiss();
					}
				});
		AlertDialog layersDialog=builder.create();
		layersDialog.show();
	}
	
	/**
	 * On connect it keeps the binder, installs the listener that reacts to the service stopping,
	 * and creates or reattaches the GPX layer.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	        tracker = (TrackerService.TrackerBinder) binder;
	        tracker.setTrackerListener(new TrackerService.TrackerListener() {
				@Override
				public void onServiceStopped() {
					Utils.logi("MapView.mConnection.onServiceStopped()");
					// The service already stopped itself, so this only detaches and does not call
					// stopService again.
					detachFromService(false);
				}
				@Override
				public void onTrackUpdate(Location loc) {
				}
				
				@Override
				public void onStopRequest() {
					Utils.logi("MapView.mConnection.onStopRequest()");
					// The service asked to stop, so this detaches, asks for a track name and stops
					// the service.
					detachFromService(true);
				}
			});
			Utils.logi("MapView.mConnection.onServiceConnected!");
			
			// The first connection adds a layer bound to the tracker; later connections pass the
			// new binder to the existing layer.
			if (gpxLayer == null)
				gpxLayer=view.addLayer(new GPXTrackLayer(view, view.getProjection(), tracker));
			else
				gpxLayer.serviceAttached(tracker);
	    }

	    public void onServiceDisconnected(ComponentName className) {
			// Only logs; tracker is cleared in detachFromService, not here.
			Utils.logi("MapView.mConnection.onServiceDisconnected("+className);
	    }
	};
	
	private void attachToService() {
		Utils.logi("MapView.attachToService()");
		Intent ii=new Intent(this, TrackerService.class);
		// Starting the service as well as binding it keeps it running after unbindService until
		// stopService is called.
		if (! TrackerService.isRunning())
			this.startService(ii);
		this.bindService(ii, mConnection, BIND_AUTO_CREATE);
	}
	
	private void detachFromService(boolean stopService) {
		Utils.logi("MapView.detachFromService("+stopService+")");
		// Does nothing when the service is not running.
		if (TrackerService.isRunning()) {
			this.unbindService(mConnection);
			if (gpxLayer != null)
				gpxLayer.serviceDetached();
			if (tracker != null) {
				// The listener is removed before the binder is dropped, so the service no longer
				// calls back into this activity.
				tracker.removeTrackerListener();
				tracker=null;
			}
			if (stopService) {
				// Asks for a name for the recorded track before the service is stopped.
				TrackManager.getInstance(this).askForName(this, gpxLayer.getTrack(), null);
				stopService(new Intent(this, TrackerService.class));
			}
		}
	}
	
	@Override
	public void onActivityResult(int request, int result, Intent ii) {
		super.onActivityResult(request, result, ii);
		Utils.logi("got activity result: req="+request+"; res="+result);
		switch (request) {
		case 1234:
			// A result with no intent is ignored; otherwise SatView parses its extras and a
			// non-null location is passed to the view.
			if (ii == null)
				break;
			Location ll = SatView.extractLocation(ii.getExtras());
			if (ll != null)
				view.onLocationChanged(ll);
			break;
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent evt) {
		// The map view sees key events first; only events it does not consume reach the default
		// handling.
		return (view.dispatchKeyEvent(evt) || super.dispatchKeyEvent(evt));
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        // Matches the showDialog id in the iSatInfo case; the instance is kept in satDialog so the
        // activity can pause and resume it.
        case 37211126:
            satDialog = new SatView.SatViewDialog(this);
            dialog = satDialog;	
            break;
        default:
            return null;
        }
       
        return dialog;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mapcontext, menu);
		
		LatLon rpt=new LatLon();
		PointF finger=view.getLastTapPosition();
		view.getProjection().toReal(finger.x, finger.y, rpt);
		
		// The header shows the coordinates of the last tap on the map.
		menu.setHeaderTitle(Utils.formatLatLon(rpt));
		// Reload and store only apply to tiles, so they are hidden for any other background.
		boolean isTiled=view.getBackgroundLayer() instanceof BaseTileLayer;
		menu.findItem(R.id.iReloadTile).setVisible(isTiled);
		menu.findItem(R.id.iStore).setVisible(isTiled);
    }

    /**
     * Turns connectivity broadcasts into calls to notifyListener on the map view.
     */
    private class ConnectivityReciever extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
    			// When EXTRA_NO_CONNECTIVITY is true, null is passed instead of the network info,
    			// which maps to NO_INET.
    			boolean connected = ! intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);    			
    			notifyListener(connected ? info : null, view);
    		}
    	}
    }
    
    /**
     * Maps network info to a state: null or disconnected gives NO_INET, a connected Wi-Fi network
     * gives INET_WIFI, and any other connected type, e.g. mobile, gives INET_OTHER. The initial
     * value is overwritten on every path.
     */
    public static void notifyListener(NetworkInfo ni, ConnectivityListener ll) {
    	State st = State.INET_OTHER;
    	if (ni != null) {
			if (ni.getType() == ConnectivityManager.TYPE_WIFI)
				st = State.INET_WIFI;
			else
				st = State.INET_OTHER;
			if (! ni.isConnected())
				st = State.NO_INET;
    	} else
			st = State.NO_INET;
    	ll.connectivityChanged(st);
    }
}
