/*
 * Extends the jj2000 ModuleSpec with two tests that cast the value stored for a row and column to
 * String and compare it with a fixed word; a non-String value throws ClassCastException.
 */
package app.geo;

import jj2000.j2k.ModuleSpec;

public class RouteSegment extends ModuleSpec {
   public RouteSegment(int rows, int columns, byte kind) {
      super(rows, columns, kind);
   }

   public boolean isDerived(int row, int column) {
      return ((String)this.getTileCompVal(row, column)).equals("derived");
   }

   public boolean isReversible(int row, int column) {
      return ((String)this.getTileCompVal(row, column)).equals("reversible");
   }
}
