/*
 * Models one fairway as an ordered list of distance nodes (Cartesian positions with optional
 * codes) and a list of distance segments carrying speed limits and navigation features, and
 * answers queries by distance along it. Loaders call addNode and addSegment in ascending distance
 * order and then buildPoints, which walks nodes and segments together to produce the Placement
 * list with split points, bearings and per-point speed values. Lookups such as getSpeedAt,
 * getVesselSize and the VHF queries use the first segment whose closed range holds the distance.
 * Once setTrack links the fairway into a StructureChain, getDistanceAlongTrack combines node codes
 * with distances, also searching neighbouring fairways, and describeAt and describeShort turn the
 * result into label text.
 */
package waterway;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.UUID;
import app.core.FloatPoint;
import app.core.GeometryUtils;
import app.core.LatLng;
import app.core.LatLonHeight;
import app.core.UnitConverter;
import app.core.Vec2;
import app.core.Vec3;
import app.map.GeodeticCalibration;
import app.routing.DisplaySettings;
import app.util.Accumulator;
import app.util.Bearing;
import app.util.CancelFlag;
import app.util.Cursor2;
import app.util.Flag;

public class Fairway
{

    private final Vec3 origin;
    private final double width;
    private final int code;
    /**
     * Chain this fairway belongs to, null until setTrack; while null, getDistanceAlongTrack
     * returns -1 and both descriptions leave out the km marker.
     */
    private StructureChain track;
    /**
     * Position of this fairway within track; getDistanceAlongTrack steps down or up from it to
     * reach neighbouring fairways.
     */
    private int trackIndex;
    private double trackOffset;
    private final UUID uuid;
    private final Junction startPoint;
    private final double length;
    private final String name;
    /**
     * Filled only by buildPoints; the 'angle' value of each point is a distance along the fairway,
     * and these must ascend for interpolatePoint's scan.
     */
    private ArrayList<Placement> points;
    /**
     * Kept in ascending distance order; every lookup scans from the front and takes the first
     * segment whose closed range holds the distance, so a shared boundary resolves to the earlier
     * segment.
     */
    private ArrayList<FairwaySegment> segments;
    /**
     * Must ascend by distance: searchNode bisects it and the code searches walk it in index order.
     */
    private ArrayList<DistanceNode> nodes;
    private final Junction endPoint;
    private final RegionMasks.Region2 style;

    public Fairway(UUID uuid, int code, Junction startPoint, Junction endPoint, Vec3 origin, double width, double length, String name, RegionMasks.Region2 style)
    {
        this.origin = new Vec3(origin);
        this.width = width;
        this.code = code;
        track = null;
        trackIndex = 0;
        trackOffset = 0.0;
        this.uuid = uuid;
        this.startPoint = startPoint;
        this.length = length;
        this.name = name;
        points = new ArrayList<>();
        segments = new ArrayList<>();
        nodes = new ArrayList<>();
        this.endPoint = endPoint;
        this.style = style;
    }

    /**
     * Passes 0 for the two values between position and the offsets; buildPoints later sets each
     * point's minimum and maximum directly.
     */
    private void addPoint(double angle, Vec3 location, LatLng position, float offsetLeft, float offsetTop, float offsetRight, float offsetBottom)
    {
        Placement p = new Placement(angle, location, position, 0, 0, offsetLeft, offsetTop, offsetRight, offsetBottom);
        points.add(p);
    }

    private float computeAngle(Placement point1, Placement point2)
    {
        // Bearing from point1 to point2, taken between their rectangles and narrowed to float;
        // buildPoints stores it as point1's minimum.
        return (float) (GeodeticCalibration.angleBetween(point1.getRectangle(), point2.getRectangle()));
    }

    /**
     * Bisects nodes, which must ascend by distance, narrowing the two cursors until they are
     * adjacent: node1 ends on the last node whose distance is below the target (or stays where it
     * began) and node2 on the next one. Example with distances 0, 100, 200, 300 and target 150:
     * the midpoint 1 moves node1 to 1, the midpoint 2 moves node2 to 2, then 2 − 1 is not greater
     * than 1 and the recursion stops. Recursion depth grows with the logarithm of the node count.
     */
    private void searchNode(Cursor2 node1, Cursor2 node2, double distance)
    {

        if (node2.getIndex() - 1 > node1.getIndex())
        {
            int node = (node1.getIndex() + node2.getIndex()) / 2;
            if (nodes.get(node).distance < distance)
            {
                node1.setIndex(node);
                searchNode(node1, node2, distance);
            }
            else
            {
                node2.setIndex(node);
                searchNode(node1, node2, distance);
            }
        }
    }

    /**
     * Inserts evenly spaced points strictly between point1 and point2, whose own points
     * buildPoints adds; the 'angle' arguments are distances. A span from 1200 to 2500 gives
     * arcCount ceil(1300/500) = 3, so points at fractions 1/3 and 2/3, near 1633.3 and 2066.7. A
     * span of 500 or less gives arcCount 1 and no points. Each blended location is converted to
     * geodetic and back so the stored Cartesian value agrees with the stored position.
     */
    private void addArcPoints(Vec3 point1, double angle1, Vec3 point2, LatLng position, double angle2, float offsetLeft, float offsetRight)
    {

        // Intermediate points at most 500 apart between the two points
        int arcCount = (int) Math.ceil((angle2 - angle1) / 500.0);
        Vec3 locationa = new Vec3();
        LatLng positiona = new LatLng();
        for (int i = 1; i < arcCount; i++)
        {
            double fraction = (double) i / arcCount;
            double anglea = GeometryUtils.lerp(angle1, angle2, fraction);
            GeometryUtils.lerp3D(locationa, point1, point2, fraction);
            GeodeticCalibration.cartesianToGeodetic(locationa, positiona);
            GeodeticCalibration.toCartesianInto(positiona, locationa);
            // With buildPoints passing speed limit as offsetLeft and current speed as offsetRight,
            // the left and top slots get the current speed and the right and bottom slots the
            // speed limit, the same layout used for the segment's break point.
            addPoint(anglea, locationa, positiona, offsetRight, offsetRight, offsetLeft, offsetLeft);
        }
    }

    /**
     * Walks forward from node itself, inclusive, to the first node with a code above -1 and
     * returns that code, adding to aggregate the distance from node to where the walk stopped. If
     * no node has a code the walk ends on the last node, the full remaining stretch is still added
     * and -1 returned, which lets getDistanceAlongTrack carry the sum into the next fairway. An
     * index outside the list returns -1 and adds nothing.
     */
    private int findNextCode(int node, Accumulator aggregate)
    {

        if (node < 0 || node >= nodes.size())
        {
            return -1;
        }
        int searchLoop = node;
        int codea = -1;
        do
        {
            codea = nodes.get(searchLoop).code;
            searchLoop++;
        }
        while (searchLoop < nodes.size() && codea <= -1);
        aggregate.add(nodes.get(searchLoop - 1).distance - nodes.get(node).distance);
        return codea;
    }

    /**
     * Backward counterpart of findNextCode, except node itself is skipped and the walk starts one
     * before it. Example with distances 0 (code 3000), 400 and 900 (no codes) and node 2: index 1
     * has -1, index 0 has 3000, so 900 − 0 = 900 is added and 3000 returned. With no code found
     * the loop leaves searchLoop at -1, so the distance back to node 0 is added and -1 returned.
     */
    private int findPreviousCode(int node, Accumulator aggregate)
    {

        if (node < 0 || node >= nodes.size())
        {
            return -1;
        }
        int searchLoop = node - 1;
        int codea = -1;
        while (searchLoop >= 0)
        {
            codea = nodes.get(searchLoop).code;
            searchLoop--;
            if (codea > -1)
            {
                break;
            }
        }
        aggregate.add(nodes.get(node).distance - nodes.get(searchLoop + 1).distance);
        return codea;
    }

    public FairwaySegment getSegment(int index)
    {
        return segments.get(index);
    }

    public int getSegmentCount()
    {
        return segments.size();
    }

    public DistanceNode getNode(int index)
    {
        return nodes.get(index);
    }

    public int getNodeCount()
    {
        return nodes.size();
    }

    /**
     * Uses the first segment covering distance and its first SHIPPINGCLASS feature, whose class
     * byte goes into the cursor's index. Returns false, leaving the cursor untouched, when no
     * segment covers the distance or it has no such feature.
     */
    public boolean getShippingClass(double distance, Cursor2 shippingClass)
    {
        FairwaySegment segment = null;
        int segments = this.segments.size();

        // Find the segment that matches the specified distance

        for (int i = 0; i < segments; i++)
        {
            if (distance >= this.segments.get(i).getStart() && distance <= this.segments.get(i).getEnd())
            {
                segment = this.segments.get(i);
                break;
            }
        }

        if (segment == null)
        {
            return false;
        }

        for (int i = 0; i < segment.getFeatureCount(); i++)
        {
            if (segment.getFeature(i).getType() == NavigationFeature.FeatureType.SHIPPINGCLASS)
            {
                ShippingClassFeature shippingSegment = (ShippingClassFeature) segment.getFeature(i);
                shippingClass.setIndex(shippingSegment.getShippingClass());
                return true;
            }
        }
        return false;
    }

    public Junction getEndPoint()
    {
        return endPoint;
    }

    /**
     * Takes the first VHFREPORT feature of the covering segment whose direction fits: BOTH always,
     * POSITIVE only when reversed is true, NEGATIVE only when it is false. A report that does not
     * fit is skipped, so a later one in the same segment can still match.
     */
    public boolean getVhfReport(double distance, boolean reversed, Cursor2 channel, Flag directions)
    {

        FairwaySegment segment = null;
        int segments = this.segments.size();

        // Find the segment that matches the specified distance

        for (int i = 0; i < segments; i++)
        {
            if (distance >= this.segments.get(i).getStart() && distance <= this.segments.get(i).getEnd())
            {
                segment = this.segments.get(i);
                break;
            }
        }

        if (segment == null)
        {
            return false;
        }

        for (int i = 0; i < segment.getFeatureCount(); i++)
        {

            if (segment.getFeature(i).getType() == NavigationFeature.FeatureType.VHFREPORT)
            {
                VhfReport report = (VhfReport) segment.getFeature(i);
                VhfReport.VhfDirection direction = report.getDirection();
                if (direction == VhfReport.VhfDirection.BOTH || (direction == VhfReport.VhfDirection.POSITIVE && reversed) ||
                    (direction == VhfReport.VhfDirection.NEGATIVE && !reversed))
                {
                    channel.setIndex(report.getChannel());
                    directions.setValue(report.getText());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same covering-segment lookup; the first VHFSECTOR feature supplies channel and sector name
     * whatever the direction of travel.
     */
    public boolean getVhfSector(double distance, Cursor2 channel, Flag sectorName)
    {

        FairwaySegment segment = null;
        int segments = this.segments.size();

        // Find the segment that matches the specified distance

        for (int i = 0; i < segments; i++)
        {
            if (distance >= this.segments.get(i).getStart() && distance <= this.segments.get(i).getEnd())
            {
                segment = this.segments.get(i);
                break;
            }
        }

        if (segment == null)
        {
            return false;
        }

        for (int i = 0; i < segment.getFeatureCount(); i++)
        {
            if (segment.getFeature(i).getType() == NavigationFeature.FeatureType.VHFSECTOR)
            {
                VhfSector sector = (VhfSector) segment.getFeature(i);
                channel.setIndex(sector.getChannel());
                sectorName.setValue(sector.getSectorName());
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the speed limit of the first segment whose closed range holds distance, or 1.0E37f
     * when none does; describeAt treats that value, like zero or below, as no limit.
     */
    public float getSpeedAt(double distance)
    {

        int segments = this.segments.size();
        for (int i = 0; i < segments; i++)
        {

            FairwaySegment segment = this.segments.get(i);
            if (distance >= segment.getStart() && distance <= segment.getEnd())
            {
                return segment.speedLimit;
            }
        }
        return 1.0E37f;
    }

    public RegionMasks.Region2 getStyle()
    {
        return style;
    }

    /**
     * Links this fairway into track at trackIndex; getDistanceAlongTrack reads track.getItem at
     * indices below and above trackIndex as the neighbouring fairways.
     */
    public void setTrack(StructureChain track, int trackIndex, double trackOffset)
    {
        this.track = track;
        this.trackIndex = trackIndex;
        this.trackOffset = trackOffset;
    }

    /**
     * Segments must be added in ascending distance order and before buildPoints, which walks them
     * in list order.
     */
    FairwaySegment addSegment(double start, double end, float speed)
    {
        FairwaySegment segment = new FairwaySegment(this, start, end, speed);
        segments.add(segment);
        return segment;
    }

    /**
     * Nodes must be added in ascending distance order; the DistanceNode constructor copies coord
     * into a new Vec3, so the caller may reuse it.
     */
    DistanceNode addNode(Vec3 coord, double distance, int code)
    {
        DistanceNode node = new DistanceNode(this, coord, distance, code);
        nodes.add(node);
        return node;
    }

    /**
     * Writes into position the straight-line blend of the two nodes bracketing distance. Example:
     * nodes at 100 and 300 with distance 250 give fraction 0.75. It needs at least two nodes with
     * distinct distances; a distance outside the node range yields a fraction outside 0..1.
     */
    public void interpolatePosition(Vec3 position, double distance)
    {
        Cursor2 node1 = new Cursor2(0);
        Cursor2 node2 = new Cursor2(nodes.size() - 1);
        searchNode(node1, node2, distance);
        double fraction = (distance - nodes.get(node1.getIndex()).distance) / (nodes.get(node2.getIndex()).distance - nodes.get(node1.getIndex()).distance);
        GeometryUtils.lerp3D(position, nodes.get(node1.getIndex()).getPosition(), nodes.get(node2.getIndex()).getPosition(), fraction);
    }

    /**
     * Scans points from the start for the first pair whose second angle is not below angle,
     * records the first index in stageIndex and blends the two locations. The angle must not
     * exceed the last point's, or the scan runs past the list; one below the first point's gives a
     * negative fraction against the first pair. The blend goes through geodetic coordinates with
     * height and back, and the new Placement takes v2's maximum and v1's minimum, with its four
     * offsets alternating between the two points.
     */
    public Placement interpolatePoint(Cursor2 stageIndex, double angle)
    {
        int i = 0;
        while (points.get(i + 1).getAngle() < angle)
        {
            i++;
        }
        Placement v1 = points.get(i);
        Placement v2 = points.get(i + 1);
        stageIndex.setIndex(i);
        double fraction = (angle - v1.getAngle()) / (v2.getAngle() - v1.getAngle());
        Vec3 position = new Vec3();
        GeometryUtils.lerp3D(position, v1.getLocation(), v2.getLocation(), fraction);
        LatLonHeight geodetic = new LatLonHeight(GeodeticCalibration.cartesianToGeodetic(position, null));
        GeodeticCalibration.toCartesianWithHeight(geodetic, position);
        return new Placement(angle, position, geodetic.getLatLng(), v2.getMaximum(), v1.getMinimum(), v2.getOffsetBottom(), v1.getOffsetRight(), v2.getOffsetTop(), v1.getOffsetLeft());
    }

    /**
     * Builds the Placement list; nodes and segments must already be loaded in ascending distance
     * order, with at least two nodes and any CURRENT features already added to segments, since
     * currentSpeed is read here. Each segment's range is walked from node to node, splitting at
     * the segment end when the next node lies beyond it, and addArcPoints fills long stretches.
     * The final segment must not end beyond the last node's distance, or advancing node2 reads
     * past the node list.
     */
    void buildPoints()
    {

        DistanceNode node1 = nodes.get(0);
        DistanceNode node2 = nodes.get(1);
        Vec3 locationa = node1.getPosition();
        LatLng positiona = GeodeticCalibration.cartesianToGeodetic(locationa, null);
        double anglea = node1.distance;
        // The first point is stored with angle 0 while anglea keeps node1's distance, which the
        // first interpolation fraction uses.
        addPoint(0, locationa, positiona, 0.0f, 0.0f, 0.0f, 0.0f);
        // Visit all segments
        int segments = this.segments.size();
        int activeNode = 0;

        for (int i = 0; i < segments; i++)
        {
            FairwaySegment segment = this.segments.get(i);
            // endIndex receives the index of the last point before this segment's points, and
            // startIndex below receives the index of its final point; a segment with an empty
            // range gets the same index in both.
            segment.endIndex = points.size() - 1;
            if (segment.getEnd() > segment.getStart())
            {
                // The rest of the code asumes that segments are valid (have some distance)
                // Keep creating points until the node2 distance is after the segment end distance
                boolean lastpoint = false;

                do
                {

                    // The previous point, shared with this segment's start, has its left and right
                    // offsets overwritten with this segment's speed limit and current speed.
                    points.get(points.size() - 1).offsetLeft = segment.speedLimit;
                    points.get(points.size() - 1).offsetRight = segment.currentSpeed;

                    Vec3 locationb;
                    LatLng positionb = new LatLng();
                    double angleb;
                    // Create the segment HiRes between node1 and node2

                    if (node2.distance <= segment.getEnd())
                    {
                        // No interpolation needed.

                        locationb = node2.getPosition();
                        GeodeticCalibration.cartesianToGeodetic(locationb, positionb);
                        angleb = node2.distance;

                        // A node2 that lands exactly on the segment end is not passed, so the next
                        // segment starts with the same node2.
                        if (angleb < segment.getEnd())
                        {
                            activeNode++;
                            // This advance is why the last node must reach the end of the final
                            // segment.
                            node2 = nodes.get(activeNode + 1);
                        }
                        else
                        {
                            lastpoint = true;
                        }
                    }
                    else
                    {
                        // Interpolation needed. We will arrive at the end of the segment, and start the next sectoin after segment.end

                        double fraction = (segment.getEnd() - anglea) / (node2.distance - anglea);
                        // Example: anglea 1000, segment end 1200 and node2 at 1800 give fraction
                        // 200/800 = 0.25 along the chord from locationa to node2.
                        locationb = new Vec3();
                        GeometryUtils.lerp3D(locationb, locationa, node2.getPosition(), fraction);
                        GeodeticCalibration.cartesianToGeodetic(locationb, positionb);
                        GeodeticCalibration.toCartesianInto(positionb, locationb);
                        angleb = segment.getEnd();
                        lastpoint = true;
                    }
                    // Fill-in points are added before the break point so the list stays in
                    // ascending distance.
                    addArcPoints(locationa, anglea, locationb, positionb, angleb, segment.speedLimit, segment.currentSpeed);
                    // Puts the current speed in the left slot and the speed limit in the right;
                    // the next pass, or the next segment, overwrites these on this same point with
                    // speed limit and current speed.
                    addPoint(angleb, locationb, positionb, segment.currentSpeed, 0.0f, segment.speedLimit, 0.0f);
                    // The break point becomes the start of the next chord, so an interpolated
                    // segment end is also where the following segment begins.
                    locationa = locationb;
                    anglea = angleb;
                }
                while (!lastpoint);
            }
            segment.startIndex = points.size() - 1;
        }

        // Now compute the angles

        Placement v1 = points.get(0);
        int numpoints = points.size();

        // Each point's minimum is the bearing to its successor and the successor's maximum is that
        // bearing plus π, wrapped.
        for (int i = 1; i < numpoints; i++)
        {
            Placement v2 = points.get(i);

            v1.minimum = computeAngle(v1, v2);
            v2.maximum = GeometryUtils.wrapAngleFloat(v1.minimum + (float) Math.PI);
            v1 = v2;
        }

        int index2 = points.size() - 1;

        // The end points have only one neighbour, so the missing bearing is the reverse of the one
        // they have and the missing offsets are copied from the other side.
        points.get(0).maximum = GeometryUtils.wrapAngleFloat(points.get(0).minimum + (float) Math.PI);
        points.get(index2).minimum = GeometryUtils.wrapAngleFloat(points.get(index2).maximum + (float) Math.PI);
        points.get(0).offsetTop = points.get(0).offsetLeft;
        points.get(index2).offsetLeft = points.get(index2).offsetTop;
        points.get(0).offsetBottom = points.get(0).offsetRight;
        points.get(index2).offsetRight = points.get(index2).offsetBottom;
    }

    public Vec3 getOrigin()
    {
        return origin;
    }

    public double getWidth()
    {
        return width;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * Gives a marker value for distance: the code of the nearest coded node plus the distance to
     * it, searching backwards when the track is fixed and forwards otherwise, and continuing into
     * earlier or later fairways of the track. Example, fixed: nodes at 0 (code 5000), 400 and 900
     * without codes; distance 600 lies between 400 and 900, so 200 is added, findPreviousCode adds
     * 400 and finds 5000, giving 5600. Returns -1 without a track, when distance is not in [first
     * node, last node), or when no code is found.
     */
    public double getDistanceAlongTrack(double distance)
    {
        if (track == null)
        {
            return -1;
        }
        Accumulator aggregate = new Accumulator();
        aggregate.setValue(0);
        boolean foundLink = false;
        int linkNode = 0;
        int nodes = this.nodes.size();
        for (int i = 0; i < nodes - 1; i++)
        {
            if (distance >= this.nodes.get(i).getDistance() && distance < this.nodes.get(i + 1).getDistance())
            {
                // We have found the appropriate segment
                foundLink = true;
                linkNode = i;
                break;
            }
        }
        int linkCode = -1;
        if (foundLink)
        {
            if (track.isFixed())
            {
                // In fixed mode we look backward for intersections and track numbers
                aggregate.add(distance - this.nodes.get(linkNode).getDistance());
                linkCode = this.nodes.get(linkNode).getCode();
                if (linkCode == -1)
                {
                    linkCode = findPreviousCode(linkNode, aggregate);
                    if (linkCode == -1)
                    {
                        // Search connected, previous fairways
                        for (int i = trackIndex - 1; i >= 0; i--)
                        {
                            // findPreviousCode skips the index it is given, so the earlier
                            // fairway's last node is not read for a code, but the stretch from it
                            // back to the found node is added.
                            linkCode = track.getItem(i).findPreviousCode(track.getItem(i).getNodeCount() - 1, aggregate);
                            if (linkCode > -1)
                            {
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                // In non-fixed mode we look forward for intersections and track numbers
                aggregate.add(this.nodes.get(linkNode + 1).getDistance() - distance);
                linkCode = this.nodes.get(linkNode + 1).getCode();
                if (linkCode == -1)
                {
                    linkCode = findNextCode(linkNode + 1, aggregate);
                    if (linkCode == -1)
                    {
                        // Search connected, next fairways
                        for (int i = trackIndex + 1; i < track.getItemCount(); i++)
                        {
                            // Each later fairway is searched from its first node; when none has a
                            // code its whole stretch is added before moving on.
                            linkCode = track.getItem(i).findNextCode(0, aggregate);
                            if (linkCode > -1)
                            {
                                break;
                            }
                        }
                    }
                }

            }
        }
        if (linkCode > -1 && foundLink)
        {
            return linkCode + aggregate.getValue();
        }
        else
        {
            return -1;
        }
    }

    public StructureChain getTrack()
    {
        return track;
    }

    public UUID getUuid()
    {
        return uuid;
    }

    public Junction getStartPoint()
    {
        return startPoint;
    }

    /**
     * Builds a label: the trimmed name, a km marker when getDistanceAlongTrack gives one, and a
     * second line with draft, speed limit and VHF channel when any exist. isStageRelevant starts
     * true and becomes false when the vessel in status exceeds any size restriction, or, while
     * still true, when the shipping class lacks the bit for the vessel's kind.
     */
    public String describeAt(double distance, DisplaySettings status, UnitConverter.Unit distanceUnit, UnitConverter.Unit speedUnit, CancelFlag isStageRelevant)
    {
        isStageRelevant.setValue(true);
        String info = name.trim();
        double offset = -1;
        if (track != null)
        {
            offset = getDistanceAlongTrack(distance);
        }
        if (offset >= 0)
        {
            double km = UnitConverter.convert(offset, UnitConverter.Unit.M, UnitConverter.Unit.KM);
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            // The marker is truncated, not rounded, to one decimal with the default locale's
            // separator: 12345 m is 12.345 km, giving km 12 and 3 joined by that separator.
            info = info + " (km " + String.valueOf((int) Math.floor(km)) + symbols.getDecimalSeparator() + String.valueOf((int) ((km % 1.0) * 10)) + ")";
        }
        Bearing draft = new Bearing();
        Bearing length = new Bearing();
        Bearing width = new Bearing();
        Bearing height = new Bearing();
        String draftString = "";
        if (getVesselSize(distance, draft, length, width, height))
        {
            // Any one dimension above its limit is enough; the values are compared as stored,
            // without unit conversion.
            if (status.getDraft() > draft.getValue() || status.getLength() > length.getValue() ||
                status.getWidth() > width.getValue() || status.getHeight() > height.getValue())
            {
                isStageRelevant.setValue(false);
            }
            // 1.0E37f is treated as unset, so it and non-positive drafts are not shown; the draft
            // is converted from metres to distanceUnit with one decimal.
            if (draft.getValue() > 0 && draft.getValue() != 1.0E37f)
            {
                draftString = "D" + String.format("%.1f", UnitConverter.convertFloat(draft.getValue(), UnitConverter.Unit.M, distanceUnit)) + UnitConverter.symbolOf(distanceUnit);
            }
        }
        // The shipping class is consulted only while the stage is still relevant, so it cannot
        // undo a size failure.
        if (isStageRelevant.getValue())
        {
            Cursor2 shippingClass = new Cursor2();
            if (getShippingClass(distance, shippingClass))
            {
                if (status.isCommercial())
                {
                    // Bit 0x02 allows commercial craft and bit 0x01 other craft.
                    isStageRelevant.setValue((shippingClass.getIndex() & 0x02) == 0x02);
                }
                else
                {
                    isStageRelevant.setValue((shippingClass.getIndex() & 0x01) == 0x01);
                }
            }
        }

        // Is there a speed limit?
        float speed = getSpeedAt(distance);
        // Speed limits are held in metres per second; 1.0E37f comes from getSpeedAt when no
        // segment covers distance.
        if (speed > 0 && speed != 1.0E37f)
        {
            if (draftString.length() > 0)
            {
                draftString = draftString + " ";
            }
            draftString = draftString + "V" + String.format("%.1f", UnitConverter.convertFloat(speed, UnitConverter.Unit.MPS, speedUnit)) + " " + UnitConverter.symbolOf(speedUnit);
        }

        Cursor2 vhfChannel = new Cursor2();
        Flag sectorName = new Flag();
        // Appends the VHF sector channel, separated by a space from any earlier part.
        if (this.getVhfSector(distance, vhfChannel, sectorName))
        {
            if (draftString.length() > 0)
            {
                draftString = draftString + " ";
            }
            draftString = draftString + "VHF" + vhfChannel.getIndex();
        }

        if (draftString.length() > 0)
        {
            info = info + "\n" + draftString;
        }
        return info;
    }

    /**
     * Short label: the name with the same km marker as describeAt, plus the VHF sector channel on
     * a second line when wannaVhf is set and a sector covers distance.
     */
    public String describeShort(double distance, boolean wannaVhf)
    {
        String info = name.trim();
        double offset = -1;
        if (track != null)
        {
            offset = getDistanceAlongTrack(distance);
        }
        if (offset >= 0)
        {
            double km = UnitConverter.convert(offset, UnitConverter.Unit.M, UnitConverter.Unit.KM);
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            info = info + " (km " + String.valueOf((int) Math.floor(km)) + symbols.getDecimalSeparator() + String.valueOf((int) ((km % 1.0) * 10)) + ")";
        }

        if (wannaVhf)
        {
            Cursor2 vhfChannel = new Cursor2();
            Flag sectorName = new Flag();
            String draftString = "";
            if (this.getVhfSector(distance, vhfChannel, sectorName))
            {
                draftString = "VHF" + vhfChannel.getIndex();
            }
            if (draftString.length() > 0)
            {
                info = info + "\n" + draftString;
            }
        }
        return info;
    }

    @Override
    public String toString()
    {
        return this.name;
    }

    public double getLength()
    {
        return length;
    }

    /**
     * Copies the first VESSELSIZE feature of the first covering segment into the four holders;
     * returns false and leaves them untouched when there is none.
     */
    public boolean getVesselSize(double distance, Bearing draft, Bearing length, Bearing width, Bearing height)
    {
        FairwaySegment segment = null;
        int segments = this.segments.size();

        // Find the segment that matches the specified distance

        for (int i = 0; i < segments; i++)
        {
            if (distance >= this.segments.get(i).getStart() && distance <= this.segments.get(i).getEnd())
            {
                segment = this.segments.get(i);
                break;
            }
        }

        if (segment == null)
        {
            return false;
        }

        for (int i = 0; i < segment.getFeatureCount(); i++)
        {
            if (segment.getFeature(i).getType() == NavigationFeature.FeatureType.VESSELSIZE)
            {
                VesselSizeRestriction report = (VesselSizeRestriction) segment.getFeature(i);
                draft.setValue(report.getDraft());
                length.setValue(report.getLength());
                width.setValue(report.getWidth());
                height.setValue(report.getHeight());
                return true;
            }
        }
        return false;
    }

    public String getName()
    {
        return name;
    }

    public Placement getPoint(int index)
    {
        return points.get(index);
    }

    public int getPointCount()
    {
        return points.size();
    }

    /**
     * Returns the direction of the node pair holding distance as a unit vector in the coordinates
     * given by calibration.cartesianToPixel. The zero vector comes back when distance lies outside
     * [first node, last node) or the two projections are within 1e-9 of each other, which also
     * avoids dividing by a near-zero length.
     */
    public FloatPoint getDirection(double distance, GeodeticCalibration calibration)
    {
        FloatPoint result = FloatPoint.zero();
        boolean foundLink = false;
        int linkNode = 0;

        for (linkNode = 0; linkNode < nodes.size() - 1; linkNode++)
        {
            if (distance >= nodes.get(linkNode).getDistance() && distance < nodes.get(linkNode + 1).getDistance())
            {
                foundLink = true;
                break;
            }
        }

        if (foundLink)
        {
            Vec2 location1 = calibration.cartesianToPixel(nodes.get(linkNode).getPosition());
            Vec2 location2 = calibration.cartesianToPixel(nodes.get(linkNode + 1).getPosition());
            location2.subtract(location1);
            double length = GeometryUtils.vectorLength(location2);
            if (length >= 1.0E-9)
            {
                result.x = (float) (location2.x / length);
                result.y = (float) (location2.y / length);
            }
        }
        return result;
    }
}
