package app.geo;

import jj2000.j2k.ModuleSpec;

/**
 * Extends the jj2000 ModuleSpec and only passes its rows, columns and kind to the superclass
 * constructor.
 */
public class ZoneTypeA extends ModuleSpec {
   public ZoneTypeA(int rows, int columns, byte kind) {
      super(rows, columns, kind);
   }
}
