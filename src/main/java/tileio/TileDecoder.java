package tileio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import tiles.BitmapHolder;

/**
 * Decodes a downloaded tile image.
 */
public class TileDecoder {

	/** The tile, or null when the data is no image. */
	public BitmapHolder decode(InputStream in) {
		// decodeStream returns null when the bytes are no decodable image. The stream is not
		// closed here; the caller owns it.
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		return bitmap == null ? null : new BitmapHolder(bitmap);
	}
}
