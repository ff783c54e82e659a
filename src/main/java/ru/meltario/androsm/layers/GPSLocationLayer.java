/*
 * Draws the device position on the map from location and orientation callbacks. A location update
 * copies the fix, marks it valid and requests a repaint. Losing the provider, a no-fix status or a
 * pause clears the valid flag, and render then draws a grey outlined dot at the last position.
 * With a valid fix, render adds a translucent heading wedge, an accuracy circle, the marker and a
 * bearing arrow. A lighting-mode change swaps the paint colours and the arrow bitmap.
 */
package ru.meltario.androsm.layers;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import ru.meltario.androsm.LightingModeChangeListener;
import ru.meltario.androsm.LocManager;
import ru.meltario.androsm.MapView;
import ru.meltario.androsm.Pausable;
import ru.meltario.androsm.R;
import ru.meltario.androsm.SettingsActivity;
import ru.meltario.androsm.Utils;
import ru.meltario.androsm.projections.Projection;

/**
 * Текущее положение от GPS(LBS) приемника.
 *
 */
public class GPSLocationLayer extends BaseLayer implements LocationListener, SensorEventListener, LightingModeChangeListener, Pausable {
	private Paint fill = new Paint();
	private Paint grey = new Paint();
	private Paint stroke = new Paint();
	private Bitmap arrow;
	private Location loc;
	private boolean havefix = false;
	/**
	 * NaN means no heading is known, and render then skips the wedge.
	 */
	private double orientation = Double.NaN;
	private RectF rr = new RectF();
	/**
	 * 6 px scaled by pixel density, so 12 px at density 2. The field is static, so the most
	 * recently constructed layer sets it for every instance.
	 */
	public static float MARKER_RAD;
	/**
	 * Half the arrow bitmap's width, used to centre the arrow horizontally on the marker.
	 */
	private int SSA;

	@Override
	public boolean isPersistent() {
		return false;
	}

	public GPSLocationLayer(MapView parent, Projection proj) {
		super(parent, proj);
		setZorder(Orderable.ORDER_IMPORTANT + 4);
		fill.setAlpha(128);
		fill.setAntiAlias(true);
		grey.setAntiAlias(true);
		grey.setColor(Color.BLACK);
		stroke.setAntiAlias(true);
		stroke.setStyle(Style.STROKE);
		// Must run before the SSA line below, because this call loads the arrow bitmap whose width
		// sets SSA.
		lightingModeChanged(parent.getLightingMode());
		MARKER_RAD = 6.0f * parent.getPixelDensity();
		SSA = arrow.getWidth() / 2;
	}

	@Override
	public void render(Canvas cc) {
		if (loc != null) {
			PointF tt = new PointF();
			cProj.toWin(loc.getLatitude(), loc.getLongitude(), tt);
			if (!havefix) {
				grey.setStyle(Style.FILL);
				grey.setAlpha(100);
				cc.drawCircle(tt.x, tt.y, MARKER_RAD, grey);
				grey.setStyle(Style.STROKE);
				grey.setAlpha(255);
				cc.drawCircle(tt.x, tt.y, MARKER_RAD, grey);
			} else {
				// Alpha 40 is used for the wedge and the accuracy circle, then set back to 128 for
				// the marker below.
				fill.setAlpha(40);
				if (!Double.isNaN(orientation)) {
					float rad = 100;
					rr.set(tt.x - rad, tt.y - rad, tt.x + rad, tt.y + rad);
					// A pie of radius 100 px spanning 60 degrees. Its start angle is 180 -
					// orientation - 30, so orientation 90 gives a span from 60 to 120 degrees.
					cc.drawArc(rr, (float) (180 - orientation - 30), 60, true, fill);
				}
				// The accuracy in metres is multiplied by cProj.getScalePPM(). For example, 30 m
				// at 0.5 gives 15 px, which is drawn because only radii above 10 px are drawn.
				float rad = (float) (loc.getAccuracy() * cProj.getScalePPM());
				if (rad > 10)
					cc.drawCircle(tt.x, tt.y, rad, fill);
				fill.setAlpha(128);
				cc.drawCircle(tt.x, tt.y, MARKER_RAD, fill);
				cc.drawCircle(tt.x, tt.y, MARKER_RAD, stroke);
				if (loc.hasBearing()) {
					float ang = loc.getBearing();
					Matrix m = new Matrix();
					// Pre-concatenation applies the last call first. The bitmap's top-left corner
					// goes to (-SSA, -20 - SSA), the bitmap is rotated by the bearing about the
					// origin, and it is then moved onto the marker.
					m.preTranslate(tt.x, tt.y);
					m.preRotate(ang);
					m.preTranslate(-SSA, -20 - SSA);
					cc.drawBitmap(arrow, m, null);
				}
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		havefix = true;
		// Stores a copy, so the drawn fix does not depend on the caller's object.
		loc = new Location(location);
		parent.requestRepaint();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// matches no standard provider status
		if (status == LocManager.STATUSCHANGE_NOFIX)
			havefix = false;
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		havefix = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			orientation = event.values[0];
			parent.requestRepaint();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void pause(Editor editor) {
		havefix = false;
	}

	@Override
	public void resume(SharedPreferences pref) {
		if (pref == null)
			return;
		// The preference defaults to false, so when it is missing, orientation is reset to NaN.
		if (!pref.getBoolean(SettingsActivity.PREF_APPEARENCE_SHOWORIENTATION, false))
			orientation = Double.NaN;
	}
	@Override
	public void lightingModeChanged(LightingMode newmode) {
		Utils.logi("mode changed: " + newmode);
		switch (newmode) {
			case LIGHT:
				fill.setColor(0xff0000ff);
				stroke.setColor(0xff0000ff);
				arrow = BitmapFactory.decodeResource(parent.getResources(), R.drawable.arrow);
				break;
			case DARK:
				fill.setColor(0xffffffff);
				stroke.setColor(0xff000000);
				arrow = BitmapFactory.decodeResource(parent.getResources(), R.drawable.arrow_light);
				break;
		}
	}

}
