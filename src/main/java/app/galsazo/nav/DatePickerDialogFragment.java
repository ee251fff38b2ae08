package app.galsazo.nav;

import androidx.fragment.app.DialogFragment;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.seltefen.stwingpsmarinelibrary.GalsaZoActivity;

import java.util.Calendar;


/**
 * Dialog fragment that opens a date picker preset to today; the host activity must be a
 * GalsaZoActivity, since it is cast to the date-set listener.
 */
public class DatePickerDialogFragment extends DialogFragment
{


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);


		// The cast throws ClassCastException if the fragment is hosted by any other activity.
		return new DatePickerDialog(getActivity(), (GalsaZoActivity) getActivity(), year, month, day);
	}
}
