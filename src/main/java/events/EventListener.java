package events;

/**
 * Receives the map view's events. Each method returns true when it has consumed the event.
 */
public interface EventListener {
    /** The map was turned to another orientation. */
    boolean onOrientation(FirstEvent event);

    /** The map was scrolled. */
    boolean onScroll(ScrollEvent event);

    /** The map's zoom level or contents changed. */
    boolean onZoom(MapChangeEvent event);
}
