/*
 * Checks that radian angles are written as degrees with minutes or seconds plus a hemisphere
 * letter, and that such text parses back to the same radians within 1e-9.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AngleFormatter.FormatType;
import app.core.AngleFormatter.WrapMode;
import app.util.Accumulator;

@RunWith(RobolectricTestRunner.class)
public class AngleFormatterTest {

	@Test
	public void formatsAndParsesPositions() {
		double lat = Math.toRadians(52.5125);
		// 0.5125 degrees times 60 gives the 30.75 minutes, and the output shows four minute
		// decimals for FRACTION_DIGITS[1].
		assertEquals("52\u00b0 30.7500' N", AngleFormatter.format(lat, AngleFormatter.FRACTION_DIGITS[1], 'N', 'S',
				FormatType.AFDEGMIN, WrapMode.AWMLIMIT90));
		// A negative angle takes the second letter, W, and is written as its magnitude split into
		// 15 minutes and zero seconds.
		assertEquals("4\u00b0 15' 00.00\" W", AngleFormatter.format(Math.toRadians(-4.25), AngleFormatter.FRACTION_DIGITS[2],
				'E', 'W', FormatType.AFDEGMINSEC, WrapMode.AWMWRAP180));

		Accumulator out = new Accumulator();
		assertTrue(AngleFormatter.parseAngle(out, "52 30.75 N", 'N', 'S', WrapMode.AWMLIMIT90));
		assertEquals(lat, out.getValue(), 1e-9);
		assertTrue(AngleFormatter.parseAngle(out, "4 15 0 W", 'E', 'W', WrapMode.AWMWRAP180));
		assertEquals(Math.toRadians(-4.25), out.getValue(), 1e-9);
		// Latitudes past 90 degrees are refused.
		assertFalse(AngleFormatter.parseAngle(out, "95 N", 'N', 'S', WrapMode.AWMLIMIT90));
	}
}
