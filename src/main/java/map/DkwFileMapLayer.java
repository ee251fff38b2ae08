/*
 * Tile layer that draws tiles through a TileRenderer into pooled buffers, and only while external
 * storage was mounted at construction. Zoom limits always come from the current renderer. The
 * loader returns null when storage was unmounted, when the request key is not exactly a TileKey,
 * when the renderer flags expiry or returns nothing, or when loading throws. The buffer it
 * acquires stays in a loader field until one of the completion callbacks releases it, so those
 * callbacks must follow loadTile on the same loader.
 */
package map;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import tiles.BitmapHolder;
import tiles.BroadcastRegistry;
import tiles.Request;

import tileio.Loader;

import app.map.BufferPool;
import app.map.request.ExpirableTileRequest;
import app.map.request.TileKey;
import app.map.tiles.TileRenderer;

import app.util.CancelFlag;

import source.TileSource;

public class DkwFileMapLayer extends Loader {

    /* FIELDS ************************************************************************************* */

    private final BroadcastRegistry tileSource;

    /**
     * Replaced by setTileSource; the zoom getters and every tile load read it at call time.
     */
    protected TileRenderer tileProvider;

    /**
     * The constructor overwrites this; the shown code reads storage state only once and never
     * again.
     */
    private boolean sdcardMounted = true;

    /* CONSTRUCTOR ******************************************************************************** */

    public DkwFileMapLayer(final BroadcastRegistry tileSource, final TileRenderer tileProvider) {
        super(4, 160);
        // Runs before the fields below are set; it reads only storage state.
        checkSdcard();
        this.tileSource = tileSource;
        this.tileProvider = tileProvider;
    }

    private void checkSdcard() {
        final String state = Environment.getExternalStorageState();
        new StringBuilder().append("sdcard state: ").append(state);
        // Any other state, including a read-only mount, counts as unmounted.
        sdcardMounted = Environment.MEDIA_MOUNTED.equals(state);
    }

    /* METHODS ************************************************************************************ */

    @Override
    public void detach() {
        super.detach();
    }

    @Override
    public int getMinZoomLevel() {
        return this.tileProvider.getMinZoomLevel();
    }

    @Override
    public int getMaxZoomLevel() {
        return this.tileProvider.getMaxZoomLevel();
    }

    @Override
    protected String getName() {
        return "dkw2file";
    }

    @Override
    protected Runnable getTileLoader() {
        return new TileLoader();
    }

    @Override
    public boolean usesDataConnection() {
        return false;
    }

    @Override
    public void setTileSource(final TileSource e) {
        // Sources of other types are ignored, and the previous renderer stays in use.
        if (e instanceof TileRenderer) {
            this.tileProvider = (TileRenderer)e;
        }
    }

    protected boolean isSdcardMounted() {
        return sdcardMounted;
    }

    /* PRIVATE CLASSES **************************************************************************** */

    private class TileLoader extends Loader.TileLoaderBase {

        /**
         * Buffer held from loadTile until a completion callback frees it; one per loader instance.
         */
        private BufferPool.Buffer2 lock;

        private TileLoader() {
            super();
        }

        @Override
        public Drawable loadTile(final Request ct) {
            // Cleared first, so a call that returns before acquiring cannot leave a callback to
            // free a buffer from an earlier tile.
            lock = null;

            if (!DkwFileMapLayer.this.isSdcardMounted()) {
                return null;
            }

            // Exact class comparison, so subclasses of TileKey are rejected as well.
            if (ct.getTileId().getClass() != TileKey.class) {
                new StringBuilder().append("not a DKW2MapTile...").append(ct.getTileId());
                return null;
            }

            final TileKey tile = (TileKey) ct.getTileId();

            try {
                lock = BufferPool.getInstance().acquire();
                // Fresh flags for each call; the renderer sets them while loading.
                CancelFlag expiredFlag = new CancelFlag(false);
                CancelFlag cancelFlag = new CancelFlag(false);
                final Bitmap bitmap = DkwFileMapLayer.this.tileProvider.loadTile(tile, lock, expiredFlag, cancelFlag);
                // Expiry is checked before cancellation and discards any bitmap that was produced.
                if (expiredFlag.isSet()) {
                    ((ExpirableTileRequest) ct).markExpired();
                    return null;
                }
                // A cancelled request is marked, but a bitmap that was still produced is returned.
                if (cancelFlag.isSet()) {
                    ((ExpirableTileRequest) ct).markCancelled();
                }
                if (bitmap != null) {
                    return new BitmapHolder(bitmap);
                }
            } catch (Throwable ex) {
                new StringBuilder().append("Error loading tile (exception thrown): ").append(ct.getTileId());
                return null;
            }

            // Reached when the renderer returned no bitmap and did not flag expiry.
            new StringBuilder().append("Error loading tile: ").append(ct.getTileId());
            return null;
        }

        // Each callback releases the buffer taken in loadTile.
        @Override
        protected void tileLoaded(final Request ct, final Drawable b) {
            // The buffer is null when loadTile returned before acquiring one.
            if (lock != null) { lock.setInUse(false); }
            super.tileLoaded(ct, b);
        }

        @Override
        protected void tileLoadedExpired(final Request ct, final Drawable d) {
            if (lock != null) { lock.setInUse(false); }
            super.tileLoadedExpired(ct, d);
        }

        @Override
        protected void tileLoadedFailed(final Request ct) {
            if (lock != null) { lock.setInUse(false); }
            super.tileLoadedFailed(ct);
        }

    }
}
