/*
 * A bridge on the opening-schedule base, with an ordered list of spans that package code appends
 * through addSpan after construction. describeLabel adds a line to the inherited label that sums
 * up the spans: a movable marker, the clearance with its NAP reference, the greatest span height
 * and any remarks. It also clears the caller's relevance flag when the spans fall short of the
 * display settings.
 */
package waterway;

import app.util.CancelFlag;
import app.core.Vec3;
import app.routing.DisplaySettings;
import java.util.ArrayList;
import java.util.UUID;

public class Bridge extends OpeningSchedule {
	public enum SpanType {
		UNDEFINED,
		BASCULEBRIDGE,
		DOUBLEBASCULEBRIDGE,
		DOUBLESWINGBRIDGE,
		DRAWBRIDGE,
		DOUBLEDRAWBRIDGE,
		SWINGBRIDGE,
		ROLLINGBASCULEBRIDGE,
		DOUBLEROLLINGBASCULEBRIDGE,
		LIFTBRIDGE,
		TRAPDOORBRIDGE,
		PONTOONSWINGBRIDGE,
		PONTOONBRIDGE,
		RETRACTABLEBRIDGE,
		FIXEDSPAN,
		STRAUSSBASCULEBRIDGE,
		TRANSPORTERBRIDGE
	}

	public class Span {
		private final WaterLevel start;
		private final WaterLevel end;
		private final String id;
		private final int index;
		private final String label;
		private final WaterLevel linked;
		private final SpanType type;
		private final float height;

		Span(WaterLevel start, WaterLevel end, String id, int index, String label, WaterLevel linked,
				SpanType type, float spanHeight) {
			this.start = start;
			this.end = end;
			this.id = id;
			this.index = index;
			this.label = label;
			this.linked = linked;
			this.type = type;
			this.height = spanHeight;
		}

		public WaterLevel getStart() {
			return start;
		}

		public WaterLevel getEnd() {
			return end;
		}

		public int getIndex() {
			return index;
		}

		public String getLabel() {
			return label;
		}

		public WaterLevel getLinked() {
			return linked;
		}

		public SpanType getType() {
			return type;
		}

		public float getHeight() {
			return height;
		}
	}

	private final ArrayList<Span> spans = new ArrayList<>();
	private final boolean movable;

	Bridge(WaterwayNetwork registry, UUID lockContainerKey, int loadCanal, String connector, String internal,
			Vec3 internal0, Fairway tube, double tubeDist, boolean fairwayAdjacent, AreaInfo areaInfo, String km,
			String vaId, int priority, String areaCode, String areaFax, String areaHomepage, String remarks,
			String label, TimeMatch.OperationType useType, ArrayList<DailySchedule> dailySchedules,
			ArrayList<OperationPeriod> operationPeriods, boolean movable) {
		super(registry, lockContainerKey, loadCanal, StructureInfo.StructureKind.BRIDGE, connector, internal, internal0,
				tube, tubeDist, fairwayAdjacent, areaInfo, km, vaId, priority, areaCode, areaFax, areaHomepage,
				remarks, label, useType, dailySchedules, operationPeriods);
		this.movable = movable;
	}

	/**
	 * The arguments go to Span in order, so the third becomes its id, the fourth its index and the
	 * fifth its label.
	 */
	Span addSpan(WaterLevel start, WaterLevel end, String feedline, int start_dmm, String end_dmm,
			WaterLevel linked, SpanType type, float spanHeight) {
		Span s = new Span(start, end, feedline, start_dmm, end_dmm, linked, type, spanHeight);
		this.spans.add(s);
		return s;
	}

	public Span getSpan(int spanIndex) {
		return spans.get(spanIndex);
	}

	public int getSpanCount() {
		return this.spans.size();
	}

	public boolean isMovable() {
		return this.movable;
	}

	@Override
	public String describeLabel(float waterlevel, DisplaySettings displaySettings, CancelFlag relevant) {
		String result = super.describeLabel(waterlevel, displaySettings, relevant);
		StringBuilder prefix = new StringBuilder();

		int highestSpanIndex = 0;
		boolean isBascule = false;
		float highestSpan = 0.0f;
		float widestSpan = 0.0f;

		for (int spanIndex = 0; spanIndex < spans.size(); spanIndex++) {
			Span span = spans.get(spanIndex);

			// Any span whose type is neither UNDEFINED nor FIXEDSPAN marks the whole bridge as
			// movable, both for the BB marker and for the relevance test.
			if (span.type != Bridge.SpanType.UNDEFINED
					&& span.type != Bridge.SpanType.FIXEDSPAN)
				isBascule = true;

			WaterLevel wl = span.start;
			// 1E37F marks an unknown height
			float h = 1E37F;
			// A span's clearance comes from its start level. NAPDEFAULT subtracts the given water
			// level, NAPWATERLEVEL subtracts the stored clearance, CLEARANCE uses the clearance
			// itself, and other known level types use the level as it stands.
			switch (wl.levelType) {
			case UNKNOWN:
				break;
			case NAP:
				switch (wl.napMode) {
				case NAPDEFAULT:
					h = wl.level - waterlevel;
					break;
				case NAPWATERLEVEL:
					h = wl.level - wl.clearance;
					break;
				case CLEARANCE:
					h = wl.clearance;
					break;
				}
				break;
			default:
				h = wl.level;
				break;
			}

			// Because the maximum starts at 0, a span only takes over with a positive clearance.
			// An unknown height stays at 1E37F, which is larger than any real clearance, and that
			// value then suppresses the H part below.
			if (h > highestSpan) {
				highestSpanIndex = spanIndex;
				highestSpan = h;
			}

			widestSpan = Math.max(widestSpan, span.height);
		}

		if (isBascule)
			prefix.append("BB ");

		if (highestSpan != 1E37F) {
			float stuwWaterlevel = 0;
			// For NAP spans the bracketed reference is the given water level for NAPDEFAULT, the
			// stored clearance for NAPWATERLEVEL, and level minus clearance for CLEARANCE. For
			// example, a NAPDEFAULT level of 5.0 at water level 1.2 prints "H3.8 (NAP 1.2) ".
			if (spans.get(highestSpanIndex).start.levelType == WaterLevel.LevelType.NAP) {
				prefix.append("H").append(String.format("%.1f", highestSpan));
				switch (spans.get(highestSpanIndex).start.napMode) {
				case NAPDEFAULT:
					stuwWaterlevel = waterlevel;
					break;
				case NAPWATERLEVEL:
					stuwWaterlevel = spans.get(highestSpanIndex).start.clearance;
					break;
				case CLEARANCE:
					stuwWaterlevel = spans.get(highestSpanIndex).start.level - spans.get(highestSpanIndex).start.clearance;
					break;
				}
				prefix.append(" (NAP ").append(String.format("%.1f", stuwWaterlevel));
				prefix.append(") ");
			} else {
				prefix.append("H").append(String.format("%.1f", highestSpan)).append(" ");
			}
		}

		if (widestSpan != 1E37F) {
			prefix.append("W").append(String.format("%.1f", widestSpan)).append(" ");
		}

		if (getRemarks().length() > 0) {
			prefix.append("VHF").append(getRemarks());
		}

		if (prefix.length() > 0) {
			result = result + "\n" + prefix.toString();
		}

		// Since && binds tighter than ||, the flag is cleared when the W value is below the
		// display width, or when a non-movable bridge is lower than the display height. It is
		// never set back to true here.
		if (widestSpan < displaySettings.getWidth()
				|| !isBascule && highestSpan < displaySettings.getHeight())
			relevant.set(false);

		return result;
	}
}
