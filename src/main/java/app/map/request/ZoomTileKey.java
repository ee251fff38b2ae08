/*
 * A tile key for the web layers, made of a layer, a zoom, a row and a column. The provider sends
 * layer 1 to the chart loader and any other layer to the topo loader.
 */
package app.map.request;

import tiles.TileId;

public class ZoomTileKey extends TileId {
	private final int row;
	private final int column;
	private final int zoom;
	private final int layer;

	public ZoomTileKey(int layer, int zoom, int row, int column) {
		super(zoom, row, column);
		this.row = row;
		this.column = column;
		this.zoom = zoom;
		this.layer = layer;
	}

	@Override
	public int getY() {
		// Row is Y and column is X, matching the zoom/x/y order of the topo URL.
		return row;
	}

	@Override
	public int getX() {
		return column;
	}

	@Override
	public int getZoom() {
		return zoom;
	}

	public int getLayer() {
		return layer;
	}
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (o == this) return true;
		if (!(o instanceof ZoomTileKey)) return false;
		ZoomTileKey k = (ZoomTileKey)o;
		// Equality and the hash use all four fields, so the same tile on two layers gives two
		// cache entries.
		return (layer == k.layer && zoom == k.zoom && row == k.row && column == k.column);
	}

	@Override
	public int hashCode() {
		int hash = 17;
		hash = hash * (layer + 37);
		hash = hash * (zoom + 37);
		hash = hash * (row + 37);
		hash = hash * (column + 37);
		return hash;
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Example: layer 1, zoom 5, row 3, column 7 prints as /1/5/3/7.
		sb.append("/").append(layer);
		sb.append("/").append(zoom);
		sb.append("/").append(row);
		sb.append("/").append(column);
		return sb.toString();
	}
}
