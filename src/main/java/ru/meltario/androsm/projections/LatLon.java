package ru.meltario.androsm.projections;

/**
 * Point on the map that also knows distances on the planet's surface
 */
public class LatLon extends ru.bridelix.tilemaps.LatLon {

    public LatLon() {
    }

    public LatLon(double lat, double lon) {
        super(lat, lon);
    }

    /**
     * @return distance to other point in metres
     */
    public double distTo(LatLon other) {
        return distBetween(lat, lon, other.lat, other.lon);
    }

    /**
     * @return distance between two points in metres
     */
    public static double distBetween(double lat1, double lon1, double lat2, double lon2) {
        // The arc is scaled by the planet radius, so the result follows the surface rather than a
        // straight line.
        return Projection.getDistanceArc(lat1, lon1, lat2, lon2) * Projection.PLANET_RAD_M;
    }
}
