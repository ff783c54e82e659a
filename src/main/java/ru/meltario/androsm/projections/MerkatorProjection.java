/*
 * Implements a Web Mercator projection in which the whole world maps to a square of side scale
 * pixels, with scale = 256 * 2^zoom. The centre is kept as normalized coordinates cx, cy in 0..1,
 * together with the screen point icx, icy where that centre appears. toWin and toReal convert
 * through these two anchors in opposite directions, and setViewport moves the screen anchor back
 * to the viewport middle.
 */
package ru.meltario.androsm.projections;

import android.graphics.PointF;

public class MerkatorProjection extends Projection {
    private double cx;
    private double cy;
    private int icx;
    private int icy;
    private final double ILOG2 = 1.0/Math.log(2.0);

    private double scale;


    public MerkatorProjection(double initscale) {
        setScaleOsm(initscale);
    }

    @Override
    public double getScaleOsm() {
        return Math.log(scale/256.0)*ILOG2;
    }

    @Override
    public void setScaleOsm(double sc) {
        // Zoom 0 gives 256 px for the world and zoom 3 gives 2048; getScaleOsm inverts this with a
        // base-2 logarithm.
        scale = 256.0 * Math.pow(2.0, sc);
    }

    private double lastCx;
    private double lastCy;
    private int lastWW;
    private int lastHH;
    @Override
    public void setCenter(double lat, double lon) {
        // Latitude is capped at plus or minus 85 degrees so the Mercator logarithm stays finite.
        if (lat > 85.0) lat = 85.0;
        if (lat <= -85.0) lat = -85.0;
        
        super.setCenter(lat, lon);
        
        lastCx = cx;
        lastCy = cy;
        
        // Longitude 0 gives cx = 0.5, and latitude 0 gives cy = 0.5 because log(tan 0 + 1/cos 0) =
        // log 1 = 0; northern latitudes give smaller cy.
        cx = (180.0 + lon) / 360.0;
        double latRad = Math.toRadians(lat);
        cy = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0;
    }

    @Override
    public void setScalePPM(double val) {
        throw new UnsupportedOperationException("No code for setScalePPM() yet");
    }

    @Override
    public void setViewport(int x0, int y0, int width, int height) {
        lastWW = WW;
        lastHH = HH;
        super.setViewport(x0, y0, width, height);
        resetCenterMatch();
    }

    private double lastScalePPM;
    private double lastScale;
    @Override
    public double getScalePPM() {
        // The cached value is reused only when the centre equals the one before the last
        // setCenter, the size equals the one before the last setViewport, and scale equals the one
        // last used here.
        if (lastCx == cx && lastCy == cy && lastWW == WW && lastHH == HH && lastScale == scale) {
            return lastScalePPM;
        } else {
            LatLon p1 = new LatLon();
            LatLon p2 = new LatLon();

            this.toReal(WW2, HH2, p1);
            this.toReal(WW2+100, HH2, p2);

            lastScale = scale;
            // Measured between the viewport middle and a point 100 px to its right.
            lastScalePPM = 100/*px*/ / p1.distTo(p2)/*m*/;
            return lastScalePPM;
        }
    }

    @Override
    public void toWin(double lat, double lon, PointF res) {
        res.x = icx + (float)(((180.0 + lon) / 360.0 - cx) * scale);
        res.y = icy + (float)(((1.0 - Math.log(Math.tan(Math.toRadians(lat)) + 1.0/Math.cos(Math.toRadians(lat))) / Math.PI) / 2.0 - cy) * scale);
    }

    @Override
    public void toReal(float x, float y, LatLon res) {
        // Inverse Mercator: var is pi * (1 - 2 * normalized y), and atan(sinh(var)) recovers the
        // latitude.
        double var = Math.PI - 2 * Math.PI * (((y - icy) / scale) + cy);

        res.lat = Math.toDegrees(Math.atan(Math.sinh(var)));
        res.lon = ((((x - icx) / scale) + cx) * 360.0) - 180.0;
    }

    @Override
    public void screenInReal(double []res) {
        LatLon point = new LatLon();
        toReal(X0, Y0, point);
        // Screen y grows downward, so the top-left corner gives the largest latitude and smallest
        // longitude, and res ends up ordered minLat, minLon, maxLat, maxLon.
        res[2] = point.lat;
        res[1] = point.lon;
        toReal(X0+WW, Y0+HH, point);
        res[0] = point.lat;
        res[3] = point.lon;
    }

    @Override
    public boolean isOnScreen(double minLat, double minLon, double maxLat, double maxLon) {
        double bb[] = new double[4];
        screenInReal(bb);
        // The boxes overlap unless one lies wholly beyond the other on some side.
        return !(bb[0] > maxLat || bb[2] < minLat || bb[1] > maxLon || bb[3] < minLon);
    }

    @Override
    public boolean isOnScreen(double lat, double lon) {
        PointF p = new PointF();
        toWin(lat, lon, p);
        // Strict comparisons count points on the viewport edge as off screen.
        return (p.x > X0 && p.x < X0 + WW && p.y > Y0 && p.y < Y0 + HH);
    }

    @Override
    public void setCenterMatch(int x, int y) {
        icx = x;
        icy = y;
    }

    @Override
    public int getCenterMatchX() {
        return icx;
    }

    @Override
    public int getCenterMatchY() {
        return icy;
    }

    @Override
    public void resetCenterMatch() {
        icx = X0 + WW2;
        icy = Y0 + HH2;
    }
}
