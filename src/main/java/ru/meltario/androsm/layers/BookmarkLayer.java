/*
 * Shows one marker that taps control: a tap places it at the touched map point, a tap within 10
 * pixels of it removes it, and render draws it with its formatted coordinates.
 */
package ru.meltario.androsm.layers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;

import ru.meltario.androsm.MapView;
import ru.meltario.androsm.Utils;
import ru.meltario.androsm.projections.LatLon;
import ru.meltario.androsm.projections.Projection;

public class BookmarkLayer extends PoiLayer
{
	private LatLon mark=null;
	
	/**
	 * Reused on each render to hold the marker's screen position.
	 */
	private PointF ptf=new PointF();
	
	public BookmarkLayer(MapView parent,Projection proj)
	{
		super(parent,proj);
		setZorder(110);
		col.setColor(Color.BLACK);
		col.setAntiAlias(true);
		col.setTextSize(16);
	}
	
	
	@Override
	public boolean isPersistent()
	{
		return false;
	}
	
	@Override
	public void render(Canvas cc)
	{
		if (mark==null)
			return;
		cProj.toWin(mark.lat,mark.lon,ptf);
		col.setColor(Color.BLUE);
		cc.drawCircle(ptf.x, ptf.y, 3, col);
		String desc=Utils.formatLatLon(mark);
		col.setColor(Color.BLACK);
		
		super.drawMark(cc,ptf.x, ptf.y, desc, col);
	}
	@Override
	public boolean onTouch(MotionEvent e)
	{
		LatLon res=new LatLon();
		cProj.toReal(e.getX(),e.getY(),res);
		if (mark!=null)
		{
			PointF pt=new PointF();
			cProj.toWin(mark.lat,mark.lon,pt);
			pt.offset(-e.getX(), -e.getY());
			// The distance is measured in screen pixels, so the removal radius stays the same at
			// every zoom.
			if (pt.length()<10)
			{
				mark=null;
				return true;
			}
		}
		mark=res;
		return true;
	}
}
