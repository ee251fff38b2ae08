/*
 * Shows a spinner whose items are colour swatches: each item view is inflated from one layout, and
 * its swatch view gets a rounded GradientDrawable filled with the colour at that position. getView
 * and getDropDownView do the same work, reusing a given convertView or inflating a new one through
 * the context cast to Activity, so that context must be an Activity whenever a view has to be
 * inflated.
 */
package app.weather;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import app.chartupdate.LayoutIds;
import app.chartupdate.ViewIds;

public class ColorSpinnerAdapter<T> extends ArrayAdapter implements SpinnerAdapter {
	private final T[] colors;
	Context context;

	public ColorSpinnerAdapter(Context context, T[] colors) {
		super(context, LayoutIds.colorSpinnerItem, ViewIds.colorLabel, colors);
		this.colors = colors;
		this.context = context;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		super.getDropDownView(position, convertView, parent);

		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(LayoutIds.colorSpinnerItem, null);
		}
		// Elements are cast to Integer and read as colour values, so a T other than Integer throws
		// ClassCastException here.
		int colour = (Integer) colors[position];
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(colour);
		// GradientDrawable takes this radius in pixels.
		gd.setCornerRadius(8);
		convertView.findViewById(ViewIds.colorSwatch).setBackgroundDrawable(gd);
		return convertView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(LayoutIds.colorSpinnerItem, null);
		}
		int colour = (Integer) colors[position];
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(colour);
		gd.setCornerRadius(8);
		convertView.findViewById(ViewIds.colorSwatch).setBackgroundDrawable(gd);
		return convertView;
	}

}
