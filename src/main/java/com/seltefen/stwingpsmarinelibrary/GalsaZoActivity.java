/*
 * Builds the option trees a plot screen works from and hosts the plot fragment that draws it.
 * onCreate resets the two static trees, parameterTree and fileTree, which any code can read. It
 * fills fileTree with one node per imported tide file and parameterTree with six categories, each
 * holding its series labels. It then reuses or adds a MeteoPlotFragment. loadChecks and saveChecks
 * persist the checked state of the series leaves under keys from prefKey, so they need a built
 * tree. Menu items and the date callback move the fragment's cursor, and settings open with the
 * same isMeteogram flag.
 */
package com.seltefen.stwingpsmarinelibrary;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentActivity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.TextView;

import com.seltefen.galsazo.GalsaZoSettings;

import app.weather.TideStore;

import java.util.ArrayList;
import java.util.Collections;

import app.core.GeoUtils;


import app.chartupdate.ViewIds;
import app.chartupdate.LayoutIds;
import resources.MenuIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ThemeResourceIds;

import app.galsazo.nav.DatePickerDialogFragment;
import app.galsazo.nav.MeteoPlotFragment;


/**
 * Implements OnDateSetListener so that onDateSet can forward a picked date to the plot fragment.
 */
public class GalsaZoActivity extends FragmentActivity implements DatePickerDialog.OnDateSetListener {

	public String[] categoryNames;
	/**
	 * Each row lines up by index with categoryNames; once onCreate has run, the row lengths are 4,
	 * 5, 5, 5, 8 and 4.
	 */
	public String[][] subCategoryNames;
	/**
	 * Read from the launching intent in onCreate; only true changes the title, and the value is
	 * passed on unchanged to the settings screen.
	 */
	public boolean isMeteogram;
	
	public TideStore importedFiles = null;

	/**
	 * The static trees are created only while they are still null, so later instances share the
	 * same two root nodes, and onCreate resets them before rebuilding.
	 */
	public GalsaZoActivity() {
		categoryNames = null;
		subCategoryNames = null;
		if (parameterTree == null)
			parameterTree = new OptionNode();
		if (fileTree == null)
			fileTree = new OptionNode();
	}
	
	/**
	 * A labelled, checkable tree node; level is set by the builder in onCreate, with 1 for the
	 * roots and categories and 2 for series.
	 */
	public static class OptionNode implements Comparable<OptionNode> {
		public boolean checked = false;
		public String label;
		public TextView view;
		public ArrayList<OptionNode> children;
		public int level = 0;

		public OptionNode() {
			level = 0;
			children = new ArrayList<OptionNode>();
		}

		/**
		 * The list is recreated here because reset() sets children to null.
		 */
		public void addChild(OptionNode nOne) {
			if (children == null) {
				children = new ArrayList<OptionNode>();
			}
			children.add(nOne);
		}
		
		@Override
		public int compareTo(OptionNode another) {
			return label.compareTo(another.label);
		}
		
		/**
		 * After reset the node has no child list, so it must be rebuilt before loadChecks or
		 * saveChecks walk it.
		 */
		public void reset() {
			label = "";
			checked = false;
			level = 0;
			children = null;
			view = null;
		}
		
		@Override
		public String toString() {
			return label;
		}
	}

	public static OptionNode parameterTree;
	public static OptionNode fileTree;
	
	/**
	 * Joins the labels of the root, category st and series nd with underscores; for example, root
	 * "P", category "Wind" and series "Gust" give "P_Wind_Gust". The labels come from string
	 * resources, so the keys follow the active locale.
	 */
	public static String prefKey(OptionNode node, int st, int nd) {
		String key = node.label + "_" + node.children.get(st).label + "_" + node.children.get(st).children.get(nd).label;
		return key;
	}

	/**
	 * Walks exactly two levels below node; a series with no stored key becomes unchecked.
	 */
	public static void loadChecks(SharedPreferences prefs, OptionNode node) {
		for (int st = 0; st < node.children.size(); st++) {
			for (int nd = 0; nd < node.children.get(st).children.size(); nd++) {
				String key = prefKey(node, st, nd);
				node.children.get(st).children.get(nd).checked = prefs.getBoolean(key, false);
			}
		}
	}

	/**
	 * Writes every series flag through one editor; commit() stores them synchronously before
	 * returning.
	 */
	public static void saveChecks(SharedPreferences prefs, OptionNode node) {
		SharedPreferences.Editor se = prefs.edit();
		for (int st = 0; st < node.children.size(); st++) {
			for (int nd = 0; nd < node.children.get(st).children.size(); nd++) {
				String key = prefKey(node, st, nd);
				se.putBoolean(key, node.children.get(st).children.get(nd).checked);
			}
		}
		se.commit();
	}

	private void showDatePicker() {
		DatePickerDialogFragment newFragment = new DatePickerDialogFragment();
		newFragment.show(getSupportFragmentManager(), "Date Picker");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the views inflated
		// below pick it up.
		setTheme(ThemeResourceIds.galsaZoTheme);
		
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.activityGalsaZo);

		// Requires the intent to carry an extras bundle; a bundle without the key reads as false.
		isMeteogram = getIntent().getExtras().getBoolean("isMeteogram");
		if (isMeteogram) {
			setTitle(getResources().getString(ResourceIds.meteogramTitle));
		}
		
		 	// Both trees are static and outlive earlier instances, so without this reset each
		 	// onCreate would append a second copy of every child.
		 	parameterTree.reset();
	        fileTree.reset();

        	// Selectable items
			Resources res = getResources();
	        categoryNames = new String[] {
	        		res.getString(ResourceIds.plotCategory1),
	        		res.getString(ResourceIds.plotCategory2),
	        		res.getString(ResourceIds.plotCategory3),
	        		res.getString(ResourceIds.plotCategory4),
	        		res.getString(ResourceIds.plotCategory5),
	        		res.getString(ResourceIds.plotCategory6)
	        };
	        
	        // Category five combines four quantities with two variants, giving 8 entries, and
	        // category six combines two quantities with two variants, giving 4.
	        subCategoryNames = new String[][] {
	        	{
	        		res.getString(ResourceIds.plotSeries1),
	        		res.getString(ResourceIds.plotSeries2),
	        		res.getString(ResourceIds.plotSeries3),
	        		res.getString(ResourceIds.plotSeries4)
	        	},
	        	{
	        		res.getString(ResourceIds.plotSeries1),
	        		res.getString(ResourceIds.plotSeries2),
	        		res.getString(ResourceIds.plotSeries3),
	        		res.getString(ResourceIds.plotSeries4),
	        		res.getString(ResourceIds.plotSeries5)
	        	},
	        	{
	        		res.getString(ResourceIds.plotSeries1),
	        		res.getString(ResourceIds.plotSeries2),
	        		res.getString(ResourceIds.plotSeries3),
	        		res.getString(ResourceIds.plotSeries4),
	        		res.getString(ResourceIds.plotSeries5)
	        	},
	        	{
	        		res.getString(ResourceIds.plotSeries1),
	        		res.getString(ResourceIds.plotSeries2),
	        		res.getString(ResourceIds.plotSeries3),
	        		res.getString(ResourceIds.plotSeries4),
	        		res.getString(ResourceIds.plotSeries5)
	        	},
	        	{
	        		res.getString(ResourceIds.plotQuantity1) + " - " + res.getString(ResourceIds.plotVariant1),
	        		res.getString(ResourceIds.plotQuantity1) + " - " + res.getString(ResourceIds.plotVariant2),
	        		res.getString(ResourceIds.plotQuantity2) + " - " + res.getString(ResourceIds.plotVariant1),
	        		res.getString(ResourceIds.plotQuantity2) + " - " + res.getString(ResourceIds.plotVariant2),
	        		res.getString(ResourceIds.plotQuantity3) + " - " + res.getString(ResourceIds.plotVariant1),
	        		res.getString(ResourceIds.plotQuantity3) + " - " + res.getString(ResourceIds.plotVariant2),
	        		res.getString(ResourceIds.plotQuantity4) + " - " + res.getString(ResourceIds.plotVariant1),
	        		res.getString(ResourceIds.plotQuantity4) + " - " + res.getString(ResourceIds.plotVariant2)
	        	},
	        	{
		        	res.getString(ResourceIds.plotQuantity2) + " - " + res.getString(ResourceIds.plotVariant1),
		        	res.getString(ResourceIds.plotQuantity2) + " - " + res.getString(ResourceIds.plotVariant2),
		        	res.getString(ResourceIds.plotQuantity5) + " - " + res.getString(ResourceIds.plotVariant1),
		        	res.getString(ResourceIds.plotQuantity5) + " - " + res.getString(ResourceIds.plotVariant2)
	        	}
	        };
	        
	        // File tree
	        fileTree.label = res.getString(ResourceIds.fileTreeTitle);
	        // Roots get level 1, like the categories built below.
	        fileTree.level = 1;
	        
	        OptionNode importedFilesNode = new OptionNode();
	        importedFilesNode.label = res.getString(ResourceIds.importedFilesTitle);
	        fileTree.addChild(importedFilesNode);
	        
	        // Add imported files
	        if (importedFiles == null) {
	        	importedFiles = new TideStore();
	        }
	        importedFilesNode.level = 1;
	        // Adds one child per entry in the tide store, labelled with its file name.
	        for (int imp = 0; imp < importedFiles.tides.size(); imp++) {
	        	OptionNode Node = new OptionNode();
	        	Node.label = importedFiles.tides.get(imp).fileName;
	        	importedFilesNode.addChild(Node);
	        }
	        // Orders the file nodes through OptionNode.compareTo, which is case-sensitive String
	        // order, so "B.grb" sorts before "a.grb".
	        Collections.sort(importedFilesNode.children);

			// Build parameter tree
			parameterTree.label = res.getString(ResourceIds.parameterTreeTitle);
			parameterTree.level = 1;

			for (int cat = 0; cat < categoryNames.length; cat++) {
	        	OptionNode catNode = new OptionNode();
	        	catNode.label = categoryNames[cat];        	
	        	catNode.level = 1;
	        	
	        	for (int sub = 0; sub < subCategoryNames[cat].length; sub++) {
	        		OptionNode subNode = new OptionNode();
	        		subNode.label = subCategoryNames[cat][sub];
	        		// Series sit one level below their category, so they get level 2.
	        		subNode.level = catNode.level + 1;
	        		catNode.addChild(subNode);
	        	}
	        	
	        	parameterTree.addChild(catNode);
	        }
	        
        // The fragment belongs to this activity's fragment manager; a restored one is reused,
        // otherwise a new one is added to the container.
        pickerFragment = (MeteoPlotFragment) getSupportFragmentManager().findFragmentById(ViewIds.plotContainer);
        if (pickerFragment == null) {
            pickerFragment = new MeteoPlotFragment();
            getSupportFragmentManager().beginTransaction().replace(ViewIds.plotContainer, pickerFragment).commit();
        }
	}

	@Override
	protected void onDestroy() {
		// The static reference is cleared only when it still belongs to this instance, so a
		// fragment already attached to a newer activity stays reachable.
		if (pickerFragment != null && pickerFragment.getActivity() == this) {
			pickerFragment = null;
		}
		super.onDestroy();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.galsaZo, menu);
        return true;
    }
	
	
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth) {
    	// monthOfYear is passed on as DatePicker reports it, counting from zero.
    	pickerFragment.moveCursorToDate(year, monthOfYear, dayOfMonth);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
        	NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        // After moving the cursor, actionNow falls through and returns the superclass result
        // rather than true.
        if (item.getItemId() == ViewIds.actionNow) {
            pickerFragment.moveCursorToNow();
        } else if (item.getItemId() == ViewIds.actionPickDate) {
            showDatePicker();
            return true;
        } else if (item.getItemId() == ViewIds.actionSettings) {
            openSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
	public void openSettings() {
		GeoUtils.trace();
		Intent settingsActivity = new Intent(this, GalsaZoSettings.class);
		settingsActivity.putExtra("isMeteogram", isMeteogram);
	    startActivity(settingsActivity);
	}
	
	/**
	 * Static, so onDateSet and the menu handlers reach the fragment that onCreate found or added.
	 */
	private static MeteoPlotFragment pickerFragment;
}
