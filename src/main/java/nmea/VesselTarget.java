package nmea;

import app.core.GeoUtils;
import app.geo.GeoPoint;

/**
 * Tracks one vessel, identified by its MMSI. The position is kept as a GeoPoint in microdegrees,
 * and heading, course and speed are stored in scaled units converted by the setters, along with
 * text, dimension and status fields. AisReport.toVesselTarget creates a target, and updateFrom
 * later merges newer reports, copying a value only when it is not the report's empty marker.
 * updateMotion, given own ship's position, course and speed, computes relative motion, bearing,
 * distance and closest-approach values for the getters. Several scratch GeoPoints are reused
 * across these calls.
 */
public class VesselTarget {
   private float relativeAngle = 0.0F;
   private float relativeRange = 0.0F;
   private GeoPoint position;
   private MmsiCountry trail;
   /**
    * Receives the point projected by updateMotion's second destinationPoint call.
    */
   private GeoPoint scratchPoint = new GeoPoint(0, 0);
   private int timeToCpa = 0;
   /**
    * Holds the distance last computed by updatePosition, and stays -1 until that first happens.
    * getDistanceToOwn and distanceTo both read it.
    */
   private float cpaSpeed = -1.0F;
   private long timestamp = 0L;
   private String aisClass = "";
   private int scaleFactor;
   private String destination = "";
   private int dimensionBow = 0;
   private int dimensionStern = 0;
   private int accuracy;
   private String name = "";
   private boolean virtual = false;
   private int maneuver = -1;
   /**
    * tmpPoint receives the point converted by updatePosition and the first projection in
    * updateMotion. tmpPoint2 holds own ship's position in microdegrees.
    */
   private GeoPoint tmpPoint = new GeoPoint(0, 0);
   private GeoPoint tmpPoint2 = new GeoPoint(0, 0);
   private final int mmsi;
   private float headingRad;
   private float speedKnots;
   private float courseRad;
   private float bearing;
   private int color;
   private GeoPoint[] history;
   private boolean active;
   private int typeCode;
   private int symbolCode;
   private String detail;
   private int[] slots;
   private TrackPainter trackStyle;
   private String label;
   private String subtitle;
   private long lastUpdate;
   /**
    * The length of the relative displacement over the look-ahead time, as computed in
    * updateMotion; getRange returns it.
    */
   private double cpaDistance;
   private int cpaDistanceA;
   private int cpaDistanceB;
   private int turnRate;
   private double closingRate;

   public VesselTarget(int mmsi) {
      this.lastUpdate = 0L;
      this.color = -16776961;
      this.detail = "";
      this.label = "";
      this.subtitle = "";
      this.symbolCode = -1;
      this.detail = "";
      this.slots = null;
      this.mmsi = mmsi;
      this.position = new GeoPoint(0, 0);
      // Each target builds its own MmsiCountry from the MMSI, and getTrack returns it.
      this.trail = new MmsiCountry(mmsi);
      this.lastUpdate = System.currentTimeMillis();
      this.active = false;
   }

   /**
    * Converts radians to microdegrees as radians × 180/π × 10^6, so 1 radian becomes 57295779. It
    * then stores the distance from position to that point in cpaSpeed. Callers read cpaSpeed,
    * since the method returns nothing.
    */
   private void updatePosition(double latitude, double longitude) {
      this.tmpPoint.set((int)(latitude * 57.29577951308232D * 1.0E6D), (int)(longitude * 57.29577951308232D * 1.0E6D));
      this.cpaSpeed = this.position.distanceTo(this.tmpPoint);
   }

   public float getSpeed() {
      return this.speedKnots;
   }

   public int getTimeToCpa() {
      return this.timeToCpa;
   }

   public long getTimestamp() {
      return this.timestamp;
   }

   public float getCourse() {
      // A course that rounds to 511 degrees is returned as -1. Any other course is returned in
      // radians.
      return Math.round(this.courseRad * 180.0F / Math.PI) == 511L ? -1.0F : this.courseRad;
   }

   public int getSymbolCode() {
      return this.symbolCode;
   }

   public int getSymbolCategory() {
      return AisUtils.shipColor(this.symbolCode);
   }

   public String getSymbolName() {
      return AisUtils.shipTypeName(this.symbolCode);
   }

   public String getVesselName() {
      return this.name;
   }

   public GeoPoint[] getHistory() {
      return this.history;
   }

   public boolean isActive() {
      return this.active;
   }

   public boolean isAtoN() {
      int type = this.typeCode;
      // True only for type 14 or 15 with a decimal MMSI that starts with "97".
      if (type == 14 || type == 15) {
         String mmsiText = Integer.toString(this.mmsi);
         if (mmsiText.startsWith("97")) {
            return true;
         }
      }

      return false;
   }

   public boolean isVirtual() {
      return this.virtual;
   }

   public boolean isValidPosition() {
      // True when the longitude is at most π radians and the latitude at most π/2 radians.
      return this.getLongitudeRadians() > Math.PI ? false : this.getLatitudeRadians() <= Math.PI / 2;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public void setHeading(float heading) {
      // Takes tenths of a degree, so 900 becomes π/2.
      this.headingRad = (float)(heading * Math.PI / 1800.0D);
   }

   public void setColor(int color) {
      this.color = color;
   }

   public void setLatitude(double radians) {
      // Converts radians to microdegrees using a float-precision value of 180/π.
      this.position.setLatitudeE6((int)(radians * 57.295780181884766D * 1000000.0D));
   }

   public void setLatitudeRaw(int raw) {
      // Divides by 0.6, so a raw value of 600000 becomes 1000000 in the E6 latitude.
      this.position.setLatitudeE6((int)((double)raw / 0.6D));
   }

   public void setLongitude(double radians) {
      this.position.setLongitudeE6((int)(radians * 57.295780181884766D * 1000000.0D));
   }

   public void setLongitudeRaw(int raw) {
      this.position.setLongitudeE6((int)((double)raw / 0.6D));
   }

   public void setSubtitle(String subtitle) {
      this.subtitle = subtitle;
   }

   public void setType(int type) {
      this.typeCode = type;
   }

   /**
    * Each field is copied only when the report's value differs from its empty marker: -1, "",
    * null, or the starting coordinates. A partial report such as type 5 therefore keeps the
    * position from an earlier report.
    */
   public void updateFrom(AisReport report) {
      if (report.getVesselType() > -1) {
         this.typeCode = report.getVesselType();
      }

      // Only values strictly below AisReport's starting coordinate are applied. Negative signed
      // values pass this check.
      if (report.getLongitudeRaw() < 108600000) {
         this.setLongitudeRaw(report.getLongitudeRaw());
      }

      if (report.getLatitudeRaw() < 54600000) {
         this.setLatitudeRaw(report.getLatitudeRaw());
      }

      // getSpeedRaw returns the report's courseRaw. Values 0 to 3599 become radians with 1800
      // mapping to π, so 900 gives π/2.
      if (report.getSpeedRaw() > -1 && report.getSpeedRaw() < 3600) {
         this.headingRad = (float)(report.getSpeedRaw() * Math.PI / 1800.0D);
      }

      // getCourseRaw returns speedLimitRaw. Values 0 to 510 become radians, so 90 gives π/2.
      if (report.getCourseRaw() > -1 && report.getCourseRaw() < 511) {
         this.courseRad = (float)(report.getCourseRaw() * Math.PI / 180.0D);
      }

      // getSpeedKnots returns navStatusRaw. Values 0 to 1022 are divided by 10 and multiplied by
      // 0.5144…, so 100 gives 5.144.
      if (report.getSpeedKnots() > -1 && report.getSpeedKnots() < 1023) {
         this.speedKnots = (float)((double)report.getSpeedKnots() / 10.0D * 0.5144444444444445D);
      }

      if (!report.getVesselName().equals("")) {
         this.label = report.getVesselName();
      }

      if (!report.getShipInfo().equals("")) {
         this.subtitle = report.getShipInfo();
      }

      if (report.getStatusCode() > -1) {
         this.setSymbolCode(report.getStatusCode());
      }

      if (report.getSlots() != null) {
         this.slots = report.getSlots();
      }

      // turnRate is overwritten on every update, even when the report left speedRaw at 0.
      this.turnRate = report.getHeadingRaw();
      if (report.getMessageType().equals("A")) {
         this.color = -16776961;
         this.aisClass = "A";
      }

      if (report.getMessageType().equals("B")) {
         this.color = -1;
         this.aisClass = "B";
      }

      if (!report.getDestination().equals("")) {
         this.destination = report.getDestination();
      }

      // getTimeout and getDimensionStern are set only by type 5, from ranges 294–302 and 274–294.
      // Every other type leaves them at -1, so nothing is copied.
      if (report.getTimeout() >= 0) {
         this.dimensionBow = report.getTimeout();
      }

      if (report.getDimensionStern() >= 0) {
         this.dimensionStern = report.getDimensionStern();
      }

      // statusCode feeds both symbolCode above and accuracy here.
      if (report.getNavStatus() >= 0) {
         this.accuracy = report.getNavStatus();
      }

      if (!report.getDestinationName().equals("")) {
         this.name = report.getDestinationName();
      }

      if (report.getManeuver() >= 0) {
         this.maneuver = report.getManeuver();
      }

      if (!report.getPayload().equals("")) {
         this.detail = report.getPayload();
      }

      // This runs after the class colors, so an AtoN target always ends up with this color.
      if (this.isAtoN()) {
         this.color = -65536;
      }

      if (report.getTimestamp() > 0L) {
         this.timestamp = report.getTimestamp();
      }

      // lastUpdate is refreshed on every call, whatever timestamp the report carries.
      this.lastUpdate = System.currentTimeMillis();
   }

   public void setDetail(String detail) {
      this.detail = detail;
   }

   public void setVirtual(boolean virtual) {
      this.virtual = virtual;
   }

   public void setSpeed(float speed) {
      // Multiplies by 0.0514444, which is 0.5144… divided by 10, so 100 gives 5.14444.
      this.speedKnots = (float)((double)speed * 0.0514444D);
   }

   public String getAisClass() {
      return this.aisClass;
   }

   public void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   public float getBearing() {
      return this.bearing;
   }

   public void setRateOfTurn(int turnRate) {
      this.turnRate = turnRate;
   }

   public int getAccuracy() {
      return this.accuracy;
   }

   public void setCourse(float course) {
      // Converts degrees to radians.
      this.courseRad = (float)(course * Math.PI / 180.0D);
   }

   public float getHeading() {
      // A heading that rounds to 3600 tenths of a degree (2π) is returned as -10. Any other
      // heading is returned in radians.
      return Math.round(1800.0F * this.headingRad / Math.PI) == 3600L ? -10.0F : this.headingRad;
   }

   public void setSymbolCode(int symbolCode) {
      this.symbolCode = symbolCode;
   }

   public int getColor() {
      return this.color;
   }

   public void setHistory(GeoPoint[] history) {
      this.history = history;
   }

   public boolean isWithinLimit() {
      // False until updateMotion has stored a TrackPainter.
      return this.trackStyle != null && this.getCpaDistance() <= this.trackStyle.getLineWidth();
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public float getRelativeBearing() {
      return this.relativeAngle;
   }

   public void updateMotion(float lookAheadTime, double ownLatitude, double ownLongitude, float ownCourse, float ownSpeed, TrackPainter style) {
      // isWithinLimit compares the closest-approach distance with this style's line width.
      this.trackStyle = style;
      double latitude = this.getLatitudeRadians();
      double longitude = this.getLongitudeRadians();
      // velocity of the target relative to own ship
      double targetEast = Math.sin((double)this.headingRad) * (double)this.speedKnots;
      // ownCourse goes straight into sin and cos, so it must be in radians, like headingRad.
      double ownCourseRad = (double)ownCourse;
      double sinOwnCourse = Math.sin(ownCourseRad);
      double ownSpeedValue = (double)ownSpeed;
      double relativeEast = targetEast - sinOwnCourse * ownSpeedValue;
      double relativeNorth = Math.cos((double)this.headingRad) * (double)this.speedKnots - Math.cos(ownCourseRad) * ownSpeedValue;
      // The angle is measured from north toward east because the call is atan2(east, north).
      // relativeRange is the relative speed.
      this.relativeAngle = (float)Math.atan2(relativeEast, relativeNorth);
      this.relativeRange = (float)Math.sqrt(relativeEast * relativeEast + relativeNorth * relativeNorth);
      // Own ship's position in microdegrees becomes the reference point for both closest-approach
      // distances.
      this.tmpPoint2.set((int)(ownLatitude * 180.0D / Math.PI * 1000000.0D), (int)(180.0D * ownLongitude / Math.PI * 1000000.0D));
      double time = (double)lookAheadTime;
      double offsetEast = relativeEast * time;
      double eastSquared = Math.pow(offsetEast, 2.0D);
      double offsetNorth = relativeNorth * time;
      // The relative displacement over the look-ahead time; a relative speed of 5 over a time of
      // 60 gives 300.
      this.cpaDistance = Math.sqrt(eastSquared + Math.pow(offsetNorth, 2.0D));
      // GeoUtils.destinationPoint projects from the target's position along the relative angle by
      // cpaDistance into tmpPoint. The distance from that point to own ship becomes cpaDistanceA.
      GeoUtils.destinationPoint(this.position, this.cpaDistance, (float)(this.relativeAngle * 180.0F / Math.PI), this.tmpPoint);
      this.cpaDistanceA = this.tmpPoint.distanceTo(this.tmpPoint2);
      double deltaLongitude = ownLongitude - longitude;
      double deltaLongitudeSquared = Math.pow(deltaLongitude, 2.0D);
      double deltaLatitude = ownLatitude - latitude;
      // Latitude and longitude differences in radians are treated as plane coordinates. If both
      // ships are at the same position the distance is 0, and both unit components become NaN.
      double distance = Math.sqrt(deltaLongitudeSquared + Math.pow(deltaLatitude, 2.0D));
      double unitLongitude = deltaLongitude / distance;
      double unitLatitude = deltaLatitude / distance;
      // atan2 of the own-minus-target differences points from the target to own ship. Adding π
      // turns it around, so bearing is measured from own ship to the target, in the range 0 to 2π.
      this.bearing = (float)(Math.atan2(unitLongitude, unitLatitude) + Math.PI);
      // Stores the target-to-own-ship distance in cpaSpeed, which the next line reads as the
      // separation.
      this.updatePosition(ownLatitude, ownLongitude);
      float separation = this.cpaSpeed;
      // Projects the separation onto the direction of the relative displacement. A separation of
      // 1000 at 60 degrees to that direction gives 500. A cpaDistance of 0 makes this NaN or
      // infinite.
      this.closingRate = Math.abs((unitLongitude * separation * offsetEast + unitLatitude * separation * offsetNorth) / this.cpaDistance);
      GeoUtils.destinationPoint(this.position, this.closingRate, (float)(this.relativeAngle * 180.0F / Math.PI), this.scratchPoint);
      // The distance from the projected point to own ship becomes cpaDistanceB.
      this.cpaDistanceB = this.scratchPoint.distanceTo(this.tmpPoint2);
      // Distance along the relative track to the closest point over relative speed; zero relative
      // motion (where the distance is 0/0) gives Integer.MAX_VALUE.
      this.timeToCpa = this.relativeRange == 0 ? Integer.MAX_VALUE : (int)(this.closingRate / this.relativeRange);
   }

   public float getCpaDistance() {
      // If the look-ahead displacement reaches the projected closest point, that point's distance
      // (B) is used. Otherwise the distance at the end of the look-ahead (A) is used.
      return this.cpaDistance >= this.closingRate ? this.cpaDistanceB : this.cpaDistanceA;
   }

   public double getRange() {
      // Returns the relative displacement over the look-ahead time, not the separation between the
      // ships.
      return this.cpaDistance;
   }

   public String getDestination() {
      return this.destination;
   }

   public int[] getFlags() {
      return this.slots;
   }

   public double getDistanceToOwn() {
      return (double)this.cpaSpeed;
   }

   public double distanceTo(VesselTarget other) {
      // Overwrites cpaSpeed, so getDistanceToOwn returns this distance until the next
      // updateMotion.
      this.updatePosition(other.getLatitudeRadians(), other.getLongitudeRadians());
      return (double)this.cpaSpeed;
   }

   public int getNavStatus() {
      return this.dimensionStern;
   }

   public int getManeuverIndicator() {
      return this.maneuver;
   }

   public long getLastUpdate() {
      return this.lastUpdate;
   }

   public double getLatitudeRadians() {
      // Multiplies the GeoPoint's latitude by a float-precision value of π/180.
      return (double)this.position.getLatitude() * 0.01745329238474369D;
   }

   public double getLongitudeRadians() {
      return (double)this.position.getLongitude() * 0.01745329238474369D;
   }

   public int getMmsi() {
      return this.mmsi;
   }

   public String getMmsiPadded() {
      String text;
      // Left-pads with zeros to nine characters, so 2345 gives "000002345". Longer values are
      // unchanged, and -1 gives "0000000-1".
      for(text = Integer.toString(this.mmsi); text.length() < 9; text = (new StringBuilder(text.length() + 1)).append("0").append(text).toString()) {
         ;
      }

      return text;
   }

   public int getDimensionBow() {
      return this.dimensionBow;
   }

   public String getSubtitle() {
      return this.subtitle;
   }

   public int getType() {
      return this.typeCode;
   }

   public void copyPositionTo(GeoPoint target) {
      // Copies the microdegree values, so target does not share this target's GeoPoint.
      target.set(this.position.getLatitudeE6(), this.position.getLongitudeE6());
   }

   public MmsiCountry getTrack() {
      return this.trail;
   }

   public float getScale() {
      return (float)this.scaleFactor;
   }
}
