/*
 * Splits one raw NMEA-0183 or AIS line into comma-separated fields and picks a parser by the three
 * characters after the talker prefix. The parsed result goes into the one matching typed field,
 * and every other typed field stays null. Callers read getSentenceType first and then call the
 * matching getter. The split field array is kept so that getTalkerId can read it later.
 */
package nmea;

/**
 * Handler for an NMEA-0183 sentence.
 */
public class NmeaSentence {
    /**
     * Comma-split pieces of the raw line, with any checksum already cut from the last piece unless
     * the line starts with "!". The same array is handed to whichever parser runs.
     */
    private final String[] fields;
    private RmcSentence rmcSentence;
    private QualitySentence gsvSentence;
    private GllSentence gllSentence;
    private VtgSentence vtgSentence;
    private SatelliteListSentence gsaSentence;
    private BearingSentence hdgSentence;
    private StatusSentence hdtSentence;
    private WindSentence mwvSentence;
    private NmeaFieldSet vhwSentence;
    private DepthReading dbtSentence;
    private PrecisionSentence dptSentence;
    private PositionSentence bwcSentence;

    // General sentence details
    private String sentenceType;
    /**
     * Passed only to AisFragment; none of the other parsers receives the time.
     */
    private long timestamp;

    // AIVDM related details
    private AisFragment vdmSentence;

    /**
     * Parse on construction
     */
    public NmeaSentence(long timestamp, String sentence) {
        this.timestamp = timestamp;
        // String.split drops trailing empty fields, so short or blank sentences can arrive with
        // fewer fields than expected. A "*hh" checksum is cut off the last field, except on AIS
        // ("!") sentences, whose fragment reads the fill bits and checksum from that field.
        fields = sentence.split(",");
        int star = fields[fields.length - 1].indexOf('*');
        if (star >= 0 && !sentence.startsWith("!"))
            fields[fields.length - 1] = fields[fields.length - 1].substring(0, star);
        // Holds the characters after the start delimiter and the two-character talker,
        // upper-cased: "$GPRMC" and "$gnrmc" both give "RMC", and "!AIVDM" gives "VDM". A first
        // field of three characters or fewer leaves it empty, which matches no branch and yields
        // "unknown".
        String sType = "";
        if(fields[0].length() > 3)
            sType = fields[0].substring(3).toUpperCase();

        // Each label is fixed per type rather than taken from the line, so "$GNRMC" is still
        // reported as "GPRMC", and VDM from any talker becomes "AIVDM".
        if(sType.equals("VDM")) {
            vdmSentence = new AisFragment(this.timestamp, fields);
            sentenceType = "AIVDM";
        } else if(sType.equals("RMC")) {
            rmcSentence = new RmcSentence(fields);
            sentenceType = "GPRMC";
        } else if(sType.equals("GSV")) {
            gsvSentence = new QualitySentence(fields);
            sentenceType = "GPGSV";
        } else if(sType.equals("GLL")) {
            gllSentence = new GllSentence(fields);
            sentenceType = "GPGLL";
        } else if(sType.equals("VTG")) {
            vtgSentence = new VtgSentence(fields);
            sentenceType = "GPVTG";
        } else if(sType.equals("GSA")) {
            gsaSentence = new SatelliteListSentence(fields);
            sentenceType = "GSA";
        } else if(sType.equals("HDG")) {
            hdgSentence = new BearingSentence(fields);
            sentenceType = "HDG";
        } else if(sType.equals("HDT")) {
            hdtSentence = new StatusSentence(fields);
            sentenceType = "HDT";
        } else if(sType.equals("MWV")) {
            mwvSentence = new WindSentence(fields);
            sentenceType = "MWV";
        } else if(sType.equals("VHW")) {
            vhwSentence = new NmeaFieldSet(fields);
            sentenceType = "VHW";
        } else if(sType.equals("DBT")) {
            dbtSentence = new DepthReading(fields);
            sentenceType = "DBT";
        } else if(sType.equals("DPT")) {
            dptSentence = new PrecisionSentence(fields);
            sentenceType = "DPT";
        } else if(sType.equals("BWC")) {
            bwcSentence = new PositionSentence(fields);
            sentenceType = "BWC";
        } else {
            sentenceType = "unknown";
        }
    }

    // Get talker ID. This will be the two characters following
    // the start delimiter, i.e. !AIVDM would be AI
    public String getTalkerId() {
        // Takes characters 1 and 2 of the first field; a first field shorter than three characters
        // makes substring throw StringIndexOutOfBoundsException.
        String tid = fields[0];
        tid = tid.substring(1, 3);
        return tid;
    }

    /**
     * Each getter returns null unless the constructor matched its type.
     */
    public AisFragment getVdmSentence() {
        return vdmSentence;
    }

    public DepthReading getDbtSentence() {return dbtSentence; }

    public PrecisionSentence getDptSentence() {return dptSentence; }

    public QualitySentence getGsvSentence() {
        return gsvSentence;
    }

    public RmcSentence getRmcSentence() {
        return rmcSentence;
    }

    public SatelliteListSentence getGsaSentence() {return gsaSentence;}

    public BearingSentence getHdgSentence() {return hdgSentence;}

    public StatusSentence getHdtSentence() {return hdtSentence;}

    public WindSentence getMwvSentence() {return mwvSentence;}

    public NmeaFieldSet getVhwSentence() {return vhwSentence;}

    public String getSentenceType() {
        return sentenceType;
    }

}
