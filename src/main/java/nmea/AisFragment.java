/*
 * Parses one sentence that has already been split into fields. It reads the part count, part
 * number, message id, channel, the text field, and the leading digit and the text after it from
 * the last field, and keeps the timestamp the caller passes in. Only an array of exactly seven
 * fields is parsed. Any field that fails to parse leaves its member at its default, so a bad value
 * silently becomes 0, null or "". AisReport uses the getters to start a report and to extend a
 * multi-part one.
 */
package nmea;

public class AisFragment {
   private final String[] fields;
   private int messageId;
   private int partNumber;
   private long timestamp;
   private int totalParts;
   private int channel;
   private String payloadRest;
   private int padBits;
   private String name = "";
   private boolean valid = false;

   public AisFragment(long timestamp, String[] fields) {
      this.timestamp = timestamp;
      this.fields = fields;
      if (fields.length == 7) {
         try {
            this.totalParts = Integer.valueOf(fields[1]);
         } catch (Exception e) {
            ;
         }

         try {
            this.partNumber = Integer.valueOf(this.fields[2]);
         } catch (Exception e) {
            ;
         }

         try {
            this.messageId = Integer.valueOf(this.fields[3]);
         } catch (Exception e) {
            ;
         }

         try {
            this.channel = Integer.valueOf(this.fields[4]);
         } catch (Exception e) {
            ;
         }

         try {
            this.name = this.fields[5];
         } catch (Exception e) {
            ;
         }

         try {
            // The single leading character of the last field becomes padBits, and everything from
            // the third character on becomes payloadRest. For example "0*1A" gives padBits 0 and
            // payloadRest "1A"; the second character is skipped.
            this.padBits = Integer.valueOf(this.fields[6].substring(0, 1));
         } catch (Exception e) {
            ;
         }

         try {
            this.payloadRest = this.fields[6].substring(2);
         } catch (Exception e) {
            ;
         }

      }
   }

   public String getName() {
      return this.name;
   }

   public int getMessageId() {
      return this.messageId;
   }

   public int getPartNumber() {
      return this.partNumber;
   }

   public long getTimestamp() {
      return this.timestamp;
   }

   public int getTotalParts() {
      return this.totalParts;
   }
}
