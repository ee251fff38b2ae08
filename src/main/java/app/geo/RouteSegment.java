package app.geo;

import grid.ValueGrid;

public class RouteSegment extends ValueGrid {
   public RouteSegment(int rows, int columns, byte kind) {
      super(rows, columns, kind);
   }

   /**
    * Cells must hold Strings; a null or non-String cell throws here.
    */
   public boolean isDerived(int row, int column) {
      return ((String)this.getValue(row, column)).equals("derived");
   }

   public boolean isReversible(int row, int column) {
      return ((String)this.getValue(row, column)).equals("reversible");
   }
}
