/*
 * Counts satellite IDs in fields 3 to 14, storing up to twelve. Empty fields are skipped without
 * ending the scan. A non-numeric ID still counts, though its slot stays 0. Reading past the end of
 * the array stops the loop.
 */
package nmea;

public class SatelliteListSentence {

    private final String[] fields;
    private final int[] prns = new int[12];
    private int count = 0;

    public SatelliteListSentence(String[] fields) {
        this.fields = fields;
        this.count = 0;
        for (int i = 0; i < 12; i++) {
            try {
                String prn = fields[3 + i];
                if (!prn.equals("")) {
                    try {
                        this.prns[i] = Integer.parseInt(prn);
                    } catch (Exception ex) {
                    }
                    this.count++;
                }
            } catch (Exception ex) {
                break;
            }
        }
    }

    public int getCount() {
        return this.count;
    }


}
