package app.core;

import android.annotation.SuppressLint;

/**
 * Class with unit conversion and string formatting routines
 */
public class UnitConverter {

	/**
	 * enumeration of supported units
	 */
	@SuppressWarnings("SpellCheckingInspection")
	public enum Unit {
		/**
		 * Unit codes pack three fields: bits 16 and up select the family in groups, bit 0x8000
		 * marks an SI-prefixed unit, and the low byte indexes prefixFactors and prefixSymbols for
		 * prefixed units or the family's entries array otherwise.
		 */
		DIMENSIONLESS(0),

		/**
		 * Prefixed codes use low bytes 5 to 17, so only entries from pico up to tera are
		 * reachable; low byte 0x0b is the unprefixed base unit with factor 1.0.
		 */
		PICOS(0x18005), NANOS(0x18006), MICROS(0x18007), MILLIS(0x18008),
		S(0x1800b), KS(0x1800e), MS(0x1800f), GS(0x18010), TS(0x18011),
		/**
		 * Non-prefixed codes number from 0 within each family and must stay below that family's
		 * entryCount, since register stores each entry at its low bits.
		 */
		MINUTES(0x10000), HOURS(0x10001), DAYS(0x10002), YEARS(0x10003),

		PICOHZ(0x28005), NANOHZ(0x28006), MICROHZ(0x28007), MILLIHZ(0x28008),
		HZ(0x2800b), KHZ(0x2800e), MHZ(0x2800f), GHZ(0x28010), THZ(0x28011),
		RPM(0x20000),

		RAD(0x3800b), DEG(0x30000), ARCMIN(0x30001), ARCSEC(0x30002),

		RADPS(0x4800b), DEGPS(0x40000), DEGPM(0x40001),

		RADPS2(0x5800b),

		PICOM(0x68005), NANOM(0x68006), MICROM(0x68007), MILLIM(0x68008),
		CM(0x68009), DM(0x6800a), M(0x6800b), DAM(0x6800c), HM(0x6800d),
		KM(0x6800e), MM(0x6800f), GM(0x68010), TM(0x68011),
		MIL(0x60000), INCH(0x60001), FOOT(0x60002), YARD(0x60003),
		FATHOM(0x60004), SMILE(0x60005), NMILE(0x60006),

		PICOMPS(0x78005), NANOMPS(0x78006), MICROMPS(0x78007), MILLIMPS(0x78008),
		CMPS(0x78009), DMPS(0x7800a), MPS(0x7800b), DAMPS(0x7800c), HMPS(0x7800d),
		KMPS(0x7800e), MMPS(0x7800f), GMPS(0x78010), TMPS(0x78011),
		KMPH(0x70000), INPS(0x70001), FTPS(0x70002), MPH(0x70003),
		/**
		 * BFT stays non-linear because register gives it a BeaufortScale converter, and convert
		 * then skips its factor.
		 */
		KNOT(0x70004), BFT(0x70005), // BFT is a non-linear scale

		PICOMPS2(0x88005), NANOMPS2(0x88006), MICROMPS2(0x88007), MILLIMPS2(0x88008),
		CMPS2(0x88009), DMPS2(0x8800a), MPS2(0x8800b), DAMPS2(0x8800c), HMPS2(0x8800d),
		KMPS2(0x8800e), MMPS2(0x8800f), GMPS2(0x88010), TMPS2(0x88011),
		INPS2(0x80000), FTPS2(0x80001),

		PICOM2(0x98005), NANOM2(0x98006), MICROM2(0x98007), MILLIM2(0x98008),
		CM2(0x98009), DM2(0x9800a), M2(0x9800b), DAM2(0x9800c), HM2(0x9800d),
		KM2(0x9800e), MM2(0x9800f), GM2(0x98010), TM2(0x98011),
		HA(0x90000), INCH2(0x90001), FOOT2(0x90002), YARD2(0x90003),
		SMILE2(0x90004), ACRE(0x90005),

		PICOM3(0xa8005), NANOM3(0xa8006), MICROM3(0xa8007), MILLIM3(0xa8008),
		CM3(0xa8009), DM3(0xa800a), M3(0xa800b), DAM3(0xa800c), HM3(0xa800d),
		KM3(0xa800e), MM3(0xa800f), GM3(0xa8010), TM3(0xa8011),
		MILLIL(0xa0000), CL(0xa0001), DL(0xa0002), L(0xa0003),
		INCH3(0xa0004), FOOT3(0xa0005), YARD3(0xa0006), US_FLOZ(0xa0007),
		US_GILL(0xa0008), US_CUP(0xa0009), US_PINT(0xa000a),
		US_QUART(0xa000b), US_GALLON(0xa000c),

		PICOM3PS(0xb8005), NANOM3PS(0xb8006), MICROM3PS(0xb8007), MILLIM3PS(0xb8008),
		CM3PS(0xb8009), DM3PS(0xb800a), M3PS(0xb800b), DAM3PS(0xb800c), HM3PS(0xb800d),
		KM3PS(0xb800e), MM3PS(0xb800f), GM3PS(0xb8010), TM3PS(0xb8011),
		LPS(0xb0000), LPMIN(0xb0001), LPH(0xb0002),
		INCH3PS(0xb0003), INCH3PMIN(0xb0004), INCH3PH(0xb0005),
		FOOT3PS(0xb0006), FOOT3PMIN(0xb0007), FOOT3PH(0xb0008),
		US_GALLONPS(0xb0009), US_GALLONPMIN(0xb000a), US_GALLONPH(0xb000b),

		PICOG(0xc8005), NANOG(0xc8006), MICROG(0xc8007), MILLIG(0xc8008),
		CG(0xc8009), DG(0xc800a), G(0xc800b), DAG(0xc800c), HG(0xc800d),
		KG(0xc800e), MG(0xc800f), GG(0xc8010), TG(0xc8011),
		TONNE(0xc0000), OZ(0xc0001), LB(0xc0002), SHORTTON(0xc0003),
		LONGTON(0xc0004),

		PICON(0xd8005), NANON(0xd8006), MICRON(0xd8007), MILLIN(0xd8008),
		CN(0xd8009), DN(0xd800a), N(0xd800b), DAN(0xd800c), HN(0xd800d),
		KN(0xd800e), MN(0xd800f), GN(0xd8010), TN(0xd8011),
		LBF(0xd0000),

		PICONM(0xe8005), NANONM(0xe8006), MICRONM(0xe8007), MILLINM(0xe8008),
		CNM(0xe8009), DNM(0xe800a), NM(0xe800b), DANM(0xe800c), HNM(0xe800d),
		KNM(0xe800e), MNM(0xe800f), GNM(0xe8010), TNM(0xe8011),
		LBFT(0xe0000),

		PICOPA(0xf8005), NANOPA(0xf8006), MICROPA(0xf8007), MILLIPA(0xf8008),
		CPA(0xf8009), DPA(0xf800a), PA(0xf800b), DAPA(0xf800c), HPA(0xf800d),
		KPA(0xf800e), MPA(0xf800f), GPA(0xf8010), TPA(0xf8011),
		MILLIBAR(0xf0000), CBAR(0xf0001), DBAR(0xf0002), BAR(0xf0003),
		MMHG(0xf0004), INHG(0xf0005), PSI(0xf0006),

		PICOJ(0x108005), NANOJ(0x108006), MICROJ(0x108007), MILLIJ(0x108008),
		CJ(0x108009), DJ(0x10800a), J(0x10800b), DAJ(0x10800c), HJ(0x10800d),
		KJ(0x10800e), MJ(0x10800f), GJ(0x108010), TJ(0x108011),
		KWH(0x100000), CAL(0x100001), KCAL(0x100002), FTLBF(0x100003),

		PICOW(0x118005), NANOW(0x118006), MICROW(0x118007), MILLIW(0x118008),
		CW(0x118009), DW(0x11800a), W(0x11800b), DAW(0x11800c), HW(0x11800d),
		KW(0x11800e), MW(0x11800f), GW(0x118010), TW(0x118011),
		FTLBFPS(0x110000), FTLBFPM(0x110001),

		/**
		 * The only base-unit entry of its family, so Celsius and Fahrenheit convert through
		 * kelvin.
		 */
		K(0x12800b), // Kelvin
		CELCIUS(0x120000), FAHRENHEIT(0x120001),

		PICOA(0x138005), NANOA(0x138006), MICROA(0x138007), MILLIA(0x138008),
		A(0x13800b), KA(0x13800e), MA(0x13800f), GA(0x138010), TA(0x138011),

		PICOV(0x148005), NANOV(0x148006), MICROV(0x148007), MILLIV(0x148008),
		V(0x14800b), KV(0x14800e), MV(0x14800f), GV(0x148010), TV(0x148011),

		PICOOHM(0x158005), NANOOHM(0x158006), MICROOHM(0x158007), MILLIOHM(0x158008),
		OHM(0x15800b), KOHM(0x15800e), MOHM(0x15800f), GOHM(0x158010), TOHM(0x158011);

		private int code;

		Unit(int code) {
			this.code = code;
		}

		/**
		 * Filled lazily on first lookup; fromCode then scans linearly, so each lookup costs up to
		 * one pass over all units.
		 */
		private static Unit[] valueCache = null;

		/**
		 * Get the Unit for a given code
		 * @param code code number
		 * @return unit enum value
		 */
		public static Unit fromCode(int code) {
			// Unsynchronized; two threads may both call values(), which only wastes an array copy.
			if (valueCache == null) {
				valueCache = Unit.values();
			}
			for (Unit u : valueCache) {
				if (u.getCode() == code) {
					return u;
				}
			}
			// An unknown code maps to DIMENSIONLESS rather than throwing, so callers cannot tell a
			// bad code from a real dimensionless value.
			return DIMENSIONLESS;
		}

		/**
		 * Get the code for an enum item
		 * @return unit code
		 */
		public int getCode() {
			return code;
		}
	}

	/**
	 * result of best unit calculation
	 */
	public static class FormattedValue {
		/**
		 * unit most suitable for output
		 */
		public Unit unit;

		/**
		 * formatted string representation of value to convert
		 */
		public String text;
	}

	/**
	 * Non-linear mapping between a unit and its family's base unit, used instead of a plain factor
	 * when present.
	 */
	interface Conversion {
		double toBase(double v);
		double fromBase(double v);
	}

	private class CelsiusConversion implements Conversion { // degrees Celsius to and from kelvin
		@Override
		public double toBase(double v) {
			// The offset is a float literal, widened to double before the add, so the result
			// carries that float rounding.
			return v + 273.15f;
		}
		@Override
		public double fromBase(double v) {
			return v - 273.15f;
		}
	}

	private class FahrenheitConversion implements Conversion { // degrees Fahrenheit to and from kelvin
		@Override
		public double toBase(double v) {
			// Shift to the absolute zero of the Fahrenheit scale first, then rescale: 32 becomes
			// (32 + 459.67) * 5/9 = 273.15.
			return (v + 459.67) * (5.0 / 9.0);
		}
		@Override
		public double fromBase(double v) {
			// Inverse of toBase: 273.15 becomes 273.15 * 9/5 - 459.67 = 32.
			return v * (9.0 / 5.0) - 459.67;
		}
	}

	private class BeaufortScale implements Conversion {
		@Override
		public double toBase(double v) { // non-linear conversion
			// Input is rounded to the nearest whole step and negatives clamp to step 0; any step
			// of 12 or more maps to 35.0 m/s.
			int bft = (int) Math.round(v);
			if (bft < 0)
				bft = 0;
			switch (bft) {
				case 0:
					return 0.15;
				case 1:
					return 0.95;
				case 2:
					return 2.5;
				case 3:
					return 4.45;
				case 4:
					return 6.75;
				case 5:
					return 9.4;
				case 6:
					return 12.35;
				case 7:
					return 15.55;
				case 8:
					return 19.0;
				case 9:
					return 22.65;
				case 10:
					return 26.5;
				case 11:
					return 30.6;
			}
			return 35.0;
		}
		@Override
		public double fromBase(double v) { // non-linear conversion
			// Upper bounds are exclusive, so a value exactly on a bound falls into the higher
			// step; 0.3 m/s gives step 1.
			if (v < 0.3)
				return 0.0;
			if (v < 1.6)
				return 1.0;
			if (v < 3.4)
				return 2.0;
			if (v < 5.5)
				return 3.0;
			if (v < 8.0)
				return 4.0;
			if (v < 10.8)
				return 5.0;
			if (v < 13.9)
				return 6.0;
			if (v < 17.2)
				return 7.0;
			if (v < 20.8)
				return 8.0;
			if (v < 24.5)
				return 9.0;
			if (v < 28.5)
				return 10.0;
			if (v < 32.7)
				return 11.0;
			return 12.0;
		}
	}

	/**
	 * Factor entry in prefix factor table
	 */
	private static final double prefixFactors[] = {
			0.0,                 // -
			0.000000000000000000000001,     // y
			0.000000000000000000001,     // z
			0.000000000000000001,     // a
			0.000000000000001,     // f
			0.000000000001,     // p
			0.000000001,     // n
			0.000001,     // u
			0.001,     // m
			0.01,     // c
			0.1,     // d
			1.0,     // none
			10.0,     // da
			100.0,     // h
			1000.0,     // k
			1000000.0,     // M
			1000000000.0,     // G
			1000000000000.0,     // T
			1000000000000000.0,     // P
			1000000000000000000.0,     // E
			1000000000000000000000.0,     // Z
			1000000000000000000000000.0      // Y
	};

	/**
	 * Prefix symbol table entry
	 */
	private static final String prefixSymbols[] = {
			"",  // -
			"y",  // y
			"z",  // z
			"a",  // a
			"f",  // f
			"p",  // p
			"n",  // n
			"µ",  // u
			"m",  // m
			"c",  // c
			"d",  // d
			"",  // none
			"da", // da
			"h",  // h
			"k",  // k
			"M",  // M
			"G",  // G
			"T",  // T
			"P",  // P
			"E",  // E
			"Z",  // Z
			"Y"   // Y
	};

	/**
	 * One registered non-prefix unit; factor multiplies a value into the family's base unit.
	 */
	private class UnitEntry {
		/**
		 * unit symbol (e.g. 'm')
		 */
		public String symbol;

		/**
		 * conversion factor to base unit (e.g. 1.0)
		 */
		public double factor;

		/**
		 * converter for non-linear conversions. Never used in prefix units.
		 */
		Conversion converter;
	}

	/**
	 * A family shares one base unit; prefixed units are derived from symbol, power and the prefix
	 * tables.
	 */
	private class UnitFamily {
		/**
		 * base unit symbol (e.g. 'm')
		 */
		String symbol;

		/**
		 * exponent of base unit (e.g. 2 for m2)
		 */
		int power;

		/**
		 * number of entries in item list
		 */
		int entryCount;

		/**
		 * array of unit item entries; null if the group has no entries and
		 * is derived using SI prefixes only
		 */
		UnitEntry[] entries;

		UnitFamily(String symbol, int power, int entryCount) {
			this.symbol = symbol;
			this.power = power;
			this.entryCount = entryCount;
			// With entryCount 0 the entries array stays null, so only prefixed codes may be used
			// for that family.
			if (entryCount > 0)
				entries = new UnitEntry[entryCount];
		}
	}

	private static UnitConverter instance = null;

	/**
	 * Sized for families 0 to 21; a unit code with a higher family number would overflow this
	 * array.
	 */
	private static UnitFamily[] groups = new UnitFamily[22];

	private UnitConverter() {
		// Runs once through the lazy singleton, filling the static groups table that all static
		// methods read.
		registerUnits();
	}

	private void register(Unit first, String symbol, double factor, Conversion c) {
		// Same family and index split as the code layout in Unit; the family must already be
		// created in groups.
		int groupIdx = (first.getCode() & ~0xffff) >> 16;
		int itemIdx = first.getCode() & 0xffff;

		UnitFamily g = groups[groupIdx];
		UnitEntry e = new UnitEntry();
		e.symbol = symbol;

		e.factor = factor;
		e.converter = c;
		// An index at or past entryCount throws ArrayIndexOutOfBoundsException while the table is
		// being built.
		g.entries[itemIdx] = e;
	}

	private void registerUnits() {
		groups[0] = new UnitFamily("", 1, 1);
		// Each family must be created before its register calls, since register writes into that
		// family's entries.
		register(Unit.DIMENSIONLESS, "", 1.0, null);

		// time with base unit 's' use direct conversion factor and SI prefixes
		groups[1] = new UnitFamily("s", 1, 4);
		register(Unit.MINUTES, "min", 60.0, null);
		register(Unit.HOURS, "h", 3600.0, null);
		register(Unit.DAYS, "d", 86400.0, null);
		register(Unit.YEARS, "years", 31557600.0, null);

		// frequency with base unit 'Hz' use direct conversion factor and SI prefixes
		groups[2] = new UnitFamily("Hz", 1, 1);
		// One rpm is one revolution per minute, so its factor to Hz is 1/60.
		register(Unit.RPM, "rpm", 1.0 / 60.0, null);

		// angle with base unit 'rad' use direct conversion factor
		groups[3] = new UnitFamily("rad", 1, 3);
		register(Unit.DEG, "deg", Math.PI / 180.0, null);
		// Factor equals pi/180/60, the radian size of one arcminute.
		register(Unit.ARCMIN, "arcmin", 0.0002908882086657216, null);
		register(Unit.ARCSEC, "arcsec", 4.84813681109536e-06, null);

		// angle speed with base unit 'rad/s' use direct conversion factor
		groups[4] = new UnitFamily("rad/s", 1, 2);
		register(Unit.DEGPS, "deg/s", Math.PI / 180.0, null);
		register(Unit.DEGPM, "deg/min", 0.0002908882086657216, null);

		// angle accel with base unit 'rad/s²' uses SI prefixes only
		groups[5] = new UnitFamily("rad/s²", 1, 0);

		// length with base unit 'm' use direct conversion factor and SI prefixes
		groups[6] = new UnitFamily("m", 1, 7);
		register(Unit.MIL, "mil", 2.539999969303608e-05, null);
		// Float literals widen with float rounding, so these factors differ slightly from the
		// exact decimal values.
		register(Unit.INCH, "in", 0.0254f, null);
		register(Unit.FOOT, "ft", 0.3048f, null);
		register(Unit.YARD, "yd", 0.9144f, null);

		register(Unit.FATHOM, "fath", 1.8288f, null);
		register(Unit.SMILE, "mile", 1609.344f, null);
		register(Unit.NMILE, "nmile", 1852.0, null);

		// speed with base unit 'm/s' use direct conversion factor
		groups[7] = new UnitFamily("m/s", 1, 6);
		// 1 km/h = 1000 m / 3600 s = 5/18 m/s.
		register(Unit.KMPH, "km/h", 5.0f / 18.0f, null);

		register(Unit.INPS, "in/s", 0.0254f, null);
		register(Unit.FTPS, "ft/s", 0.3048f, null);
		register(Unit.MPH, "mph", 0.44703999161720276, null);
		register(Unit.KNOT, "kn", 1852.0f / 3600.0f, null);
		// Factor 1.0 is ignored in convert because the converter takes precedence.
		register(Unit.BFT, "bft", 1.0, new BeaufortScale());

		// acceleration with base unit 'm/s²' use direct conversion factor
		groups[8] = new UnitFamily("m/s²", 1, 2);
		register(Unit.INPS2, "in/s²", 0.0254f, null);
		register(Unit.FTPS2, "ft/s²", 0.3048f, null);

		// area with base unit 'm2' use direct conversion factor
		groups[9] = new UnitFamily("m²", 2, 6);
		// One hectare is 100 m by 100 m, giving 10000 m².
		register(Unit.HA, "ha", 100.0 * 100.0, null);
		register(Unit.INCH2, "sq in", 0.0006451599765568972, null);
		register(Unit.FOOT2, "sq ft", 0.09290304034948349, null);
		register(Unit.YARD2, "sq yd", 0.8361273407936096, null);
		register(Unit.SMILE2, "sq mi", 2589988.0, null);
		register(Unit.ACRE, "acre", 4046.872314453125, null);

		// volume with base unit 'm3' use direct conversion factor
		groups[10] = new UnitFamily("m³", 3, 13);
		register(Unit.MILLIL, "ml", 1e-06, null);
		register(Unit.CL, "cl", 1e-05, null);
		register(Unit.DL, "dl", 0.0001, null);
		register(Unit.L, "l", 0.001, null);
		register(Unit.INCH3, "cu in", 1.6387062714784406e-05, null);
		register(Unit.FOOT3, "cu ft", 0.02831684611737728, null);
		register(Unit.YARD3, "cu yd", 0.7645547986030579, null);
		register(Unit.US_FLOZ, "fl oz", 2.957352808152791e-05, null);
		register(Unit.US_GILL, "gi", 0.00011829411232611164, null);
		register(Unit.US_CUP, "cp", 0.0002365882246522233, null);
		register(Unit.US_PINT, "pt", 0.0004731764493044466, null);
		register(Unit.US_QUART, "qt", 0.0009463528986088932, null);
		register(Unit.US_GALLON, "gal", 0.0037854115944355726, null);

		// volume speed with base unit 'm3/s' use direct conversion factor
		groups[11] = new UnitFamily("m³/s", 3, 12);
		register(Unit.LPS, "l/s", 0.001, null);
		register(Unit.LPMIN, "l/min", 1.6666666666666667e-05, null);
		register(Unit.LPH, "l/h", 2.7777777777777776e-07, null);
		register(Unit.INCH3PS, "cu in/s", 1.6387062714784406e-05, null);
		register(Unit.INCH3PMIN, "cu in/min", 2.731177119130734e-07, null);
		register(Unit.INCH3PH, "cu in/h", 4.551961865217891e-09, null);
		register(Unit.FOOT3PS, "cu ft/s", 0.02831684611737728, null);
		register(Unit.FOOT3PMIN, "cu ft/min", 0.00047194743528962136, null);
		register(Unit.FOOT3PH, "cu ft/h", 7.865790588160356e-06, null);
		register(Unit.US_GALLONPS, "gal/s", 0.0037854115944355726, null);
		register(Unit.US_GALLONPMIN, "gal/min", 6.309019324059287e-05, null);
		register(Unit.US_GALLONPH, "gal/h", 1.051503220676548e-06, null);

		// mass with base unit 'g' use direct conversion factor and SI prefixes
		groups[12] = new UnitFamily("g", 1, 5);
		// Mass is based on grams, so one tonne is 1e6 g.
		register(Unit.TONNE, "t", 1.0e6, null);
		register(Unit.OZ, "oz", 28.34952163696289, null);
		register(Unit.LB, "lb", 453.59234619140625, null);
		register(Unit.SHORTTON, "short ton", 907184.75, null);
		register(Unit.LONGTON, "long ton", 1016046.875, null);

		// force with base unit 'N' use direct conversion factor and SI prefixes
		groups[13] = new UnitFamily("N", 1, 1);
		register(Unit.LBF, "lbf", 4.448221683502197, null);

		// moment of force with base unit 'Nm' use direct conversion factor + SI prefixes
		groups[14] = new UnitFamily("Nm", 1, 1);
		register(Unit.LBFT, "lb-ft", 1.3558180332183838, null);

		// pressure group with base unit 'Pa' use direct conversion factor and
		// SI prefixes
		groups[15] = new UnitFamily("Pa", 1, 7);
		register(Unit.MILLIBAR, "mbar", 100.0, null);
		register(Unit.CBAR, "cbar", 1000.0, null);
		register(Unit.DBAR, "dbar", 10000.0, null);
		register(Unit.BAR, "bar", 100000.0, null);
		register(Unit.MMHG, "mmHg", 133.32200622558594, null);
		register(Unit.INHG, "inHg", 3386.37890625, null);
		register(Unit.PSI, "psi", 6894.759765625, null);

		// energy group with base unit 'J' use direct conversion factor and SI
		// prefixes
		groups[16] = new UnitFamily("J", 1, 4);
		register(Unit.KWH, "kWh", 3600000.0, null);
		register(Unit.CAL, "cal", 4.186800003051758, null);
		register(Unit.KCAL, "kcal", 4186.7998046875, null);
		register(Unit.FTLBF, "ft-lb", 1.3558180332183838, null);

		// power group with base unit 'W' use direct conversion factor and SI
		// prefixes
		groups[17] = new UnitFamily("W", 1, 2);
		register(Unit.FTLBFPS, "ft-lb/s",
				1.3558180332183838, null);
		register(Unit.FTLBFPM, "ft-lb/min",
				1.3558180332183838 / 60.0, null);

		// temperature with base unit 'K' use conversion function of higher order
		groups[18] = new UnitFamily("K", 1, 2);
		// Factor 1.0 is ignored in convert because the converter takes precedence.
		register(Unit.CELCIUS, "°C", 1.0, new CelsiusConversion());
		register(Unit.FAHRENHEIT, "°F", 1.0,
				new FahrenheitConversion());

		// current with base unit 'A' use SI prefixes
		groups[19] = new UnitFamily("A", 1, 0);

		// voltage with base unit 'V' use SI prefixes
		groups[20] = new UnitFamily("V", 1, 0);

		// resistance with base unit 'Ohm' use SI prefixes
		groups[21] = new UnitFamily("Ohm", 1, 0);
	}

	/**
	 * Format a length given in meters with a suitable precision and its best
	 * matching unit. The value is shown in xUnit; if it is too small there,
	 * yUnit is used instead.
	 * @param value length in meters
	 * @param xUnit preferred output unit
	 * @param yUnit output unit for small values
	 * @return formatting result
	 */
	@SuppressLint("DefaultLocale")
	public static synchronized FormattedValue formatBestUnit(double value, Unit xUnit, Unit yUnit) {
		// The input is always treated as metres, whatever family xUnit belongs to.
		double scaled_value = convert(value, Unit.M, xUnit);
		Unit resultCode;
		String resultText;

		// Thresholds sit half a unit in the last shown digit below each step, so rounding cannot
		// add a digit: 99.95 would print as 100.0 in the next lower branch.
		if (scaled_value >= 99.95) {
			// three or more integer digits, no decimals
			resultText = String.format("%6.0f", scaled_value);
			resultCode = xUnit;
		} else if (scaled_value >= 9.995) {
			// two integer digits, one decimal
			resultText = String.format("%5.1f", scaled_value);
			resultCode = xUnit;
		} else if (scaled_value >= 0.9995) {
			// one integer digit, two decimals
			resultText = String.format("%4.2f", scaled_value);
			resultCode = xUnit;
		} else if (xUnit == Unit.KM && yUnit == Unit.M) {
			// Special case for KM to M switch
			scaled_value = convert(value, Unit.M, yUnit);
			resultText = String.format("%6.0f", scaled_value);
			resultCode = yUnit;
		} else if (scaled_value >= 0.09995) {
			// below one, three decimals
			resultText = String.format("%3.3f", scaled_value);
			resultCode = xUnit;
		} else { // too small for xUnit, switch to yUnit
			scaled_value = convert(value, Unit.M, yUnit);
			resultText = String.format("%6.0f", scaled_value);
			resultCode = yUnit;
		}
		FormattedValue result = new FormattedValue();
		// Width padding from the formats is trimmed off before the text is returned.
		result.text = resultText.trim();
		result.unit = resultCode;
		return result;
	}

	/**
	 * Format value pair with best matching precision. Units are appended to value string
	 * @param scaledValue value
	 * @param xUnit x unit
	 * @param yUnit y unit
	 * @return formatted output string
	 */
	public static synchronized String formatValue(double scaledValue, Unit xUnit, Unit yUnit) {
		FormattedValue formatResult = UnitConverter.formatBestUnit(scaledValue, xUnit, yUnit);
		// No space is added between number and symbol.
		return formatResult.text + symbolOf(formatResult.unit);
	}

	/**
	 * Format duration value with best matching precision. Units are appended to value string
	 * @param duration duration in seconds
	 * @return formatted output string
	 */
	public static String formatDuration(int duration) {
		String duration_text = "";
		String decimalStr;
		String decimalUnit;
		String leadingUnit;

		// Zero shows as "0s" without a space, while other results use a space before the unit.
		if (duration == 0) {
			decimalStr = "0";
			decimalUnit = "s";
			leadingUnit = "";
		} else {
			// Negative durations truncate toward zero, so every part comes out zero or negative
			// and the seconds branch is taken.
			int minutes = duration / 60;
			int seconds = duration - minutes * 60;
			int hours = minutes / 60;
			int remainingMinutes = minutes - hours * 60;
			int days = hours / 24;
			int remainingHours = hours - days * 24;
			// Only the two largest nonzero units show: 90061 s gives "1 d 1 h", dropping minutes
			// and seconds.
			if (days >= 1) {
				duration_text = Integer.toString(days);
				decimalStr = Integer.toString(remainingHours);
				leadingUnit = " d ";
				decimalUnit = " h";
			} else if (remainingHours >= 1) {
				duration_text = Integer.toString(remainingHours);
				decimalStr = Integer.toString(remainingMinutes);
				leadingUnit = " h ";
				decimalUnit = " min";
			} else {
				decimalUnit = " s";
				if (remainingMinutes >= 1) {
					duration_text = Integer.toString(remainingMinutes);
					decimalStr = Integer.toString(seconds);
					leadingUnit = " min ";
				} else {
					decimalStr = Integer.toString(seconds);
					leadingUnit = "";
				}
			}
		}
		return duration_text + leadingUnit + decimalStr + decimalUnit;
	}

	private static void loadFactors(Unit sourceUnit, Unit targetUnit, ConversionFactors cs) {
		UnitEntry e;

		// Prefixed unit: the factor comes from the prefix table, raised to the family power, so
		// km² gives 1000² = 1e6 m².
		if ((sourceUnit.getCode() & 0x8000) != 0) { // with SI prefix
			cs.toBaseConverter = null;

			// The byte cast keeps only the low byte, which indexes the prefix table directly.
			cs.toBaseFactor = prefixFactors[(byte) sourceUnit.getCode()];
			int pow = groups[(sourceUnit.getCode() & ~0xffff) >> 16].power;
			if (pow > 1)
				cs.toBaseFactor = Math.pow(cs.toBaseFactor, pow);
		} else {
			// Throws NullPointerException for a non-prefixed code in a family registered with no
			// entries.
			e = groups[(sourceUnit.getCode() & ~0xffff) >> 16].entries[sourceUnit.getCode() & 0xffff];
			cs.toBaseConverter = e.converter;
			cs.toBaseFactor = e.factor;
		}

		if ((targetUnit.getCode() & 0x8000) != 0) { // with SI prefix
			cs.fromBaseConverter = null;

			// Inverse factor converts from base to the target; the target value is base times
			// this.
			cs.fromBaseFactor = 1.0 / prefixFactors[(byte) targetUnit.getCode()];
			int pow = groups[(targetUnit.getCode() & ~0xffff) >> 16].power;
			if (pow > 1)
				cs.fromBaseFactor = Math.pow(cs.fromBaseFactor, pow);
		} else {
			e = groups[(targetUnit.getCode() & ~0xffff) >> 16].entries[targetUnit.getCode() & 0xffff];
			cs.fromBaseConverter = e.converter;
			cs.fromBaseFactor = 1.0 / e.factor;
		}
	}

	private static double angleFactor(Unit sourceUnit, Unit targetUnit) {
		// cross conversion between frequency and angle speed using conversion factor
		if (((sourceUnit.getCode() & ~0xffff) >> 16) != ((targetUnit.getCode() & ~0xffff) >> 16)) {
			switch ((sourceUnit.getCode() & ~0xffff) >> 16) {
				// One hertz is one full turn, 2π radians, per second.
				case 2: // conversion Hz -> rad/s using 2*Pi factor
					if (((targetUnit.getCode() & ~0xffff) >> 16) == 4)
						return 2 * Math.PI;
					break;
				case 4: // conversion rad/s -> Hz using 1/(2*Pi) factor
					if (((targetUnit.getCode() & ~0xffff) >> 16) == 2)
						return 1 / (2 * Math.PI);
					break;
			}
		}
		return 1.0;
	}

	private static class ConversionFactors {
		Conversion fromBaseConverter = null, toBaseConverter = null;
		double fromBaseFactor = 1.0, toBaseFactor = 1.0;
	}

	/**
	 * Convert double value in unit sourceUnit to unit targetUnit
	 * @param value value in source unit
	 * @param sourceUnit source unit
	 * @param targetUnit target unit
	 * @return converted value in target unit
	 */
	public static synchronized double convert(double value, Unit sourceUnit, Unit targetUnit) {
		// Lazily creates the singleton that fills the groups table before any factor lookup.
		if (instance == null)
			instance = new UnitConverter();

		double angle_factor = angleFactor(sourceUnit, targetUnit); // radian compat
		ConversionFactors cs = new ConversionFactors();
		loadFactors(sourceUnit, targetUnit, cs); // load source and target conversion factors

		// Steps run in fixed order: to the source base, the angle factor, then out to the target.
		double scaledValue = cs.toBaseConverter != null ? cs.toBaseConverter.toBase(value) : value * cs.toBaseFactor;
		scaledValue *= angle_factor;
		scaledValue = cs.fromBaseConverter != null ? cs.fromBaseConverter.fromBase(scaledValue) : scaledValue * cs.fromBaseFactor;

		return scaledValue;
	}

	/**
	 * Convert float value in unit sourceUnit to unit targetUnit
	 * @param value value in source unit
	 * @param sourceUnit source unit
	 * @param targetUnit target unit
	 * @return converted value in target unit
	 */
	public static synchronized float convertFloat(float value, Unit sourceUnit, Unit targetUnit) {
		// Computed in double and narrowed once at the end.
		return (float) convert(value, sourceUnit, targetUnit);
	}

	/**
	 * Retrieve symbol string of a given unit
	 * @param unit unit code
	 * @return symbol string of unit dimension
	 */
	public static synchronized String symbolOf(Unit unit) {
		if (instance == null)
			instance = new UnitConverter();

		int code = unit.getCode();
		// Prefixed symbols join prefix and base symbol, for example "k" plus "m" gives "km".
		if ((code & 0x8000) != 0)
			return prefixSymbols[(byte) code] + groups[(code & ~0xffff) >> 16].symbol;
		else
			return groups[(code & ~0xffff) >> 16].entries[code & 0xffff].symbol;
	}
}
