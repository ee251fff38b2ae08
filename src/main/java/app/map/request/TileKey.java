/*
 * A cache key made from a storage file, a timestamp, zoom, x, y, tile size and a scaled flag. The
 * getters, equals and hashCode use these fields rather than the fixed values passed to TileId, so
 * two keys match only when all seven agree.
 */
package app.map.request;

import app.core.StorageFile;

import tiles.TileId;

/**
 * Unique key of a tile.
 */
public class TileKey extends TileId {
    private final StorageFile source;
    private final long timestamp;
    private final int tileSize;
    private final int zoom;
    private final int x;
    private final int y;
	private final boolean scaled;

    public TileKey(StorageFile source, long timestamp, int zoom, int x, int y, int tileSize, boolean scaled) {
		// The TileId fields are fixed at 15/0/0 for every TileKey; the getters, equals and hashCode
		// use the fields below.
		super(15, 0, 0); // need to call super to provide something
        this.source = source;
        this.timestamp = timestamp;
        this.zoom = zoom;
        this.x = x;
        this.y = y;
		this.tileSize = tileSize;
		this.scaled = scaled;
    }

    public StorageFile getSource() {
        return source;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        // A ZoomTileKey never equals a TileKey, even with the same zoom, x and y.
        if (o == null) return false;
        if (o == this) return true;
        if (!(o instanceof TileKey)) return false;
        TileKey k = (TileKey)o;
        return source.equals(k.source) && timestamp == k.timestamp && zoom == k.zoom &&
				x == k.x && y == k.y && tileSize == k.tileSize && scaled == k.scaled;
    }

	public boolean isScaled() {
		return scaled;
	}

	public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getZoom() {
        return zoom;
    }

    @Override
    public int hashCode() {
        // The hash multiplies a factor per field, each offset by 37 so that a zero field still
        // changes the result; the products wrap on int overflow, which is allowed because equal
        // keys still give equal hashes.
        int hash = 17;
        hash = hash * (source.hashCode() + 37);
        // Folds the 64-bit timestamp into 32 bits by XOR-ing its high half into its low half.
        hash = hash * ((int)(timestamp ^ (timestamp >>> 32)) + 37);
        hash = hash * (zoom + 37);
        hash = hash * (x + 37);
        hash = hash * (y + 37);
        hash = hash * (tileSize + 37);
		hash = hash * ((scaled ? 1 : 0) + 37);
        return hash;
    }

    public int getTileSize() {
        return tileSize;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Produces /source/timestamp/zoom/x/y/tileSize/scaled, e.g. /f/3/1/256/256/0/true for a
        // prefill placeholder whose source prints as f.
        sb.append("/").append(source).append("/").append(timestamp);
        sb.append("/").append(zoom).append("/").append( x);
        sb.append("/").append(y).append("/").append(tileSize).append("/").append(scaled);
        return sb.toString();
    }


}
