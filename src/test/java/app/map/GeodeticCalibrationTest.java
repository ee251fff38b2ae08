/*
 * Checks that GeodeticCalibration, calibrated from three point pairs, converts between
 * latitude/longitude and pixels in both directions, for Mercator and for transverse Mercator.
 * checkRoundTrip projects three nearby positions and maps them to pixels with pixel(). It
 * calibrates on those three pairs. It then compares a fourth, unused position against the same
 * pixel mapping and converts it back.
 */
package app.map;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.core.LatLng;
import app.core.Vec2;

public class GeodeticCalibrationTest {

    /** Pixel of a point for a chart 2 m per pixel, top-left at (x0, y0) in projected metres, rotated a little. */
    private static Vec2 pixel(Vec2 xy, Vec2 origin) {
        // Projected y is subtracted the other way round because it grows northwards while pixel y
        // grows downwards; a point 100 m east and 100 m south of the origin becomes (50, 50)
        // before rotation.
        double dx = (xy.x - origin.x) / 2, dy = (origin.y - xy.y) / 2;
        // A rotation of 0.05 rad, about 2.9 degrees, means the fit must find more than a scale and
        // an offset.
        double a = 0.05;
        return new Vec2(dx * Math.cos(a) - dy * Math.sin(a), dx * Math.sin(a) + dy * Math.cos(a));
    }

    private static void checkRoundTrip(Projection p) throws Exception {
        GeodeticCalibration g = new GeodeticCalibration();
        LatLng[] geo = {
            LatLng.of(Math.toRadians(53.40), Math.toRadians(5.00)),
            LatLng.of(Math.toRadians(53.41), Math.toRadians(5.03)),
            LatLng.of(Math.toRadians(53.38), Math.toRadians(5.02)),
        };
        Vec2[] xy = new Vec2[3];
        Vec2[] px = new Vec2[3];
        for (int i = 0; i < 3; i++) xy[i] = g.project(geo[i], p);
        // Puts the first reference point 100 m west of and 100 m above the origin, so its
        // unrotated pixel is (50, 50).
        Vec2 origin = new Vec2(xy[0].x - 100, xy[0].y + 100);
        for (int i = 0; i < 3; i++) px[i] = pixel(xy[i], origin);
        // The pixel triple and the projected triple are passed in the same order, so pair i
        // matches pair i.
        g.calibrateThreePoint(px[0], px[1], px[2], xy[0], xy[1], xy[2], 1500, 1500, p);

        LatLng probe = LatLng.of(Math.toRadians(53.395), Math.toRadians(5.015));
        Vec2 expected = pixel(g.project(probe, p), origin);
        Vec2 got = g.geodeticToPixel(probe);
        // The pixels must agree to a hundredth of a pixel, and the reverse trip below must agree
        // to 1e-9 radians.
        assertEquals(expected.x, got.x, 0.01);
        assertEquals(expected.y, got.y, 0.01);
        LatLng back = g.pixelToGeodetic(expected);
        assertEquals(probe.lat, back.lat, 1e-9);
        assertEquals(probe.lng, back.lng, 1e-9);
    }

    @Test
    public void mercatorPixelsAndLatLonConvertBothWays() throws Exception {
        checkRoundTrip(new Projection());
    }

    @Test
    public void transverseMercatorPixelsAndLatLonConvertBothWays() throws Exception {
        Projection p = new Projection();
        p.type = Projection.ProjectionType.TRANSVERSEMERCATOR;
        p.centralMeridian = Math.toRadians(3);
        p.scaleFactor = 0.9996;
        checkRoundTrip(p);
    }
}
