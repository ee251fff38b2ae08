/*
 * Pools mutable bitmaps behind a lazily created shared instance so they can be reused by exact
 * size. release appends a holder's bitmap to the list. obtain removes and returns the first bitmap
 * whose width and height both match, and clear recycles and drops every bitmap. Each method locks
 * on the list itself.
 */
package app.map;

import android.graphics.Bitmap;

import java.util.LinkedList;

import tiles.BitmapHolder;

public class BitmapPool {
   private static BitmapPool instance;
   final LinkedList<Bitmap> bitmaps = new LinkedList<>();

   public static BitmapPool getInstance() {
      if (instance == null) {
         instance = new BitmapPool();
      }
      return instance;
   }

   public void clear() {
      synchronized (instance.bitmaps) {
         while(!instance.bitmaps.isEmpty()) {
            Bitmap bitmap = instance.bitmaps.remove();
            bitmap.recycle();
         }
      }
   }

   public Bitmap obtain(int width, int height) {
      synchronized (this.bitmaps) {
         if (this.bitmaps.isEmpty()) {
            return null;
         } else {
            for (Bitmap bitmap : this.bitmaps) {
               if (bitmap.isRecycled()) {
                  // Removing inside the for-each and then carrying on would break the iterator, so
                  // after dropping a recycled bitmap the method returns at once and recursion
                  // restarts the scan.
                  this.bitmaps.remove(bitmap);
                  return this.obtain(width, height);
               }

               if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
                  this.bitmaps.remove(bitmap);
                  return bitmap;
               }
            }

            return null;
         }
      }
   }

   public void release(BitmapHolder holder) {
      Bitmap bitmap = holder.getBitmap();
      // Null and immutable bitmaps are never pooled, so obtain only ever hands back bitmaps that
      // can be drawn into.
      if (bitmap != null && bitmap.isMutable()) {
         synchronized (this.bitmaps) {
            this.bitmaps.addLast(bitmap);
         }
      }
   }
}
