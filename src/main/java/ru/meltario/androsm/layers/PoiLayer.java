/*
 * Base for layers that draw text pins. The constructor loads a nine-patch bubble and a pointer
 * bitmap and reads the bubble's padding. drawMark takes either a geographic position, which it
 * projects to screen pixels, or pixel coordinates directly. It lays the text out in a centred
 * StaticLayout, then draws the bubble above the point, the pointer below it and the text inside
 * the bubble.
 */
package ru.meltario.androsm.layers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

import ru.meltario.androsm.MapView;
import ru.meltario.androsm.R;
import ru.meltario.androsm.projections.LatLon;
import ru.meltario.androsm.projections.Projection;

public abstract class PoiLayer extends BaseLayer implements Touchable {
	protected TextPaint col = new TextPaint();
	/**
	 * Nine-patch content padding, added around the text when sizing the bubble.
	 */
	private Rect padRect;
	private NinePatchDrawable btMark;
	private Bitmap btMarkBot;
	private int botW, botH;

	public PoiLayer(MapView parent, Projection proj) {
		super(parent, proj);
		btMark = (NinePatchDrawable) parent.getResources().getDrawable(R.drawable.mark);
		btMarkBot = BitmapFactory.decodeResource(parent.getResources(), R.drawable.mark_bottom);
		botW = btMarkBot.getWidth();
		botH = btMarkBot.getHeight();
		padRect = new Rect();
		btMark.getPadding(padRect);
		col.setColor(Color.BLACK);
		col.setAntiAlias(true);
		// Text size is in raw pixels, not scaled by density.
		col.setTextSize(16);
	}

	protected void drawMark(Canvas cc, LatLon pos, String desc, TextPaint textPaint) {
		PointF ptf = new PointF();
		cProj.toWin(pos.lat, pos.lon, ptf);
		drawMark(cc, ptf.x, ptf.y, desc, textPaint);
	}

	protected void drawMark(Canvas cc, float x, float y, String desc, TextPaint textPaint) {
		int ix = Math.round(x);
		int iy = Math.round(y);
		float w2 = StaticLayout.getDesiredWidth(desc, textPaint) / 2;
		StaticLayout ll = new StaticLayout(desc, textPaint, (int) (w2 * 2), Alignment.ALIGN_CENTER, 1, 0, false);
		float h = ll.getHeight();
		// A gap of 15 px times density between the point and the bubble, so 30 px at density 2.
		float ofsY = 15.0f * parent.getPixelDensity();
		btMark.setBounds((int) (ix - (padRect.left + w2)), (int) (iy - ofsY - (padRect.top + h)), (int) (ix + (padRect.right + w2)), (int) (iy - ofsY + padRect.bottom));
		btMark.draw(cc);
		// The pointer is centred horizontally with its bottom edge on the point.
		cc.drawBitmap(btMarkBot, ix - botW / 2, iy - botH, null);
		// save/restore keeps the translation from affecting later drawing on the canvas.
		cc.save();
		cc.translate(ix - w2, iy - ofsY - h + 2);
		ll.draw(cc);
		cc.restore();
	}

}
