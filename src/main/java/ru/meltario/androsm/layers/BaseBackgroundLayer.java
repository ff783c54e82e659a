/*
 * Base for background layers that adds a lighting mode to the projection, parent view and zoom
 * limits kept by BaseLayer. Constructors that take no mode use LIGHT, and the ones without zoom
 * limits use BaseLayer's defaults.
 */
package ru.meltario.androsm.layers;

import ru.meltario.androsm.LightingModeChangeListener.LightingMode;
import ru.meltario.androsm.MapView;
import ru.meltario.androsm.projections.Projection;

public abstract class BaseBackgroundLayer extends BaseLayer
{
	/**
	 * Set only by the constructors in the shown code and read through getLightingMode.
	 */
	protected LightingMode lighting;
	
	public BaseBackgroundLayer(MapView parent,Projection proj,int  minzoom,int maxzoom)
	{
		super(parent, proj,minzoom,maxzoom);
		lighting=LightingMode.LIGHT;
	}
	
	public BaseBackgroundLayer(MapView parent,Projection proj,LightingMode light,int  minzoom,int maxzoom)
	{
		super(parent,proj,minzoom,maxzoom);
		lighting=light; 
	} 
	public BaseBackgroundLayer(MapView parent, Projection proj)
	{
		super(parent,proj);
		lighting=LightingMode.LIGHT;
	}

	public BaseBackgroundLayer(MapView parent, Projection proj, LightingMode light)
	{
		super(parent,proj);
		lighting=light;
	}
	
	public LightingMode getLightingMode()
	{
		return lighting;
	}
}
