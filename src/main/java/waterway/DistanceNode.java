package waterway;

import app.core.Vec3;

/**
 * A node represents a specific point along a fairway at a given distance.
 * A code of -1 means that the node carries no code.
 *
 */
public class DistanceNode
{

    final double distance;
    final int code;
    final Vec3 position;

    final Fairway fairway;

    public DistanceNode(Fairway fairway, Vec3 position, double distance, int code)
    {
        this.distance = distance;
        this.code = code;
        this.position = new Vec3(position.x, position.y, position.z);
        this.fairway = fairway;
    }

    public final double getDistance()
    {
        return this.distance;
    }

    public final int getCode()
    {
        return this.code;
    }

    public final Vec3 getPosition()
    {
        return position;
    }

}
