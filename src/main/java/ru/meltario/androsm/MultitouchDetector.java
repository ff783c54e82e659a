/*
 * Turns raw touch events into a pinch gesture. A second finger going down starts it, moves report
 * the spread between the first two pointers, and a lifted finger or a cancel ends it. The zooming
 * flag and the two distances carry state between calls, so every event of a gesture must be passed
 * in order.
 */
package ru.meltario.androsm;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Turns a two-finger pinch into zoom events
 */
public class MultitouchDetector {

	public interface MultiTouchZoomListener {
		void onZoomStarted(float distance, PointF centerPoint);
		void onZoom(float distance, float relativeToStart);
		void onZoomEnded(float distance, float relativeToStart);
	}

	private final MultiTouchZoomListener listener;
	private boolean zooming = false;
	private float startDistance;
	private float lastDistance;

	public MultitouchDetector(Context context, MultiTouchZoomListener listener) {
		this.listener = listener;
	}

	/**
	 * @return true while a pinch is in progress
	 */
	public boolean onTouchEvent(MotionEvent evt) {
		// Masking drops the pointer index bits, so a pointer going down or up matches its case
		// whichever finger it is.
		switch (evt.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			if (evt.getPointerCount() == 2) {
				zooming = true;
				startDistance = lastDistance = distance(evt);
				listener.onZoomStarted(startDistance,
						new PointF((evt.getX(0) + evt.getX(1)) / 2, (evt.getY(0) + evt.getY(1)) / 2));
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (zooming && evt.getPointerCount() >= 2) {
				lastDistance = distance(evt);
				// relativeToStart is the current spread over the starting one: fingers that start
				// 100 px apart and move to 200 px give 2.
				listener.onZoom(lastDistance, lastDistance / startDistance);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			if (zooming) {
				zooming = false;
				listener.onZoomEnded(lastDistance, lastDistance / startDistance);
				return true;
			}
			break;
		}
		return zooming;
	}

	private static float distance(MotionEvent evt) {
		return PointF.length(evt.getX(0) - evt.getX(1), evt.getY(0) - evt.getY(1));
	}
}
