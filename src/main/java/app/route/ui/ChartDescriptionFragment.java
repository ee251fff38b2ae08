/*
 * Shows one chart's header title as white, padded, scrollable text. The chart is found through the
 * GUID string in the "ChartGUID" argument. With no arguments, an empty GUID or a GUID that matches
 * no chart, the view still appears but the text stays empty.
 */
package app.route.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.fragment.BaseFragment;

import java.util.UUID;

import app.map.ChartManager;
import app.map.ChartNode;

public class ChartDescriptionFragment extends BaseFragment
{
	public ChartDescriptionFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a parent container the fragment supplies no view at all, so nothing is built.
		if(container == null) {
			return null;
		}

		ScrollView sv = new ScrollView(getActivity());
		TextView textView = new TextView(getActivity());

		// set the text padding in pixels, scaled to actual DPI
		DisplayMetrics metrics;
		metrics = getActivity().getResources().getDisplayMetrics();
		// Converts 4 dp into pixels for this display. On a screen with density 2.0 this gives 8 px
		// of padding on every side.
		int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
		textView.setPadding(px, px, px, px);

		// get the description text
		String text = "";
		if(getArguments() != null) {
			String strGuid = getArguments().getString("ChartGUID");
			if(strGuid != null && strGuid.length() > 0) {

				// lookup the description
				ChartNode chart = ChartManager.getInstance().findChart(UUID.fromString(strGuid));
				if(chart != null) {
					text = chart.getOwner().getView().getHeader().getTitle();
				}
			}
		}

		textView.setTextColor(Color.WHITE);

		// add the text to the scrollview
		sv.addView(textView);

		// set the description text
		textView.setText(text);

		return sv;
	}
}
