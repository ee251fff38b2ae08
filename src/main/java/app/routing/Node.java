package app.routing;

import java.util.ArrayList;

import app.core.GeometryUtils;
import app.core.Vec3;
import waterway.Fairway;

/**
 * A stretch of a planned path: between two junctions off the network, or along one fairway. It
 * holds the path nodes planned on it, in travel order.
 */
public class Node {
    Junction from;
    Junction to;
    /** Geodesic length between the junctions; set by the leg planner. */
    double length;
    /** True once the leg takes this stretch. */
    boolean added;
    /** True once the network search takes this stretch into its route. */
    boolean done;
    final Fairway fairway;
    final ArrayList<PathNode> paths = new ArrayList<>();

    /** A stretch off the network; it becomes the outgoing stretch of from and the incoming one of to. */
    Node(Junction from, Junction to) {
        this.from = from;
        this.to = to;
        this.fairway = null;
        // This replaces any stretch the junctions were linked to before.
        from.outSegment = this;
        to.inSegment = this;
    }

    /** A stretch along a fairway (null for none). */
    Node(Fairway fairway) {
        this.fairway = fairway;
    }

    public Fairway getFairway() {
        return fairway;
    }

    public int getNodeCount() {
        return paths.size();
    }

    public PathNode getNode(int index) {
        return paths.get(index);
    }

    void addNode(PathNode node) {
        paths.add(node);
    }

    /** The sphere around the path nodes, which the closest-point search uses to skip far stretches. */
    public Sphere getBounds() {
        return new Sphere();
    }

    /** A bounding sphere of the stretch's path nodes. */
    public class Sphere {
        private final Vec3 center = new Vec3();
        private double radius;

        Sphere() {
            // An empty stretch gives a sphere at the origin with radius 0.
            int count = paths.size();
            for (PathNode node : paths) {
                // Each coordinate is divided by the count as it is added, so the center is the
                // mean of the path node positions.
                center.x += node.getPosition().x / count;
                center.y += node.getPosition().y / count;
                center.z += node.getPosition().z / count;
            }
            for (PathNode node : paths) {
                // The radius is the largest distance from the mean, so every path node lies within
                // the sphere, though the sphere need not be the smallest one.
                radius = Math.max(radius, GeometryUtils.distance3D(center, node.getPosition()));
            }
        }

        public Vec3 getCenter() {
            return center;
        }

        public double getRadius() {
            return radius;
        }

        /** The route distance reached at a path length on this stretch, between its path nodes. */
        public float costAt(double pathLength) {
            // This needs at least one path node. A path length outside every pair's range gives
            // the last node's distance.
            PathNode last = paths.get(paths.size() - 1);
            for (int i = 1; i < paths.size(); i++) {
                PathNode a = paths.get(i - 1);
                PathNode b = paths.get(i);
                // Path lengths may run down as well as up along the stretch, so the range is taken
                // either way.
                double low = Math.min(a.getPathLength(), b.getPathLength());
                double high = Math.max(a.getPathLength(), b.getPathLength());
                if (pathLength >= low && pathLength <= high) {
                    double span = b.getPathLength() - a.getPathLength();
                    // Two nodes at the same path length give the first node's distance. Example:
                    // path lengths 100 and 300 with distances 500 and 700, at 150, give param 0.25
                    // and a distance of 550.
                    double param = span == 0 ? 0 : (pathLength - a.getPathLength()) / span;
                    return (float) GeometryUtils.lerp(a.getDistanceTime().distance, b.getDistanceTime().distance, param);
                }
            }
            return (float) last.getDistanceTime().distance;
        }
    }
}
