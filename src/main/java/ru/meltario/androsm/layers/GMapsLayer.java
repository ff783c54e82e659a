/*
 * Tile background using the GMapsTileProvider connection, spherical Mercator tile coordinates,
 * zoom 1 to 18 and its own cache tag, with the DARK lighting mode instead of the LIGHT default.
 */
package ru.meltario.androsm.layers;

import ru.bridelix.tilemaps.BaseTileConnectionProvider;
import ru.bridelix.tilemaps.SphericalMerkatorCoordinateSystem;
import ru.meltario.androsm.LightingModeChangeListener;
import ru.meltario.androsm.MapView;
import ru.meltario.androsm.projections.Projection;

public class GMapsLayer extends BaseTileLayer
{
	public GMapsLayer(MapView parent, Projection proj,boolean fillGaps)
	{
		super(parent,proj,"gmaps-sat",new BaseTileConnectionProvider.GMapsTileProvider(),new SphericalMerkatorCoordinateSystem(),1,18,fillGaps,LightingModeChangeListener.LightingMode.DARK);
	}
}
