package nmea;

import android.location.Location;

/**
 * Parses a position sentence of at least 14 fields into latitude and longitude in radians, plus
 * course, speed, variation, mode and a one-character status. The whole parse sits inside one try,
 * so any exception during the coordinate or string steps stops every assignment after it. Each
 * numeric field has its own try, so a bad number leaves only that value at 0.
 */
public class PositionSentence {
   private String mode;
   private String status;
   private boolean valid = false;
   private double longitude;
   private double latitude;
   private float courseDegrees;
   private float speedKnots;
   private final String[] fields;
   private float magneticVariation;

   public PositionSentence(String[] fields) {
      this.fields = fields;
      if (fields.length >= 14) {
         try {
            String latitudeText = fields[2];
            String longitudeText = fields[4];
            // Only a nine-character latitude is converted. For example "4916.4500" becomes
            // "049:16.45000", which Location.convert reads as 49 degrees plus 16.45 minutes. Any
            // other length leaves the latitude at 0 and also skips the longitude, because that
            // check is nested inside this one.
            if (latitudeText.length() == 9) {
               // converted to the "DDD:MM.MMMMM" form accepted by Location.convert
               StringBuilder builder = (new StringBuilder(11 + latitudeText.substring(0, 2).length() + latitudeText.substring(2).length())).append("0").append(latitudeText.substring(0, 2)).append(":").append(latitudeText.substring(2)).append("0");
               String text = builder.toString();
               // "S" adds a leading minus, which Location.convert accepts as a negative value.
               if (fields[3].equals("S")) {
                  builder = (new StringBuilder(1 + text.length())).append("-").append(text);
                  text = builder.toString();
               }

               this.latitude = Math.toRadians(Location.convert(text));
               // Only a ten-character longitude is converted. For example "12311.1200" becomes
               // "123:11.12000", and "W" makes it negative.
               if (longitudeText.length() == 10) {
                  builder = (new StringBuilder(11 + longitudeText.substring(0, 3).length() + longitudeText.substring(3).length())).append(longitudeText.substring(0, 3)).append(":").append(longitudeText.substring(3)).append("0");
                  text = builder.toString();
                  longitudeText = text;
                  if (fields[5].equals("W")) {
                     builder = (new StringBuilder(1 + text.length())).append("-").append(text);
                     longitudeText = builder.toString();
                  }

                  this.longitude = Math.toRadians(Location.convert(longitudeText));
               }
            }

            try {
               this.courseDegrees = Float.parseFloat(fields[6]);
            } catch (Exception e) {
               ;
            }

            try {
               this.speedKnots = Float.parseFloat(fields[8]);
            } catch (Exception e) {
               ;
            }

            try {
               this.magneticVariation = Float.parseFloat(fields[10]);
            } catch (Exception e) {
               ;
            }

            this.mode = fields[12];
            // Only the first character of field 13 is kept. An empty field throws, which the outer
            // catch swallows.
            this.status = fields[13].substring(0, 1);
         } catch (Exception e) {
            ;
         }
      }

   }
}
