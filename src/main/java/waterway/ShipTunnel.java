/*
 * An opening-schedule structure of kind SHIPTUNNEL that also keeps an ordered list of segments.
 * The constructor forwards all shared and schedule data to OpeningSchedule with the kind fixed,
 * and starts with no segments. addSegment builds each Segment, appends it in call order and
 * returns it to the caller.
 */
package waterway;

import app.core.Vec3;
import java.util.ArrayList;
import java.util.UUID;

public class ShipTunnel extends OpeningSchedule {

    private final ArrayList<Segment> segments;

    class Segment {
        /**
         * Parameters are stored under other names: wlInner becomes startLevel, wlSill endLevel, p
         * offset, q index, navCode label and pitchAngleRadians height.
         */
        Segment(WaterLevel wlInner, WaterLevel wlSill, float p, int q, String navCode, float pitchAngleRadians) {
            this.startLevel = wlInner;
            this.endLevel = wlSill;
            this.offset = p;
            this.index = q;
            this.label = navCode;
            this.height = pitchAngleRadians;
        }

        WaterLevel startLevel;
        WaterLevel endLevel;
        float offset;
        int index;
        String label;
        float height;
    }

    /**
     * Package-private, so only code in package waterway can construct a ship tunnel directly.
     */
    ShipTunnel(WaterwayNetwork network, UUID id, int index, String name, String description, Vec3 structRef, Fairway chain, double distance, boolean validated,
               AreaInfo geomRef, String chartNumber, String workNumber, int objNavRoadType, String authority, String developer, String contractor, String editionInfo,
               String shortName, TimeMatch.OperationType accessibilityStatus, ArrayList<DailySchedule> dailySchedules, ArrayList<OperationPeriod> operationPeriods) {
        super(network, id, index, StructureInfo.StructureKind.SHIPTUNNEL, name, description, structRef, chain, distance, validated, geomRef, chartNumber, workNumber,
                objNavRoadType, authority, developer, contractor, editionInfo, shortName, accessibilityStatus, dailySchedules, operationPeriods);
        segments = new ArrayList<>();
    }

    Segment addSegment(WaterLevel inner, WaterLevel sill, float offset,
                           int index, String label, float pitchAngleRadians) {
        Segment result = new Segment(inner, sill, offset, index, label, pitchAngleRadians);
        segments.add(result);
        return result;
    }

}
