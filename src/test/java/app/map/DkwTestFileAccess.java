package app.map;

import java.io.File;
import java.io.IOException;

/** Lets tests of other packages write the test chart. */
public final class DkwTestFileAccess {
    public static File write(File file, int rgb) throws IOException {
        return DkwTestFile.write(file, "Stc DKW2", 0x02010000, rgb);
    }

    public static File write(File file, int rgb, long chartId) throws IOException {
        return DkwTestFile.write(file, "Stc DKW2", 0x02010000, rgb, chartId);
    }
}
