/*
 * Parses a binary chart file: a signature and version id, then a fixed header of section offsets,
 * sizes and counts, then the sections those fields point to. The public constructor calls load,
 * which resets the state and calls parseFile. parseFile reads the header into fields that every
 * section reader then uses, together with fileStart. It fills a TileIndex from three record
 * tables, copies it into tileStore, and reads checksummed, byte-XORed blocks for revision dates,
 * outline points and chart metadata. Failures are reported through the caller's ErrorCode rather
 * than thrown, and the getters return whatever state the last load left.
 */
package app.map;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import app.core.DbVersion;
import app.core.ErrorCode;
import app.core.GeoUtils;
import app.core.ResourceTable;
import app.core.StorageFile;
import app.core.Vec2;

public class DkwMapLoader {
	
	/**
	 * One 20-byte record from the table read by readIndex: an int index, a long key, then two
	 * ints, in that order.
	 */
	private static class IndexEntry {
		
		public int index = 0;
		public long key = 0;
		public int flags = 0;
		public int extra = 0;
	}
	
	/**
	 * One 16-byte record from the tables read by readNodes and readLinks: a long, then an int
	 * start and an int length.
	 */
	private static class SectionEntry {
		
		public long value = 0;
		public int start = 0;
		public int length = 0;
	}
	
	public enum FormatVersion {
		
		DKW2VERUNKNOWN,
		DKW2VER1_0_0_0,
		DKW2VER1_0_0_1,
		DKW2VER1_0_0_2,
		DKW2VER2_0_0_0,
		DKW2VER2_1_0_0,
		DKW2VER2_1_0_1
	}
	
	/**
	 * versionOf compares a file's DbVersion against these six constants with equals; any other
	 * value maps to DKW2VERUNKNOWN.
	 */
	public static final DbVersion VERSION_1_0_0_0 = new DbVersion(0, 0, 0, 1);
	public static final DbVersion VERSION_1_0_1_0 = new DbVersion(1, 0, 0, 1);
	public static final DbVersion VERSION_1_0_2_0 = new DbVersion(2, 0, 0, 1);
	public static final DbVersion VERSION_2_0_0_0 = new DbVersion(0, 0, 0, 2);
	public static final DbVersion VERSION_2_1_0_0 = new DbVersion(0, 0, 1, 2);
	public static final DbVersion VERSION_2_1_1_0 = new DbVersion(1, 0, 1, 2);
	
	public enum TileCodec {
		
		DKW2CodecBlock,
		DKW2CodecJPG,
		DKW2CodecPNG
		
	}
	
	/**
	 * Stays null until a file header has been read; parseFile compares it with VERSION_2_0_0_0 to
	 * choose the header size and whether a codec id is present.
	 */
	private DbVersion formatVersion;
	private FormatVersion version;
	private long indexStart;
	private long bitmapStart;
	private long linkOffset;
	private long linkCount;
	private long nodeCount;
	private long nodeOffset;
	private long pointOffset;
	private long pointTableOffset;
	private long extentA;
	private long linkTableOffset;
	private long nodeTableOffset;
	private long extentB;
	private long linkRecordCount;
	private long headerTableOffset;
	private long headerTableSize;
	private long pointsOffset;
	private long pointsSize;
	private long infoOffset;
	private long infoSize;
	private int width;
	private int height;
	private int layers;
	private TileCodec codec;
	private MipLevels mipLevels;
    private Polygon points = new Polygon();
    private Context context = null;
	private StorageFile source = null;
	/**
	 * Holds the source's lastModified() value, not a byte position.
	 */
	private long sourceStart = 0;
	/**
	 * The channel position just after opening the file; every section offset from the header is
	 * added to this value.
	 */
	private long fileStart = 0;
	private long sourceLength = 0;
	private ChartInfo info;
	private CompactTileIndex tileStore;
	private boolean ready;
	private ChartRevision header;

	public DkwMapLoader() {
		
        resetFields();
        info = new ChartInfo();
        tileStore = new CompactTileIndex();
        ready = false;
        formatVersion = null;
        version = FormatVersion.DKW2VERUNKNOWN;
	}
	
	/**
	 * Any failure while loading is written into error, so the caller must check it; the object is
	 * still constructed.
	 */
	public DkwMapLoader(StorageFile source, Context context, int maxTileRAM, ErrorCode error) {
		
		this();
		this.context = context;
		load(source, 0, error);
	}

	/**
	 * Each parse error sets a distinct code and returns early, so fields read up to that point
	 * stay set and tileStore is left unchanged.
	 */
	private void parseFile(int maxRam, ErrorCode error) throws IOException {
		
		FileInputStream stream = null;
		FileChannel channel;
		ByteBuffer buffer;
		TileIndex tiles;
		
		error.setCode(0);
			
        	try {
        	
        		stream = new FileInputStream(source.file);
        		channel = stream.getChannel();
        		fileStart = channel.position();
				// The 12-byte preamble holds the signature checked here, followed by the int
				// version id read next from the same buffer.
				buffer = GeoUtils.readBuffer(channel, 12);
				if (!GeoUtils.checkSignature("Stc DKW2", buffer)) {
                    
                    error.setCode(0x10020);
                    return;
				}
				int versionId = buffer.getInt();
				formatVersion = new DbVersion(versionId);
				FormatVersion fileVersion = versionOf(formatVersion);
				
				// Only versions above 1.x that versionOf recognises reach the default branch.
				switch (fileVersion) {
				
				case DKW2VER1_0_0_0:
				case DKW2VER1_0_0_1:
				case DKW2VER1_0_0_2:
                    
                    error.setCode(0x10023);
                    return;
					
				case DKW2VERUNKNOWN:
                    
                    error.setCode(0x10021);
                    return;
					
				default: {
					
					version = fileVersion;
					int size = formatVersion.compareTo(VERSION_2_0_0_0) > 0 ? 0xa8 : 0xa4;
					buffer = GeoUtils.readBuffer(channel, size);
					
					indexStart = buffer.getLong();
					bitmapStart = buffer.getLong();
					linkOffset = buffer.getLong();
					linkCount = buffer.getLong();
					nodeCount = buffer.getLong();
					nodeOffset = buffer.getLong();
					pointOffset = buffer.getLong();
					pointTableOffset = buffer.getLong();
					extentA = buffer.getLong();
					linkTableOffset = buffer.getLong();
					nodeTableOffset = buffer.getLong();
					extentB = buffer.getLong();
					linkRecordCount = buffer.getLong();
					headerTableOffset = buffer.getLong();
					headerTableSize = buffer.getLong();
					pointsOffset = buffer.getLong();
					pointsSize = buffer.getLong();
					infoOffset = buffer.getLong();
					infoSize = buffer.getLong();
					width = buffer.getInt();
					height = buffer.getInt();
					layers = buffer.getInt();
					if (formatVersion.compareTo(VERSION_2_0_0_0) > 0) {
						
						int v = buffer.getInt();
						codec = codecFromId(v);
						
					} else {
						
						codec = TileCodec.DKW2CodecBlock;
					}
					mipLevels = new MipLevels();
					int cols = mipLevels.computeLevels(layers, width , height);
					
					tiles = new TileIndex();
					tiles.build(cols, mipLevels);
					
					// The three tables must be read in this order: readIndex overwrites second
					// entries that readNodes wrote, and readLinks stores its records after the
					// first nodeCount slots.
					channel.position(fileStart + linkOffset);
					readNodes(channel, tiles);
					channel.position(fileStart + pointTableOffset);
                    readIndex(channel, tiles);
					channel.position(fileStart + nodeTableOffset);
                    readLinks(channel, tiles);
					header = new ChartRevision();
					// The remaining readers set the channel position themselves through
					// readDecrypted, so the channel's position after readLinks does not matter.
					readHeaderTables(channel, header);
					points = new Polygon();
					readPoints(channel, points);
					info = new ChartInfo();
					readInfo(channel, info, error);
					// A metadata error stops the parse before tileStore is filled, so a failed
					// file leaves no partial tile data.
					if (error.getCode() != 0) return;
					tileStore.fillFrom(tiles);
						
					break;
					}
				}
				
			} catch (FileNotFoundException e) {
			
				error.setCode(0x10000);
				
			} catch (Exception e) {
				
                error.setCode(0x1001f);
                return;
				
			} finally {
				
				if (stream != null) stream.close();
			}
	}
	
	private void resetFields() {
		indexStart = 0;
		bitmapStart = 0;
		linkOffset = 0;
		linkCount = 0;
		nodeCount = 0;
		nodeOffset = 0;
		pointOffset = 0;
		pointTableOffset = 0;
		extentA = 0;
		linkTableOffset = 0;
		nodeTableOffset = 0;
		extentB = 0;
		linkRecordCount = 0;
		headerTableOffset = 0;
		headerTableSize = 0;
		pointsOffset = 0;
		pointsSize = 0;
		infoOffset = 0;
		infoSize = 0;
		width = 0;
		height = 0;
		layers = 0;
		codec = TileCodec.DKW2CodecBlock;		
	}
	
	/**
	 * Id 1 gives JPG and 2 gives PNG; every other id, including 0 and negative values, falls back
	 * to block coding.
	 */
	private TileCodec codecFromId(int id) {
		
		switch (id) {
		
		case 1:
			return TileCodec.DKW2CodecJPG;

		case 2:
			return TileCodec.DKW2CodecPNG;
		
		default:
			return TileCodec.DKW2CodecBlock;
		}
	}

	/**
	 * Clears the outline and the header fields before parsing, so values from a previous file
	 * cannot leak into this one.
	 */
	private void load(StorageFile source, int maxRam, ErrorCode error) {
		
		error.setCode(0);
		points.clear();
		
		this.source = source;
		sourceStart = 0;
		sourceLength = 0;
		resetFields();
		ready = false;
		version = FormatVersion.DKW2VERUNKNOWN;
        
		try {
			
			sourceStart = this.source.lastModified();
		    sourceLength = this.source.length2();
		    parseFile(0, error);
		    
		} catch (IOException e) {
			
			// Reached when closing the stream in parseFile's finally block throws, because
			// parseFile catches every other exception itself.
			error.setCode(0x1001f);
		}
		
		if (error.getCode() != 0) return;
		// When the file has no usable outline, the full image rectangle is used instead. For
		// example, width 100 and height 50 give corners (-0.5,-0.5), (99.5,-0.5), (99.5,49.5) and
		// (-0.5,49.5), on the same half-pixel shift that readPoints uses.
		if (points.size() == 0) {
			
            points.addVertex(Vec2.of(-0.5, -0.5));
            points.addVertex(Vec2.of(width - 0.5, -0.5));
            points.addVertex(Vec2.of(width - 0.5,  height - 0.5));
            points.addVertex(Vec2.of(-0.5, height - 0.5));
		}
		 
	}
	
	/**
	 * Throws when the position or count is negative, when count times recordSize would pass
	 * Integer.MAX_VALUE, or when the records would run past the end of the file. For example, with
	 * a 1000-byte file, position 900 and 16-byte records, at most 100 / 16 = 6 records pass.
	 */
	private static void checkSection(FileChannel channel, long position, long count, int recordSize) throws IOException {
		
	    if (position < 0 || count < 0 || count > Integer.MAX_VALUE / recordSize
	    		|| count > (channel.size() - position) / recordSize) {
	    	
	        throw new IOException("Section exceeds file bounds");
	    }
	}

	private void readPoints(FileChannel channel, Polygon m_dkwPoints) throws IOException {
		
	    ByteBuffer pc;

	    checkSection(channel, fileStart + pointsOffset, pointsSize, 1);
	    // The buffer is sized for the full section, but readDecrypted fills and flips only its
	    // first pointsSize - 4 bytes, so reads stop before the 4-byte trailer.
	    pc = ByteBuffer.allocate((int) pointsSize);
	    pc.order(ByteOrder.LITTLE_ENDIAN);
	    
	    readDecrypted(channel, pointsOffset, (int) pointsSize, pc);
	    
	    int count = pc.getInt();
	    // A count of 1 or 2 cannot form a polygon, and a negative count is invalid, so in those
	    // cases the outline stays empty; a count of 0 adds nothing. In every one of these cases
	    // load then falls back to the image rectangle.
	    if ((count < 0) || (count == 1) || (count == 2)) return;
	    
	    Vec2 lastPoint = new Vec2(-1e12, -1e12);
	    boolean dupl = false;
	    
	    for (int i=0; i<count; i++) {
	    	
	      int x = pc.getInt();
	      int y = pc.getInt();
	      // Pixel indices are shifted by half a pixel, so the point (10,20) is stored as
	      // (9.5,19.5).
	      Vec2 p = new Vec2(x - 0.5, y - 0.5);
	      if (lastPoint.equals(p) && !dupl) dupl = true;
	      m_dkwPoints.addVertex(p);
	      lastPoint = p;
	    }
	}

	/**
	 * The fields are read strictly in file order from the decoded buffer. Each validation failure
	 * returns right away, so the ChartInfo may already hold the fields read before it.
	 */
	private void readInfo(FileChannel channel, ChartInfo info, ErrorCode error) throws IOException {
		
		error.setCode(0);
		
	    ByteBuffer pc;

	    checkSection(channel, fileStart + infoOffset, infoSize, 1);
	    pc = ByteBuffer.allocate((int) infoSize);
	    pc.order(ByteOrder.LITTLE_ENDIAN);

	    readDecrypted(channel, infoOffset, (int) infoSize, pc);

	    // Reading the values
	    info.setId(GeoUtils.readUuid(pc));
	    long dbdoc = (long) pc.getInt();
	    // Document numbers must fit in 20 bits, that is, at most 0xFFFFF.
	    if (dbdoc > 1048575) {
	    	
            error.setCode(0x1001f);
            return;
	    }
	    info.setDocumentNumber(dbdoc);
	    int nation = pc.getInt();
	    // Only nation values from -1 to 47 are accepted.
	    if ((nation < -1) || (nation >= 48)) {
	    	
            error.setCode(0x1001f);
            return;
	    }
	    info.setNation(nation);
	    info.setChartNumber(GeoUtils.readString(pc));
	    info.setNameValue(GeoUtils.readString(pc));
	    info.setProducer(GeoUtils.readString(pc));
	    info.setCopyright(GeoUtils.readString(pc));
	    info.setArea(GeoUtils.readString(pc));
	    info.setRegion(GeoUtils.readString(pc));
	    short scale = pc.getShort();
	    info.setScale(scale);
	    info.setDatum(GeoUtils.readString(pc));
	    info.setDate(this.readDate(pc));
	    info.setSoundingUnit(GeoUtils.readString(pc));
	    info.setHeightUnit(GeoUtils.readString(pc));
	    info.setProjectionName(GeoUtils.readString(pc));
	    info.setNotes(GeoUtils.readString(pc));
	    info.setRemarks(GeoUtils.readString(pc));
	    info.setComment(GeoUtils.readString(pc));
	    info.setWarning(GeoUtils.readString(pc));
	    info.setSource(GeoUtils.readString(pc));
	    info.setAttribution(GeoUtils.readString(pc));
	    
	    byte hasBounds = pc.get();
	    // The three values below exist in the file only when this flag is positive; otherwise
	    // nothing is read and empty bounds are stored.
	    if (hasBounds > 0) {
	    	
	    	double quality = pc.getDouble();
	    	Date startDate = this.readDate(pc);
	    	double height = pc.getDouble();
	    	info.setBounds(true, quality , height, startDate);
	    	
	    } else {
	    	
	    	info.setBounds(false, 0, 0, null);
	    }
	    info.setDescription(GeoUtils.readString(pc));

	    readFileNames(pc, info);

	    byte su = pc.get();
	    // The geometry tag must be 2 or 3. With 2, the file leaves out the bl and vr pairs and
	    // they are stored as (0,0), so the tag decides how many doubles follow.
	    if ((su < 2) || (su > 3)) {
	    	
            error.setCode(0x9002b);
            return;
	    }
	    double tlx = pc.getDouble();
	    double tly = pc.getDouble();
	    Vec2 tl = new Vec2(tlx, tly);
	    double trx = pc.getDouble();
	    double tr_y = pc.getDouble();
	    Vec2 tr = new Vec2(trx, tr_y);
	    double blx;
	    double bly;
	    if (su == 3) {
	    	
	      blx = pc.getDouble();
	      bly = pc.getDouble();
	    } else {
	    	
	      blx = 0;
	      bly = 0;
	    }
	    Vec2 bl = new Vec2(blx, bly);
	    double brx = pc.getDouble();
	    double bry = pc.getDouble();
	    Vec2 br = new Vec2(brx, bry);
	    double vlx = pc.getDouble();
	    double vly = pc.getDouble();
	    Vec2 vl = new Vec2(vlx, vly);
	    double vrx;
	    double vry;
	    if (su == 3) {
	    	
	      vrx = pc.getDouble();
	      vry = pc.getDouble();
	    } else {
	    	
	      vrx = 0;
	      vry = 0;
	    }
	    Vec2 vr = new Vec2(vrx, vry);
	    info.setGeometry(su, tl , tr , bl , br , vl, vr);
	    Projection proj = new Projection();
	    byte pk = pc.get();
	    // Tag 0 reads no parameters. Tag 2 reads the central meridian and then the scale factor.
	    // Any other tag fails with its own error code before the projection is stored.
	    if (pk == 0) {
	    	
	      proj.type = Projection.ProjectionType.MERCATOR;
	      proj.scaleFactor = 0.0;
	    } else
	    	
	      if (pk == 2) {
	    	  
	        proj.type = Projection.ProjectionType.TRANSVERSEMERCATOR;
	        proj.centralMeridian = pc.getDouble();
	        proj.scaleFactor = pc.getDouble();
	        proj.latitudeOrigin = 0.0;
	      } else {
	    	  
	        error.setCode(0x9001e);
	        return;
	      }

	    info.setProjection(proj);
    }

	/**
	 * Reads a 4-byte date: a short year, a 1-based month and a day. Year 1899 is the marker for an
	 * unset date and maps to the epoch. For example, 2020/3/15 becomes month index 2, which is 15
	 * March 2020 in GMT.
	 */
	private Date readDate(ByteBuffer pc) {
		
	    Date revDate;
	    short xyear = pc.getShort();
	    int xmonth = (int) pc.get();
	    int xday = (int) pc.get();
	    if (xyear == 1899) {
	    	
	    	revDate = new Date(0);
	    	
	    } else {
	    	
	        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
	        xmonth--;
	        c.set(xyear, xmonth, xday);
	        revDate = c.getTime();
	    }
	    
	    return revDate;
	}
	
	/**
	 * Reads a 9-byte timestamp: a short year, then month, day, hour, minute and second as single
	 * bytes, then a short count of milliseconds. The calendar's add rolls the milliseconds over
	 * into the higher fields.
	 */
	private Date readDateTime(ByteBuffer pc) {
	    short xyear = pc.getShort();
	    byte xmonth = pc.get();
	    byte xday = pc.get();
	    byte hh = pc.get();
	    byte mm = pc.get();
	    byte ss = pc.get();
	    short ms = pc.getShort();
	    Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
	    c.set(xyear, xmonth - 1, xday, hh, mm, ss);
	    c.add(GregorianCalendar.MILLISECOND, ms);
	    Date revDateTime = c.getTime();
	    return revDateTime;
	  }

	
	private void readFileNames(ByteBuffer pc, ChartInfo info) {
		
	    ResourceTable.ResourceType rt;

	    // When a type byte is neither 0 nor 1, the remaining items are skipped and the buffer is
	    // left just past that byte.
	    int itemcount = pc.getInt();
	    for (int i=0; i<itemcount; i++) {
	    	
	      byte ftc = pc.get();
	      switch (ftc) {
	      
	        case 0:
	          rt = ResourceTable.ResourceType.FILE;
	          
	          break;
	          
	        case 1:
	          rt = ResourceTable.ResourceType.URL;
	          
	          break;
	          
	        default:
	          return;
	      }
	      
	      String fn = GeoUtils.readString(pc);
	      String ty = GeoUtils.readString(pc);
	      info.addResource(rt, fn, ty);
	    }
	}
	
	// Reading the Tile Matrix index of nodes only
	private void readNodes(FileChannel channel, TileIndex tileMap) throws IOException {
		
	    ByteBuffer nodeTable;

	    // Records are read from the channel's current position, which parseFile has set to
	    // fileStart + linkOffset.
	    checkSection(channel, channel.position(), nodeCount, 16);
	    nodeTable = GeoUtils.readBuffer(channel, (int) nodeCount * 16);
	    SectionEntry[] nodeRecords = new SectionEntry[(int) nodeCount];
	    for (int i = 0; i < nodeCount; i++) {
	    	
	      nodeRecords[i] = new SectionEntry();
	      nodeRecords[i].value = nodeTable.getLong();
	      nodeRecords[i].start = nodeTable.getInt();
	      nodeRecords[i].length = nodeTable.getInt();
	    }

	    for (int i = 0; i < nodeCount; i++) {
	    	
	      // Each node record seeds both entries of slot i; readIndex may replace the second entry
	      // afterwards.
	      tileMap.setFirstEntry(i, nodeRecords[i].value, nodeRecords[i].start, nodeRecords[i].length);
	      tileMap.setSecondEntry(i, nodeRecords[i].value, nodeRecords[i].start, nodeRecords[i].length);
	    }
	  }

	// Reading the Tile Matrix index of links only
	private void readLinks(FileChannel channel, TileIndex tileMap) throws IOException {
		
	    ByteBuffer linkTable;

	    checkSection(channel, channel.position(), linkRecordCount, 16);
	    linkTable = GeoUtils.readBuffer(channel, (int) linkRecordCount * 16);
	    SectionEntry[] linkRecords = new SectionEntry[(int) linkRecordCount];
	    for (int i = 0; i < linkRecordCount; i++) {
	    	
	      linkRecords[i] = new SectionEntry();
	      linkRecords[i].value = linkTable.getLong();
	      linkRecords[i].start = linkTable.getInt();
	      linkRecords[i].length = linkTable.getInt();
	    }

	    for (int i = 0; i < linkRecordCount; i++) {
	    	
	      // Link records take the slots after the node records, so link 0 lands in slot nodeCount.
	      tileMap.setFirstEntry(i + (int) nodeCount, linkRecords[i].value, linkRecords[i].start, linkRecords[i].length);
	      tileMap.setSecondEntry(i + (int) nodeCount, linkRecords[i].value, linkRecords[i].start, linkRecords[i].length);
	    }
	}

	/**
	 * The size given includes a 4-byte trailer. Only size - 4 bytes are loaded into data, which is
	 * then flipped so its limit ends the payload, and the trailer is read as an int.
	 */
	private void readDecrypted(FileChannel channel, long offset, int size, ByteBuffer data) throws IOException {
		
        int s = size - 4;
        channel.position(fileStart + offset);
        data.put(GeoUtils.readBuffer(channel, s));
        ((Buffer) data).flip();
        int xhash = GeoUtils.readBuffer(channel, 4).getInt();
        // The XOR pass runs only when the trailer matches GeoUtils.checksum over the payload.
        if (xhash != GeoUtils.checksum(data, s)) return;
        
        ((Buffer) data).rewind();
        // Byte i is XORed with 0xa6 + i, of which only the low 8 bits count after the cast. So
        // byte 0 uses 0xa6, byte 1 uses 0xa7, and byte 90 uses 0x100, which acts as 0.
        int p = 0xa6;
        
        for (int i = 0; i < s; i++) {
        	
            int dataByte = data.get(i) ^ p;
            data.put(i, (byte) dataByte);
            p++;
        }
	}
	private void readIndex(FileChannel channel, TileIndex tileMap) throws IOException {
		
		ByteBuffer nodeTable;

	    // The value of linkTableOffset is used here as the number of 20-byte records to read.
	    checkSection(channel, channel.position(), linkTableOffset, 20);
	    nodeTable = GeoUtils.readBuffer(channel, (int) linkTableOffset * 20);
	    IndexEntry[] indexRecords = new IndexEntry[(int) linkTableOffset];

	    for (int i = 0; i < linkTableOffset; i++) {
	    	
	      indexRecords[i] = new IndexEntry();
	      indexRecords[i].index = nodeTable.getInt();
	      indexRecords[i].key = nodeTable.getLong();
	      indexRecords[i].flags = nodeTable.getInt();
	      indexRecords[i].extra = nodeTable.getInt();
	    }

	    for (int i = 0; i < linkTableOffset; i++) {
	    	
	      int index = indexRecords[i].index;
	      // Index values go up in the table, so the loop stops at the first one that falls outside
	      // the node slots. This loop only ever changes the second entries of node slots.
	      if (index >= nodeCount) break;
	      tileMap.setSecondEntry(index, indexRecords[i].key, indexRecords[i].flags, indexRecords[i].extra);
	    }
	}

	/**
	 * The section holds a title string followed by three 9-byte timestamps, read in the order
	 * start, end and update.
	 */
	private void readHeaderTables(FileChannel channel, ChartRevision rev) throws IOException {
		
	    ByteBuffer bp;

	    checkSection(channel, fileStart + headerTableOffset, headerTableSize, 1);
	    bp = ByteBuffer.allocate((int) headerTableSize);
	    bp.order(ByteOrder.LITTLE_ENDIAN);
	    readDecrypted(channel, headerTableOffset, (int) headerTableSize, bp);

	    rev.setTitle(GeoUtils.readString(bp));
	    rev.setStartDate(readDateTime(bp));
	    rev.setEndDate(readDateTime(bp));
	    rev.setUpdateDate(readDateTime(bp));
	  }

	private FormatVersion versionOf(DbVersion formatVersion) {
		
	    if (formatVersion.equals(VERSION_1_0_0_0))
	    	
	      return FormatVersion.DKW2VER1_0_0_0;
	    else
	    	
	      if (formatVersion.equals(VERSION_1_0_1_0))
	    	  
	        return FormatVersion.DKW2VER1_0_0_1;
	      else
	    	  
	        if (formatVersion.equals(VERSION_1_0_2_0))
	        	
	          return FormatVersion.DKW2VER1_0_0_2;
	        else
	        	
	          if (formatVersion.equals(VERSION_2_0_0_0))
	        	  
	            return FormatVersion.DKW2VER2_0_0_0;
	          else
	        	  
	            if (formatVersion.equals(VERSION_2_1_0_0))
	        	  
	              return FormatVersion.DKW2VER2_1_0_0;
	            else
	              if (formatVersion.equals(VERSION_2_1_1_0)) return FormatVersion.DKW2VER2_1_0_1;
	    
	    return FormatVersion.DKW2VERUNKNOWN;
	  }
	
	public Polygon getPoints() {
		return points;
	}

	public long getSourceLength() {
		return sourceLength;
	}

	public StorageFile getSource() {
		return source;
	}

	public long getSourceStart() {
		return sourceStart;
	}

	public int getHeight() {
		return height;
	}

	public int getLayers() {
		return layers;
	}

	/**
	 * Null until a header has been parsed successfully.
	 */
	public MipLevels getGrid() {
		return mipLevels;
	}

	@Override
	public String toString() {
		
	    // Produces "number - name (source)", or "name (source)" when the chart number is empty.
	    // For example, number "12" and name "Bay" give "12 - Bay (" plus the source and ")".
	    String res = info.getChartNumber().length() > 0 ? info.getChartNumber() + " - " : "";
	    res = res + info.getNameValue();
	    res = res + " (" + source + ")";
	    return res;
	}

	public int getWidth() {
		return width;
	}

	public ChartInfo getInfo() {
		return info;
	}

	/**
	 * Filled only when parseFile reaches its end without an error; otherwise it keeps the empty
	 * index created by the default constructor.
	 */
	public CompactTileIndex getTileStore() {
		return tileStore;
	}

	public ChartRevision getHeader() {
		return header;
	}
	
}
