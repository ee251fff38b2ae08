package events;

import com.seltefen.osmdroid.views.MapView;

/** Sent to EventListener.onOrientation by the map view that was turned. */
public class FirstEvent {
    private final MapView source;

    /**
     * Holds only the source; read the new angle from getSource().getMapOrientation().
     */
    public FirstEvent(MapView source) {
        this.source = source;
    }

    public MapView getSource() {
        return source;
    }
}
