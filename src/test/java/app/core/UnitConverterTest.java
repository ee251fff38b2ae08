/*
 * Checks UnitConverter conversions between distance and speed units, and text formatting of
 * values, durations and unit symbols.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.UnitConverter.Unit;

@RunWith(RobolectricTestRunner.class)
public class UnitConverterTest {

	@Test
	public void convertsDistancesAndSpeeds() {
		assertEquals(1852.0, UnitConverter.convert(1, Unit.NMILE, Unit.M), 1e-6);
		assertEquals(1852.0 / 3600, UnitConverter.convert(1, Unit.KNOT, Unit.MPS), 1e-6);
		assertEquals(2.5f, UnitConverter.convertFloat(2500f, Unit.M, Unit.KM), 1e-6f);
	}

	@Test
	public void formatsWithTheBestUnit() {
		// The same pair of units gives "12.3km" for 12345 but plain metres for 250, so the unit is
		// picked by the size of the value.
		assertEquals("12.3km", UnitConverter.formatValue(12345, Unit.KM, Unit.M));
		assertEquals("250m", UnitConverter.formatValue(250, Unit.KM, Unit.M));
		assertEquals("1 h 1 min", UnitConverter.formatDuration(3661));
		assertEquals("0s", UnitConverter.formatDuration(0));
		assertEquals("\u00b0C", UnitConverter.symbolOf(Unit.CELCIUS));
	}
}
