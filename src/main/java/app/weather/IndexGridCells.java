/*
 * Builds a spatial index over the cells of a point grid, so a position can be mapped to the cells
 * whose bounding boxes contain it. The constructor builds each cell's box from a point and its
 * neighbours one step along x, along y and along both, drops incomplete cells, and groups the rest
 * by minimum x into columns sorted by minimum y. findCells binary-searches a column, then a cell
 * within it, and scans downward to test the boxes.
 */
package app.weather;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class IndexGridCells implements Serializable {
	double[] xs;
	double[] ys;
	
	/**
	 * Bounding box of the cell started by each point; a NaN minX marks a point that starts no
	 * complete cell.
	 */
	double[] minX = null;
	double[] maxY = null;
	double[] maxX = null;
	double[] minY = null;

	/**
	 * columnStarts holds the minX of each column's first cell, and columnExtents the tallest cell
	 * height, which bounds the downward scan in findCells.
	 */
	ArrayList<int[]> cellColumns = null;
	ArrayList<Double> columnStarts = null;
	ArrayList<Double> columnExtents = null;

	/**
	 * sortedCellIndex[ptr] is point ptr's grid index x + y * nX, and cellDataIndex maps a grid
	 * index back to a point, with -1 where no point exists.
	 */
	public IndexGridCells(double[] xs, double[] ys, int[] sortedCellIndex, int[] cellDataIndex, int nX) {
		this.xs = xs;
		this.ys = ys;

		// offsets (x, y) of the other three corners of a cell
		int[][] dir = { { 1, 0 }, { 0, 1 }, { 1, 1 } };

		minX = new double[xs.length];
		maxY = new double[xs.length];
		maxX = new double[xs.length];
		minY = new double[xs.length];

		for (int ptr = 0; ptr < xs.length; ptr++) {
			double[][] cell = new double[4][2];
			cell[0] = new double[] { xs[ptr], ys[ptr] };
			double cminX = cell[0][0];
			double cmaxY = cell[0][1];
			double cmaxX = cell[0][0];
			double cminY = cell[0][1];

			int index = sortedCellIndex[ptr];
			// kom terecht in SE cel
			int indexX = index % nX;
			int indexY = index / nX;
			
			// A point on the last column or row has no neighbour to close its cell.
			if ((indexX == nX-1) || (indexY == cellDataIndex.length / nX-1)) {
				minX[ptr] = Double.NaN;
				continue;
			}

			boolean isCellComplete = true;
			for (int i = 1; i < 4; i++) {
				indexX = index % nX + dir[i - 1][0];
				indexY = index / nX + dir[i - 1][1];
				int si = indexX + indexY * nX;
				int dataIndex = cellDataIndex[si];
				if (dataIndex == -1) {
					isCellComplete = false;
					break;
				}
				else {
					cell[i] = new double[] {
							xs[dataIndex], ys[dataIndex] };
					cminX = Math.min(cminX, xs[dataIndex]);
					cmaxY = Math.max(cmaxY, ys[dataIndex]);
					cmaxX = Math.max(cmaxX, xs[dataIndex]);
					cminY = Math.min(cminY, ys[dataIndex]);
				}
			}
			if (isCellComplete) {
				minX[ptr] = cminX;
				maxY[ptr] = cmaxY;
				maxX[ptr] = cmaxX;
				minY[ptr] = cminY;
			}
			else
				minX[ptr] = Double.NaN;
		}

		ArrayList<Integer> cellsBySX = new ArrayList<Integer>(minX.length);
		for (int i = 0; i < minX.length; i++) {
			cellsBySX.add(i);
		}
		
		final double[] minXValues = minX;
		// Double.compare orders NaN above every number, so incomplete cells end up last and the
		// loop below removes exactly those.
		Collections.sort(cellsBySX, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				return Double.compare(minXValues[lhs], minXValues[rhs]);
			}
		});
		// cellsBySX bevat cellen tbv de gewenste resolutie (op volgorde cellX), incompl op het einde

		while (Double.isNaN(minX[cellsBySX.get(cellsBySX.size() - 1)])) {
			cellsBySX.remove(cellsBySX.size() - 1);
		}
		
		ArrayList<Integer> cellsBySY = new ArrayList<Integer>();
		
		cellColumns = new ArrayList<int[]>();
		columnStarts = new ArrayList<Double>();
		columnExtents = new ArrayList<Double>();

		int lic = 0;
		int ic = 0;
		int il = 0;
		int ib;
		// Each pass opens a column at cell il, drops cells lying wholly left of its start, and
		// adds cells in minX order. It stops once a cell starts past the narrowest right edge seen
		// and would raise the overlap count.
		while (il < cellsBySX.size()) {
			double cellFirstMinX = minX[cellsBySX.get(il)];
			double cellMaxX = maxX[cellsBySX.get(il)];
			double cellMaxY = 0;
			for (ib = 0; ib < cellsBySX.size(); ib++) {
				int cell = cellsBySX.get(ib);
				double cellMinX1 = minX[cell];
				double cellMaxX1 = maxX[cell];
				if (cellMaxX1 <= cellFirstMinX) {
					cellsBySX.remove(ib);
					ib--;
					continue;
				}
				
				if (cellMaxX > cellMaxX1)
					cellMaxX = cellMaxX1;

				if (cellMaxY < maxY[cell] - minY[cell])
					cellMaxY = maxY[cell] - minY[cell];
				insertSorted(cellsBySY, cell, minY);
				ic = maxColumnSize(cellsBySY, minX, maxY, maxX, minY);
				if ((cellMaxX < cellMinX1) && (lic >= 1) && (ic > lic)) {
					break;
				}
				lic = ic;
			}
			if (cellsBySY.size() == 0)
				break;
			int[] cd = new int[cellsBySY.size()];
			for (int ic1 = 0; ic1 < cd.length; ic1++) {
				cd[ic1] = cellsBySY.get(ic1);
			}
			cellColumns.add(cd);
			columnStarts.add(cellFirstMinX);
			columnExtents.add(cellMaxY);
			cellsBySY.clear();
			new StringBuilder().append("SourceKustFijn IndexGridCells collumn added ").append(cd.length).append(" ").append(cellFirstMinX).append(" ").append(ic);
			il = ib + 1;
		}
		new StringBuilder().append("SourceKustFijn IndexGridCells n collumns: ").append(cellColumns.size());
	}

	/**
	 * Binary search for the first position whose minY exceeds the new cell's, so equal minY keeps
	 * insertion order; e.g. minY 1, 3, 3, 5 with a new 3 inserts at index 3.
	 */
	private void insertSorted(ArrayList<Integer> cellsBySY, int cell, double[] minY) {
		int top = cellsBySY.size();
		double v = minY[cell];
		int bottom = -1;
		int size = top + 1;
		while (size > 1) {
			int pos = (size / 2) + bottom;
			if (minY[cellsBySY.get(pos)] > v)
				top = pos;
			else {
				bottom = pos;
			}
			size = top - bottom;
		}
		cellsBySY.add(bottom + 1, cell);
	}

	/**
	 * Sweeps the cells in minY order, keeping those whose maxY lies above the current minY, and
	 * returns the largest number that overlap at once; the newest cell always stays.
	 */
	private int maxColumnSize(ArrayList<Integer> cellsBySY, double[] minX, double[] maxY, double[] maxX, double[] minY) {
		int max = 0;
		ArrayList<Integer> v = new ArrayList<Integer>();
		for (int i = 0; i < cellsBySY.size(); i++) {
			int cell = cellsBySY.get(i);
			v.add(cell);
			double cellY = minY[cell];
			int i1 = 0;
			while (i1 < v.size() - 1) {
				if (maxY[v.get(i1)] <= cellY)
					v.remove(i1);
				else
					i1 ++;
			}
			if (v.size() > max)
				max = v.size();
		}
		return max;
	}

	/**
	 * lijst indices passende datapunten oproepen
	 */
	public ArrayList<Integer> findCells(double x, double y) {
		ArrayList<Integer> cd = new ArrayList<Integer>();
		int top = cellColumns.size();
		int bottom = -1;
		double v = x;
		int mid = top + 1;
		while (mid > 1) {
			int pos = (mid / 2) + bottom;
			if (columnStarts.get(pos) > v)
				top = pos;
			else
				bottom = pos;
			mid = top - bottom;
		}
		if (bottom == -1)
			return cd;
		int column = bottom;
		int[] cds = cellColumns.get(column);		// stukje uit grid

		// stukje uit column (max 1 cel in goede situatie)
		top = cds.length;
		bottom = -1;
		v = y;
		mid = top + 1;
		while (mid > 1) {
			int pos = (mid / 2) + bottom;
			if (minY[cds[pos]] > v)
				top = pos;
			else
				bottom = pos;
			mid = top - bottom;
		}
		if (bottom == -1)
			return cd;
		// Scans down from the highest cell whose minY is at most y; once a cell starts more than
		// the column's tallest height below y, no lower cell can reach y.
		for (int i = bottom; i >= 0; i--) {
			int c = cds[i];
			if (minY[c] + columnExtents.get(column) < y) {
				return cd;
			}
			// Boxes are half-open, so a point on an edge shared by two neighbouring cells matches
			// only one of them.
			if (x < minX[c] || x >= maxX[c] || y < minY[c] || y >= maxY[c])
				continue;
			cd.add(c);
		}
		return cd;
	}

}
