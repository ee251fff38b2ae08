package events;

import com.seltefen.osmdroid.views.MapView;

/** Sent to EventListener.onZoom by the map view whose zoom or contents changed. */
public class MapChangeEvent {
    private final MapView source;

    /**
     * Holds only the source; read the new state from the source.
     */
    public MapChangeEvent(MapView source) {
        this.source = source;
    }

    public MapView getSource() {
        return source;
    }
}
