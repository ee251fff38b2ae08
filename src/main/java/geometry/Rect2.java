/*
 * Abstract base holding a rectangle's upper-left corner and size as public ints, with a compact
 * text form.
 */
package geometry;

public abstract class Rect2 {

    public int left;
    public int top;
    public int width;
    public int height;

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        return b.append("ulx=").append(left).append(",uly=")
                .append(top).append(",w=").append(width).append(",h=")
                .append(height).toString();
    }
}
