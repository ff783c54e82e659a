/*
 * Declares two tile layers on an elliptical Mercator coordinate system with zoom levels 1 to 18.
 * The outer layer, which its class comment describes as satellite imagery, also passes the DARK
 * lighting mode to BaseTileLayer, while the scheme layer passes no lighting mode.
 */
package ru.meltario.androsm.layers;

import ru.bridelix.tilemaps.BaseTileConnectionProvider;
import ru.bridelix.tilemaps.EllipticalMerkatorCoordinateSystem;
import ru.meltario.androsm.LightingModeChangeListener;
import ru.meltario.androsm.MapView;
import ru.meltario.androsm.projections.Projection;

/**
 * Спутниковые снимки Яндекс.Карты
 *
 */
public class YandexLayer extends BaseTileLayer {

    public YandexLayer(MapView parent, Projection proj, boolean fillGaps) {
        super(parent, proj, "ya-sat", new BaseTileConnectionProvider.YandexTileProvider(), new EllipticalMerkatorCoordinateSystem(), 1, 18, fillGaps, LightingModeChangeListener.LightingMode.DARK);
    }

    public static class YandexVectorLayer extends BaseTileLayer {

        public YandexVectorLayer(MapView parent, Projection proj, boolean fillGaps) {
            super(parent, proj, "ya-vec", new BaseTileConnectionProvider.YandexSchemeTileProvider(), new EllipticalMerkatorCoordinateSystem(), 1, 18, fillGaps);
        }
    }
}
