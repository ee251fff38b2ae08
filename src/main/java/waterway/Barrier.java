package waterway;

import app.core.Vec3;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A barrier across a fairway, made up of a list of barrier elements.
 */
public class Barrier extends ManagedArea {

	/**
	 * An enumeration of possible types of barrier.
	 *
	 */
	public enum BarrierType {
		/**
		 * The kinds of barrier a Barrier can be.
		 */
		WEIR, FLOODGATE, STORMSURGEBARRIER;
	}

	/**
	 * A single element of a barrier.
	 */
	public class Element {

		/**
		 * Water level at the start of this element.
		 */
		private final WaterLevel start;

		/** An identifier for the tube of this barrier. */
		private final int id;
		/**
		 * The label (if any) of this barrier element.
		 */
		private final String name;

		/**
		 * Water level at the end of this element.
		 */
		private final WaterLevel end;
		/**
		 * The width of this barrier element.
		 */
		private final float width;

		Element(WaterLevel start, int id, String name, WaterLevel end, float width) {
			this.start = start;
			this.id = id;
			this.name = name;
			this.end = end;
			this.width = width;
		}

		public WaterLevel getStart() {
			return this.start;
		}

		public int getId() {
			return id;
		}

		/**
		 * Retourneert de aanduiding van dit stuwelement.
		 * 
		 * @return De aanduiding van dit stuwelement.
		 */
		public String getName() {
			return name;
		}

		public WaterLevel getEnd() {
			return this.end;
		}

		public float getWidth() {
			return width;
		}

	}

	/** Het type van deze stuw. */
	private final BarrierType barrierType;

	private final boolean adjustable; // Is deze stuw te bedienen?
	/** Een lijst met stuwelementen. */
	private final ArrayList<Barrier.Element> elements;

	Barrier(WaterwayNetwork registry, UUID barrierKey, int loadCanal, String connector, String internal,
			Vec3 internal0, Fairway tube, double tubeDist, boolean fairwayAdjacent, AreaInfo areaInfo, String km,
			String vaId, int priority, String areaCode, String areaFax, String areaHomepage, String remarks,
			boolean adjustable, BarrierType barrierType) {
		// Barriers never get the schedule-based flag that OpeningSchedule derives; it is always
		// false here.
		super(registry, barrierKey, loadCanal, StructureInfo.StructureKind.BARRIER, connector, internal, internal0,
				tube, tubeDist, fairwayAdjacent, areaInfo, km, vaId, priority, areaCode, areaFax, areaHomepage, false,
				remarks);
		this.adjustable = adjustable;
		// Starts empty; elements are added one by one through addElement.
		this.elements = new ArrayList<>();
		this.barrierType = barrierType;
	}

	/**
	 * Retourneert het aantal stuwelementen.
	 * 
	 * @return Het aantal stuwelementen.
	 */
	public int getElementCount() {
		return elements.size();
	}

	/**
	 * Retourneert of deze stuw bedienbaar is.
	 * 
	 * @return <TT>true</TT> indien deze stuw bedienbaar is.
	 */
	public boolean isAdjustable() {
		return adjustable;
	}

	public BarrierType getBarrierType() {
		return barrierType;
	}

	/**
	 * Elements stay in insertion order, which is the index order used by getElement.
	 */
	Barrier.Element addElement(WaterLevel start, int id, String name, WaterLevel end, float width) {
		Barrier.Element e = new Element(start, id, name, end, width);
		this.elements.add(e);
		return e;
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to getElementCount() - 1.
	 */
	public Barrier.Element getElement(int barrierElementIndex) {
		return elements.get(barrierElementIndex);
	}

}
