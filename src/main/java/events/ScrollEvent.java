package events;

import com.seltefen.osmdroid.views.MapView;

/** Sent to EventListener.onScroll by a map view scrolled to the pixel offset (x, y). */
public class ScrollEvent {
    private final MapView source;
    private final int x;
    private final int y;

    /**
     * x and y are the new scroll position: the map pixel at the view centre, world centre at zero.
     */
    public ScrollEvent(MapView source, int x, int y) {
        this.source = source;
        this.x = x;
        this.y = y;
    }

    public MapView getSource() {
        return source;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
