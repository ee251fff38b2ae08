package app.waypoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.UUID;

import app.core.DbVersion;
import app.core.GeoUtils;
import app.core.LatLng;

import waterway.RegionMasks;
import waterway.WaterwayNetwork;

/**
 * Reads and writes the route file: a 23-byte header, then one block that holds every route record
 * followed by every route's waypoint data. All multi-byte values are written little-endian, and
 * strings are an int length followed by ISO-8859-1 bytes.
 */
public class RouteFile {
    private DbVersion version;

    /**
     * Readers compare against these constants to decide which fields a file contains, so a new
     * format needs a new constant here and a new CURRENT_FORMAT.
     */
    public final static DbVersion FORMAT_1_0_3 = new DbVersion(1, 0, 0, 3); // added flag property to route and target to waypoint
    public final static DbVersion FORMAT_1_0_2 = new DbVersion(1, 0, 0, 2); // added name to waypoint
    public final static DbVersion FORMAT_1_0_1 = new DbVersion(1, 0, 0, 1); // added lastUsed timestamp to route
    public final static DbVersion FORMAT_0_0_1 = new DbVersion(0, 0, 0, 1); // original version

    public final static DbVersion CURRENT_FORMAT = FORMAT_1_0_3;


    private final WaypointManager store;
    private final String fileName;


    public RouteFile(WaypointManager store, WaterwayNetwork network, String fileName) {
        this.store = store;
        this.fileName = fileName;
    }

    /**
     * Load the file
     *
     * @return true if the file exists and has been loaded successfully, false otherwise. A partial load also counts as not loaded
     * @throws IOException if the file cannot be closed
     */
    boolean load() throws IOException {
        File file;
        FileInputStream inStream = null;

        // Locate the route file
        file = new File(GeoUtils.getStorageRoot() + "/" + fileName);
        try {
            // Open the file
            inStream = new FileInputStream(file);
            FileChannel chan = inStream.getChannel();

            // Read the header: signature, version, record size and route count
            ByteBuffer header = GeoUtils.readBuffer(chan, 11 + 4 + 4 + 4);
            // The signature is the 11 ASCII bytes of "StAppRoutes", the first part of the 11 + 4 +
            // 4 + 4 byte header.
            if (!GeoUtils.checkSignature("StAppRoutes", header)) {
                return false;
            }

            // Read the database version, which is used to determine how to read the remainder of the input
            version = new DbVersion(header.getInt());
            // Files newer than CURRENT_FORMAT are refused, because their field layout cannot be
            // known.
            if (version.compareTo(FORMAT_0_0_1) < 0 || version.compareTo(CURRENT_FORMAT) > 0) {
                return false;
            }

            // And finally, read the header info in order to be able to read the rest of the input
            int recordSize = header.getInt();
            int routeCount = header.getInt();

            // Read the record block
            ByteBuffer recordBlock = GeoUtils.readBuffer(chan, recordSize);
            RouteRecord[] routeRecords = new RouteRecord[routeCount];
            for (int i = 0; i < routeCount; i++) {
                routeRecords[i] = new RouteRecord();
                routeRecords[i].uuidText = GeoUtils.readString(recordBlock);
                routeRecords[i].routeName = GeoUtils.readString(recordBlock);
                // Files before 1.0.1 have no timestamp, so those routes count as used at load
                // time.
                if (version.compareTo(FORMAT_1_0_1) >= 0)
                    routeRecords[i].lastUsed = recordBlock.getLong();
                else
                    routeRecords[i].lastUsed = System.currentTimeMillis();
                // The file stores regions as compact bits 0x1 to 0x400, which are mapped to
                // RegionMasks values here. The bit order must match the encoding in save(). For
                // example, a stored 0x5 gives northSeaMask | ijsselMeerMask.
                if (version.compareTo(FORMAT_1_0_3) >= 0) {
                    int globalFlags = recordBlock.getInt();
                    routeRecords[i].flags = 0;
                    if ((globalFlags & 0x00000001) == 0x00000001)
                        routeRecords[i].flags |= RegionMasks.northSeaMask;
                    if ((globalFlags & 0x00000002) == 0x00000002)
                        routeRecords[i].flags |= RegionMasks.waddenSeaMask;
                    if ((globalFlags & 0x00000004) == 0x00000004)
                        routeRecords[i].flags |= RegionMasks.ijsselMeerMask;
                    if ((globalFlags & 0x00000008) == 0x00000008)
                        routeRecords[i].flags |= RegionMasks.inlandNetherlandsMask;
                    if ((globalFlags & 0x00000010) == 0x00000010)
                        routeRecords[i].flags |= RegionMasks.inlandBelgiumMask;
                    if ((globalFlags & 0x00000020) == 0x00000020)
                        routeRecords[i].flags |= RegionMasks.inlandGermanyMask;
                    if ((globalFlags & 0x00000040) == 0x00000040)
                        routeRecords[i].flags |= RegionMasks.inlandFranceMask;
                    if ((globalFlags & 0x00000080) == 0x00000080)
                        routeRecords[i].flags |= RegionMasks.inlandGreatBritainMask;
                    if ((globalFlags & 0x00000100) == 0x00000100)
                        routeRecords[i].flags |= RegionMasks.balticSeaMask;
                    if ((globalFlags & 0x00000200) == 0x00000200)
                        routeRecords[i].flags |= RegionMasks.inlandDenmarkMask;
                    if ((globalFlags & 0x00000400) == 0x00000400)
                        routeRecords[i].flags |= RegionMasks.inlandSwedenMask;
                } else
                    routeRecords[i].flags = RegionMasks.allRegionsMask;
                routeRecords[i].dataOffset = recordBlock.getLong();
                routeRecords[i].pointCount = recordBlock.getInt();
            }

            // Register the routes and add their waypoints
            for (int i = 0; i < routeCount; i++) {
                // Create the route
                Route route = store.addRouteFromStorage(UUID.fromString(routeRecords[i].uuidText), routeRecords[i].routeName, routeRecords[i].lastUsed, routeRecords[i].flags);

                // Add the waypoints to the route. These first need to be read from the data block
                int pointCount = recordBlock.getInt();
                for (int j = 0; j < pointCount; j++) {
                    // Read the point data
                    String name = "";
                    // Points in files before 1.0.2 have no name and get an empty one.
                    if (version.compareTo(FORMAT_1_0_2) >= 0)
                        name = GeoUtils.readString(recordBlock);

                    double latitude = recordBlock.getDouble();
                    double longitude = recordBlock.getDouble();
                    UUID targetWaypointUUID = null;
                    double targetWaypointRatio = 0;
                    // From 1.0.3 each point carries an int of flags. Bit 0x8 means a target UUID
                    // string and a ratio follow.
                    if (version.compareTo(FORMAT_1_0_3) >= 0) {
                        if ((recordBlock.getInt() & 0x00000008) == 0x00000008) {
                            targetWaypointUUID = UUID.fromString(GeoUtils.readString(recordBlock));
                            targetWaypointRatio = recordBlock.getDouble();
                        }
                    }

                    // Add the waypoint to the route
                    route.addWaypoint(latitude, longitude, name, targetWaypointUUID, targetWaypointRatio);
                }
            }
        } catch (Exception ex) {
            return false;
        } finally {
            if (inStream != null)
                inStream.close();
        }

        return true;
    }

    /**
     * Save the routes to the file
     *
     * @param allRoutes a list of all the routes to save
     * @return true once the routes have been saved
     * @throws IOException if writing the file fails
     */
    public boolean save(ArrayList<Route> allRoutes) throws IOException {
        // Open the file for writing
        File routeFile = new File(GeoUtils.getStorageRoot() + "/" + fileName);
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(routeFile);
            FileChannel chan = outStream.getChannel();

            // Write the header: signature, version, record size and route count
            ByteBuffer outBuffer = ByteBuffer.allocateDirect(11 + 4 + 4 + 4);
            outBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // The header is written with a placeholder size, which is patched at offset 15 once
            // the body has been encoded.
            outBuffer.put("StAppRoutes".getBytes());
            outBuffer.putInt(CURRENT_FORMAT.toInt()); // database version
            outBuffer.putInt(0); // not yet determined the record size
            outBuffer.putInt(allRoutes.size());
            ((Buffer) outBuffer).flip();
            while (outBuffer.hasRemaining())
                chan.write(outBuffer);
            long dataOffset = chan.position();

            // Iterate through all the routes and compute the data block size and record size along the way
            EncodedRoute[] encodedRoutes = new EncodedRoute[allRoutes.size()];
            int dataSize = 0;
            // The first pass encodes every string up front, so that all sizes are known before the
            // single body buffer is allocated.
            for (int i = 0; i < allRoutes.size(); i++) {
                Route route = allRoutes.get(i);
                encodedRoutes[i] = new EncodedRoute();
                encodedRoutes[i].idBytes = route.getId().toString().getBytes("ISO-8859-1");
                encodedRoutes[i].nameBytes = route.getName().getBytes("ISO-8859-1");
                encodedRoutes[i].lastUsed = route.getLastUsed();
                encodedRoutes[i].dataOffset = dataOffset;
                // These bits are the reverse of the mapping in load(). Any region not listed here
                // is dropped on save.
                int compressedFlags = 0;
                if ((route.getFlags() & RegionMasks.northSeaMask) == RegionMasks.northSeaMask)
                    compressedFlags |= 0x00000001;
                if ((route.getFlags() & RegionMasks.waddenSeaMask) == RegionMasks.waddenSeaMask)
                    compressedFlags |= 0x00000002;
                if ((route.getFlags() & RegionMasks.ijsselMeerMask) == RegionMasks.ijsselMeerMask)
                    compressedFlags |= 0x00000004;
                if ((route.getFlags() & RegionMasks.inlandNetherlandsMask) == RegionMasks.inlandNetherlandsMask)
                    compressedFlags |= 0x00000008;
                if ((route.getFlags() & RegionMasks.inlandBelgiumMask) == RegionMasks.inlandBelgiumMask)
                    compressedFlags |= 0x00000010;
                if ((route.getFlags() & RegionMasks.inlandGermanyMask) == RegionMasks.inlandGermanyMask)
                    compressedFlags |= 0x00000020;
                if ((route.getFlags() & RegionMasks.inlandFranceMask) == RegionMasks.inlandFranceMask)
                    compressedFlags |= 0x00000040;
                if ((route.getFlags() & RegionMasks.inlandGreatBritainMask) == RegionMasks.inlandGreatBritainMask)
                    compressedFlags |= 0x00000080;
                if ((route.getFlags() & RegionMasks.balticSeaMask) == RegionMasks.balticSeaMask)
                    compressedFlags |= 0x00000100;
                if ((route.getFlags() & RegionMasks.inlandDenmarkMask) == RegionMasks.inlandDenmarkMask)
                    compressedFlags |= 0x00000200;
                if ((route.getFlags() & RegionMasks.inlandSwedenMask) == RegionMasks.inlandSwedenMask)
                    compressedFlags |= 0x00000400;
                encodedRoutes[i].flags = compressedFlags;

                // Record size: two length-prefixed strings, lastUsed, flags, dataOffset and pointCount
                int recordBytes = 4 + encodedRoutes[i].nameBytes.length + 4 + encodedRoutes[i].idBytes.length + 8 + 4 + 8 + 4;
                dataSize += recordBytes;
                dataOffset += recordBytes;
                // The 4 bytes cover the point count written at the start of each route's data,
                // including the 0 that is written for an empty route.
                encodedRoutes[i].recordSize = 4; // start at 4 because of pointCount in data block
                if (route.getPointCount() > 0) {
                    encodedRoutes[i].steps = new RouteStep[route.getPointCount()];
                    // Still calculating the data block and record size
                    for (int j = 0; j < route.getPointCount(); j++) {
                        // Extract the relevant coordinate data
                        RoutePoint point = route.getPoint(j);
                        encodedRoutes[i].steps[j] = new RouteStep();
                        encodedRoutes[i].steps[j].nameBytes = point.getName(false).getBytes("ISO-8859-1");
                        LatLng routeStepCoordinate = point.getLatLng();
                        encodedRoutes[i].steps[j].latitude = routeStepCoordinate.lat;
                        encodedRoutes[i].steps[j].longitude = routeStepCoordinate.lng;
                        // Size: name length + name + flags + latitude + longitude
                        encodedRoutes[i].recordSize += 4 + encodedRoutes[i].steps[j].nameBytes.length + 4 + 8 + 8;

                        if (point.getFairway() != null) {
                            encodedRoutes[i].steps[j].stepFlags = 0x00000008; // since routes 1.0.3
                            encodedRoutes[i].steps[j].targetBytes = point.getFairway().getUuid().toString().getBytes("ISO-8859-1");
                            // The target position is stored as a fraction of the target's length.
                            // For example, a distance of 250 on a target of length 1000 is stored
                            // as 0.25.
                            encodedRoutes[i].steps[j].targetRatio = point.getScale() / point.getFairway().getLength();
                            // Each point with a target adds its UUID length and bytes, plus 8
                            // bytes for the ratio.
                            encodedRoutes[i].recordSize += 4 + encodedRoutes[i].steps[j].targetBytes.length + 8;
                        } else {
                            encodedRoutes[i].steps[j].stepFlags = 0;
                            encodedRoutes[i].steps[j].targetBytes = null;
                            encodedRoutes[i].steps[j].targetRatio = 0;
                        }
                    }
                }
            }
            // This pass lays out the data sections back to back in route order and adds them to
            // dataSize. The buffer then holds all records followed by all data.
            for (int i = 0; i < allRoutes.size(); i++) {
                // Set the offset of the data block for each route
                encodedRoutes[i].dataOffset = dataOffset;
                dataOffset += encodedRoutes[i].recordSize;
                dataSize += encodedRoutes[i].recordSize;
            }

            // Output the record and data blocks
            outBuffer = ByteBuffer.allocateDirect(dataSize);
            outBuffer.order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < allRoutes.size(); i++) {
                // Output the record block
                outBuffer.putInt(encodedRoutes[i].idBytes.length);
                outBuffer.put(encodedRoutes[i].idBytes);
                outBuffer.putInt(encodedRoutes[i].nameBytes.length);
                outBuffer.put(encodedRoutes[i].nameBytes);
                outBuffer.putLong(encodedRoutes[i].lastUsed);
                outBuffer.putInt(encodedRoutes[i].flags);
                outBuffer.putLong(encodedRoutes[i].dataOffset);
                outBuffer.putInt(encodedRoutes[i].steps == null ? 0 : encodedRoutes[i].steps.length);
            }
            for (int i = 0; i < allRoutes.size(); i++) {
                // Output the data block
                if (encodedRoutes[i].steps != null) {
                    outBuffer.putInt(encodedRoutes[i].steps.length);
                    for (int j = 0; j < encodedRoutes[i].steps.length; j++) {
                        outBuffer.putInt(encodedRoutes[i].steps[j].nameBytes.length);
                        outBuffer.put(encodedRoutes[i].steps[j].nameBytes);
                        outBuffer.putDouble(encodedRoutes[i].steps[j].latitude);
                        outBuffer.putDouble(encodedRoutes[i].steps[j].longitude);
                        outBuffer.putInt(encodedRoutes[i].steps[j].stepFlags); // since routes 1.0.3
                        if ((encodedRoutes[i].steps[j].stepFlags & 0x00000008) == 0x00000008) {
                            outBuffer.putInt(encodedRoutes[i].steps[j].targetBytes.length);
                            outBuffer.put(encodedRoutes[i].steps[j].targetBytes);
                            outBuffer.putDouble(encodedRoutes[i].steps[j].targetRatio);
                        }
                    }
                } else {
                    // A route without waypoints still has its point count
                    outBuffer.putInt(0);
                }
            }
            ((Buffer) outBuffer).flip();

            // Write the buffer
            while (outBuffer.hasRemaining())
                chan.write(outBuffer);

            // Now that the data size is known, rewrite the data size
            outBuffer = ByteBuffer.allocateDirect(4);
            outBuffer.order(ByteOrder.LITTLE_ENDIAN);
            outBuffer.putInt(dataSize);
            // Offset 15 is the size field after the 11-byte signature and the 4-byte version.
            // Rewriting it last means a file cut short during the body write holds size 0.
            chan.position(11 + 4);
            ((Buffer) outBuffer).flip();
            while (outBuffer.hasRemaining())
                chan.write(outBuffer);

            return true;
        } finally {
            if (outStream != null)
                outStream.close();
        }
    }

    private class RouteRecord {
        public String uuidText;
        public String routeName;
        public long lastUsed;
        public long dataOffset;
        public int pointCount;
        public int flags;
    }

    private class EncodedRoute {
        public byte[] idBytes;
        public byte[] nameBytes;
        public int flags;
        public RouteStep[] steps;
        public long lastUsed;
        public long dataOffset;
        public int recordSize;
    }

    private class RouteStep {
        public byte[] nameBytes;
        public double latitude;
        public double longitude;
        public int stepFlags;
        public byte[] targetBytes;
        public double targetRatio;
    }
}
