/*
 * Immutable tile position usable as a hash key, and equality compares all three numbers.
 */
package tiles;

/**
 * Position of a map tile: zoom level and tile column/row.
 */
public class TileId {
	private final int zoom;
	private final int x;
	private final int y;

	public TileId(int zoom, int x, int y) {
		this.zoom = zoom;
		this.x = x;
		this.y = y;
	}

	public int getZoom() {
		return zoom;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TileId)) return false;
		TileId t = (TileId) o;
		return zoom == t.zoom && x == t.x && y == t.y;
	}

	@Override
	public int hashCode() {
		// For zoom 1, x 2, y 3 the hash is (31+2)*31+3 = 1026.
		return (zoom * 31 + x) * 31 + y;
	}
}
