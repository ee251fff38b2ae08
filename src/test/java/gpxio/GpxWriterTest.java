package gpxio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

import gpx.GpxDocument;
import gpx.GpxTrack;
import gpx.GpxWaypoint;
import gpx.Route;

/**
 * Reads the sample GPX resource, writes it back out and reads it again.
 */
public class GpxWriterTest {

    private static InputStream resource(String name) {
        // Resources load from the test classpath under /gpx/. A missing file gives a null stream.
        return GpxWriterTest.class.getResourceAsStream("/gpx/" + name);
    }

    private static void assertSample(GpxDocument doc) {
        assertEquals(2, doc.getWaypoints().size());
        GpxWaypoint wpt = doc.getWaypoints().get(0);
        assertEquals("Amsterdam", wpt.getName());
        assertEquals("Harbour", wpt.getDescription());
        assertEquals(52.3702, wpt.getLatitude(), 1e-9);
        assertEquals(4.8952, wpt.getLongitude(), 1e-9);
        assertEquals(1714557600000L, wpt.getTime().getTime());
        // A waypoint without a name reads as an empty string, and one without a time has a null
        // time.
        assertEquals("", doc.getWaypoints().get(1).getName());
        assertNull(doc.getWaypoints().get(1).getTime());

        // A trk is a recorded track (the document's routes), an rte a planned route (its tracks).
        Route track = doc.getRoutes().get(0);
        assertEquals("Morning", track.getName());
        assertEquals(2, track.getPoints().size()); // both segments
        assertEquals(1714550400000L, track.getPoints().get(0).getTime().getTime());
        assertEquals(53.01, track.getPoints().get(1).getLatitude(), 1e-9);

        GpxTrack route = doc.getTracks().get(0);
        assertEquals("Canal", route.getName());
        assertEquals(2, route.getPoints().size());
        assertEquals("B", route.getPoints().get(1).getName());
        assertEquals(5.1, route.getPoints().get(1).getLongitude(), 1e-9);
    }

    /** A file with waypoints, a route and a track is read, written and read back unchanged. */
    @Test
    public void readsAndWritesWaypointsRoutesAndTracks() throws Exception {
        GpxWriter writer = new GpxWriter();
        GpxDocument doc = writer.read(resource("sample.gpx"));
        assertSample(doc);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.write(doc, out);
        // The same checks run on the re-read output, so the writer must keep every field the
        // reader fills.
        assertSample(writer.read(new ByteArrayInputStream(out.toByteArray())));
    }

    /** A file that is not well-formed XML, or not GPX, throws to the importer. */
    @Test
    public void malformedFileThrows() {
        String[] inputs = {"broken", "<notgpx/>"};
        for (String input : inputs) {
            try {
                // "broken" loads the broken.gpx resource; every other input is parsed as the
                // literal bytes.
                new GpxWriter().read(input.equals("broken") ? resource("broken.gpx")
                        : new ByteArrayInputStream(input.getBytes()));
                // fail throws AssertionError, an Error and not an Exception, so the catch below
                // does not swallow it.
                fail(input);
            } catch (Exception expected) {
                // the importer catches this and reports the import as failed
            }
        }
    }
}
