package ru.meltario.androsm.projections;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * Holds the viewport and the geographic centre. Subclasses map lat/lon to pixels and back.
 */
public abstract class Projection implements Cloneable {
    public static final double PI2 = Math.PI*2;
    /**
     * The mean Earth radius. PLANET_RAD_M is the same value in metres.
     */
    public static final double PLANET_RAD = 6371.0008; //km
    public static final double PLANET_RAD_M = 6371000.8;

    protected int WW2;
    protected int HH2;

    protected int WW;
    protected int HH;

    protected double centlat;
    protected double centlon;

    protected int X0;
    protected int Y0;


    /**
     * @param lat -90 to +90 degrees
     * @param lon -180 to +180 degrees
     */
    public void setCenter(double lat, double lon) {
        // Out-of-range values are clamped rather than rejected.
        if (lat < -90.0)  lat = -90.0 ;
        else if (lat > 90.0) lat = 90.0;
        if (lon > 180.0) lon = 180.0;
        else if (lon < -180.0) lon = -180.0;

        centlat = lat;
        centlon = lon;
    }

    public void setCenter(LatLon latlon) {
        setCenter(latlon.lat, latlon.lon);
    }

    public double getCenterLat() {
        return centlat;
    }

    public double getCenterLon() {
        return centlon;
    }

    public void getCenter(LatLon latlon) {
        latlon.lat = centlat;
        latlon.lon = centlon;
    }

    public LatLon getCenter() {
        return new LatLon(centlat, centlon);
    }

    public abstract void setScaleOsm(double sc);

    public void setViewport(int w, int h) {
        setViewport(0, 0, w, h);
    }

    public void setViewport(int x, int y, int w, int h) {
        X0 = x;
        Y0 = y;
        WW = w;
        HH = h;
        // These are integer halves, so a width of 801 gives 400.
        WW2 = WW / 2;
        HH2  = HH / 2;
    }
    
    /**
     * @param rect 	Rect to work on, or null if a new Rect is to be instantiated.
     * @return A Rect containing the viewport boundaries in this projection.
     */
    public Rect getViewport(Rect rect) {
    	// A given Rect is overwritten and returned, which avoids an allocation.
    	if(rect == null)
    		rect = new Rect();
    	rect.left = X0;
    	rect.top = Y0;
    	rect.right = X0 + WW;
    	rect.bottom = Y0 + HH;
    	return rect;
    }

    public abstract int getCenterMatchX();

    public abstract int getCenterMatchY();

    public abstract double getScaleOsm();

    public abstract double getScalePPM();

    public abstract void setScalePPM(double val);

    public abstract void setCenterMatch(int x, int y);
    
    public abstract void resetCenterMatch();

    public abstract void toWin(double lat, double lon, PointF res);

    public abstract void toReal(float x, float y, LatLon res);

    public abstract void screenInReal(double []res);

    /**
     * Checks if the rectangle specified by [minLat, minLon, maxLat, maxLon] coordinates is on the screen.
     * @param minLat The latitude of the minimum Y
     * @param minLon The longitude of the minimum X
     * @param maxLat The latitude of the maximum Y
     * @param maxLon The longitude of the maximum X
     * @return true if it is on screen
     */
    public abstract boolean isOnScreen(double minLat, double minLon, double maxLat, double maxLon);
    public abstract boolean isOnScreen(double lat, double lon);

    public boolean isXYOnScreen(float x, float y) {
        // The comparisons are strict, so points on the viewport edge count as off screen.
        return (x > X0 && y > Y0 && x < X0 + WW && y < Y0 + HH);
    }
    public boolean isXYOnScreen(PointF p) {
        return isXYOnScreen(p.x, p.y);
    }
    
	/**
	 * Haversine formula. It returns the central angle in radians, not a distance, so multiply by
	 * PLANET_RAD_M for metres. One degree of latitude gives about 0.01745 rad, which is about 111
	 * km.
	 */
	public static double getDistanceArc(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
						Math.sin(dLon / 2) * Math.sin(dLon / 2);

		double c = 2 * Math.asin(Math.sqrt(a));

		return c;
	}

    
    @Override
    public Object clone() {
    	try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
    }
}
