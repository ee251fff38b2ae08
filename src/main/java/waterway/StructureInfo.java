/*
 * Holds the data shared by every waterway structure: kind, index, identity, name, description,
 * position, the fairway it lies on and a length. All fields are final and set once in the
 * constructor. location is stored as a new Vec3 built from the argument rather than as the
 * caller's object.
 */
package waterway;

import app.core.Vec3;
import java.util.UUID;

public class StructureInfo {

    /**
     * Package-private, so subclasses and other classes in waterway read these fields directly;
     * index, name and network have no getter in this class.
     */
    final int index;
    final StructureKind structureKind;
    final boolean enabled;
    final UUID uuid;
    final String name;
    final String description;
    final WaterwayNetwork network;
    final Vec3 location;
    final Fairway chain;
    final double length;

    public UUID getUuid() {
        return uuid;
    }

    public StructureKind getStructureKind() {
        return structureKind;
    }

    public String getDescription() {
        return description;
    }

    public Vec3 getLocation() {
        return location;
    }

    public Fairway getChain() {
        return chain;
    }

    public double getLength() {
        return length;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public enum StructureKind {BARRIER, BRIDGE, FIXEDSTRUCTURE, LOCK, NONPHYSBARRIER, SHIPTUNNEL, BOATLIFT};

    public StructureInfo(WaterwayNetwork network, UUID uuid, int index, StructureKind structureKind, String name, String description, Vec3 location, Fairway chain, double length, boolean enabled) {
        this.structureKind = structureKind;
        this.index = index;
        this.enabled = enabled;
        this.uuid = uuid;
        this.name = name;
        this.description = description;
        this.network = network;
        this.location = new Vec3(location);
        this.chain = chain;
        this.length = length;
    }
}
