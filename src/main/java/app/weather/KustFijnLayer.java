/*
 * Loads a binary file of curved grids with scaled byte or short variables per time step, and
 * answers point queries by bilinear interpolation in space and linear interpolation in time.
 * createFor registers one instance per map context, then either starts a download through
 * onTimerTick or calls prepare, which reads the file into `data` and loads the spatial index on a
 * background thread before applying the time range and redrawing on the main thread.
 * selectTimeFrame sets the shared frameIndex and timeFraction, which waterDepthAt, sepAt and
 * velocityAt read. interpolateVelocity uses Grid.sampleUv to find the enclosing cell and its four
 * corner weights. load runs the same reader to derive a time range in minutes and the coordinate
 * bounds.
 */
package app.weather;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;

import app.chartupdate.ResourceIds;
import app.core.GeoUtils;
import app.geo.GeoPoint;
import app.overlay.MapContext;
import app.overlay.BufferedOverlay;

import com.seltefen.stwingpsmarinelibrary.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

public class KustFijnLayer extends MeteoDataSource
{

    @Override
    public boolean isValidIndex(int i) {
        // Every index is accepted; no range check is made here or in hasValue.
        return true;
    }

    @Override
    public boolean hasValue(int i, int i1) {
        return true;
    }

    /**
     * Set by updateSourceFlags; true only when a velocity layer and a surface layer are present
     * together.
     */
    public boolean hasCombinedSources=false;
    /**
     * Null until a load succeeds; it is replaced by both loadBounds and prepare's background task,
     * and set back to null when the read fails.
     */
    public WeatherData data;
    /**
     * Fraction between frame frameIndex and frameIndex+1, in [0,1); NaN until selectTimeFrame
     * finds a bracketing pair.
     */
    public double timeFraction=Float.NaN;
    /**
     * -1 means no frame pair is selected, and the interpolation methods then return NaN or null.
     */
    public int frameIndex=-1;

    /**
     * constructor sets layer type
     */
    public KustFijnLayer()
    {
        sourceType = ForecastSources.Source.kustfijn;
    }


    /**
     * Reads, in order: the grid count; per grid cols, rows, cell count, the point ids, then all
     * longitudes and then all latitudes as doubles; the variable count and per variable name, grid
     * index, type code, offset, scale and no-data value; then the time count and per step a double
     * time stamp and one block with the raw values of every variable. Any failed check or
     * exception gives null, and the stream is closed in finally.
     */
    public static WeatherData loadWeatherFile(String src_folder,String file_name)
    {
        FileInputStream fis = null;
        File f = new File(GeoUtils.getStorageRoot() + src_folder + file_name);
        try {
          fis = new FileInputStream(f);
            FileChannel fc = fis.getChannel();

            int num_grids = (int) GeoUtils.readUnsignedInt(fc);

            WeatherData result = new WeatherData();
            // A count above Integer.MAX_VALUE turns negative after the cast and passes this check,
            // but then the array allocation throws, which is caught and also yields null.
            if (num_grids > 1000) return null;
            Grid[] grids = new Grid[num_grids];
            for (int i = 0; i < num_grids; i++) {
                Grid g = new Grid();
                grids[i] = g;
                g.cols = (int) GeoUtils.readUnsignedInt(fc);
                g.rows = (int) GeoUtils.readUnsignedInt(fc);
                g.cellCount = (int) GeoUtils.readUnsignedInt(fc);

                // The casts can turn large unsigned values negative, so negatives are rejected;
                // the product is taken in long so it cannot overflow before the checks.
                if (g.cols < 0 || g.rows < 0 || g.cellCount < 0) return null;
                long gridSize = (long) g.cols * g.rows;
                if (gridSize > Integer.MAX_VALUE || g.cellCount > gridSize) return null;
                // Each cell needs at least 20 bytes (4 for its id, 8 each for lon and lat), so a
                // cell count of 1000 requires 20000 bytes left in the file.
                if ((long) g.cellCount * 20 > remainingBytes(fc)) return null;

                g.pointIds = new int[g.cellCount];
                g.cellIndex = new int[g.cols*g.rows];
                // cellIndex maps a full-grid point id (row*cols+col) to its position in the
                // compact arrays, and pointIds maps back; absent grid points stay -1.
                Arrays.fill(g.cellIndex,-1);
                ByteBuffer buf = GeoUtils.readBuffer(fc, g.cellCount * 4);
                for (int j = 0; j < g.cellCount; j++)
                {
                    // The mask reads the id as unsigned; ids above Integer.MAX_VALUE become
                    // negative after the cast and are rejected below.
                    int pid = (int)(buf.getInt() & 0xFFFFFFFFL);
                    if (pid < 0 || pid >= g.cellIndex.length) return null;
                    g.pointIds[j] = pid;
                    // A repeated point id overwrites the earlier entry, so cellIndex keeps only
                    // its last position.
                    g.cellIndex[pid] = j;
                }
                buf = GeoUtils.readBuffer(fc, g.cellCount * 8);
                g.lon = new double[g.cellCount];
                for (int j = 0; j < g.cellCount; j++) g.lon[j] = buf.getDouble();

                buf = GeoUtils.readBuffer(fc, g.cellCount * 8);
                g.lat = new double[g.cellCount];
                for (int j = 0; j < g.cellCount; j++) g.lat[j] = buf.getDouble();
            }


            int num_data = (int) GeoUtils.readUnsignedInt(fc);
            // Each variable takes at least one byte, so a count larger than the remaining bytes
            // cannot be valid.
            if (num_data < 0 || num_data > remainingBytes(fc)) return null;
            Variable[] variables = new Variable[num_data];
            for (int i = 0; i < num_data; i++) {
                Variable var = new Variable();
                variables[i] = var;

                var.name = GeoUtils.readString(fc);
                var.gridIndex = (int) GeoUtils.readUnsignedInt(fc);
                // The grid index must refer to one of the grids read above.
                if (var.gridIndex < 0 || var.gridIndex >= num_grids) return null;

                byte type = GeoUtils.readByte(fc);
                String s = "";
                final int b = 1;
                final int s2 = 2;
                // Code 1 means byte values and code 2 short values; any other code leaves an empty
                // type name, so the variable adds no bytes per step and its frames stay null.
                if (type == b) s = Byte.class.getName();
                else if (type == s2) s = Short.class.getName();
                var.elementType = s;
                var.typeName = s;

                // The cached copies start equal to the values read here.
                var.offset = var.cachedOffset = GeoUtils.readInt(fc);
                var.scale = var.cachedScale = GeoUtils.readFloat(fc);
                var.rawNoData = var.cachedRawNoData = GeoUtils.readInt(fc);
            }

            int numTime = (int) GeoUtils.readUnsignedInt(fc);
            // Each time step holds at least its 8-byte time stamp.
            if (numTime < 0 || (long) numTime * 8 > remainingBytes(fc)) return null;

            // allocate the frames of every variable for all time steps
            for (int i = 0; i < num_data; i++)
            {
                variables[i].frames = new Frame[numTime];
            }

            for (int t = 0; t < numTime; t++)
            {
                // The stamp is read as a double and rounded; every variable's frame of this step
                // gets the same value.
                long newTime = Math.round(GeoUtils.readDouble(fc));

                // read one block with the data of all variables for this time step
                long expectedBytes = 0;
                for (int d = 0; d < num_data; d++)
                {
                    Variable var = variables[d];
                    Grid grid = grids[var.gridIndex];


                    // Bytes per value follow the type code: 1 for byte, 2 for short, 0 for
                    // anything else.
                    int rawBytesPerElement =
                        (var.elementType.equals(Byte.class.getName())) ? 1 :
                            (var.elementType.equals(Short.class.getName())) ? 2 : 0;


                    // For two variables on a 500-cell grid, one byte and one short, the block is
                    // 500 + 1000 = 1500 bytes.
                    expectedBytes += (long) rawBytesPerElement * grid.cellCount;
                }
                if (expectedBytes > remainingBytes(fc)) return null;
                // The cast to int is bounded by the remaining-bytes check above.
                ByteBuffer buf = GeoUtils.readBuffer(fc, (int) expectedBytes);

                for (int d = 0; d < num_data; d++)
                {
                    Variable var = variables[d];

                    if (var.elementType.equals(Byte.class.getName()))
                    {
                        int n = grids[var.gridIndex].cellCount;
                        byte[] subGridData = new byte[n];

                        // The relative get advances the buffer position by n, ready for the next
                        // variable.
                        buf.get(subGridData);
                        ByteFrame newFrame = new ByteFrame(n);
                        var.frames[t] = newFrame;
                        newFrame.values = subGridData.clone();

                        var.frames[t].timeMillis = newTime;
                    }
                    else if (var.elementType.equals(Short.class.getName()))
                    {
                        int n = grids[var.gridIndex].cellCount;
                        // Absolute getShort does not move the position, so it is set past this
                        // variable's values by hand below.
                        int startPos = buf.position();
                        ShortFrame newFrame = new ShortFrame(n);
                        for (int j = 0; j < newFrame.values.length; j++)
                        {
                            newFrame.values[j] = buf.getShort(startPos + j * 2);
                        }
                        var.frames[t] = newFrame;
                        var.frames[t].timeMillis = newTime;
                        buf.position(startPos + (grids[var.gridIndex].cellCount * 2));
                    }


                }

            }

            // The result is filled in only after every read and check has passed.
            result.grids = grids;
            result.variables = variables;
            result.timeCount = numTime;
            return result;

        } catch (Exception ex) {
            // Falls through to the final return, so the caller sees null for any failure.
            ex.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Bytes from the current channel position to the end of the file; the reader uses it to reject
     * counts that could not fit.
     */
    private static long remainingBytes(FileChannel fc) throws IOException
    {
        return fc.size() - fc.position();
    }



    // ----------------------------- Data ---------------------------------------

    static class WeatherData
    {
        public Grid[] grids;
        public Variable[] variables;
        public int timeCount;
    }
    static class Variable
    {
        public static float NO_VALUE = Float.NaN;
        public int gridIndex;
        public String name, typeName;

        public int offset; // added to the raw value
        public float scale; // multiplied with raw value plus offset
        public int rawNoData;

        public String elementType;

        // copies of offset, scale and no-data value
        public int cachedOffset;
        public float cachedScale;
        public int cachedRawNoData;

        /**
         * The raw value is compared with the no-data marker before scaling. For raw 120, offset
         * -100 and scale 0.01 the result is (120 - 100) * 0.01 = 0.2; a raw value equal to
         * rawNoData gives NO_VALUE (NaN). Cell is a compact cell position, and timeIndex must have
         * a frame.
         */
        public float valueAt(int timeIndex, int cell)
        {
            int raw = frames[timeIndex].rawAt(cell);
            if (raw == rawNoData) return NO_VALUE;
            return (raw + offset) * scale;
        }

        public Frame[] frames;
    }

    /**
     * One time step of one variable on its grid's compact cells.
     */
    static abstract class Frame
    {
        public long timeMillis;
        abstract int rawAt(int cell);

    }

    static class ByteFrame extends Frame
    {
        /**
         * Bytes are signed, so rawAt returns values in -128..127.
         */
        public byte[] values;
        public ByteFrame(int size)
        {
            values = new byte[size];
        }

        @Override
        public int rawAt(int cell) { return values[cell]; }
    }
    static class ShortFrame extends Frame
    {
        public short[] values;
        public ShortFrame(int size)
        {
            values = new short[size];
        }

        @Override
        public int rawAt(int cell) { return values[cell]; }
    }

    // topology for grid
    public static class Grid
    {
        public static float FILL_LOW=-1f;
        public static float FILL_HIGH=-2f;

        // topology
        public int cols, rows, cellCount;
        /**
         * pointIds holds, per compact cell, its full-grid id row*cols+col.
         */
        public int[] pointIds;
        public int[] cellIndex;

        // coordinates
        public double[] lat, lon;

        // data
        public float[] values;

        // for being able to index.
        IndexGridCells spatialIndex;

        /**
         * Builds the same id-to-cell lookup as the loader, wraps it with coordinates in an
         * IndexGridCells and stores it with Java serialization. When the write fails, the trace is
         * printed and the in-memory index is still returned.
         */
        private IndexGridCells createIndex( File indexFile)
        {

            int[] reverseIndex = new int[cols*rows];
            Arrays.fill(reverseIndex,-1);
            for (int i=0;i<pointIds.length;i++) reverseIndex[pointIds[i]] = i;

            IndexGridCells index = new IndexGridCells(lat,lon,pointIds,reverseIndex,cols);


            FileOutputStream fos;
            try {
                fos = new FileOutputStream(indexFile);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(index);
                oos.close();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return index;
        }

         private IndexGridCells loadIndex()
        {
           // The file path is fixed, so every grid uses the same stored index file.
           File indexFile = new File(GeoUtils.getStorageRoot()+"/seltefen/weather/kustfijn_index.res");
            if (indexFile.exists())
            {
                FileInputStream fis;
                try
                {
                    fis = new FileInputStream(indexFile);
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    // An existing file is deserialized as is; a read or class failure falls
                    // through to rebuilding and overwriting it.
                    IndexGridCells esr = (IndexGridCells)ois.readObject();
                    ois.close();
                    fis.close();
                    return esr;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                }
            }

            // no stored index available: build and store a new one
            return createIndex(indexFile);

         }

        /**
         * Returns the four nodes of the cell whose lower-left node is compact cell c, at
         * (col,row), (col+1,row), (col+1,row+1) and (col,row+1). With cols 10 and pid 23 this
         * gives col 3, row 2 and corner ids 23, 24, 34, 33. The code expects all four nodes to
         * exist. Their compact indices go to optional_output only if it holds at least 4 entries.
         */
        private  Coord2D[] cellCorners(int[] optional_output,int c)
        {

            if (optional_output != null && optional_output.length < 4) optional_output = null;

            Coord2D[] corners = new Coord2D[4];
            int pid = pointIds[c];
            int col = pid % cols;
            int row = pid / cols;

            // offsets of the 4 corners of the cell
            int[][] testdelta =  {{0,0},{1,0},{1,1},{0,1}};

            for (int i=0;i<4;i++)
            {
                int deltaCol = col + testdelta[i][0];
                int deltaRow = row + testdelta[i][1];
                int reverseIndex = cellIndex[deltaCol+deltaRow*cols];
                if (optional_output != null)
                    optional_output[i] = reverseIndex;
                corners[i] = new Coord2D(lat[reverseIndex],lon[reverseIndex]);
            }
            return corners;

        }

        /**
         * The parameter cellIndex is a compact cell position and shadows the field of the same
         * name.
         */
        public boolean containsPoint(int cellIndex,double testlon,double testlat)
        {
            Coord2D[] corners = cellCorners(null,cellIndex);
            Coord2D p = new Coord2D(testlon,testlat);        // test point


            // the point is inside when it lies on the same side of all 4 edges
            boolean b1 = (cross(p,corners[0],corners[1])<0.f);
            boolean b2 = (cross(p,corners[1],corners[2])<0.f);
            boolean b3 = (cross(p,corners[2],corners[3])<0.f);
            boolean b4 = (cross(p,corners[3],corners[0])<0.f);


            // Requiring equal signs, not a fixed sign, accepts either winding order of the
            // corners; a cross value of exactly 0 counts as not negative.
            boolean allTheSameSide = b1 == b3 && b1 == b4 && b1 == b2;


            return allTheSameSide;


        }



        // find rectangle from optional input range
        // get all points that are inside this rectangle directly with for loops
        public ArrayList<Integer> selectCells(BufferedOverlay view,int decimation, int index0,  int index1, int[] cellOffsetOut, int[] quadCountOut)
        {
            // The Rect tracks column and row extents, not pixels: left and right hold the min and
            // max column, bottom and top the min and max row, starting inverted so the first kept
            // node sets them.
            Rect pixelBounds = new Rect(Integer.MAX_VALUE,0,0,Integer.MAX_VALUE);

            ArrayList<Integer> result = new ArrayList<>();

            // Walks the compact range index0..index1 inclusive and returns full-grid point ids.
            // decimation must be positive or the modulo throws.
            for (int i = index0; i <= index1; i++)
            {
                int pid = pointIds[i];

                int col = pid % cols;
                int row = pid / cols;

                if (col % decimation == 0 && row % decimation == 0)
                {

                    double lati = lat[i];
                    // The node's lat value is tested against bounds.west and bounds.east; when
                    // west > east a node is dropped only if it lies below west and above east, and
                    // when they are equal nothing is dropped.
                    boolean outside =
                        (view.bounds.west > view.bounds.east) && (lati < view.bounds.west) && (lati > view.bounds.east);
                    outside = outside || ((view.bounds.west < view.bounds.east) && (lati < view.bounds.west));
                    outside = outside || ((view.bounds.west < view.bounds.east) && (lati > view.bounds.east));

                    if (outside) continue;  // skip this point


                    if (col < pixelBounds.left) pixelBounds.left = col;
                    if (col > pixelBounds.right) pixelBounds.right = col;
                    if (row < pixelBounds.bottom) pixelBounds.bottom = row;
                    if (row > pixelBounds.top) pixelBounds.top = row;

                    result.add(pid);
                }
            }
            // Returned when no node is kept. The output arrays are then left untouched.
            if (result.isEmpty()) return new ArrayList<Integer>();

            // The output arrays must hold at least 2 entries each.
            cellOffsetOut[0] = pixelBounds.left;
            cellOffsetOut[1] = pixelBounds.bottom;

            // Counts of kept columns and rows; with decimation 2, columns 4..10 and rows 2..6 this
            // gives (10-4+2)/2 = 4 and (6-2+2)/2 = 3.
            int numLow = (pixelBounds.right - pixelBounds.left + decimation)/decimation;
            int numHigh = (pixelBounds.top - pixelBounds.bottom + decimation)/decimation;

            // local  grid bounds
            int numQuads = numLow * numHigh;


            if (numQuads < 0) return new ArrayList<Integer>();

            float[] localGrid = new float[numQuads];
            Arrays.fill(localGrid,-8.388609E06F);


            quadCountOut[0] = numLow;
            quadCountOut[1] = numHigh;

            return result;
         }

        public double averageEdgeLength(BufferedOverlay view, int index0, int index1)
        {
            // num is the size of the inclusive index range; passes then visit more and more nodes,
            // and a node can be sampled again on a later pass.
            int num = (index1 - index0) + 1;

            // start at the largest power of 2 below num, then halve the sampling distance on each pass.
            int orderNum = 1;
            while ((orderNum * 2) < num) orderNum *= 2;

            int count = 0;
            float edgeSize = 0f;
            boolean found = false;
            while (orderNum >= 1 && !found)
            {
                int step = orderNum;
                orderNum /= 2;
                for (int i=Math.max(orderNum-1,0);i<num && !found;i+=step)
                {
                    int j = i+index0;

                    double lati = lat[j];
                    boolean outside =
                        (view.bounds.west > view.bounds.east) && (lati < view.bounds.west) && (lati > view.bounds.east);
                    outside = outside || ((view.bounds.west < view.bounds.east) && (lati < view.bounds.west));
                    outside = outside || ((view.bounds.west < view.bounds.east) && (lati > view.bounds.east));

                    if (outside) continue;  // skip this point


                    int nextPt = pointIds[j]+1;
                    // The right neighbour id wraps to the next row when this node is in the last
                    // column, so that pair is skipped.
                    if ((nextPt) % cols == 0) continue;

                    int nextCell = cellIndex[nextPt];
                    if (nextCell == -1) continue;
                    if (i < 0) continue;


                    // screen distance between the point and its right neighbour
                    Point pt1 = view.projectToPixel(new GeoPoint(lon[j],lat[j]));
                    Point pt2 = view.projectToPixel(new GeoPoint(lon[nextCell],lat[nextCell]));
                    float hDist = (float)Math.sqrt(Math.pow(pt1.x - pt2.x, 2) + Math.pow(pt1.y - pt2.y, 2));
                    edgeSize += hDist;
                    count++;
                    if (count == 30) found = true;
                }
             }

            // The sum is divided by count-1: 30 edges summing 600 pixels give 600/29 ≈ 20.7. Fewer
            // than two edges give NaN.
            if (count >= 2) edgeSize /= (count-1);
            else edgeSize = Float.NaN;

            return edgeSize;

        }

        // find an interval within a sorted range
        public boolean findSortedRange(int[] minMax,double lowerBound, double upperBound)
        {
            int n = cellCount;
            int index0 = 0;
            int index1 = n;
            int i1;

            while ((i1 = (index1-index0)) > 1)
            {

                i1 = i1 / 2;

                /* set nxtIndex to nxt power of 2 split */
                int nxtIndex = i1 + index0;


                if (lon[nxtIndex] > lowerBound)
                {
                    index1 = nxtIndex;
                    if (nxtIndex == 0) break;
                }
                else
                    index0 = nxtIndex;
            }
            if (index1 == n) return false;
            minMax[0] = index1;

            // now search the upper bound above the found lower index
            index0 = index1;
            index1 = n;
            while ((i1 = (index1-index0)) > 1)
            {

                i1 = i1 / 2;

                /* set nxtIndex to nxt power of 2 split */
                int nxtIndex = i1 + index0;


                if (lon[nxtIndex] >= upperBound)
                {
                    index1 = nxtIndex;
                    if (nxtIndex == 0) break;
                }
                else
                    index0 = nxtIndex;
            }
            if (index1 == 0) return false;

            minMax[1] = index0;
            return true;
        }

        /**
         * The spatial index is loaded or built on first use and kept in spatialIndex. The first
         * candidate cell that contains the point is used; cellsOut gets its four corner indices,
         * and cellWeightsOut gets the matching weights, which add up to 1.
         */
        boolean sampleUv(int[] cellsOut, double[] cellWeightsOut, double lonValue, double latValue )
        {
            if (spatialIndex == null)
            {
                spatialIndex = loadIndex();
            }

            // find what cells are near.
            ArrayList<Integer> cellIndices = spatialIndex.findCells(lonValue,latValue);

            int inCell = -1;
            for (int ci : cellIndices)
            {
                if (containsPoint(ci,lonValue,latValue))
                {
                    inCell = ci;
                    break;
                }
            }
            if (inCell == -1) return false;

            // Corner indices are written into cellsOut before the weight array length is checked.
            Coord2D[] corners = cellCorners(cellsOut,inCell);

            Coord2D p = new Coord2D(lonValue,latValue);
            double[] st = Geometry.bilinearUv(p,corners[0],corners[1],corners[2], corners[3]);

            if (st == null) return false;

            double s = st[0];
            double t = st[1];

            if (cellWeightsOut.length < 4) return false;

            // The weights follow the corner order (0,0), (1,0), (1,1), (0,1); for s 0.25 and t 0.5
            // they are 0.375, 0.125, 0.125 and 0.375.
            cellWeightsOut[0] = (1.0 - s) * (1.0 - t);
            cellWeightsOut[1] = (s) * (1.0 - t);
            cellWeightsOut[2] = (s) * (t);
            cellWeightsOut[3] = (1.0 - s) * (t);

            return true;
        }

        // side of point p relative to the line from a to b
        double cross(Coord2D p, Coord2D a, Coord2D b)
        {
            // Equals the 2D cross product of (p - b) and (a - b); zero when p lies on the line.
            // For a (0,0), b (1,0) and p (0.5,1) it gives 1.
            return (p.x - b.x) * (a.y - b.y) - (a.x - b.x) * (p.y - b.y);
        }

        Grid() {}

    }

    static class Coord2D
    {
        public double x, y;

        Coord2D(double _x, double _y)
        {
            x=_x;
            y=_y;
        }

    }


    static class Geometry
    {
        /**
         * Compute the 2D cross product (scalar) of two vectors.
         */
        static double cross(Coord2D a, Coord2D b)
        {
            return a.x * b.y - a.y * b.x;
        }

        static Coord2D subtract(Coord2D a, Coord2D b)
        {
            return new Coord2D(a.x - b.x, a.y - b.y);
        }

        static Coord2D add(Coord2D a, Coord2D b)
        {
            return new Coord2D(a.x + b.x, a.y + b.y);
        }



        /**
         * Computes the (s, t) bilinear coordinates of point p with respect to the quad a, b, c, d.
         * Returns null if no unique solution inside the quad exists.
         *
         * @param p The point to evaluate
         * @return double[] {s, t} in [0,1] range, or null
         */
        public static double[] bilinearUv(Coord2D p, Coord2D a, Coord2D b, Coord2D c, Coord2D d)
        {


            // Solve for st = (u, v)
            // p = a + u*(b - a) + v*(d - a) + u*v*(a - b + c - d)

            Coord2D e1 = subtract(b,a);
            Coord2D e3 = subtract(d,a);
            Coord2D e4 = subtract(add(subtract(a,b),c),d);

            Coord2D q = subtract(p,a);


            double u;
            double v;

            // Crossing q - v*e3 = u*(e1 + v*e4) with (e1 + v*e4) removes u and leaves A*v² + B*v +
            // C = 0 with these coefficients.
            double A = cross(e4,e3);
            double B = cross(e1,e3)+cross(q,e4);
            double C = cross(q,e1);

            double discriminant = B*B - 4 * C * A;

            if (discriminant < 0) {
                // No valid real solution
                return null;
            }

            double sqrtDisc = Math.sqrt(discriminant);
            double div = 2*A;
            // When A is 0 the equation is linear and only v1 exists; v2 is NaN, so the second case
            // fails its checks. If B is 0 too, v1 is not finite and is rejected.
            double v1 = (A == 0) ? -C / B : (-B - sqrtDisc) / div;
            double v2= (A == 0) ? Double.NaN : (-B + sqrtDisc) / div;
            // u comes from the x component of q - v*e3 = u*(e1 + v*e4); a zero denominator gives a
            // non-finite u, which fails the range check.
            double u1 = (q.x - (v1 * e3.x)) / (e1.x + (v1 * e4.x));
            double u2 = (q.x - (v2 * e3.x)) / (e1.x + (v2 * e4.x));


            // only a single solution inside the unit square is accepted

            boolean checkcase1 = (v1>0) && (v1<1);
            // The bounds are strict, so points exactly on an edge are rejected. For the unit
            // square and p (0.25,0.5), A is 0, B is 1 and C is -0.5, giving v 0.5 and u 0.25.
            checkcase1 = checkcase1 & ((u1>0) && (u1<1));
            boolean checkcase2 = (v2>0) && (v2<1);
            checkcase2 = checkcase2 & ((u2>0) && (u2<1));

            if (checkcase1 && !checkcase2)
            {
                u = u1;
                v = v1;
            }
            else if (checkcase2 && !checkcase1) {
                u = u2;
                v = v2;
            }
            else return null;


            return new double[]{u, v};
        }

    }


    @Override
    public long nextUpdateTime(long currentTimeInMillis) {
        // Adds 12 hours, 43,200,000 ms; the product fits in int.
        return (currentTimeInMillis + 12 * 3600 * 1000); }

    @Override
    public void load()
    {
        // The -1 and NaN markers are saved unchanged when the file is missing or cannot be read.
        int[] timeRange = {-1,-1};
        double[] bounds = {Float.NaN,Float.NaN,Float.NaN,Float.NaN};
        loadBounds(timeRange,bounds);

        saveRange(timeRange[0], timeRange[1]);
        saveBounds(bounds);
    }

    /**
     * Fills timeRange in minutes and bounds as [min lat, max lon, max lat, min lon], both from the
     * first variable and its grid only. It also replaces `data` as a side effect.
     */
    void loadBounds(int[] timeRange, double[] bounds )
    {
        String src_folder = "/seltefen/weather/";
        String file_name = "kustfijn.sbf";
        File testFile = new File(GeoUtils.getStorageRoot() + src_folder + file_name);
        if(!testFile.exists()) return;  // no kustfijn.sbf

        WeatherData wd = loadWeatherFile(src_folder,file_name);
        data = wd;
        if (wd == null) return;
        // get time min/max
        if (wd.variables.length > 0)
        {
            Variable v = wd.variables[0];
            if (v.frames.length >= 1)
            {
                Frame f = v.frames[0];
                // Time stamps are divided by 60000, so 7,200,000 becomes 120.
                timeRange[0] = (int)(f.timeMillis / 60000L);

                f = v.frames[v.frames.length-1];
                timeRange[1] = (int)(f.timeMillis / 60000L);
            }

            // loop over all grid nodes
            {
                Grid g = wd.grids[v.gridIndex];
                for (int c = 0; c < g.cellCount; c++)
                {
                    // extend the bounds with this node
                    if (!(g.lat[c] >= bounds[0])) bounds[0] = g.lat[c];
                    if (!(g.lon[c] <= bounds[1])) bounds[1] = g.lon[c];
                    if (!(g.lat[c] <= bounds[2])) bounds[2] = g.lat[c];
                    if (!(g.lon[c] >= bounds[3])) bounds[3] = g.lon[c];
                }
            }
        }
     }



    @Override
    public MeteoDataSource createFor(MapContext mv)
    {
        // The sources list is shared per map
        // context.
        GeoUtils.trace();
        // activity is reassigned even when an existing instance is returned below.
        activity = mv;
        // return an existing instance of this source if there is one
        for (MeteoDataSource mod: mv.dataSources)
        {
            // Returns the instance already registered in this map context, so each context keeps
            // at most one such source.
            if (mod instanceof KustFijnLayer) return mod;
        }
        sourceType = ForecastSources.Source.kustfijn;
        activity.dataSources.add(this);

        version = 4;

        File weatherFile = new File(GeoUtils.getStorageRoot() + "/seltefen/weather/kustfijn.sbf");
        if (!weatherFile.exists() )
        {

            // Without the file, nothing is loaded here; the download is started instead.
            onTimerTick(this); // will trigger the download for this source.

        }
        else
        {
            prepare();
        }
        return this;
    }
    @Override
    public void prepare()
    {
        GeoUtils.trace();

        if (MainActivity.instance != null)
            MainActivity.showShortToast(MainActivity.instance.getString(ResourceIds.loadingLabel) + " "
                    + MainActivity.instance.getString(ResourceIds.loadingDetail) + "...");

        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... arg0) {
                // Runs off the main thread and overwrites `data`, possibly with null when the read
                // fails.
                data = loadWeatherFile("/seltefen/weather/", "kustfijn.sbf");
                if(data != null)
                    data.grids[0].loadIndex();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // runs on main thread;
                Context context = MainActivity.instance;
                if (context != null)
                    MainActivity.showShortToast(context.getString(ResourceIds.loadedMessage));
                // Runs on the main thread after loading; applyTimeRange is called even when data
                // is null.
                KustFijnLayer.super.applyTimeRange();


                //trigger redraw the mapview
                activity.overlay.invalidate();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);


    }

    @Override
    public void onTimerTick(MeteoDataSource source) {
        // Without a map view no download is started.
        if (activity.overlay.mapView != null) {
            Downloader l = new Downloader();
            l.getWaterLevelsForView(source, activity.overlay.mapView);
        }
    }

    public void updateSourceFlags( Layer newLayer)
    {
        // combined rendering needs a velocity layer together with a surface layer
        boolean useForVelocity = false;
        boolean useForChartSurface = false;


        // The current layers are cloned so the layer about to be added can be checked without
        // changing the shared list.
        ArrayList<Layer> testList = (ArrayList<Layer>)activity.layers.clone();
        testList.add(newLayer);
        for (Layer l3 : testList)
        {
            String componentClassName = ForecastSources.getLayerClassName(l3.name);


            if (componentClassName.equals(VelocityArrowLayer.class.getName())) useForVelocity = true;
            else if (componentClassName.equals(RectangularWaterLevelLayer.class.getName())) useForChartSurface = true;
            else if (componentClassName.equals(CurvedGridIsoLayer.class.getName())) useForChartSurface = true;
        }
        // Only true when at least one VelocityArrowLayer and at least one
        // RectangularWaterLevelLayer or CurvedGridIsoLayer are present; other class names are
        // ignored.
        hasCombinedSources =useForVelocity && useForChartSurface;

    }


    public float waterDepthAt(int vertexIndex)
    {

        // data must already be loaded, since findVariable reads data.variables.
        Variable vWD = findVariable("waterDepth");
        if (vWD == null) return Float.NaN;

        // frameIndex+1 exists because selectTimeFrame picks i below the last frame and every
        // variable has the same frame count. For values 2.0 and 3.0 and fraction 0.25 the result
        // is 2.25; no-data gives NaN.
        if (frameIndex >= 0)
        {

            float valWD_A = vWD.valueAt(frameIndex, vertexIndex);
            float valWD_B = vWD.valueAt(frameIndex + 1, vertexIndex);

            return (float) (valWD_A * (1.0 - timeFraction) + valWD_B * timeFraction);
        }
        return Float.NaN;
    }
    public float sepAt(int vertexIndex)
    {

        // Same time interpolation as waterDepthAt, using the variable named SEP.
        Variable vWD = findVariable("SEP");
        if (vWD == null) return Float.NaN;

        if (frameIndex >= 0)
        {
            float valWD_A = vWD.valueAt(frameIndex, vertexIndex);
            float valWD_B = vWD.valueAt(frameIndex + 1, vertexIndex);


            return (float) (valWD_A * (1.0 - timeFraction) + valWD_B * timeFraction);
        }
        return Float.NaN;
    }

    /**
     * Returns the first variable whose name matches exactly, or null when none does.
     */
    Variable findVariable(String nameCode)
    {
        for (Variable v : data.variables)
        {
            if (v.name.equals(nameCode)) return v;
        }
        return null;
    }

    public double[] interpolateVelocity(double lonDeg, double latDeg )
    {
        int[] cellList = new int[4];
        double[] cellWeightList = new double[4];


        if (data == null) return null;
        Variable u = findVariable("VELU");
        if (u == null) return null;

        // The corner indices and weights come from the grid of the VELU variable; VELV is read at
        // the same corner indices.
        boolean success = data.grids[u.gridIndex].sampleUv(cellList, cellWeightList,lonDeg, latDeg);

        if (!success) return null;


        // weight the time interpolated velocities of the 4 corner cells
        double[] speed = {0,0};

        // Weighted sum over the four corners. With u values 1, 2, 3 and 4 and weights 0.375,
        // 0.125, 0.125 and 0.375 the result is 2.5. One corner without a U value makes the whole
        // result null.
        for (int i=0;i<4;i++)
        {
            double[] timeInterpolatedSpeed = velocityAt(cellList[i]);
            if (timeInterpolatedSpeed== null) return null;
            speed[0] += timeInterpolatedSpeed[0]*cellWeightList[i];
            speed[1] += timeInterpolatedSpeed[1]*cellWeightList[i];
        }
        return speed;
    }
    public double[] velocityAt(int vertexIndex)
    {
        Variable vU = findVariable("VELU");
        Variable vV = findVariable("VELV");
        if (vU == null || vV == null) return null;

        if (frameIndex >= 0)
        {
            float valU_A = vU.valueAt(frameIndex, vertexIndex);
            float valU_B = vU.valueAt(frameIndex + 1, vertexIndex);
            // Only U is checked for no-data; a no-data V still yields a result with NaN as its
            // second component.
            if (Float.isNaN(valU_A) || Float.isNaN(valU_B)) return null;
            float valV_A = vV.valueAt(frameIndex, vertexIndex);
            float valV_B = vV.valueAt(frameIndex + 1, vertexIndex);


            return new double[]{valU_A*(1.0-timeFraction)+valU_B*timeFraction,valV_A*(1.0-timeFraction)+valV_B*timeFraction};
        }
        return null;
    }

    // selects the frame pair around the given time and the fraction between them
    public void selectTimeFrame(Variable variable, long timeMillis)
    {
        // Stays -1 when the time is before the first frame, at or after the last one, or when
        // there are fewer than two frames; timeFraction then keeps its old value.
        frameIndex = -1;
        for (int i = 0; i < variable.frames.length - 1; i++)
        {
            long startTime = variable.frames[i].timeMillis;
            if (timeMillis >= startTime)
            {
                long endTime = variable.frames[i + 1].timeMillis;
                if (timeMillis < endTime)
                {
                    frameIndex = i;
                    // Frames at 0, 3,600,000 and 7,200,000 ms with time 4,500,000 give index 1 and
                    // fraction 900,000 / 3,600,000 = 0.25. Equal adjacent stamps never reach this
                    // division, because the time cannot be both at least and below the same value.
                    timeFraction = (double) (timeMillis - startTime) / (endTime - startTime);
                    return;
                }
            }
        }
    }

}
