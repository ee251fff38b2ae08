package app.map;

import java.io.File;
import java.io.IOException;

/** Lets tests of other packages write the test chart. */
public final class DkwTestFileAccess {
    /**
     * Fills the chart with colour rgb, given as 0xRRGGBB. The header values are the same as in
     * writeUserChart.
     */
    public static File write(File file, int rgb) throws IOException {
        return DkwTestFile.write(file, "Stc DKW2", 0x02010000, rgb);
    }

    /** A user chart (an id no chart set sells) whose legend is the file legend names. */
    public static File writeUserChart(File file, String legend) throws IOException {
        return DkwTestFile.write(file, "Stc DKW2", 0x02010000, 0x808080, 0x20001, legend, false);
    }
}
