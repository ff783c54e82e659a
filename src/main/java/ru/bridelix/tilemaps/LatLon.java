package ru.bridelix.tilemaps;

/**
 * Mutable. set and the copy constructor copy the two values, so later changes to the source do not
 * propagate.
 */
public class LatLon {
    public double lat, lon;

    public LatLon(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public LatLon() {
    }

    public LatLon(LatLon copy) {
        lat = copy.lat;
        lon = copy.lon;
    }

    public void set(LatLon copy) {
        lat = copy.lat;
        lon = copy.lon;
    }

    public void set(double lat_, double lon_) {
        lat = lat_;
        lon = lon_;
    }

    @Override
    public String toString() {
        // %f follows the default locale, so the decimal separator may be a comma.
        return String.format("[%f/%f]", lat, lon);
    }
}
