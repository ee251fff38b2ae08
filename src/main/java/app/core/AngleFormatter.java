/*
 * Converts angles in radians to degree, degree-minute or degree-minute-second text, and parses
 * such text back to radians. For formatting, FormatType picks one of three formatters. Each one
 * wraps or clamps the value by WrapMode, splits it into whole units and rounds the last unit with
 * splitDegrees, carrying a rounded-up 60 into the next unit. format or formatSignedDegrees then
 * joins the pieces with a sign or direction letter. For parsing, parseAngle drives
 * parseCoordinate, parseToken, parseNumber and parseSymbol, which share one Cursor2 position into
 * the input. In both directions the decimal separator comes from the default locale's
 * DecimalFormatSymbols.
 */
package app.core;

import app.util.Accumulator;
import app.util.Accumulator2;
import app.util.CancelFlag;
import app.util.Cursor2;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

public class AngleFormatter {
    /**
     * Each type carries an int code (0, 1, 2) that fromCode maps back to the constant.
     */
    public enum FormatType {
        AFDEG(0),
        AFDEGMIN(1),
        AFDEGMINSEC(2);

        private int code;
        /**
         * Filled on the first fromCode call, so later lookups reuse one values() array instead of
         * getting a fresh copy each time.
         */
        private static FormatType[] cachedValues = null;

        FormatType(int code) {
            this.code = code;
        }

        /**
         * Linear search of the cached values; an unknown code such as 7 falls back to AFDEG
         * instead of failing.
         */
        public static FormatType fromCode(int code) {
            if (cachedValues == null) {
                cachedValues = FormatType.values();
            }
            for (FormatType type : cachedValues) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return AFDEG;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * AWMNONE leaves the angle alone. AWMLIMIT90 clamps values beyond ±90° when formatting and
     * rejects them when parsing. AWMWRAP180 and AWMWRAP360 pass the angle through
     * GeometryUtils.wrapAngle and positiveAngle respectively.
     */
    public enum WrapMode {
        AWMNONE,
        AWMLIMIT90,
        AWMWRAP180,
        AWMWRAP360
    }

    public static final int[] FRACTION_DIGITS = new int[] { 6, 4, 2 };

    /**
     * With AWMWRAP360 no sign is shown at all. When the sign characters are literally '+' and '-',
     * only a negative gets a leading '-'. Any other pair is treated as direction letters appended
     * after a space, e.g. plus 'N' and minus 'S' give "12° S".
     */
    private static String appendDirection(String text, char sign, char plus, char minus, WrapMode wrapMode) {
        if (wrapMode == WrapMode.AWMWRAP360) {
            return text;
        }
        if (plus == '+' && minus == '-') {
            return sign == '-' ? "-" + text : text;
        }
        return text + " " + sign;
    }

    /**
     * Input is in radians. Error code 81 means infinite or NaN input and 80 means a value too large to
     * split into a long.
     */
    private static FormattedAngle formatDegMinSec(
            double value,
            int precision,
            char plus,
            char minus,
            WrapMode wrapMode,
            ErrorCode errorCode) {
        // Cleared first; callers treat code 0 together with a non-null result as success.
        errorCode.setCode(0);
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            errorCode.setCode(81);
            return null;
        }

        value = applyWrapMode(value, wrapMode);
        // Guards the later cast of whole degrees to long; the check is made on the wrapped radian
        // value.
        if (value < -9.223372036854775E18 || value > 9.223372036854775E18) {
            errorCode.setCode(80);
            return null;
        }

        FormattedAngle result = new FormattedAngle();
        // The sign is taken from the wrapped value before rounding, so a tiny negative input keeps
        // the minus sign even when every printed field rounds to zero.
        if (value >= 0.0) {
            result.sign = plus;
        } else {
            result.sign = minus;
        }

        // Works on the magnitude in degrees; the sign travels separately in result.sign.
        double degrees = Math.toDegrees(Math.abs(value));
        Accumulator2 totalDegrees = new Accumulator2();
        double minutes = degrees;
        // Splits off whole degrees and scales the rest to minutes and then seconds, e.g. 12.5125°
        // gives 12 and 0.5125, i.e. 30.75 minutes, then 30 whole minutes and 0.75 × 60 = 45
        // seconds.
        minutes = fractionalPartLong(minutes, totalDegrees);
        minutes *= 60.0;
        Cursor2 totalMinutes = new Cursor2();
        // Whole minutes fit an int because the value here is below 60.
        double seconds = fractionalPartInt(minutes, totalMinutes);
        seconds *= 60.0;
        // Only the seconds are rounded, to precision decimals. precision must lie in 0..9 because
        // splitDegrees indexes its power table with it.
        DegreeParts sec = splitDegrees(seconds, precision);
        if (sec.overflow) {
            errorCode.setCode(80);
            return null;
        }
        // Rounding can reach 60 seconds, e.g. 59.996 at precision 2 gives 60.00. One minute is
        // carried, and if that makes 60 minutes, one degree, so the text never shows 60.
        if (sec.whole == 60L) {
            totalMinutes.setPosition(totalMinutes.getPosition() + 1);
            sec.whole = 0L;
            if (totalMinutes.getPosition() == 60) {
                totalDegrees.setValue(totalDegrees.getValue() + 1L);
                totalMinutes.setPosition(0);
            }
        }
        // The hemisphere and 360 fixes use the degree count after carrying, since a carry can turn
        // 179°59'59.999" into 180° or a value near 360° into 360°.
        result.sign = fixHemisphere(result.sign, totalDegrees.getValue(), plus, minus, wrapMode);
        totalDegrees.setValue(wrapWholeDegrees(totalDegrees.getValue(), wrapMode));
        String degText = String.valueOf(totalDegrees.getValue());
        // Minutes and whole seconds are padded to two digits. The seconds fraction is padded to
        // precision digits by zeroPad, so fraction 5 at precision 2 prints as "05".
        String minText = (totalMinutes.getPosition() < 10 ? "0" : "") + String.valueOf(totalMinutes.getPosition());
        String secText = (sec.whole >= 10L ? "" : "0") + String.valueOf(sec.whole);
        if (precision > 0) {
            // The separator follows the default locale, matching what parseDecimalPoint expects
            // when the text is read back.
            char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            secText += separator;
            secText += zeroPad(sec.fraction, precision);
        }
        result.degrees = degText;
        result.minutes = minText;
        result.seconds = secText;
        return result;
    }

    /**
     * Same pipeline as formatDegMinSec, one level shorter: minutes are the rounded last unit, and
     * a rounded 60 minutes carries into degrees. For example, 29.99999° at precision 2 gives
     * 59.9994 minutes, which rounds to 60.00 and becomes 30° 00.00'.
     */
    private static FormattedAngle formatDegMin(
            double value,
            int precision,
            char plus,
            char minus,
            WrapMode wrapMode,
            ErrorCode errorCode) {
        errorCode.setCode(0);
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            errorCode.setCode(81);
            return null;
        }

        value = applyWrapMode(value, wrapMode);
        if (value < -9.223372036854775E18 || value > 9.223372036854775E18) {
            errorCode.setCode(80);
            return null;
        }

        FormattedAngle result = new FormattedAngle();
        if (value >= 0.0) {
            result.sign = plus;
        } else {
            result.sign = minus;
        }

        double degrees = Math.toDegrees(Math.abs(value));
        Accumulator2 totalDegrees = new Accumulator2();
        double minutes = degrees;
        minutes = fractionalPartLong(minutes, totalDegrees);
        minutes *= 60.0;
        DegreeParts min = splitDegrees(minutes, precision);
        if (min.overflow) {
            errorCode.setCode(80);
            return null;
        }
        if (min.whole == 60L) {
            min.whole = 0L;
            totalDegrees.setValue(totalDegrees.getValue() + 1L);
        }
        result.sign = fixHemisphere(result.sign, totalDegrees.getValue(), plus, minus, wrapMode);
        totalDegrees.setValue(wrapWholeDegrees(totalDegrees.getValue(), wrapMode));
        String degText = String.valueOf(totalDegrees.getValue());
        String minText = (min.whole < 10L ? "0" : "") + String.valueOf(min.whole);
        if (precision > 0) {
            char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            minText += separator;
            minText += zeroPad(min.fraction, precision);
        }
        result.degrees = degText;
        result.minutes = minText;
        return result;
    }

    /**
     * Rounds degrees directly, so the wrapped radian value is converted before splitDegrees. The
     * long-range check happens inside splitDegrees through its overflow flag instead of up front.
     */
    private static FormattedAngle formatDegrees(
            double value,
            int precision,
            char plus,
            char minus,
            WrapMode wrapMode,
            ErrorCode errorCode) {
        errorCode.setCode(0);
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            errorCode.setCode(81);
            return null;
        }

        value = applyWrapMode(value, wrapMode);
        value = Math.toDegrees(value);

        DegreeParts parts = splitDegrees(value, precision);
        if (parts.overflow) {
            errorCode.setCode(80);
            return null;
        }

        FormattedAngle result = new FormattedAngle();
        // The sign comes from the rounded parts, so a value that rounds to zero prints without a
        // minus sign.
        if (parts.sign == 1) {
            result.sign = plus;
        } else {
            result.sign = minus;
        }
        result.sign = fixHemisphere(result.sign, parts.whole, plus, minus, wrapMode);
        parts.whole = wrapWholeDegrees(parts.whole, wrapMode);
        String degText = String.valueOf(parts.whole);
        if (precision > 0) {
            char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            degText += separator;
            degText += zeroPad(parts.fraction, precision);
        }
        result.degrees = degText;
        return result;
    }

    /**
     * Value is in radians. On failure returns "OVERFLOW", "INF" or "NaN" with a sign, else an
     * empty string. NaN fails the checks and falls through to the NaN test.
     */
    public static String format(
            double value,
            int precision,
            char plus,
            char minus,
            FormatType formatType,
            WrapMode wrapMode) {
        ErrorCode errorCode = new ErrorCode();
        FormattedAngle formatted = null;
        switch (formatType) {
            case AFDEG:
                formatted = formatDegrees(value, precision, plus, minus, wrapMode, errorCode);
                // Success needs both a non-null result and code 0; any failure falls through to
                // the error strings after the switch.
                if ((formatted != null) && (errorCode.getCode() == 0)) {
                    // AFDEG text looks like "12.50°". The other two types add minutes marked with
                    // ' and seconds marked with a double quote, separated by spaces.
                    return appendDirection(formatted.degrees + "\u00b0", formatted.sign,
                            plus, minus, wrapMode);
                }
                break;
            case AFDEGMIN:
                formatted = formatDegMin(value, precision, plus, minus, wrapMode, errorCode);
                if ((formatted != null) && (errorCode.getCode() == 0)) {
                    return appendDirection(
                            formatted.degrees + "\u00b0 " + formatted.minutes + "'",
                            formatted.sign, plus, minus, wrapMode);
                }
                break;
            case AFDEGMINSEC:
                formatted = formatDegMinSec(value, precision, plus, minus, wrapMode, errorCode);
                if ((formatted != null) && (errorCode.getCode() == 0)) {
                    return appendDirection(
                            formatted.degrees + "\u00b0 " + formatted.minutes + "' " +
                                    formatted.seconds + "\"",
                            formatted.sign, plus, minus, wrapMode);
                }
                break;
            default:
                break;
        }
        // The sign of OVERFLOW follows the raw input, not the wrapped value.
        if (errorCode.getCode() == 80) {
            return value >= 0.0 ? "OVERFLOW" : "-OVERFLOW";
        }
        if (Double.isInfinite(value)) {
            return value >= 0.0 ? "INF" : "-INF";
        }
        if (Double.isNaN(value)) {
            return "NaN";
        }
        return "";
    }

    /**
     * Plain signed decimal degrees with no degree sign or direction letter, e.g. "-12.50", always
     * formatted with '+' and '-' so only negatives get a prefix. An infinite input yields code 81
     * and no INF text, so it returns an empty string.
     */
    public static String formatSignedDegrees(double value, int precision, WrapMode wrapMode) {
        ErrorCode errorCode = new ErrorCode();
        FormattedAngle formatted = formatDegrees(value, precision, '+', '-', wrapMode, errorCode);
        if ((formatted != null) && (errorCode.getCode() == 0)) {
            return formatted.sign == '-' ? "-" + formatted.degrees : formatted.degrees;
        }
        if (errorCode.getCode() == 80) {
            return value >= 0.0 ? "OVERFLOW" : "-OVERFLOW";
        }
        if (Double.isNaN(value)) {
            return "NaN";
        }
        return "";
    }

    private static class FormattedAngle {
        char sign;
        String degrees;
        String minutes;
        String seconds;
    }

    /**
     * Left-pads the decimal form of value with zeros to width characters. A longer value is
     * returned whole, and a width of 0 or less gives an empty string.
     */
    private static String zeroPad(int value, int width) {
        String result;
        if (width > 0) {
            result = String.valueOf(value);
            while (result.length() < width) {
                result = "0" + result;
            }
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Result of splitDegrees. sign is +1 or -1 and whole is the rounded integer part. fraction
     * holds the rounded digits after the point as an integer, e.g. 0.05 at precision 2 is 5.
     * overflow marks an input beyond the long range.
     */
    private static class DegreeParts {
        int sign;
        long whole;
        int fraction;
        boolean overflow;
    }

    /**
     * Accepts signed input, as formatDegrees passes one; the sign is recorded and the magnitude is
     * rounded half up to precision decimals.
     */
    private static DegreeParts splitDegrees(double absValue, int precision) {
        // Indexed by precision, so only precision 0 to 9 is accepted; a larger value throws
        // ArrayIndexOutOfBoundsException.
        int[] powers = new int[] {
                1,
                10,
                100,
                1000,
                10000,
                100000,
                1000000,
                10000000,
                100000000,
                1000000000
        };
        DegreeParts parts = new DegreeParts();
        // Values outside the long range cannot be split into whole and fraction
        parts.overflow = (absValue < -9.223372036854775E18) || (absValue > 9.223372036854775E18);
        parts.sign = absValue < 0.0 ? -1 : 1;
        absValue = Math.abs(absValue);
        if (precision == 0) {
            // Precision 0 rounds the whole value half up, e.g. 12.5 gives 13.
            parts.whole = (long)Math.floor(absValue + 0.5);
            parts.fraction = 0;
        } else {
            int fractionScale = powers[precision];
            Accumulator2 whole = new Accumulator2();
            // Fraction digits round half up. For example, 12.9996 at precision 3 gives 0.9996 ×
            // 1000 + 0.5 = 1000.1, floored to 1000. That equals the scale, so it is carried below
            // into whole, giving 13.000.
            parts.fraction = (int)Math.floor(fractionalPartLong(absValue, whole) * fractionScale + 0.5);
            parts.whole = whole.getValue();
            if (parts.fraction == fractionScale) {
                parts.whole++;
                parts.fraction = 0;
            }
        }
        // A result that rounds to zero is forced positive, so no "-0" appears.
        if (parts.whole == 0L && parts.fraction == 0) {
            parts.sign = 1;
        }
        return parts;
    }

    /**
     * Writes the truncated integer part to integerOut and returns the remainder. Callers pass
     * non-negative values, so truncation equals floor.
     */
    private static double fractionalPartInt(double value, Cursor2 integerOut) {
        integerOut.setPosition((int)value);
        return value - integerOut.getPosition();
    }

    /**
     * Long counterpart used for whole degrees; its callers also pass only non-negative values.
     */
    private static double fractionalPartLong(double value, Accumulator2 integerOut) {
        integerOut.setValue((long)value);
        return value - integerOut.getValue();
    }

    /**
     * Out-parameter holder so parseSymbol can report the unit type alongside its boolean.
     */
    private static class ParsedSymbol {
        SymbolType type;
    }

    /**
     * Looks past spaces at one character and maps °, ' and the double quote to a unit. Only on a
     * match does the cursor move, to just past the symbol. Otherwise the spaces stay unread and
     * the type is AVTUNKNOWN, which parseCoordinate treats as an implicit unit.
     */
    private static boolean parseSymbol(ParsedSymbol symbol, String text, Cursor2 pos) {
        int index = pos.getPosition();
        while (index < text.length() && text.charAt(index) == ' ') {
            index++;
        }
        if (index >= text.length()) {
            symbol.type = SymbolType.AVTUNKNOWN;
            return false;
        }
        char ch = text.charAt(index++);
        switch (ch) {
            case '\u00b0':
                symbol.type = SymbolType.AVTDEG;
                break;
            case '\'':
                symbol.type = SymbolType.AVTMIN;
                break;
            case '"':
                symbol.type = SymbolType.AVTSEC;
                break;
            default:
                symbol.type = SymbolType.AVTUNKNOWN;
                break;
        }
        boolean ok = symbol.type != SymbolType.AVTUNKNOWN;
        if (ok) {
            pos.setPosition(index);
        }
        return ok;
    }

    /**
     * Consumes one locale decimal separator at the cursor. At the end of the text, or on any other
     * character, the cursor is left as it was.
     */
    private static boolean parseDecimalPoint(String text, Cursor2 pos) {
        if (pos.getPosition() >= text.length()) {
            return false;
        }
        char decimalPoint = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        if (text.charAt(pos.getPosition()) == decimalPoint) {
            pos.setPosition(pos.getPosition() + 1);
            return true;
        }
        return false;
    }

    /**
     * Scans digits, an optional separator, then more digits, and parses that span with the default
     * locale's NumberFormat. "12", "12.5", ".5" and "12." are accepted; an empty span or a lone
     * separator fails. The cursor moves past the span only on success.
     */
    private static boolean parseNumber(Accumulator value, CancelFlag hasDecimalPoint, String text, Cursor2 pos) {
        hasDecimalPoint.setSet(false);
        int scan = pos.getPosition();
        while (scan < text.length() && text.charAt(scan) >= '0' && text.charAt(scan) <= '9') {
            scan++;
        }
        // A separate cursor probes for the separator, so pos stays at the number's start until
        // parsing succeeds.
        Cursor2 decimalPos = new Cursor2(scan);
        if (parseDecimalPoint(text, decimalPos)) {
            hasDecimalPoint.setSet(true);
        }
        int decimalScan = decimalPos.getPosition();
        if (decimalScan == pos.getPosition()) {
            return false;
        }
        while (decimalScan < text.length() && text.charAt(decimalScan) >= '0' && text.charAt(decimalScan) <= '9') {
            decimalScan++;
        }
        // A one-character span that contains the separator has no digits at all.
        if (hasDecimalPoint.isSet() && (decimalScan - pos.getPosition() == 1)) {
            return false;
        }
        String token = text.substring(pos.getPosition(), decimalScan);
        NumberFormat format = NumberFormat.getInstance();
        double parsed;
        try {
            parsed = format.parse(token).doubleValue();
        } catch (ParseException e) {
            // A ParseException is reported as a plain false with the cursor unmoved.
            return false;
        }
        value.setValue(parsed);
        pos.setPosition(decimalScan);
        return true;
    }

    /**
     * Reads an optional sign, up to three numbers with optional unit symbols and an optional
     * trailing direction letter, and returns degrees, not radians. For example, with minus 'S',
     * the text 10° 30' 36" S gives -(10 + 30/60 + 36/3600) = -10.51.
     */
    private static boolean parseCoordinate(
            Accumulator value,
            String text,
            Cursor2 pos,
            char plus,
            char minus) {
        // Used only as an int holder; it starts at +1 so unsigned input is positive.
        Cursor2 sign = new Cursor2(1);
        boolean hasSign = parsePrefixSign(sign, text, pos, plus, minus);
        while (pos.getPosition() < text.length() && text.charAt(pos.getPosition()) == ' ') {
            pos.setPosition(pos.getPosition() + 1);
        }
        Accumulator tempValue = new Accumulator();
        CancelFlag hasDecimalPoint = new CancelFlag(false);
        double degrees = 0.0;
        double minutes = 0.0;
        double seconds = 0.0;
        boolean hasSeconds = false;
        boolean hasDegrees = false;
        boolean hasMinutes = false;
        boolean decimalSeen = false;
        ParsedSymbol symbol = new ParsedSymbol();
        // The loop ends after seconds, or at the first place where no number can be read.
        while (!hasSeconds && parseToken(tempValue, symbol, hasDecimalPoint, text, pos)) {
            // A number without a unit symbol takes the next unit in order
            if (symbol.type == SymbolType.AVTUNKNOWN) {
                // For example, "10 20 30" is read as 10°, 20' and 30".
                if (hasMinutes) {
                    symbol.type = SymbolType.AVTSEC;
                } else if (hasDegrees) {
                    symbol.type = SymbolType.AVTMIN;
                } else {
                    symbol.type = SymbolType.AVTDEG;
                }
            }
            switch (symbol.type) {
                case AVTDEG:
                    // hasDegrees is set after every token, so a degree symbol is accepted only on
                    // the first token; "30' 10°" fails.
                    if (hasDegrees) {
                        return false;
                    }
                    degrees = tempValue.getValue();
                    break;
                case AVTMIN:
                    // A fraction is allowed only on the last component: once any token had a
                    // decimal separator, a following minutes or seconds token fails, e.g. "10.5°
                    // 30'".
                    if (hasMinutes || decimalSeen) {
                        return false;
                    }
                    minutes = tempValue.getValue();
                    hasMinutes = true;
                    break;
                case AVTSEC:
                default:
                    if (decimalSeen) {
                        return false;
                    }
                    seconds = tempValue.getValue();
                    hasSeconds = true;
                    // Seconds also mark minutes as present; the loop stops after this token.
                    hasMinutes = true;
                    break;
            }
            decimalSeen |= hasDecimalPoint.isSet();
            while (pos.getPosition() < text.length() && text.charAt(pos.getPosition()) == ' ') {
                pos.setPosition(pos.getPosition() + 1);
            }
            hasDegrees = true;
        }
        // Only input with no number at all fails here, because hasDegrees becomes true after any
        // token.
        if (!hasDegrees && !hasMinutes && !hasSeconds) {
            return false;
        }
        while (pos.getPosition() < text.length() && text.charAt(pos.getPosition()) == ' ') {
            pos.setPosition(pos.getPosition() + 1);
        }
        // A direction letter after the number counts only when no prefix sign was read.
        // parseSuffixSign accepts only the configured plus and minus characters, not a literal '+'
        // or '-' unless those are the configured pair.
        if (!hasSign) {
            parseSuffixSign(sign, text, pos, plus, minus);
        }
        // Characters after the suffix sign are left unread and are not checked here or in
        // parseAngle.
        double px = degrees + (minutes / 60.0) + (seconds / 3600.0);
        px *= sign.getPosition();
        value.setValue(px);
        return true;
    }

    /**
     * Matches '+', '-' or the configured characters case-insensitively, so plus 'N' also accepts
     * 'n'. The cursor advances one character only on a match.
     */
    private static boolean parsePrefixSign(
            Cursor2 sign,
            String text,
            Cursor2 pos,
            char plus,
            char minus) {
        if (pos.getPosition() >= text.length()) {
            return false;
        }
        char ch = Character.toUpperCase(text.charAt(pos.getPosition()));
        if (ch == '+' || ch == Character.toUpperCase(plus)) {
            sign.setPosition(1);
        } else if (ch == '-' || ch == Character.toUpperCase(minus)) {
            sign.setPosition(-1);
        } else {
            return false;
        }
        pos.setPosition(pos.getPosition() + 1);
        return true;
    }

    private static boolean parseSuffixSign(
            Cursor2 sign,
            String text,
            Cursor2 pos,
            char plus,
            char minus) {
        if (pos.getPosition() >= text.length()) {
            return false;
        }
        char ch = Character.toUpperCase(text.charAt(pos.getPosition()));
        if (ch == Character.toUpperCase(plus)) {
            sign.setPosition(1);
        } else if (ch == Character.toUpperCase(minus)) {
            sign.setPosition(-1);
        } else {
            return false;
        }
        pos.setPosition(pos.getPosition() + 1);
        return true;
    }

    /**
     * The number is required and the unit symbol is optional: parseSymbol's result is ignored, and
     * an AVTUNKNOWN type is resolved by parseCoordinate.
     */
    private static boolean parseToken(
            Accumulator value,
            ParsedSymbol symbol,
            CancelFlag hasDecimalPoint,
            String text,
            Cursor2 pos) {
        if (!parseNumber(value, hasDecimalPoint, text, pos)) {
            return false;
        }
        parseSymbol(symbol, text, pos);
        return true;
    }

    /**
     * Parses degree text into radians, applies the wrap mode and writes result only on success.
     * Unlike formatting, AWMLIMIT90 rejects values beyond ±90° instead of clamping them, so "95"
     * in that mode returns false.
     */
    public static boolean parseAngle(
            Accumulator result,
            String input,
            char plus,
            char minus,
            WrapMode wrapMode) {
        Cursor2 pos = new Cursor2(0);
        while (pos.getPosition() < input.length() && input.charAt(pos.getPosition()) == ' ') {
            pos.setPosition(pos.getPosition() + 1);
        }
        Accumulator angleValue = new Accumulator();
        if (!parseCoordinate(angleValue, input, pos, plus, minus)) {
            return false;
        }
        double angle = angleValue.getValue();
        angle = Math.toRadians(angle);
        switch (wrapMode) {
            case AWMWRAP360:
                angle = GeometryUtils.positiveAngle(angle);
                break;
            case AWMWRAP180:
                angle = GeometryUtils.wrapAngle(angle);
                break;
            case AWMLIMIT90:
                if (angle < -1.5707963267948966 || angle > 1.5707963267948966) {
                    return false;
                }
                break;
            case AWMNONE:
            default:
                break;
        }
        result.setValue(angle);
        return true;
    }

    /**
     * Used by each of the three formatters before splitting. AWMLIMIT90 clamps to ±π/2 radians
     * (±90°), so 100° formats as 90°.
     */
    private static double applyWrapMode(double value, WrapMode wrapMode) {
        switch (wrapMode) {
            case AWMWRAP360:
                return GeometryUtils.positiveAngle(value);
            case AWMWRAP180:
                return GeometryUtils.wrapAngle(value);
            case AWMLIMIT90:
                if (value < -1.5707963267948966) {
                    return -1.5707963267948966;
                }
                if (value > 1.5707963267948966) {
                    return 1.5707963267948966;
                }
                return value;
            case AWMNONE:
            default:
                return value;
        }
    }

    /**
     * Rounding after AWMWRAP360 can lift a value just below 360° to 360. For example, 359.999° at
     * precision 2 gives 360.00, which is shown as 0.00.
     */
    private static long wrapWholeDegrees(long whole, WrapMode wrapMode) {
        return (wrapMode == WrapMode.AWMWRAP360 && whole == 360L) ? 0L : whole;
    }

    /**
     * With AWMWRAP180, a value that reaches 180 after rounding is shown with the minus character,
     * so +180 and -180 print alike, e.g. "180° W" with minus 'W'.
     */
    private static char fixHemisphere(char sign, long whole, char plus, char minus, WrapMode wrapMode) {
        if (wrapMode == WrapMode.AWMWRAP180 && whole == 180L && sign == plus) {
            return minus;
        }
        return sign;
    }

    /**
     * The unit found after a number; AVTUNKNOWN means none, and parseCoordinate maps it to the
     * next unit in order.
     */
    public enum SymbolType {
        AVTUNKNOWN,
        AVTDEG,
        AVTMIN,
        AVTSEC
    }
}
