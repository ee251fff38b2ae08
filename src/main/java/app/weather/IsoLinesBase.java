/*
 * Turns a gridded weather field into contour polylines and into a coloured raster drawn onto the
 * map buffer, both limited to the visible bounds and sampled with a stride taken from the map
 * scale. buildContours samples values, picks a contour step from steps, then collectCrossings
 * records where grid edges cross multiples of that step and linkSegments joins those crossings
 * triangle by triangle into lines. Results land in the shared polylines and levelValues lists,
 * kept index-aligned, and buildPath turns one line into a smoothed Path. drawOverlay works on its
 * own, reading cells through valueAt.
 */
package app.weather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseArray;

import app.core.GeoUtils;
import app.geo.GeoPoint;
import app.overlay.MapContext;
import com.seltefen.osmdroid.views.MapView;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Subclasses supply valueAt and must assign steps; data, host, scaleX and scaleY are inherited.
 */
public abstract class IsoLinesBase extends Layer {
	/**
	 * Recomputed by each buildContours call over valid sampled cells only; it starts at 0, so it
	 * never drops below 0.
	 */
	private double maxValue;
	/**
	 * buildContours starts it at -1, which its loop reads as not yet set.
	 */
	private double minValue;
	/**
	 * Screen spacing between sampled nodes; e.g. 20 / scaleX of 6.5 gives 3, plus 1, so every 4th
	 * column is read.
	 */
	int gridSpacing = 20;
	/**
	 * Lines from the last buildContours call; each point is {x, y} in the data's coordinates times
	 * 1e6.
	 */
	ArrayList<ArrayList<int[]>> polylines;
	/**
	 * Parallel to polylines: entry i is the value of the segment that started line i plus the
	 * level given to buildContours; linkSegments always removes both entries together.
	 */
	ArrayList<Long> levelValues;
	/**
	 * Read in order by buildContours, which dereferences it, so it must be set before contours are
	 * built.
	 */
	int[] steps = null;
	/** Contour lines are spaced so that fewer than this many bands span the value range. */
	int defaultLevel = 6;
	int[][] edgeDirections = {{0,0,1,1}, {8,0,0,1}, {16,1,0,1}, {24,1,0,0}, {32,1,1,0}, {40,1,1,1}};
	double[][] edgeEndpoints = {{0,0,1,1}, {8,0,0,1}, {16,1,0,1}, {24,1,0,0}, {32,1,1,0}, {40,1,1,1}};
	double[][] edgeCorners = {{0,1,0,1,1}, {8,1,0,0,1}, {16,1,1,0,1}, {24,1,1,0,0}, {32,1,1,1,0}, {40,1,1,1,1}};
	double[][] paletteStops = {{1,0,0.75,1}, {3,0,0.25,1}, {6,1,0,0.5}};
	double[][] colorStops = {{0,0,0,0,0}, {1,0,0,0,0}, {1,1,0,0.75,1}, {3,1,0,0.25,1}, {6,1,1,0,0.5}};

	public IsoLinesBase(MapContext host, String key, MeteoDataSource data) {
		super(host, key, data);
	}

	// Point where a grid edge crosses a contour level; fraction is the position along the edge in millionths.
	static class Crossing {
		/**
		 * Contour value times 1e6; crossings pair only on exactly equal values. x and y hold the
		 * interpolated point, direction is +1 when values rise along the edge and -1 when they
		 * fall.
		 */
		long value;
		int x;
		int y;
		int direction;
		int fraction;
	}

	/**
	 * Splits each grid cell along its diagonal into two triangles, pairs each triangle's crossings
	 * into two-point segments, chains segments onto lines by matching ends, then merges lines
	 * whose ends meet. Edge maps are keyed by node index x + y * columnCount: edge0 is the edge to
	 * the right neighbour, edge1 to the node below, edge2 the lower-right diagonal.
	 */
	private void linkSegments(int level, ArrayList<int[]> segments, ArrayList<Long> segmentLevels, int columnCount, int rowCount, SparseArray<Crossing[]> edge0, SparseArray<Crossing[]> edge1, SparseArray<Crossing[]> edge2) {
		for (int y = 0; y < (rowCount - 1); y++) {
			for (int x = 0; x < (columnCount - 1); x++) {
				// Upper triangle: top edge, right edge at the next node, diagonal; missing entries
				// become empty arrays so connectAdjacentEdges needs no null checks.
				if ((edge0.get(x + y * columnCount) != null) || (edge1.get(x + y * columnCount + 1) != null) || (edge2.get(x + y * columnCount) != null)) {
					connectAdjacentEdges(segments, segmentLevels, new Crossing[][]{edge0.get(x + y * columnCount, new Crossing[0]), edge1.get(x + y * columnCount + 1, new Crossing[0]), edge2.get(x + y * columnCount, new Crossing[0])});
				}
				// Lower triangle: diagonal, bottom edge from the next row, left edge. Both
				// triangles beside an edge read the same stored crossings, so their segments meet
				// at identical coordinates.
				if ((edge0.get(x + (y + 1) * columnCount) != null) || (edge1.get(x + y * columnCount) != null) || (edge2.get(x + y * columnCount) != null)) {
					connectAdjacentEdges(segments, segmentLevels, new Crossing[][]{edge2.get(x + y * columnCount, new Crossing[0]), edge0.get(x + (y + 1) * columnCount, new Crossing[0]), edge1.get(x + y * columnCount, new Crossing[0])});
				}
			}
		}
		// Each segment extends the first line with an end at either of its points; only when none
		// matches is a line created and a level recorded, which keeps levelValues aligned.
		// segmentLevels uses i / 2 because each segment takes two entries.
		for (int i = 0; i < segments.size(); i += 2) {
			boolean added = false;
			for (ArrayList<int[]> polyLine : polylines) {
				int[] start = segments.get(i);
				int[] end = segments.get(i + 1);
				int[] polyStart = polyLine.get(0);
				int[] polyEnd = polyLine.get(polyLine.size() - 1);
				if (samePoint(start, polyStart)) {
					polyLine.add(0, end);
					added = true;
					break;
				} else if (samePoint(start, polyEnd)) {
					polyLine.add(end);
					added = true;
					break;
				} else if (samePoint(end, polyStart)) {
					polyLine.add(0, start);
					added = true;
					break;
				} else if (samePoint(end, polyEnd)) {
					polyLine.add(start);
					added = true;
					break;
				}
			}
			if (!added) {
				ArrayList<int[]> polyLine = new ArrayList<>();
				polyLine.add(segments.get(i));
				polyLine.add(segments.get(i + 1));
				polylines.add(polyLine);
				levelValues.add(segmentLevels.get(i / 2) + level);
			}
		}
		// Single pass; an absorbed line is left empty so indexes stay stable, and is removed at
		// the end with its level.
		for (int i1 = 0; i1 < polylines.size() - 1; i1++) {
			ArrayList<int[]> linePoints = polylines.get(i1);
			for (int i2 = i1 + 1; i2 < polylines.size(); i2++) {
				ArrayList<int[]> line2Points = polylines.get(i2);
				// Starts meet: the rest of the first line is prepended point by point, reversing
				// it, e.g. [p, q, r] and [p, s] give [r, q, p, s].
				if (samePoint(linePoints.get(0), line2Points.get(0))) {
					for (int i3 = 1; i3 < linePoints.size(); i3++) {
						line2Points.add(0, linePoints.get(i3));
					}
					linePoints.clear();
					break;
				} else if (samePoint(linePoints.get(0), line2Points.get(line2Points.size() - 1))) {
					line2Points.remove(line2Points.size() - 1);
					line2Points.addAll(linePoints);
					linePoints.clear();
					break;
				} else if (samePoint(linePoints.get(linePoints.size() - 1), line2Points.get(0))) {
					linePoints.remove(linePoints.size() - 1);
					linePoints.addAll(line2Points);
					polylines.set(i2, linePoints);
					polylines.set(i1, new ArrayList<>());
					break;
				} else if (samePoint(linePoints.get(linePoints.size() - 1), line2Points.get(line2Points.size() - 1))) {
					for (int i3 = linePoints.size() - 2; i3 >= 0; i3--) {
						line2Points.add(linePoints.get(i3));
					}
					linePoints.clear();
					break;
				}
			}
		}
		int i = 0;
		while (i < polylines.size()) {
			if (polylines.get(i).size() <= 1) {
				polylines.remove(i);
				levelValues.remove(i);
			} else {
				i++;
			}
		}
	}

	/**
	 * Tests three edges from every sampled node: right, down and lower-right diagonal. An edge is
	 * recorded only when both ends are valid and floor(value / spacing) differs, e.g. spacing 5
	 * with values 3 and 12 gives floors 0 and 2 and crossings at 5 and 10. Coordinates come from
	 * data.latitudes by column and data.longitudes by row, times 1e6.
	 */
	private void collectCrossings(int firstX, int xStep, int yStep, int columnCount, int firstY, int rowCount, float[] values, int spacing, SparseArray<Crossing[]> edge0, SparseArray<Crossing[]> edge1, SparseArray<Crossing[]> edge2) {
		long precision = 1000000 * spacing;
		for (int y = 0; y < rowCount; y++) {
			for (int x = 0; x < columnCount; x++) {
				int index = x + y * columnCount;
				int lonStart = (int) (1e6 * data.latitudes[firstX + x * xStep]);
				int latStart = (int) (1e6 * data.longitudes[firstY + y * yStep]);
				float value = values[index];
				if (x < (columnCount - 1)) {
					int lonEnd = (int) (1e6 * data.latitudes[firstX + (x + 1) * xStep]);
					float value2 = values[index + 1];
					// Nodes holding this value are the ones stored for indexes failing
					// isValidIndex; edges touching them give no crossings.
					if ((value != -8.388609E06F) && (value2 != -8.388609E06F) && (Math.floor(value / spacing) != Math.floor(value2 / spacing))) {
						// append suits SparseArray here because index only grows through the loop.
						edge0.append(index, segmentOf(value, value2, precision, new int[]{lonStart, latStart}, new int[]{lonEnd, latStart}));
					}
				}
				if (y < (rowCount - 1)) {
					int latEnd = (int) (1e6 * data.longitudes[firstY + (y + 1) * yStep]);
					float value2 = values[(y + 1) * columnCount + x];
					if ((value != -8.388609E06F) && (value2 != -8.388609E06F) && (Math.floor(value / spacing) != Math.floor(value2 / spacing))) {
						edge1.append(index, segmentOf(value, value2, precision, new int[]{lonStart, latStart}, new int[]{lonStart, latEnd}));
					}
				}
				if ((x < (columnCount - 1)) && (y < (rowCount - 1))) {
					int latEnd = (int) (1e6 * data.latitudes[firstX + (x + 1) * xStep]);
					int latEnd2 = (int) (1e6 * data.longitudes[firstY + (y + 1) * yStep]);
					float value2 = values[(y + 1) * columnCount + x + 1];
					if ((value != -8.388609E06F) && (value2 != -8.388609E06F) && (Math.floor(value / spacing) != Math.floor(value2 / spacing))) {
						edge2.append(index, segmentOf(value, value2, precision, new int[]{lonStart, latStart}, new int[]{latEnd, latEnd2}));
					}
				}
			}
		}
	}

	/**
	 * Lists where a value moving from value1 to value2 passes each multiple of precision, working
	 * in values times 1e6, ordered from value1 towards value2; fraction is the distance from
	 * value1 in millionths. With non-null levels, multiples whose whole part is not in levels
	 * become null slots; a non-negative level adds one crossing for that exact value in the last
	 * slot.
	 */
	private static Crossing[] splitSegment(float value1, float value2, long precision, int[] levels, long level) {
		Crossing crossing2;
		boolean containsTargetLevel = level >= 0;
		long levelScaled1 = (long) (value1 * 1000000f);
		long levelScaled2 = (long) (value2 * 1000000f);
		// Returns nothing when the segment lies outside the levels range widened by one step and
		// also does not straddle level.
		if ((levels != null) && ((Math.max(levelScaled1, levelScaled2) < ((levels[0] * 1000000) - precision)) || (Math.min(levelScaled1, levelScaled2) > ((levels[levels.length - 1] * 1000000) + precision)))
				&& containsTargetLevel && ((Math.max(levelScaled1, levelScaled2) < level) || (Math.min(levelScaled1, levelScaled2) > level))) {
			return new Crossing[0];
		}
		if (containsTargetLevel) {
			// Only a level strictly between the two values yields the extra crossing.
			if ((Math.max(levelScaled1, levelScaled2) > level) && (Math.min(levelScaled1, levelScaled2) < level)) {
				crossing2 = new Crossing();
				crossing2.fraction = (int) ((double) (level - levelScaled1) / (levelScaled2 - levelScaled1) * 1E06);
				crossing2.value = level;
				crossing2.direction = levelScaled2 > levelScaled1 ? 1 : -1;
			} else {
				crossing2 = null;
			}
		} else {
			crossing2 = null;
		}
		// Rebasing to the multiple at or below the smaller value lets the integer quotients below
		// count the multiples crossed.
		long levelFirstInSegment = (long) (Math.round(Math.floor(Math.min(levelScaled1, levelScaled2) / (precision * 1f))) * precision);
		long levelScaledFirst1 = levelScaled1 - levelFirstInSegment;
		long levelScaledFirst2 = levelScaled2 - levelFirstInSegment;
		long directionalDelta = levelScaledFirst2 - levelScaledFirst1;
		int index1 = (int) (levelScaledFirst1 / precision);
		int index2 = (int) (levelScaledFirst2 / precision);
		// e.g. precision 5e6, values 3e6 and 12e6: base 0, index1 0, index2 2, so two slots
		// holding 5e6 at fraction (5e6 - 3e6) * 1e6 / 9e6 = 222222 and 10e6 at 777777. Swapped
		// inputs give 10e6 first, at 222222.
		int numberOfCrossings = Math.abs(index2 - index1) + ((crossing2 != null) ? 1 : 0);
		Crossing[] splitSegments = new Crossing[numberOfCrossings];
		int direction = (index2 - index1) >= 0 ? 1 : -1;
		// i walks from index1 towards index2; i * direction is the slot in the result
		for (int i = 0; i * direction < numberOfCrossings; i += direction) {
			Crossing seg = new Crossing();
			// The larger of the two neighbouring indexes is the multiple between them, whichever
			// way the loop walks.
			int indexPrecision = Math.max(index1 + i, index1 + i + direction);
			seg.fraction = (int) ((indexPrecision * precision - levelScaledFirst1) * 1000000L / directionalDelta);
			seg.value = (indexPrecision * precision + levelFirstInSegment);
			seg.direction = direction;
			// A multiple equal to level is nulled because crossing2 already reports it.
			if (((levels != null) && !containsValue(levels, (int) seg.value / 1000000)) || (seg.value == level)) {
				splitSegments[i * direction] = null;
			} else {
				splitSegments[i * direction] = seg;
			}
		}
		if (crossing2 != null) {
			splitSegments[numberOfCrossings - 1] = crossing2;
		}
		return splitSegments;
	}

	/**
	 * Fixed-point placement: start * (1e6 - fraction) / 1e6 + end * fraction / 1e6; start x
	 * 10,000,000, end x 11,000,000, fraction 222222 gives 7,777,780 + 2,444,442 = 10,222,222. Null
	 * slots stay null.
	 */
	protected static Crossing[] interpolateSegment(float value1, float value2, long precision, int[] levels, long level, int[] start, int[] end) {
		Crossing[] segments = splitSegment(value1, value2, precision, levels, level);
		for (Crossing seg : segments) {
			if (seg != null) {
				seg.x = (int) ((start[0] * (1000000L - seg.fraction)) / 1000000L + ((long) end[0] * seg.fraction) / 1000000L);
				seg.y = (int) ((start[1] * (1000000L - seg.fraction)) / 1000000L + ((long) end[1] * seg.fraction) / 1000000L);
			}
		}
		return segments;
	}

	private static Crossing[] segmentOf(float value1, float value2, long precision, int[] start, int[] end) {
		return interpolateSegment(value1, value2, precision, null, -1, start, end);
	}

	/**
	 * facetValues runs top-left, top-right, bottom-left, bottom-right; i is row-major in a width
	 * by height patch. e.g. width 4, height 2, i = 6 is column 2, row 1, so x = y = 0.5 and the
	 * result is the corners' mean.
	 */
	private float bilinear(float[] facetValues, int i, int width, int height) {
		double x = (1.0 * (i % width)) / width;
		double y = (1.0 * (i / width)) / height;
		return (float) (((facetValues[0] * (1.0 - x)) + (facetValues[1] * x)) * (1.0 - y) + ((facetValues[2] * (1.0 - x)) + (facetValues[3] * x)) * y);
	}

	/**
	 * Expects array ascending, since it stops at the first element above x.
	 */
	private static boolean containsValue(int[] array, int x) {
		for (int y : array) {
			if (y == x) return true;
			if (y > x) return false;
		}
		return false;
	}

	/**
	 * A crossing is keyed as crossingIndex * 4 + edgeIndex, so key % 4 is the edge and key / 4 the
	 * position; the BitSet marks keys already taken as partners. From each later edge only the
	 * first untaken crossing of equal value counts, and only if it lies at a different point.
	 */
	protected void pairCrossings(ArrayList<int[]> segments, ArrayList<Long> segmentLevels, Crossing[][] edges) {
		BitSet exhausted = new BitSet();
		for (int edgeIndex1 = 0; edgeIndex1 < 3; edgeIndex1++) {
			for (int crossingIndex1 = 0; crossingIndex1 < edges[edgeIndex1].length; crossingIndex1++) {
				if (exhausted.get(crossingIndex1 * 4 + edgeIndex1)) continue;
				Crossing crossing1 = edges[edgeIndex1][crossingIndex1];
				if (crossing1 == null) continue;
				ArrayList<Integer> matches = new ArrayList<>();
				for (int edgeIndex2 = edgeIndex1 + 1; edgeIndex2 < 4; edgeIndex2++) {
					for (int crossingIndex2 = 0; crossingIndex2 < edges[edgeIndex2].length; crossingIndex2++) {
						if (exhausted.get(crossingIndex2 * 4 + edgeIndex2))
							continue;
						Crossing crossing2 = edges[edgeIndex2][crossingIndex2];
						if ((crossing2 == null) || (crossing1.value != crossing2.value))
							continue;
						if ((crossing1.x != crossing2.x) || (crossing1.y != crossing2.y)) {
							matches.add(crossingIndex2 * 4 + edgeIndex2);
						}
						break;
					}
				}
				Crossing newMatch;
				// With one or two candidates the first found is used.
				if ((matches.size() == 1) || (matches.size() == 2)) {
					newMatch = (edges[matches.get(0) % 4][matches.get(0) / 4]);
					exhausted.set(matches.get(0));
				} else {
					long minDist = Long.MAX_VALUE;
					int newMatchKey = -1;
					for (int i = 0; i < matches.size(); i += 2) {
						if (exhausted.get(matches.get(i))) {
							continue;
						}
						Crossing cmp = edges[matches.get(i) % 4][matches.get(i) / 4];
						long dist = Math.abs(cmp.x - crossing1.x) + Math.abs(cmp.y - crossing1.y);
						if (dist < minDist) {
							minDist = dist;
							newMatchKey = matches.get(i);
						}
					}
					if (newMatchKey != -1) {
						exhausted.set(newMatchKey);
						newMatch = (edges[newMatchKey % 4][newMatchKey / 4]);
					} else {
						newMatch = null;
					}
				}
				if (newMatch != null) {
					segments.add(new int[]{crossing1.x, crossing1.y});
					segments.add(new int[]{newMatch.x, newMatch.y});
					segmentLevels.add(crossing1.value);
				}
			}
		}
	}

	/**
	 * Each crossing on edge 0 or 1 is joined with the first same-value crossing on each later
	 * edge, so a level crossing two triangle edges gives one segment. The search stops at that
	 * first match even at the same point, so a crossing on a shared corner adds no zero-length
	 * segment.
	 */
	protected void connectAdjacentEdges(ArrayList<int[]> segments, ArrayList<Long> segmentLevels, Crossing[][] edges) {
		for (int edgeIndex1 = 0; edgeIndex1 < 2; edgeIndex1++) {
			for (int crossingIndex1 = 0; crossingIndex1 < edges[edgeIndex1].length; crossingIndex1++) {
				Crossing crossing1 = edges[edgeIndex1][crossingIndex1];
				if (crossing1 == null) continue;
				for (int edgeIndex2 = edgeIndex1 + 1; edgeIndex2 < 3; edgeIndex2++) {
					for (int crossingIndex2 = 0; crossingIndex2 < edges[edgeIndex2].length; crossingIndex2++) {
						Crossing crossing2 = edges[edgeIndex2][crossingIndex2];
						if ((crossing2 != null) && (crossing1.value == crossing2.value)) {
							if ((crossing1.x != crossing2.x) || (crossing1.y != crossing2.y)) {
								segments.add(new int[]{crossing1.x, crossing1.y});
								segments.add(new int[]{crossing2.x, crossing2.y});
								segmentLevels.add(crossing1.value);
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Exact comparison holds because joined ends come from the same stored crossing.
	 */
	protected boolean samePoint(int[] point1, int[] point2) {
		return ((point1[0] == point2[0]) && (point1[1] == point2[1]));
	}

	/**
	 * Receives the flat index data.columnCount * row + column built in drawOverlay.
	 */
	protected abstract float valueAt(int index);

	/**
	 * Rasterises the visible grid into a bitmap with one pixel per precision screen pixels and
	 * draws it stretched back up. Returns true only when a bitmap was drawn.
	 */
	protected boolean drawOverlay(String className, int precision, float opacity, int color, double[][] colorStops, boolean bilinear) {
		// Stride int(2 * precision / scaleX) + 1, e.g. precision 4 and scaleX 2 give 5.
		int precisionInverse = (int) (2 / (scaleX / (double) precision)) + 1;
		int precisionInverseY = (int) (2 / (scaleY / (double) precision)) + 1;
		int firstX = -1;
		int columnCount = 0;
		for (int x = 0; x < data.columnCount; x += precisionInverse) {
			if ((GeoUtils.isBetweenLongitudes(GeoUtils.normalizeLongitude(data.latitudes[x] + precisionInverse * data.minLatitude), host.overlay.bounds.west, host.overlay.bounds.east)) || ((GeoUtils.isBetweenLongitudes(GeoUtils.normalizeLongitude(data.latitudes[x] - precisionInverse * data.minLatitude), host.overlay.bounds.west, host.overlay.bounds.east)))) {
				if (firstX == -1) {
					firstX = x;
				}
				columnCount++;
			}
		}
		int firstY = -1;
		int rowCount = 0;
		for (int y = 0; y < data.rowCount; y += precisionInverseY) {
			if ((data.longitudes[y] + precisionInverseY * data.maxLatitude >= (host.overlay.bounds.south)) && ((data.longitudes[y] - precisionInverseY * data.maxLatitude <= (host.overlay.bounds.north)))) {
				if (firstY == -1) {
					firstY = y;
				}
				rowCount++;
			}
		}
		int plainSize = columnCount * rowCount;
		float[] plain = new float[plainSize];
		int[] columnOffsets = new int[columnCount];
		int[] rowOffsets = new int[rowCount];
		// Two columns and two rows are needed to form a facet.
		if ((columnCount > 1 && rowCount > 1)) {
			// If the last sampled column projects left of the first, or the last row above the
			// first, sampling is flipped so plain runs left to right and top to bottom on screen.
			boolean reversedX = host.overlay.geoToPixel(data.latitudes[firstX + (columnCount - 1) * precisionInverse], 0).x < host.overlay.geoToPixel(data.latitudes[firstX], 0).x;
			boolean reversedY = host.overlay.geoToPixel(0, data.longitudes[firstY + (rowCount - 1) * precisionInverseY]).y < host.overlay.geoToPixel(0, data.longitudes[firstY]).y;
			for (int p = 0; p < plainSize; p++) {
				int x = p % (columnCount);
				int y = (int) (p / columnCount);
				if (reversedX) {
					x = columnCount - 1 - x;
				}
				if (reversedY) {
					y = rowCount - 1 - y;
				}
				int i = y * precisionInverseY + firstY;
				int j = x * precisionInverse + firstX;
				int position = (data.columnCount * i) + j;
				if (data.isValidIndex(position)) {
					plain[p] = valueAt(position);
				} else {
					plain[p] = -8.388609E06F;
				}
				// Column offsets fill during the first row, row offsets at each row start, divided
				// by precision into reduced pixels.
				if (p < columnCount) {
					columnOffsets[p] = (int) Math.round(host.overlay.geoToPixel(data.latitudes[j], 0).x / (double) precision);
				}
				if (0 == (p % columnCount)) {
					rowOffsets[(int) (p / columnCount)] = (int) Math.round(host.overlay.geoToPixel(0, data.longitudes[i]).y / (double) precision);
				}
			}
			int planeW = columnOffsets[columnCount - 1] - columnOffsets[0] + 1;
			int planeH = rowOffsets[rowCount - 1] - rowOffsets[0] + 1;
			if ((planeW * planeH) < 0) {
				System.err.println("Error in IsoLinesLayer.drawOnCanvas: (planeW * planeH) < 0; planeW: " + planeW + ", planeH: " + planeH);
				return false;
			}
			int bufferLeft = (int) (host.overlay.geoToPixel(host.overlay.bounds.west, 0).x / precision);
			int bufferTop = (int) (host.overlay.geoToPixel(0, host.overlay.bounds.north).y / precision);
			int bufferRight = (int) (host.overlay.geoToPixel(host.overlay.bounds.east, 0).x / precision);
			int bufferBottom = (int) (host.overlay.geoToPixel(0, host.overlay.bounds.south).y / precision);
			// Bitmap origin in reduced pixels; leftX and topY0 scale it back to screen pixels for
			// placement.
			int rightX = Math.max(columnOffsets[0], bufferLeft);
			int topY = Math.max(rowOffsets[0], bufferTop);
			int leftX = rightX * precision;
			int topY0 = topY * precision;
			planeW = Math.min(planeW, bufferRight - rightX);
			planeH = Math.min(planeH, bufferBottom - topY);
			if ((planeW > 0) && (planeH > 0)) {
				int[] overlay = new int[planeW * planeH];
				for (int i = 0; i < overlay.length; i++) {
					overlay[i] = 0;
				}
				boolean isPrecipitationLayer = className.equals(PrecipitationLayer.class.getName());
				for (int p = 0; p < plainSize; p++) {
					float v;
					int x = p % columnCount;
					int y = p / columnCount;
					// Each node with a right and lower neighbour starts a facet; one invalid
					// corner leaves the facet transparent.
					if ((x < columnCount - 1) && (y < rowCount - 1)) {
						float[] facetValues = new float[4];
						facetValues[0] = (plain[p]);
						facetValues[1] = (plain[p + 1]);
						facetValues[2] = (plain[(y + 1) * columnCount + x]);
						facetValues[3] = (plain[(y + 1) * columnCount + x + 1]);
						boolean invalidData = false;
						for (float facetValue : facetValues) {
							if (facetValue == -8.388609E06F) {
								invalidData = true;
							}
						}
						if (!invalidData) {
							// e.g. columnOffsets[x] 10, w 5, bufferLeft 12: offX 12, clippedW
							// min(5, 3, bufferRight - 12) = 3, offX then 2, so facet columns 2 to
							// 4 are drawn.
							int w = columnOffsets[x + 1] - columnOffsets[x];
							int h = rowOffsets[y + 1] - rowOffsets[y];
							int offX = Math.max(columnOffsets[x], bufferLeft);
							int offY = Math.max(rowOffsets[y], bufferTop);
							int clippedW = Math.min(Math.min(w, (columnOffsets[x] + w) - offX), bufferRight - offX);
							int clippedH = Math.min(Math.min(h, (rowOffsets[y] + h) - offY), bufferBottom - offY);
							offX -= columnOffsets[x];
							offY -= rowOffsets[y];
							for (int z = 0; z < (clippedW * clippedH); z++) {
								// interpolate over the whole facet, only the visible part is drawn
								v = bilinear(facetValues, (z / clippedW + offY) * w + z % clippedW + offX, w, h);
								if (isPrecipitationLayer) {
									// precipitation uses a compressed scale: none, light, then half steps above 1
									float old = 0f;
									// e.g. 0.05 maps to 0, 0.5 to 1, 1 to 2, 3 to 3.
									if (v > 0.1) {
										old = 1f;
									}
									if (v >= 1f) {
										old = 2f + (v - 1f) / 2f;
									}
									v = old;
								}
								int iColor = colorFor(colorStops, v);
								// Stop alpha scaled by color's alpha: 128 over a stop alpha of 255
								// gives 128; RGB comes from the stops.
								iColor = (int) ((((color & 0xff000000) >>> 24) / 255.0) * ((iColor & 0xff000000) >>> 24)) << 24 | (iColor & 0xffffff);
								// Facet pixel's reduced-screen column and row, less the bitmap
								// origin rightX and topY.
								int index = (columnOffsets[x] + offX + z % clippedW - rightX) + planeW * (rowOffsets[y] + offY + z / clippedW - topY);
								if (index < 0 || index > overlay.length) {
									System.err.println("Error in IsoLinesLayer.drawOnCanvas: index of overlay out of bounds; index: " + index + ", overlay.length: " + overlay.length);
									return false;
								}
								overlay[index] = iColor;
							}
						}
					}
				}
				Paint pt = new Paint();
				if (bilinear) {
					pt.setFlags(Paint.FILTER_BITMAP_FLAG);
				}
				// A null source takes the whole bitmap; the destination is stretched by precision.
				host.overlay.canvas.drawBitmap(Bitmap.createBitmap(overlay, planeW, planeH, Bitmap.Config.ARGB_8888), null, new Rect(host.overlay.toBufferX(leftX), host.overlay.toBufferY(topY0), host.overlay.toBufferX(leftX) + planeW * precision, host.overlay.toBufferY(topY0) + planeH * precision), pt);
				System.out.println("windspeed overlay: " + planeW + " " + leftX + " " + topY0 + " " + planeW + " " + planeH);
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Replaces polylines and levelValues for one parameter: samples the visible grid at a stride
	 * from gridSpacing, stores each value minus level, picks a step from the sampled range, then
	 * finds crossings and links them.
	 */
	void buildContours(MeteoDataSource.Parameter parameter, int level) {
		levelValues = new ArrayList<>();
		polylines = new ArrayList<>();
		ArrayList<int[]> segStarts = new ArrayList<>();
		ArrayList<Long> segLevels = new ArrayList<>();
		int precisionInverse = (int) (gridSpacing / scaleX) + 1;
		int precisionInverseY = (int) (gridSpacing / scaleY) + 1;
		int firstX = -1;
		int columnCount = 0;
		for (int x = 0; x < data.columnCount; x += precisionInverse) {
			// Unlike drawOverlay, columns are tested against west and east without
			// normalizeLongitude.
			if ((data.latitudes[x] + precisionInverse * data.minLatitude >= host.overlay.bounds.west) && (data.latitudes[x] - precisionInverse * data.minLatitude <= host.overlay.bounds.east)) {
				if (firstX == -1) {
					firstX = x;
				}
				columnCount++;
			}
		}
		int firstY = -1;
		int rowCount = 0;
		for (int y = 0; y < data.rowCount; y += precisionInverseY) {
			if ((data.longitudes[y] + precisionInverseY * data.maxLatitude >= (host.overlay.bounds.south)) && ((data.longitudes[y] - precisionInverseY * data.maxLatitude <= (host.overlay.bounds.north)))) {
				if (firstY == -1) {
					firstY = y;
				}
				rowCount++;
			}
		}
		int plainSize = columnCount * rowCount;
		float[] grid = new float[plainSize];
		maxValue = 0;
		minValue = -1;
		for (int column = 0; column < columnCount * rowCount; column++) {
			// e.g. columnCount 3, strides 4 and 2, firstX 1, firstY 0: sample 4 is row 1, column
			// 1, so data.columnCount * 2 + 5.
			int p = ((data.columnCount * (firstY + (int) (column / columnCount * precisionInverseY))) + (firstX + column % columnCount * precisionInverse));
			if (data.isValidIndex(p)) {
				// Crossings therefore fall where value minus level is a multiple of step.
				float v = data.getValue(parameter, p) - level;
				grid[column] = v;
				maxValue = Math.max(maxValue, v);
				minValue = (minValue == -1) ? v : Math.min(minValue, v);
			} else {
				grid[column] = -8.388609E06F;
			}
		}
		int step = 1;
		// Takes the first step that gives fewer than defaultLevel bands across the value range, or
		// the last step if none does. steps has to be set before this runs.
		for (int i = 0; i < steps.length; i++) {
			step = steps[i];
			// e.g. range 28, steps {1, 2, 5, 10}, defaultLevel 6: 28 and 14 fail, 5.6 passes, so
			// step is 5.
			if (((maxValue - minValue) / step) < defaultLevel) {
				break;
			}
		}
		SparseArray<Crossing[]> edge0 = new SparseArray<>();
		SparseArray<Crossing[]> edge1 = new SparseArray<>();
		SparseArray<Crossing[]> edge2 = new SparseArray<>();
		collectCrossings(firstX, precisionInverse, precisionInverseY, columnCount, firstY, rowCount, grid, step, edge0, edge1, edge2);
		linkSegments(level, segStarts, segLevels, columnCount, rowCount, edge0, edge1, edge2);
	}

	/**
	 * Rows are {threshold, alpha, red, green, blue}, the last four from 0 to 1, thresholds
	 * ascending. Above the last threshold v takes the last stop's colour with the first stop's
	 * alpha; otherwise the half-open interval holding v is blended linearly. Stops {1, 1, 0, 0.75,
	 * 1} and {3, 1, 0, 0.25, 1} with v = 2 give ratio 0.5, alpha 255, green 127, blue 255:
	 * 0xFF007FFF.
	 */
	protected int colorFor(double[][] colorStops, double v) {
		int len = colorStops.length;
		double firstStop[] = colorStops[0];
		double lastStop[] = colorStops[len - 1];
		double opacity = firstStop[1];
		int color;
		int alpha;
		if (v > lastStop[0]) {
			color = ((int) (lastStop[2] * 0xff) << 16) | ((int) (lastStop[3] * 0xff) << 8) | (int) (lastStop[4] * 0xff);
			alpha = ((int) (opacity * 0xff) << 24);
		} else {
			for (int i = 0; i < (len - 1); i++) {
				double[] start = colorStops[i];
				double[] end = colorStops[i + 1];
				// A repeated threshold makes an empty interval that never matches.
				if ((v >= start[0]) && (v < end[0])) {
					firstStop = start;
					lastStop = end;
					break;
				}
			}
			// without a matching interval the first and last stops are blended
			double uu = lastStop[0] - firstStop[0];
			double x = v - firstStop[0];
			double ratio = x / uu;
			int alpha2 = (int) ((firstStop[1] * (1.0 - ratio) + lastStop[1] * ratio) * 0xff);
			int red2 = (int) (((firstStop[2] * (1.0 - ratio)) + (lastStop[2] * ratio)) * 0xff);
			int green2 = (int) (((firstStop[3] * (1.0 - ratio)) + (lastStop[3] * ratio)) * 0xff);
			int blue2 = (int) ((((1.0 - ratio) * firstStop[4]) + (ratio * lastStop[4])) * 0xff);
			color = (red2 << 16) | (green2 << 8) | blue2;
			alpha = (alpha2 << 24);
		}
		return color | alpha;
	}

	/**
	 * Each point after the first becomes a quadratic control point and midpoints between
	 * neighbours become curve ends, all in buffer pixels. Also stores a label position in
	 * lastLabelPositions[labelIndex] when that slot exists.
	 */
	protected Path buildPath(Canvas bufferCanvas, MapView view, ArrayList<int[]> polyLine, Point[] lastLabelPositions, int labelIndex) {
		boolean closedArea;
		Point currentPixel;
		Path path;
		int[] polyStart = polyLine.get(0);
		int[] polyEnd = polyLine.get(polyLine.size() - 1);
		closedArea = (polyStart[0] == polyEnd[0]) && (polyStart[1] == polyEnd[1]);
		path = new Path();
		Point point1 = null;
		Point point2 = null;
		Point lastPos = null;
		float[] firstPx = null;
		for (int i = 0; i < polyLine.size(); i++) {
			// Points are {x, y}, so GeoPoint receives y first.
			currentPixel = host.overlay.projectToBufferPixel(new GeoPoint(polyLine.get(i)[1], polyLine.get(i)[0]));
			if (i == 0) {
				path.moveTo(currentPixel.x, currentPixel.y);
			} else {
				float newX = (float) ((lastPos.x + currentPixel.x) / 2d);
				float newY = (float) ((lastPos.y + currentPixel.y) / 2d);
				// An open line runs straight to the first midpoint; a closed one starts there and
				// returns to it.
				if (i == 1) {
					if (closedArea) {
						path.moveTo(newX, newY);
						firstPx = new float[]{newX, newY};
					} else {
						path.lineTo(newX, newY);
					}
				} else {
					path.quadTo(lastPos.x, lastPos.y, newX, newY);
				}
			}
			// The label sits between points size / 2 and size / 2 + 1, e.g. 2 and 3 of five; a
			// two-point line gets none.
			if (i == polyLine.size() / 2) {
				point1 = currentPixel;
			} else if (i == (polyLine.size() / 2) + 1) {
				point2 = currentPixel;
			}
			lastPos = currentPixel;
		}
		if ((point1 != null) && (point2 != null) && (labelIndex < lastLabelPositions.length)) {
			lastLabelPositions[labelIndex] = new Point((int) (point1.x * 0.5 + point2.x * 0.5), (int) (point1.y * 0.5 + point2.y * 0.5));
		}
		// Closed lines curve back to the first midpoint; open lines end straight at their last
		// point.
		if (closedArea) {
			path.quadTo(lastPos.x, lastPos.y, firstPx[0], firstPx[1]);
		} else {
			path.lineTo(lastPos.x, lastPos.y);
		}
		return path;
	}
}
