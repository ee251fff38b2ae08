/*
 * Gathers int constants for styles: four fixed literals that are not tied to R, followed by fields
 * copied from R.style whose values follow the generated R class. Removing any referenced style
 * resource stops this class from compiling.
 */
package app.chartupdate;

import com.seltefen.dkwregio_fm14.R;

public final class ThemeResourceIds {
  public static final int THEME_7F0D0000 = 2131558400;
  
  public static final int THEME_7F0D0003 = 2131558403;
  
  public static final int THEME_7F0D0004 = 2131558404;
  
  public static final int THEME_7F0D0016 = 2131558422;
  /**
   * The field name appTheme differs in case from the resource it reads, AppTheme.
   */
  public static final int appTheme = R.style.AppTheme;
  public static final int wptManagerTheme = R.style.wptManagerTheme;
    public static final int darkTheme = R.style.darkTheme;
  public static final int galsaZoTheme = R.style.galsaZoTheme;
  public static final int MAIN = R.style.MAIN;
  public static final int DIALOG = R.style.DIALOG;
  public static final int chartManagerTheme = R.style.chartManagerTheme;
  public static final int dialogTheme = R.style.dialogTheme;
  public static final int rte_manager = R.style.rte_manager;
}
