package ru.meltario.androsm.layers;

import android.graphics.Canvas;

import ru.meltario.androsm.MapView;
import ru.meltario.androsm.projections.Projection;

public abstract class BaseLayer implements Orderable
{

	private int zOrder;

	/**
	 * Subclasses read this in render to skip work that only improves quality. BaseTileLayer, for
	 * example, issues no new tile loads while it is set.
	 */
	protected boolean degraded;// если на данный момент скорость рисования
	// важнее качества

	public Projection cProj; // используемая проекция
	public MapView parent; // родительская MapView
	
	/**
	 * These are set once in the constructor. The two-argument constructor gives 0 and 100. Nothing
	 * checks that MIN_ZOOM is not greater than MAX_ZOOM.
	 */
	public final int MIN_ZOOM;
	public final int MAX_ZOOM;

	
	/**
	 * Конструктор
	 * 
	 * @param proj
	 *            используемая проекция
	 */
	public BaseLayer(MapView parent, Projection proj)
	{
		degraded = false;
		zOrder = 0;
		cProj = proj;
		this.parent = parent;
		MIN_ZOOM=0;
		MAX_ZOOM=100;
	}
	
	public BaseLayer(MapView parent, Projection proj,int minzoom,int maxzoom)
	{
		degraded = false;
		zOrder = 0;
		cProj = proj;
		this.parent = parent;
		MIN_ZOOM=minzoom;
		MAX_ZOOM=maxzoom;
	}
	

	/**
	 * Метод вызывается при удалении слоя, необходимо освободить все занятые
	 * ресурсы
	 */
	public void destroy()
	{

	}

	/**
	 * The getter is final, so subclasses change order only through this method. Tile layers use
	 * ORDER_BACKGROUND and bookmarks use 110.
	 */
	protected final void setZorder(int order)
	{
		zOrder = order;
	}
	
	@Override
	public final int getZorder()
	{
		return zOrder;
	}

	/**
	 * Метод для рисования всего содержимого слоя
	 * 
	 * @param cc
	 *            image context, содержащий проекцию исходного изображения и
	 *            знающий, куда рисовать.
	 */
	public abstract void render(Canvas cc);

	/**
	 * Метод, вызываемый перед началом деградации скорости
	 */
	public void startDegradation()
	{
		degraded = true;
	}

	/**
	 * Метод, вызываемый по окончании деградации скорости
	 */
	public void stopDegradation()
	{
		degraded = false;
	}

	/** Возвращает true, если слой находится в режиме деградации скорости */
	public boolean isDegraded()
	{
		return degraded;
	}
	
	/** Возвращает, нужно ли вызывать данный слой на каждую перерисовку 
	 * или только на изменение положения карты.*/
	public boolean isPersistent()
	{
		return true;
	}
}
