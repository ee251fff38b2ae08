/*
 * Parses a binary waterway file from one memory-mapped buffer into a WaterwayNetwork. It reads
 * sections strictly in file order: junction positions, pipes with their nodes and spans, groups
 * with their navigation features, then structures with their elements. Last, it resolves the
 * indices that spans recorded before their targets were loaded. Every section reader walks the
 * same ByteBuffer in sequence, so each field must be read in exactly the written order, and one
 * missed or extra read shifts everything after it. Small private readers map raw byte codes to
 * enum values and throw on unknown codes, which callers turn into error code 65567 and a false
 * result. The AsyncTask is polled between records, and a cancelled task ends the load early with a
 * true result rather than an error.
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

/**
 * Holds the state of one load: the target store, index references collected while reading spans, a
 * reused holiday list, and the task polled for cancellation. The pending lists are emptied only at
 * the end of a parse that passes every stage.
 */
public class WaterwayLoader {

    /**
     * Receives every junction, pipe, group, area profile and structure. It is also queried to
     * bound-check the indices read from the file.
     */
    private WaterwayNetwork store;
    /**
     * Feature references from spans, each pairing a FairwaySegment with an index into its fairway
     * track's segments. They are resolved in resolveLinks, after groups have added their features.
     */
    private ArrayList<IndexedRef> pendingLinks;
    /**
     * Area references from zero-length spans, each pairing a FairwaySegment with an index into the
     * store's objects. They are resolved in resolveLinks.
     */
    private ArrayList<IndexedRef> pendingRanges;
    /**
     * Polled between records. When it is cancelled, readers return early with true, so callers
     * cannot tell a cancelled load from a finished one by the result alone.
     */
    private AsyncTask task;

    /**
     * Scratch holiday list for the operation period being read. It is cleared before each period,
     * and this same list object is handed to each OperationPeriod built in readBridgeHeader.
     */
    private ArrayList<Holiday> pendingItems = new ArrayList<>();


    /** Constructor */
    public WaterwayLoader(WaterwayNetwork store, AsyncTask task) {

        // Both pending lists start empty; the store and task are kept for the whole load.
        this.store = store;
        pendingLinks = new ArrayList<>();
        pendingRanges = new ArrayList<>();
        this.task = task;

    }


    /** Translates the passed raw code to its barrier type enum value */
    private Barrier.BarrierType readBarrierKind(byte code) throws Exception {

        // Codes 0 to 2 map in order to the three barrier types. Any other value throws, and
        // readStructures reports that as error 65567.
        Barrier.BarrierType res;

        switch (code) {

            case 0:
                res = Barrier.BarrierType.WEIR;
                break;


            case 1:
                res = Barrier.BarrierType.FLOODGATE;
                break;


            case 2:
                res = Barrier.BarrierType.STORMSURGEBARRIER;
                break;


            default:
                throw new Exception();

        }

        return res;

    }


    /** Translates the passed raw code to its bridge type enum value */
    private Bridge.SpanType readBridgeKind(byte code) throws Exception {

        // Codes 0 to 15 map one to one onto span types, with 0 meaning UNDEFINED. Any other byte
        // throws, which the bridge span loop turns into error 65567.
        Bridge.SpanType res;

        switch (code) {

            case 0:
                res = Bridge.SpanType.UNDEFINED;
                break;


            case 1:
                res = Bridge.SpanType.BASCULEBRIDGE;
                break;


            case 2:
                res = Bridge.SpanType.DOUBLEBASCULEBRIDGE;
                break;


            case 3:
                res = Bridge.SpanType.DOUBLESWINGBRIDGE;
                break;


            case 4:
                res = Bridge.SpanType.DRAWBRIDGE;
                break;


            case 5:
                res = Bridge.SpanType.DOUBLEDRAWBRIDGE;
                break;


            case 6:
                res = Bridge.SpanType.SWINGBRIDGE;
                break;


            case 7:
                res = Bridge.SpanType.ROLLINGBASCULEBRIDGE;
                break;


            case 8:
                res = Bridge.SpanType.DOUBLEROLLINGBASCULEBRIDGE;
                break;


            case 9:
                res = Bridge.SpanType.LIFTBRIDGE;
                break;


            case 10:
                res = Bridge.SpanType.TRAPDOORBRIDGE;
                break;


            case 11:
                res = Bridge.SpanType.PONTOONSWINGBRIDGE;
                break;


            case 12:
                res = Bridge.SpanType.PONTOONBRIDGE;
                break;


            case 13:
                res = Bridge.SpanType.RETRACTABLEBRIDGE;
                break;


            case 14:
                res = Bridge.SpanType.FIXEDSPAN;
                break;


            case 15:
                res = Bridge.SpanType.STRAUSSBASCULEBRIDGE;
                break;


            default:
                throw new Exception();

        }

        return res;

    }


    /** Translates the passed raw code to its navigation feature type enum value */
    private NavigationFeature.FeatureType readRecordKind(byte code) throws Exception {

        // Codes 0 to 6 select which record layout readRecords parses next. An unknown code throws,
        // and because each layout has a different length, nothing after it can be read in step.
        NavigationFeature.FeatureType res;

        switch (code) {

            case 0:
                res = NavigationFeature.FeatureType.VESSELSIZE;
                break;


            case 1:
                res = NavigationFeature.FeatureType.DIRECTION;
                break;


            case 2:
                res = NavigationFeature.FeatureType.SHIPPINGCLASS;
                break;


            case 3:
                res = NavigationFeature.FeatureType.CURRENT;
                break;


            case 4:
                res = NavigationFeature.FeatureType.PERMIT;
                break;


            case 5:
                res = NavigationFeature.FeatureType.VHFREPORT;
                break;


            case 6:
                res = NavigationFeature.FeatureType.VHFSECTOR;
                break;


            default:
                throw new Exception();

        }

        return res;

    }


    /** Translates the passed raw code to its VHF direction enum value */
    private VhfReport.VhfDirection readSignKind(byte code) throws Exception {

        // Codes 0, 1 and 2 map to the negative, both and positive directions. Anything else
        // throws, and readRecords fails the VHF report record.
        VhfReport.VhfDirection res;

        switch (code) {

            case 0:
                res = VhfReport.VhfDirection.NEGATIVE;
                break;


            case 1:
                res = VhfReport.VhfDirection.BOTH;
                break;


            case 2:
                res = VhfReport.VhfDirection.POSITIVE;
                break;


            default:
                throw new Exception();

        }

        return res;

    }


    /** Translates the passed raw code to its holiday type enum value */
    private Holiday.HolidayType readHolidayKind(byte code) throws Exception {

        // Codes 0 to 10 map in order: 0 is a fixed date and the rest name specific holidays. Any
        // other code throws, and readBridgeHeader returns false.
        Holiday.HolidayType res;

        switch (code) {

            case 0:
                res = Holiday.HolidayType.FIXEDDATE;
                break;


            case 1:
                res = Holiday.HolidayType.GOODFRIDAY;
                break;


            case 2:
                res = Holiday.HolidayType.EASTER;
                break;


            case 3:
                res = Holiday.HolidayType.EASTERMONDAY;
                break;


            case 4:
                res = Holiday.HolidayType.ASCENSIONDAY;
                break;


            case 5:
                res = Holiday.HolidayType.PENTECOST;
                break;


            case 6:
                res = Holiday.HolidayType.PENTECOSTMONDAY;
                break;


            case 7:
                res = Holiday.HolidayType.CORPUSCHRISTI;
                break;


            case 8:
                res = Holiday.HolidayType.NLKONINGINNEDAG;
                break;


            case 9:
                res = Holiday.HolidayType.NLBEVRIJDINGSDAG5;
                break;


            case 10:
                res = Holiday.HolidayType.DEBUSSUNDBETTAG;
                break;


            default:
                throw new Exception();

        }

        return res;

    }


    /** Translates the passed raw code to its fixed structure type enum value */
    private FixedStructure.StructureType readCrossingKind(byte code) throws Exception {

        // Codes 0 to 8 map to fixed structure types, 0 being UNDEFINED; other values throw.
        FixedStructure.StructureType res;

        switch (code) {

            case 0:
                res = FixedStructure.StructureType.UNDEFINED;
                break;


            case 1:
                res = FixedStructure.StructureType.AQUEDUCT;
                break;


            case 2:
                res = FixedStructure.StructureType.TUNNEL;
                break;


            case 3:
                res = FixedStructure.StructureType.SIPHON;
                break;


            case 4:
                res = FixedStructure.StructureType.CABLE;
                break;


            case 5:
                res = FixedStructure.StructureType.PIPELINE;
                break;


            case 6:
                res = FixedStructure.StructureType.CONVEYERBELT;
                break;


            case 7:
                res = FixedStructure.StructureType.FORMERSTRUCTURE;
                break;


            case 8:
                res = FixedStructure.StructureType.POWERLINE;
                break;


            default:
                throw new Exception();

        }

        return res;

    }


    /** Translates the passed raw code to its structure kind enum value */
    private StructureInfo.StructureKind readStructureKind(byte code) throws Exception {

        // Codes 0 to 3 pick which kind-specific block readStructures reads after the shared
        // fields. Other values throw before any kind-specific byte is read.
        StructureInfo.StructureKind res;

        switch (code) {

            case 0:
                res = StructureInfo.StructureKind.BARRIER;
                break;


            case 1:
                res = StructureInfo.StructureKind.BRIDGE;
                break;


            case 2:
                res = StructureInfo.StructureKind.FIXEDSTRUCTURE;
                break;


            case 3:
                res = StructureInfo.StructureKind.LOCK;
                break;


            default:
                throw new Exception();

        }

        return res;

    }


    /** Translates the passed raw code to its managed area owner enum value */
    private ManagedArea.ManagedAreaOwner readAuthorityKind(byte code) throws Exception {

        // Codes 0 to 20 map to area owner kinds, 0 being UNKNOWN. The result is also half of the
        // key used to look up an existing area profile. Other values throw.
        ManagedArea.ManagedAreaOwner res;

        switch (code) {

            case 0:
                res = ManagedArea.ManagedAreaOwner.UNKNOWN;
                break;


            case 1:
                res = ManagedArea.ManagedAreaOwner.NL_MINISTRYOFDEFENCE;
                break;


            case 2:
                res = ManagedArea.ManagedAreaOwner.NL_DGSM;
                break;


            case 3:
                res = ManagedArea.ManagedAreaOwner.NL_RVOB;
                break;


            case 4:
                res = ManagedArea.ManagedAreaOwner.ENERGYTRANSPORT;
                break;


            case 5:
                res = ManagedArea.ManagedAreaOwner.NL_MUNICIPALITY;
                break;


            case 6:
                res = ManagedArea.ManagedAreaOwner.FOREIGNMUNICIPALITY;
                break;


            case 7:
                res = ManagedArea.ManagedAreaOwner.MUNICIPALPORTADMINISTRATION;
                break;


            case 8:
                res = ManagedArea.ManagedAreaOwner.PORTADMINISTRATION;
                break;


            case 9:
                res = ManagedArea.ManagedAreaOwner.HOOGHEEMRAADSCHAP;
                break;


            case 10:
                res = ManagedArea.ManagedAreaOwner.HEEMRAADSCHAP;
                break;


            case 11:
                res = ManagedArea.ManagedAreaOwner.PORTAUTHORITY;
                break;


            case 12:
                res = ManagedArea.ManagedAreaOwner.NL_MINISTRYOFAGRICULTURE;
                break;


            case 13:
                res = ManagedArea.ManagedAreaOwner.NL_NS;
                break;


            case 14:
                res = ManagedArea.ManagedAreaOwner.PRIVATE;
                break;


            case 15:
                res = ManagedArea.ManagedAreaOwner.PROVINCE;
                break;


            case 16:
                res = ManagedArea.ManagedAreaOwner.BE_HETRIJK;
                break;


            case 17:
                res = ManagedArea.ManagedAreaOwner.RECREATION;
                break;


            case 18:
                res = ManagedArea.ManagedAreaOwner.NL_RIJKSWATERSTAAT;
                break;


            case 19:
                res = ManagedArea.ManagedAreaOwner.DE_WASSERUNDSCHIFFFAHRTSAMT;
                break;


            case 20:
                res = ManagedArea.ManagedAreaOwner.WATERSCHAP;
                break;


            default:
                throw new Exception();

        }

        return res;

    }


    /** Translates the passed raw code to its NAP restriction enum value */
    private WaterLevel.NapMode readRestrictionKind(byte code) throws Exception {

        // Codes 0 to 3 map to NAP modes. readDepthSample calls this after reading the whole
        // sample, and an unknown code makes it return null with error 65567.
        WaterLevel.NapMode res;

        switch (code) {

            case 0:
                res = WaterLevel.NapMode.UNKNOWN;
                break;


            case 1:
                res = WaterLevel.NapMode.NAPDEFAULT;
                break;


            case 2:
                res = WaterLevel.NapMode.NAPWATERLEVEL;
                break;


            case 3:
                res = WaterLevel.NapMode.CLEARANCE;
                break;


            default:
                throw new Exception();

        }

        return res;

    }


    /** Translates the passed raw code to its operation kind enum value */
    private OperationPeriod.OperationKind readOperationKind(byte code) throws Exception {

        // Codes 0 to 3 map to operation kinds. Only ASSPECIFIED, code 3, makes readBridgeHeader
        // read an extra rule block for the period.
        OperationPeriod.OperationKind res;

        switch (code) {

            case 0:
                res = OperationPeriod.OperationKind.NOOPERATION;
                break;


            case 1:
                res = OperationPeriod.OperationKind.ASNORMAL;
                break;


            case 2:
                res = OperationPeriod.OperationKind.ASWEEKDAY;
                break;


            case 3:
                res = OperationPeriod.OperationKind.ASSPECIFIED;
                break;


            default:
                throw new Exception();

        }

        return res;

    }


    /** Translates the passed raw code to its composite state code value */
    private byte decodeFlags(byte code) throws Exception {

        //Ensure the code is valid
        if ((code & ~ 3) != 0) throw new Exception();


        //decode the code
        byte res = 0;

        // Only bits 0 and 1 may be set, so the valid codes are 0 to 3 and the result equals the
        // input. For example, 3 gives 3, while 5 fails the check above because 5 & ~3 is 4. Used
        // for shipping classes, period details and slot types.
        if ((code & 1) == 1) res |= 1;

        if ((code & 2) == 2) res |= 2;


        return res;

    }


    /** Translates the passed raw code to its water level type enum value */
    private WaterLevel.LevelType readLevelKind(byte code) throws Exception {

        // Codes 0 to 8 map to level types, 0 being UNKNOWN. Other values throw and the whole
        // sample is rejected.
        WaterLevel.LevelType res;

        switch (code) {

            case 0:
                res = WaterLevel.LevelType.UNKNOWN;
                break;


            case 1:
                res = WaterLevel.LevelType.BOEZEMLEVEL;
                break;


            case 2:
                res = WaterLevel.LevelType.MEANWATERLEVEL;
                break;


            case 3:
                res = WaterLevel.LevelType.CANALLEVEL;
                break;


            case 4:
                res = WaterLevel.LevelType.LAKELEVEL;
                break;


            case 5:
                res = WaterLevel.LevelType.NAP;
                break;


            case 6:
                res = WaterLevel.LevelType.POLDERLEVEL;
                break;


            case 7:
                res = WaterLevel.LevelType.WEIRLEVEL;
                break;


            case 8:
                res = WaterLevel.LevelType.HSWLEVEL;
                break;


            default:
                throw new Exception();

        }

        return res;

    }


    /** Translates the passed raw code to its sea area enum value */
    private RegionMasks.Region2 readSeaAreaKind(byte code) throws Exception {

        // Codes 0 to 11 map to sea or inland areas. Any other code makes readAreas fail the pipe
        // with error 65567.
        RegionMasks.Region2 res;

        switch (code) {

            case 0:
                res = RegionMasks.Region2.NORTHSEA;
                break;


            case 1:
                res = RegionMasks.Region2.WADDENSEA;
                break;


            case 2:
                res = RegionMasks.Region2.IJSSELMEERANDMARKERMEER;
                break;


            case 3:
                res = RegionMasks.Region2.INLANDNETHERLANDS;
                break;


            case 4:
                res = RegionMasks.Region2.INLANDBELGIUMLUXEMBURG;
                break;


            case 5:
                res = RegionMasks.Region2.INLANDGERMANY;
                break;


            case 6:
                res = RegionMasks.Region2.INLANDFRANCE;
                break;


            case 7:
                res = RegionMasks.Region2.INLANDGREATBRITAIN;
                break;


            case 8:
                res = RegionMasks.Region2.BALTICSEA;
                break;


            case 9:
                res = RegionMasks.Region2.INLANDDANMARK;
                break;


            case 10:
                res = RegionMasks.Region2.INLANDSWEDEN;
                break;


            case 11:
                res = RegionMasks.Region2.DONAU;
                break;


            default:
                throw new Exception();

        }

        return res;

    }


    /** Translates the passed raw code to its weekday enum value */
    private DateUtil.Weekday readWeekday(byte code) throws Exception {

        // Codes 0 to 6 map to weekdays starting with Sunday at 0, so 1 is Monday and 6 is
        // Saturday. Other values throw.
        DateUtil.Weekday res;

        switch (code) {

            case 0:
                res = DateUtil.Weekday.SUNDAY;
                break;


            case 1:
                res = DateUtil.Weekday.MONDAY;
                break;


            case 2:
                res = DateUtil.Weekday.TUESDAY;
                break;


            case 3:
                res = DateUtil.Weekday.WEDNESDAY;
                break;


            case 4:
                res = DateUtil.Weekday.THURSDAY;
                break;


            case 5:
                res = DateUtil.Weekday.FRIDAY;
                break;


            case 6:
                res = DateUtil.Weekday.SATURDAY;
                break;


            default:
                throw new Exception();

        }

        return res;

    }


    /** Recovers links and ranges between containers and areas */
    private boolean resolveLinks(ErrorCode error) {


        //Reset
        error.setCode(0);


        //Recover ranges
        for (int i = pendingRanges.size() - 1; i >= 0; i--) {

            //Copy
            IndexedRef value = pendingRanges.get(i);


            //Ensure the area is known
            if ((value.index < 0) || (value.index >= store.getObjectCount())) {

                //Abort
                error.setCode(65567);
                // Area references are walked from the last cached entry back to the first, and all
                // of them before any feature link. An index outside the store's current object
                // count stops resolution at that entry, so areas already set on other spans stay
                // set.
                return false;

            }


            //Set the area
            ((FairwaySegment) value.target).setArea(store.getObject(value.index));

        }


        //Recover links
        for (int i = pendingLinks.size() - 1; i >= 0; i--) {

            //Copy
            IndexedRef value = pendingLinks.get(i);


            //Ensure the feature is known
            StructureChain structure = ((FairwaySegment) value.target).getFairway().getTrack();

            // Feature indices are checked against the segment count of the StructureChain returned
            // by the segment's fairway's getTrack. Chains receive their features from readRecords
            // during readGroups, which parse runs before this step. Because the list is walked
            // from its end, each segment gets its features in reverse of file order.
            if ((value.index < 0) || (value.index >= structure.getSegmentCount())) {


                //Abort
                error.setCode(65567);
                // A bad feature index aborts with the same error code, and links already added
                // stay in place.
                return false;

            }


            //Link the region to the navigation feature
            ((FairwaySegment) value.target).addFeature(structure.getSegment(value.index));

        }


        // Success leaves both pending lists filled; parse clears them afterwards.
        return true;

    }


    /** Loads navigation features */
    private boolean readRecords(ByteBuffer source, StructureChain structure, int count, ErrorCode error) {


        //Reset
        error.setCode(0);


        //Read navigation features
        for (int i = 0; i < count; i++) {

            //Read the feature type
            byte c = source.get();

            // Each record is a type byte, two doubles of time bounds, then type-specific fields,
            // and count records are read back to back into the given chain. A zero bound stays 0,
            // marking an open bound. Any other value is converted through GeoUtils.toDate and its
            // getTime.
            NavigationFeature.FeatureType type;

            try {
                // An unknown type code fails the whole group load, since the length of the record
                // that follows cannot be known.
                type = readRecordKind(c);
            } catch (Exception ex) {
                error.setCode(65567);
                return false;
            }


            //Read navigation feature properties
            switch (type) {

                // Vessel size: after the bounds come four floats, read as bow, beam, draught and
                // air.
                case VESSELSIZE:


                    //Read vessel limitations
                    double s = source.getDouble();
                    double e = source.getDouble();


                    long start;

                    // For example, s = 0 leaves start at 0, while any nonzero s becomes the
                    // getTime value of the converted date; the same rule is applied to every bound
                    // below.
                    if (s == 0) {
                        start = 0;
                    } else {
                        start = GeoUtils.toDate(s).getTime();
                    }


                    long end;

                    if (e == 0) {
                        end = 0;
                    } else {
                        end = GeoUtils.toDate(e).getTime();
                    }


                    //Add the navigation feature
                    float bow = source.getFloat();
                    float beam = source.getFloat();
                    float draught = source.getFloat();
                    float air = source.getFloat();

                    // The constructor takes end before start, and the sizes in the order draught,
                    // air, beam, bow, which is not the read order.
                    structure.addSegment(new VesselSizeRestriction(end, start, draught, air, beam, bow));

                    break;


                // Direction: the bounds plus one byte, where any nonzero value sets reverse.
                case DIRECTION:


                    //Copy the time bounds
                    double s2 = source.getDouble();
                    double e2 = source.getDouble();


                    long start2;

                    if (s2 == 0) {
                        start2 = 0;
                    } else {
                        start2 = GeoUtils.toDate(s2).getTime();
                    }


                    long end2;

                    if (e2 == 0) {
                        end2 = 0;
                    } else {
                        end2 = GeoUtils.toDate(e2).getTime();
                    }


                    //Add the navigation feature
                    boolean reverse = (source.get() != 0);

                    // End is again passed before start.
                    structure.addSegment(new DirectionFeature(end2, start2, reverse));

                    break;


                // Shipping class: the bounds plus one flag byte checked by decodeFlags, so only
                // values 0 to 3 are accepted.
                case SHIPPINGCLASS:


                    //Copy the time bounds
                    double s3 = source.getDouble();
                    double e3 = source.getDouble();


                    long start3;

                    if (s3 == 0) {
                        start3 = 0;
                    } else {
                        start3 = GeoUtils.toDate(s3).getTime();
                    }


                    long end3;

                    if (e3 == 0) {
                        end3 = 0;
                    } else {
                        end3 = GeoUtils.toDate(e3).getTime();
                    }


                    //Add the navigation feature
                    byte shippingClass;

                    try {
                        shippingClass = decodeFlags(source.get());
                    } catch (Exception ex) {
                        // A flag byte with any bit above the lowest two, such as 4, fails the load
                        // with error 65567.
                        error.setCode(65567);
                        return false;
                    }


                    structure.addSegment(new ShippingClassFeature(end3, start3, shippingClass));

                    break;


                // Current: the bounds, a float speed and a reverse byte, where nonzero means
                // reverse.
                case CURRENT:


                    //Copy the time bounds
                    double s4 = source.getDouble();
                    double e4 = source.getDouble();


                    long start4;

                    if (s4 == 0) {
                        start4 = 0;
                    } else {
                        start4 = GeoUtils.toDate(s4).getTime();
                    }


                    long end4;

                    if (e4 == 0) {
                        end4 = 0;
                    } else {
                        end4 = GeoUtils.toDate(e4).getTime();
                    }


                    //Add the navigation feature
                    float speed = source.getFloat();
                    boolean reverse2 = (source.get() != 0);

                    structure.addSegment(new CurrentFeature(end4, start4, speed, reverse2));

                    break;


                // Permit: the bounds and two strings read with GeoUtils.readString; the first is
                // kept as the key and the second as the description.
                case PERMIT:


                    //Copy the time bounds
                    double s5 = source.getDouble();
                    double e5 = source.getDouble();


                    long start5;

                    if (s5 == 0) {
                        start5 = 0;
                    } else {
                        start5 = GeoUtils.toDate(s5).getTime();
                    }


                    long end5;

                    if (e5 == 0) {
                        end5 = 0;
                    } else {
                        end5 = GeoUtils.toDate(e5).getTime();
                    }


                    //Add the navigation feature
                    String key = GeoUtils.readString(source);
                    String description = GeoUtils.readString(source);

                    structure.addSegment(new PermitFeature(end5, start5, key, description));

                    break;


                // VHF report: the bounds, a direction byte, an int channel and a name.
                case VHFREPORT:


                    //Copy the time bounds
                    double s6 = source.getDouble();
                    double e6 = source.getDouble();


                    long start6;

                    if (s6 == 0) {
                        start6 = 0;
                    } else {
                        start6 = GeoUtils.toDate(s6).getTime();
                    }


                    long end6;

                    if (e6 == 0) {
                        end6 = 0;
                    } else {
                        end6 = GeoUtils.toDate(e6).getTime();
                    }


                    //Add the navigation feature
                    byte sign = source.get();
                    int channel = source.getInt();
                    String name = GeoUtils.readString(source);

                    VhfReport.VhfDirection direction;

                    try {
                        // The direction byte is validated only after the channel and name are
                        // read, so on failure the buffer already sits past the whole record.
                        direction = readSignKind(sign);
                    } catch (Exception ex) {
                        error.setCode(65567);
                        return false;
                    }


                    // The constructor takes the direction before the name, and the channel last.
                    structure.addSegment(new VhfReport(end6, start6, direction, name, channel));

                    break;


                // VHF sector: the bounds, an int channel and a name, with no direction byte.
                case VHFSECTOR:


                    //Copy the time bounds
                    double s7 = source.getDouble();
                    double e7 = source.getDouble();


                    long start7;

                    if (s7 == 0) {
                        start7 = 0;
                    } else {
                        start7 = GeoUtils.toDate(s7).getTime();
                    }


                    long end7;

                    if (e7 == 0) {
                        end7 = 0;
                    } else {
                        end7 = GeoUtils.toDate(e7).getTime();
                    }


                    //Add the navigation feature
                    int channel2 = source.getInt();
                    String name2 = GeoUtils.readString(source);

                    structure.addSegment(new VhfSector(end7, start7, name2, channel2));

                    break;

            }

        }


        // Reaching here means all count records were read; a zero or negative count reads none.
        return true;

    }


    /** Loads a waterway group */
    private boolean readGroups(ByteBuffer source, int count, ErrorCode error) {


        //Reset
        error.setCode(0);


        //Read waterway groups
        for (int i = 0; i < count; i++) {

            //Read waterway group properties
            UUID guid = GeoUtils.readUuid(source);
            // Each group record is a UUID, a pipe count, a feature count, an allow byte (nonzero
            // is true) and a name. These are followed by that many pipe ids and then that many
            // feature records.
            int nodeCount = source.getInt();
            int feature = source.getInt();
            boolean allow = (source.get() != 0);
            String name = GeoUtils.readString(source);


            //Add the water way group
            StructureChain structure = store.addReservoir(guid, name, allow);


            //Insert pipe references to the structure
            if (nodeCount > 0) {

                // A zero or negative pipe count reads no ids, and the feature records follow at
                // once.
                for (int j = 0; j < nodeCount; j++) {


                    //Read the ID of the water pipe
                    int id = source.getInt();


                    //Ensure the pipe is known..
                    if (id >= store.getPipeCount()) {
                        // Ids at or past the store's pipe count fail the load. Pipes are loaded by
                        // readAreas before this step, so any pipe index read there is below
                        // getPipeCount.
                        error.setCode(65567);
                        return false;
                    }


                    //..then add the pipe
                    if (id > -1) {
                        // Negative ids pass the check above but are not appended; their four bytes
                        // are still consumed.
                        structure.appendItem(store.getPipe(id));
                    }

                }

            }


            //Read the navigation features

            if (!readRecords(source, structure, feature, error)) {
                // A failing feature record has already set the error code in readRecords.
                return false;
            } else if (task.isCancelled()) {
                // On cancellation this returns true without refreshing the current group.
                return true;
            }


            //Refresh the group
            structure.refresh();

        }


        return true;

    }


    /** Loads structures */
    private boolean readStructures(ByteBuffer source, int count, ErrorCode error) {


        //Reset
        error.setCode(0);


        //Use scratch buffers where possible
        Vec3 fairwayPosition = new Vec3();

        // The route and rule buffers are reused for every structure. readBridgeHeader puts lists
        // into them that are passed straight to addPumpStation/addLock, so the reset calls below clear
        // those same list objects unless the store copies them.
        RouteBuffer routeBuffer = new RouteBuffer();
        // The rule buffer is reset inside readBridgeHeader before each rule it reads, so it needs
        // no reset here.
        RuleBuffer ruleBuffer = new RuleBuffer();


        //Read structures
        for (int i = 0; i < count; i++) {


            //Read properties shared by all structures
            byte structureKind = source.get();
            // Every structure starts with the same fields: a kind byte, a position flag, a UUID,
            // three position doubles, the index of the pipe it sits on and a chainage. These are
            // followed by fourteen strings, an owner byte, two more strings and an int code.
            boolean hasPosition = (source.get() != 0);
            UUID guid = GeoUtils.readUuid(source);

            // This one Vec3 is overwritten for each structure before it is passed to the store.
            fairwayPosition.x = source.getDouble();
            fairwayPosition.y = source.getDouble();
            fairwayPosition.z = source.getDouble();

            int fairwayStructureId = source.getInt();
            double chainage = source.getDouble();

            // The pipe index must name an already loaded pipe, so 0 to getPipeCount() - 1 is
            // accepted; with 10 pipes, for example, 10 fails.
            if ((fairwayStructureId < 0) || (fairwayStructureId >= store.getPipeCount())) {
                error.setCode(65567);
                return false;
            }


            Fairway fairway = store.getPipe(fairwayStructureId);


            StructureInfo.StructureKind kind;

            try {
                // The kind byte is validated after the shared position fields but before the
                // shared strings are read.
                kind = readStructureKind(structureKind);
            } catch (Exception e) {
                error.setCode(65567);
                return false;
            }


            //Read managed properties shared by all managed structures
            String letter = GeoUtils.readString(source);
            String code = GeoUtils.readString(source);
            String location = GeoUtils.readString(source);
            String location2 = GeoUtils.readString(source);
            String information = GeoUtils.readString(source);
            String note = GeoUtils.readString(source);
            String manager = GeoUtils.readString(source);
            String organization = GeoUtils.readString(source);
            String country = GeoUtils.readString(source);
            String region = GeoUtils.readString(source);
            String owner = GeoUtils.readString(source);
            String owner2 = GeoUtils.readString(source);
            String consent = GeoUtils.readString(source);
            String consent2 = GeoUtils.readString(source);

            byte authorityKind = source.get();

            String authority = GeoUtils.readString(source);
            String authority2 = GeoUtils.readString(source);
            int authorityCode = source.getInt();

            ManagedArea.ManagedAreaOwner owner3;

            try {
                // The owner code is checked only after every shared string has been read.
                owner3 = readAuthorityKind(authorityKind);
            } catch (Exception e) {
                error.setCode(65567);
                return false;
            }


            //Stop if the import was cancelled
            if (task.isCancelled()) {
                // Cancellation is checked once per structure here, and again after each element
                // inside the kind blocks.
                return true;
            }


            //Ensure we have an area to link to..
            int areaIndex = store.indexOfProfile(owner3, consent);

            AreaInfo area;

            // Area profiles are shared: an existing profile found for this owner kind and consent
            // string is reused, so structures with the same pair link to that one profile.
            if (areaIndex > -1) {
                area = store.getProfile(areaIndex);
            }


            //..or create one if it doesn't exist yet
            else {
                // A new profile is built from the shared strings and the owner kind, with an empty
                // string as its last argument.
                area = store.addProfile(organization, country, region, owner, owner2, consent, consent2, owner3, authority, authority2, "");
            }


            //Read properties specific to the structure kind
            switch (kind) {

                // Barrier block: a type byte, an inflow byte and an element count. Each element
                // then holds a level index, two water level samples, a float and a string.
                case BARRIER:


                    //Read barrier properties
                    byte barrierType = source.get();
                    boolean isInflow = (source.get() != 0);

                    int spans = source.getInt();


                    //Ensure the field is within limits
                    if (spans < 0) {
                        // A negative element count is rejected; zero adds a barrier with no
                        // elements.
                        error.setCode(65567);
                        return false;
                    }


                    //Add the barrier
                    Barrier.BarrierType barrierType2;

                    try {
                        barrierType2 = readBarrierKind(barrierType);
                    } catch (Exception e) {
                        error.setCode(65567);
                        return false;
                    }


                    // The loop index i is passed as the structure's index, and an empty string
                    // fills one text argument, as in the other kinds.
                    Barrier barrier = store.addStructure(guid, i, "", letter, fairwayPosition, fairway, chainage, hasPosition, area, code, manager, authorityCode, information, location2, location, note, isInflow, barrierType2);


                    //Read the barrier elements
                    for (int j = 0; j < spans; j++) {

                        //Read barrier element properties
                        int levelIndex = source.getInt();

                        // readDepthSample returns null on failure, so after each sample the error
                        // code is checked, not the return value.
                        WaterLevel depth = readDepthSample(source, error);

                        if (error.getCode() != 0) {
                            return false;
                        }


                        WaterLevel clearance = readDepthSample(source, error);

                        if (error.getCode() != 0) {
                            return false;
                        }


                        float gross = source.getFloat();
                        String height = GeoUtils.readString(source);


                        //Add the barrier element
                        barrier.addElement(depth, levelIndex, height, clearance, gross);


                        if (task.isCancelled()) {
                            return true;
                        }

                    }


                    break;


                // Bridge block: a shared bridge-or-lock header, a flag byte and a span count. Each
                // span then holds a kind byte, an index, three water level samples, a float and a
                // name.
                case BRIDGE:


                    //Read bridge properties
                    routeBuffer.reset();

                    // A header failure sets the invalid-content error code before returning false.
                    if (!readBridgeHeader(source, routeBuffer, ruleBuffer)) {
                        error.setCode(65567);
                        return false;
                    } else if (task.isCancelled()) {
                        return true;
                    }


                    boolean bridgeFlag = (source.get() != 0);
                    int spans2 = source.getInt();


                    //Ensure the field is within limits
                    if (spans2 < 0) {
                        error.setCode(65567);
                        return false;
                    }


                    //Add the bridge
                    TimeMatch.OperationType operationType = TimeMatch.OperationType.wotUnknown;

                    // Only a set remote-control byte in the header changes the operation type;
                    // otherwise it stays wotUnknown.
                    if (routeBuffer.remoteControlled) operationType = TimeMatch.OperationType.wotRemoteControl;

                    // The header's name and its schedule and period lists from routeBuffer go
                    // straight into the store call.
                    Bridge bridge = store.addPumpStation(guid, i, "", letter, fairwayPosition, fairway, chainage, hasPosition, area, code, manager, authorityCode, information, location2, location, note, routeBuffer.name, operationType, routeBuffer.spans, routeBuffer.gates, bridgeFlag);


                    //Read bridge spans
                    for (int j = 0; j < spans2; j++) {

                        //Read span properties
                        byte spanKind = source.get();

                        int spanIndex = source.getInt();

                        WaterLevel depth2 = readDepthSample(source, error);

                        if (error.getCode() != 0) {
                            return false;
                        }


                        WaterLevel clearance2 = readDepthSample(source, error);

                        if (error.getCode() != 0) {
                            return false;
                        }


                        WaterLevel reference = readDepthSample(source, error);

                        if (error.getCode() != 0) {
                            return false;
                        }


                        float gross2 = source.getFloat();
                        String name = GeoUtils.readString(source);


                        //Ensure the field is within limits
                        Bridge.SpanType spanType;

                        try {
                            // The span kind is read first but validated only after the whole span
                            // is read. Codes 0 to 15 are accepted; any other fails with error
                            // 65567.
                            spanType = readBridgeKind(spanKind);
                        } catch (Exception e) {
                            error.setCode(65567);
                            return false;
                        }


                        //Add the bridge span
                        bridge.addSpan(depth2, clearance2, "", spanIndex, name, reference, spanType, gross2);


                        if (task.isCancelled()) {
                            return true;
                        }

                    }


                    break;


                // Fixed structure block: a crossing type byte and an element count, then elements
                // laid out like barrier elements.
                case FIXEDSTRUCTURE:


                    //Read fixed structure properties
                    byte crossingKind = source.get();
                    int spans3 = source.getInt();


                    //Ensure the field is within limits
                    if (spans3 < 0) {
                        error.setCode(65567);
                        return false;
                    }


                    //Add the fixed structure
                    FixedStructure.StructureType crossingType;

                    try {
                        crossingType = readCrossingKind(crossingKind);
                    } catch (Exception e) {
                        error.setCode(65567);
                        return false;
                    }


                    // Added through addSpillway with the validated crossing type. Its elements are
                    // added through addPart.
                    FixedStructure fixedStructure = store.addSpillway(guid, i, "", letter, fairwayPosition, fairway, chainage, hasPosition, area, code, manager, authorityCode, information, location2, location, note, crossingType);


                    //Read the fixed structure elements
                    for (int j = 0; j < spans3; j++) {

                        //Read element properties
                        int levelIndex = source.getInt();

                        WaterLevel depth4 = readDepthSample(source, error);

                        if (error.getCode() != 0) {
                            return false;
                        }


                        WaterLevel clearance4 = readDepthSample(source, error);

                        if (error.getCode() != 0) {
                            return false;
                        }


                        float gross4 = source.getFloat();
                        String height2 = GeoUtils.readString(source);


                        //Add the element
                        fixedStructure.addPart(depth4, levelIndex, height2, clearance4, gross4);


                        if (task.isCancelled()) {
                            return true;
                        }

                    }


                    break;


                // Lock block: the same header as a bridge, then a float, a hide byte and a chamber
                // count, where a negative count is rejected.
                case LOCK:


                    //Read lock properties
                    routeBuffer.reset();

                    if (!readBridgeHeader(source, routeBuffer, ruleBuffer)) {
                        error.setCode(65567);
                        return false;
                    } else if (task.isCancelled()) {
                        return true;
                    }


                    float gross3 = source.getFloat();
                    boolean hide = (source.get() != 0);
                    int chambers = source.getInt();


                    //Ensure the field is within limits
                    if (chambers < 0) {
                        error.setCode(65567);
                        return false;
                    }


                    //Add the lock
                    TimeMatch.OperationType operationType2 = TimeMatch.OperationType.wotUnknown;

                    // The operation type follows the same rule as for bridges.
                    if (routeBuffer.remoteControlled) operationType2 = TimeMatch.OperationType.wotRemoteControl;

                    Lock2 lock = store.addLock(guid, i, "", letter, fairwayPosition, fairway, chainage, hasPosition, area, code, manager, authorityCode, information, location2, location, note, routeBuffer.name, operationType2, routeBuffer.spans, routeBuffer.gates, gross3, hide);


                    //Read the lock chambers
                    for (int j = 0; j < chambers; j++) {


                        //Read chamber properties
                        float clearance = source.getFloat();
                        // Each chamber holds four floats, three samples, a flag byte, a fourth
                        // sample, three floats kept as length, width and depth, an int level index
                        // and two strings. addChamber receives them in a different order than they
                        // are read.
                        float havenBottom = source.getFloat();
                        float elevationLo = source.getFloat();
                        float elevationHi = source.getFloat();

                        WaterLevel elevationHi2 = readDepthSample(source, error);

                        if (error.getCode() != 0) {
                            return false;
                        }


                        WaterLevel depth3 = readDepthSample(source, error);

                        if (error.getCode() != 0) {
                            return false;
                        }


                        WaterLevel reference2 = readDepthSample(source, error);

                        if (error.getCode() != 0) {
                            return false;
                        }


                        boolean lockFlag = (source.get() != 0);

                        WaterLevel elevationLo2 = readDepthSample(source, error);

                        if (error.getCode() != 0) {
                            return false;
                        }


                        float lockLength = source.getFloat();
                        float lockWidth = source.getFloat();
                        float lockDepth = source.getFloat();


                        int levelIndex = source.getInt();
                        String levelName = GeoUtils.readString(source);
                        String description = GeoUtils.readString(source);


                        //Add the chamber
                        lock.addChamber(clearance, havenBottom, elevationLo, elevationHi, elevationHi2, depth3, reference2, elevationLo2, lockFlag, "", lockLength, lockWidth, lockDepth, levelName, levelIndex, description);


                        if (task.isCancelled()) {
                            return true;
                        }

                    }


                    break;

            }

        }


        return true;

    }


    /** Loads junction positions */
    private void readPositions(ByteBuffer source, int count) {


        //Set up a buffer
        Vec3 position = new Vec3();


        //Read all junction positions
        for (int i = 0; i < count; i++) {


            //Read junction properties
            UUID guid = GeoUtils.readUuid(source);

            // Each junction is a UUID and three doubles. The loop index is the junction's index,
            // which pipe records later use for their from and end references.
            position.x = source.getDouble();
            position.y = source.getDouble();
            position.z = source.getDouble();


            //Add the junction
            store.addJunction(guid, i, position);


            //Terminate if the import was cancelled
            if (task.isCancelled()) break;

        }

    }


    /** Loads the header of a bridge or lock */
    private boolean readBridgeHeader(ByteBuffer source, RouteBuffer route, RuleBuffer rule) {


        //Read the header, skipping the first string
        GeoUtils.readString(source);
        // The name and remote-control flag are written into the caller's buffer. The caller must
        // reset that buffer first, because the lists below are only appended to.
        route.name = GeoUtils.readString(source);
        route.remoteControlled = (source.get() != 0);

        // Negative counts make the matching loops read nothing.
        int spans = source.getInt();
        int gates = source.getInt();


        //Read and add the schedules
        for (int i = 0; i < spans; i++) {


            //Read the yearly schedule properties
            long start = GeoUtils.readTimestamp(source);
            // Each schedule is a timestamp, a name and a rule count, followed by that many rule
            // blocks.
            String name = GeoUtils.readString(source);
            int schedules = source.getInt();


            //Create the schedule
            DateRange range = new DateRange(start);
            DailySchedule rules = new DailySchedule(range, name);


            //Read the rules
            for (int j = 0; j < schedules; j++) {

                // The rule buffer is cleared before each rule, so its mode and entries hold one
                // rule at the time addRule is called.
                rule.reset();

                if (!readRules(source, rule)) {
                    return false;
                }


                // rule.entries is the buffer's single list, and it is cleared again before the
                // next rule is read.
                rules.addRule(rule.mode, rule.entries);

            }


            //Add the schedule
            route.spans.add(rules);

        }


        //Read and add the operation periods
        for (int i = 0; i < gates; i++) {


            //Read operation period properties
            byte weekday = source.get();

            // Each operation period is a weekday byte, a flag byte and a short for the start, a
            // flag byte and a short for the end, an operation byte, a detail byte and a holiday
            // count.
            boolean start2 = (source.get() != 0);
            short start3 = source.getShort();
            boolean end = (source.get() != 0);
            short end2 = source.getShort();
            byte operation = source.get();
            byte details = source.get();
            int items = source.getInt();


            DateUtil.Weekday weekday2;
            OperationPeriod.OperationKind operation2;
            byte details2;

            try {
                // All three codes are checked together. Any failure makes the header fail, and the
                // caller then sets error 65567.
                weekday2 = readWeekday(weekday);
                operation2 = readOperationKind(operation);
                details2 = decodeFlags(details);
            } catch (Exception e) {
                return false;
            }


            // The raw start and end shorts are wrapped in SplitInt values.
            SplitInt fromTime = new SplitInt(start3);
            SplitInt toTime = new SplitInt(end2);

            // Only periods with operation code 3 carry a rule block; for other kinds no bytes are
            // read here.
            if (operation2 == OperationPeriod.OperationKind.ASSPECIFIED) {


                //Read the daily schedule
                rule.reset();

                if (!readRules(source, rule)) {
                    return false;
                }

            }


            //Read the holidays
            pendingItems.clear();


            // Each holiday is a type byte, a short wrapped as a MonthDay, and an iteration byte.
            for (int j = 0; j < items; j++) {

                //Read item properties
                byte holiday = source.get();
                short h = source.getShort();
                byte iteration = source.get();


                //Add the pending holiday
                Holiday.HolidayType holiday2;

                try {
                    holiday2 = readHolidayKind(holiday);
                } catch (Exception e) {
                    return false;
                }


                Holiday h2 = new Holiday(holiday2, new MonthDay(h), iteration);
                pendingItems.add(h2);

            }


            //Add the operation period
            OperationPeriod period = new OperationPeriod(pendingItems, operation2, weekday2, RegionMasks.WwdMode.wwdAll, rule.entries, start2, fromTime, end, toTime, details2);
            // Each period is appended to the buffer's list, which readStructures then passes to
            // the store together with the schedules.
            route.gates.add(period);

        }


        return true;

    }


    /** Loads a schedule rule */
    private boolean readRules(ByteBuffer source, RuleBuffer buffer) {


        //Read the schedule properties
        buffer.mode = source.get();
        // The mode byte is signed, so any value from -128 to -1 has the top bit set and is
        // rejected, while 0 to 127 are accepted. The slot count has already been read when this
        // check runs.
        int slots = source.getInt();


        //Ensure the field is within limits
        if ((buffer.mode & 0x80) == 0x80) return false;


        //Read the schedule slots
        for (int k = 0; k < slots; k++) {

            //Read the slot properties
            String row = GeoUtils.readString(source);
            // Each slot is a string row, a flag byte and a timestamp.
            byte slotType = source.get();
            long slotTime = GeoUtils.readTimestamp(source);


            byte slotType2;

            try {
                // Slot flags must be 0 to 3, as decodeFlags requires.
                slotType2 = decodeFlags(slotType);
            } catch (Exception e) {
                return false;
            }


            //Add the daily slot
            WordPair time = new WordPair(slotTime);
            // Slots are appended to the buffer's entries, so the caller resets the buffer before
            // each rule.
            TimeSlot slot = new TimeSlot(RegionMasks.WwdMode.wwdAll, row, slotType2, time);
            buffer.entries.add(slot);

        }

        return true;

    }


    /** Loads fairway structure spans for a waterway pipe */
    private boolean readSpans(ByteBuffer source, Fairway fairway, int count, ErrorCode error) {


        //Reset
        error.setCode(0);


        //Read waterway pipe spans
        for (int i = 0; i < count; i++) {


            //Read span properties
            double a = source.getDouble();
            // Each span is two doubles for its start and end, a float, a feature-link count and an
            // area index, followed by the feature ids.
            double b = source.getDouble();
            float gross = source.getFloat();
            int shape = source.getInt();
            int area = source.getInt();


            //Ensure the ranges are within limits
            if (b < a) {
                // A span whose end lies before its start is rejected.
                error.setCode(65567);
                return false;
            } else if (a == b) {
                // A zero-length span must carry an area index other than -1 and no feature links.
                // For example, a = b = 2.5 with area 3 and shape 0 is accepted and caches area 3.
                if ((area == -1) || (shape > 0)) {
                    error.setCode(65567);
                    return false;
                }
            } else {
                // A span of positive length must have area -1. For example, a = 1, b = 4, area -1
                // and shape 2 passes and reads two feature ids.
                if (area != -1) {
                    error.setCode(65567);
                    return false;
                }
            }


            //Add the waterway span
            FairwaySegment span = fairway.addSegment(a, b, gross);


            //Cache the feature links of the span
            if (shape > 0) {


                //Read the feature indices
                for (int j = 0; j < shape; j++) {

                    //Read and cache the link
                    int id = source.getInt();
                    // The id cannot be checked yet, because features are read later in readGroups;
                    // resolveLinks validates it.
                    IndexedRef c = new IndexedRef();

                    c.target = span;
                    c.index = id;

                    pendingLinks.add(c);

                }

            }


            //Cache the area link of the span
            if (area > -1) {

                //Cache the properties
                IndexedRef c = new IndexedRef();

                // Area indices are resolved by resolveLinks only after every section is loaded.
                c.target = span;
                c.index = area;

                pendingRanges.add(c);

            }

        }


        return true;

    }


    /** Loads the nodes of a waterway pipe */
    private void readPoints(ByteBuffer source, Fairway fairway, int points) {


        //Use a scratch buffer where possible
        Vec3 position = new Vec3();


        //Read waterway pipe nodes
        for (int i = 0; i < points; i++) {


            //Read node properties
            position.x = source.getDouble();
            // Each node is three position doubles, a double and an int, added to the pipe in file
            // order.
            position.y = source.getDouble();
            position.z = source.getDouble();


            double gross = source.getDouble();
            int maxSpeed = source.getInt();


            //Add the point
            fairway.addNode(position, gross, maxSpeed);

        }

    }


    /** Loads water pipes from the file */
    private boolean readAreas(ByteBuffer source, int count, ErrorCode error) {


        //Reset
        error.setCode(0);


        //Use a scratch buffer where possible
        Vec3 position = new Vec3();


        //Read all waterway pipes
        for (int i = 0; i < count; i++) {


            //Read waterway pipe properties
            UUID guid = GeoUtils.readUuid(source);

            // Each pipe record is a UUID, from and end junction indices, a node count, three
            // position doubles, tide and surge doubles, an area byte and a span count. The name,
            // nodes and spans follow.
            int from = source.getInt();
            int end = source.getInt();
            int nodeCount = source.getInt();

            position.x = source.getDouble();
            position.y = source.getDouble();
            position.z = source.getDouble();


            double tide = source.getDouble();
            double surge = source.getDouble();

            byte area = source.get();
            int spanCount = source.getInt();


            //Ensure the enum value is within limits
            RegionMasks.Region2 area2;

            try {
                // The area code is checked before the junction indices and the node count.
                area2 = readSeaAreaKind(area);
            } catch (Exception e) {
                error.setCode(65567);
                return false;
            }


            //Ensure the fields are within limits
            if ((from < 0) || (from >= store.getJunctionCount())) {
                // Junctions come from readPositions, so both indices must lie in 0 to
                // getJunctionCount() - 1.
                error.setCode(65567);
                return false;
            } else if ((end < 0) || (end >= store.getJunctionCount())) {
                error.setCode(65567);
                return false;
            } else if (nodeCount < 0) {
                // A negative node count is rejected, while a negative span count simply reads no
                // spans.
                error.setCode(65567);
                return false;
            }


            //Read the waterway pipe name
            String location = GeoUtils.readString(source);
            // The loop index i becomes the pipe index that group and structure records refer to.
            Fairway fairway = store.addPipe(guid, i, store.getJunction(from), store.getJunction(end), position, tide, surge, location, area2);


            //Read the pipe shape
            readPoints(source, fairway, nodeCount);

            if (task.isCancelled()) {
                return true;
            }


            //Read the pipe spans
            if (!readSpans(source, fairway, spanCount, error)) {
                // readSpans has already set the error code.
                return false;
            } else if (task.isCancelled()) {
                return true;
            }

        }


        return true;

    }


    /** Reads a quantitized water level sample */
    private WaterLevel readDepthSample(ByteBuffer source, ErrorCode error) {


        //Read the water level properties
        WaterLevel res = null;


        // A sample is ten bytes: a float level, a type byte, a float value and a restriction byte.
        // The error code is reset first, so a caller's check after the call reflects only this
        // sample.
        try {


            //Reset
            error.setCode(0);


            //Read the water level properties
            float level = source.getFloat();
            byte type = source.get();
            float value = source.getFloat();
            byte restriction = source.get();


            //Create the water level value
            WaterLevel.LevelType type2;
            WaterLevel.NapMode restriction2;

            try {
                // Both codes are validated only after all four fields are read, so the buffer
                // always moves past a complete sample.
                type2 = readLevelKind(type);
                restriction2 = readRestrictionKind(restriction);
            } catch (Exception e) {
                error.setCode(65567);
                return null;
            }


            res = new WaterLevel(level, type2, value, restriction2);

        } catch (BufferUnderflowException ex) {


            //Add the error code
            error.setCode(65572);

        }


        // res is null after either kind of failure, with error 65567 for a bad code and 65572 for
        // running out of bytes mid-sample. It is set only when both codes are valid.
        return res;

    }


    /** Loads a waterway file */
    public void parse(FileChannel channel, ErrorCode error) throws IOException {


        //Create a byte buffer
        ByteBuffer source = GeoUtils.mapFile(channel, (int) channel.size());


        //Read the file header
        UUID guid = GeoUtils.readUuid(source);

        // The file is mapped as one buffer, its size cast to int. The header is a UUID followed by
        // five ints: a build value and the counts of junctions, pipes, groups and structures.
        int build = source.getInt();
        int nodes = source.getInt();
        int areas = source.getInt();


        int groups = source.getInt();
        int structures = source.getInt();


        //Ensure the fields are within limits
        if ((nodes < 0) || (areas < 0) || (groups < 0) || (structures < 0)) {

            //Abort
            error.setCode(65567);
            // Negative counts stop the load before anything is added to the store.
            return;

        }


        //Read junction positions
        if (task.isCancelled()) return;

        // Junctions are read first because pipes refer to them by index.
        readPositions(source, nodes);


        //Read all water pipes
        if (task.isCancelled()) return;

        // Pipes come next, since groups and structures refer to them by index.
        if (!readAreas(source, areas, error))
            return;


        //Read waterway groups
        if (task.isCancelled()) return;

        // Groups are read after pipes and before link resolution, which checks feature indices
        // against what they add.
        if (!readGroups(source, groups, error))
            return;


        //Load structures
        if (task.isCancelled()) return;

        if (!readStructures(source, structures, error))
            return;


        //Recover links and ranges
        if (task.isCancelled()) return;

        // Cached span references are resolved last, once every section is in the store.
        if (!resolveLinks(error))
            return;


        //Clean up
        pendingLinks.clear();
        // The pending lists are emptied only when every stage passed and no cancellation was seen.
        pendingRanges.clear();

    }


    /**
     * Pairs a span, held as Object and cast back to FairwaySegment in resolveLinks, with an index
     * read from the file.
     */
    private class IndexedRef {

        public Object target;
        public int index;

    }


    /**
     * Reusable holder for a bridge or lock header: its name, remote-control flag, schedules and
     * operation periods.
     */
    private class RouteBuffer {

        public String name;
        public boolean remoteControlled;
        public ArrayList<DailySchedule> spans;
        public ArrayList<OperationPeriod> gates;


        /** Constructor */
        public RouteBuffer() {

            spans = new ArrayList<>();
            gates = new ArrayList<>();

        }

        /**
         * Clears the name and both lists. remoteControlled is left as it is, but readBridgeHeader
         * overwrites it on each call.
         */
        public void reset() {

            name = "";
            spans.clear();
            gates.clear();

        }

    }


    /**
     * Reusable holder for one rule: its mode byte and its time slots.
     */
    private class RuleBuffer {

        public byte mode;
        public ArrayList<TimeSlot> entries;


        /** Constructor */
        public RuleBuffer() {

            entries = new ArrayList<>();

        }

        /**
         * Called before each readRules call in readBridgeHeader.
         */
        public void reset() {

            mode = 0;
            entries.clear();

        }

    }

}
