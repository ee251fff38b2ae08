/*
 * Builds AIS messages bit by bit, armours them into !AIVDM sentences and checks that AisReport
 * joins the fragments and decodes them. It also checks that a decoded position becomes a
 * VesselTarget with range, closest-approach figures and a flag. The builder methods share the bits
 * buffer and never clear it, so each test must put every field of a single message, in order,
 * before calling payload.
 */
package nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AisTest {
	private final StringBuilder bits = new StringBuilder();

	/**
	 * Appends the low width bits of value, most significant first, so put(5, 6) adds 000101; it
	 * returns this so fields chain in message order.
	 */
	private AisTest put(long value, int width) {
		for (int i = width - 1; i >= 0; i--) {
			bits.append((value >> i & 1) == 1 ? '1' : '0');
		}
		return this;
	}

	private AisTest text(String s, int chars) {
		for (int i = 0; i < chars; i++) {
			// Pads short text with '@', which maps to 0. Characters from 64 up lose 64, so 'A'
			// becomes 1, and lower ones such as ' ' keep their code, 32.
			char c = i < s.length() ? s.charAt(i) : '@';
			put(c >= 64 ? c - 64 : c, 6);
		}
		return this;
	}

	/** The 6-bit armoured payload of the bits put so far. */
	private String payload() {
		// Zero-fills to a whole number of six-bit groups, since each armoured character carries
		// exactly six bits.
		while (bits.length() % 6 != 0) {
			bits.append('0');
		}
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < bits.length(); i += 6) {
			int v = Integer.parseInt(bits.substring(i, i + 6), 2);
			// Values 0 to 39 map to '0' to 'W' and 40 to 63 map to '`' to 'w'; for example 39
			// becomes 'W' and 40 becomes '`'.
			out.append((char) (v < 40 ? v + 48 : v + 56));
		}
		return out.toString();
	}

	private static AisFragment fragment(int total, int part, String payload) {
		// Sequence id 7 and channel A are the same for every fragment, so the parts of one test
		// message match each other.
		return new NmeaSentence(5000L, "!AIVDM," + total + "," + part + ",7,A," + payload + ",0*00").getVdmSentence();
	}

	/** A class A position report (type 1). */
	private String positionReport(int mmsi, double lat, double lon, double sogKnots, double cogDeg) {
		// The fields total 168 bits. Coordinates are in 1/600000 degree, so 4.6 becomes 2760000,
		// and speed is in tenths of a knot, so 10 knots becomes 100.
		put(1, 6).put(0, 2).put(mmsi, 30).put(0, 4).put(128, 8).put(Math.round(sogKnots * 10), 10).put(1, 1)
				.put(Math.round(lon * 600000), 28).put(Math.round(lat * 600000), 27)
				.put(Math.round(cogDeg * 10), 12).put(Math.round(cogDeg), 9).put(30, 6).put(0, 25);
		return payload();
	}

	@Test
	public void assemblesTwoPartStaticReport() {
		// The fields total 424 bits, padded to 426, which gives 71 characters. The first fragment
		// carries 40 of them and the second the remaining 31.
		put(5, 6).put(0, 2).put(244123456, 30).put(0, 2).put(9876543, 30).text("PDAB", 7).text("ALBATROS", 20)
				.put(70, 8).put(100, 9).put(20, 9).put(5, 6).put(6, 6).put(1, 4).put(0, 20).put(35, 8)
				.text("ROTTERDAM", 20).put(0, 2);
		String payload = payload();
		AisReport report = new AisReport(fragment(2, 1, payload.substring(0, 40)));
		assertFalse(report.isComplete());
		// A repeated or skipped part is refused.
		assertFalse(report.addFragment(fragment(2, 3, payload.substring(40))));
		assertTrue(report.addFragment(fragment(2, 2, payload.substring(40))));
		assertTrue(report.isComplete());
		assertEquals(244123456, report.getMmsi());
		assertEquals("ALBATROS", report.getShipInfo());
		assertEquals("ROTTERDAM", report.getDestination());
		// The eight-bit value 70, written after the ship name, is what getStatusCode returns.
		assertEquals(70, report.getStatusCode());
	}

	@Test
	public void positionReportGivesTargetWithCpaAndFlag() {
		// Target 0.1 degree east of own ship, heading west at 10 knots: a head-on approach.
		AisReport report = new AisReport(fragment(1, 1, positionReport(244123456, 52.0, 4.6, 10.0, 270.0)));
		assertTrue(report.isComplete());
		assertEquals("A", report.getMessageType());
		VesselTarget target = report.toVesselTarget();
		assertEquals(244123456, target.getMmsi());
		assertEquals(Math.toRadians(52.0), target.getLatitudeRadians(), 1e-6);
		assertEquals(Math.toRadians(4.6), target.getLongitudeRadians(), 1e-6);
		// Speed is held in m/s, so 10 knots is about 5.144.
		assertEquals(10.0 * 0.514444, target.getSpeed(), 1e-3);

		TrackPainter style = new TrackPainter();
		style.setLineWidth(500);
		target.updateMotion(3600, Math.toRadians(52.0), Math.toRadians(4.5), 0f, 0f, style);
		// About 6.85 km: 0.1 degree of longitude at 111195 m per degree, scaled by cos 52 degrees.
		double range = 0.1 * 111195 * Math.cos(Math.toRadians(52.0));
		assertEquals(range, target.getDistanceToOwn(), 50);
		assertTrue(target.getCpaDistance() < 50);
		// The target closes head-on at its full speed, so the expected time is about 6850 / 5.144,
		// roughly 1330 s.
		assertEquals(range / (10.0 * 0.514444), target.getTimeToCpa(), 15);
		assertTrue(target.isWithinLimit());
		// Own ship moving as the target does: no relative motion, so the closest approach is now and never nearer.
		target.updateMotion(3600, Math.toRadians(52.0), Math.toRadians(4.5), target.getHeading(), target.getSpeed(), style);
		assertEquals(Integer.MAX_VALUE, target.getTimeToCpa());
		assertEquals(range, target.getCpaDistance(), 50);

		MmsiCountry country = new MmsiCountry(target.getMmsi());
		assertEquals("NL", country.getCountryCode());
		assertEquals("ic_flag_nl", country.getFlagIcon());
		// A five-digit MMSI maps to no country and gets the unknown flag.
		assertEquals("ic_flag_unknown", new MmsiCountry(12345).getFlagIcon());
	}
}
