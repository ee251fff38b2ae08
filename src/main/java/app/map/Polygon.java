/*
 * Holds a closed outline of points and answers point-in-polygon queries. addVertex appends a point
 * and marks the edge data stale. contains copies the vertices into an array, prepares the edges
 * only when they are stale, and then runs the containment test.
 */
package app.map;

import java.util.ArrayList;

import app.core.BoundingBox;
import app.core.GeodesicResult;
import app.core.GeometryUtils;
import app.core.Vec2;

public class Polygon {
   ArrayList<GeodesicResult> vertices;
   BoundingBox bounds;
   boolean boundsValid;
   boolean sorted;

   public Polygon() {
      BoundingBox box = new BoundingBox();
      this.bounds = box;
      box.minX = 0.0;
      box.minY = 0.0;
      box.maxX = 0.0;
      box.maxY = 0.0;
      this.boundsValid = true;
      this.sorted = true;
      this.vertices = new ArrayList<>();
   }

   public void addVertex(Vec2 point) {
      this.boundsValid = false;
      this.sorted = false;
      GeodesicResult geodetic = new GeodesicResult();
      geodetic.point = point;
      this.vertices.add(geodetic);
   }

   public void clear() {
      this.boundsValid = false;
      this.vertices.clear();
      // An empty vertex list needs no edge preparation, so clearing marks the edges as ready.
      this.sorted = true;
   }

   public Vec2 getVertex(int index) {
      return (this.vertices.get(index).point);
   }

   public int size() {
      return this.vertices.size();
   }

   public boolean contains(Vec2 point) {
      // The array holds references to the list's own vertex objects rather than copies.
      GeodesicResult[] pointArray = new GeodesicResult[this.vertices.size()];

      for(int i = 0; i < this.vertices.size(); ++i) {
         pointArray[i] = this.vertices.get(i);
      }

      // Edge data is prepared lazily, only after vertices have changed
      if (!this.sorted) {
         GeometryUtils.prepareDoubleEdges(pointArray, this.vertices.size());
         this.sorted = true;
      }

      return GeometryUtils.pointInDoublePolygon(point, pointArray, this.vertices.size());
   }
}
