/*
 * Builds the geographic frame of one chart image from its loader. computeProjection calibrates a
 * GeodeticCalibration from two or three pixel/geographic reference pairs. It then derives the
 * center, the four corner coordinates, the farthest corner distance and the pixel extent, all
 * cached in fields read by the getters. overlapsTile projects the chart outline into a tile's
 * pixel space to decide overlap and report scale, and isVisible tests a coordinate against the
 * loader's outline or the pixel rectangle. When calibration does not succeed, projector stays null
 * and the derived fields keep their defaults.
 */
package app.map;

import app.core.BoundingBox;
import app.core.GeodesicResult;
import app.core.GeometryUtils;
import app.core.LatLng;
import app.core.Vec2;
import app.core.Vector3;
import app.util.Accumulator;

public class MapProjection {
   private DkwMapLoader view;
   private GeodeticCalibration projector = null;
   private Vector3 centerVector = null;
   private LatLng centerCoords = null;
   private double extent = 0.0;
   private LatLng[] corners;
   private double maxCornerDistance;

   public MapProjection(DkwMapLoader view) {
      this.view = view;
      this.corners = new LatLng[4];
      this.maxCornerDistance = 0.0;
      // Everything is derived once here, so the loader's info, width and height must already be
      // set. Later changes to the loader are not picked up.
      this.computeProjection();
   }

   private void computeProjection() {
      ChartInfo info = this.view.getInfo();
      Vec2 referencePoint1 = info.getPointA();
      Vec2 referencePoint2 = info.getPointB();
      Vec2 referencePoint3 = info.getPointC();
      Vec2 referenceGeo1 = info.getPointD();
      Vec2 referenceGeo2 = info.getPointE();
      Vec2 referenceGeo3 = info.getPointF();
      int calibrationType = info.getGeometryType();
      this.projector = new GeodeticCalibration();
      // Type 2 calibrates from two reference pairs and type 3 from three. A failing three-point
      // fit, or any other type, leaves projector null and skips every derived field.
      switch (calibrationType) {
         case 2:
            this.projector.calibrateTwoPoint(referencePoint1, referencePoint2, referenceGeo1, referenceGeo2, this.view.getWidth(), this.view.getHeight(), this.view.getInfo().getProjection());
            break;
         case 3:
            try {
               this.projector.calibrateThreePoint(referencePoint1, referencePoint2, referencePoint3, referenceGeo1, referenceGeo2, referenceGeo3, this.view.getWidth(), this.view.getHeight(), this.view.getInfo().getProjection());
            } catch (Exception e) {
               this.projector = null;
               return;
            }
            break;
         default:
            this.projector = null;
            return;
      }

      // Center and corners are located in pixels by the calibration and converted to coordinates.
      // Each corner's great-circle distance from the center is then measured in meters.
      Vec2 center = this.projector.getCenter();
      this.centerCoords = this.projector.pixelToGeodetic(center);
      this.centerVector = Vector3.fromGeoPoint(this.centerCoords);
      Vec2 topLeft = this.projector.getTopLeft();
      LatLng topLeftGeo = this.projector.pixelToGeodetic(topLeft);
      double distTopLeft = GreatCircle.greatCircleDistance(this.centerCoords, topLeftGeo);
      this.corners[0] = topLeftGeo;
      Vec2 topRight = this.projector.getTopRight();
      LatLng topRightGeo = this.projector.pixelToGeodetic(topRight);
      double distTopRight = GreatCircle.greatCircleDistance(this.centerCoords, topRightGeo);
      this.corners[1] = topRightGeo;
      Vec2 bottomLeft = this.projector.getBottomLeft();
      LatLng bottomLeftGeo = this.projector.pixelToGeodetic(bottomLeft);
      double distBottomLeft = GreatCircle.greatCircleDistance(this.centerCoords, bottomLeftGeo);
      this.corners[2] = bottomLeftGeo;
      Vec2 bottomRight = this.projector.getBottomRight();
      LatLng bottomRightGeo = this.projector.pixelToGeodetic(bottomRight);
      double distBottomRight = GreatCircle.greatCircleDistance(this.centerCoords, bottomRightGeo);
      this.corners[3] = bottomRightGeo;
      // Example: corner distances of 1200, 1500, 900 and 1100 m give 1500 m.
      this.maxCornerDistance = Math.max(Math.max(distTopLeft, distTopRight), Math.max(distBottomLeft, distBottomRight));
      this.extent = this.projector.maxPixelDistance(bottomRight);
   }

   public GeodeticCalibration getProjector() {
      return this.projector;
   }

   public Vector3 getCenterVector() {
      return this.centerVector;
   }

   public LatLng getCenter() {
      return this.centerCoords;
   }

   public double getExtent() {
      return this.extent;
   }

   public LatLng getCorner(int index) {
      return this.corners[index];
   }

   public DkwMapLoader getView() {
      return this.view;
   }

   /**
    * The radius is shrunk by 5% and the level is floor(log2(1/radius)), capped at the loader's
    * last layer. Example: radius 0.1 becomes 0.095, 1/0.095 is about 10.53 and its log2 about
    * 3.40, so level 3. A scaled radius of 1 or more gives 0, and a zero radius reaches
    * Integer.MAX_VALUE before the cap, so it picks the last layer.
    */
   public int zoomFor(double radius) {
      radius *= 0.95;
      return radius < 1.0
              ? Math.min((int)Math.floor(Math.log(1.0 / radius) / Math.log(2.0)), this.view.getLayers() - 1)
              : 0;
   }

   public double getMaxCornerDistance() {
      return this.maxCornerDistance;
   }

   public boolean overlapsTile(Vector3 tileCenter, double cosHalfRadius, GeodeticCalibration tileProjector, GeodeticCalibration bounds, Accumulator accumulator) {
      // Pixel centers sit on whole numbers, so the chart's outer edges lie half a pixel beyond
      // them, at -0.5 and width - 0.5. The tile rectangle below uses the same convention.
      Vec2 topLeft = Vec2.of(-0.5, -0.5);
      Vec2 topRight = Vec2.of(this.projector.getWidth() - 0.5, -0.5);
      Vec2 bottomRight = Vec2.of(this.projector.getWidth() - 0.5, this.projector.getHeight() - 0.5);
      Vec2 bottomLeft = Vec2.of(-0.5, this.projector.getHeight() - 0.5);
      GeodesicResult[] corners = new GeodesicResult[]{
              new GeodesicResult(), new GeodesicResult(), new GeodesicResult(), new GeodesicResult()
      };
      corners[0].point = this.projector.transformTo(tileProjector, topLeft);
      corners[1].point = this.projector.transformTo(tileProjector, topRight);
      corners[2].point = this.projector.transformTo(tileProjector, bottomRight);
      corners[3].point = this.projector.transformTo(tileProjector, bottomLeft);
      // Edge data is prepared after the corner points change and before any polygon test, which is
      // why it is redone once the points are replaced for bounds.
      GeometryUtils.prepareDoubleEdges(corners, 4);
      double widthTop = GeometryUtils.distance2D(corners[0].point, corners[1].point);
      double heightRight = GeometryUtils.distance2D(corners[1].point, corners[2].point);
      double widthBottom = GeometryUtils.distance2D(corners[2].point, corners[3].point);
      double heightLeft = GeometryUtils.distance2D(corners[3].point, corners[0].point);
      // Skip maps that collapse to less than half a pixel in the target projection
      if (Math.max(widthTop, widthBottom) < 0.5 || Math.max(heightRight, heightLeft) < 0.5) {
         return false;
      } else {
         BoundingBox tileBounds = new BoundingBox();
         tileBounds.minX = -0.5;
         tileBounds.minY = -0.5;
         tileBounds.maxX = tileProjector.getWidth() - 0.5;
         tileBounds.maxY = tileProjector.getHeight() - 0.5;
         boolean intersects = GeometryUtils.boundingBoxIntersectsPolygon(tileBounds, 4, corners);
         // When a second calibration is given, the chart counts as overlapping if its outline
         // meets the tile rectangle in either one.
         if (bounds != null) {
            corners[0].point = this.projector.transformTo(bounds, topLeft);
            corners[1].point = this.projector.transformTo(bounds, topRight);
            corners[2].point = this.projector.transformTo(bounds, bottomRight);
            corners[3].point = this.projector.transformTo(bounds, bottomLeft);
            GeometryUtils.prepareDoubleEdges(corners, 4);
            intersects |= GeometryUtils.boundingBoxIntersectsPolygon(tileBounds, 4, corners);
         }

         if (!intersects) {
            return false;
         } else {
            // The scale is the largest ratio of a projected edge to the chart's matching side.
            // Example: a 1000 px wide chart whose top edge maps to 250 tile pixels, with smaller
            // ratios on the other edges, adds 0.25.
            double scaleX = widthTop / this.projector.getWidth();
            double scaleX1 = Math.max(heightRight / this.projector.getHeight(), scaleX);
            double scaleY0 = Math.max(widthBottom / this.projector.getWidth(), scaleX1);
            double scale = Math.max(heightLeft / this.projector.getHeight(), scaleY0);
            accumulator.add(scale);
            return true;
         }
      }
   }

   public boolean isVisible(LatLng coords, boolean checkBounds) {
      // With checkBounds false and a non-empty outline on the loader, the pixel must lie inside
      // that outline. Otherwise it must fall in the half-open rectangle, e.g. x from -0.5 up to
      // but not including 99.5 for a 100 px wide chart.
      Vec2 pixel = this.projector.geodeticToPixel(coords);
      return !checkBounds && this.view.getPoints().size() > 0
              ? this.view.getPoints().contains(pixel)
              : pixel.x >= -0.5 && pixel.x < this.view.getWidth() - 0.5 && pixel.y >= -0.5 && pixel.y < this.view.getHeight() - 0.5;
   }

   @Override
   public String toString() {
      return this.view.toString();
   }
}
