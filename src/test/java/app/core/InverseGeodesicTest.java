/*
 * Checks InverseGeodesic on rhumb lines over the WGS84 ellipsoid: distance and initial azimuth
 * along a meridian and along the equator across the antimeridian. It then checks that interpolate
 * reaches the end point at fraction 1 and, halfway, leaves half the distance on the same azimuth.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.util.Accumulator;

public class InverseGeodesicTest {

	/**
	 * LatLng is built in radians, so the tests convert their degree values here.
	 */
	private static LatLng deg(double lat, double lng) {
		return new LatLng(Math.toRadians(lat), Math.toRadians(lng));
	}

	@Test
	public void rhumbLineDistanceAzimuthAndInterpolation() {
		// WGS84 meridian arc from the equator to 45 degrees.
		InverseGeodesic meridian = new InverseGeodesic(deg(0, 5), deg(45, 5));
		assertEquals(4984944.38, meridian.getDistance(), 0.5);
		assertEquals(0, meridian.getInitialAzimuth(), 1e-12);

		// One degree of longitude along the equator.
		InverseGeodesic equator = new InverseGeodesic(deg(0, 179.5), deg(0, -179.5));
		assertEquals(111319.49, equator.getDistance(), 0.01);
		assertEquals(Math.PI / 2, equator.getInitialAzimuth(), 1e-12);

		InverseGeodesic course = new InverseGeodesic(deg(52, 4), deg(53, 5.5));
		LatLng point = new LatLng();
		Accumulator travelled = new Accumulator();
		Accumulator azimuth = new Accumulator();
		course.interpolate(point, travelled, azimuth, 1.0);
		assertEquals(Math.toRadians(53), point.lat, 1e-9);
		assertEquals(Math.toRadians(5.5), point.lng, 1e-9);
		assertEquals(course.getDistance(), travelled.getValue(), 0);
		assertEquals(course.getInitialAzimuth(), azimuth.getValue(), 0);
		// Halfway along, the rest of the course is half the distance, on the same azimuth.
		course.interpolate(point, travelled, null, 0.5);
		InverseGeodesic rest = new InverseGeodesic(point, deg(53, 5.5));
		assertEquals(course.getDistance() / 2, rest.getDistance(), 1e-3);
		// A rhumb line keeps one azimuth, so the rest of the course starts on the course's own
		// initial azimuth.
		assertEquals(course.getInitialAzimuth(), rest.getInitialAzimuth(), 1e-9);
	}
}
