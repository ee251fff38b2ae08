/*
 * Builds the settings dialog for one map layer from fragment arguments: a layer label, a title and
 * boolean flags that each reveal one row of the inflated layout. The hosting MeteoTidesActivity
 * fills the view's controls for that layer when the dialog is built and reads them back in
 * onDismiss, so the layer's choices are saved whenever the dialog closes. The palette is shared
 * with the colour spinner, and indexOfColor maps a colour back to its position in it.
 */
package app.weather;

import androidx.fragment.app.DialogFragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import app.chartupdate.LayoutIds;
import app.chartupdate.ViewIds;
import app.core.GeoUtils;

import com.seltefen.stwingpsmarinelibrary.MeteoTidesActivity;


public class MeteoTidesDialogFragment extends DialogFragment {
   View dialogView;
   Bundle arguments;
   /**
    * indexOfColor and the spinner adapter both use positions in this array, so reordering it
    * changes which index a colour maps to.
    */
   public static Integer[] colorPalette = new Integer[]{
      Color.BLUE, 
      Color.rgb(0, 221, 255), 
      Color.rgb(0, 128, 192), 
      Color.rgb(0, 128, 0), 
      Color.rgb(217, 217, 0), 
      Color.rgb(241, 171, 101), 
      Color.rgb(240, 0, 0), 
      Color.rgb(204, 0, 255), 
      Color.MAGENTA, 
      Color.BLACK
   };

   public MeteoTidesDialogFragment() {
   }

   /**
    * Scans in order, comparing each unboxed entry with the colour, and returns the first match's
    * index or -1 when absent; for example Color.BLACK gives 9.
    */
   public static int indexOfColor(int color) {
      for(int i = 0; i < colorPalette.length; ++i) {
         if (colorPalette[i] == color) {
            return i;
         }
      }

      return -1;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        // Each getBoolean below yields false for a missing key, so rows not requested keep the
        // visibility the layout gives them.
        this.arguments = this.getArguments();
        MeteoTidesActivity activity = (MeteoTidesActivity)this.getActivity();
        // Inflated without a parent because the AlertDialog hosts it; the view is kept in a field
        // so onDismiss can save from the same controls.
        this.dialogView = activity.getLayoutInflater().inflate(LayoutIds.meteoLayerDialog, (ViewGroup)null);
        Spinner spinner = (Spinner)this.dialogView.findViewById(ViewIds.colorSpinner);
        spinner.setAdapter(new ColorSpinnerAdapter(this.getActivity(), colorPalette));
        final String layerLabel = this.arguments.getString("layerLabel");
        final String lblSource = ForecastSources.getSourceNameFromId(layerLabel);
        // The layer's stored values are loaded before any row is revealed; the steps below only
        // ever make rows visible, 0 being View.VISIBLE.
        activity.loadValuesLayer(layerLabel, this.dialogView);
        if (this.arguments.getBoolean("showIntensity")) {
            this.dialogView.findViewById(ViewIds.intensityRow).setVisibility(0);
        }

        if (this.arguments.getBoolean("showSymbols")) {
            this.dialogView.findViewById(ViewIds.symbolsRow).setVisibility(0);
        }

        if (this.arguments.getBoolean("showNumbers")) {
            this.dialogView.findViewById(ViewIds.numbersRow).setVisibility(0);
        }

        if (this.arguments.getBoolean("color")) {
            this.dialogView.findViewById(ViewIds.colorRow).setVisibility(0);
        }

        if (this.arguments.getBoolean("scale")) {
            this.dialogView.findViewById(ViewIds.scaleRow).setVisibility(0);
        }

        if (this.arguments.getBoolean("level")) {
            this.dialogView.findViewById(ViewIds.levelRow).setVisibility(0);
        }

        if (this.arguments.getBoolean("levelFactor")) {
            this.dialogView.findViewById(ViewIds.levelFactorRow).setVisibility(0);
        }

        if (this.arguments.getBoolean("updateButton")) {
            this.dialogView.findViewById(ViewIds.updateRow).setVisibility(0);
        }

        // The level type spinner is filled only when its row is shown.
        if (this.arguments.getBoolean("showLevelOptions")) {
            this.dialogView.findViewById(ViewIds.levelOptionsRow).setVisibility(0);
            Spinner levelType = (Spinner)this.dialogView.findViewById(ViewIds.levelTypeSpinner);
            String[] items = new String[]{"Water depth (m, sea floor)", "Water level (dm, NAP/MSL)", "Sea floor (m, NAP/MSL)"};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), LayoutIds.spinnerItem, items);
            levelType.setAdapter(adapter);
        }
        
        // An empty result leaves the interval text as the layout defines it.
        String interval = activity.formatDateRange(lblSource);
        if (interval.length() > 0) {
            ((TextView)this.dialogView.findViewById(ViewIds.intervalText)).setText(interval);
        }

        // This row is chosen by the resolved source name rather than by an argument flag.
        if (lblSource.equals(ForecastSources.Source.ugrib.name())) {
            this.dialogView.findViewById(ViewIds.ugribRow).setVisibility(0);
        }
    
        // Reads the row's actual visibility, so the listener is attached whether the layout or the
        // "updateButton" flag made the row visible.
        if (this.dialogView.findViewById(ViewIds.updateRow).getVisibility() == 0) {
            ((Button)this.dialogView.findViewById(ViewIds.updateButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing leads to onDismiss, which saves the layer's controls.
                    MeteoTidesDialogFragment.this.dismiss();
                    ForecastSources.Source srcSource = null;
                    ForecastSources.Source[] sources = ForecastSources.Source.values();

                    // Picks the enum constant whose name equals the source name; if none matches,
                    // retryDownload receives null.
                    for (ForecastSources.Source src : sources) {
                        if (src.name().equals(lblSource)) {
                            srcSource = src;
                        }
                    }

                    ((MeteoTidesActivity)MeteoTidesDialogFragment.this.getActivity()).retryDownload(srcSource);
                }
            });
        }

        // The OK listener is empty because AlertDialog closes itself on a button press, and
        // closing runs onDismiss, which does the saving.
        builder.setView(this.dialogView).setTitle(this.arguments.getString("title")).setPositiveButton("OK", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int id) {
           }
        });
        // Pairs with the onActivityResumed call in onDismiss.
        GeoUtils.prepareDialog(this.getActivity());
        return builder.create();
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      // The label is read again from the arguments and values are saved from the view built in
      // onCreateDialog, so OK, the update button and any other dismissal all save.
      String layerLabel = this.arguments.getString("layerLabel");
      ((MeteoTidesActivity)this.getActivity()).saveValuesLayer(layerLabel, this.dialogView);
      GeoUtils.onActivityResumed(this.getActivity());
      super.onDismiss(dialog);
   }
}
