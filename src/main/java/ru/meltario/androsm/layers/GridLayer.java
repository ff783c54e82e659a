/*
 * Draws a latitude/longitude grid over the viewport, optionally on a white background. render
 * derives a power-of-ten step from the visible span and snaps the start point below the visible
 * corner. It then draws faint unlabelled lines every tenth of a step and stronger labelled lines
 * every full step. drawGridH and drawGridV use the viewport rectangle that render stored as their
 * loop bounds. At low zoom a fixed world grid replaces the computed one.
 */
package ru.meltario.androsm.layers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.Locale;

import ru.meltario.androsm.LightingModeChangeListener;
import ru.meltario.androsm.MapView;
import ru.meltario.androsm.SettingsActivity;
import ru.meltario.androsm.projections.Projection;

public class GridLayer extends BaseLayer implements LightingModeChangeListener {
    private Rect VV = new Rect();
    private Paint col = new Paint();
    private Paint text = new Paint();
    private float ts;
    private boolean fill;

    public GridLayer(MapView parent, Projection proj, boolean fill) {
        super(parent, proj);
        this.fill = fill;
        setZorder(Orderable.ORDER_TOP - 10);
        col.setAntiAlias(false);
        text.setAntiAlias(true);
        text.setTextSize(12.0f * parent.getPixelDensity());
        lightingModeChanged(parent.getLightingMode());
        ts = text.getTextSize();
    }

    @Override
    public void render(Canvas cc) {
        cProj.getViewport(VV);
        cc.clipRect(VV);
        if (fill)
            cc.drawColor(0xffffffff);
        double[] res = new double[4];
        // The code reads res[0] and res[1] as the lower latitude and longitude, and res[2] and
        // res[3] as the upper ones.
        cProj.screenInReal(res);
        double lat0 = res[0];
        double lon0 = res[1];
        // Takes the nearest power of ten to each span and keeps the smaller. Spans of 0.37 and 4
        // give 10^0 and 10^1, so deg is 1.
        double deg = Math.min(Math.pow(10, Math.round(Math.log10(res[2] - res[0]))), Math.pow(10, Math.round(Math.log10(res[3] - res[1]))));
        double deg2 = deg;
        // Truncates to a multiple of deg, then goes one step lower. With deg 1, 55.37 becomes 54.
        lat0 = ((int) (lat0 / deg)) * deg - deg;
        lon0 = ((int) (lon0 / deg)) * deg - deg;
        if (lat0 < -80)
            lat0 = -80;
        // Uses a fixed grid: latitude lines every 80 degrees from -80 and longitude lines every 50
        // degrees from -180, with minor lines at 8 and 5.
        if (cProj.getScaleOsm() <= 2) {
            lon0 = -180;
            lat0 = -80;
            deg = 80;
            deg2 = 50;
        }
        drawGridH(cc, lat0, deg / 10, 30, false);
        drawGridV(cc, lon0, deg2 / 10, 30, false);
        // Major lines are drawn after the minor ones, at alpha 150 instead of 30.
        drawGridH(cc, lat0, deg, 150, true);
        drawGridV(cc, lon0, deg2, 150, true);

        if (SettingsActivity.GLOBAL_DEBUG) {
            cc.drawText(String.format("Zoom: %.3f", cProj.getScaleOsm()), 40, 40, text);
            cc.drawRect(10, 20, 12, 20 + 2, col);
            cc.drawText(String.format("lat/lon: %.4f/%.4f", cProj.getCenterLat(), cProj.getCenterLon()), 40, 40 + ts + 5, text);
        }
    }

    private void drawGridH(Canvas cc, double lat0, double deg, int alpha, boolean drawText) {
        col.setAlpha(alpha);
        double ll = cProj.getCenterLon();
        PointF pp = new PointF();
        cProj.toWin(lat0, ll, pp);
        // Sets label decimals from the step: a step of 0.01 gives 2, and any step of 1 or more
        // gives 0.
        int deglog = Math.max(0, -(int) Math.round(Math.log10(deg)));
        // Advances by deg until a line reaches the viewport top or the latitude passes 80.
        while (pp.y > VV.top && lat0 <= 80) {
            String ss = String.format(Locale.US, "%." + deglog + "f", lat0);
            // Labelled lines start after the label width plus 5 px.
            cc.drawLine(VV.left + (drawText ? text.measureText(ss) + 5 : 0), pp.y, VV.right, pp.y, col);
            if (drawText)
                cc.drawText(ss, VV.left + 2, pp.y + ts / 2, text);
            lat0 = lat0 + deg;
            cProj.toWin(lat0, ll, pp);
        }
    }

    private void drawGridV(Canvas cc, double lon0, double deg, int alpha, boolean drawText) {
        col.setAlpha(alpha);
        double ll = cProj.getCenterLat();
        PointF pp = new PointF();
        cProj.toWin(ll, lon0, pp);
        int deglog = Math.max(0, -(int) Math.round(Math.log10(deg)));
        while (pp.x < VV.right && lon0 <= 180) {
            String ss = String.format(Locale.US, "%." + deglog + "f", lon0);
            float tw = text.measureText(ss);
            // Labelled lines start below the top label row, one text height plus 5 px down.
            cc.drawLine(pp.x, VV.top + (drawText ? ts + 5 : 0), pp.x, VV.bottom, col);
            if (drawText)
                cc.drawText(ss, pp.x - tw / 2, VV.top + 3 + ts, text);
            lon0 = lon0 + deg;
            cProj.toWin(ll, lon0, pp);
        }
    }

    @Override
    public void lightingModeChanged(LightingMode newmode) {
        switch (newmode) {
            case LIGHT:
                col.setColor(Color.BLACK);
                break;
            case DARK:
                col.setColor(Color.WHITE);
                break;
        }
        // Labels use the same colour as the lines.
        text.setColor(col.getColor());
    }

}
