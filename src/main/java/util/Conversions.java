package util;

/**
 * WGS84 latitude and longitude to the Hong Kong 1980 Grid, with the parameters the Survey and
 * Mapping Office publishes: the seven-parameter shift from WGS84 to the HK80 datum (International
 * 1924 ellipsoid), then its Transverse Mercator projection.
 */
public final class Conversions {
    private static final Conversions INSTANCE = new Conversions();

    private static final double WGS84_A = 6378137.0;
    private static final double WGS84_E2 = 0.0066943799901413165;
    private static final double HK80_A = 6378388.0;
    private static final double HK80_E2 = 2.0 / 297.0 - 1.0 / (297.0 * 297.0);
    private static final double ORIGIN_LAT = Math.toRadians(22 + 18 / 60.0 + 43.68 / 3600.0);
    private static final double ORIGIN_LNG = Math.toRadians(114 + 10 / 60.0 + 42.80 / 3600.0);
    private static final double FALSE_EASTING = 836694.05;
    private static final double FALSE_NORTHING = 819069.80;
    private static final double ARC_SECOND = Math.PI / 180.0 / 3600.0;

    public static Conversions getInstance() {
        return INSTANCE;
    }

    /**
     * Returns {easting, northing} in metres.
     */
    public static double[] toHkGrid(double latitude, double longitude) {
        // WGS84 to earth-centred coordinates, then the inverse of the HK80 to WGS84 shift
        double phi = Math.toRadians(latitude);
        double lambda = Math.toRadians(longitude);
        double nu = WGS84_A / Math.sqrt(1 - WGS84_E2 * Math.sin(phi) * Math.sin(phi));
        double x = nu * Math.cos(phi) * Math.cos(lambda) + 162.619;
        double y = nu * Math.cos(phi) * Math.sin(lambda) + 276.959;
        double z = nu * (1 - WGS84_E2) * Math.sin(phi) + 161.764;
        double rx = -0.067753 * ARC_SECOND;
        double ry = 2.243648 * ARC_SECOND;
        double rz = 1.158828 * ARC_SECOND;
        double scale = 1 / (1 - 1.094246e-6);
        double hx = scale * (x - rz * y + ry * z);
        double hy = scale * (rz * x + y - rx * z);
        double hz = scale * (-ry * x + rx * y + z);
        // back to latitude and longitude on the HK80 ellipsoid
        lambda = Math.atan2(hy, hx);
        double p = Math.hypot(hx, hy);
        phi = Math.atan2(hz, p * (1 - HK80_E2));
        for (int i = 0; i < 6; i++) {
            nu = HK80_A / Math.sqrt(1 - HK80_E2 * Math.sin(phi) * Math.sin(phi));
            phi = Math.atan2(hz + HK80_E2 * nu * Math.sin(phi), p);
        }
        // Transverse Mercator, scale factor 1 on the central meridian
        nu = HK80_A / Math.sqrt(1 - HK80_E2 * Math.sin(phi) * Math.sin(phi));
        double ep2 = HK80_E2 / (1 - HK80_E2);
        double t = Math.tan(phi) * Math.tan(phi);
        double c = ep2 * Math.cos(phi) * Math.cos(phi);
        double a = (lambda - ORIGIN_LNG) * Math.cos(phi);
        double easting = nu * (a + (1 - t + c) * Math.pow(a, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(a, 5) / 120);
        double northing = meridianArc(phi) - meridianArc(ORIGIN_LAT) + nu * Math.tan(phi)
                * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(a, 6) / 720);
        return new double[]{FALSE_EASTING + easting, FALSE_NORTHING + northing};
    }

    private static double meridianArc(double phi) {
        double e2 = HK80_E2;
        double e4 = e2 * e2;
        double e6 = e4 * e2;
        return HK80_A * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));
    }
}
