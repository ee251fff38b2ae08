package nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsFixTest {

	private static RmcSentence rmc(String lat, String status) {
		// Time 120000, latitude in ddmm.mmm north, longitude 004°30.000' E, speed and course 0.
		return new NmeaSentence(0L, "$GPRMC,120000," + status + "," + lat + ",N,00430.000,E,0.0,0.0,150324,,,A")
				.getRmcSentence();
	}

	@Test
	public void fixFromRmcAndFromLocation() {
		// 5200.000 is 52°00.000'.
		GpsFix fix = GpsFix.fromRmc(rmc("5200.000", "A"));
		assertEquals(Math.toRadians(52.0), fix.getLatitude(), 1e-9);
		assertEquals(Math.toRadians(4.5), fix.getLongitude(), 1e-9);
		// A void sentence gives no position.
		assertNull(GpsFix.fromRmc(rmc("5200.000", "V")));

		Location location = new Location("gps");
		location.setLatitude(52.5);
		location.setLongitude(-4.25);
		location.setBearing(90f);
		location.setSpeed(3f);
		location.setTime(1710506119000L);
		GpsFix gps = GpsFix.fromLocation(location);
		assertEquals(Math.toRadians(52.5), gps.getLatitude(), 1e-9);
		assertEquals(Math.toRadians(-4.25), gps.getLongitude(), 1e-9);
		assertEquals(Math.PI / 2, gps.getBearing(), 1e-6);
		assertEquals(3f, gps.getSpeed(), 0f);
		// 15 March 2024 12:00 UTC is Julian day 2460385.0.
		assertEquals(2460385.0 + (35 * 60 + 19) / 86400.0, gps.getJulianDay(), 1e-6);
	}

	@Test
	public void filterDropsJumpsAndSmoothsSmallMoves() {
		double lat0 = Math.toRadians(52.0);
		// The starting fix is 2 s old.
		GpsFix fix = new GpsFix(0f, 0f, lat0, Math.toRadians(4.5), System.currentTimeMillis() - 2000);
		// About 1 km north within 5 s is taken as a glitch.
		fix.updateFromRmc(rmc("5200.540", "A"), true);
		assertEquals(lat0, fix.getLatitude(), 1e-12);
		// About 5.6 m north after 2 s at rest moves a quarter of the way (2 s over 2 / 0.25 m/s).
		RmcSentence small = rmc("5200.003", "A");
		fix.updateFromRmc(small, true);
		// The expected value is the old latitude moved a quarter of the way to the sentence's
		// latitude.
		assertEquals(lat0 + (small.getLatitude() - lat0) * 0.25, fix.getLatitude(), 1e-8);
	}

	@Test
	public void windTriangleFromApparentWind() {
		// Heading north at 5 m/s with 10 m/s apparent wind dead ahead: the true wind is 5 m/s
		// from the north.
		GpsFix fix = new GpsFix(0f, 5f, Math.toRadians(52.0), Math.toRadians(4.5), 1000L);
		// Apparent wind of 10 m/s from dead ahead, minus the 5 m/s of own motion, leaves 5 m/s of
		// true wind.
		fix.setRelativeTo(new NmeaSentence(0L, "$WIMWV,0.0,R,10.0,M,A").getMwvSentence());
		assertEquals(5f, fix.getDistance(), 1e-4f);
		// Taken modulo 2π, so a direction of 0 or of 2π both pass.
		assertEquals(0f, fix.getDirection() % (float) (2 * Math.PI), 1e-4f);
		assertEquals(10f, fix.getRadius(), 0f);
	}
}
