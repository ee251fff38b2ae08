package app.geo;

import grid.ValueGrid;

/**
 * Grid of zone values; all storage and lookup come from ValueGrid.
 */
public class ZoneTypeA extends ValueGrid {
   public ZoneTypeA(int rows, int columns, byte kind) {
      super(rows, columns, kind);
   }
}
