/*
 * Checks that DkwMapLoader reads a chart written by DkwTestFile: header, chart info, projection,
 * calibration points and the tile index. It also checks that pixel (0,0) maps back to the
 * calibrated corner, and that wrong signatures or versions are reported through ErrorCode codes.
 */
package app.map;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.core.ErrorCode;
import app.core.LatLng;
import app.core.StorageFile;

public class DkwMapLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a chart with the given signature and version in one colour and opens it, with
     * problems reported through error.
     */
    private DkwMapLoader load(String signature, int version, ErrorCode error) throws Exception {
        File file = DkwTestFile.write(tmp.newFile(), signature, version, 0x336699);
        return new DkwMapLoader(new StorageFile(file), null, 0, error);
    }

    /** Header, chart info, calibration, projection and tile index of a 2.1 chart; the chart's corner sits where it is calibrated. */
    @Test
    public void readsChartFile() throws Exception {
        ErrorCode error = new ErrorCode();
        DkwMapLoader chart = load("Stc DKW2", 0x02010000, error);
        // Code 0 means the chart was read without error.
        assertEquals(0, error.getCode());
        assertEquals(256, chart.getWidth());
        // One 256 pixel tile gives a grid with a single level.
        assertEquals(1, chart.getGrid().getLevelCount());
        ChartInfo info = chart.getInfo();
        assertEquals("1810.1", info.getChartNumber());
        assertEquals("Test chart", info.getNameValue());
        assertEquals(DkwTestFile.CHART_ID, info.getChartId());
        assertEquals(DkwTestFile.NATION, info.getType());
        assertEquals("Noord", info.getRegion());
        assertEquals(3, info.getGeometryType());
        assertEquals(Projection.ProjectionType.MERCATOR, info.getProjection().type);
        assertEquals("Test revision", chart.getHeader().getTitle());
        assertEquals(4, chart.getPoints().size());

        TileRecord tile = new TileRecord();
        chart.getTileStore().readEntry(0, tile);
        // The index entry reads back the tile length written in the node table: 2 + 256 * 4 = 1026
        // bytes.
        assertEquals(DkwTestFile.TILE_BYTES, tile.id);
        assertEquals(256, tile.width);
        // The only tile is the last thing written, so its offset is the file length minus its
        // size.
        assertEquals(chart.getSourceLength() - DkwTestFile.TILE_BYTES, tile.offset);

        // Pixel (0,0) goes through calibration and projection back to the corner the test file
        // placed at LAT, LON.
        LatLng corner = new MapProjection(chart).getProjector().pixelToGeodetic(new app.core.Vec2(0, 0));
        assertEquals(DkwTestFile.LAT, Math.toDegrees(corner.lat), 1e-6);
        assertEquals(DkwTestFile.LON, Math.toDegrees(corner.lng), 1e-6);
    }

    /** A wrong signature, a 1.x version and an unknown version are refused with their codes. */
    @Test
    public void refusesWrongSignatureAndVersions() throws Exception {
        // One ErrorCode is reused, and each assertion reads the code of the load just before it.
        ErrorCode error = new ErrorCode();
        load("Stc DKW1", 0x02010000, error);
        assertEquals(0x10020, error.getCode());
        load("Stc DKW2", 0x01000000, error);
        assertEquals(0x10023, error.getCode());
        load("Stc DKW2", 0x03000000, error);
        assertEquals(0x10021, error.getCode());
    }
}
