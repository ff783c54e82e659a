package ru.bridelix.tilemaps;

/**
 * Spherical Merkator coordinate projection system.
 */

public class SphericalMerkatorCoordinateSystem extends BaseCoordinateSystem {

    @Override
    public int getTileX(double lat, double lon, int zoom) {
        return (int) ((180 + lon) / 360 * (1 << zoom));
    }

    @Override
    public int getTileY(double lat, double lon, int zoom) {
        double sinp = Math.sin(Math.toRadians(lat));
        // log((1+s)/(1-s))/2 is atanh(s), the elliptical formula with zero eccentricity. lat 0
        // gives 2^(zoom-1). The cast truncates, giving the tile index.
        return (int) ((1 - Math.log((1 + sinp) / (1 - sinp)) / Math.PI / 2) / 2
              * (1 << zoom));
    }

    @Override
    public double[] getTileXY(double lat, double lon, int scale, double[] res){
        // A null res gets a new array, otherwise the given one is filled and returned.
        if(res==null) res=new double[2];
        double sinp=Math.sin(Math.toRadians(lat));
        res[0]=(180 + lon) / 360 * (1 << scale);
        res[1] = (1 - Math.log((1 + sinp) / (1 - sinp)) / Math.PI / 2) / 2
                * (1 << scale);
        return res;
    }
}
