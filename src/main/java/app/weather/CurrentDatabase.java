/*
 * Loads a binary current database from external storage and computes a current vector for a point
 * at a given time. loadDatabase reads the header, station records with their event times, moon
 * phase events, per-point harmonics and, in the newest format, a bounding polygon, all into
 * instance fields. getCurrent on a CurrentPoint places the query time between two station event
 * times and turns that position into an hour offset within a 12.416667-hour cycle. It then picks
 * the two neighbouring harmonics and blends each between its minor and major vector by the
 * moon-phase fraction. loadDatabase must run before any query, because queries read the loaded
 * lists and the overall time range.
 */
package app.weather;

import android.os.Environment;

import app.core.DbVersion;
import app.core.GeoUtils;
import app.geo.GeoPoint;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

public class CurrentDatabase {
	/**
	 * Only these three versions are accepted; loadHeader2 rejects anything that compares greater
	 * than CURRENT_VERSION.
	 */
	private static final DbVersion VERSION_1 = new DbVersion(0, 0, 0, 1);
	private static final DbVersion VERSION_2 = new DbVersion(1, 0, 0, 1);
	private static final DbVersion VERSION_3 = new DbVersion(2, 0, 0, 1);
	private static final DbVersion CURRENT_VERSION = VERSION_3;

	/**
	 * Set for VERSION_2 and VERSION_3 files: points carry a mean harmonic, fillInterval widens its
	 * match window to 22350 seconds, and getCurrent blends towards the mean harmonic near the ends
	 * of the cycle.
	 */
	private boolean extended = false;
	/**
	 * Set only for VERSION_3 files; the header then carries a polygon offset and loadDatabase
	 * reads the polygon.
	 */
	private boolean hasExtraData = false;

	/**
	 * Byte offsets read from the header; the loaders seek to these before reading their section.
	 */
	private int stationOffset;
	private int moonPhaseOffset;
	private int pointsOffset;
	private int polygonOffset;

	/**
	 * Earliest start and latest end, in epoch milliseconds, over all stations; 0 means not yet
	 * set. getCurrent returns null outside this range.
	 */
	private long startTime;
	private long endTime;

	private ArrayList<Station> stations = new ArrayList<Station>();
	private ArrayList<PhaseEvent> phases = new ArrayList<PhaseEvent>();

	private GeoPoint boundsMax, boundsMin; // Minimale en Maximale GeoPoints van
											// de Polygon.
	private ArrayList<GeoPoint> polygon = new ArrayList<GeoPoint>();

	/**
	 * Cache of located intervals per station, reused by getInterval while the query time stays
	 * within before..after.
	 */
	private ArrayList<Interval> intervals = new ArrayList<Interval>();

	/**
	 * Station header plus only those event times whose stored type equals the station type;
	 * recordCount is the number of records in the file block, used for skipping, not times.size().
	 */
	class Station extends ForecastEntry {
		short type; // type station
		public ArrayList<Calendar> times = new ArrayList<Calendar>();
		int recordCount;
	}

	public class PhaseEvent {
		public short type;
		public Calendar time;
	}

	class Vec2 {
		float x;
		float y;

		public Vec2(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	public class CurrentPoint {
		final UUID stationId;
		public final GeoPoint position;
		/**
		 * Slot index is harmonic number plus 6, so slots 0..12 hold harmonics -6..6.
		 */
		Harmonic[] harmonics = new Harmonic[13];
		Harmonic meanHarmonic;
		long referenceTime;

		/**
		 * Converts the major and minor magnitudes, which share one angle, to x/y vectors (x from
		 * cosine, y from sine) and stores them in slot n + 6, so n must lie in -6..6. A second
		 * call for the same n overwrites the slot, as happens when loadPoints2 meets a duplicate
		 * point.
		 */
		public void setHarmonic(int n, float major, float minor, float angleRad) {
			float factor = (float) Math.sin(angleRad);
			float y = major * factor;
			float x = major * (float) Math.cos(angleRad);
			float y0 = minor * factor;
			float x0 = minor * (float) Math.cos(angleRad);

			if (harmonics[6 + n] == null) {
				harmonics[6 + n] = new Harmonic();
			}
			harmonics[6 + n].major = new Vec2(x, y);
			harmonics[6 + n].minor = new Vec2(x0, y0);
		}

		/**
		 * Same conversion as setHarmonic, for the mean harmonic that interpolate selects with the
		 * value 99.
		 */
		public void setMeanHarmonic(float major, float minor, float angleRad) {
			float xm = major * (float) Math.cos(angleRad);
			float ym = major * (float) Math.sin(angleRad);
			float xn = minor * (float) Math.cos(angleRad);
			float yn = minor * (float) Math.sin(angleRad);
			this.meanHarmonic = new Harmonic();
			this.meanHarmonic.major = new Vec2(xm, ym);
			this.meanHarmonic.minor = new Vec2(xn, yn);
		}

		public CurrentPoint(GeoPoint p, UUID stationId) {
			position = p;
			this.stationId = stationId;
		}

		/**
		 * Returns the cached interval for the station, refilling it when the query time lies
		 * outside its before..after bounds, or builds, fills and caches a new one; returns null
		 * when fillInterval fails. The search runs over a copy taken under the list's lock, and
		 * any exception there is printed and treated as no cached interval.
		 */
		private Interval getInterval(UUID stationId, Calendar time) {
			// haal de laaste intervalinfo uit de array mit intervals
			Interval result = null;

			try {
				ArrayList<Interval> intervalList;

				synchronized (intervals) {
					intervalList = (ArrayList<Interval>) intervals.clone();
				}

				for (Interval interval : intervalList) {
					if (interval.stationId == stationId) {
						result = interval;
						break;
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// controleer of dit klopt:
			if (result != null) {
				if (time.before(result.before) || time.after(result.after)) {
					// vul de intervalinformatie weer aan
					if (!fillInterval(result, time))
						return null;
				}
			} else {
				result = new Interval();
				result.stationId = stationId;
				result.range = RangePosition.tisInRange;

				if (fillInterval(result, time))
					intervals.add(result);
				else
					return null;
			}
			return result;
		}

		/**
		 * Blends linearly from the minor vector (fraction 0) to the major vector (fraction 1);
		 * minor.x 0.2, major.x 1.0 and fraction 0.25 give 0.4. The value 99 selects the mean
		 * harmonic, any other value slot harmonic + 6.
		 */
		private float[] interpolate(int harmonic, float fraction) {
			Vec2 major, minor;
			if (harmonic == 99) {
				major = meanHarmonic.major;
				minor = meanHarmonic.minor;
			} else {
				major = harmonics[harmonic + 6].major;
				minor = harmonics[harmonic + 6].minor;
			}

			// interpoleer tussen major en minor
			float[] result = new float[2];
			result[0] = minor.x + fraction * (major.x - minor.x);
			result[1] = minor.y + fraction * (major.y - minor.y);
			return result;
		}

		/**
		 * Scans the station times in stored order and sets nearest, before, after and range for
		 * the query time; returns false only when the station is not found.
		 */
		private boolean fillInterval(Interval interval, Calendar time) {
			// && binds tighter than ||, so an interval already marked as before the first time, or
			// after the last, is kept unchanged while the query stays on that side.
			if (interval.range == RangePosition.tisBegin
					&& !time.after(interval.before)
					|| interval.range == RangePosition.tisEnd
					&& !time.before(interval.before))
				// tijdstip valt nog voor het begin of na het einde van de gegevens
				return true;

			Calendar currentTime = Calendar.getInstance();
			Calendar nearestTime = Calendar.getInstance();
			Calendar previousTime = Calendar.getInstance();
			currentTime.setTimeInMillis(0);
			nearestTime.setTimeInMillis(0);
			previousTime.setTimeInMillis(0);

			long maxTimeDifferenceSeconds;

			// 22350 seconds is half the 12.416667-hour cycle used in getCurrent (12.416667 × 3600
			// / 2); 21600 is exactly six hours.
			if (extended)
				maxTimeDifferenceSeconds = 22350;
			else
				maxTimeDifferenceSeconds = 21600; // in seconden

			Station station = findStation(interval.stationId);

			// zoek het vorige tijdstip (is waar), controleer of het juist is
			if (station != null) {
				int i;
				for (i = 0; i < station.times.size(); i++) {
					currentTime = station.times.get(i);

					// vul het interval met de gegevens opgehaald uit de file
					long diff = hoursBetween(currentTime, time);
					// The first time within the window wins, even if a later one is closer. If the
					// query is at or after it, it becomes before and the next time becomes after,
					// or both are this time with range tisEnd at the last entry. If the query is
					// earlier, after is this time and before the previous one, still epoch zero
					// when i is 0.
					if (diff <= maxTimeDifferenceSeconds) // laatste extrema
					{
						interval.nearest = currentTime;
						interval.seconds = hoursBetween(time, currentTime);

						if (!time.before(currentTime)) // element <= jaar,
														// maand, dag, uur,
														// minuut, seconde
						{
							interval.before = currentTime;
							if (i + 1 == station.times.size()) {
								interval.after = currentTime;
								interval.range = RangePosition.tisEnd;
							} else {
								interval.after = station.times.get(i + 1);
								interval.range = RangePosition.tisInRange;
							}
						} else {
							interval.after = currentTime;
							interval.before = previousTime;
							interval.range = RangePosition.tisInRange;
						}
						return true;
					}
					// nearestTime starts at epoch zero, so the first stored time normally replaces
					// it; later ones replace it only when strictly closer.
					if (diff < hoursBetween(nearestTime, time))
						nearestTime = currentTime;

					// Meeting a time later than the query without a match means the query precedes
					// the usable data; before and after are both this time, so getCurrent finds a
					// zero span and returns null.
					if (time.before(currentTime)) {
						interval.nearest = nearestTime;
						interval.seconds = hoursBetween(time, nearestTime);

						// weer helemaal aan het begin gekomen
						// zijn er uberhaupt wel extrema?
						interval.after = currentTime;
						interval.before = currentTime;
						interval.range = RangePosition.tisBegin;

						return true;
					}
					previousTime = currentTime;
				}

				// No match and no later time: the query lies past the data. With no times at all,
				// currentTime is still epoch zero, so all three bounds become epoch zero.
				if (!time.before(currentTime)) // element <= jaar, maand, dag, uur, minuut, seconde
				{
					interval.nearest = currentTime;
					interval.seconds = hoursBetween(time, currentTime);

					// weer helemaal aan het einde gekomen
					// is het wel zinnig om deze data te gebruiken???
					interval.after = currentTime;
					interval.before = currentTime;
					interval.range = RangePosition.tisEnd;
				}
			} else {
				System.out.println("Error in file format");
				return false;
			}

			return true;
		}

		/**
		 * Returns the current as {x, y}, or null when the time lies outside startTime..endTime or
		 * the interval spans zero seconds.
		 */
		public float[] getCurrent(Calendar time) {
			// Controleer of de datum binned het bereik ligt,
			// zoniet geef NULL terug
			if (time.getTimeInMillis() < startTime
					|| time.getTimeInMillis() > endTime)
				return null;

			Calendar nearestTime;

			// determine the interval
			Interval interval = getInterval(stationId, time);

			// use the interval to determine the reference harmonic
			nearestTime = (Calendar) interval.nearest.clone();

			long seconds = hoursBetween(time, nearestTime);
			boolean before = time.before(nearestTime);

			Calendar after = interval.after;
			Calendar before2 = interval.before;

			long seconds2 = hoursBetween(before2, time);
			long seconds3 = hoursBetween(before2, after);

			if (seconds3 == 0)
				return null;

			// Position of the query between before and after, 0 at before and 1 at after; 3 hours
			// into a 6-hour span gives 0.5.
			float fraction = seconds2 / (float) seconds3;

			// Scales the position onto a 12.416667-hour cycle and wraps the second half to
			// negative values, so hours lies within about -6.21..6.21; fraction 0.75 gives 9.3125,
			// wrapped to -3.104.
			float hours = fraction * 12.416667f;
			if (hours > 12.416667f * 0.5f)
				hours -= 12.416667f;

			// roundedDown truncates toward zero and roundedUp rounds away from zero: 2.4 gives 2
			// and 3, -2.4 gives -2 and -3.
			int roundedDown = (int) (hours);
			int roundedUp = (int) (hours < 0 ? Math.floor(hours) : Math.ceil(hours));

			// In extended files any hours beyond +6.0 or below -6.0 ends with roundedUp 99, the
			// mean harmonic. Otherwise a roundedUp of 7 wraps to -6 and -7 wraps to 6, joining the
			// two ends of the cycle.
			if (extended) {
				if (hours > 6.21)
					roundedUp = -6;
				if (hours > 6.0)
					roundedUp = 99;

				if (hours < -6.21)
					roundedUp = 6;
				if (hours < -6.0)
					roundedUp = 99;
			} else {
				if (roundedUp >= 7)
					roundedUp = -6;
				if (roundedUp <= -7)
					roundedUp = 6;
			}

			// The same moon-phase fraction blends minor and major for both neighbouring harmonics.
			float phaseFraction = getPhaseFraction(time);

			float[] v1 = interpolate(roundedDown, phaseFraction);
			// A whole-number hours makes both neighbours the same harmonic, so the single vector
			// is returned.
			if (roundedDown == roundedUp)
				return v1;

			float[] v2 = interpolate(roundedUp, phaseFraction);

			float[] result = new float[2];
			// The blend weight is the fractional part of hours; towards the mean harmonic it is
			// rescaled over 0.21 hours, so hours 6.1 gives 0.1 / 0.21 ≈ 0.476.
			hours = Math.abs(hours % 1.0f);
			if (roundedUp == 99)
				hours /= 0.21f;
			result[0] = v1[0] + hours * (v2[0] - v1[0]);
			result[1] = v1[1] + hours * (v2[1] - v1[1]);
			return result;
		}
	}

	/**
	 * tisBegin: query before the first stored time; tisEnd: at or after the last; tisInRange:
	 * between two times.
	 */
	enum RangePosition {
		tisBegin,
		tisInRange,
		tisEnd
	}

	public class Interval {
		UUID stationId; // station ID
		long seconds; // aantal seconden verschil met het dichtstbijzijnde tijdstip
		Calendar nearest, before, after; // tijdstippen vorige-, nearest- en
											// volgende extreem
		RangePosition range;
	}

	public class Harmonic {
		Vec2 major;
		Vec2 minor;
	}

	/**
	 * Returns the absolute difference in whole seconds, not hours; fractions of a second are
	 * truncated, so 1500 ms gives 1.
	 */
	private long hoursBetween(Calendar time1, Calendar time2) {
		return (Math.abs(time1.getTimeInMillis() - time2.getTimeInMillis()))
				/ 1000;
	}

	/**
	 * Finds the first phase event not earlier than 48 hours before the query (or the last event),
	 * then compares the query with the previous event shifted by two days, relative to the gap
	 * between the two shifted events. Types 0 and 2 give 1 minus that ratio, types 1 and 3 the
	 * ratio, other types 0; events 7 days apart with the query 1 day past the shifted previous
	 * event give ratio 1/7, so type 0 yields about 0.857. Returns 0 when there is no previous
	 * event.
	 */
	public float getPhaseFraction(Calendar time) {
		int firstPhaseIndex = 0;

		while (firstPhaseIndex < phases.size() - 1 &&
			   phases.get(firstPhaseIndex).time.getTimeInMillis() + 1000 *60 * 60 * 48 < time.getTimeInMillis())
			firstPhaseIndex++;
		if (firstPhaseIndex == 0)
			return 0.0f;

		// ingress
		float fraction = 0.0f;

		Calendar nearestPhase = (Calendar) phases
				.get(firstPhaseIndex - 1).time.clone();
		nearestPhase.add(Calendar.DAY_OF_MONTH, 2);

		Calendar nextPhase = (Calendar) phases.get(firstPhaseIndex).time.clone();
		nextPhase.add(Calendar.DAY_OF_MONTH, 2);
		
		long seconds2 = hoursBetween(time, nearestPhase);
		long seconds4 = hoursBetween(nearestPhase, nextPhase);

		if (phases.get(firstPhaseIndex - 1).type == 0
				|| phases.get(firstPhaseIndex - 1).type == 2)
			fraction = 1.0f - seconds2 / (float) seconds4;
		if (phases.get(firstPhaseIndex - 1).type == 1
				|| phases.get(firstPhaseIndex - 1).type == 3)
			fraction = seconds2 / (float) seconds4;

		return fraction;

	}

	/**
	 * Returns true only when every section loads. loadStations must follow loadHeader2 because it
	 * reads from where the header leaves the buffer; the later loaders seek to their own offsets.
	 * Any exception is printed and gives false, and the stream is closed in every case. Calling it
	 * again appends stations and phases a second time.
	 */
	public boolean loadDatabase() {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			System.out.println("No acces to datastorage");
			return false;
		}

		ByteBuffer buff = null;
		// The file lies beside the tide files, under the storage root.
		String fs = GeoUtils.getStorageRoot();
		fs += "/seltefen/tides/currents.db";

		FileInputStream file = null;
		try {
			file = new FileInputStream(fs);
			FileChannel fc = file.getChannel();
			buff = GeoUtils.mapFile(fc, (int)fc.size());

			// load the header data
			if (!loadHeader2(buff))
				return false;

			// load the station list
			if (!loadStations(buff))
				return false;

			// load the moon phase list
			if (!loadMoonPhases2(buff))
				return false;

			// load the points
			if (!loadPoints2(buff))
				return false;

			// Laad de polygoon voor het maximale/minimale GeoPoint ophalen
			if (hasExtraData) {
				if (!loadPolygon2(buff))
					return false;
			}

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	/**
	 * Reads in order a signature, a version int, a total length int that must equal the buffer
	 * limit, then the station, moon phase and points offsets, plus the polygon offset for
	 * VERSION_3.
	 */
	private boolean loadHeader2(ByteBuffer buff) {
		System.out.println("loadHeader()");

		// header check
		GeoUtils.checkSignature("WinGPS_Currents_DB", buff);

		// verify the version
		DbVersion version = new DbVersion(buff.getInt());
		if (version.compareTo(CURRENT_VERSION) > 0) {
			System.out.println("Version newer than current.");
			return false;
		}

		if (!version.equals(VERSION_1) && !version.equals(VERSION_2)
				&& !version.equals(VERSION_3)) {
			System.out.println("Version unknown");
			return false;
		}

		// verify the file length
		if (buff.getInt() != buff.limit()) {
			System.out.println();
			return false;
		}

		if (version.equals(VERSION_2) || version.equals(VERSION_3))
			extended = true;

		if (version.equals(VERSION_3))
			hasExtraData = true;

		stationOffset = buff.getInt();
		moonPhaseOffset = buff.getInt();
		pointsOffset = buff.getInt();

		if (hasExtraData)
			polygonOffset = buff.getInt();

		return true;
	}

	/**
	 * Each event is 9 bytes: an unsigned type byte and a double converted by GeoUtils.toDate;
	 * events are appended in file order, which getPhaseFraction scans from the start.
	 */
	private boolean loadMoonPhases2(ByteBuffer buff) {
		System.out.println("loadMoonPhases()");

		// load the events
		buff.position(moonPhaseOffset);
		int moonPhaseCount = buff.getInt();

		for (int i = 0; i < moonPhaseCount; i++) {
			short type = (short) (buff.get() & 0xff);
			Calendar time = Calendar.getInstance();
			time.setTime(GeoUtils.toDate(buff.getDouble()));
			PhaseEvent moonPhase = new PhaseEvent();
			moonPhase.type = type;
			moonPhase.time = time;
			phases.add(moonPhase);
		}

		return true;
	}

	/**
	 * Reads the station headers from the current buffer position: UUID, title, position, unsigned
	 * type byte, record count, and min and max time doubles, widening startTime and endTime to
	 * cover every station. Event times sit in a separate block and are loaded afterwards per
	 * station.
	 */
	private boolean loadStations(ByteBuffer buff) {
		System.out.println("loadRefStations()");

		// geometry start...
		int refStationCount = buff.getInt();
		Date minTime, maxTime;
		for (int i = 0; i < refStationCount; i++) { // loop through ref stations
			UUID uuid = GeoUtils.readUuid(buff);
			String title = GeoUtils.readString(buff);
			GeoPoint position = GeoUtils.readGeoPoint(buff);
			short stationType = (short) (buff.get() & 0xff);
			int recordCount = buff.getInt();
			minTime = GeoUtils.toDate(buff.getDouble());
			maxTime = GeoUtils.toDate(buff.getDouble());
			if (minTime.getTime() < startTime || startTime == 0)
				startTime = minTime.getTime();
			if (maxTime.getTime() > endTime || endTime == 0)
				endTime = maxTime.getTime();

			Station station = new Station();
			station.recordCount = recordCount;
			station.uuid = uuid;
			station.title = title;
			station.location = position;
			station.type = stationType;
			station.startTime.setTime(minTime);
			station.endTime.setTime(maxTime);
			stations.add(station);
		}

		for (int i = 0; i < stations.size(); i++) {
			loadStationEvents(buff, stations.get(i));
		}

		return true;
	}

	/**
	 * Seeks four bytes past stationOffset and walks the per-station blocks by UUID until this
	 * station's block, skipping each other block by 25 bytes per record less 16. Each record is 25
	 * bytes: a time double, a type byte and 16 skipped bytes; only times whose type is 0 or 1 and
	 * equals the station type are kept.
	 */
	private void loadStationEvents(ByteBuffer buff, Station station) {
		// Vind de juiste station
		buff.position(stationOffset + 4);
		UUID uuid = null;
		while (!station.uuid.equals(uuid)) {
			uuid = GeoUtils.readUuid(buff);
			if (!uuid.equals(station.uuid))
				buff.position(buff.position() + 25 *
							  findStation(uuid).recordCount - 16);
		}

		short stationType = station.type;
		int recordCount = findStation(uuid).recordCount;

		for (int i = 0; i < recordCount; i++) {
			Calendar time = Calendar.getInstance();
			time.setTime(GeoUtils.toDate(buff.getDouble()));
			short type = (short) (buff.get() & 0xff);

			boolean match = false;

			// klopt het type overeen?
			if (type == 0 && stationType == 0)
				match = true;
			if (type == 1 && stationType == 1)
				match = true;

			if (match)
				station.times.add(time);

			buff.position(buff.position() + 16);
		}
	}

	/**
	 * Linear search by UUID equality; returns null when no station matches.
	 */
	private Station findStation(UUID uuid) {
		for (Station refStation : stations) {
			if (refStation.uuid.equals(uuid)) {
				return refStation;
			}
		}
		return null;
	}

	/**
	 * Each point record holds a station UUID, a position, 13 harmonic triples for -6..6 and, in
	 * extended files, a mean triple. A record with the same station and exactly the same
	 * coordinates as an earlier one updates that point instead of adding another. The list ends
	 * sorted ascending by the position's sort key.
	 */
	private boolean loadPoints2(ByteBuffer buff) {
		System.out.println("loadPoints()");
		buff.position(pointsOffset);

		// geometry start...
		int pointCount = buff.getInt();
		for (int i = 0; i < pointCount; i++) { // loop through points
			UUID stationId = GeoUtils.readUuid(buff);
			GeoPoint point = GeoUtils.readGeoPoint(buff);

			int index = findPointIndex(stationId, point);

			CurrentPoint currentPoint;
			if (index == -1) {
				currentPoint = new CurrentPoint(point, stationId);
				points.add(currentPoint);
			} else
				currentPoint = points.get(index);

			for (int n = -6; n <= 6; n++) {

				// Java evaluates the arguments left to right, so each triple is read as major,
				// minor, angle.
				currentPoint.setHarmonic(n, buff.getFloat(), buff.getFloat(),
						buff.getFloat());
			}

			// load the mean harmonics
			if (extended) {
				currentPoint.setMeanHarmonic(buff.getFloat(), buff.getFloat(),
						buff.getFloat());
				currentPoint.referenceTime = 22350;
			}
		}

		// sort the points by position
		Collections.sort(points, new Comparator<CurrentPoint>() {
			@Override
			public int compare(CurrentPoint p1, CurrentPoint p2) {
				if (p1.position.getSortKey() > p2.position.getSortKey())
					return 1;
				if (p1.position.getSortKey() < p2.position.getSortKey())
					return -1;
				return 0;
			}
		});

		return true;
	}

	/**
	 * Loaded points, merged per station and position and sorted by loadPoints2.
	 */
	public ArrayList<CurrentPoint> points = new ArrayList<CurrentPoint>();

	/**
	 * Requires equal station UUID and exactly equal X and Y; returns -1 when no point matches.
	 */
	private int findPointIndex(UUID stationId, GeoPoint p) {
		for (int i = 0; i < points.size(); i++) {
			CurrentPoint current = points.get(i);

			if (current.stationId.equals(stationId)
					&& current.position.getY() == p.getY()
					&& current.position.getX() == p.getX())
				return i;
		}

		return -1;
	}

	/**
	 * Reads a point count and that many positions into polygon. The first point seeds both bounds
	 * as copies; after that boundsMax keeps the largest X and smallest Y, and boundsMin the
	 * smallest X and largest Y. With a count of zero both bounds stay null.
	 */
	private boolean loadPolygon2(ByteBuffer buff) {
		System.out.println("loadPolygon()");

		// Haal de polygoon op voor het bepalen
		// van het maximale/minimale GeoPoint
		buff.position(polygonOffset);

		// geometry start...
		int pointCount = buff.getInt();
		for (int i = 0; i < pointCount; i++) { // loop through points
			GeoPoint point = GeoUtils.readGeoPoint(buff);
			if (i == 0) {
				boundsMin = new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
				boundsMax = new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
			} else {
				boundsMax.setX(Math.max(point.getX(), boundsMax.getX()));
				boundsMax.setY(Math.min(point.getY(), boundsMax.getY()));

				boundsMin.setX(Math.min(point.getX(), boundsMin.getX()));
				boundsMin.setY(Math.max(point.getY(), boundsMin.getY()));
			}

			polygon.add(point);
		}

		return true;
	}
}
