/*
 * Measures distances on a spherical Earth. Latitude and longitude are taken in radians, since they
 * go straight into Math.cos and Math.sin, and are turned into unit vectors. The angle between the
 * vectors is then scaled by the mean radius to get meters.
 */
package app.map;

import app.core.LatLng;
import app.core.Vector3;

public class GreatCircle {
   public static double greatCircleDistance(LatLng pointA, LatLng pointB) {
      Vector3 vectorA = new Vector3(Math.cos(pointA.lat) * Math.cos(pointA.lng), Math.cos(pointA.lat) * Math.sin(pointA.lng), Math.sin(pointA.lat));
      Vector3 vectorB = new Vector3(Math.cos(pointB.lat) * Math.cos(pointB.lng), Math.cos(pointB.lat) * Math.sin(pointB.lng), Math.sin(pointB.lat));
      return surfaceDistance(vectorA, vectorB);
   }

   // Arc length on a sphere with the Earth's mean radius in meters
   public static double surfaceDistance(Vector3 vectorA, Vector3 vectorB) {
      return angleBetween(vectorA, vectorB) * 6371007.181;
   }

   public static double angleBetween(Vector3 vectorA, Vector3 vectorB) {
      double x1 = vectorA.x;
      double x2 = vectorB.x;
      double y1 = vectorA.y;
      double y2 = vectorB.y;
      double z1 = vectorA.z;
      double z2 = vectorB.z;
      double dotProduct = x1 * x2 + y1 * y2 + z1 * z2;
      if (dotProduct >= 0.9999999876816138) {
         // For nearly parallel vectors the chord length approximates the angle better than acos
         double deltaX = x1 - x2;
         double deltaY = y1 - y2;
         double deltaZ = z1 - z2;
         return Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
      } else {
         // Rounding can push the dot product to -1 or below, where Math.acos would give NaN, so
         // such cases return PI. Antipodal points thus measure about 20015115 m.
         return dotProduct > -1.0 ? Math.acos(dotProduct) : Math.PI;
      }
   }
}
