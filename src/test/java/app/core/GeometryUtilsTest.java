/*
 * Checks planar helpers in GeometryUtils: point-in-polygon on an L-shaped outline,
 * point-to-segment distance with the fraction along the segment, segment crossing, long
 * interpolation and angle wrapping. The polygon's edge array is prepared once with
 * prepareDoubleEdges before the containment tests read it.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.util.Accumulator;

public class GeometryUtilsTest {

	@Test
	public void polygonSegmentsAndAngles() {
		// An L-shaped polygon.
		double[][] corners = {{0, 0}, {4, 0}, {4, 1}, {1, 1}, {1, 4}, {0, 4}};
		// Each corner becomes a GeodesicResult whose point holds the vertex, in order around the
		// L.
		GeodesicResult[] edges = new GeodesicResult[corners.length];
		for (int i = 0; i < corners.length; i++) {
			edges[i] = new GeodesicResult();
			edges[i].point = Vec2.of(corners[i][0], corners[i][1]);
		}
		GeometryUtils.prepareDoubleEdges(edges, edges.length);
		assertTrue(GeometryUtils.pointInDoublePolygon(Vec2.of(0.5, 3), edges, edges.length));
		assertTrue(GeometryUtils.pointInDoublePolygon(Vec2.of(3, 0.5), edges, edges.length));
		// (2,2) lies in the notch cut out of the 4x4 square, so it is outside although inside the
		// bounding box.
		assertFalse(GeometryUtils.pointInDoublePolygon(Vec2.of(2, 2), edges, edges.length));

		Accumulator along = new Accumulator();
		// (3,2) projects to x=3 on a segment of length 10, giving distance 2 and fraction 3/10 =
		// 0.3.
		assertEquals(2, GeometryUtils.segmentDistance2D(Vec2.of(0, 0), Vec2.of(10, 0), Vec2.of(3, 2), along), 1e-12);
		assertEquals(0.3, along.getValue(), 1e-12);
		// (13,4) lies past the end, so the fraction clamps to 1 and the distance is to (10,0):
		// sqrt(3*3 + 4*4) = 5.
		assertEquals(5, GeometryUtils.segmentDistance2D(Vec2.of(0, 0), Vec2.of(10, 0), Vec2.of(13, 4), along), 1e-12);
		assertEquals(1, along.getValue(), 0);

		Vec2 hit = new Vec2();
		assertTrue(GeometryUtils.segmentIntersection(Vec2.of(0, 0), Vec2.of(2, 2), Vec2.of(0, 2), Vec2.of(2, 0), hit));
		assertEquals(1, hit.x, 1e-12);
		assertEquals(1, hit.y, 1e-12);
		// The second segment has slope 1 like the first and lies on a different line, so they
		// never meet.
		assertFalse(GeometryUtils.segmentIntersection(Vec2.of(0, 0), Vec2.of(1, 1), Vec2.of(0, 2), Vec2.of(2, 4), hit));

		// Times along a route leg are interpolated to the millisecond.
		assertEquals(1714521600000L + 1800000L, GeometryUtils.lerpLong(1714521600000L, 1714521600000L + 3600000L, 0.5f));

		// wrapAngle takes 2π off 1.5π to give -π/2, and positiveAngle adds 2π to -π/2 to get 1.5π
		// back.
		assertEquals(-Math.PI / 2, GeometryUtils.wrapAngle(1.5 * Math.PI), 1e-12);
		assertEquals(1.5 * Math.PI, GeometryUtils.positiveAngle(-Math.PI / 2), 1e-12);
	}
}
