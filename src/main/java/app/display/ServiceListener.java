package app.display;

import com.seltefen.services.StService;

/**
 * Implemented by the status fragments; update is called with the service whose current values they
 * display.
 */
public interface ServiceListener {

    /**
     * Update the display state of this UI
     *
     * @param state service providing the values to show
     */
    void update(StService state);
}
