/*
 * Chainable helper bound to a Context or a View; the self-typed parameter T lets every method
 * return the concrete subclass. The image-load overloads fill in defaults down to loadImageFull,
 * which hands the work to BitmapAjaxCallback.async only when the target is an ImageView. The
 * per-request options tag, flags and proxy are cleared after each scheduled load and on each
 * retarget, so they apply to one request. Dialogs shown and dismissed through it are tracked in a
 * static weak map shared by all instances.
 */
package viewquery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.Constants;

import java.util.WeakHashMap;

import org.apache.http.HttpHost;

/**
 * Base class for view queries bound to a context or a view.
 *
 */
public abstract class AbstractViewQuery<T extends AbstractViewQuery<T>> implements Constants {

    private static final Class<?>[] textClasses = { CharSequence.class, Integer.TYPE, Integer.TYPE, Integer.TYPE };
    private static Class<?>[] imageClasses = { Integer.TYPE, Integer.TYPE };
    private static Class<?>[] paintClasses = { Integer.TYPE, Paint.class };
    private static Class<?>[] adapterViewClasses = { AdapterView.class, View.class, Integer.TYPE, Long.TYPE };
    private static Class<?>[] absListViewClasses = { AbsListView.class, Integer.TYPE};

    private static final Class<?>[] sizeClasses = new Class<?>[]{int.class};

    private static final Class<?>[] defaultViewClasses = new Class<?>[] { View.class };
    /**
     * Weak keys keep a dialog that was never dismissed here from being held by the map; the Void
     * values make it a set.
     */
    private static WeakHashMap<Dialog, Void> shownDialogs  = new WeakHashMap<Dialog, Void>();

    private Context context;
    private Activity activity;
    private View view;

    protected Object tag;
    private int flags = 0;
    /**
     * Set from the View constructor or by target(). After the Context constructor it stays null,
     * so image loads do nothing until target() is called.
     */
    protected View targetView;

    private HttpHost proxy;

    @SuppressWarnings("UnusedDeclaration")
    public AbstractViewQuery(View view) {
        this.view = view;
        targetView = view;
    }

    public AbstractViewQuery(Context context) {
        this.context = context;
    }

    @SuppressWarnings({"EmptyCatchBlock", "UnusedDeclaration"})
    public T dismissDialog(Dialog dialog) {
        if(dialog != null) {
            try {
                shownDialogs.remove(dialog);
                dialog.dismiss();
            } catch(Exception e) {
            }
        }
        return self();
    }

    @SuppressWarnings("UnusedDeclaration")
    public Context getContext() {
        // Prefers activity, then the bound view's context, then the context given to the
        // constructor.
        Context ret = null;
        if(activity != null) ret = activity;
        else if(view != null) ret = view.getContext();
        else ret = context;

        return ret;
    }

    @SuppressWarnings({"UnusedDeclaration", "unchecked"})
    public T target(View view) {
        // reset() drops tag, flags and proxy, so options must be set after choosing the target.
        targetView = view;
        reset();
        return (T) this;
    }

    @SuppressWarnings("UnusedDeclaration")
    public T loadImage(String url, boolean memCache, boolean fileCache) {
        // For example, loadImage(url, true, false) reaches loadImageFull with widths 0, no preset,
        // animation 0, ratio 0, round 0 and a null file name.
        return loadImageSized(url, memCache, fileCache, 0, 0);
    }

    @SuppressWarnings("UnusedDeclaration")
    public T loadImageSized(String url, boolean memCache, boolean fileCache, int targetWidth, int maxWidth) {
        return loadImageBitmap(url, memCache, fileCache, targetWidth, maxWidth, null, 0);
    }

    @SuppressWarnings("UnusedDeclaration")
    public T loadImageBitmap(String url, boolean memCache, boolean fileCache,
                             int targetWidth, int maxWidth, Bitmap preset, int animation) {
        return loadImageBitmapFlags(url, memCache, fileCache, targetWidth, maxWidth, preset, animation, 0);
    }

    @SuppressWarnings("UnusedDeclaration")
    public T loadImageBitmapFlags(String url, boolean memCache, boolean fileCache, int targetWidth,
                                  int maxWidth, Bitmap preset, int animation, float ratio) {
        return loadImageFull(url, memCache, fileCache, targetWidth, maxWidth, preset, animation, ratio, 0, null);
    }

    @SuppressWarnings("unchecked")
    protected T loadImageFull(final String url, boolean memCache, boolean fileCache, int targetWidth,
                              int maxWidth, Bitmap preset, int animation, float ratio, int round, String fileName) {
        // For any other target nothing is requested and reset() is skipped, so pending options
        // carry over to the next call.
        if(targetView instanceof ImageView) {
            ImageView iv = (ImageView) targetView;
            BitmapAjaxCallback.async(activity, getContext(), iv, url, memCache, fileCache, targetWidth,
                    maxWidth, preset, animation, ratio, Float.MAX_VALUE, tag, null, flags, round, proxy, fileName);
            reset();
        }

        return (T) this;
    }

    protected void reset() {
        tag = null;
        flags = 0;
        proxy = null;
    }

    @SuppressWarnings({"UnusedDeclaration", "unchecked"})
    public T showDialog(Dialog dialog) {
        if(dialog != null) {
            try {
                dialog.show();
                // Tracked only after show() returns without throwing.
                shownDialogs.put(dialog, null);
            } catch (Exception e) {
            }
        }
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        // Unchecked cast; it is correct only when a subclass passes itself as T, as ViewQuery
        // does.
        return (T) this;
    }
}
