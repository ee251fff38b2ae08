/*
 * Builds the wind-layer settings dialog. It inflates the layout, fills a speed-ratio spinner with
 * two fixed ratios and a dynamics spinner with three localized options, and lets the hosting
 * MeteoTidesActivity load the current values into the view. Values are written back through the
 * activity only when the dialog is dismissed, so the view kept in v must outlive onCreateDialog.
 * Both hooks cast the activity to MeteoTidesActivity.
 */
package app.weather;

import androidx.fragment.app.DialogFragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.core.GeoUtils;

import com.seltefen.stwingpsmarinelibrary.MeteoTidesActivity;

//Settings dialog of the wind layers
public class WindSettingsDialog extends DialogFragment {
	/**
	 * Inflated in onCreateDialog and read again in onDismiss to save the choices; null until the
	 * dialog has been created.
	 */
	View v;
	Bundle args;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
	    // getArguments returns null when the fragment was created without arguments, and reading
	    // the title then throws.
	    args=getArguments();
	    v = getActivity().getLayoutInflater().inflate(LayoutIds.windSettingsLayout, null);
        Resources res=getResources();
        String dynamics[]={res.getString(ResourceIds.dynamicsFirstOption),
        		res.getString(ResourceIds.dynamicsSecondOption),res.getString(ResourceIds.dynamicsThirdOption)};

        final Spinner speedSpinner=(Spinner)v.findViewById(ViewIds.speedRatioSpinner);
        speedSpinner.setAdapter
                (new ArrayAdapter<String>(getActivity(),
                		LayoutIds.spinnerItem,new String[]{"1:1","10:1"}));
        final Spinner dynamicsSpinner=(Spinner)v.findViewById(ViewIds.dynamicsSpinner);
        dynamicsSpinner.setAdapter
                (new ArrayAdapter<String>(getActivity(),
                		LayoutIds.spinnerItem,dynamics));

		((MeteoTidesActivity)getActivity()).loadValuesGeneral(v);

	    builder.setView(v)
	    // Add action buttons
	           .setTitle(args.getString("title"))
	           .setPositiveButton(getResources().getString(ResourceIds.okButton), new DialogInterface.OnClickListener() {
	               // The OK button has no action of its own; any dismissal, through this button or
	               // otherwise, reaches onDismiss, where the values are saved.
	               @Override
	               public void onClick(DialogInterface dialog, int id) {
	           }
	    		   });      
	    GeoUtils.prepareDialog(getActivity());
	    return builder.create();
	}
	
	/**
	 * Saves from the retained view before GeoUtils.onActivityResumed and the framework's own
	 * dismissal handling run.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		((MeteoTidesActivity)getActivity()).saveValuesGeneral(v);
		GeoUtils.onActivityResumed(getActivity());
		super.onDismiss(dialog);
	}
    
}
