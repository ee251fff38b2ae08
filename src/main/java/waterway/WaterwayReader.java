/*
 * Parses a binary waterway network from a memory-mapped file into a WaterwayNetwork, one section
 * at a time in a fixed order: junction points, fairways with their nodes and segment links,
 * reserve areas with their notices, authority profiles, structures, and finally the deferred
 * references. Every read method pulls fields from the same ByteBuffer in exact sequence, so
 * changing the size or order of one field shifts every later read. Failures are reported by
 * setting an ErrorCode and returning false. Cancellation of the AsyncTask is polled between
 * records and stops the load early. Segment links to structures and crafts are queued as
 * PendingReference entries while parsing and are resolved only after all structures have been
 * created.
 */
package waterway;

import android.os.AsyncTask;

import app.core.DateUtil;
import app.core.ErrorCode;
import app.core.GeoUtils;
import app.core.Vec3;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.UUID;

public class WaterwayReader {
    /**
     * Craft links queued by readSectionLinks. Each holds a segment and a raw index that
     * resolveReferences later checks against the segments of that segment's own fairway track
     * chain.
     */
    private ArrayList<PendingReference> craftRefs;
    /**
     * Structure links queued by readSectionLinks for point records. Their indices refer to objects
     * that readObjects creates later, which is why they can't be resolved while fairways are read.
     */
    private ArrayList<PendingReference> structureRefs;
    /**
     * Scratch list reused by readStructureDetails for each operation period's holiday entries. It
     * is cleared at the start of every period record.
     */
    private ArrayList<Holiday> holidays = new ArrayList<>();
    private WaterwayNetwork model;
    /**
     * Polled between records and sections. Once it reports cancellation, the readers return early
     * and the model stays partly filled.
     */
    private AsyncTask task;

    public WaterwayReader(WaterwayNetwork model, AsyncTask task) {
        this.model = model;
        // Both lists start empty, and load clears them only on its success path. An earlier load
        // that failed or was cancelled on the same reader leaves entries that a later load would
        // also try to resolve.
        this.craftRefs = new ArrayList<>(); //remember assignments
        this.structureRefs = new ArrayList<>();
        this.task = task;
    }

    // error codes: 0 = no error, 65567 = parse error, 65572 = buffer underflow
    private boolean readSectionLinks(ByteBuffer dataStream, Fairway fairway, int iCount, ErrorCode err) {
        // Each record holds start and end positions (doubles), a width float, a craft count and a
        // structure index, followed by that many craft ints. A point record (start == end) must
        // name a structure and carry no crafts. A span record must have structure index -1.
        // Example: 10.0..10.0 with structure 4 and 0 crafts passes; 10.0..12.5 with structure 4
        // fails with the parse code.
        int index, i;

        err.setCode(0);
        for (index = 0; index < iCount; index++) {
            double startPos = dataStream.getDouble();
            double endPos = dataStream.getDouble();
            float width = dataStream.getFloat();
            int numCrafts = dataStream.getInt();
            int structureIndex = dataStream.getInt();
            // Reversed ranges are rejected before addSegment runs, so a failing record adds no
            // segment to the fairway.
            if (endPos < startPos) {
                err.setCode(65567);
                return false;
            }

            if (startPos == endPos) {
                // point assignment
                if (structureIndex == -1 || numCrafts > 0) {
                    err.setCode(65567);
                    return false;
                }
            } else {
                // segment assignment
                if (structureIndex != -1) {
                    err.setCode(65567);
                    return false;
                }
            }

            // The segment is created before its craft indices are read. The indices are not
            // validated here; they are only queued with this segment as the target.
            FairwaySegment section = fairway.addSegment(startPos, endPos, width);
            if (numCrafts > 0) {
                for (i = 0; i < numCrafts; i++) {
                    // Craft indices sit directly after the fixed fields of this record, so they
                    // must be consumed here even though resolution happens later. A zero or
                    // negative count reads none.
                    int craftIndex = dataStream.getInt(); //craft index
                    PendingReference pend = new PendingReference();
                    pend.target = section;
                    pend.index = craftIndex;
                    craftRefs.add(pend);
                }
            }
            // Given the checks above, only point records reach this with an index other than -1. A
            // point record whose index is below -1 passes validation but queues nothing.
            if (structureIndex > -1) {
                PendingReference pend = new PendingReference();
                pend.target = section;
                pend.index = structureIndex;
                structureRefs.add(pend);
            }
        }
        return true;
    }

    /**
     * Each node is x, y, z, a distance (all doubles) and a trailing int passed straight to
     * addNode. One Vec3 is refilled and passed for every node. Nothing here validates the values,
     * and a count of zero or less reads nothing.
     */
    private void readPoints(ByteBuffer dataStream, Fairway fairway, int iCount) {
        int index;
        Vec3 pt = new Vec3();

        for (index = 0; index < iCount; index++) {
            pt.x = dataStream.getDouble();
            pt.y = dataStream.getDouble();
            pt.z = dataStream.getDouble();
            double distance = dataStream.getDouble();
            fairway.addNode(pt, distance, dataStream.getInt());
        }
    }

    /**
     * Each fairway record is a UUID, start and end junction indices, a node count, a reference
     * point, length, width, a sea-area byte and a segment-link count. A name string, the node
     * records and the segment-link records follow. Junction indices must lie in [0,
     * getJunctionCount()), so readGeometries must run first. With 5 junctions, endNode 5 is
     * rejected.
     */
    private boolean readStructures(ByteBuffer dataStream, int iCount, ErrorCode err) {
        int i, startNode, endNode, point_count, numSecs;
        err.setCode(0);

        UUID wwnId;
        String name;
        RegionMasks.Region2 seaArea;
        double length, width;
        byte nType;
        // Reused for every record's reference point; it is filled before each addPipe call.
        Vec3 pt = new Vec3();

        for (i = 0; i < iCount; i++) {
            wwnId = GeoUtils.readUuid(dataStream);
            startNode = dataStream.getInt();
            endNode = dataStream.getInt();
            point_count = dataStream.getInt();
            pt.x = dataStream.getDouble();
            pt.y = dataStream.getDouble();
            pt.z = dataStream.getDouble();
            length = dataStream.getDouble();
            width = dataStream.getDouble();
            nType = dataStream.get();
            numSecs = dataStream.getInt();

            try {
                // Only bytes 0..11 map to a sea area. Any other value becomes the parse code
                // before the name or nodes are read.
                seaArea = parseSeaArea(nType);
            } catch (Exception ex) {
                err.setCode(65567);
                return false;
            }

            // The indices are checked after the fixed fields but before the name string, so a bad
            // record leaves the buffer positioned at its name.
            if (startNode < 0 || startNode >= model.getJunctionCount() || endNode < 0 || endNode >= model.getJunctionCount()
                    || point_count < 0) {
                err.setCode(65567);
                return false;
            }

            name = GeoUtils.readString(dataStream);

            // The loop index i is passed as the fairway's position. readAreas and readObjects
            // later refer to fairways by an index bounded by getPipeCount, so fairway order in the
            // file matters.
            Fairway track = model.addPipe(wwnId, i, model.getJunction(startNode), model.getJunction(endNode), pt, length, width, name, seaArea);
            readPoints(dataStream, track, point_count); //points

            // Cancellation returns true with the loop unfinished. load then sees the cancelled
            // task and stops before reading any later section.
            if (task.isCancelled()) {
                return true;
            }
            //sections
            if (!readSectionLinks(dataStream, track, numSecs, err)) {
                return false;
            }

            if (task.isCancelled()) {
                return true;
            }
        }
        return true;
    }

    /**
     * Reads a level float, a level-type byte, a vertical float and a vertical-reference byte, 10
     * bytes in all. On an unknown enum byte or a buffer underflow it returns null with err set.
     * Callers test err.getCode() after each call rather than the null. This is the only reader
     * here that maps BufferUnderflowException to the underflow code; elsewhere the exception
     * propagates out of load.
     */
    private WaterLevel readWaterLevel(ByteBuffer dataStream, ErrorCode err) {
        WaterLevel tank;
        WaterLevel.LevelType waterLvl;
        float level, vert;
        byte a1, a2;
        WaterLevel.NapMode vertic;
        try {
            // Resetting err on every call means a caller checking the code right after this call
            // sees only this read's outcome.
            err.setCode(0);
            level = dataStream.getFloat();
            a1 = dataStream.get();
            vert = dataStream.getFloat();
            a2 = dataStream.get();
            try {
                waterLvl = parseWaterLevelType(a1);
                vertic = parseVerticalRefType(a2);
            } catch (Exception e) {
                err.setCode(65567);
                return null;
            }

            // The constructor takes level, level type, vertical value and vertical reference in
            // that order, which matches the read order.
            tank = new WaterLevel(level, waterLvl, vert, vertic);
            return tank;
        } catch (BufferUnderflowException ex) {
            err.setCode(65572);
            return null;
        }
    }

    /**
     * Accepts barrier-type bytes 0..2. Any other value throws a plain Exception, which readObjects
     * turns into the parse code.
     */
    private Barrier.BarrierType parseBarrierType(byte a) throws Exception {
        switch (a) {
            case 0:
                return Barrier.BarrierType.WEIR;
            case 1:
                return Barrier.BarrierType.FLOODGATE;
            case 2:
                return Barrier.BarrierType.STORMSURGEBARRIER;
            default:
                throw new Exception();
        }
    }

    /**
     * Accepts span-type bytes 0..16. The byte is validated only after the whole span record has
     * been consumed.
     */
    private Bridge.SpanType parseBridgeType(byte a) throws Exception {
        switch (a) {
            case 0:
                return Bridge.SpanType.UNDEFINED;
            case 1:
                return Bridge.SpanType.BASCULEBRIDGE;
            case 2:
                return Bridge.SpanType.DOUBLEBASCULEBRIDGE;
            case 3:
                return Bridge.SpanType.DOUBLESWINGBRIDGE;
            case 4:
                return Bridge.SpanType.DRAWBRIDGE;
            case 5:
                return Bridge.SpanType.DOUBLEDRAWBRIDGE;
            case 6:
                return Bridge.SpanType.SWINGBRIDGE;
            case 7:
                return Bridge.SpanType.ROLLINGBASCULEBRIDGE;
            case 8:
                return Bridge.SpanType.DOUBLEROLLINGBASCULEBRIDGE;
            case 9:
                return Bridge.SpanType.LIFTBRIDGE;
            case 10:
                return Bridge.SpanType.TRAPDOORBRIDGE;
            case 11:
                return Bridge.SpanType.PONTOONSWINGBRIDGE;
            case 12:
                return Bridge.SpanType.PONTOONBRIDGE;
            case 13:
                return Bridge.SpanType.RETRACTABLEBRIDGE;
            case 14:
                return Bridge.SpanType.FIXEDSPAN;
            case 15:
                return Bridge.SpanType.STRAUSSBASCULEBRIDGE;
            case 16:
                return Bridge.SpanType.TRANSPORTERBRIDGE;
            default:
                throw new Exception();
        }
    }

    /**
     * Accepts notice-type bytes 0..9. Each resulting value selects one record layout in
     * readNotices.
     */
    private NavigationFeature.FeatureType parseNoticeType(byte a) throws Exception {
        switch (a) {
            case 0:
                return NavigationFeature.FeatureType.VESSELSIZE;
            case 1:
                return NavigationFeature.FeatureType.DIRECTION;
            case 2:
                return NavigationFeature.FeatureType.SHIPPINGCLASS;
            case 3:
                return NavigationFeature.FeatureType.CURRENT;
            case 4:
                return NavigationFeature.FeatureType.PERMIT;
            case 5:
                return NavigationFeature.FeatureType.VHFREPORT;
            case 6:
                return NavigationFeature.FeatureType.VHFSECTOR;
            case 7:
                return NavigationFeature.FeatureType.BANK;
            case 8:
                return NavigationFeature.FeatureType.COMMERCEEXCEPT;
            case 9:
                return NavigationFeature.FeatureType.INFORMATION;
            default:
                throw new Exception();
        }
    }

    /**
     * Accepts direction bytes 0..2 for VHF report notices.
     */
    private VhfReport.VhfDirection parseSignType(byte a) throws Exception {
        switch (a) {
            case 0:
                return VhfReport.VhfDirection.NEGATIVE;
            case 1:
                return VhfReport.VhfDirection.BOTH;
            case 2:
                return VhfReport.VhfDirection.POSITIVE;
            default:
                throw new Exception();
        }
    }

    /**
     * Accepts holiday-type bytes 0..10. readStructureDetails abandons the whole details block on
     * any other value.
     */
    private Holiday.HolidayType parseHolidayType(byte a) throws Exception {
        switch (a) {
            case 0:
                return Holiday.HolidayType.FIXEDDATE;
            case 1:
                return Holiday.HolidayType.GOODFRIDAY;
            case 2:
                return Holiday.HolidayType.EASTER;
            case 3:
                return Holiday.HolidayType.EASTERMONDAY;
            case 4:
                return Holiday.HolidayType.ASCENSIONDAY;
            case 5:
                return Holiday.HolidayType.PENTECOST;
            case 6:
                return Holiday.HolidayType.PENTECOSTMONDAY;
            case 7:
                return Holiday.HolidayType.CORPUSCHRISTI;
            case 8:
                return Holiday.HolidayType.NLKONINGINNEDAG;
            case 9:
                return Holiday.HolidayType.NLBEVRIJDINGSDAG5;
            case 10:
                return Holiday.HolidayType.DEBUSSUNDBETTAG;
            default:
                throw new Exception();
        }
    }

    /**
     * Accepts the three direction modes 0..2. It is used both for operation periods and for time
     * slots.
     */
    private RegionMasks.WwdMode parseWwdType(byte a) throws Exception {
        switch (a) {
            case 0:
                return RegionMasks.WwdMode.wwdAll;
            case 1:
                return RegionMasks.WwdMode.wwdPositive;
            case 2:
                return RegionMasks.WwdMode.wwdNegative;
            default:
                throw new Exception();
        }
    }

    /**
     * Accepts crossing-type bytes 0..9 for fixed structures.
     */
    private FixedStructure.StructureType parseCrossingType(byte a) throws Exception {
        switch (a) {
            case 0:
                return FixedStructure.StructureType.UNDEFINED;
            case 1:
                return FixedStructure.StructureType.AQUEDUCT;
            case 2:
                return FixedStructure.StructureType.TUNNEL;
            case 3:
                return FixedStructure.StructureType.SIPHON;
            case 4:
                return FixedStructure.StructureType.CABLE;
            case 5:
                return FixedStructure.StructureType.PIPELINE;
            case 6:
                return FixedStructure.StructureType.CONVEYERBELT;
            case 7:
                return FixedStructure.StructureType.FORMERSTRUCTURE;
            case 8:
                return FixedStructure.StructureType.POWERLINE;
            case 9:
                return FixedStructure.StructureType.GANTRY;
            default:
                throw new Exception();
        }
    }

    /**
     * Decides which tail layout readObjects reads after the common object header. Bytes 0..6 are
     * accepted.
     */
    private StructureInfo.StructureKind parseStructureType(byte a) throws Exception {
        switch (a) {
            case 0:
                return StructureInfo.StructureKind.BARRIER;
            case 1:
                return StructureInfo.StructureKind.BRIDGE;
            case 2:
                return StructureInfo.StructureKind.FIXEDSTRUCTURE;
            case 3:
                return StructureInfo.StructureKind.LOCK;
            case 4:
                return StructureInfo.StructureKind.NONPHYSBARRIER;
            case 5:
                return StructureInfo.StructureKind.SHIPTUNNEL;
            case 6:
                return StructureInfo.StructureKind.BOATLIFT;
            default:
                throw new Exception();
        }
    }

    /**
     * Accepts authority bytes 0..21 for profiles read by readNames.
     */
    private ManagedArea.ManagedAreaOwner parseAuthorityType(byte a) throws Exception {
        switch (a) {
            case 0:
                return ManagedArea.ManagedAreaOwner.UNKNOWN;
            case 1:
                return ManagedArea.ManagedAreaOwner.NL_MINISTRYOFDEFENCE;
            case 2:
                return ManagedArea.ManagedAreaOwner.NL_DGSM;
            case 3:
                return ManagedArea.ManagedAreaOwner.NL_RVOB;
            case 4:
                return ManagedArea.ManagedAreaOwner.ENERGYTRANSPORT;
            case 5:
                return ManagedArea.ManagedAreaOwner.NL_MUNICIPALITY;
            case 6:
                return ManagedArea.ManagedAreaOwner.FOREIGNMUNICIPALITY;
            case 7:
                return ManagedArea.ManagedAreaOwner.MUNICIPALPORTADMINISTRATION;
            case 8:
                return ManagedArea.ManagedAreaOwner.PORTADMINISTRATION;
            case 9:
                return ManagedArea.ManagedAreaOwner.HOOGHEEMRAADSCHAP;
            case 10:
                return ManagedArea.ManagedAreaOwner.HEEMRAADSCHAP;
            case 11:
                return ManagedArea.ManagedAreaOwner.PORTAUTHORITY;
            case 12:
                return ManagedArea.ManagedAreaOwner.NL_MINISTRYOFAGRICULTURE;
            case 13:
                return ManagedArea.ManagedAreaOwner.NL_NS;
            case 14:
                return ManagedArea.ManagedAreaOwner.PRIVATE;
            case 15:
                return ManagedArea.ManagedAreaOwner.PROVINCE;
            case 16:
                return ManagedArea.ManagedAreaOwner.BE_HETRIJK;
            case 17:
                return ManagedArea.ManagedAreaOwner.RECREATION;
            case 18:
                return ManagedArea.ManagedAreaOwner.NL_RIJKSWATERSTAAT;
            case 19:
                return ManagedArea.ManagedAreaOwner.DE_WASSERUNDSCHIFFFAHRTSAMT;
            case 20:
                return ManagedArea.ManagedAreaOwner.WATERSCHAP;
            case 21:
                return ManagedArea.ManagedAreaOwner.FR_VNFDT;
            default:
                throw new Exception();
        }
    }

    /**
     * Accepts vertical-reference bytes 0..3 for readWaterLevel.
     */
    private WaterLevel.NapMode parseVerticalRefType(byte a) throws Exception {
        switch (a) {
            case 0:
                return WaterLevel.NapMode.UNKNOWN;
            case 1:
                return WaterLevel.NapMode.NAPDEFAULT;
            case 2:
                return WaterLevel.NapMode.NAPWATERLEVEL;
            case 3:
                return WaterLevel.NapMode.CLEARANCE;
            default:
                throw new Exception();
        }
    }

    /**
     * Only bytes 0 and 1 are valid traffic modes.
     */
    private NonPhysicalBarrier.OneWayMode parseTrafficType(byte a) throws Exception {
        switch (a) {
            case 0:
                return NonPhysicalBarrier.OneWayMode.wnbtUndefined;
            case 1:
                return NonPhysicalBarrier.OneWayMode.wnbtOnewayTraffic;
            default:
                throw new Exception();
        }
    }

    /**
     * Accepts operation-kind bytes 0..3. Only the last kind, ASSPECIFIED, makes
     * readStructureDetails read an extra target-details block.
     */
    private OperationPeriod.OperationKind parseOperationType(byte a) throws Exception {
        switch (a) {
            case 0:
                return OperationPeriod.OperationKind.NOOPERATION;
            case 1:
                return OperationPeriod.OperationKind.ASNORMAL;
            case 2:
                return OperationPeriod.OperationKind.ASWEEKDAY;
            case 3:
                return OperationPeriod.OperationKind.ASSPECIFIED;
            default:
                throw new Exception();
        }
    }

    /**
     * Unlike the other parsers, this one does not throw. Unknown bytes map to wotReadError, which
     * readStructureDetails tests to fail the details block. It is static and package-visible.
     */
    static TimeMatch.OperationType parseWotType(byte a) {
        switch (a) {
            case 0:
                return TimeMatch.OperationType.wotUnknown;
            case 1:
                return TimeMatch.OperationType.wotSelfService;
            case 2:
                return TimeMatch.OperationType.wotRemoteControl;
            case 3:
                return TimeMatch.OperationType.wotSelfRemote;
            case 4:
                return TimeMatch.OperationType.wotDetection;
            case 5:
                return TimeMatch.OperationType.wotButton;
            case 6:
                return TimeMatch.OperationType.wotMobileCrew;
            case 7:
                return TimeMatch.OperationType.wotKeeper;
            case 8:
                return TimeMatch.OperationType.wotKey;
            default:
                return TimeMatch.OperationType.wotReadError;
        }
    }

    /**
     * Accepts only bits 0 and 1. Any higher bit throws, including the sign bit of a negative byte,
     * because the byte is sign-extended before masking. Examples: 3 returns 3, 2 returns 2, 4
     * throws, and (byte) 0x81 throws.
     */
    private byte parseBitFlags(byte flgs) throws Exception {
        byte val = 0;
        if ((flgs & (~3)) != 0) {
            throw new Exception();
        }
        if ((flgs & 1) == 1) {
            val |= 1;
        }
        if ((flgs & 2) == 2) {
            val |= 2;
        }
        return val;
    }

    /**
     * Accepts level-type bytes 0..8 for readWaterLevel.
     */
    private WaterLevel.LevelType parseWaterLevelType(byte a) throws Exception {
        switch (a) {
            case 0:
                return WaterLevel.LevelType.UNKNOWN;
            case 1:
                return WaterLevel.LevelType.BOEZEMLEVEL;
            case 2:
                return WaterLevel.LevelType.MEANWATERLEVEL;
            case 3:
                return WaterLevel.LevelType.CANALLEVEL;
            case 4:
                return WaterLevel.LevelType.LAKELEVEL;
            case 5:
                return WaterLevel.LevelType.NAP;
            case 6:
                return WaterLevel.LevelType.POLDERLEVEL;
            case 7:
                return WaterLevel.LevelType.WEIRLEVEL;
            case 8:
                return WaterLevel.LevelType.HSWLEVEL;
            default:
                throw new Exception();
        }
    }

    /**
     * Accepts sea-area bytes 0..11 for fairway records.
     */
    private RegionMasks.Region2 parseSeaArea(byte a) throws Exception {
        switch (a) {
            case 0:
                return RegionMasks.Region2.NORTHSEA;
            case 1:
                return RegionMasks.Region2.WADDENSEA;
            case 2:
                return RegionMasks.Region2.IJSSELMEERANDMARKERMEER;
            case 3:
                return RegionMasks.Region2.INLANDNETHERLANDS;
            case 4:
                return RegionMasks.Region2.INLANDBELGIUMLUXEMBURG;
            case 5:
                return RegionMasks.Region2.INLANDGERMANY;
            case 6:
                return RegionMasks.Region2.INLANDFRANCE;
            case 7:
                return RegionMasks.Region2.INLANDGREATBRITAIN;
            case 8:
                return RegionMasks.Region2.BALTICSEA;
            case 9:
                return RegionMasks.Region2.INLANDDANMARK;
            case 10:
                return RegionMasks.Region2.INLANDSWEDEN;
            case 11:
                return RegionMasks.Region2.DONAU;
            default:
                throw new Exception();
        }
    }

    /**
     * The numbering starts at 0 for Sunday and runs through 6 for Saturday.
     */
    private DateUtil.Weekday parseWeekday(byte a) throws Exception {
        switch (a) {
            case 0:
                return DateUtil.Weekday.SUNDAY;
            case 1:
                return DateUtil.Weekday.MONDAY;
            case 2:
                return DateUtil.Weekday.TUESDAY;
            case 3:
                return DateUtil.Weekday.WEDNESDAY;
            case 4:
                return DateUtil.Weekday.THURSDAY;
            case 5:
                return DateUtil.Weekday.FRIDAY;
            case 6:
                return DateUtil.Weekday.SATURDAY;
            default:
                throw new Exception();
        }
    }

    /**
     * Walks both queues from the end. Structure indices must lie in [0, getObjectCount()) and are
     * attached with setArea. Craft indices are then bounded by the segment count of the owning
     * fairway's track chain and added as features. The first bad index stops with the parse code,
     * after the references already walked have been applied. The casts hold because
     * readSectionLinks queues only FairwaySegment targets.
     */
    private boolean resolveReferences(ErrorCode err) {
        int index;
        PendingReference pend;
        err.setCode(0);
        //structures:
        for (index = structureRefs.size() - 1; index >= 0; index--) {
            pend = structureRefs.get(index);
            // Every structure index was read from the file without checking, because objects did
            // not exist yet. This is the first point at which the index can be checked against the
            // model.
            if (pend.index < 0 || pend.index >= model.getObjectCount()) {
                err.setCode(65567);
                return false;
            }
            ((FairwaySegment) pend.target).setArea(model.getObject(pend.index));
        }
        //crafts:
        for (index = craftRefs.size() - 1; index >= 0; index--) {
            pend = craftRefs.get(index);

            // The craft index is local to the chain of the segment's own fairway, not a model-wide
            // index. For example, index 2 names the segment at position 2 of that chain, and a
            // chain of 2 segments rejects it.
            StructureChain structures = ((FairwaySegment) pend.target).getFairway().getTrack();
            if (pend.index < 0 || pend.index >= structures.getSegmentCount()) {
                err.setCode(65567);
                return false;
            }
            ((FairwaySegment) pend.target).addFeature(structures.getSegment(pend.index));
        }
        return true;
    }

    /**
     * Each profile is an authority byte followed by ten strings in fixed order. The authority byte
     * is validated only after all strings are consumed. Profiles are added in file order.
     * readObjects refers to them by an index bounded by getProfileCount, so this section must be
     * read before the objects.
     */
    private boolean readNames(ByteBuffer dataStream, int iCount, ErrorCode err) {
        int i, cNtype;
        ManagedArea.ManagedAreaOwner gType;
        String call, gName, sname, sarea, phone, fax, sEmail, shomepage, street, city;
        err.setCode(0);
        for (i = 0; i < iCount; i++) {
            // get() returns a signed byte widened to int. The cast back to byte at the parse call
            // restores the original value for the switch.
            cNtype = dataStream.get();
            gName = GeoUtils.readString(dataStream);
            sname = GeoUtils.readString(dataStream);
            call = GeoUtils.readString(dataStream);
            sarea = GeoUtils.readString(dataStream);
            phone = GeoUtils.readString(dataStream);
            fax = GeoUtils.readString(dataStream);
            sEmail = GeoUtils.readString(dataStream);
            shomepage = GeoUtils.readString(dataStream);
            street = GeoUtils.readString(dataStream);
            city = GeoUtils.readString(dataStream);
            try {
                gType = parseAuthorityType((byte) cNtype);
            } catch (Exception ex) {
                err.setCode(65567);
                return false;
            }
            // The argument order differs from the read order: the type sits between email and
            // homepage. Keep the pairing when changing either side.
            model.addProfile(gName, sname, call, sarea, phone, fax, sEmail, gType, shomepage, street, city);
        }
        return true;
    }

    /**
     * Each notice is a type byte, start and end times as doubles, and then fields that depend on
     * the type. Every notice is appended to the given chain with addSegment. Notice constructors
     * take the end time before the start time.
     */
    private boolean readNotices(ByteBuffer dataStream, StructureChain objects, int iCount, ErrorCode err) {
        int i, noticeType;
        byte flags;
        NavigationFeature.FeatureType nType;
        double startUtc, endUtc;
        float length, width, height, draught, speed;
        String info, owner;
        byte cSall;

        byte vhfDir;
        VhfReport.VhfDirection cDann;
        int vhfCan;
        String vhfRemark;

        err.setCode(0);
        for (i = 0; i < iCount; i++) {
            noticeType = dataStream.get();
            try {
                nType = parseNoticeType((byte) noticeType);
            } catch (Exception ex) {
                err.setCode(65567);
                return false;
            }
            // Each of the ten values parseNoticeType can return has a case here, so every accepted
            // type byte consumes its full record.
            switch (nType) {
                case VESSELSIZE:
                    startUtc = dataStream.getDouble();
                    endUtc = dataStream.getDouble();
                    // A stored time of 0 stays 0 instead of being converted. Any other value
                    // becomes epoch milliseconds via GeoUtils.toDate(...).getTime().
                    long lStart = startUtc == 0 ? 0 : GeoUtils.toDate(startUtc).getTime();
                    long lEnd = endUtc == 0 ? 0 : GeoUtils.toDate(endUtc).getTime();
                    length = dataStream.getFloat();
                    width = dataStream.getFloat();
                    height = dataStream.getFloat();
                    draught = dataStream.getFloat();
                    // The arguments run end, start, height, draught, width, length, which is
                    // reversed against the read order of the four sizes.
                    objects.addSegment(new VesselSizeRestriction(lEnd, lStart, height, draught, width, length));
                    break;
                case DIRECTION:
                    startUtc = dataStream.getDouble();
                    endUtc = dataStream.getDouble();
                    lStart = startUtc == 0 ? 0 : GeoUtils.toDate(startUtc).getTime();
                    lEnd = endUtc == 0 ? 0 : GeoUtils.toDate(endUtc).getTime();
                    flags = dataStream.get();
                    objects.addSegment(new DirectionFeature(lEnd, lStart, flags != 0));
                    break;
                case SHIPPINGCLASS:
                    startUtc = dataStream.getDouble();
                    endUtc = dataStream.getDouble();
                    lStart = startUtc == 0 ? 0 : GeoUtils.toDate(startUtc).getTime();
                    lEnd = endUtc == 0 ? 0 : GeoUtils.toDate(endUtc).getTime();
                    cSall = dataStream.get();
                    try {
                        // The shipping-class byte may use only bits 0 and 1. For example, 3 is
                        // kept and 4 fails the whole reserve section.
                        cSall = parseBitFlags(cSall);
                    } catch (Exception ex) {
                        err.setCode(65567);
                        return false;
                    }
                    objects.addSegment(new ShippingClassFeature(lEnd, lStart, cSall));
                    break;
                case CURRENT:
                    startUtc = dataStream.getDouble();
                    endUtc = dataStream.getDouble();
                    lStart = startUtc == 0 ? 0 : GeoUtils.toDate(startUtc).getTime();
                    lEnd = endUtc == 0 ? 0 : GeoUtils.toDate(endUtc).getTime();
                    speed = dataStream.getFloat();
                    flags = dataStream.get();
                    objects.addSegment(new CurrentFeature(lEnd, lStart, speed, flags != 0));
                    break;
                case PERMIT:
                    startUtc = dataStream.getDouble();
                    endUtc = dataStream.getDouble();
                    lStart = startUtc == 0 ? 0 : GeoUtils.toDate(startUtc).getTime();
                    lEnd = endUtc == 0 ? 0 : GeoUtils.toDate(endUtc).getTime();
                    info = GeoUtils.readString(dataStream);
                    owner = GeoUtils.readString(dataStream);
                    objects.addSegment(new PermitFeature(lEnd, lStart, info, owner));
                    break;
                case VHFREPORT:
                    startUtc = dataStream.getDouble();
                    endUtc = dataStream.getDouble();
                    lStart = startUtc == 0 ? 0 : GeoUtils.toDate(startUtc).getTime();
                    lEnd = endUtc == 0 ? 0 : GeoUtils.toDate(endUtc).getTime();
                    // The direction byte is read before the channel and remark but validated after
                    // both, so the record is fully consumed before a failure is reported.
                    vhfDir = dataStream.get();
                    vhfCan = dataStream.getInt();
                    vhfRemark = GeoUtils.readString(dataStream);
                    try {
                        cDann = parseSignType(vhfDir);
                    } catch (Exception ex) {
                        err.setCode(65567);
                        return false;
                    }
                    objects.addSegment(new VhfReport(lEnd, lStart, cDann, vhfRemark, vhfCan));
                    break;
                case VHFSECTOR:
                    startUtc = dataStream.getDouble();
                    endUtc = dataStream.getDouble();
                    lStart = startUtc == 0 ? 0 : GeoUtils.toDate(startUtc).getTime();
                    lEnd = endUtc == 0 ? 0 : GeoUtils.toDate(endUtc).getTime();
                    vhfCan = dataStream.getInt();
                    vhfRemark = GeoUtils.readString(dataStream);
                    objects.addSegment(new VhfSector(lEnd, lStart, vhfRemark, vhfCan));
                    break;
                case BANK:
                    startUtc = dataStream.getDouble();
                    endUtc = dataStream.getDouble();
                    lStart = startUtc == 0 ? 0 : GeoUtils.toDate(startUtc).getTime();
                    lEnd = endUtc == 0 ? 0 : GeoUtils.toDate(endUtc).getTime();
                    // Any nonzero byte counts as true.
                    boolean gDirSideRight = dataStream.get() != 0;
                    objects.addSegment(new BankFeature(lEnd, lStart, gDirSideRight));
                    break;
                case INFORMATION:
                    startUtc = dataStream.getDouble();
                    endUtc = dataStream.getDouble();
                    lStart = startUtc == 0 ? 0 : GeoUtils.toDate(startUtc).getTime();
                    lEnd = endUtc == 0 ? 0 : GeoUtils.toDate(endUtc).getTime();
                    info = GeoUtils.readString(dataStream);
                    objects.addSegment(new InfoFeature(lEnd, lStart, info));
                    break;
                case COMMERCEEXCEPT:
                    startUtc = dataStream.getDouble();
                    endUtc = dataStream.getDouble();
                    lStart = startUtc == 0 ? 0 : GeoUtils.toDate(startUtc).getTime();
                    lEnd = endUtc == 0 ? 0 : GeoUtils.toDate(endUtc).getTime();
                    length = dataStream.getFloat();
                    width = dataStream.getFloat();
                    height = dataStream.getFloat();
                    draught = dataStream.getFloat();
                    // Same layout and argument order as the size restriction, but it builds a
                    // CommerceException instead.
                    objects.addSegment(new CommerceException(lEnd, lStart, height, draught, width, length));
                    break;
            }
        }
        return true;
    }

    /**
     * Each reserve is a UUID, a fairway-id count, a notice count, a flag byte and a name, followed
     * by the fairway indices and then the notices. Indices at or above getPipeCount fail with the
     * parse code. Negative indices such as -1 are consumed but add nothing. readStructures must
     * run first so the indices can be checked.
     */
    private boolean readAreas(ByteBuffer dataStream, int iCount, ErrorCode err) {
        int i, mgIds, mgEntries, n;
        UUID uid;
        String basCall;
        boolean action;
        err.setCode(0);
        for (i = 0; i < iCount; i++) {
            uid = GeoUtils.readUuid(dataStream);
            mgIds = dataStream.getInt();
            mgEntries = dataStream.getInt();
            action = dataStream.get() != 0;
            basCall = GeoUtils.readString(dataStream);
            // The reserve is created before its fairway list is read, so a later failure leaves a
            // partly filled reserve in the model.
            StructureChain area = model.addReservoir(uid, basCall, action);
            if (mgIds > 0) {
                for (n = 0; n < mgIds; n++) {
                    int sectionId = dataStream.getInt();
                    if (sectionId >= model.getPipeCount()) {
                        err.setCode(65567);
                        return false;
                    }
                    if (sectionId > -1) {
                        area.appendItem(model.getPipe(sectionId));
                    }
                }
            }
            //Notice reads directly into the reserve:
            if (!readNotices(dataStream, area, mgEntries, err)) {
                return false;
            }
            // Returning here skips refresh for the reserve that was just read.
            if (task.isCancelled()) {
                return true;
            }
            // refresh runs once per reserve, after all of its fairways and notices have been
            // added.
            area.refresh();
        }
        return true;
    }

    /**
     * Each object starts with a common header: kind byte, integrity byte, UUID, point, fairway
     * index, position, name, description, profile index, company, operator, manager, phone, url,
     * schedule text and priority. A tail whose layout depends on the kind follows. The fairway
     * index is checked before the kind is parsed. The profile index is checked only after all
     * header strings are read.
     */
    private boolean readObjects(ByteBuffer dataStream, int iCount, ErrorCode err) {
        int i, n, craftType, possition;
        boolean integrity;
        UUID uid;
        String basCall, description, operator, basCompany, manager, phone, url, schedText;

        Vec3 pt = new Vec3();
        double posSec;
        // Both drafts are reused across objects. Every readStructureDetails call is preceded by
        // schedule.reset(), and readStructureDetails resets the detail draft before each block it
        // fills.
        ObjectDraft schedule = new ObjectDraft();
        EntryDraft detail = new EntryDraft();

        err.setCode(0);
        for (i = 0; i < iCount; i++) {
            craftType = dataStream.get();
            integrity = dataStream.get() != 0;
            uid = GeoUtils.readUuid(dataStream);
            pt.x = dataStream.getDouble();
            pt.y = dataStream.getDouble();
            pt.z = dataStream.getDouble();
            // This variable first holds the fairway index, and is later reused for the profile
            // index.
            possition = dataStream.getInt();
            posSec = dataStream.getDouble();
            if (possition < 0 || possition >= model.getPipeCount()) {
                err.setCode(65567);
                return false;
            }
            Fairway track = model.getPipe(possition);
            StructureInfo.StructureKind wType;
            try {
                wType = parseStructureType((byte) craftType);
            } catch (Exception ex) {
                err.setCode(65567);
                return false;
            }

            basCall = GeoUtils.readString(dataStream);
            description = GeoUtils.readString(dataStream);
            // Reusing the variable for the profile index is safe because track was already looked
            // up from the first value.
            possition = dataStream.getInt();
            basCompany = GeoUtils.readString(dataStream);
            operator = GeoUtils.readString(dataStream);
            manager = GeoUtils.readString(dataStream);
            phone = GeoUtils.readString(dataStream);
            url = GeoUtils.readString(dataStream);
            schedText = GeoUtils.readString(dataStream);
            int gPrio = dataStream.getInt();

            if (possition < 0 || possition >= model.getProfileCount()) {
                err.setCode(65567);
                return false;
            }
            AreaInfo profileArea = model.getProfile(possition);

            // Checked after the header and before any tail bytes, so a cancelled load never starts
            // a half-read tail.
            if (task.isCancelled()) {
                return true;
            }
            byte a1;
            float w1, h1;
            String s1, s2;
            boolean b1;
            int counter = 0;

            switch (wType) {
                // Barrier tail: a type byte, a flag and a gate count. Each gate is a section
                // index, two water levels, a float and a string. A negative gate count is rejected
                // before the barrier is created.
                case BARRIER: {
                    Barrier.BarrierType sort;
                    int len;
                    a1 = dataStream.get();
                    b1 = dataStream.get() != 0;
                    counter = dataStream.getInt(); //number of gates
                    if (counter < 0) {
                        err.setCode(65567);
                        return false;
                    }
                    try {
                        sort = parseBarrierType(a1);
                    } catch (Exception e) {
                        err.setCode(65567);
                        return false;
                    }
                    // The barrier is added before its gates, so a gate that fails to parse leaves
                    // the barrier in the model with the gates read so far.
                    Barrier barrier = model.addStructure(uid, i, description, basCall, pt, track, posSec, integrity, profileArea, basCompany, schedText, gPrio, phone, manager, operator, url, b1, sort);
                    for (n = 0; n < counter; n++) {
                        len = dataStream.getInt(); //sectionIndex

                        WaterLevel uw = readWaterLevel(dataStream, err);
                        // readWaterLevel signals failure through err, so the code, not the
                        // returned value, decides whether to stop.
                        if (err.getCode() != 0) {
                            return false;
                        }
                        WaterLevel ow = readWaterLevel(dataStream, err);
                        if (err.getCode() != 0) {
                            return false;
                        }
                        w1 = dataStream.getFloat();
                        s1 = GeoUtils.readString(dataStream);
                        barrier.addElement(uw, len, s1, ow, w1);
                        if (task.isCancelled()) {
                            return true;
                        }
                    } //gates
                }
                break;
                // Bridge tail: an operation-details block, a flag and a span count. Each span is a
                // type byte, a section index, three water levels, a float and two strings.
                case BRIDGE: {
                    int len;
                    Bridge.SpanType wT;
                    // Get the operation details (control type, schedules, periods):
                    schedule.reset();
                    // readStructureDetails does not set err itself, so the parse code is set here
                    // on its behalf.
                    if (!readStructureDetails(dataStream, schedule, detail)) {
                        err.setCode(65567);
                        return false;
                    }

                    if (task.isCancelled()) {
                        return true;
                    }

                    b1 = dataStream.get() != 0;
                    counter = dataStream.getInt(); //number of spans
                    if (counter < 0) {
                        err.setCode(65567);
                        return false;
                    }
                    // The name, control type, daily schedules and operation periods just collected
                    // in schedule are passed to the bridge here.
                    Bridge bridge = model.addPumpStation(uid, i, description, basCall, pt, track, posSec, integrity, profileArea, basCompany, schedText, gPrio, phone, manager, operator, url, schedule.name, schedule.controlType, schedule.entries, schedule.schedules, b1);

                    for (n = 0; n < counter; n++) {

                        a1 = dataStream.get(); //bridgeType
                        len = dataStream.getInt();
                        WaterLevel uw = readWaterLevel(dataStream, err);
                        if (err.getCode() != 0) {
                            return false;
                        }
                        WaterLevel ow = readWaterLevel(dataStream, err);
                        if (err.getCode() != 0) {
                            return false;
                        }

                        WaterLevel vs = readWaterLevel(dataStream, err);
                        if (err.getCode() != 0) {
                            return false;
                        }
                        w1 = dataStream.getFloat();
                        s1 = GeoUtils.readString(dataStream);
                        s2 = GeoUtils.readString(dataStream);
                        try {
                            wT = parseBridgeType(a1);
                        } catch (Exception ex) {
                            err.setCode(65567);
                            return false;
                        }
                        // Add span to bridge:
                        bridge.addSpan(uw, ow, s2, len, s1, vs, wT, w1);
                        if (task.isCancelled()) {
                            return true;
                        }
                    } //spans
                }
                break;
                // Non-physical-barrier tail: an operation-details block, an entry count and then a
                // traffic-mode byte. Each entry is a section index and a string. The mode is
                // validated before the count is checked.
                case NONPHYSBARRIER: {
                    int len;
                    NonPhysicalBarrier.OneWayMode wT;
                    // Get the operation details:
                    schedule.reset();
                    if (!readStructureDetails(dataStream, schedule, detail)) {
                        err.setCode(65567);
                        return false;
                    }
                    counter = dataStream.getInt(); //number of entries
                    a1 = dataStream.get();
                    try {
                        wT = parseTrafficType(a1);
                    } catch (Exception ex) {
                        err.setCode(65567);
                        return false;
                    }
                    if (counter < 0) {
                        err.setCode(65567);
                        return false;
                    }
                    NonPhysicalBarrier nonExisting = model.addPump(uid, i, description, basCall, pt, track, posSec, integrity, profileArea, basCompany, schedText, gPrio, phone, manager, operator, url, schedule.name, schedule.controlType, schedule.entries, schedule.schedules, wT);
                    for (n = 0; n < counter; n++) {
                        len = dataStream.getInt(); //sectionIndex
                        s1 = GeoUtils.readString(dataStream);
                        if (err.getCode() != 0) {
                            return false;
                        }
                        nonExisting.addEntry(len, s1);
                        if (task.isCancelled()) {
                            return true;
                        }
                    } //entries
                }
                break;
                // Fixed-structure tail: a crossing-type byte and a part count, with no operation
                // details. Each part is a section index, two water levels, a float and a string.
                case FIXEDSTRUCTURE: {
                    FixedStructure.StructureType wT;
                    int entryCount, link;
                    a1 = dataStream.get();
                    entryCount = dataStream.getInt(); //number of crossing parts.
                    if (entryCount < 0) {
                        err.setCode(65567);
                        return false;
                    }
                    try {
                        wT = parseCrossingType(a1);
                    } catch (Exception ex) {
                        err.setCode(65567);
                        return false;
                    }
                    FixedStructure gauge = model.addSpillway(uid, i, description, basCall, pt, track, posSec, integrity, profileArea, basCompany, schedText, gPrio, phone, manager, operator, url, wT);
                    for (n = 0; n < entryCount; n++) {
                        link = dataStream.getInt(); //sectionIndex

                        WaterLevel uw = readWaterLevel(dataStream, err);
                        if (err.getCode() != 0) {
                            return false;
                        }
                        WaterLevel ow = readWaterLevel(dataStream, err);
                        if (err.getCode() != 0) {
                            return false;
                        }
                        w1 = dataStream.getFloat();
                        s1 = GeoUtils.readString(dataStream);
                        gauge.addPart(uw, link, s1, ow, w1);
                        if (task.isCancelled()) {
                            return true;
                        }
                    } //CrossingParts
                }
                break;
                // Lock tail: an operation-details block, the lift height, a bypass flag and a
                // chamber count.
                case LOCK: {
                    // Operation details for the whole lock complex, followed by the lock chambers.
                    schedule.reset();
                    if (!readStructureDetails(dataStream, schedule, detail)) {
                        err.setCode(65567);
                        return false;
                    }
                    if (task.isCancelled()) {
                        return true;
                    }
                    float liftHeight = dataStream.getFloat();
                    b1 = dataStream.get() != 0; //bypass

                    counter = dataStream.getInt(); //number of locks
                    if (counter < 0) {
                        err.setCode(65567);
                        return false;
                    }
                    Lock2 lock = model.addLock(uid, i, description, basCall, pt, track, posSec, integrity, profileArea, basCompany, schedText, gPrio, phone, manager, operator, url, schedule.name, schedule.controlType, schedule.entries, schedule.schedules, liftHeight, b1);

                    // Each chamber is four floats, three water levels, a bypass byte, a fourth
                    // water level, width, length, depth, an int and three strings. The third
                    // string is read inside the addChamber argument list. Java evaluates arguments
                    // left to right after the two lines above, so it is the third string in the
                    // stream.
                    for (n = 0; n < counter; n++) { //locks
                        float aX = dataStream.getFloat();
                        float aY = dataStream.getFloat();
                        float oX = dataStream.getFloat();
                        float oY = dataStream.getFloat();
                        WaterLevel uw = readWaterLevel(dataStream, err);
                        if (err.getCode() != 0) {
                            return false;
                        }
                        WaterLevel ow = readWaterLevel(dataStream, err);
                        if (err.getCode() != 0) {
                            return false;
                        }
                        WaterLevel vs = readWaterLevel(dataStream, err);
                        if (err.getCode() != 0) {
                            return false;
                        }

                        boolean a = dataStream.get() != 0; //bypass.

                        WaterLevel vs2 = readWaterLevel(dataStream, err);
                        if (err.getCode() != 0) {
                            return false;
                        }

                        float width = dataStream.getFloat();
                        float length = dataStream.getFloat();
                        float waterDepth = dataStream.getFloat();
                        int alId = dataStream.getInt();
                        s1 = GeoUtils.readString(dataStream);
                        s2 = GeoUtils.readString(dataStream);
                        lock.addChamber(aX, aY, oX, oY, uw, ow, vs, vs2, a, GeoUtils.readString(dataStream), width, length,
                                waterDepth, s1, alId, s2);
                        if (task.isCancelled()) {
                            return true;
                        }
                    }
                }
                break;
                // Ship-tunnel tail: an operation-details block and a segment count. Each segment
                // is a section index, width and height floats, two water levels and a string.
                case SHIPTUNNEL: {
                    int len;

                    schedule.reset();
                    if (!readStructureDetails(dataStream, schedule, detail)) {
                        err.setCode(65567);
                        return false;
                    }

                    counter = dataStream.getInt(); //number of tunnel segments
                    if (counter < 0) {
                        err.setCode(65567);
                        return false;
                    }
                    ShipTunnel tunnel = model.addValve(uid, i, description, basCall, pt, track, posSec, integrity, profileArea, basCompany, schedText, gPrio, phone, manager, operator, url, schedule.name, schedule.controlType, schedule.entries, schedule.schedules);

                    for (n = 0; n < counter; n++) {
                        len = dataStream.getInt(); //sectionIndex
                        w1 = dataStream.getFloat();
                        h1 = dataStream.getFloat();
                        WaterLevel uw = readWaterLevel(dataStream, err);
                        if (err.getCode() != 0) {
                            return false;
                        }
                        WaterLevel ow = readWaterLevel(dataStream, err);
                        if (err.getCode() != 0) {
                            return false;
                        }
                        s1 = GeoUtils.readString(dataStream);
                        // The argument order is lower level, upper level, width, section index,
                        // string, height. This differs from the read order.
                        tunnel.addSegment(uw, ow, w1, len, s1, h1);
                        if (task.isCancelled()) {
                            return true;
                        }
                    } //segments
                }
                break;
            }
        }
        return true;
    }

    /**
     * Each junction is a UUID and x, y, z doubles. The loop index i is passed as its position, and
     * readStructures refers to junctions by an index bounded by getJunctionCount. One Vec3 is
     * refilled for every junction. Nothing here can fail apart from a buffer underflow.
     */
    private void readGeometries(ByteBuffer dataStream, int iCount) {
        int i;
        UUID uid;
        Vec3 pt = new Vec3();

        for (i = 0; i < iCount; i++) {
            uid = GeoUtils.readUuid(dataStream);
            pt.x = dataStream.getDouble();
            pt.y = dataStream.getDouble();
            pt.z = dataStream.getDouble();
            model.addJunction(uid, i, pt);
            if (task.isCancelled()) {
                return;
            }
        }
    }

    /**
     * Reads the operation details of a structure: control type, daily schedules
     * and operation periods.
     */
    private boolean readStructureDetails(ByteBuffer dataStream, ObjectDraft schedule, EntryDraft tree) {
        // Layout: two strings (the first is discarded and the second becomes the name), a control
        // byte, a period count and a detail count. Next come the daily-schedule periods, each with
        // a timestamp, a string, a rule count and that many rule blocks. The operation-period
        // records follow. On failure this returns false and leaves err untouched.
        int x;
        long utcTime;
        int mgIds, detailCount;
        String call;
        byte cNtype;
        TimeMatch.OperationType wT;

        // the first string is skipped
        GeoUtils.readString(dataStream);
        schedule.name = GeoUtils.readString(dataStream);

        cNtype = dataStream.get();
        mgIds = dataStream.getInt();
        detailCount = dataStream.getInt();
        // parseWotType never throws, so an unknown control byte is caught by the wotReadError test
        // instead of a catch block.
        wT = parseWotType(cNtype);
        schedule.controlType = wT;
        // The error check happens only after all three header fields have been read. On failure
        // err is not set here. Callers set the parse error code and return false.
        if (wT == TimeMatch.OperationType.wotReadError) {
            return false;
        }
        DateRange period;
        DailySchedule schedule2;
        for (int index = 0; index < mgIds; index++) { //navPeriod
            utcTime = GeoUtils.readTimestamp(dataStream);
            call = GeoUtils.readString(dataStream);
            int off2 = dataStream.getInt();
            // Each daily schedule gets a fresh DateRange built from its own timestamp.
            period = new DateRange(utcTime);
            schedule2 = new DailySchedule(period, call);
            for (x = 0; x < off2; x++) {
                // One rule draft is reset and refilled for every rule. addRule receives its flags
                // and items.
                tree.reset();
                if (!readTargetDetails(dataStream, tree)) {
                    return false;
                }
                schedule2.addRule(tree.flags, tree.items);
            }
            schedule.entries.add(schedule2);
        }

        for (x = 0; x < detailCount; x++) {
            // The fixed part of an operation-period record is 14 bytes: day, direction mode, night
            // flag, a short, a flag, a short, the operation kind, the flags byte and a 4-byte
            // holiday count.
            byte cDay = dataStream.get();
            byte cDiet = dataStream.get(); // wwdType
            RegionMasks.WwdMode wwd;
            boolean gNight = dataStream.get() != 0;
            short iNightBeg = dataStream.getShort();
            boolean gNightSpecified = dataStream.get() != 0;
            short iNightEnd = dataStream.getShort();
            byte cOperationDay = dataStream.get();
            byte cOperationFlags = dataStream.get();
            int cOperationDays = dataStream.getInt();

            OperationPeriod.OperationKind opType;
            DateUtil.Weekday weekday;
            // All four bytes are validated together. Any invalid value abandons the whole details
            // block, leaving the buffer inside this record.
            try {
                weekday = parseWeekday(cDay);
                wwd = parseWwdType(cDiet);
                opType = parseOperationType(cOperationDay);
                cOperationFlags = parseBitFlags(cOperationFlags);
            } catch (Exception e) {
                return false;
            }

            SplitInt opNight = new SplitInt(iNightBeg);
            SplitInt opTimeOfDay = new SplitInt(iNightEnd);

            // Only ASSPECIFIED periods carry a target-details block. For other kinds, no bytes are
            // read at this point.
            if (opType == OperationPeriod.OperationKind.ASSPECIFIED) {
                tree.reset();
                if (!readTargetDetails(dataStream, tree)) {
                    return false;
                }
            }

            // Each holiday entry is 4 bytes: a type byte, a short day value and an offset byte. A
            // negative count reads none.
            holidays.clear();
            for (int h = 0; h < cOperationDays; h++) {
                byte cHolType = dataStream.get();
                short iDay = dataStream.getShort();
                byte cWohOffset = dataStream.get();
                Holiday.HolidayType hType;
                try {
                    hType = parseHolidayType(cHolType);
                } catch (Exception e) {
                    return false;
                }
                Holiday hol1 = new Holiday(hType, new MonthDay(iDay), cWohOffset);
                holidays.add(hol1);
            }
            // The holiday list, the target items and both night values are passed here to build
            // one operation period per record.
            OperationPeriod weekSchedule = new OperationPeriod(holidays, opType, weekday, wwd, tree.items, gNight, opNight, gNightSpecified, opTimeOfDay, cOperationFlags);
            schedule.schedules.add(weekSchedule);
        }
        return true;
    }

    /**
     * Reads a flags byte and an item count. Flags with bit 0x80 set fail after the count has been
     * read: 0x81 fails, while 0x01 passes. Each item is a string, a day-flags byte limited to bits
     * 0 and 1, a direction-mode byte in 0..2 and a timestamp. The items are appended to the
     * draft's list.
     */
    private boolean readTargetDetails(ByteBuffer dataStream, EntryDraft node) {
        node.flags = dataStream.get();
        int mgIds = dataStream.getInt();
        if ((node.flags & 0x80) == 0x80) {
            return false;
        }
        for (int j = 0; j < mgIds; j++) {
            String string = GeoUtils.readString(dataStream);
            byte cDay = dataStream.get();
            byte cDiet = dataStream.get();
            long tcTime = GeoUtils.readTimestamp(dataStream);

            RegionMasks.WwdMode wwd;
            try {
                cDay = parseBitFlags(cDay);
                wwd = parseWwdType(cDiet);
            } catch (Exception e) {
                return false;
            }

            // The time slot's time value is built directly from the raw timestamp read above.
            WordPair navTime = new WordPair(tcTime);
            TimeSlot timeSlot = new TimeSlot(wwd, string, cDay, navTime);
            node.items.add(timeSlot);
        }
        return true;
    }

    /**
     * Loads the waterway network from a file.
     *
     * @param file channel to read the network from
     * @param err  receives the error code
     */
    public void load(FileChannel file, ErrorCode err) throws IOException {

        // The whole file is mapped at once, and its size is cast to int for the mapping call.
        ByteBuffer dataStream = GeoUtils.mapFile(file, (int) file.size());
        // skipped header fields
        GeoUtils.readUuid(dataStream);
        dataStream.getInt();

        // The five counts are stored in this order. The sections are read in a different order:
        // nodes, tracks, reserves, profiles, objects.
        int lNodeCount = dataStream.getInt();
        int lTrackCount = dataStream.getInt();
        int lReserveCount = dataStream.getInt();
        int lObjectCount = dataStream.getInt();
        int lProfileCount = dataStream.getInt();

        // Negative counts are rejected before any model changes, so a bad header leaves the model
        // untouched.
        if (lNodeCount < 0 || lTrackCount < 0 || lReserveCount < 0
                || lObjectCount < 0 || lProfileCount < 0) {
            err.setCode(65567);
            return;
        }

        // A cancelled load returns between sections without setting an error code of its own.
        if (task.isCancelled()) return;
        ////////////////reading geometries///////////////////////////////
        readGeometries(dataStream, lNodeCount);

        if (task.isCancelled()) return;
        ////////////////reading tracks///////////////////////////////////
        if (!readStructures(dataStream, lTrackCount, err)) return;

        if (task.isCancelled()) return;
        ////////////////reading reserves/////////////////////////////////
        if (!readAreas(dataStream, lReserveCount, err)) return;

        if (task.isCancelled()) return;
        ////////////////reading profiles////////////////////////////////////////
        if (!readNames(dataStream, lProfileCount, err)) return;

        if (task.isCancelled()) return;
        ///////////////reading objects//////////////////////////////////////
        if (!readObjects(dataStream, lObjectCount, err)) return;

        if (task.isCancelled()) return;
        /////////////////resolving references///////////////////////////////
        if (!resolveReferences(err)) return;

        //clearing
        craftRefs.clear();
        // The queues are cleared only after references resolve. Failure and cancellation paths
        // return before this point.
        structureRefs.clear();
    }

    /**
     * Internal helper class for remembering assignments which may or may not
     * already be determined at the time the referencing object is read
     */
    private class PendingReference {

        /**
         * Holds the FairwaySegment that readSectionLinks queued. resolveReferences casts it back
         * to that type.
         */
        public Object target;
        /**
         * The raw index from the file: an object index for structure links, or a position in the
         * fairway's track chain for craft links.
         */
        public int index;
    }

    /**
     * Mutable collector that readStructureDetails fills with a name, a control type, daily
     * schedules and operation periods. readObjects reuses one instance and hands its fields to the
     * model.
     */
    private class ObjectDraft {

        public String name;
        public TimeMatch.OperationType controlType;
        public ArrayList<DailySchedule> entries;
        public ArrayList<OperationPeriod> schedules;

        public ObjectDraft() {
            entries = new ArrayList<DailySchedule>();
            schedules = new ArrayList<OperationPeriod>();
        }

        /**
         * The control type is not cleared, because readStructureDetails overwrites it before it
         * can return.
         */
        public void reset() {
            this.name = "";
            entries.clear();
            schedules.clear();
        }
    }

    /**
     * Mutable collector for one rule block from readTargetDetails: a flags byte plus its time
     * slots. It is reset before each block.
     */
    private class EntryDraft {

        public byte flags;
        public ArrayList<TimeSlot> items;

        public EntryDraft() {
            items = new ArrayList<TimeSlot>();
        }

        public void reset() {
            this.flags = 0;
            items.clear();
        }
    }
}
