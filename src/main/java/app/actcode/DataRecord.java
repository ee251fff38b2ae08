/*
 * Parses a text line of the form header:payload into a record whose header holds six
 * pipe-separated fields; toString writes back only those six header fields and leaves out the
 * payload.
 */
package app.actcode;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class DataRecord {

    public int category;
    public int priority;
    public String label;
    public String source;
    public String hash;
    public String payload;
    public long timestamp;

    /**
     * Splits at the first colon only, so later colons stay in the payload; with no colon, payload
     * is empty. Example: "1|2|a|b|h|100:x:y" gives category 1, timestamp 100, payload "x:y". Fewer
     * than six fields throw IllegalArgumentException.
     */
    public static DataRecord parse(String p) {
        DataRecord r = null;
        String s = p;

        int i = p.indexOf(':');

        if (-1 != i) {
            s = p.substring(0, i);
            p = (i<p.length()) ? p.substring(i+1) : "";
        } else {
            p = "";
        }

        String[] m = TextUtils.split(s, Pattern.quote("|"));

        if (m.length<6) {
            throw new IllegalArgumentException("Wrong number of fields.");
        }

        r = new DataRecord();
        r.payload = p;
        r.category = Integer.parseInt(m[0]);
        r.priority = Integer.parseInt(m[1]);
        r.label = m[2];
        r.source = m[3];
        r.hash = m[4];
        r.timestamp = Long.parseLong(m[5]);

        return r;
    }

    @Override
    public String toString() {
        return TextUtils.join("|", new Object[]{category, priority, label, source, hash, timestamp});
    }
}
