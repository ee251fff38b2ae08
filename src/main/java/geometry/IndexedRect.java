package geometry;

import grid.GridPoint;

public class IndexedRect extends Rect2 {

    public GridPoint index;

    public IndexedRect() {
        index = new GridPoint();
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        return b.append(super.toString()).append(",idx=").append(index).toString();
    }

    public IndexedRect(int level, int xTile) {
        // The GridPoint takes xTile first and level second, the reverse of this constructor's
        // parameter order.
        index = new GridPoint(xTile, level);
    }
}
