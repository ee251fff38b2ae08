package nmea;

import app.core.UnitConverter;

/**
 * Parses a depth sentence of at least seven fields into three depth values in different units. If
 * the metre field is missing or unparsable, depthMeters is filled from the feet value, or failing
 * that from the fathoms value. An unparsable number stays NaN, so getDepthMeters gives NaN when
 * none of the three parsed.
 */
public class DepthReading {
   private String checksum;
   private final String[] fields;
   private float depthFathoms;
   private float depthMeters;
   private float depthFeet;
   private String unit;
   private String sensor;
   private boolean converted;

   public DepthReading(String[] fields) {
      // NaN marks a value that was absent or failed to parse. Fewer than seven fields leave all
      // three at NaN.
      this.depthFeet = Float.NaN;
      this.depthMeters = Float.NaN;
      this.depthFathoms = Float.NaN;
      this.converted = false;
      this.fields = fields;
      if (fields.length >= 7) {
         try {
            this.depthFeet = Float.parseFloat(fields[1]);
         } catch (Exception e) {
            ;
         }

         this.unit = fields[2];

         try {
            this.depthMeters = Float.parseFloat(fields[3]);
         } catch (Exception e) {
            ;
         }

         this.sensor = fields[4];

         try {
            this.depthFathoms = Float.parseFloat(fields[5]);
         } catch (Exception e) {
            ;
         }

         this.checksum = fields[6];
         // Feet are used before fathoms. For example, a blank field 3 with "10" in field 1 gives
         // 10 feet converted to metres by UnitConverter.
         if (Float.isNaN(this.depthMeters)) {
            if (!Float.isNaN(this.depthFeet)) {
               this.depthMeters = UnitConverter.convertFloat(this.depthFeet, UnitConverter.Unit.FOOT, UnitConverter.Unit.M);
            } else if (!Float.isNaN(this.depthFathoms)) {
               this.depthMeters = UnitConverter.convertFloat(this.depthFathoms, UnitConverter.Unit.FATHOM, UnitConverter.Unit.M);
            }
         }

      }
   }

   public float getDepthMeters() {
      return this.depthMeters;
   }
}
