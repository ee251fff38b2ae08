/*
 * Holds one chart's metadata as a mutable record: identification strings, six geometry points with
 * a geometry type, scale and date, bounds, projection and datum, file location, and a
 * ResourceTable of attached resources. The package-private constructor runs resetDefaults, which
 * gives most reference fields non-null starting values; id and projection are the exceptions and
 * start null. Fields outside that reset keep their declared initial values. Callers fill the
 * record through the setters and read it back through the getters. setGeometry and setBounds are
 * the only setters that can store something other than the value passed in.
 */
package app.map;

import java.util.Date;
import java.util.UUID;

import app.core.ResourceTable;
import app.core.Vec2;

/**
 * Metadata for a single chart: identification (number, title, edition, issuer),
 * geometry points and type, scale, bounds, projection, datum and file information.
 */
public class ChartInfo
{
	/**
	 * Kinds of chart file; resetDefaults selects Image.
	 */
	public static enum ChartFormat { Image, DKW1, BSB };

	private String label;

	private String labelDetail = "";

	private String labelNote = "";

	private String description;

	private String source;

	/**
	 * Chosen by setGeometry. Only the value 3 keeps pointC and pointF; any other value zeroes
	 * them.
	 */
	private int geometryType;

	/**
	 * resetDefaults sets all six points to (0,0). setGeometry stores A, B, D and E exactly as
	 * passed.
	 */
	private Vec2 pointA;

	private Vec2 pointB;

	private Vec2 pointC;

	private Vec2 pointD;

	private Vec2 pointE;

	private Vec2 pointF;

	private String chartNumber;

	private String chartAltNumber;

	private String chartTitle;

	private int scale;

	/**
	 * Reset to new Date(0), the epoch, not to null.
	 */
	private Date date;

	/**
	 * A Boolean object that resetDefaults sets to true.
	 */
	private Boolean valid;

	/**
	 * Null until setId is called.
	 */
	private UUID id;

	private String fileName;

	private String fileFolder;

	private String fileType;

	/**
	 * resetDefaults replaces it with a fresh ResourceTable, so resources added before a reset are
	 * dropped. addResource and getLegendFileName both go through whichever table is current.
	 */
	private ResourceTable resourceTable;

	/**
	 * setBounds sets boundsMinX and boundsMinY to 0.0 when hasGeo is false.
	 */
	private double boundsMinX;

	private double boundsMinY;

	/**
	 * resetDefaults sets it to Date(0), but setBounds(false, ...) sets it to null, so a cleared
	 * bound can hold either value.
	 */
	private Date boundsDate;

	/**
	 * Whether boundsMinX/Y and boundsDate hold set values.
	 */
	private Boolean hasBounds;

	private int chartVersion;

	private String producer;

	private String publisher;

	/**
	 * Set to 4096 by resetDefaults.
	 */
	private long tileSize;

	private String nameValue;

	private String altName;

	/**
	 * Null after reset until setProjection is called.
	 */
	private Projection projection;

	private String datum;

	private String soundingUnit;

	private String edition;

	private String issuer;

	private ChartFormat format;

	/**
	 * Written only through setDocumentNumber. resetDefaults does not touch it, so it keeps its
	 * value across a reset.
	 */
	private long chartId;

	/**
	 * Written only through setNation, and like chartId it is not cleared by resetDefaults.
	 */
	private int type;

	/**
	 * This field and the string fields below it start empty at construction. resetDefaults skips
	 * them, so a reset keeps whatever was set.
	 */
	private String copyright = "";

	private String area = "";

	private String region = "";

	private String heightUnit = "";

	private String projectionName = "";

	private String notes = "";

	private String remarks = "";

	private String comment = "";

	private String warning = "";

	private String attribution = "";

	/**
	 * Package-private, so only code in app.map creates instances. resetDefaults runs before any
	 * setter can be called.
	 */
	ChartInfo()
	{
		resetDefaults();
	}

	public String getEdition() {
		return edition;
	}

	public String getIssuer() {
		return issuer;
	}

	/** The label's detail and note, which the loader leaves empty like the label itself. */
	public String getLabelDetail() {
		return labelDetail;
	}

	public String getLabelNote() {
		return labelNote;
	}

	/** The chart's legend file: its first file resource, named relative to the chart folder ("" if none). */
	public String getLegendFileName() {
		return resourceTable.findName(ResourceTable.ResourceType.FILE);
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public String getSource() {
		return source;
	}

	/**
	 * The type decides the two optional points. For example, type 3 stores ptC and ptF as given,
	 * while type 2 replaces them with new (0,0) vectors whatever was passed. The other four points
	 * are stored as the given references, so a null argument is kept.
	 */
	public void setGeometry(int type, Vec2 ptA, Vec2 ptB, Vec2 ptC, Vec2 ptD, Vec2 ptE, Vec2 ptF)
	{
		geometryType = type;
		pointA = ptA;
		pointB = ptB;
		if (type == 3)
			pointC = ptC;
		else
			pointC = new Vec2(0,0);
		pointD = ptD;
		pointE = ptE;
		if (type == 3)
			pointF = ptF;
		else
			pointF = new Vec2(0,0);
	}

	public void setChartNumber(String number)
	{
		chartNumber = number;
	}

	public void setChartAltNumber(String number)
	{
		chartAltNumber = number;
	}

	public void setChartTitle(String title)
	{
		chartTitle = title;
	}

	public void setScale(int value)
	{
		scale = value;
	}

	public void setDate(Date d)
	{
		date = d;
	}

	public void setId(UUID uuid)
	{
		id = uuid;
	}

	public void setFileName(String name)
	{
		fileName = name;
	}

	public void setFileFolder(String f)
	{
		fileFolder = f;
	}

	public void setFileType(String type)
	{
		fileType = type;
	}

	/**
	 * With hasGeo false the given values are ignored. For example, setBounds(false, 12.5, 54.0, d)
	 * leaves 0.0, 0.0 and null.
	 */
	public void setBounds(boolean hasGeo, double minX, double minY, Date updateDate)
	{
		hasBounds = hasGeo;
		if (hasGeo) {
			boundsMinX = minX;
			boundsMinY = minY;
			boundsDate = updateDate;
		}
		else {
			boundsMinX = 0.0;
			boundsMinY = 0.0;
			boundsDate = null;
		}
	}

	public void setChartVersion(int version)
	{
		chartVersion = version;
	}

	public void setProducer(String value)
	{
		producer = value;
	}

	public void setPublisher(String value)
	{
		publisher = value;
	}

	public void setTileSize(long value)
	{
		tileSize = value;
	}

	public void setNameValue(String value)
	{
		nameValue = value;
	}

	public void setAltName(String value)
	{
		altName = value;
	}

	public void setProjection(Projection value)
	{
		projection = value;
	}

	public void setDatum(String value)
	{
		datum = value;
	}

	public void setSoundingUnit(String soundingUnit)
	{
		this.soundingUnit = soundingUnit;
	}

	public void setEdition(String edition)
	{
		this.edition = edition;
	}

	/**
	 * Delegates to the table that is current now; a later resetDefaults discards it.
	 */
	public void addResource(ResourceTable.ResourceType type, String name, String resource)
	{
		resourceTable.addResource(type, name, resource);
	}

	public void setIssuer(String issuer)
	{
		this.issuer = issuer;
	}

	public void resetDefaults()
	{
		pointA = new Vec2(0,0);
		pointB = new Vec2(0,0);
		pointC = new Vec2(0,0);
		geometryType = 0;
		pointD = new Vec2(0,0);
		pointE = new Vec2(0,0);
		pointF = new Vec2(0,0);
		chartNumber = "";
		chartAltNumber = "";
		chartTitle = "";
		scale = 0;
		date = new Date(0);
		valid = true;
		id = null;
		fileName = "";
		fileFolder = "";
		fileType = "";
		resourceTable = new ResourceTable();
		boundsMinX = 0;
		hasBounds = false;
		boundsMinY = 0;
		boundsDate = new Date(0);
		chartVersion = 0;
		producer = "";
		publisher = "";
		tileSize = 4096;
		nameValue = "";
		altName = "";
		projection = null;
		datum = "";
		soundingUnit = "";
		edition = "";
		issuer = "";
		format = ChartFormat.Image;
		label = "";
		description = "";
		source = "";
	}

	public void setLabel(String value)
	{
		label = value;
	}

	public Vec2 getPointA() {
		return pointA;
	}

	public void setDescription(String value)
	{
		description = value;
	}


	public Vec2 getPointB() {
		return pointB;
	}

	public void setSource(String value)
	{
		source = value;
	}

	public Vec2 getPointC() {
		return pointC;
	}

	public int getGeometryType() {
		return geometryType;
	}

	public Vec2 getPointD() {
		return pointD;
	}

	public Vec2 getPointE() {
		return pointE;
	}

	public Vec2 getPointF() {
		return pointF;
	}

	public String getChartNumber() {
		return chartNumber;
	}

	public String getChartAltNumber() {
		return chartAltNumber;
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public int getScale() {
		return scale;
	}

	public Date getDate() {
		return date;
	}

	public UUID getId() {
		return id;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileFolder() {
		return fileFolder;
	}

	public String getFileType() {
		return fileType;
	}

	public int getChartVersion() {
		return chartVersion;
	}

	public String getProducer() {
		return producer;
	}

	public String getPublisher() {
		return publisher;
	}

	public long getTileSize() {
		return tileSize;
	}

	public String getNameValue() {
		return nameValue;
	}

	public Projection getProjection() {
		return projection;
	}

	public String getDatum() {
		return datum;
	}

	public String getSoundingUnit() {
		return soundingUnit;
	}

	/** The chart's document number, which is the id of its chart set. */
	public void setDocumentNumber(long value)
	{
		chartId = value;
	}

	public long getChartId() {
		return chartId;
	}

	/** The chart's nation code; as type it is a bit index in the type masks of a chart set. */
	public void setNation(int value)
	{
		type = value;
	}

	public int getType() {
		return type;
	}

	public void setCopyright(String value)
	{
		copyright = value;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setArea(String value)
	{
		area = value;
	}

	public String getArea() {
		return area;
	}

	public void setRegion(String value)
	{
		region = value;
	}

	public String getRegion() {
		return region;
	}

	public void setHeightUnit(String value)
	{
		heightUnit = value;
	}

	public void setProjectionName(String value)
	{
		projectionName = value;
	}

	public void setNotes(String value)
	{
		notes = value;
	}

	public String getNotes() {
		return notes;
	}

	public void setRemarks(String value)
	{
		remarks = value;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setComment(String value)
	{
		comment = value;
	}

	public void setWarning(String value)
	{
		warning = value;
	}

	public void setAttribution(String value)
	{
		attribution = value;
	}
}
