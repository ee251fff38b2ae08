package nmea;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import app.draw.AntiAliasPaint;
import app.draw.Canvas2;
import app.draw.PlotPath;

/**
 * Some small functions helpful to work with binary encoded AIS messages.
 */
public class AisUtils {
	
	/*
	 * Constants for shiptype->color mapping...
	 */
	private static final int COLOR_UNDEF   = Color.BLUE;
	private static final int	COLOR_BLACK    = Color.BLACK;
	
	
	/** Map reported ship types to color codes. */
	public static int shipColor(int n) {
		// Anything outside 0 to 99 keeps COLOR_UNDEF, except 666, which is checked after the range
		// test.
		int color = COLOR_UNDEF;
	
		if ((n > -1) && (n < 100))
		{
			// The last digit picks the entry and the first digit picks the table. For example, 37
			// gives type 3 and tens 7, so cargo[7].
			int tens = n % 10;
			int type = (n - tens) / 10;
			
			int[] basic = {
				0xffffff9f,		// not available 
				0xffffff9f,		// Reserved for future use
				0xffffff9f,		// WIG
				0xffffffa2,		// Vessel   
				0xffff00ff,		// HSC   
				0xffffffff,		// Special craft 
				0xff8000ff,		// Passenger ship
				0xff804040,		// Cargo ship  
				0xff0080ff,		// Tanker
				0xffffff9f,		// Other type
				};
		
			int[] cargo = {
				0xffc0c0c0,			// Fishing
				0xff00ffff,			// Towing
				0xff00ffff,			// Towing (large)
				0xff800000,			// Dredging/underwater operations
				0xffffff9f,			// Diving operations
				0xff000080,			// Military operations
				0xffffffff,			// Sailing
				0xffffffff,			// Pleasure craft
				0xffffff9f, 
				0xffffff9f, 
				};
			
			int[] special = {
				0xffffff00, 	// Pilot vessel
				0xffff8000, 	// Search and rescue vessel
				0xffffff9f, 	// Tug 
				0xff80ff00, 	// Port tender
				0xff0dff0d, 	// Vessel with anti-pollution facilities or equipment
				0xff00ff00, 	// Law enforcement vessel
				0xffffff9f, 
				0xffffff9f,
				0xffffff9f, 	// Medical transport
				0xff030381, 	// Ship according to RR Resolution No. 18
				};
		
				// Only first digits 3 and 5 have their own subtables. Every other first digit
				// takes one color per decade from basic.
				switch (type)
				{
				case 3:	color = cargo[tens];
					break;
				case 5:	color = special[tens];
					break;
				default:
						color = basic[type];
					break;
				}
		}
		if (n == 666) color = COLOR_BLACK;
		return color;
	}

	/** Map reported ship types to description strings. */
	public static String shipTypeName(int n)
	{
		// Values outside 0 to 99 return an empty string, and so do 38, 39, 56 and 57.
		String mSTString = "";
		
		if ((n > -1) && (n < 100))
		{
		int tens = n % 10;
		// For example, 52 splits into type 5 and tens 2, giving special[2], "Tug".
		int type = (n - tens) / 10;
		
		String[] basic = {
			"not available",			// not available 
			"Reserved for future use",	// Reserved for future use
			"WIG",						// WIG
			"Vessel",					// Vessel
			"HSC",						// HSC   
			"Special craft",			// Special craft 
			"Passenger ship",			// Passenger ship
			"Cargo ship",				// Cargo ship  
			"Tanker",					// Tanker
			"Other type",				// Other type
			};

		String[] cargo = {
			"Fishing",							// Fishing
			"Towing",							// Towing
			"Towing (large)",					// Towing (large)
			"Dredging/underwater operations",	// Dredging/underwater operations
			"Diving operations",				// Diving operations
			"Military operations",				// Military operations
			"Sailing",							// Sailing
			"Pleasure craft",					// Pleasure craft   
			"",
			"",
			};
		
		String[] special = {
			"Pilot vessel",						// Pilot vessel
			"Search and rescue vessel",			// Search and rescue vessel
			"Tug",								// Tug 
			"Port tender",						// Port tender
			"Vessel with anti-pollution facilities or equipment", // Vessel with anti-pollution facilities or equipment
			"Law enforcement vessel",			// Law enforcement vessel
			"",
			"",
			"Medical transport",				// Medical transport
			"Ship according to RR Resolution No. 18 (Mob-83)",
			};
	
			switch (type)
			{
			case 3:	mSTString = cargo[tens];
				break;
			case 5:	mSTString = special[tens];
				break;
			default:
				mSTString = basic[type];
				break;
			}
		}		
		return mSTString;
	}
	
	
	/** Split the given bit range into four integers
	 *   of 9, 9, 6 and 6 bits */
	public static int[] splitFields(String four6bcharacters, int offset, int end)
	{
		// The range must hold at least 30 bits for all four fields. A shorter range yields 0 for
		// each field that runs past its end, and an offset or end outside the string throws.
		int[] fourValues = new int[4];
		
		String rawValue = four6bcharacters.substring(offset, end);
		
		fourValues[0] = AisUtils.parseBinary(rawValue, 0, 9);
		fourValues[1] = AisUtils.parseBinary(rawValue, 9, 18);
		fourValues[2] = AisUtils.parseBinary(rawValue, 18, 24);
		fourValues[3] = AisUtils.parseBinary(rawValue, 24, 30);
		
		return fourValues;
	}

	/**
	 * Reads bits s to e of a string of '0' and '1' characters as an unsigned value, so "101" gives
	 * 5. An end past the string returns 0, and other characters throw NumberFormatException.
	 */
	public static int parseBinary(String a, int s, int e)
	{
		if (e > a.length()) return 0;
		return Integer.parseInt(a.substring(s, e), 2);
	}

	/**
	 * Reads bits s to e as a two's complement value whose first bit is the sign. An end past the
	 * string returns 0.
	 */
	public static int parseSignedBinary(String a, int s, int e)
	{		
		int n = 0;

		if (e > a.length()) return 0;
		
		String tempStr = a.substring(s, e);
	
		if (tempStr.charAt(0) == '1')
		{
			String min = "";
			
			// two's complement: invert the remaining bits
			for (int c = 1; c < tempStr.length(); c++)
				min = min + ((tempStr.charAt(c) == '1') ? "0" : "1");
				
			// The result is minus (inverted rest plus one): "1110" inverts "110" to "001", so -(1
			// + 1) = -2.
			n = -1 * (Integer.parseInt(min, 2) + 1);
		}
		else
			n = Integer.parseInt(a.substring(s, e), 2);
		
		return n;
	}
	
	/**
	 * Decodes 6-bit characters from offset to the end of the string. Leftover bits short of a full
	 * character are ignored.
	 */
	public static String decodeSixBit(String bitVector, int offset)
	{
		String text = "";
		int posBy6;
		int cint;
		
		int lvec = (bitVector.length() - offset) / 6;
		
		for (int c = 0; c < lvec; c++)
		{
			posBy6 = (c * 6) + offset;
			cint = parseBinary(bitVector, posBy6, posBy6 + 6);
			// Values 0 to 31 move up to 64 to 95, and 32 to 63 stay as they are, so 1 becomes 65,
			// 'A'. Value 0 becomes 64, '@'.
			if (cint < 32) cint += 64;
			if (cint == 64) continue; // ignore null char
			text = text + Character.toString((char) cint);
		}
		
		return text;
	}
	
	/**
	 * Uses the same mapping as decodeSixBit, limited to whole characters between fromIndex and
	 * toIndex. Characters past the end of bitVector read as 0 and are dropped.
	 */
	public static String decodeSixBitRange(String bitVector, int fromIndex, int toIndex)
	{
		String text = "";
		int posBy6;
		int cint;
		
		int lvec = (toIndex - fromIndex) / 6;
		
		for (int c = 0; c < lvec; c++)
		{
			posBy6 = (c * 6) + fromIndex;
			cint = parseBinary(bitVector, posBy6, posBy6 + 6);
			if (cint < 32) cint += 64;
			if (cint == 64) continue; // ignore null char
			text = text + Character.toString((char) cint);
		}
		
		return text;
	}
	
	/**
	 * Draws a five-point outline rotated by theta radians, scaled, and centred at x,y. coords
	 * needs at least 10 entries and is overwritten with the canvas points.
	 */
	public static void drawSymbol(Canvas2 cv, AntiAliasPaint brush, 
			float scale, int color, int x, int y, float theta, float[] abcd, double[] coords)
	{
		// With only abcd[1] and abcd[3] set, a shape of length w and width l is centred on the
		// origin. For example, w 20 and l 10 give the tip (0,-10), corners (±5,-5) and rear
		// (±5,10).
		if (abcd[0] == 0 && abcd[2] == 0 && abcd[1] != 0 && abcd[3] != 0)
		{
			float w = abcd[1];
			float l = abcd[3];
			coords[0] = 0;
			coords[1] = -1f * (w / 2f);
			coords[2] = l / 2f;
			coords[3] = -1f * (w - l) / 2f;
			coords[4] = l / 2f;
			coords[5] = (w / 2f);
			coords[6] = -1f * l / 2f;
			coords[7] = (w / 2f);
			coords[8] = -1f * l / 2f;
			coords[9] = -1f * (w - l) / 2f; 
			
		}
		else
		{
			// Otherwise the tip sits at y -abcd[0], the rear edge at y abcd[1], and the sides at x
			// abcd[3] and -abcd[2], with the corners R below the tip. For example, {30,10,4,6}
			// gives the tip (1,-30), corners at y -25 and the rear at y 10.
			float C = abcd[3];
			float D = abcd[2];
			float L = C + D;
			
			double R = L / 2d;
			coords[0] = (C - D) / 2f;
			coords[1] = abcd[0] * -1f;
			coords[2] = C;
			coords[3] = -(abcd[0] - R);
			coords[4] = C;
			coords[5] = abcd[1];
			coords[6] = -D;
			coords[7] = abcd[1];
			coords[8] = -D;
			coords[9] = -(abcd[0] - R);
			
		}
		
		double cosTheta = Math.cos(theta);
		double sinTheta = Math.sin(theta);
	
		for (int c = 0; c < 10; c = c + 2)
		{
			if (c > 9) break;
			
			// Rotates by theta, then scales, then translates. With theta 0, the tip keeps pointing
			// toward negative y.
			double transX = coords[c];
			double transY = coords[c + 1];
			
			coords[c] =     ((transX * cosTheta) + (-sinTheta * transY)) * scale + x;
			coords[c + 1] = ((transX * sinTheta) + (transY * cosTheta)) * scale + y;
			
		}
		
		PlotPath path = new PlotPath();
		path.attachTo(cv);
		path.moveTo(coords[0], coords[1]);
		path.lineTo(coords[2], coords[3]);
		path.lineTo(coords[4], coords[5]);
		path.lineTo(coords[6], coords[7]);
		path.lineTo(coords[8], coords[9]);
		path.close();
		
		// semi-transparent fill color
		brush.setColor(Color.argb(127, Color.red(color), Color.green(color), Color.blue(color)));
		// The fill is drawn before the black stroke so the outline stays on top.
		brush.setStyle(Paint.Style.FILL);
		cv.drawPath(path, brush);
		
		// stroke color
		brush.setStyle(Paint.Style.STROKE);
		brush.setColor(0xff000000);
		cv.drawPath(path, brush);
	}

	/**
	 * Draws an isosceles triangle with its apex radius above the centre and a base of width radius
	 * at radius below, rotated by theta. Vertices are truncated to ints after rotation, and the
	 * rotated apex is returned in canvas coordinates.
	 */
	public static Point drawTriangle(Canvas2 cv, AntiAliasPaint brush, int color,
			int radius, int x, int y, float scale, float theta)
	{
		/* 
	   * Generate Polygon Coordinates for Symbol Drawing...
	   */
		Point vertex0 = new Point(0, -radius);
		Point vertex1 = new Point(-(radius/2), radius);
		Point vertex2 = new Point(radius/2, radius);
		double cosTheta = Math.cos(theta);
		double sinTheta = Math.sin(theta);
		
		vertex0.set((int) ((vertex0.x * cosTheta) + (-sinTheta * vertex0.y)),
				(int) ((vertex0.x * sinTheta) + (vertex0.y * cosTheta)));
		vertex1.set((int) ((vertex1.x * cosTheta) + (-sinTheta * vertex1.y)),
				(int) ((vertex1.x * sinTheta) + (vertex1.y * cosTheta)));
		vertex2.set((int) ((vertex2.x * cosTheta) + (-sinTheta * vertex2.y)),
				(int) ((vertex2.x * sinTheta) + (vertex2.y * cosTheta)));
		vertex0.offset(x, y);
		vertex1.offset(x, y);
		vertex2.offset(x, y);
	
		PlotPath mMyPath = new PlotPath();
		mMyPath.attachTo(cv);
		mMyPath.moveTo(vertex0.x, vertex0.y);
		mMyPath.lineTo(vertex1.x, vertex1.y);
		mMyPath.lineTo(vertex2.x, vertex2.y);
		mMyPath.lineTo(vertex0.x, vertex0.y);
		mMyPath.close();
		
		// solid color
		brush.setColor(color);
		brush.setStyle(Paint.Style.FILL);
		cv.drawPath(mMyPath, brush);
		
		// stroke color
		brush.setStyle(Paint.Style.STROKE);
		brush.setColor(0xff000000);
		cv.drawPath(mMyPath, brush);
		return vertex0;
	}
	
	/**
	 * Draws a line of length scale * vz from x,y in direction theta, where theta 0 points toward
	 * negative y. The line uses its own paint, so brush keeps its settings.
	 */
	public static void drawVector(Canvas2 cv, AntiAliasPaint brush, int color,
			int x, int y, float scale, float theta, float vz, float strokeW)
	{
		// use vertex0, origin = center, set y to negative value with scale factor
		Point sctdPt = new Point(0, (int) (-(scale * vz)));
		double cosTheta = Math.cos(theta);
		double sinTheta = Math.sin(theta);
		
		// vertex rotation around theta
		sctdPt.set((int) ((sctdPt.x * cosTheta) + (-sinTheta * sctdPt.y)),
				(int) ((sctdPt.x * sinTheta) + (sctdPt.y * cosTheta)));
		
		// vertex offset to x|y coords,
		sctdPt.offset(x, y);
		
		// line drawing for vector...
		AntiAliasPaint mPaint = new AntiAliasPaint();
		mPaint.setColor(color);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(strokeW);
		cv.drawLine(x, y, sctdPt.x, sctdPt.y, mPaint);
	}
	
	/** convert int c to binary, keeping the lower six of eight bits */
	private static String toBinaryByte(int c)
	{
			// Bits are emitted most significant first, and bits above the eighth are ignored. For
			// example, 65 gives "01000001", which is returned as "000001".
			String s = "";
		
			int by = 128; // 0x80h
			
			for (int k = 0; k < 8; k++)
			{
				if ((c & by) == 0)
				{
					by = by >> 1;
					s = s + "0";
				}
				else
				{
					by = by >> 1;
					s = s + "1";
				}
			}
			return s.substring(2);
	}
	
	/**
	 * Convert text into 6bit binary
	 */
	public static String toBitString(String s)
	{
		// Each character contributes exactly six bits, so the result is six times the input
		// length.
		String r = "";
		
		for (int k = 0; k < s.length(); k++)
		{
			int ch = Integer.valueOf(s.charAt(k)).intValue() + 40;
			if (ch > 128)
				ch += 32;
			else
				ch += 40;
			
			r = r + toBinaryByte(ch);
		}
		
		return r;
	}

	/**
	 * Convert an angle to a location-specific text format
	 * @param degrees angle in radians
	 * @param fmt 0 to 2 for the Location.convert formats, 3 to 5 for the same formats with unit signs
	 * @param decimalPl number of decimal places for formats 3 to 5
	 * @return angle as string, "N/A" for unknown formats
	 */	
	public static String formatCoordinate(double degrees, int fmt, int decimalPl)
	{
		// The result stays "N/A" for fmt 6 and above and when Location.convert throws. An
		// exception inside the loop leaves only the parts joined so far.
		String deg = "N/A";
		try
		{
			if (fmt < 3)
				deg = Location.convert(degrees * 180 / Math.PI, fmt);
			else if (fmt < 6)
			{
				deg = Location.convert(degrees * 180 / Math.PI, fmt - 3);
				
				String[] splitDeg = deg.split(":");
				
				String[] signs = { "°", "'", "\"" };
				
				deg = "";
				for (int c = 0; c < splitDeg.length; c++) 
				{
					int k = (decimalPl == 0) ? 0 : 1;
					
					// Fractions are truncated, not rounded, to decimalPl places, and decimalPl 0
					// drops the separator too, so "34.5678" with 2 gives "34.56". A comma
					// separator is found through replace, which keeps the index unchanged.
					if (splitDeg[c].replace(",", ".").contains("."))
					{
						splitDeg[c] = splitDeg[c].substring(0, Math.min(splitDeg[c].length(),
								splitDeg[c].replace(",", ".").indexOf(".")
								+ k
								+ decimalPl));
					}
					
					deg = deg + splitDeg[c] + signs[c] + " "; 
				}
			}
		} catch (Exception e) {}

		return deg.trim();
	}
}
