package viewquery;

import android.content.Context;
import android.view.View;

/**
 * View query bound to a context or a view.
 * 
 * <h2>See:</h2>
 * <ul>
 * <li>{@link AbstractViewQuery}</li>
 * </ul>
 */
public class ViewQuery extends AbstractViewQuery<ViewQuery> {
	/**
	 * No target view is set until target() is called.
	 */
	public ViewQuery(Context context) {
		super(context);
	}

	public ViewQuery(View view) {
		super(view);
	}
}
