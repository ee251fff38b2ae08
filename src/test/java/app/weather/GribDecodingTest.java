package app.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Decoding of the GRIB files that the forecast loaders read. wind.grb (GRIB1) holds u and v wind
 * (parameters 33 and 34) on a 3x2 grid from 53N 359E to 52N 1E, 6 h after 2024-05-01 00:00 UTC;
 * the v record has a bitmap without its fifth point. wind.grb2 holds a temperature message
 * (simple packing, bitmap without the third point) on a 3x2 grid from 53N 3E to 52N 5E, and a
 * message with u (column + row - 10) and v (2 column - 10) wind packed as JPEG 2000 on a 20x10 grid
 * from 53N 3E to 52.1N 4.9E; all 3 h after 2024-05-01 00:00 UTC.
 */
public class GribDecodingTest {

    /**
     * The value given to grid points that the bitmap leaves out.
     */
    static final float MISSING = 9.9999E24F;
    static final long VALID_GRIB1 = 1714543200000L; // 2024-05-01 06:00 UTC
    static final long VALID_GRIB2 = 1714532400000L; // 2024-05-01 03:00 UTC

    @Test
    public void decodesGrib1RecordsWithBitmapAndGridAcrossZeroMeridian() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/weather/wind.grb")) {
            // A one-element holder that every load call is given.
            BitSet[] bitmap = {null};
            GribRecord u = GribRecord.load(in, bitmap);
            GribRecord v = GribRecord.load(in, bitmap);
            // A third load returns null at the end of the stream.
            assertNull(GribRecord.load(in, bitmap));

            assertEquals(33, u.product.parameter);
            assertEquals(34, v.product.parameter);
            assertEquals(VALID_GRIB1, u.product.validTime.getTimeInMillis());
            assertArrayEquals(new float[] {1.0f, 2.5f, -3.0f, 4.0f, 0.0f, 10.5f}, u.getValues(), 1e-5f);
            assertArrayEquals(new float[] {-1.0f, 0.5f, 2.0f, 3.5f, MISSING, 7.0f}, v.getValues(), 1e-5f);
            // The 359E edge is reported as -1, so longitudes run -1, 0, 1 across the zero
            // meridian. Pairs are longitude, latitude, row by row from the north.
            assertArrayEquals(new double[] {-1, 53, 0, 53, 1, 53, -1, 52, 0, 52, 1, 52}, u.grid.getCoordinates(), 1e-9);
        }
        try (InputStream in = getClass().getResourceAsStream("/weather/wind.grb")) {
            // Both entries start at -1. After both records are read, each holds the valid time in
            // minutes since the epoch.
            int[] minutes = {-1, -1};
            double[] bounds = new double[4];
            ArrayList<Integer> parameters = new ArrayList<>();
            assertTrue(GribRecord.readBounds(in, minutes, bounds, parameters));
            assertTrue(GribRecord.readBounds(in, minutes, bounds, parameters));
            assertFalse(GribRecord.readBounds(in, minutes, bounds, parameters));
            assertEquals(Arrays.asList(33, 34), parameters);
            assertEquals(VALID_GRIB1 / 60000, minutes[0]);
            assertEquals(VALID_GRIB1 / 60000, minutes[1]);
            // West, north, east, south, with 359E again given as -1.
            assertArrayEquals(new double[] {-1, 53, 1, 52}, bounds, 1e-9);
        }
    }

    @Test
    public void decodesGrib2SimpleAndJpeg2000PackingInUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A default zone other than UTC shows that valid times do not depend on it. The finally
        // block restores the zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        try (InputStream in = getClass().getResourceAsStream("/weather/wind.grb2")) {
            ArrayList<Grib2Message> records = new ArrayList<>();
            BitSet[] bitmap = {null};
            while (new Grib2Message().loadFromStream2(records, in, bitmap));
            assertEquals(3, records.size());
            // Records come in file order: the temperature message first, then v before u.
            Grib2Message temperature = records.get(0), v = records.get(1), u = records.get(2);

            assertEquals(11, temperature.parameterId);
            assertArrayEquals(new float[] {270f, 271.5f, MISSING, 275f, 280.5f, 273f}, temperature.getValues(), 1e-4f);
            assertArrayEquals(new double[] {3, 53, 4, 53, 5, 53, 3, 52, 4, 52, 5, 52}, temperature.getCoordinates(), 1e-6);
            // The two products of one message: each is its own forecast time after the reference time.
            assertEquals(33, u.parameterId);
            assertEquals(34, v.parameterId);
            for (int i = 0; i < 200; i++) {
                // On the 20-wide grid, i % 20 is the column and i / 20 the row. For example, i =
                // 45 is column 5, row 2, so u = -3 and v = 0.
                assertEquals(i % 20 + i / 20 - 10, u.getValues()[i], 1e-4f);
                assertEquals(2 * (i % 20) - 10, v.getValues()[i], 1e-4f);
            }
            // Indices 398 and 399 are the last pair of 200 points × 2, the south-east corner.
            assertArrayEquals(new double[] {4.9, 52.1}, Arrays.copyOfRange(u.getCoordinates(), 398, 400), 1e-6);
            for (Grib2Message r : records) {
                // Compared in whole seconds.
                assertEquals(VALID_GRIB2 / 1000, r.validTime.getTimeInMillis() / 1000);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
        try (InputStream in = getClass().getResourceAsStream("/weather/wind.grb2")) {
            int[] minutes = {-1, -1};
            double[] bounds = new double[4];
            assertTrue(new Grib2Message().readQuickInfo(in, minutes, bounds));
            assertArrayEquals(new int[] {(int) (VALID_GRIB2 / 60000), (int) (VALID_GRIB2 / 60000)}, minutes);
            assertArrayEquals(new double[] {3, 53, 5, 52}, bounds, 1e-6);
        }
    }
}
