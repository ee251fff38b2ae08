/*
 * Models a lock as an opening-schedule structure of kind LOCK, adding a lift height, a bypass flag
 * and an ordered list of chambers. Chambers enter that private list only through addChamber, which
 * builds and appends them, and are read back by position. describeLabel extends the inherited
 * label with a width and length line computed from the chambers, and clears the relevance flag
 * when the lock is smaller than the display settings require.
 */
package waterway;

import app.util.CancelFlag;
import app.core.Vec3;
import app.routing.DisplaySettings;

import java.util.ArrayList;
import java.util.UUID;

public class Lock2 extends OpeningSchedule {
	private final ArrayList<Chamber> chambers = new ArrayList<Chamber>();
	private final float liftHeight;
	private final boolean bypassed;

	// Will be called by WaterwayNetwork.
	public Lock2(WaterwayNetwork network, UUID nodeId, int profileId, String name,
			String vhf, Vec3 position, Fairway pipe,
			double fairwayDistance, boolean physical, AreaInfo area, String infoLink,
			String managerName, int managerID, String riverKm, String canton, String hours,
			String vhfDigital, String depthDate, TimeMatch.OperationType operationType,
			ArrayList<DailySchedule> operationTimes, ArrayList<OperationPeriod> operationDates,
			float lockdepth, boolean bypassable) {

		// Everything except the lift height and bypass flag goes to the parent unchanged, with the
		// kind fixed to LOCK.
		super(network, nodeId, profileId, StructureInfo.StructureKind.LOCK, name, vhf, position, pipe, fairwayDistance, physical,
				area, infoLink, managerName, managerID, riverKm, canton, hours, vhfDigital, depthDate,
				operationType, operationTimes, operationDates);
		liftHeight = lockdepth;
		bypassed = bypassable;
	}

	public Chamber addChamber(float xStart, float yStart, float xEnd, float yEnd,
			WaterLevel upperGate, WaterLevel lowerGate, WaterLevel side,
			WaterLevel fender, boolean hasCloseDoors, String closeDoors, float heightFender,
			float heightUpperGates, float lengthLowerGates, String lowerGates,
			int heightAbove, String length) {
		// Arguments are passed by position, so closeDoors becomes the chamber's name, heightFender
		// its level, heightUpperGates its max level, lengthLowerGates its min level, lowerGates
		// its label, heightAbove its index and length its description.
		Chamber c = new Chamber(xStart, yStart, xEnd, yEnd, upperGate, lowerGate, side, fender,
				hasCloseDoors, closeDoors, heightFender, heightUpperGates, lengthLowerGates, lowerGates,
				heightAbove, length);
		chambers.add(c);
		return c;
	}

	public Chamber getChamber(int index) {
		return chambers.get(index);
	}
	
	public int getChamberCount() {
		return chambers.size();
	}
	
	public float getLiftHeight() {
		return liftHeight;
	}

	public boolean isBypassed() {
		return bypassed;
	}

	/**
	 * Inner non-static class, so a chamber can only be built with an enclosing Lock2 instance;
	 * every field is final and set once in the constructor.
	 */
	public class Chamber {
		private final float xStart;
		private final float yStart;
		private final float xEnd;
		private final float yEnd;
		private final WaterLevel upperGate;
		private final WaterLevel lowerGate;
		private final WaterLevel sideGate;
		private final boolean gated;
		private final WaterLevel gateFrame;
		private final float level;
		private final float maxLevel;
		private final float minLevel;
		private final String label;
		private final int index;
		private final String description;
		private final String name;

		public Chamber(float xStart, float yStart, float xEnd, float yEnd,
				WaterLevel upperGate, WaterLevel lowerGate, WaterLevel sideGate,
				WaterLevel gateFrame, boolean gated, String name, float level,
				float maxLevel, float minLevel, String label, int index, String description) {
			this.xStart = xStart;
			this.yStart = yStart;
			this.xEnd = xEnd;
			this.yEnd = yEnd;
			this.upperGate = upperGate;
			this.lowerGate = lowerGate;
			this.sideGate = sideGate;
			this.gated = gated;
			this.gateFrame = gateFrame;
			this.level = level;
			this.maxLevel = maxLevel;
			this.minLevel = minLevel;
			this.label = label;
			this.index = index;
			this.description = description;
			this.name = name;
		}

		public float getXStart() {
			return xStart;
		}

		public float getYStart() {
			return yStart;
		}

		public float getXEnd() {
			return xEnd;
		}

		public float getYEnd() {
			return yEnd;
		}

		public WaterLevel getUpperGate() {
			return upperGate;
		}

		public WaterLevel getLowerGate() {
			return lowerGate;
		}

		public WaterLevel getSideGate() {
			return sideGate;
		}

		public boolean isGated() {
			return gated;
		}

		public WaterLevel getGateFrame() {
			return gateFrame;
		}
		
		public float getLevel() {
			return level;
		}

		public float getMaxLevel() {
			return maxLevel;
		}

		public float getMinLevel() {
			return minLevel;
		}

		public String getLabel() {
			return label;
		}

		public int getIndex() {
			return index;
		}

		public String getDescription() {
			return description;
		}
	}
	
	@Override
	public String describeLabel(float displayScale, DisplaySettings settings, CancelFlag relevant) {
		String fmt = super.describeLabel(displayScale, settings, relevant);
		// Width is the largest, over all chambers, of the smaller of yEnd and min level; length is
		// the largest level, capped at max level for gated chambers, and both stay 0 with no
		// chambers. Example: chambers (yEnd 12, min 10, level 190, gated, max 180) and (yEnd 9,
		// min 11, level 100) give width 10 and length 180.
		float lockWidth = 0, lockLength = 0;
		for (int i = 0; i < chambers.size(); ++i) {
			Chamber chamber = chambers.get(i);
			lockWidth = Math.max(lockWidth, Math.min(chamber.getYEnd(), chamber.getMinLevel()));
			float length = chamber.getLevel();
			if (chamber.isGated()) {
				length = Math.min(length, chamber.getMaxLevel());
			}
			lockLength = Math.max(lockLength, length);			
		}
		// Width is printed with one decimal and length rounded to a whole number, giving for
		// example "W10.0 L180".
		String dims = "W"+String.format("%.1f",lockWidth)+" ";
		dims += "L"+String.format("%.0f",lockLength);

		// Non-empty remarks follow a VHF prefix with no space between them.
		if (getRemarks().length() > 0) {
			dims += " VHF" + getRemarks();
		}
		if (dims.length() > 0) {
			fmt += "\n" + dims;
		}
		// Clears the caller's relevance flag when either dimension is below the configured
		// minimum; nothing here sets it back to true.
		if (lockWidth < settings.getWidth() || lockLength < settings.getLength()) {
			relevant.set(false);
		}
		return fmt;
	}
}
