/*
 * Parses one GRIB edition 1 record from a byte stream into its product, grid, bitmap and data
 * sections, and turns the bit-packed samples into a float grid when they are first asked for. load
 * finds the GRIB marker, then reads the indicator, product, optional grid, optional bitmap and
 * data sections in that order, and returns null at the first step that fails. readBounds follows
 * the same path but stops after the grid section, reporting the valid time, parameter and corner
 * coordinates. A one-element bitmap holder passed by the caller is shared across records, so later
 * records reuse the first mask unless their own differs.
 */
package app.weather;

import app.core.GeoUtils;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.TimeZone;

/******************************************************
	 * A single GRIB record
	 */
	public class GribRecord {
		public ProductSection product = new ProductSection();
		public GridDefinition grid = new GridDefinition();
		/**
		 * Presence mask indexed row * columns + column in geographic order; assigned only when a
		 * bitmap section is read.
		 */
		public BitSet bitmask;
		/**
		 * Set to columns * rows when a bitmap section is read.
		 */
		int valueCount;
		public ValueSection data = new ValueSection();
		int totalLength;

		/**
		 * Set by load only after every section has parsed.
		 */
		boolean valid;

		/**
		 * Product definition fields, taken from fixed offsets after the section's 3-byte length.
		 */
		public class ProductSection {
			
			int sectionLength;
			int tableVersion;
			int originCentre;
			boolean hasGrid;
			public boolean hasBitmap;
			public int parameter;
			int levelType;
			int levelValue;
			int levelTop;
			int levelBottom;
			int year;
			int month;
			int day;
			int hour;
			int minute;
			int forecastTimeUnit;
			int forecastTimeHigh;
			int forecastTimeLow;
			int timeRangeIndicator;
			int century;
			/**
			 * Signed power of ten that every decoded value is divided by.
			 */
			int decimalScale;
			/**
			 * Both calendars use UTC, so times built from the record's fields do not shift with
			 * the device's time zone.
			 */
			Calendar referenceTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			public Calendar validTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		}
		
		/**
		 * <code>GridDefinition</code>	describes the spatial grid for a GRIB record.
		 */
		public class GridDefinition {
			/**
			 * Bit 0x80 set mirrors the column order and bit 0x40 mirrors the row order, as every
			 * loop that reads it shows.
			 */
			int scanMode;
			double firstLatitude;
			double firstLongitude;
			double lastLatitude;
			double lastLongitude;
			public int columns;
			public int rows;
			
			/**
			 * Returns longitude, latitude pairs for each point in row-major order, spaced evenly
			 * between the first and last corners; with one row or one column the array stays all
			 * zeros.
			 */
			public double[] getCoordinates() {
				double[] coords = new double[columns * rows * 2];	// long x lat
				if (columns > 1 && rows > 1) {
					// Across the 180th meridian, e.g. first 170 and last -170, first becomes -190
					// so the step is positive; the field itself changes, so a second call does not
					// shift it again.
					if (firstLongitude > lastLongitude) {
						firstLongitude -= 360;
					}
					float dLon = (float)(lastLongitude - firstLongitude) / (float)(columns-1);
					float dLat = (float)(lastLatitude - firstLatitude) / (float)(rows-1);
					int ptr = 0;
					for (int row = 0; row < rows; row++) {
						for (int col = 0; col < columns; col++) {
							// Mirroring by the scan flags puts each point at its geographic place;
							// e.g. with 0x80 set and 4 columns, col 0 becomes col2 3.
							int col2 = ((grid.scanMode & 0x80) != 0x80) ? col : grid.columns-1 - col;
							int row2 = ((grid.scanMode & 0x40) != 0x40) ? row : grid.rows-1 - row;
							coords[ptr] = GeoUtils.normalizeLongitude(firstLongitude + col2 * dLon);
							coords[ptr + 1] = firstLatitude + row2 * dLat;
							ptr += 2;
						}
					}
				}
				return(coords);
			}
		}
		
		public class ValueSection {
			int binaryScale;
			float referenceValue;
			float minValue;
			float maxValue;
			int bitsPerValue;
			/**
			 * One byte per element, kept in shorts so 0-255 stay non-negative; released once
			 * getValues has decoded them.
			 */
			public short[] packedValues = null;
			private float[] values = null;
		}
		
		/**
		 * bitmask is a one-element holder shared between calls: the first bitmap read is stored in
		 * it and reused by later records. Returns null on any failed section or end of stream.
		 */
		public static GribRecord load(InputStream is, BitSet[] bitmask) {
			System.out.println("loadGribRecord()");
			GribRecord gr = new GribRecord();
			
			// -----------------   magic header
			if (!checkMagic(is))
				return null;
			// -----------------   Indicator section
			if (!gr.readIndicatorSection(is))
				return null;
			// -----------------   Product section
			if (!gr.readProductSection(is))
				return null;
			// -----------------   Grid section
			if (gr.product.hasGrid)
				if (!gr.readGridDefinition(is))
					return null;
			// -----------------   Bitmap section
			if (gr.product.hasBitmap)
				if (!gr.readBitmapGrid(is, bitmask))
					return null;

			// -----------------   Data section
			if (!gr.readDataSection(is))
				return null;
			
			gr.valid = true;

			return gr;
		}
		
		/**
		 * read the time/area bounds of a GRIB-record; stops reading after the grid section has been read
		 * @param timeSpan		out: tMin, tMax
		 * @param bounds		out: longMin, latMax, longMax, latMin
		 * @param parameterList		list of parameters; add parameters, if not already in the list
		 */
		public static boolean readBounds(InputStream is, int[] timeSpan, double[] bounds, ArrayList<Integer> parameterList) {
			GribRecord gr = new GribRecord();
			
			// -----------------   magic header
			if (!checkMagic(is))
				return false;
			// -----------------   Indicator section
			if (!gr.readIndicatorSection(is))
				return false;
			// -----------------   Product section
			if (!gr.readProductSection(is))
				return false;
			
			if( parameterList != null) {
				boolean found = false;
				for (Integer param : parameterList) {
					// The Integer unboxes here, so parameters compare by number.
					if (param == gr.product.parameter) {
						found = true;
						break;
					}
				}
				if (!found)
					parameterList.add(gr.product.parameter);
			}
			
			// times in minutes since 1-1-1970
			int t = (int)Math.round((double)gr.product.validTime.getTimeInMillis() / (double)(60 * 1000));
			timeSpan[0] = (timeSpan[0] == -1) ? t : Math.min(timeSpan[0], t);
			timeSpan[1] = (timeSpan[1] == -1) ? t : Math.max(timeSpan[1], t);

			// -----------------   Grid section
			if (gr.product.hasGrid)
				if (!gr.readGridDefinition(is))
					return false;

			double[] coords = gr.grid.getCoordinates();
			// Fewer than two entries means the grid has no points.
			if (coords.length < 2)
				return false;
			bounds[0] = coords[0];
			bounds[1] = coords[1];
			bounds[2] = coords[coords.length - 2];
			bounds[3] = coords[coords.length - 1];
			
			// Latitudes are swapped so bounds[1] holds the larger one, matching the documented
			// latMax before latMin; longitudes are not reordered.
			if (bounds[1] < bounds[3]) {
				bounds[1] = coords[coords.length - 1];
				bounds[3] = coords[1];
			}
			
			return true;
		}
		
		/**
		 * Reads a 6-byte header (3-byte length, count of unused trailing bits, 2-byte field), then
		 * one bit per grid point, most significant bit first.
		 */
		private boolean readBitmapGrid(InputStream is, BitSet[] bitmask) {
			int[] b = new int[6];
			if (readInts(is, b) < 0)
				return(false);
			int length = ByteCodec.packInt24(b[0], b[1], b[2]);
			int unused = b[3];
			int nbm = ByteCodec.packShort(b[4], b[5]);
			if (length < 6)
				return(false);
			// Bytes needed are (points + unused bits) / 8; e.g. a 10 x 10 grid with 4 unused bits
			// needs 104 / 8 = 13. The map is refused if it is longer than the section or too short
			// to cover every point.
			long bmLength = ((long)grid.columns * grid.rows + unused) / 8;
			if (bmLength > length - 6 || bmLength * 8 < (long)grid.columns * grid.rows)
				return(false);
			int[] bm = new int[(int)bmLength];
			if (readInts(is, bm) < 0)
				return(false);
			valueCount = (int)(grid.columns * grid.rows);
			BitSet mask = new BitSet(valueCount);
			int index = 0;
			boolean overridden = false;
			for (int row = 0; row < grid.rows; row++) {
				for (int col = 0; col < grid.columns; col++) {
					// get 2D bitmask; based on byte/bitmask values, and taking scanning modes into account 
					boolean filled = (1 == ((bm[(int)(index / 8)] >>> (7 - index % 8) ) & 1));
					int x = ((grid.scanMode & 0x80) != 0x80) ? col : grid.columns-1 - col;
					int y = ((grid.scanMode & 0x40) != 0x40) ? row : grid.rows-1 - row;
					mask.set(y * (int)grid.columns + x, filled);
					index ++;
					// One disagreeing point is enough to give this record its own mask.
					if ((bitmask[0] != null) && (bitmask[0].get(y * (int)grid.columns + x) != filled) && !overridden)
						overridden = true;
				}
			}
			
			if (bitmask[0] != null) {
				if (!overridden) {
					// An identical map shares the caller's instance instead of the new one.
					this.bitmask = bitmask[0];
				}
				else {
					// a differing mask is used for this record only
					this.bitmask = mask;
				}
			}
			else {
				this.bitmask = mask;
				bitmask[0] = mask;
			}
			
			return(true);
		}
		
		/**
		 * Accepts only grid type 0 and sections of at least 28 bytes, then takes the sizes,
		 * corners and scan flags from fixed offsets in the rest of the section.
		 */
		private boolean readGridDefinition(InputStream is) {
			int[] b = new int[6];
			if (readInts(is, b) < 0)
				return(false);
			int length = ByteCodec.packInt24(b[0], b[1], b[2]);
			int gridType = b[5];
			if (gridType != 0)
				return(false);
			if (length < 28)
				return(false);
			int[] v = new int[length-6];
			if (readInts(is, v) < 0)
				return(false);
			int columns = ByteCodec.packShort(v[0], v[1]);
			int rows = ByteCodec.packShort(v[2], v[3]);
			// Refuses sizes whose coordinate array, columns * rows * 2, would not fit in an
			// int-indexed array; the long product keeps the check from overflowing.
			if (columns < 0 || rows < 0 || (long)columns * rows * 2 > Integer.MAX_VALUE)
				return(false);
			this.grid.columns = columns;
			this.grid.rows = rows;
			// Corner values are in thousandths of a degree, so 51500 gives 51.5.
			this.grid.firstLatitude = (double)ByteCodec.decodeInt24(v[4], v[5], v[6]) / 1000;
			this.grid.firstLongitude = (double)ByteCodec.decodeInt24(v[7], v[8], v[9]) / 1000;
			this.grid.lastLatitude = (double)ByteCodec.decodeInt24(v[11], v[12], v[13]) / 1000;
			this.grid.lastLongitude = (double)ByteCodec.decodeInt24(v[14], v[15], v[16]) / 1000;
			this.grid.scanMode = v[21];
			
			return(true);
		}

		/**
		 * Reads the 3-byte total length and the edition byte that follow the marker; only edition
		 * 1 passes.
		 */
		private boolean readIndicatorSection(InputStream is) {
			int[] indicator = new int[4];
			if (readInts(is, indicator) < 0)
				return(false);
			totalLength = ByteCodec.packInt24(indicator[0], indicator[1], indicator[2]);
			int version = indicator[3];
			return(version == 1);
		}
		
		/**
		 * Reads the 3-byte length and the next 25 bytes, then skips any bytes past the 28th so the
		 * stream ends up at the next section.
		 */
		private boolean readProductSection(InputStream is) {
			int[] b = new int[3];
			if (readIntsCount(is, b, 3) < 0)
				return(false);
			product.sectionLength = ByteCodec.packInt24(b[0], b[1], b[2]);
			int[] v = new int[25];
			if (readInts(is, v) < 0)
				return(false);
			if (product.sectionLength > 28) {
				int[] extra = new int[product.sectionLength - 28];
				if (readInts(is, extra) < 0)
					return(false);
			}
			product.tableVersion = v[0];
			product.originCentre = v[3];
			product.hasGrid = (v[4] & 0x80) == 0x80;
			product.hasBitmap = (v[4] & 0x40) == 0x40;
			product.parameter = v[5];
			product.levelType = v[6];
			// Level types of 101 or more that are not in this list keep two separate one-byte
			// values; all other types join the two bytes into one 16-bit level.
			if ((product.levelType >= 101) &&
				(product.levelType != 102) &&
				(product.levelType != 103) &&
				(product.levelType != 105) &&
				(product.levelType != 107) &&
				(product.levelType != 109) &&
				(product.levelType != 111) &&
				(product.levelType != 113) &&
				(product.levelType != 115) &&
				(product.levelType != 117) &&
				(product.levelType != 119) &&
				(product.levelType != 125) &&
				(product.levelType != 160) &&
				(product.levelType != 200) &&
				(product.levelType != 201)) {
				product.levelTop = v[7];
				product.levelBottom = v[8];
				product.levelValue = 0;
			}
			else {
				product.levelValue = (v[7] << 8) | v[8];	// short
				product.levelBottom = 0;
				product.levelTop = 0;
			}
			product.year = v[9];
			product.month = v[10];
			product.day = v[11];
			product.hour = v[12];
			product.minute = v[13];
			product.forecastTimeUnit = v[14];
			product.forecastTimeHigh = v[15];
			product.forecastTimeLow = v[16];
			product.timeRangeIndicator = v[17];
			product.century = v[21];
			product.decimalScale = ByteCodec.decodeShort(v[23], v[24]);
			int t = 0;
			// A record's times are whole minutes: the calendars drop the seconds they were made with.
			product.referenceTime.clear();
			product.validTime.clear();
			// The year counts within the century, so the full year is year + (century - 1) * 100;
			// the month is one-based in the record and zero-based in Calendar.
			product.referenceTime.set(product.year+(product.century-1)*100, product.month-1, product.day, product.hour, product.minute);
			product.validTime.set(product.year+(product.century-1)*100, product.month-1, product.day, product.hour, product.minute);
			
			// Only indicators 0, 4 and 10 set an offset; for any other the valid time equals the
			// reference time. Indicator 10 joins both bytes, e.g. high 1 and low 44 give 300.
			switch (product.timeRangeIndicator) {
				case 0: t = product.forecastTimeHigh; break;
				case 4: t = product.forecastTimeLow; break;
				case 10: t = product.forecastTimeHigh << 8 | product.forecastTimeLow; break;
			}
			// Units 10, 11 and 12 step by 3, 6 and 12 hours, e.g. unit 11 with offset 4 adds 24
			// hours; an unlisted unit leaves the valid time unchanged.
			switch (product.forecastTimeUnit) {
				case 10: product.validTime.add(Calendar.HOUR, 3 * t); break;
				case 11: product.validTime.add(Calendar.HOUR, 6 * t); break;
				case 12: product.validTime.add(Calendar.HOUR, 12 * t); break;
				case 0: product.validTime.add(Calendar.MINUTE, t); break;
				case 1: product.validTime.add(Calendar.HOUR, t); break;
				case 2: product.validTime.add(Calendar.DAY_OF_MONTH, t); break;
				case 254: product.validTime.add(Calendar.SECOND, t); break;
			}
			
			return(true);
		}
		
		static int readInts(InputStream is, int[] b) {
			return(readIntsCount(is, b, b.length));
		}
		
		/**
		 * Stores each byte as 0-255 and returns -1 as soon as the stream ends, otherwise the count
		 * requested.
		 */
		static int readIntsCount(InputStream is, int[] b, int length) {
			int i = 0;
			int v = 0;
			while (i < length) {
				try {
					v = is.read();
					b[i] = v;
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (v == -1)
					return(-1);
				i ++;
			}
			return(i);
		}
		
		static int readShorts(InputStream is, short[] b) {
			return(readShortsCount(is, b, b.length));
		}
		
		/**
		 * Works like readIntsCount but fills shorts; bytes 0-255 fit, and -1 still marks the end.
		 */
		static int readShortsCount(InputStream is, short[] b, int length) {
			int i = 0;
			short v = 0;
			while (i < length) {
				try {
					v = (short)is.read();
					b[i] = v;
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (v == -1)
					return(-1);
				i ++;
			}
			return(i);
		}

		/**
		 * Skips bytes until the four marker bytes appear in a row, leaving the stream just after
		 * them. A byte that breaks a partial match is tested again as a new start, and end of
		 * stream or a read error gives false.
		 */
		static boolean checkMagic(InputStream is) {
			// find magic string
			byte[] magic = new byte[] { 'G', 'R', 'I', 'B' };
			int c = 0;
			try {
				while (true) {
					if (c < 0)
						return(false);
					if (c == magic[0]) {
						c = is.read();
						if (c == magic[1]) {
							c = is.read();
							if (c == magic[2]) {
								c = is.read();
								if (c == magic[3])
									break;
							}
						}
					}
					else
						c = is.read();
				}
			}
			catch (IOException e) { return(false); }
			return(true);
		}

		/**
		 * Returns bitCount bits starting at bitOffset, most significant first, as an unsigned
		 * value. e.g. offset 6 and count 4 take the low 2 bits of byte 0, shifted left by 2, then
		 * the top 2 bits of byte 1.
		 */
		long unpackBits(short[] b, int bitOffset, int bitCount) {
			long v = 0;
			if ((bitCount != 0) && (b != null)) {
				int firstShift = bitOffset % 8;
				int firstBit = bitOffset / 8;
				int lastBit = (bitOffset + bitCount - 1) / 8;
				for (int i = firstBit; i <= lastBit; i++) {
					long dataBits = b[i];
					int firstBit2 = (i == firstBit) ? firstShift : 0;
					int lastBit2 = 7;
					if (i == lastBit) {
						lastBit2 = (bitOffset + bitCount - 1) % 8;
						dataBits >>= (7 - lastBit2);
					}
					int nValueBits = lastBit2 - firstBit2 + 1;
					bitCount -= nValueBits;

					long mask = 0xff >> (8 - nValueBits);
					// bitCount now holds the bits still to come, which is exactly how far this
					// piece must shift left.
					v |= (dataBits & mask) << bitCount;
				}
			}
			return(v);
		}
		
		/**
		 * returns the values of this GRIB record; the packed values are decoded on first use
		 */
		public float[] getValues() {
			// The cache also covers the constant field that readDataSection fills directly.
			if (data.values != null)
				return(data.values);
			int colCount = grid.columns;
			int rowCount = grid.rows;
			data.values = new float[colCount * rowCount];
			int dataIndex = 0;
			for (int row = 0; row < rowCount; row++) {
				for (int col = 0; col < colCount; col++) {
					
					// row2 holds the mirrored column and col2 the mirrored row, so col2 * colCount
					// + row2 is a row-major index.
					int row2 = ((grid.scanMode & 0x80) != 0x80) ? col : grid.columns-1 - col;
					int col2 = ((grid.scanMode & 0x40) != 0x40) ? row : grid.rows-1 - row;

					if (isPresent(row2, col2)) {
						long l = unpackBits(data.packedValues, dataIndex, data.bitsPerValue);
						// e.g. reference 250, sample 3, binary scale 1 and decimal scale 1 give
						// (250 + 6) / 10 = 25.6.
						float v = (float)((data.referenceValue + l * Math.pow(2, data.binaryScale)) / Math.pow(10, product.decimalScale));
						data.values[col2 * colCount + row2] = v;
						if (v > data.maxValue)
							data.maxValue = v;
						if (v < data.minValue)
							data.minValue = v;
						// Packed samples exist only for present points, so the bit offset advances
						// only here.
						dataIndex += data.bitsPerValue;
					}
					else
						data.values[col2 * colCount + row2] = 9.9999E24F;	// missing value
				}
			}
			
			// With the packed bytes released, later calls must be answered from the cache.
			data.packedValues = null;

			return(data.values);
		}
		
		boolean isPresent(int column, int row) {
			// Without a bitmap every point counts as present.
			if (product.hasBitmap) {
				return(bitmask.get(row * grid.columns + column));
			}
			return(true);
		}


		/**
		 * Reads an 11-byte header: length, a flag byte, binary scale, reference value and bits per
		 * value. Data with flag bit 0x80, 0x40 or 0x10 set is refused.
		 */
		boolean readDataSection(InputStream is) {
			int[] b = new int[11];
			if (readInts(is, b) < 0)
				return(false);
			int length = ByteCodec.packInt24(b[0], b[1], b[2]);
			int festures = b[3];
			if (((festures & 0x80) >> 7) == 1)
				return(false);
			if (((festures & 0x40) >> 6) == 1)
				return(false);
			if (((festures & 0x10) >> 4) == 1)
				return(false);
			data.binaryScale = ByteCodec.packShort(b[4], b[5]);
			// The scale is sign and magnitude, so 0x8003 gives -3.
			if ((data.binaryScale & 0x8000) == 0x8000)
				data.binaryScale = -1 * (data.binaryScale & 0x7fff);
			else
				data.binaryScale = data.binaryScale & 0x7fff;
			data.referenceValue = ByteCodec.decodeFloat(b[6], b[7], b[8], b[9]);
			// e.g. reference 2500 with decimal scale 2 starts min and max at 25.
			data.minValue = data.maxValue = (float)(data.referenceValue / Math.pow(10, product.decimalScale));
			data.bitsPerValue = b[10];
			int colCount = grid.columns;
			int rowCount = grid.rows;
			if (data.bitsPerValue == 0) {
				// constant field: every present value equals the reference value
				data.values = new float[colCount * rowCount];
				for (int row = 0; row < rowCount; row++) {
					for (int col = 0; col < colCount; col++) {
						if (isPresent(col, row))
							data.values[row * colCount + col] = (float)(data.referenceValue / Math.pow(10, product.decimalScale));
						else
							data.values[row * colCount + col] = 9.9999E24F;
					}
				}
			}
			else {
				if (length < 11)
					return(false);
				// Only present points carry samples; e.g. 1000 present points at 12 bits need
				// 12000 bits, so the section needs at least 1500 bytes after its header.
				long present = product.hasBitmap
						? bitmask.get(0, colCount * rowCount).cardinality()
						: (long)colCount * rowCount;
				if (present * data.bitsPerValue > (long)(length - 11) * 8)
					return(false);
				data.packedValues = new short[length-11];
				if (readShorts(is, data.packedValues) < 0)
					return(false);
			}
			return(true);
		}

	}
