/*
 * Joins the text of one or more fragments into one payload and decodes it once the expected number
 * of parts has been reached. The constructor takes the first fragment and decodes at once when the
 * message has only one part. addFragment appends parts that arrive in order, then decodes when the
 * count matches. decodeSentence turns the payload into a bit string through AisUtils, reads the
 * type from the first six bits and fills a different set of fields for each type. toVesselTarget
 * and VesselTarget.updateFrom then read those fields through the getters.
 */
package nmea;

public class AisReport {
   private int dimensionA;
   private int dimensionB;
   private int dimensionC;
   private int speedRawA;
   private int speedRawB;
   private int courseRawA;
   private int courseRawB;
   private int headingRawA;
   private int headingRawB;
   private int headingRawC;
   private int repeatIndicator;
   private int eta;
   private int positionAccuracy;
   private int speedRaw;
   private int rateOfTurnRaw;
   private int timeoutValue;
   private int utcSecond;
   /**
    * Holds the highest part number appended so far. It starts at 1, which counts the constructor's
    * fragment as part one.
    */
   private int fragmentCount = 1;
   private String payload = "";
   private boolean complete = false;
   private String shipNameText = "";
   /**
    * Stays -1 until a decode finds more than six bits, so getTurnRate gives -1 for an undecoded
    * report.
    */
   private int messageType = -1;
   /**
    * Stays -1 until a decode sets it, so toVesselTarget returns null for a report that was never
    * decoded.
    */
   private int mmsiValue = -1;
   private int vesselType = -1;
   private int navStatusRaw = -1;
   /**
    * Starting coordinates that VesselTarget.updateFrom skips, because it copies a coordinate only
    * when it is strictly below these values.
    */
   private int longitudeRaw = 108600000;
   private int latitudeRaw = 54600000;
   private int courseRaw = -1;
   private int speedLimitRaw = -1;
   private int turnIndicator = -1;
   private int maneuverRaw = -1;
   private int spareBits = -1;
   private int raimFlag = -1;
   private int commState = -1;
   private int destinationRaw = -1;
   private int dteFlag = -1;
   private int commStateRaw = -1;
   private int manueverIndicator = -1;
   private String vesselName = "";
   private String shipInfo = "";
   private int statusCode = -1;
   private int[] slotList = null;
   private int dimensionStern = -1;
   private int timeout = -1;
   private String destinationText = "";
   private String callSignText = "";
   private String textPayload = "";
   private String sentenceKind = "";
   private long timestamp = 0L;
   /**
    * Total part count taken from the first fragment. Decoding waits until fragmentCount equals it.
    */
   private int expectedFragments;
   /**
    * Taken from the first fragment's message id and exposed by getFragmentNumber.
    */
   private int fragmentIndex;

   public AisReport(AisFragment fragment) {
      this.timestamp = fragment.getTimestamp();
      // The payload starts with the first fragment's text field.
      this.payload = fragment.getName();
      this.expectedFragments = fragment.getTotalParts();
      this.fragmentIndex = fragment.getMessageId();
      // A one-part message is decoded at once; any other count waits for addFragment. A total of
      // 0, left by an unparsable fragment, can never equal fragmentCount, because fragmentCount
      // starts at 1 and only grows by one. Such a report never completes.
      if (this.expectedFragments == 1) {
         this.complete = true;
         this.decodeSentence(this.payload);
      }

   }

   private void decodeSentence(String text) {
      // Every later bit range indexes into this string, which is the result of
      // AisUtils.toBitString.
      this.shipNameText = AisUtils.toBitString(text);
      int type;
      // The type is read from range 0–6 only when the string is longer than six characters. A
      // shorter string leaves messageType at -1 on the first decode, so no branch below runs.
      if (this.shipNameText.length() > 6) {
         this.messageType = AisUtils.parseBinary(this.shipNameText, 0, 6);
      }

      type = this.messageType;
      // Types 1 to 3 share one layout. Fixed ranges from bit 6 up to bit 149 fill the
      // position-report fields, and the two coordinates are read with parseSignedBinary so they
      // can be negative.
      if (type > 0 && type <= 3) {
         this.repeatIndicator = AisUtils.parseBinary(this.shipNameText, 6, 8);
         this.mmsiValue = AisUtils.parseBinary(this.shipNameText, 8, 38);
         this.vesselType = AisUtils.parseBinary(this.shipNameText, 38, 42);
         this.eta = AisUtils.parseBinary(this.shipNameText, 42, 50);
         this.navStatusRaw = AisUtils.parseBinary(this.shipNameText, 50, 60);
         this.positionAccuracy = AisUtils.parseBinary(this.shipNameText, 60, 61);
         this.longitudeRaw = AisUtils.parseSignedBinary(this.shipNameText, 61, 89);
         this.latitudeRaw = AisUtils.parseSignedBinary(this.shipNameText, 89, 116);
         this.courseRaw = AisUtils.parseBinary(this.shipNameText, 116, 128);
         this.speedLimitRaw = AisUtils.parseBinary(this.shipNameText, 128, 137);
         this.speedRaw = AisUtils.parseBinary(this.shipNameText, 137, 143);
         this.rateOfTurnRaw = AisUtils.parseBinary(this.shipNameText, 143, 145);
         this.timeoutValue = AisUtils.parseBinary(this.shipNameText, 145, 148);
         this.turnIndicator = AisUtils.parseBinary(this.shipNameText, 148, 149);
         // Range 149–168 is read only when the bit string has at least 168 bits; otherwise
         // utcSecond is set to -1.
         if (this.shipNameText.length() >= 168) {
            this.utcSecond = AisUtils.parseBinary(this.shipNameText, 149, 168);
         } else {
            this.utcSecond = -1;
         }

         // toVesselTarget and VesselTarget.updateFrom test for "A" when they pick the class color.
         this.sentenceKind = "A";
      } else if (type == 5) {
         this.repeatIndicator = AisUtils.parseBinary(this.shipNameText, 6, 8);
         this.mmsiValue = AisUtils.parseBinary(this.shipNameText, 8, 38);
         this.dimensionA = AisUtils.parseBinary(this.shipNameText, 38, 40);
         this.manueverIndicator = AisUtils.parseBinary(this.shipNameText, 40, 70);
         this.vesselName = AisUtils.decodeSixBitRange(this.shipNameText, 70, 112);
         this.shipInfo = AisUtils.decodeSixBitRange(this.shipNameText, 112, 232);
         this.statusCode = AisUtils.parseBinary(this.shipNameText, 232, 240);
         this.slotList = AisUtils.splitFields(this.shipNameText, 240, 270);
         this.dimensionB = AisUtils.parseBinary(this.shipNameText, 270, 274);
         this.dimensionStern = AisUtils.parseBinary(this.shipNameText, 274, 294);
         this.timeout = AisUtils.parseBinary(this.shipNameText, 294, 302);
         this.destinationText = AisUtils.decodeSixBitRange(this.shipNameText, 302, 422);
         this.dimensionC = AisUtils.parseBinary(this.shipNameText, 422, 423);
         this.timeoutValue = AisUtils.parseBinary(this.shipNameText, 423, 424);
         this.sentenceKind = "A";
      } else if (type == 14) {
         this.repeatIndicator = AisUtils.parseBinary(this.shipNameText, 6, 8);
         this.mmsiValue = AisUtils.parseBinary(this.shipNameText, 8, 38);
         this.timeoutValue = AisUtils.parseBinary(this.shipNameText, 38, 40);
         text = this.shipNameText;
         this.textPayload = AisUtils.decodeSixBitRange(text, 40, text.length());
      } else if (type == 18) {
         this.repeatIndicator = AisUtils.parseBinary(this.shipNameText, 6, 8);
         this.mmsiValue = AisUtils.parseBinary(this.shipNameText, 8, 38);
         this.timeoutValue = AisUtils.parseBinary(this.shipNameText, 38, 46);
         this.navStatusRaw = AisUtils.parseBinary(this.shipNameText, 46, 56);
         this.positionAccuracy = AisUtils.parseBinary(this.shipNameText, 56, 57);
         this.longitudeRaw = AisUtils.parseSignedBinary(this.shipNameText, 57, 85);
         this.latitudeRaw = AisUtils.parseSignedBinary(this.shipNameText, 85, 112);
         this.courseRaw = AisUtils.parseBinary(this.shipNameText, 112, 124);
         this.speedLimitRaw = AisUtils.parseBinary(this.shipNameText, 124, 133);
         this.speedRaw = AisUtils.parseBinary(this.shipNameText, 133, 139);
         this.timeoutValue = AisUtils.parseBinary(this.shipNameText, 139, 141);
         this.maneuverRaw = AisUtils.parseBinary(this.shipNameText, 141, 142);
         this.spareBits = AisUtils.parseBinary(this.shipNameText, 142, 143);
         this.raimFlag = AisUtils.parseBinary(this.shipNameText, 143, 144);
         this.commState = AisUtils.parseBinary(this.shipNameText, 144, 145);
         this.destinationRaw = AisUtils.parseBinary(this.shipNameText, 145, 146);
         this.dteFlag = AisUtils.parseBinary(this.shipNameText, 146, 147);
         this.turnIndicator = AisUtils.parseBinary(this.shipNameText, 147, 148);
         this.commStateRaw = AisUtils.parseBinary(this.shipNameText, 148, 149);
         if (this.shipNameText.length() >= 168) {
            this.utcSecond = AisUtils.parseBinary(this.shipNameText, 149, 168);
         } else {
            this.utcSecond = -1;
         }

         this.sentenceKind = "B";
      } else if (type == 21) {
         this.repeatIndicator = AisUtils.parseBinary(this.shipNameText, 6, 8);
         this.mmsiValue = AisUtils.parseBinary(this.shipNameText, 8, 38);
         this.speedRawA = AisUtils.parseBinary(this.shipNameText, 38, 43);
         this.shipInfo = AisUtils.decodeSixBitRange(this.shipNameText, 43, 163);
         this.speedRawB = AisUtils.parseBinary(this.shipNameText, 163, 164);
         this.longitudeRaw = AisUtils.parseSignedBinary(this.shipNameText, 164, 192);
         this.latitudeRaw = AisUtils.parseSignedBinary(this.shipNameText, 192, 219);
         this.slotList = AisUtils.splitFields(this.shipNameText, 219, 249);
         this.courseRawA = AisUtils.parseBinary(this.shipNameText, 249, 253);
         this.speedRaw = AisUtils.parseBinary(this.shipNameText, 253, 259);
         this.courseRawB = AisUtils.parseBinary(this.shipNameText, 259, 260);
         this.headingRawA = AisUtils.parseBinary(this.shipNameText, 260, 268);
         this.turnIndicator = AisUtils.parseBinary(this.shipNameText, 268, 269);
         this.headingRawB = AisUtils.parseBinary(this.shipNameText, 269, 270);
         this.headingRawC = AisUtils.parseBinary(this.shipNameText, 270, 271);
         this.timeoutValue = AisUtils.parseBinary(this.shipNameText, 271, 272);
         text = AisUtils.decodeSixBit(this.shipNameText, 272);
         // The capacity only sizes the builder. The result is shipInfo followed by the extra text,
         // so "ABC" and "DE" give "ABCDE".
         StringBuilder builder = new StringBuilder(this.shipInfo.length() + 0 + text.length());
         this.shipInfo = builder.append(this.shipInfo).append(text).toString();
         // "AtoN" matches neither class test in toVesselTarget or updateFrom, so those methods
         // leave the color unchanged for it.
         this.sentenceKind = "AtoN";
      } else if (type == 24) {
         this.repeatIndicator = AisUtils.parseBinary(this.shipNameText, 6, 8);
         this.mmsiValue = AisUtils.parseBinary(this.shipNameText, 8, 38);
         type = AisUtils.parseBinary(this.shipNameText, 38, 40);
         if (type == 0) {
            this.shipInfo = AisUtils.decodeSixBitRange(this.shipNameText, 40, 160);
         } else if (type == 1) {
            this.statusCode = AisUtils.parseBinary(this.shipNameText, 40, 48);
            this.callSignText = AisUtils.decodeSixBitRange(this.shipNameText, 48, 90);
            this.vesselName = AisUtils.decodeSixBitRange(this.shipNameText, 90, 132);
            this.slotList = AisUtils.splitFields(this.shipNameText, 132, 162);
            this.timeoutValue = AisUtils.parseBinary(this.shipNameText, 162, 168);
         }

         this.sentenceKind = "B";
      }

   }

   /**
    * Returns the text that only type 24 selector 1 sets, from range 48–90. VesselTarget.updateFrom
    * stores it as the target's name.
    */
   public String getDestinationName() {
      return this.callSignText;
   }

   public boolean addFragment(AisFragment fragment) {
      // The timestamp is taken from every fragment offered, including one that is then refused.
      this.timestamp = fragment.getTimestamp();
      boolean appended;
      // Only the next consecutive part is appended. With fragmentCount 1, part 2 gives a
      // difference of 1 and is accepted, while part 3 is refused. A repeated part 2 then gives 0
      // and is refused too.
      if (fragment.getPartNumber() - this.fragmentCount == 1) {
         this.payload = this.payload + fragment.getName();
         this.fragmentCount = fragment.getPartNumber();
         appended = true;
      } else {
         appended = false;
      }

      // This check runs on every call. Once the count has been reached, any later call decodes the
      // same payload again.
      if (this.fragmentCount == this.expectedFragments) {
         this.complete = true;
         this.decodeSentence(this.payload);
      }

      // The result says whether the text was appended, not whether the report is now complete.
      return appended;
   }

   public boolean isComplete() {
      return this.complete;
   }

   public VesselTarget toVesselTarget() {
      int mmsi = this.mmsiValue;
      // Any positive MMSI gives a target unless the message type is 14.
      if (mmsi > 0 && this.messageType != 14) {
         VesselTarget target = new VesselTarget(mmsi);
         target.setType(this.vesselType);
         target.setLongitudeRaw(this.longitudeRaw);
         target.setLatitudeRaw(this.latitudeRaw);
         target.setLabel(this.vesselName);
         target.setSubtitle(this.shipInfo);
         // Fields go across by their bit position, not by name. speedLimitRaw goes to setCourse,
         // courseRaw to setHeading, navStatusRaw to setSpeed and speedRaw to setRateOfTurn.
         // VesselTarget scales each of them in its setter.
         target.setCourse((float)this.speedLimitRaw);
         target.setHeading((float)this.courseRaw);
         target.setSpeed((float)this.navStatusRaw);
         target.setSymbolCode(this.statusCode);
         target.setRateOfTurn(this.speedRaw);
         // Classes A and B get fixed colors. Any other kind keeps the color set by the
         // VesselTarget constructor.
         if (this.sentenceKind.equals("A")) {
            target.setColor(-16776961);
         }

         if (this.sentenceKind.equals("B")) {
            target.setColor(-1);
         }

         long time = this.timestamp;
         // Only a positive timestamp is copied; otherwise the target's timestamp stays 0.
         if (time > 0L) {
            target.setTimestamp(time);
         }

         return target;
      } else if (Integer.toString(mmsi).startsWith("97") && this.messageType == 14) {
         VesselTarget target = new VesselTarget(this.mmsiValue);
         target.setType(14);
         target.setDetail(this.textPayload);
         long time = this.timestamp;
         if (time > 0L) {
            target.setTimestamp(time);
         }

         return target;
      } else {
         return null;
      }
   }

   public String getMessageType() {
      return this.sentenceKind;
   }

   public String getVesselName() {
      return this.vesselName;
   }

   public int getNavStatus() {
      return this.statusCode;
   }

   /**
    * Returns courseRaw, which is bits 116–128 for types 1–3 and bits 112–124 for type 18.
    * updateFrom turns it into the heading.
    */
   public int getSpeedRaw() {
      return this.courseRaw;
   }

   public String getDestination() {
      return this.destinationText;
   }

   public int[] getSlots() {
      return this.slotList;
   }

   public int getDimensionStern() {
      return this.dimensionStern;
   }

   /**
    * Returns the decoded message type number, which is -1 before any decode has set it.
    */
   public int getTurnRate() {
      return this.messageType;
   }

   public int getManeuver() {
      return this.manueverIndicator;
   }

   public int getLatitudeRaw() {
      return this.latitudeRaw;
   }

   public int getLongitudeRaw() {
      return this.longitudeRaw;
   }

   public int getMmsi() {
      return this.mmsiValue;
   }

   /**
    * Returns the type 5 range 294–302, or -1. updateFrom stores it as dimensionBow.
    */
   public int getTimeout() {
      return this.timeout;
   }

   public int getFragmentNumber() {
      return this.fragmentIndex;
   }

   public String getShipInfo() {
      return this.shipInfo;
   }

   public int getVesselType() {
      return this.vesselType;
   }

   public String getPayload() {
      return this.textPayload;
   }

   /**
    * Returns navStatusRaw, which is bits 50–60 or 46–56. updateFrom scales it into the speed.
    */
   public int getSpeedKnots() {
      return this.navStatusRaw;
   }

   public long getTimestamp() {
      return this.timestamp;
   }

   /**
    * Returns speedRaw, which is bits 137–143 or 133–139 and 0 when never set. updateFrom stores it
    * as turnRate.
    */
   public int getHeadingRaw() {
      return this.speedRaw;
   }

   /**
    * Returns speedLimitRaw, which is bits 128–137 or 124–133. updateFrom converts it into the
    * course in radians.
    */
   public int getCourseRaw() {
      return this.speedLimitRaw;
   }

   public int getStatusCode() {
      return this.statusCode;
   }
}
