/*
 * Tile background using the DoubleGisTileProvider connection, spherical Mercator tile coordinates,
 * zoom 1 to 18 and its own cache tag.
 */
package ru.meltario.androsm.layers;

import ru.bridelix.tilemaps.BaseTileConnectionProvider;
import ru.bridelix.tilemaps.SphericalMerkatorCoordinateSystem;
import ru.meltario.androsm.MapView;
import ru.meltario.androsm.Utils;
import ru.meltario.androsm.projections.Projection;

public class DoubleGisLayer extends BaseTileLayer {
	public DoubleGisLayer(MapView parent, Projection proj,boolean fillGaps)
	{
		super(parent,proj,"2gis",new BaseTileConnectionProvider.DoubleGisTileProvider(),new SphericalMerkatorCoordinateSystem(),1,18,fillGaps);
		Utils.logi("DoubleGisLayer()");
	}

}
