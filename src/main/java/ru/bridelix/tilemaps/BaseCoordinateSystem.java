package ru.bridelix.tilemaps;

/**
 * Calculates tile coordinates from lat/lon coordinates on given scale
 */
public abstract class BaseCoordinateSystem {
    /**
     * Passes the point's fields to the abstract overload; the point must not be null. Fills res if
     * given, otherwise the overload allocates.
     */
    public double[] getTileXY(LatLon point, int zoom, double[] res) {
        return getTileXY(point.lat, point.lon, zoom, res);
    }

    public abstract int getTileX(double lat, double lon, int zoom);

    /**
     * Fractional tile coordinates: the integer part is the tile, the fraction is the position
     * inside it.
     */
    public abstract double[] getTileXY(double lat, double lon, int zoom, double[] res);

    public abstract int getTileY(double lat, double lon, int zoom);
}
