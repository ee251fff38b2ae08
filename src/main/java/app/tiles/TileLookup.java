/*
 * Maps a zoom level to an x or y value by pairing this spec's Vector arrays with an IntegerSpec
 * source read at the same level. findX and findY pick the level from which of x and y are set,
 * subtract zoom from the source's Integer to get an index, and read element 0 or element 1 of the
 * Vector array respectively.
 */
package app.tiles;

import java.util.Vector;
import jj2000.j2k.IntegerSpec;
import jj2000.j2k.ModuleSpec;

/**
 * Looks up cached values by x and/or y (-1 meaning unset); indices past the end of the
 * cached vector fall back to its last entry.
 */
public class TileLookup extends ModuleSpec {
	private IntegerSpec source;

	public TileLookup(int startX, int startY, byte maxZoom, IntegerSpec source) {
		super(startX, startY, maxZoom);
		this.source = source;
	}

	public int findX(int x, int y, int zoom) {
		boolean xs = x != -1;
		boolean ys = y != -1;
		Vector[] result;
		int zoomIn;
		if (xs && ys) {
			zoomIn = ((Integer) source.getTileCompVal(x, y));
			result = (Vector[]) getTileCompVal(x, y);
		} else if (xs) {
			zoomIn = ((Integer) source.getTileDef(x));
			result = (Vector[]) getTileDef(x);
		} else if (ys) {
			zoomIn = ((Integer) source.getCompDef(y));
			result = (Vector[]) getCompDef(y);
		} else {
			zoomIn = ((Integer) source.getDefault());
			result = (Vector[]) getDefault();
		}

		// With source value 5 and zoom 3 the index is 2, so a two-entry vector yields its last
		// entry, index 1. A zoom above the source value gives a negative index, which elementAt
		// rejects.
		zoomIn = zoomIn - zoom;

		if (result[0].size() > zoomIn) {
			return (Integer) result[0].elementAt(zoomIn);
		}
		return (Integer) result[0].elementAt(result[0].size() - 1);
	}

	public int findY(int x, int y, int zoom) {
		boolean xs = x != -1;
		boolean ys = y != -1;
		Vector[] result;
		int tiles;
		if (xs && ys) {
			tiles = ((Integer) source.getTileCompVal(x, y));
			result = (Vector[]) getTileCompVal(x, y);
		} else if (xs) {
			tiles = ((Integer) source.getTileDef(x));
			result = (Vector[]) getTileDef(x);
		} else if (ys) {
			tiles = ((Integer) source.getCompDef(y));
			result = (Vector[]) getCompDef(y);
		} else {
			tiles = ((Integer) source.getDefault());
			result = (Vector[]) getDefault();
		}

		tiles = tiles - zoom;

		if (result[1].size() > tiles) {
			return (Integer) result[1].elementAt(tiles);
		}
		return (Integer) result[1].elementAt(result[1].size() - 1);
	}
}
