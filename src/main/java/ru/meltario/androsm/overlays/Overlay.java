/*
 * Base for items drawn over a MapView: each draws itself and reports its screen rectangle, and
 * touches are ignored unless overridden.
 */
package ru.meltario.androsm.overlays;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import ru.meltario.androsm.MapView;

abstract public class Overlay {
    protected MapView parent;

    public Overlay(MapView mapview) {
        parent = mapview;
    }

    public boolean onTouch(MotionEvent event) {
        return false;
    }

    abstract public void draw(Canvas canvas);

    abstract public Rect getBounds();
}
