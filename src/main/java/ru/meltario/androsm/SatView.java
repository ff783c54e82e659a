/*
 * Draws a live GPS sky view. It shows the current fix as text at the top left and a compass dial
 * with each visible satellite plotted by azimuth, coloured by whether it is used in the fix and by
 * its signal strength. Location, GPS-status and orientation-sensor callbacks update shared fields
 * (loc, st, rotation, gpslive) and request a redraw, and onDraw paints whatever those fields
 * currently hold. Listeners are registered only between resume() and pause(), which callers must
 * pair, and the nested dialog pairs them from onStart and onStop. When GPS is off, the dial shows
 * a hint and a tap on it opens the system location settings.
 */
package ru.meltario.androsm;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SatView extends View implements LocationListener, GpsStatus.Listener,
		SensorEventListener {
	/**
	 * Chooses which branch onDraw takes. It starts from the provider state, is set true by any
	 * location, provider-enabled or status callback, and is set false only when the provider is
	 * disabled.
	 */
	private boolean gpslive = false;
	private Location loc = null;
	/**
	 * Heading in degrees from the orientation sensor. The dial is turned by its negative, so at
	 * heading 90 the N tick is drawn pointing left.
	 */
	private double rotation = 0;
	private GpsStatus st = null;
	private int BASE_COLOR = 0xFF6666AA;

	/**
	 * Dial centre and radius from the last onDraw. onTouchEvent reuses them for hit testing, so
	 * they stay zero until the first draw.
	 */
	private float cx, cy;
	private float rad;
	private float ww2, hh2;
	
	/**
	 * Screen density factor, multiplied into text sizes and dialog dimensions to turn dp values
	 * into pixels.
	 */
	final private float dpiKoef;
	private boolean isDialog=false;
	/**
	 * Read only in resume(), so the layout follows the orientation at the last resume rather than
	 * later configuration changes.
	 */
	private int orientation;

	private LocManager lm;
	private SensorManager sm;
	private Sensor sensor;
	private Paint pt=new Paint(), ptSat=new Paint();

	public SatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dpiKoef=getResources().getDisplayMetrics().density;
		init();
	}

	public SatView(Context context) {
		super(context);
		dpiKoef=getResources().getDisplayMetrics().density;
		init();
	}
	
	/**
	 * Setup shared by both constructors. The orientation sensor is looked up only when a
	 * SensorManager exists, so otherwise sensor stays null and resume() skips sensor registration.
	 */
	private void init(){
		LocationManager ll = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		lm = LocManager.getInstance(ll);
		this.gpslive = lm.isGpsEnabled();
		this.sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		if (sm != null)
			this.sensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		pt.setAntiAlias(true);
		ptSat.setAntiAlias(true);
		ptSat.setTextSize(18f*dpiKoef);
		
		gpsOff = getResources().getString(R.string.lbl_gps_off);
		gpsTouch = getResources().getString(R.string.lbl_gps_touch);
	}
	
	public void setIsDialog(boolean v){
		isDialog=v;
	}

	private String gpsOff;
	private String gpsTouch;

	public void onDraw(Canvas cc) {
		int WW=getWidth();
		int HH=getHeight();
		
		cc.drawColor(0xFF222222);

		// Each line is drawn th below the previous one. Altitude and accuracy keep fixed slots, so
		// a missing altitude leaves a gap instead of moving accuracy up.
		if (loc != null) {
			ptSat.setColor(0xFFffFFff);
			ptSat.setTextSize(18f*dpiKoef);
			float th = ptSat.getTextSize()*1.2f;
			float ty = th + 5;
			cc.drawText(String.format("Lat: %.5fВ°", loc.getLatitude()), 5, ty, ptSat);
			cc.drawText(String.format("Lon: %.5fВ°", loc.getLongitude()), 5, ty+th, ptSat);
			if (loc.hasAltitude()) {
				cc.drawText(String.format("Height: %dm", (int)loc.getAltitude()), 5, ty+2*th, ptSat);
			}
			if (loc.hasAccuracy()) {
				cc.drawText(String.format("Acc: %.1fm", loc.getAccuracy()), 5, ty+3*th, ptSat);
			}
		}
		
		ww2 = WW/2;
		hh2 = HH/2;
		
		// The dial radius is 80% of the shorter half-dimension. In portrait the dial sits at the
		// bottom with a bottom margin equal to the side margins: for 400x800, ww2=200, rad=160,
		// cx=200 and cy=800-160-40=600, leaving 40 px on the left, right and bottom.
		rad = (float) (Math.min(ww2, hh2)*0.8);
		cx = ww2;
		cy = HH - rad - (ww2 - rad);
		
		// In any other orientation the dial moves to the right edge, with a right margin equal to
		// its top and bottom margins.
		if (this.orientation!=Configuration.ORIENTATION_PORTRAIT){
			cy = hh2;
			cx = WW - rad - (hh2 - rad);
		}

		pt.setColor(0xFF000060);
		cc.drawCircle(cx, cy, rad, pt);

		// Everything after the translate uses the dial centre as the origin. The canvas is never
		// restored, so any later drawing in this frame keeps that origin.
		if (gpslive) {
			cc.translate(cx, cy);

			ptSat.setColor(BASE_COLOR);
			ptSat.setStyle(Paint.Style.STROKE);
			cc.drawCircle(0, 0, rad, ptSat);
			cc.drawCircle(0, 0, rad*0.33f, ptSat);
			cc.drawCircle(0, 0, rad*0.66f, ptSat);
			ptSat.setStyle(Paint.Style.FILL);

			// Ticks are drawn in a frame turned by minus the heading, and the frame is turned back
			// before satellites are drawn, because drawSatellite subtracts the heading from each
			// azimuth itself.
			cc.rotate(-(float)rotation);

			ptSat.setColor(BASE_COLOR);
			
			ptSat.setTextSize(20f*dpiKoef);
			
			float th=ptSat.getTextSize()/2f;
			// 12 compass ticks, every 30 degrees; N and S get labels and shorter lines
			for(int i=0;i<12;i++){
				float trad;
				if ((i==0)||(i==6)){
					trad=rad - 1.2f*th;
					String s;
					if (i==0) s="N"; else s="S"; 
					// An angle of i*30 degrees maps to x=sin and y=-cos because canvas y grows
					// downward, so i=0 points up. The N and S labels sit 1.2 half-heights inside
					// the rim, and their lines stop 2.4 half-heights short of it to leave room for
					// the label.
					cc.drawText(s, (float)Math.sin(Math.PI*i/6.0)*trad-ptSat.measureText(s)/2f, -trad*(float)Math.cos(Math.PI*i/6.0)+0.8f*th, ptSat);
					trad=rad - 2f*th*1.2f;
				}else{
					trad=rad;
				}
				cc.drawLine(0, 0, trad*(float)Math.sin(Math.PI*i/6.0), -trad*(float)Math.cos(Math.PI*i/6.0), ptSat);
			}
			
			cc.rotate((float)rotation);

			// Satellites are placed at 90% of the radius, just inside the outer ring.
			if (st != null) {
				for (GpsSatellite sat : st.getSatellites()) {
					drawSatellite(cc, sat, rad*0.9);
				}
			}
		} else {
			pt.setColor(0xffffffff);
			pt.setTextSize(18f*dpiKoef);
			float l = pt.measureText(gpsOff);
			cc.drawText(gpsOff, cx-l/2f, cy-pt.getTextSize()/2f, pt);
			
			pt.setTextSize(12f*dpiKoef);
			l =pt.measureText(gpsTouch);
			cc.drawText(gpsTouch, cx-l/2f, cy+pt.getTextSize(), pt);
		}
	}

	/**
	 * Places a satellite by azimuth only, at the given distance from the origin. It draws a green
	 * disc if the satellite is used in the fix or a grey one otherwise, then an inner dot with hue
	 * SNR*2.4 (SNR 0 red, 50 green, 100 blue), an outline ring, the PRN above and the SNR below.
	 * It leaves ptSat in fill style with a 10 dp text size.
	 */
	private void drawSatellite(Canvas cc, GpsSatellite sat, double rad) {
		double ang = Math.toRadians(sat.getAzimuth()-rotation);
		float x=(float)(Math.sin(ang)*rad);
		float y=(float)(-rad*Math.cos(ang));
		ptSat.setColor((sat.usedInFix()) ? 0xFF00FF00 : 0xFF888888);
		cc.drawCircle(x,y,9,ptSat);
		ptSat.setColor(Color.HSVToColor(new float[] { sat.getSnr() * 240.0f / 100.0f, 1.0f, 1.0f }));
		cc.drawCircle(x,y,6,ptSat);
		ptSat.setStyle(Paint.Style.STROKE);
		ptSat.setColor(BASE_COLOR);
		cc.drawCircle(x,y,9,ptSat);
		ptSat.setStyle(Paint.Style.FILL);
		ptSat.setTextSize(10f*dpiKoef);
		ptSat.setColor(0xFFFFFFFF);
		String ss=""+sat.getPrn();
		cc.drawText(ss, x-ptSat.measureText(ss)/2f, y-10, ptSat);
		ss=String.format("%.1f", sat.getSnr());
		cc.drawText(ss, x-ptSat.measureText(ss)/2f, y+20, ptSat);
	}

	@Override
	protected void onMeasure(int wdt, int hgt){
		// Inside a dialog the view requests a fixed size in dp, 250x300 in portrait and 350x190
		// otherwise, and ignores the parent's constraints.
		if (isDialog){
			int w=(int) (250*dpiKoef);
			int h=(int) (300*dpiKoef);
			if (this.orientation!=Configuration.ORIENTATION_PORTRAIT){
				w=(int) (350*dpiKoef);
				h=(int) (190*dpiKoef);
			}
			setMeasuredDimension(w, h);
		}else{
			super.onMeasure(wdt, hgt);
		}
	}
	
	public boolean onTouchEvent(MotionEvent evt){
		boolean res=false;
		// Location settings open only on a press that starts inside the square bounding the dial
		// while GPS is off. The test compares each axis separately, so the corners of the square
		// outside the circle also count.
		if (((evt.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN) && (!gpslive)
				&& ((Math.abs(evt.getX()-cx)<rad) && (Math.abs(evt.getY()-cy)<rad))){
			getContext().startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			res=true;
		}else{
			res=super.onTouchEvent(evt);
		}
		return res;
	}

	/**
	 * Undoes resume(). sm is checked because init leaves it null when the sensor service is
	 * unavailable.
	 */
	public void pause() {
		Utils.logi("SatView.pause()");
		lm.removeLocationListener(this);
		lm.removeGpsStatusListener(this);
		if (sm != null) {
			sm.unregisterListener(this);
		}
	}

	public void resume() {
		Utils.logi("SatView.resume()");
		orientation=getResources().getConfiguration().orientation;
		// Registers this view for GPS location updates with 500 passed straight to the helper.
		lm.addGpsLocationListener(this, 500);
		lm.addGpsStatusListener(this);
		if (sensor != null) {
			sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public static class SatViewDialog extends Dialog {
		final static public int SATVIEW_DIALOG_ID=0x237cdf6;
		private SatView satView;
		
		public SatViewDialog(Context ctx) {
			super(ctx);
		}

		@Override
		protected void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setCancelable(true);
			// A new view is built for each dialog creation, with no attributes, and switched to
			// its fixed dialog size.
			satView=new SatView(getContext(), null);
			satView.setIsDialog(true);
			setContentView(satView);
			setTitle(R.string.activity_sat);
		}
		
		/**
		 * Listener registration follows the dialog's visibility: it stops here and starts again in
		 * onStart.
		 */
		protected void onStop() {
			satView.pause();
		}

		protected void onStart() {
			satView.resume();
		}
		
		public void pause(){
			satView.pause();
		}
		
		public void resume(){
			satView.resume();
		}
		
		
	}
	
	
	// LocationListener
	@Override
	public void onLocationChanged(Location location) {
		gpslive = true;
		// Keeps a copy of the delivered Location. postInvalidate is used because it may be called
		// from any thread.
		loc = new Location(location);
		postInvalidate();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		gpslive = true;
		postInvalidate();
	}

	@Override
	public void onProviderDisabled(String provider) {
		gpslive = false;
		postInvalidate();
	}

	// GpsStatus.Listener implementation
	@Override
	public void onGpsStatusChanged(int event) {
		gpslive = true;
		// Passes the previous status object back in and stores whatever is returned.
		st = lm.getGpsStatus(st);
		postInvalidate();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// For the orientation sensor, values[0] is the azimuth in degrees, which becomes the
			// dial heading.
			rotation = event.values[0];
			postInvalidate();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
	
	/**
	 * Writes a HAVEPOS flag and, only when a fix exists, the Location under POS. extractLocation
	 * reads the pair back and returns null when the flag is absent or false.
	 */
	void savePos(Intent ii){
		Utils.logi("SatView: savepos, loc="+loc);
		ii.putExtra("HAVEPOS", loc != null);
		if (loc!=null){
			ii.putExtra("POS", loc);
		}
	}
	
	static public Location extractLocation(Bundle bb){
		return bb.getBoolean("HAVEPOS", false)?bb.getParcelable("POS") : null; 
	}

}
