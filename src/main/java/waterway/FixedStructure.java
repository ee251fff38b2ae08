/*
 * A managed area of kind FIXEDSTRUCTURE that adds a structure type and an ordered list of parts.
 * The constructor forwards its shared data to ManagedArea and starts with no parts. addPart builds
 * a Part, appends it and returns it, so getPart indexes follow the order of addPart calls. The
 * type affects only describeLabel, which blanks the label for POWERLINE.
 */
package waterway;

import app.core.Vec3;
import java.util.ArrayList;
import java.util.UUID;
import app.routing.DisplaySettings;
import app.util.CancelFlag;

public class FixedStructure extends ManagedArea {

    public enum StructureType {
        UNDEFINED, AQUEDUCT, TUNNEL, SIPHON, CABLE, PIPELINE, CONVEYERBELT, FORMERSTRUCTURE,
        POWERLINE, GANTRY
    }

    public int getPartCount() {
        return parts.size();
    }

    public StructureType getType() {
        return type;
    }

    public FixedStructure(WaterwayNetwork network, UUID uuid, int index, String name, String description, Vec3 location, Fairway chain, double offset, boolean enabled,
                          AreaInfo geometry, String shortName, String chartNumber, int objNavRoadType, String authority, String developer, String contractor, String editionInfo,
                          StructureType structType) {
        // The kind is fixed here rather than passed in, and the literal false fills the superclass
        // argument between contractor and editionInfo.
        super(network, uuid, index, StructureInfo.StructureKind.FIXEDSTRUCTURE, name, description, location, chain, offset, enabled, geometry,
                shortName, chartNumber, objNavRoadType, authority, developer, contractor, false, editionInfo);
        type = structType;
        parts = new ArrayList<>();
    }

    // Power lines get no label.
    @Override
    public String describeLabel(float rotation, DisplaySettings displaySettings, CancelFlag relevant) {
        String result =  super.describeLabel(rotation, displaySettings, relevant);
        // The superclass label is computed for every type, and only POWERLINE swaps it for the
        // empty string.
        return type == StructureType.POWERLINE ? "" : result;
    }

    public Part addPart(WaterLevel wl1, int position, String label, WaterLevel wl2, float waterWidth) {
        Part result = new Part(wl1, position, label, wl2, waterWidth);
        parts.add(result);
        return result;
    }

    /**
     * n counts from 0 in addPart order, and values outside 0 to getPartCount() - 1 throw
     * IndexOutOfBoundsException.
     */
    public Part getPart(int n) {
        return parts.get(n);
    }


    /**
     * An inner, non-static class, so each Part keeps a reference to the FixedStructure that
     * created it; its values cannot change after construction.
     */
    public class Part {
        private final WaterLevel wl1;
        private final int position;
        private final String label;
        private final WaterLevel wl2;
        private final float waterWidth;

        public Part(WaterLevel wl1, int position, String label, WaterLevel wl2, float waterWidth) {
            this.wl1 = wl1;
            this.position = position;
            this.label = label;
            this.wl2 = wl2;
            this.waterWidth = waterWidth;
        }

        public WaterLevel getStartLevel() {
            return wl1;
        }

        public int getPosition() {
            return position;
        }

        public String getLabel() {
            return label;
        }

        public WaterLevel getEndLevel() {
            return wl2;
        }

        public float getWidth() {
            return waterWidth;
        }
    }

    private final StructureType type;
    private final ArrayList<Part> parts;
}
