/*
 * Holds one process-wide map from integer ids to HeadingOverlay objects, so callers can keep
 * reusing a target's overlay across draws.
 */
package app.navigation;

import java.util.HashMap;

// singleton cache of heading overlays by target id
public class OverlayCache
{
    private static OverlayCache instance;
    private HashMap<Integer, HeadingOverlay> entries = new HashMap<Integer, HeadingOverlay>();

    private  OverlayCache()
    {}

    public static OverlayCache getInstance()
    {
        if (instance == null) {
            instance = new OverlayCache();
        }
        return instance;
    }

    public void clear()
    {
        entries.clear();
    }

    /**
     * Returns null for an id with no stored overlay; put replaces any overlay already stored under
     * that id.
     */
    public HeadingOverlay get(int mmsi)
    {
        return entries.get(mmsi);
    }

    public void put( int mmsi, HeadingOverlay overlay )
    {
        entries.put(mmsi, overlay);
    }
}
