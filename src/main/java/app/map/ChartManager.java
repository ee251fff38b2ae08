/*
 * Keeps the process-wide list of loaded chart nodes and decides which of them are drawn. A load
 * starts in load: it scans the act codes' chart files, keeps nodes whose files are unchanged and
 * drops the rest. New or changed files go to a serial background task, which reads them and
 * restores each chart's visible and enabled state from the dkw2charts table. That task reports to
 * an optional Handler and then rebuilds the containment and intersection graph, the grouped
 * ChartStatus list, the covered screen region and the act mask. Lookups such as findCharts,
 * findChartAt and findVisible read that list, and saveCharts writes the states back.
 */
package app.map;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import app.actcode.ActCodeStore;
import app.actcode.ActCodeStore.ActCode;
import app.core.BoundingBox;
import app.core.ErrorCode;
import app.core.GeoUtils;
import app.core.LatLng;
import app.core.R;
import app.core.StorageFile;
import app.core.Vec2;
import app.core.Vector3;
import app.geo.GeoPoint;
import app.util.Accumulator;
import app.util.Cursor2;
import waterway.RegionMasks;

/**
 * Manager that handles loading, finding and ordering charts
 */
public class ChartManager {
    /**
     * One entry per distinct combination of chart id, type and region name, built by
     * rebuildStates; later charts of the same group take their depth and lock flag from it.
     */
    public class ChartStatus {
        public long chartId;        // Chart identification code
        public int type;            // Chart type, used as a bit index in type masks
        public String title;        // Chart title
        public String name;         // Chart name
        public int count;           // Number of loaded charts with the same id, type and name
        public int position;        // Depth assigned to the matching charts
        public int visibleCount;    // Number of visible charts among them
        public boolean covered;     // Lock flag assigned to the matching charts
        public boolean moduleInView;// Enabled state of the first matching chart
    }

    private static ChartManager instance = null;         // Singleton instance

    /**
     * Create the singleton instance of the manager
     */
    private ChartManager() {
        // The act mask is built once here and again by every load task after it has read its
        // charts.
        updateFlags();                                          // Get charts flags from the act codes

        Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Get singleton instance of the manager
     * @return existing instance or created new
     */
    public synchronized static ChartManager getInstance(){
        // Created lazily under the class lock, so concurrent callers share one manager; load uses
        // the same check.
        if (instance == null) instance = new ChartManager();
        return instance;
    }

    /**
     * Get singleton instance and start loading charts
     * @param dbHelper checked link to the database
     * @param handler optional link to the response handler
     * @param categoryId category of the act codes to load, -1 together with typeId 999 for all
     * @param typeId type of the act codes to load, 999 together with categoryId -1 for all
     * @param index chart id whose charts are always shown after loading, 0 for none
     * @param value type mask for that chart id
     * @param ignoreUploaded true to store the chart states before loading and
     *                       to reload the collections afterwards
     * @return instance
     */
    public synchronized static ChartManager load(
            ChartDbHelper dbHelper, Handler handler,
            int categoryId, int typeId, int index, int value,
            boolean ignoreUploaded
    ) {
        if (instance == null) instance = new ChartManager();
        // Creating and starting happen under the same class lock; a call made while a load is
        // still running returns the instance without starting another load.
        instance.startLoad(
            dbHelper, handler, categoryId, typeId, index, value,
            ignoreUploaded
        );
        return instance;
    }

    /**
     * Ordered list of loaded charts; its order decides which chart resolveOverlaps treats as the
     * later one of a pair and which chart getCurrent and findVisible return first. The load task
     * adds and replaces entries on a worker thread, while rebuildStates and several lookups
     * synchronize on the list.
     */
    private ArrayList<ChartNode> charts = new ArrayList<>();    // Internal chart list

    /**
     * Fills result with the charts that cover the given tile and flags those to be drawn. With a
     * selected chart only that chart is tested. Otherwise every renderable chart whose projection
     * overlaps the tile is collected with the weight from overlapsTile, then sorted by
     * ChartComparator using micro as the reference extent.
     */
    public void findCharts(
            Vector3 target, double process, double micro,
            GeodeticCalibration projectedCalibration,
            GeodeticCalibration geodeticalCalibration,
            ArrayList<ChartNode> result
    ) {
        // The caller's list is reused, so it is emptied first; when nothing overlaps it stays
        // empty.
        result.clear();
        // One accumulator serves all overlap tests; its value is read right after each successful
        // test.
        Accumulator weight = new Accumulator();

        if (selected != null) {
            if (selected.getOwner().overlapsTile(
                target, process, projectedCalibration, geodeticalCalibration, weight
            )) {
                selected.setWeight(weight.getValue());
                selected.setFlagged(true);
                result.add(selected);
            }
            // A selected chart that does not overlap leaves the result empty, and no other chart
            // is considered.
            return;
        }

        // Get list of all possible candidates
        for (int i = 0; i < charts.size(); i++) {
            ChartNode chart = charts.get(i);
            if (chart.isRenderable() && chart.getOwner().overlapsTile(
                    target, process, projectedCalibration, geodeticalCalibration, weight
            )) {
                chart.setWeight(weight.getValue());
                result.add(chart);
            }
        }

        // Find the most appropriate chart
        Collections.sort(result, new ChartComparator(micro));

        // Each chart is flagged and then clears the flags of its children, the charts found inside
        // it by resolveOverlaps. A child that comes later in the sorted list is flagged again on
        // its own turn. It therefore ends cleared only when a chart containing it sorts after it,
        // or when it is not in the result at all.
        for (int i = 0; i < result.size(); i++) {
            ChartNode chart = result.get(i);
            chart.setFlagged(true);
            for (int j = chart.getChildCount() - 1; j >= 0; j--) {
                ChartNode fellow = chart.getChild(j);
                fellow.setFlagged(false);
            }
        }
    }

    @TargetApi(11)
    private void startLoad(
            ChartDbHelper dbHelper, Handler handler,
            int categoryId, int typeId, int index, int value,
            boolean ignoreUploaded
    ) {
        // Only one load runs at a time; the flag is cleared in onPostExecute, or at the end of
        // this method when nothing has to be loaded.
        if (loading) return;

        loading = true;
        status = 1;

        ChartSettings settings = ChartSettings.getInstance();
        // This local charts names the chart directory; the field is reached as this.charts
        // throughout this method.
        StorageFile charts = settings.getCurrentDir();
        // Without a chart directory every known chart is dropped, so the task starts from an empty
        // list.
        if (!charts.exists2() && this.charts.size() > 0) {
            this.charts.clear();
        }
        synchronized(this.charts) {
            // All charts start unmarked; only those whose files are found unchanged are marked
            // again, and the rest are removed further down.
            for (ChartNode chart : this.charts) chart.setMarked(false);
        }

        // Get collection of the required acts
        ArrayList<ActCode> list = new ArrayList<>();
        // Category -1 with type 999 selects every act in the catalog; any other pair is used as a
        // single pattern.
        if (categoryId == -1 && typeId == 999) {
            int count = catalog.getActCodeCount();
            for (int i = 0; i < count; i++) {
                ActCode act = new ActCode();
                catalog.loadActCode(i, act);
                list.add(act);
            }
        } else {
            ActCode pattern = new ActCode();
            pattern.typeId     = typeId;
            pattern.categoryId = categoryId;
            list.add(pattern);
        }

        // Don't load act codes that are not uploaded yet
        for (int i = 0; i < list.size(); ) {
            ActCode pattern = list.get(i);
            if (!catalog.areFilesUploaded(
                    pattern.categoryId, pattern.typeId
            )) list.remove(i);
            else i++;
        }

        // Get names of all charts
        ArrayList<ChartEntry> chartsToLoad = new ArrayList<>();
        boolean needLoad = false; // Is refresh required
        // Receives the position found by findChartIndex; it is only meaningful right after a call
        // that returned true.
        Cursor2 index2 = new Cursor2();

        for (int i = 0; i < list.size(); i++) {
            ActCode pattern = list.get(i);

            int count = catalog.getFileCount(
                pattern.categoryId, pattern.typeId
            );

            for (int j = 0; j < count; j++) {
                String name = catalog.getFileName(
                    pattern.categoryId, pattern.typeId, j
                );
                // A name without a dot gives lastIndexOf -1 and so the whole name; "a.DKW2" yields
                // "DKW2", which matches regardless of case.
                String ext = name.substring(name.lastIndexOf(".") + 1);
                if (ext.equalsIgnoreCase("dkw2")) {
                    StorageFile file = new StorageFile(charts, name);
                    if (file.exists2()) {
                        if (findChartIndex(file, index2)) {
                            ChartNode node = this.charts.get(index2.getValue());
                            // A chart counts as changed when the file's modification time or
                            // length differs from the values recorded in its view, for example the
                            // same size with a newer time.
                            if (file.lastModified() != node.getOwner().getView().
                                    getSourceStart() || file.length2() != node.
                                    getOwner().getView().getSourceLength()
                            ) {
                                needLoad = true;
                                // Changed files stay unmarked, so the removal loop below also
                                // drops their old nodes; isNew is true for them and false for
                                // files not seen before.
                                chartsToLoad.add(new ChartEntry(
                                    file, true, false
                                ));
                            } else node.setMarked(true);
                        } else {
                            needLoad = true;
                            chartsToLoad.add(new ChartEntry(
                                file, false, false
                            ));
                        }
                    }
                }
            }
        }

        // User charts are included when all acts are loaded
        if (categoryId == -1 && typeId == 999) {
            // Charts in the User folder of the current directory are scanned only for a full load,
            // and their entries are flagged as collections.
            StorageFile userDir = new StorageFile(
                settings.getCurrentDir(), "User"
            );
            if (userDir.exists2()) {
                StorageFile[] userCharts = userDir.listFiles2();
                // listFiles2 may return null, which is treated as an empty folder.
                if (userCharts != null) {
                    for (StorageFile file : userCharts) {
                        String name = file.getName();
                        String ext = name.substring(name.lastIndexOf(".") + 1);
                        if (ext.equalsIgnoreCase("dkw2")) {
                            if (findChartIndex(file, index2)) {
                                ChartNode node = this.charts.get(index2.getValue());
                                if (file.lastModified() != node.getOwner().getView().
                                        getSourceStart() || file.length2() != node.
                                        getOwner().getView().getSourceLength()
                                ) {
                                    needLoad = true;
                                    chartsToLoad.add(new ChartEntry(
                                        file, true, true
                                    ));
                                } else node.setMarked(true);
                            } else {
                                needLoad = true;
                                chartsToLoad.add(new ChartEntry(file,
                                    false,true
                                ));
                            }
                        }
                    }
                }
            }
        }

        // Delete unmarked charts from the list
        for (int i = 0; i < this.charts.size(); ) {
            ChartNode chart = this.charts.get(i);
            if (!chart.isMarked()) {
                needLoad = true;
                this.charts.remove(i);
            } else i++;
        }

        if (needLoad) {
            // categoryId and typeId fill the task's startIndex and progressCount, which it later
            // passes to loadCollections.
            loadTask = new LoadTask(
                    dbHelper, handler, chartsToLoad, categoryId, typeId,
                    ignoreUploaded
            );
            // The chart id and type mask that are forced visible after loading and echoed in the
            // completion message.
            if (index != 0) loadTask.setProgress(index, value);

            // The serial executor keeps this task ordered with save tasks.
            loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else loading = false;
    }

    /**
     * Worker task that reads the pending chart files, merges them into the chart list, restores
     * saved states and rebuilds all derived data. With a handler it sets status 2 and sends
     * message 71 after reading, then sets status 3 and sends 71 again after restoring.
     * onPostExecute always sets status back to 1.
     */
    private class LoadTask extends AsyncTask<Void, Void, Boolean> {
        private ChartDbHelper       dbHelper;               // Link to database helper
        private ArrayList<ChartEntry> entries;              // List of pending entries
        private Handler             handler;                // Callback instance
        /**
         * Set when any entry fails to open; refreshLoaded and the completion message read it.
         */
        private boolean             running;                // Did any chart fail to load
        private boolean             loadAll;                // Store states and reload collections
        /**
         * startIndex and progressCount hold the category and type given to startLoad; progressX
         * and progressY hold the chart id and type mask set by setProgress.
         */
        private int                 startIndex, progressCount, progressX, progressY;

        public LoadTask(
                ChartDbHelper dbHelper, Handler handler, ArrayList<ChartEntry> charts,
                int index, int value, boolean ignoreUploaded
        ) {
            super();
            this.dbHelper      = dbHelper;
            this.running       = false;
            this.handler       = handler;
            this.startIndex     = index;
            this.progressCount  = value;
            this.progressX      = 0;
            this.progressY      = 0;
            this.entries       = charts;
            this.loadAll       = ignoreUploaded;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // When requested, the current visible and enabled flags of every loaded chart are
            // written before loading, so the restore step below reads them back for charts that
            // stay in the list.
            if (loadAll) {
                // The whole table is cleared and rewritten, one row per chart keyed by its guid.
                db.delete("dkw2charts", null, null);
                for (int i = 0; i < charts.size(); i++) {
                    ChartNode chart = charts.get(i);

                    ContentValues values = new ContentValues();
                    values.put(
                            "chartguid", chart.getOwner().getView().
                                    getInfo().getId().toString()
                    );
                    values.put(
                            "inviewer", chart.isVisible() ? 1
                                    : 0
                    );
                    values.put(
                            "moduleinviewer", chart.isEnabled() ? 1
                                    : 0
                    );
                    db.insert("dkw2charts", null, values);
                }
            }

            // One ErrorCode instance is handed to every loader in this loop.
            ErrorCode error = new ErrorCode();
            // Load all pending charts
            Cursor2 chartIndex = new Cursor2();
            for (int i = 0; i < entries.size(); i++) {
                ChartEntry entry = entries.get(i);

                // Open the chart file
                DkwMapLoader chart = new DkwMapLoader(
                        entry.chart, null, 0, error
                );

                // Check for errors
                if (error.getCode() != 0) {
                    // The failure code is kept on the entry so refreshLoaded can act on it, and
                    // the chart is not added.
                    entry.error.setCode(error.getCode());
                    running = true;
                    continue;
                }

                // Collection entries whose chart id has bit 0x10000 set are skipped without
                // recording an error.
                if (entry.isCollection &&
                        0x10000 == (chart.getInfo().getChartId() & 0x10000L)
                ) continue;

                MapProjection map = new MapProjection(chart);

                ChartNode node = new ChartNode(map);
                node.setMarked(true);
                // Only entries with isNew set are looked up by file; a match is replaced in place,
                // keeping its list position, and everything else is appended.
                if (entry.isNew && findChartIndex(entry.chart, chartIndex)) {
                    charts.set(chartIndex.getValue(), node);
                } else {
                    charts.add(node);
                }
            }

            // Send message about switching loading state
            if (handler != null) {
                Message msg = Message.obtain();
                // Status is written on this worker thread before the message is sent, so a handler
                // reading getStatus sees 2.
                status = 2;
                msg.what = 71;
                handler.sendMessage(msg);
            }

            // Get from database which charts should be visible
            String[] columns = {"inviewer", "moduleinviewer"};
            for (int i = 0; i < charts.size(); i++) {
                ChartNode chart = charts.get(i);

                boolean result = false;
                String guid = chart.getOwner().getView().
                        getInfo().getId().toString();
                Cursor cursor = null;
                try {
                    cursor = db.query("dkw2charts", columns, "chartguid = '"
                            + guid + "'", null, null, null, null);
                    // A stored row is used only when exactly one exists; no row or several rows
                    // fall through to the default.
                    if (cursor.getCount() == 1) {
                        result = true;
                        // The chart chosen by setProgress is forced visible and enabled when its
                        // chart id equals progressX and its single type bit equals progressY
                        // exactly. For example, type 3 needs progressY 8, and a mask with more
                        // than one bit set never matches here.
                        if (progressX == chart.getOwner().getView().getInfo().getChartId() &&
                                progressY == 1<<chart.getOwner().getView().getInfo().getType()) {
                            chart.setVisible(true);
                            chart.setEnabled(true);
                        } else {
                            cursor.moveToFirst();
                            chart.setVisible(cursor.getInt(0) == 1);
                            chart.setEnabled(cursor.getInt(1) == 1);
                        }
                    }
                } catch (Exception ex) {
                    // A chart without a readable stored state falls back to the default below
                } finally {
                    if (cursor != null) cursor.close();
                }
                // Charts without a usable stored state, including every chart new to the table,
                // are shown and enabled.
                if (result == false) {
                    chart.setVisible(true);
                    chart.setEnabled(true);
                }
            }
            // The helper is closed only after both the optional rewrite and the restore queries.
            dbHelper.close();

            // Send message about switching loading state
            if (handler != null) {
                Message msg = Message.obtain();
                status = 3;
                msg.what = 71;
                handler.sendMessage(msg);
            }

            // Prepare for rendering charts over each other
            resolveOverlaps();
            // Order matters: resolveOverlaps builds the graph from the restored visibility, and
            // rebuildStates groups charts and sets their depth and lock flag. updateRegion then
            // covers the renderable charts and updateFlags refreshes the act mask. With loadAll
            // set, loadCollections runs afterwards with the category and type given to startLoad.
            rebuildStates();
            updateRegion();
            updateFlags();

            // Update charts from all collections
            if (loadAll) loadCollections(startIndex, progressCount);
            return true;
        }

        /**
         * Runs on the main thread after doInBackground and clears the loading flag so a new load
         * may start. Message 70 carries obj "chartId_typeMask" (setProgress(5, 4) gives "5_4")
         * when progressX is nonzero, arg1 9999 for a full reload, and arg2 1 when some chart
         * failed.
         */
        @Override protected void onPostExecute(Boolean result) {
            loading = false;
            status = 1;

            // Send completion message
            if (handler != null) {
                Message msg = Message.obtain();
                msg.what = 70;
                if (progressX != 0) msg.obj = String.valueOf(progressX) +
                        "_" + String.valueOf(progressY);
                msg.arg1 = loadAll ? 9999 : 0;
                msg.arg2 = running ? 1 : 0;
                handler.sendMessage(msg);
            }
        }

        /**
         * Stores the chart id and type mask that the restore step forces visible and that the
         * completion message reports.
         */
        void setProgress(int index, int value) {
            progressX = index;
            progressY = value;
        }
    };


    /**
     * Last load task started; refreshLoaded reads its entries and failure flag.
     */
    private LoadTask loadTask = null;

    /**
     * Load the collection files of the given acts
     * Collections that are no longer present are removed from the settings
     */
    public void loadCollections(int categoryId, int typeId) {
        ChartSettings settings = ChartSettings.getInstance();
        StorageFile charts = settings.getCurrentDir();

        // Get list of already added collection names
        ArrayList<String> columns = new ArrayList<>();
        // Working copy of the registered collection names. Each name still found among the
        // requested acts' files is taken out, and whatever is left at the end is unregistered. A
        // call for one act therefore also unregisters collections that belong to other acts.
        settings.copyChartColumns(columns);

        // Get collection of the required acts
        ArrayList<ActCode> list = new ArrayList<ActCode>();
        // Same act selection as in startLoad, but without the upload check.
        if (categoryId == -1 && typeId == 999) {
            int count = catalog.getActCodeCount();
            for (int i = 0; i < count; i++) {
                ActCode act = new ActCode();
                catalog.loadActCode(i, act);
                list.add(act);
            }
        } else {
            ActCode pattern = new ActCode();
            pattern.typeId     = typeId;
            pattern.categoryId = categoryId;
            list.add(pattern);
        }

        // Get names of all collections
        for (int i = 0; i < list.size(); i++) {
            ActCode pattern = list.get(i);

            int count = catalog.getFileCount(
                    pattern.categoryId, pattern.typeId
            );
            for (int j = 0; j < count; j++) {
                String filename = catalog.getFileName(
                        pattern.categoryId, pattern.typeId, j
                );
                String ext = filename.substring(
                        filename.lastIndexOf(".") + 1
                );
                if (ext.equalsIgnoreCase("collection")) {
                    StorageFile file = new StorageFile(
                            charts, filename
                    );
                    if (file.exists2()) {
                        // Collections still present are kept
                        columns.remove(filename);

                        // Register the collection if it is not known yet
                        if (!settings.hasChartColumn(filename)) {
                            ErrorCode error = new ErrorCode();
                            // A collection is registered only after the cache loads it; on failure
                            // it stays unregistered and is tried again on the next call.
                            if (sourceCache.loadChart(
                                    file, pattern.categoryId, pattern.typeId,
                                    error
                            )) {
                                settings.addChartColumn(filename);
                                ArrayList<UUID> list2 = sourceCache.findGuids(
                                        pattern.categoryId,
                                        pattern.typeId
                                );
                                // The cache's guid list for the act decides which charts of that
                                // category and type are visible; a null list leaves visibility
                                // unchanged.
                                if (list2 != null) updateChartsVisibility(
                                        pattern.categoryId,
                                        pattern.typeId, list2
                                );
                            }
                        }
                    }
                }
            }
        }

        // Remove collections that are not found any more
        for (int i = 0; i < columns.size(); i++) {
            settings.removeChartColumn(columns.get(i));
        }
    }

    /**
     * Worker task that replaces the dkw2charts table with one row per loaded chart, holding its
     * guid and its visible and enabled flags, which LoadTask reads back on the next load.
     */
    private class SaveTask extends AsyncTask<Void, Void, Boolean> {
        ChartDbHelper dbHelper;

        public SaveTask(ChartDbHelper dbHelper) {
            this.dbHelper = dbHelper;
        }

        @Override protected Boolean doInBackground(Void... params) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("dkw2charts", null, null);
            for (int i = 0; i < charts.size(); i++) {
                // A closed database skips the row, and an IllegalStateException loses only that
                // chart's row, so the loop reaches the end and the helper is closed.
                try {
                    if (db.isOpen()) {ChartNode chart = charts.get(i);

                        ContentValues values = new ContentValues();
                        values.put(
                                "chartguid", chart.getOwner().getView().
                                        getInfo().getId().toString()
                        );
                        values.put(
                                "inviewer", chart.isVisible() ? 1
                                    : 0
                        );
                        values.put(
                                "moduleinviewer", chart.isEnabled() ? 1
                                        : 0
                        );
                        db.insert("dkw2charts", null, values);
                    }
                } catch(IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
            dbHelper.close();
            return true;
        }
    }

    @TargetApi(11)
    public void saveCharts(ChartDbHelper dbHelper) {
        SaveTask saveTask = new SaveTask(dbHelper);

        // The serial executor runs the save after any pending load.
        saveTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Linear search comparing each chart's source file with the given file; on a match the index
     * is written to cursor, otherwise cursor is left unchanged and false is returned.
     */
    public boolean findChartIndex(StorageFile chart, Cursor2 cursor) {
        for (int i = 0; i < charts.size(); i++) {
            if (charts.get(i).getOwner().getView().getSource().equals(chart)) {
                cursor.setValue(i);
                return true;
            } else continue;
        }
        return false;
    }

    /**
     * Orders charts so that the one whose extent is closest to the reference extent comes last.
     */
    private class ChartComparator implements Comparator<ChartNode> {
        private double scale;

        public ChartComparator(double micro) {
            scale = micro;
        }

        @Override
        public int compare(ChartNode chart1, ChartNode chart2) {
            MapProjection map1 = chart1.getOwner();
            MapProjection map2 = chart2.getOwner();

            // The same projection compares equal, which keeps the sort consistent when a chart
            // meets itself.
            if (map1 == map2) return 0;

            double extent1 = map1.getExtent();
            double extent2 = map2.getExtent();

            // Extents below the reference are mirrored as 0.5 divided by the ratio. With scale 4,
            // extent 8 gives 2, extent 2 gives 0.5 and then 1, and extent 16 gives 4; larger
            // ratios sort first, so the order is 16, 8, 2.
            double ratio1 = extent1 / scale;
            if (ratio1 < 1) ratio1 = 1 / ratio1 * 0.5;
            double ratio2 = extent2 / scale;
            if (ratio2 < 1) ratio2 = 1 / ratio2 * 0.5;

            // Ties on ratio put the larger extent first: extents 4 and 2 at scale 4 both give
            // ratio 1, and 4 comes first. Further ties fall back to the chart number and then to
            // descending hash codes.
            if(ratio1 < ratio2) return 1;
            if(ratio1 > ratio2) return -1;
            if(extent1 < extent2) return 1;
            if(extent1 > extent2) return -1;

            int comp = map1.getView().getInfo().getChartNumber().
                    compareTo(map2.getView().getInfo().getChartNumber());
            if(comp == 0) {
                if (map1.hashCode() > map2.hashCode()) comp = -1;
                else if (map1.hashCode() < map2.hashCode()) comp = 1;
                else return 0;
            }
            return comp;
        }
    }

    /**
     * Union of the screen bounds of the renderable charts
     */
    private Region region = new Region();
    /**
     * Hit test against the union built by updateRegion; it reflects the charts that were
     * renderable at the last update and is empty before any update.
     */
    public boolean isInView(GeoPoint point) {
        return region.contains(point.getX(), point.getY());
    }
    /**
     * Each renderable chart adds the axis-aligned rectangle around its four corners in GeoPoint
     * coordinates. For example, corners with x 10, 30, 25, 12 and y 5, 8, 40, 35 give the
     * rectangle 10..30 by 5..40.
     */
    public void updateRegion() {
        region.setEmpty();

        for (int i = 0; i < charts.size(); i++) if (charts.get(i).isRenderable()) {
            GeoPoint gp = GeoUtils.toGeoPoint(
                charts.get(i).getOwner().getCorner(0), null
            );
            // Starts as a zero-size rectangle at the first corner and grows to include the other
            // three.
            Rect rect = new Rect(gp.getX(), gp.getY(), gp.getX(), gp.getY());
            for (int j = 1; j < 4; j++) {
                gp = GeoUtils.toGeoPoint(
                        charts.get(i).getOwner().getCorner(j), null
                );
                if (gp.getX() < rect.left) rect.left = gp.getX();
                if (gp.getX() > rect.right) rect.right = gp.getX();
                if (gp.getY() < rect.top) rect.top = gp.getY();
                if (gp.getY() > rect.bottom) rect.bottom = gp.getY();
            }
            region.op(rect, Region.Op.UNION);
        }
    }

    /**
     * Maintain visibility state for all charts having the same category and type ids
     * @param categoryId category to update
     * @param typeId type to update
     * @param list list of guids for visible charts
     */
    private void updateChartsVisibility(int categoryId, int typeId, ArrayList<UUID> list) {
        for (int i = 0; i < charts.size(); i++) {
            ChartNode node = charts.get(i);
            ChartInfo info = node.getOwner().getView().getInfo();
            // A chart matches when its chart id equals categoryId and its type bit is set in the
            // typeId mask; type 2 is bit 4, which typeId 6 contains and typeId 3 does not.
            int maskType = 1 << info.getType();
            if (info.getChartId() != categoryId) continue;
            if ((maskType & typeId) != maskType) continue;
            // Visible exactly when its guid is in the list; matching charts absent from it are
            // hidden.
            node.setVisible(list.contains(info.getId()));
        }
    }

    /**
     * Rebuilds only the overlap graph in the background, then sends message 70 with arg1 0, clears
     * the loading flag and returns status to 1.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Boolean> {
        private Handler handler;

        public RefreshTask(Handler handler) {
            this.handler = handler;
        }

        @Override protected Boolean doInBackground(Void... params) {

            // Prepare for rendering charts over each other
            resolveOverlaps();
            return true;
        }

        @Override protected void onPostExecute(Boolean result) {
            loading = false;
            status = 1;

            // Send completion message
            if (handler != null) {
                Message msg = Message.obtain();
                msg.what = 70;
                msg.arg1 = 0;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Refresh list of together renderable charts
     * @param handler optional message sender
     */
    @TargetApi(11)
    public void refreshAsync(Handler handler) {
        // Marks loading before the task starts, so startLoad refuses to begin until the refresh
        // completes.
        loading = true;
        status = 3;

        RefreshTask refreshTask = new RefreshTask(handler);
        // Thread pool executor, so this refresh is not queued behind load or save tasks on the
        // serial executor.
        refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Delete the chart files that failed to load
     */
    public void refreshLoaded() {
        // Acts only when the last load had failures; every failed file is deleted from storage
        // except those with code 65536.
        if (loadTask != null && loadTask.running) {
            for (int i = 0; i < loadTask.entries.size(); i++) {
                if (loadTask.entries.get(i).error.getCode() != 0 && loadTask.entries.get(i).
                        error.getCode() != 65536
                ) loadTask.entries.get(i).chart.delete();
            }
        }
    }

    /**
     * Check whether the chart is fully inside another one
     * @param map1 inner chart
     * @param map2 outer chart
     * @return if one chart contains another
     */
    private boolean containsAll(MapProjection map1, MapProjection map2) {
        // Quick rejects: the inner chart cannot reach farther from its center than the outer one,
        // and the centers cannot be farther apart on the surface than the sum of both corner
        // distances.
        if (map1.getMaxCornerDistance() > map2.getMaxCornerDistance()) return false;
        if (GreatCircle.surfaceDistance(map1.getCenterVector(), map2.getCenterVector())
                > map1.getMaxCornerDistance() + map2.getMaxCornerDistance()) return false;

        Polygon poly1 = map1.getView().getPoints();
        Polygon poly2 = map2.getView().getPoints();

        GeodeticCalibration c1 = map1.getProjector();
        GeodeticCalibration c2 = map2.getProjector();

        // Every vertex of the inner outline, converted from map1's calibration into map2's, must
        // fall inside map2's outline; the edges between vertices are not tested.
        for (int i = poly1.size() - 1; i >= 0; i--) {
            if (!poly2.contains(c1.transformTo(c2, poly1.getVertex(i)))) return false;
        }

        return true;
    }

    /**
     * Check whether the chart intersects another
     * @param map1 first chart
     * @param map2 second chart
     * @return if charts intersects
     */
    private boolean intersects(MapProjection map1, MapProjection map2) {
        Polygon poly1 = map1.getView().getPoints();
        Polygon poly2 = map2.getView().getPoints();

        GeodeticCalibration c1 = map1.getProjector();
        GeodeticCalibration c2 = map2.getProjector();

        // True as soon as one vertex of map1's outline lies inside map2's outline; resolveOverlaps
        // calls it in both directions, because overlapping charts may have vertices inside each
        // other from one side only.
        for (int i = poly1.size() - 1; i >= 0; i--) {
            if (poly2.contains(c1.transformTo(c2, poly1.getVertex(i)))) return true;
        }

        return false;
    }

    /**
     * Mark all intersections inside the loaded charts
     */
    public void resolveOverlaps() {
        // Clear references to children charts
        for (int i = charts.size()-1; i >= 0; i--) {
            ChartNode chart = charts.get(i);
            // Children and references are rebuilt from scratch on every call.
            chart.clearChildren(); chart.clearReferences();
        }

        // Create graph of renderable charts
        for (int i = charts.size()-1; i >= 1; i--) {ChartNode chart = charts.get(i);
            // Each pair is visited once, the chart at index i against every earlier index j; index
            // 0 only appears as the partner.
            chart.setSelected(false);
            chart.setHighlighted(false);
            // Only renderable charts take part; non-renderable ones keep the cleared children and
            // references.
            if (chart.isRenderable()) {ChartNode next;
                for (int j = i-1; j >= 0; j--) if ((next = charts.get(j)).isRenderable()) {
                    if (!chart.isSelected() || !next.isSelected()) {
                        // A chart fully inside the other becomes the other's child; when neither
                        // contains the other, no child link is made.
                        if (containsAll(chart.getOwner(), next.getOwner())) next.addChild(chart);
                        else if (containsAll(next.getOwner(), chart.getOwner())) chart.addChild(next);
                    }
                    if ((!chart.isHighlighted() || !next.isHighlighted()) && (intersects(
                            chart.getOwner(), next.getOwner()) || intersects(
                            next.getOwner(), chart.getOwner()))) {
                        // Intersecting charts reference each other, so references are always
                        // symmetric.
                        chart.addReference(next);
                        next.addReference(chart);
                    }
                }
                // Set once every pair with this chart as the later index has been visited.
                chart.setSelected(true);
                chart.setHighlighted(true);
            }
        }
    }

    /**
     * Test whether all four corners of the box lie inside the chart
     * @param bound box to test
     * @param system calibration of the box
     * @param map chart projection
     * @return true when the box is fully inside the chart projection
     */
    public boolean isInBounds(BoundingBox bound, GeodeticCalibration system, MapProjection map) {
        // Converts each corner of the box from the box's calibration into the chart's and requires
        // all four inside the chart outline; a box that sticks out at any corner fails.
        Polygon poly = map.getView().getPoints(); GeodeticCalibration calibration = map.getProjector();
        if (!poly.contains(system.transformTo(calibration, bound.minCorner()))) return false;
        if (!poly.contains(system.transformTo(calibration, bound.maxCorner()))) return false;
        if (!poly.contains(system.transformTo(calibration, Vec2.of(bound.maxX, bound.minY)))) return false;
        if (!poly.contains(system.transformTo(calibration, Vec2.of(bound.minX, bound.maxY)))) return false;
        return true;
    }

    /**
     * Bitwise OR of the RegionMasks values for all supported act codes plus the mandatory one;
     * rebuilt by updateFlags.
     */
    private int flags;

    /**
     * Generate mask of supported acts
     */
    public void updateFlags() {
        flags = 0;

        // Retrieve all supported acts
        ActCode act = new ActCode();
        // A single ActCode is refilled on each pass, so only its current values are used.
        for (int i = 0; i < catalog.getActCodeCount(); i++) {
            catalog.loadActCode(i, act);
            flags |= RegionMasks.findEntryValue(act.categoryId, act.typeId);
        }

        // Include obligatory areas too
        if (GeoUtils.context != null) {
            // The mandatory act is read from resources and added only when a context has been set
            // in GeoUtils.
            int activity = GeoUtils.context.getResources().getInteger(R.integer.mandatory_actcode);
            int category = GeoUtils.context.getResources().getInteger(R.integer.mandatory_filetype);

            flags |= RegionMasks.findEntryValue(activity, category);
        }
    }

    public int getFlags() {return flags;}

    /**
     * Holds the collections loaded by loadCollections and supplies the guid lists used for their
     * visibility.
     */
    private ChartStore sourceCache = new ChartStore();          // Cache storage

    /**
     * Rebuilt by each load task; getStates hands out this live list rather than a copy.
     */
    private ArrayList<ChartStatus> states = new ArrayList<>();
    public ArrayList<ChartStatus> getStates(){return states;}

    /**
     * Groups charts by chart id, type and region name with a linear search over the groups built
     * so far. The first chart of a group creates its ChartStatus with title and enabled flag.
     * Later charts raise count and visibleCount and copy the group's depth and lock flag.
     */
    private void rebuildStates() {
        states.clear();

        synchronized(charts){
            for (ChartNode chart : charts) {
                ChartInfo info = chart.getOwner().getView().getInfo();
                boolean found = false;
                for (ChartStatus state : states) {
                    if (state.chartId != info.getChartId()) continue;
                    if (state.type != info.getType()) continue;
                    if (!state.name.equals(info.getRegion())) continue;
                    state.count++;
                    if (chart.isVisible()) state.visibleCount++;
                    chart.setDepth(state.position);
                    chart.setLocked(state.covered);
                    found = true;
                    break;
                }
                if (!found) {
                   ChartStatus status = new ChartStatus();
                   status.count = 1;
                   status.visibleCount = chart.isVisible() ? 1 : 0;
                   status.chartId = info.getChartId();
                   status.type = info.getType();
                   status.title = info.getNameValue();
                   status.name = info.getRegion();
                   status.moduleInView = chart.isEnabled();
                   boolean covered;
                   long id = status.chartId;
                   // The first id list is locked only for the listed producer codes, the second
                   // list always, and all other ids never.
                   if (id == 0x30034L || id == 0x30041L || id == 0x30049L
                        || id == 0x30052L || id == 0x30058L || id == 0x3005eL
                        || id == 0x30064L || id == 0x3006aL || id == 0x30091L
                        || id == 0x300a1L || id == 0x300abL
                    ) {
                       // These ids are locked only for the listed producers
                       covered = info.getProducer().equals("BE") || info.getProducer().equals("NF")
                            || info.getProducer().equals("NWD") || info.getProducer().equals("ZWD");
                   } else {
                       covered = id == 0x3002bL || id == 0x30031L || id == 0x30033L
                            || id == 0x30043L || id == 0x30046L || id == 0x3004cL
                            || id == 0x30055L || id == 0x3005bL || id == 0x30061L
                            || id == 0x30067L || id == 0x3006dL || id == 0x30094L
                            || id == 0x300a4L || id == 0x300aeL;
                   }
                   // Every group starts at depth -1, so every chart receives depth -1 from this
                   // method.
                   status.position = -1;
                   status.covered = covered;
                    chart.setDepth(status.position);
                    chart.setLocked(status.covered);
                    states.add(status);
                }
            }
        }
    }

    /**
     * 1 when idle; a load with a handler sets 2 after reading charts and 3 after restoring states,
     * and refreshAsync sets 3 until its task ends.
     */
    private int status = 1;         // Current status of the manager
    private boolean loading;        // Is chart collection loading
    private boolean paused;         // Pause flag
    private ActCodeStore catalog = ActCodeStore.getInstance(); // Act codes

    public void setPaused(boolean value) {
        this.paused = value;
    }
    public boolean isPaused() {
        return this.paused;
    }

    public boolean isLoading() {
        return loading;
    }
    public int getStatus() {return status;}

    /**
     * Returns the renderable chart visible at the location with the smallest extent, passing the
     * chart's expanded state inverted to isVisible; null when no chart qualifies.
     */
    public ChartNode findChartAt(LatLng location) {
        // The start value only matters for the first candidate, which the null check accepts
        // anyway.
        double extent = 3.4E38;
        ChartNode result = null;
        for (int i = 0; i < charts.size(); i++) {
            ChartNode chart = charts.get(i);
            if (!chart.isRenderable()) continue;
            if (!chart.getOwner().isVisible(location, !chart.isExpanded())) continue;
            double value = chart.getOwner().getExtent();
            if (result == null || value < extent) {
                extent = value;
                result = chart;
            }
        }
        return result;
    }

    /**
     * Pending file for the load task: isNew marks a known file whose time or length changed,
     * isCollection a file from the User folder, and error keeps the load failure code, 0 on
     * success.
     */
    private class ChartEntry
    {
        StorageFile chart;
        boolean isNew;
        boolean isCollection;
        ErrorCode error;

        public ChartEntry(StorageFile file, boolean isNew, boolean isCollection) {
            this.chart = file;
            this.isNew = isNew;
            this.isCollection = isCollection;
            this.error = new ErrorCode(0);
        }
    }

    /**
     * When set, findCharts considers only this chart.
     */
    private ChartNode selected = null;

    public ChartNode getSelected() {return selected;}
    /**
     * Null clears the selection and uncollapses every chart; a guid that matches no chart leaves
     * the current selection and collapse states as they are.
     */
    public void selectChart(UUID selectedChart) {
        synchronized(charts) {
            if (selectedChart == null) {
                for (ChartNode chart : charts) chart.setCollapsed(false);
                selected = null;
            } else {
                ChartNode chart = findChart(selectedChart);
                if (chart != null) {
                    chart.setCollapsed(true);
                    selected = chart;
                }
            }
        }
    }

    /**
     * Linear search by guid; returns the first match or null.
     */
    public ChartNode findChart(UUID guid) {
        for (int i = 0; i < charts.size(); i++) {
            ChartNode chart = charts.get(i);
            if (chart.getOwner().getView().getInfo().getId().equals(guid)) return chart;
        }
        return null;
    }

    public int getChartCount() {return charts.size();}

    /**
     * Returns the live list, so callers see and affect the manager's own charts.
     */
    public ArrayList<ChartNode> getCharts() {
        return charts;
    }

    /**
     * Counts renderable charts under the list lock.
     */
    public int countVisible() {
        synchronized(charts) {
            int count = 0;
            for (ChartNode chart : charts) if (chart.isRenderable()) count++;
            return count;
        }
    }

    /**
     * First renderable chart in list order whose chart id matches and whose type bit is set in the
     * type mask, or null.
     */
    public ChartNode findVisible(long id, int type) {
        synchronized(charts) {
            Iterator<ChartNode> iterator = charts.iterator();
            while (iterator.hasNext()) {
                ChartNode chart = iterator.next();
                ChartInfo info = chart.getOwner().getView().getInfo();
                int itemBit = 1 << info.getType();
                if (info.getChartId() != id) continue;
                if ((type & itemBit) != itemBit) continue;
                if (!chart.isRenderable()) continue;
                return chart;
            }
        }
        return null;
    }

    /**
     * First chart in list order that is both enabled and renderable, or null.
     */
    public ChartNode getCurrent() {
        synchronized(charts) {
            Iterator<ChartNode> iterator = charts.iterator();
            while (iterator.hasNext()) {
                ChartNode chart = iterator.next();
                if (!chart.isEnabled()) continue;
                if (!chart.isRenderable()) continue;
                return chart;
            }
        }
        return null;
    }

    /**
     * Matches like findVisible but over the grouped states and without a visibility check; the
     * first matching group wins.
     */
    public ChartStatus findState(long id, int type) {
        for (ChartStatus state : states) {
            int itemBit = 1 << state.type;
            if (state.chartId != id) continue;
            if ((type & itemBit) != itemBit) continue;
            return state;
        }
        return null;
    }

    /**
     * Latest chart date by milliseconds; an empty list gives Date(0), the epoch.
     */
    public Date getLatestDate() {
        long value = 0;
        for (int i = 0; i < charts.size(); i++) {
            long next = charts.get(i).getOwner().getView().getInfo().getDate().getTime();
            if (next > value) value = next;
        }
        return new Date(value);
    }
}
