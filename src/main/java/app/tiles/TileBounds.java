/*
 * A ModuleSpec whose values are Integer pairs {x, y}, stored at default, zoom, column or
 * zoom-and-column level, that also keeps the largest x and y ever set. Each setter stores through
 * ModuleSpec and then raises the maxima; getTileX and getTileY read one half of a pair from the
 * chosen level.
 */
package app.tiles;

import jj2000.j2k.ModuleSpec;

public class TileBounds extends ModuleSpec {
	private int maxY = 0;
	private int maxX = 0;

	public TileBounds(int endX, int endY, byte maxZoom) {
		super(endX, endY, maxZoom);
	}

	/**
	 * res must hold at least two Integers. The maxima start at zero and only grow, so negative
	 * values and later smaller overwrites never lower them.
	 */
	private void updateMax(Integer[] res) {
		if (res[0] > maxX) {
			maxX = res[0];
		}
		if (res[1] > maxY) {
			maxY = res[1];
		}
	}

	@Override
	public void setTileDef(int zoom, Object result) {
		super.setTileDef(zoom, result);
		updateMax((Integer[]) result);
	}

	@Override
	public void setDefault(Object result) {
		super.setDefault(result);
		updateMax((Integer[]) result);
	}

	@Override
	public void setTileCompVal(int type1, int type2, Object result) {
		super.setTileCompVal(type1, type2, result);
		updateMax((Integer[]) result);
	}

	@Override
	public void setCompDef(int zoom, Object result) {
		super.setCompDef(zoom, result);
		updateMax((Integer[]) result);
	}

	/**
	 * type picks the level: 0 default, 1 by column, 2 by zoom, 3 by zoom and column. Any other
	 * type leaves result null.
	 */
	public int getTileY(byte type, int zoom, int column) {
		Integer[] result = null;
		switch (type) {
			case 0:
				result = (Integer[]) getDefault();
				break;
			case 1:
				result = (Integer[]) getCompDef(column);
				break;
			case 2:
				result = (Integer[]) getTileDef(zoom);
				break;
			case 3:
				result = (Integer[]) getTileCompVal(zoom, column);
				break;
		}
		return result[1];
	}

	public int getTileX(byte type, int zoom, int column) {
		Integer[] result = null;
		switch (type) {
			case 0:
				result = (Integer[]) getDefault();
				break;
			case 1:
				result = (Integer[]) getCompDef(column);
				break;
			case 2:
				result = (Integer[]) getTileDef(zoom);
				break;
			case 3:
				result = (Integer[]) getTileCompVal(zoom, column);
				break;
		}
		return result[0];
	}

	public int getMaxY() {
		return maxY;
	}

	public int getMaxX() {
		return maxX;
	}
}
