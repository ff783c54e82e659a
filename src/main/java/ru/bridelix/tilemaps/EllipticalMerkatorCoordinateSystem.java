package ru.bridelix.tilemaps;

public class EllipticalMerkatorCoordinateSystem extends BaseCoordinateSystem {
    private static final double R1 = 6378137.0; // WGS84
    private static final double R2 = 6356752.314245;
    private static final double ECCENTRICITY = Math.sqrt((R1 * R1 - R2 * R2) / (R1 * R1));

    @Override
    public int getTileX(double lat, double lon, int zoom) {
        // lon -180 maps to 0 and +180 to 2^zoom. Example: lon 0 at zoom 2 gives 2. zoom must stay
        // below 31 or 1 << zoom overflows.
        return (int) ((180 + lon) / 360 * (1 << zoom));
    }

    private double atanh(double val){
        return Math.log((1+val)/(1-val))/2;
    }

    @Override
    public int getTileY(double lat, double lon, int zoom) {
        double sin_phi = Math.sin(Math.PI * lat / 180);
        // Ellipsoidal Mercator y normalised to [-1, 1] near the usable latitudes. lat 0 gives 0,
        // and ±90 diverges to infinity.
        double norm_y = (atanh(sin_phi) - ECCENTRICITY * atanh(ECCENTRICITY * sin_phi))
                / Math.PI;
        // Flips the axis so y grows southward. lat 0 lands on 2^(zoom-1).
        return (int) ((1 - norm_y) / 2 * (1 << zoom));
    }


    @Override
    public double[] getTileXY(double lat, double lon, int zoom, double[] res) {
        // A caller-supplied array is reused to avoid allocation and is also the return value.
        if(res==null) res=new double[2];
        double sin_phi = Math.sin(Math.PI * lat / 180);
        double norm_y = (atanh(sin_phi) - ECCENTRICITY * atanh(ECCENTRICITY * sin_phi))
                / Math.PI;
        res[0]=(180 + lon) / 360 * (1 << zoom);
        res[1]=(1 - norm_y) / 2 * (1 << zoom);
        return res;
    }

}
