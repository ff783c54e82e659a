package ru.meltario.androsm;

import android.app.Activity;
import android.view.View;
import android.widget.ZoomControls;

import java.util.Timer;
import java.util.TimerTask;

import ru.meltario.androsm.projections.LatLon;
import ru.meltario.androsm.projections.Projection;

/**
 * This class takes care of zooming
 * instances of this class aware of zoom buttons in activity and of zoom listener in other projection instances.
 */
class Zoomer {
	/**
	 * NaN means no autozoom target is pending.
	 */
	private double zoomto, autozoomto=Double.NaN;
	private boolean finished=true;
	private ZoomControls zc;
	Activity act;
	private TimerTask task,autozoomTask;
	/**
	 * Each timer has a single daemon thread. A new zoom task waits until the running animation
	 * returns, because cancel() does not stop a run already in progress.
	 */
	private Timer zoomTimer=new Timer("ZoomTimer",true);
	private Timer autozoomStartTimer=new Timer("AutozoomStartTimer",true);
	//mainly for feedback
	MapView mapView;
	private Projection cProj;
	
	private boolean autoZooming=false;
	private boolean autoZoomEnabled = false;
	
	public interface ZoomListener{
		void zoomChanged(int oldzoom, int newZoom);
	}
	private ZoomListener zl;
	
	public Zoomer(Projection cProj, MapView mapView, Activity act){
		this.mapView = mapView;
		this.act = act;
		this.cProj = cProj;
	}
	
	public void setZoomListener(ZoomListener zl) {
		this.zl = zl;
	}
	
	public void clearZoomListener() {
		this.zl = null;
	}
	
	/**
	 * Indicates when zoom animation is in progress
	 * @return
	 */
	public boolean isZooming(){
		return !finished;
	}

	/**
	 * Returns destination zoom. Note that when
	 * changing zoom programatically (using {@link Zoomer#zoomAndKeepPosition(double, float, float)} 
	 * or {@link Zoomer#autoZoom(double)}) there is no way to know in which
	 * state this may currently be because there is no smart system which keep boundaries, 
	 * so if zoom is performed by other methods, and you need to perform additional zoom, its better to
	 * guess scale manually instead of using this method 
	 * @return current or destination zoom of map
	 */
	public double getZoomDest(){
		if(finished){
			return cProj.getScaleOsm();
		}else{
			return zoomto;
		}
		
	}
	
	/**
	 * Zooms the map keeping the point under screen position (xx, yy)
	 * in place.
	 * @param zoomTo target zoom
	 * @param xx screen x
	 * @param yy screen y
	 */
	public void zoomAndKeepPosition(double zoomTo, float xx, float yy){
		// Requires setZoomControls first, because checkZoom updates the buttons. A result of -1
		// means the target equals the destination and nothing is scheduled.
		double zz = checkZoom(zoomTo);
		if(zz!=-1){
			zoomto = zz;
			if(task!=null) task.cancel();
			task = new ZoomAndCenterTask(xx,yy,zoomto);
			zoomTimer.schedule(task, 0);
		}
	}
	
	/**
	 * Check if autozooming is enabled
	 * @return
	 */
	public boolean isAutozoomEnabled() {
		return autoZoomEnabled;
	}
	
	public void setAutozoomEnabled(boolean val) {
		autoZoomEnabled = val;
		if(!autoZoomEnabled){
			interruptAutozooming();
		}
	}

	/**
	 * "Simple" zoom will take center of current map and
	 * zoom to zoomed center
	 * @param zoomTo
	 * @see {@link Zoomer#zoomAndKeepPosition(double, float, float)}
	 */
	public void zoom(double zoomTo){
		double zz = checkZoom(zoomTo);
		if(zz!=-1 && zz!=getZoomDest()){
			zoomto = zz;
			if(task!=null) task.cancel();
			task = new ZoomAndCenterTask(zoomto);
			zoomTimer.schedule(task, 0);
		}
		
	}
	
	/**
	 * Call this if you need to zoom map by 1 level and interrupt current autozooming.
	 * This will turn of autozooming and start it again.
	 */
	public void zoomIn(){
		// Order matters. Clear the pending target and the flag first, then re-arm after the UI
		// delay, so the manual zoom is not immediately overridden.
		interruptAutozooming();
		startAutozoomingDelayed();
		// Rounds the destination first: 12.4 becomes 13.
		zoom(Math.round(getZoomDest())+1);
	}
	
	/**
	 * Call this if you need to zoom map by 1 level and interrupt current autozooming.
	 * This will turn of autozooming and start it again.
	 */
	public void zoomOut(){
		interruptAutozooming();
		startAutozoomingDelayed();
		zoom(Math.round(getZoomDest())-1);
	}
	
	/**
	 * Private task for zooming+centering
	 */
	private class ZoomAndCenterTask extends TimerTask{
		private double toZoom;
		private LatLon keep = new LatLon();
		private float wx,wy;
		private boolean keepPos = false;
		
		/**
		 * Zoom keeping the point at screen position (xx, yy) fixed
		 * @param xx
		 * @param yy
		 * @param toZoom
		 */
		public ZoomAndCenterTask(float xx, float yy, double toZoom){
			keepPos = true;
			this.wx = xx;
			this.wy = yy;
			// The anchor is taken with the projection as it is now, before any scale change, so
			// the point under (xx, yy) is the one kept.
			cProj.toReal(xx,yy,keep);
			this.toZoom = toZoom;
		}
		
		public ZoomAndCenterTask(double toZoom){
			this.keepPos = false;
			this.toZoom = toZoom;
		}
		
		@Override
		public void run(){
			finished = false;
			final int STEPS = 5;
			
			double czoom = cProj.getScaleOsm();
			int lastZ = (int) Math.round(czoom);
			
			// Five steps of 50 ms take about 250 ms. From 12 to 13 the steps are 12.2, 12.4 … 13.
			double dz = (toZoom-czoom)/STEPS;
			
			if(czoom!=toZoom){
				LatLon res = new LatLon();
				try{
					mapView.degradeLayers();
					for(int i=1;i<=STEPS;i++){
						// Scale and center change under one lock, so readers locking cProj never
						// see one without the other.
						synchronized (cProj) {
							double z = czoom+i*dz;
							int iz = (int) Math.round(z);
							cProj.setScaleOsm(z);
							// Fires only when the rounded zoom crosses a level. For 12 to 13 it
							// fires once, at 12.6, with (12, 13).
							if(iz != lastZ && zl!=null){
								zl.zoomChanged(lastZ, iz);
							}
							lastZ = iz;
							if(keepPos){
								cProj.toReal(wx,wy,res);
								// Shifts the center by the anchor's drift, so the anchor stays
								// under (wx, wy).
								cProj.setCenter(cProj.getCenterLat()+(keep.lat-res.lat), cProj.getCenterLon()+(keep.lon-res.lon));
							}
						}
						mapView.requestRepaint();
						Thread.sleep(50);
					}
				}catch (InterruptedException e) {
					//animation stopped; layers are restored below
				}finally{
					//restore draw tasks
					mapView.undegradeLayers();
					mapView.requestRepaint();
					finished = true;
				}

			}else{
				finished = true;
			}
		}
	};
	
	/**
	 * Clamps zoom to the layer's boundaries and updates zoom buttons
	 * @param zoomto
	 * @return clamped zoom, or -1 if it equals the current destination zoom
	 */
	double checkZoom(double zoomto){
		// Clamps to the background layer's range. Reaching a bound disables the matching button;
		// any other value re-enables it.
		if(zoomto>=mapView.getBackgroundLayer().MAX_ZOOM){
			zoomto=mapView.getBackgroundLayer().MAX_ZOOM;
			zc.setIsZoomInEnabled(false);
		}else{
			zc.setIsZoomInEnabled(true);
		}

		if(zoomto<=mapView.getBackgroundLayer().MIN_ZOOM){
			zoomto=mapView.getBackgroundLayer().MIN_ZOOM;
			zc.setIsZoomOutEnabled(false);
		}else{
			zc.setIsZoomOutEnabled(true);
		}
		return (zoomto==getZoomDest())?-1:zoomto;
	}

	/**
	 * Calculate zoom for specified speed
	 * @param speed current speed
	 * @return round value, suitable for zooming
	 */
	public double zoomFromSpeed(double speed) {
		// Goes from 17 at speed 0 down to 14 at speed 20 or more, rounded to half levels. Speed 10
		// gives 15.5, and speed 5 gives 16.25, which rounds to 16.5.
		int dz = (int) Math.round((17-Math.min(speed/20,1)*3)*2); 
		return dz/2d;
	}

	/**
	 * Activate autozooming after delay (use in UI thread, for example)
	 */
	public void startAutozoomingDelayed(){
		startAutozooming(MapView.UI_ACTIVATION_DELAY);
	}
	
	/**
	 * Activate autozooming. After specified delay it will set up autozoom flag and
	 * will take the last computed target zoom and move it (if enabled)
	 * 
	 * autozoom will be interrupted on next zoomIn/zoomOut call
	 * @param interval time in ms to wait
	 */
	public void startAutozooming(int interval){
		if(autoZoomEnabled){
			if(autozoomTask!=null) autozoomTask.cancel();
			autozoomTask = new StartAutozoomTask();
			if(interval!=0)
				Utils.logi("Zoomer.startAutozooming: arming timer to "+interval);
			// An interval of 0 starts the task at once without logging.
			autozoomStartTimer.schedule(autozoomTask, interval);
		}
	}
	
	/**
	 * Interrupt autozooming. Will interrupt active autozoom
	 * and turn flag down, so autozomming won't start automatically
	 * when some new "zoom" calls appears
	 */
	public void interruptAutozooming(){
		autozoomto=Double.NaN;
		if(autozoomTask!=null)autozoomTask.cancel();
		autoZooming=false;
	}
	
	void setZoomControls(ZoomControls zc){
		this.zc = zc;

		zc.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				zoomIn();
			}
		});

		zc.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				zoomOut();
			}
		});
	}
	
	/**
	 * Stores given zoom as the autozoom target and applies it
	 * if autozooming is currently active
	 * @param zoom
	 */
	void autoZoom(double zoom) {
		if(autoZoomEnabled){
			autozoomto = zoom;
			// The target is stored even when autozoom is inactive, so StartAutozoomTask can apply
			// the latest one.
			if(autoZooming){
				zoom(autozoomto);
			}
		}
	}
	
	/**
	 * Enables autozooming and posts the pending autozoom to the UI thread
	 */
	private class StartAutozoomTask extends TimerTask{
		public void run(){
			autoZooming=true;
			Utils.logi("Enabling autozooming");
			// Skipped while an animation runs. Posted to the UI thread because zoom touches the
			// ZoomControls.
			if(!Double.isNaN(autozoomto) && !isZooming())
				act.runOnUiThread(new Runnable() {
					public void run() {
						zoom(autozoomto);
					}
				});
		}
	}
}
