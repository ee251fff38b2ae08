/*
 * Parses single NMEA lines through NmeaSentence and checks the sentence type and talker id. It
 * also checks the values each typed accessor returns, including unit conversions and fallbacks
 * when fields are empty or of another kind.
 */
package nmea;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NmeaSentenceTest {

	private static NmeaSentence parse(String line) {
		return new NmeaSentence(1000L, line);
	}

	@Test
	public void parsesPositionAndMotionSentences() {
		NmeaSentence rmc = parse("$GPRMC,123519,A,5206.000,N,00430.000,W,10.0,90.0,150324,,,A*6A");
		assertEquals("GPRMC", rmc.getSentenceType());
		assertEquals("GP", rmc.getTalkerId());
		RmcSentence r = rmc.getRmcSentence();
		// 5206.000 is 52 degrees 6 minutes, which is 52.1. 00430.000 W is 4.5 degrees, negated for
		// west.
		assertEquals(Math.toRadians(52.1), r.getLatitude(), 1e-9);
		assertEquals(Math.toRadians(-4.5), r.getLongitude(), 1e-9);
		// Speed and course come back as written in the sentence, not converted.
		assertEquals(10.0f, r.getSpeed(), 0f);
		assertEquals(90.0f, r.getCourse(), 0f);
		// 15 March 2024 12:35:19 UTC
		assertEquals(1710506119000L, r.getTimeMillis());

		assertEquals("GPGLL", parse("$GPGLL,5206.000,N,00430.000,E,123519,A").getSentenceType());
		assertEquals("GPVTG", parse("$GPVTG,90.0,T,,M,10.0,N,18.5,K").getSentenceType());
		// For BWC the type is reported without the talker prefix, unlike RMC, GLL and VTG.
		assertEquals("BWC", parse("$GPBWC,123519,5206.000,N,00430.000,E,90.0,T,91.0,M,1.5,N,WP1,A").getSentenceType());
		assertEquals("unknown", parse("$GPXYZ,1,2").getSentenceType());
	}

	@Test
	public void parsesSatelliteHeadingWindSpeedAndDepth() {
		assertEquals(11, parse("$GPGSV,3,1,11,03,03,111,00").getGsvSentence().getSatelliteCount());
		// Only the three filled satellite fields are counted; the empty ones are skipped.
		assertEquals(3, parse("$GPGSA,A,3,04,05,09,,,,,,,,,,2.5,1.3,2.1").getGsaSentence().getCount());
		assertEquals(95.5f, parse("$HCHDT,95.5,T").getHdtSentence().getMagnitude(), 0f);
		// HDG: sensor heading plus deviation, then variation (the getter names are swapped).
		assertEquals(86.7f, parse("$HCHDG,98.3,1.0,E,12.6,W").getHdgSentence().getMagneticBearing(), 1e-4f);

		WindSentence wind = parse("$WIMWV,045.0,R,20.0,N,A").getMwvSentence();
		assertEquals(45f, wind.getAngle(), 0f);
		// 20 knots become about 10.289 m/s.
		assertEquals(20 * 0.51444444444f, wind.getSpeed(), 1e-4f);
		// Only relative wind is read.
		assertEquals(-1f, parse("$WIMWV,045.0,T,20.0,N,A").getMwvSentence().getSpeed(), 0f);

		// VHW: the fourth value pair is the speed through water in km/h.
		assertEquals(11.1f, parse("$VWVHW,,T,,M,6.0,N,11.1,K").getVhwSentence().getSpeed(), 0f);

		// DBT without metres falls back to feet, then fathoms.
		assertEquals(3.048f, parse("$SDDBT,10.0,f,,M,,F,").getDbtSentence().getDepthMeters(), 1e-3f);
		// When metres are given they are used as they stand, ahead of feet and fathoms.
		assertEquals(4.2f, parse("$SDDBT,13.8,f,4.2,M,2.3,F,").getDbtSentence().getDepthMeters(), 0f);
		// getPdop returns the first DPT field, 5.5.
		assertEquals(5.5f, parse("$SDDPT,5.5,0.3,100.0").getDptSentence().getPdop(), 0f);
	}
}
