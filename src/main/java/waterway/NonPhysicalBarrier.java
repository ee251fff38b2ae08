/*
 * A non-physical barrier on the opening-schedule base, with structure kind NONPHYSBARRIER. It adds
 * a one-way mode and a list of numbered text notes that addEntry appends.
 */
package waterway;

import app.core.Vec3;
import java.util.ArrayList;
import java.util.UUID;

public class NonPhysicalBarrier extends OpeningSchedule {
	public enum OneWayMode {
		wnbtUndefined,
		wnbtOnewayTraffic
	}
	class Note {
		int index;
		String text;

		Note(int index, String text) {
			this.index = index;
			this.text = text;
		}
	}

	private final ArrayList<NonPhysicalBarrier.Note> entries=new ArrayList<>();
	OneWayMode type;

	NonPhysicalBarrier(WaterwayNetwork registry, UUID key, int id, String internal, String name, Vec3 routePoint,
			Fairway tube, double tubeDist, boolean fairwayAdjacent, AreaInfo areaInfo, String km,
			String vaId, int priority, String areaCode, String areaFax, String areaHomepage, String remarks,
			String label, TimeMatch.OperationType useType, ArrayList<DailySchedule> dailySchedules,
			ArrayList<OperationPeriod> operationPeriods, OneWayMode type) {
		// The id, internal, name and routePoint arguments fill the positions the base calls
		// loadCanal, connector, internal and internal0.
		super(registry, key, id, StructureInfo.StructureKind.NONPHYSBARRIER, internal, name, routePoint, tube, tubeDist,
				fairwayAdjacent, areaInfo, km, vaId, priority, areaCode, areaFax, areaHomepage, remarks, label, useType,
				dailySchedules, operationPeriods);
		this.type = type;
	}

	/**
	 * Notes keep call order; the first argument becomes the note's index and the second its text.
	 */
	NonPhysicalBarrier.Note addEntry(int tubeCandlePattern, String symbolCode) {
		NonPhysicalBarrier.Note e=new NonPhysicalBarrier.Note(tubeCandlePattern, symbolCode);
		this.entries.add(e);
		return e;
	}

}
