package app.draw;

import android.graphics.Paint;

/**
 * A Paint with anti-aliasing on.
 */
public class AntiAliasPaint extends Paint {

	public AntiAliasPaint() {
		// The flag is set only at construction; setAntiAlias(false) can still turn it off.
		super(ANTI_ALIAS_FLAG);
	}
}
