/*
 * Declares tile layers that differ only in their tile source. Each one passes BaseTileLayer a name
 * key, a connection provider and a spherical Mercator coordinate system, with zoom levels 1 to 18
 * and fillGaps passed through.
 */
package ru.meltario.androsm.layers;

import ru.bridelix.tilemaps.BaseTileConnectionProvider;
import ru.bridelix.tilemaps.SphericalMerkatorCoordinateSystem;
import ru.meltario.androsm.MapView;
import ru.meltario.androsm.projections.Projection;

public class OSMLayer extends BaseTileLayer {

    public OSMLayer(MapView parent, Projection proj, boolean fillGaps) {
        super(parent, proj, "osm-mapnik", new BaseTileConnectionProvider.OsmTileProvider(), new SphericalMerkatorCoordinateSystem(), 1, 18, fillGaps);
    }

    public static class LandscapeLayer extends BaseTileLayer {
        public LandscapeLayer(MapView parent, Projection proj, boolean fillGaps) {
            super(parent, proj, "outdoor", new BaseTileConnectionProvider.SimpleUrlTileProvider() {
                @Override
                public String getUrl(int x, int y, int zoom) {
                    // Builds the address from zoom, x and y in that order; the host prefix is
                    // taken from ABC using rnd(3).
                    return "http://" + ABC[rnd(3)] + ".tile.thunderforest.com/outdoors/" + zoom + "/" + x + "/" + y + ".png";
                }
            }, new SphericalMerkatorCoordinateSystem(), 1, 18, fillGaps);
        }
    }

    public static class StamenTonerLayer extends BaseTileLayer {
        public StamenTonerLayer(MapView parent, Projection proj, boolean fillGaps) {
            super(parent, proj, "stamen", new BaseTileConnectionProvider.OsmTileProvider(BaseTileConnectionProvider.OsmTileProvider.Source.STAMEN_TONER), new SphericalMerkatorCoordinateSystem(), 1, 18, fillGaps);
        }
    }
}
