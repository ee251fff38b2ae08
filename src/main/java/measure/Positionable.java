package measure;

import app.core.Vec2;

/** Something that can put a position in the middle of its view. */
public interface Positionable {
	/**
	 * Puts the position in the exact middle of the view.
	 */
	void centerOn(Metrics position);

	/** Puts the position at offset from the middle, in half view sizes. */
	void centerOn(Metrics position, Vec2 offset);
}
