/*
 * Holds one named set of waypoints, which is either a page of a WptDatabase or the app's own user
 * group with no database. readHeader fills the name, times and counts from a 32-byte binary
 * header, and readLabel sets the label from another offset. The manager toggles the visibility
 * flag and persists it elsewhere. getWaypoints returns the same live list that the add and remove
 * methods change.
 */
package app.waypoint;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

import app.core.GeoUtils;

public class WaypointGroup {
    private WptDatabase m_pDatabase;
    private String m_strName;
    private String m_strLabel;
    private Date m_xCreatedTime;
    private Date m_xModifiedTime;
    private int m_nPointCount;
    private int m_nTrackCount;
    private boolean m_bVisible = true;
    private boolean m_bDefined = false;
    /**
     * Created in the constructor so the add methods work before any header is read.
     */
    private ArrayList<OverlayItem> m_xWaypoints;

    public WaypointGroup(WptDatabase pDatabase) {
        m_pDatabase = pDatabase;
        m_xWaypoints = new ArrayList<OverlayItem>();
    }

    private Date readDate(byte [] nSeconds) {
        return GeoUtils.toDate(GeoUtils.toTimestamp(ByteBuffer.wrap(GeoUtils.swapBytes(nSeconds)).getInt()));
    }

    private String readString(byte [] nRaw) {
        return GeoUtils.bytesToString(nRaw);
    }

    public void addWaypoint(OverlayItem pWaypoint) {
        m_xWaypoints.add(pWaypoint);
    }

    public void addWaypoints(ArrayList<OverlayItem> xWaypoints) {
        m_xWaypoints.addAll(xWaypoints);
    }

    public void removeWaypoint(OverlayItem pWaypoint) {
        m_xWaypoints.remove(pWaypoint);
    }

    public WptDatabase getDatabase() {
        return m_pDatabase;
    }

    public boolean isVisible() {
        return m_bVisible;
    }

    public String getName() {
        return m_strName;
    }

    public boolean isUserDefined() {
        return m_bDefined;
    }

    public String getLabel() {
        return m_strLabel;
    }

    /**
     * Counts list entries, which can differ from the point count stored by readHeader.
     */
    public int getWaypointCount() {
        return m_xWaypoints.size();
    }

    public int getPointCount() {
        return m_nPointCount;
    }

    public int getTrackCount() {
        return m_nTrackCount;
    }

    public ArrayList<OverlayItem> getWaypoints() {
        return m_xWaypoints;
    }

    /**
     * Offsets are name 0 to 15, created 16, modified 20, point count 24 and track count 28, with
     * each integer byte-swapped. When either count is positive, the list is replaced by a new
     * empty one, so readHeader must come before any waypoints are added.
     */
    public void readHeader(byte[] nData) {
        m_strName = readString(GeoUtils.copyRange(nData, 0, 16));
        m_xCreatedTime = readDate(GeoUtils.copyRange(nData, 16, 20));
        m_xModifiedTime = readDate(GeoUtils.copyRange(nData, 20, 24));
        m_nPointCount = GeoUtils.bytesToInt(GeoUtils.swapBytes(GeoUtils.copyRange(nData, 24, 28)));
        m_nTrackCount = GeoUtils.bytesToInt(GeoUtils.swapBytes(GeoUtils.copyRange(nData, 28, 32)));
        if (m_nPointCount > 0 || m_nTrackCount > 0) {
            m_xWaypoints = new ArrayList<OverlayItem>();
        }
    }

    public void setVisible(boolean bVisible) {
        m_bVisible = bVisible;
    }

    public void readLabel(byte [] nData, int nOffset) {
        m_strLabel = GeoUtils.readText(nData, nOffset);
    }

    /**
     * Used for groups the app builds itself. The name stays null, which the manager's visibility
     * code stores under the GrpNull key.
     */
    public WaypointGroup(WptDatabase pDatabase, String strLabel, boolean bDefined) {
        this(pDatabase);
        m_strLabel = strLabel;
        m_bDefined = bDefined;
    }
}
