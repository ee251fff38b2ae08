/*
 * Rectangle bounds plus a grid index, which toString prints after the inherited bounds.
 */
package geometry;

import java.awt.Point;

public class IndexedRect extends Rect2 {

    public Point index;

    public IndexedRect() {
        index = new Point();
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        return b.append(super.toString()).append(",idx=").append(index).toString();
    }

    public IndexedRect(int level, int xTile) {
        // The tile column goes in x and the level in y.
        index = new Point(xTile, level);
    }
}
