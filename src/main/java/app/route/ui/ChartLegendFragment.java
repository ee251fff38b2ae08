/*
 * Shows a chart's legend as a list whose rows cannot be selected. onActivityCreated finds the
 * chart from the "ChartGUID" argument and loads its legend file from the current settings
 * directory into an ImageFileReader. It walks the LegendSection tree depth-first, filling rows
 * with one typed Row per section, and then sets RowAdapter. The adapter builds a new
 * RelativeLayout for each row and fetches bitmaps by section index from the same reader, so chart
 * must be loaded before any row is drawn.
 */
package app.route.ui;

import app.fragment.BaseListFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chartupdate.ColorIds;
import app.chartupdate.LayoutIds;
import app.chartupdate.ViewIds;
import app.map.ChartManager;
import app.map.ChartNode;
import app.map.ChartSettings;

import app.core.GeoUtils;
import app.core.ImageFileReader;
import app.core.LanguageLookup;
import app.core.LegendSection;
import app.core.StorageFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;


public class ChartLegendFragment extends BaseListFragment {
	
	/**
	 * Layout kind of a row, chosen by addRowsRecursive from the section's index, its block count
	 * and whether it sits at the top level.
	 */
	private enum RowType {
		MAIN,
		SUB,
		HEADER,
		HEADERITEM,
		ITEM
	}
	
	private class Row {
		LegendSection node;
		RowType type;
	}
	
	private class RowAdapter extends ArrayAdapter<Row> {
		  /**
		   * English unless the default locale's language is "nl" in any letter case, in which case
		   * Dutch is used; every text view in the rows uses this choice.
		   */
		  private LanguageLookup.Language language = LanguageLookup.Language.ENGLISH;

		  public RowAdapter(Context c, int resourceId, ArrayList<Row> list) {
			  super(c, resourceId, list);

			  String lang = Locale.getDefault().getLanguage();
			  if (lang.equalsIgnoreCase("nl"))
				  language = LanguageLookup.Language.DUTCH;
		  }
		  
		  /**
		   * Every position reports disabled, so no legend row reacts to taps or selection.
		   */
		  @Override
		  public boolean isEnabled(int position) {
			  return false;
		   }

		  @Override
		  public boolean areAllItemsEnabled() {
		    return false;
		  }
		  
		  @Override 
		  public View getView(int position, View convertView, ViewGroup parent) {
				LegendSection node;
				
				// convertView is never reused. Each call reads the rows field directly, which is
				// the same list given to the constructor.
				Row myRow = rows.get(position);
				RelativeLayout row = new RelativeLayout(getContext());
				row.setClickable(false);
				row.setLayoutParams(new AbsListView.LayoutParams(
			            ViewGroup.LayoutParams.MATCH_PARENT,
			            ViewGroup.LayoutParams.WRAP_CONTENT));
				// setPadding takes raw pixels here, while column widths go through dpToPx.
				row.setPadding(10, 5, 10, 5);
				
				TextView tt;
				ImageView img;
	        
				switch (myRow.type){
					case MAIN: 
						tt = new TextView(getContext());
						tt.setClickable(false);
						tt.setLayoutParams(new ViewGroup.LayoutParams(
					            ViewGroup.LayoutParams.MATCH_PARENT,
					            ViewGroup.LayoutParams.WRAP_CONTENT));
						tt.setText(myRow.node.getAttributes().getText(language));
						tt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						tt.setTextColor(getResources().getColor(ColorIds.text));
					 	row.addView(tt);
					 	break;
					case SUB: 
						tt = new TextView(getContext());
						tt.setText(myRow.node.getAttributes().getText(language));
						tt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
						tt.setTextColor(getResources().getColor(ColorIds.text));
						row.addView(tt);
						break;
					case HEADER: 		
						// One text column per block of the section. Ids start at 1 so that column
						// f can sit RIGHT_OF id f, the previous column. With three blocks, ids 1,
						// 2 and 3 run left to right; the first two are 150 dp wide and the last
						// wraps its text.
						int limit0 = myRow.node.getBlockCount(); 
						for (int f = 0; f < limit0; f++) {
							
							tt = new TextView(getContext());
							tt.setId(f + 1);
							
							RelativeLayout.LayoutParams params;
							
							if (f == 0) {
								params = new RelativeLayout.LayoutParams (GeoUtils.dpToPx(150), ViewGroup.LayoutParams.WRAP_CONTENT);
								params.addRule (RelativeLayout.CENTER_VERTICAL);
								tt.setLayoutParams(params);
							} else {
								if (f == limit0-1)
									params = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								else
									params = new RelativeLayout.LayoutParams (GeoUtils.dpToPx(150), ViewGroup.LayoutParams.WRAP_CONTENT);
								
								params.addRule(RelativeLayout.RIGHT_OF, f);
								params.addRule (RelativeLayout.CENTER_VERTICAL);
								tt.setLayoutParams(params);
							}
							
							tt.setText(myRow.node.getBlockAttributes(f).getText(language));
							tt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
							tt.setTextColor(getResources().getColor(ColorIds.text));
						 	row.addView(tt);
						}
						break;
					case HEADERITEM: 
						
						// Columns follow the parent section's block count, so item rows line up
						// under their HEADER row; nothing is drawn when the section has no parent.
						node = myRow.node;
						if (node.getParent() != null){
							int limit1 = node.getParent().getBlockCount(); 
							for (int f = 0; f < limit1; f++) {
								
								// Column 0 holds the section's bitmap, tagged legendImage so the
								// next column can anchor to it.
								if ((f == 0) && (myRow.node.getIndex() > -1)) {
									img = new ImageView(getContext());
									img.setAdjustViewBounds(true);
									Bitmap bmp = chart.getBitmap(myRow.node.getIndex());
									img.setImageBitmap(bmp);
									img.setId(ViewIds.legendImage);
									
									RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (GeoUtils.dpToPx(150), ViewGroup.LayoutParams.WRAP_CONTENT);
									params.addRule (RelativeLayout.CENTER_VERTICAL);
									img.setLayoutParams(params);
									
									row.addView(img);
								} else {
									// Column f shows block f − 1 of this section, shifted by one
									// because column 0 is the image. With a three-block parent the
									// row reads image, block 0, block 1, and the last column wraps
									// its text.
									if (f - 1 >= 0) {
										tt = new TextView(getContext());
										tt.setId(f + 1);
										RelativeLayout.LayoutParams params;
										
										if (f > 0){
											if (f == limit1-1)
												params = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
											else
												params = new RelativeLayout.LayoutParams (GeoUtils.dpToPx(150), ViewGroup.LayoutParams.WRAP_CONTENT);
											
											// The first text column anchors to the image, whose id
											// is legendImage rather than 1; later columns anchor
											// to id f, the text placed just before.
											params.addRule(RelativeLayout.RIGHT_OF, f == 1 ? ViewIds.legendImage : f);
											params.addRule (RelativeLayout.CENTER_VERTICAL);
											tt.setLayoutParams(params);
										} else {
											if (f == limit1-1)
												params = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
											else
												params = new RelativeLayout.LayoutParams (GeoUtils.dpToPx(150), ViewGroup.LayoutParams.WRAP_CONTENT);
											
											params.addRule (RelativeLayout.CENTER_VERTICAL);
											tt.setLayoutParams(params);
										}
										 
										 tt.setText(myRow.node.getBlockAttributes(f - 1).getText(language));
										 tt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
										 tt.setTextColor(getResources().getColor(ColorIds.text));
										 row.addView(tt);
									}
								}
							}
						}
						break;
					case ITEM: 
						
						// An image, followed to its right by the text of block 0, which wraps its
						// content.
						img = new ImageView(getContext());
						img.setImageBitmap(chart.getBitmap(myRow.node.getIndex()));
						img.setId(ViewIds.legendImage);
						
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (GeoUtils.dpToPx(150), ViewGroup.LayoutParams.WRAP_CONTENT);
						params.addRule (RelativeLayout.CENTER_VERTICAL);
						img.setLayoutParams(params);
						
						row.addView(img);
						
						tt = new TextView(getContext());
						tt.setId(ViewIds.legendText);
						
						params = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						params.addRule (RelativeLayout.RIGHT_OF, img.getId());
						params.addRule (RelativeLayout.CENTER_VERTICAL);
						tt.setLayoutParams(params);
						
						 tt.setText(myRow.node.getBlockAttributes(0).getText(language));
						 tt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
						 tt.setTextColor(getResources().getColor(ColorIds.text));
						row.addView(tt);
						
						break;
					}
				
				return row;
		  }
	}
	
	private UUID getChartGuid() {
		UUID ret = null;
		Bundle b = getArguments();
		if (b != null){
			String guidString = getArguments().getString("ChartGUID");
			if (guidString != null && guidString.length() > 0)
				ret = UUID.fromString(guidString);
		}
		return ret;
	}
	
	
	/**
	 * Classifies node and appends its row before recursing, so rows come out in pre-order with
	 * each section above its descendants. Checks run in order: unindexed and blockless is MAIN at
	 * the top level (null parent) and SUB below it; unindexed with blocks is HEADER; indexed with
	 * more than one block is HEADERITEM; anything else, such as an indexed section with one block,
	 * is ITEM.
	 */
	private void addRowsRecursive(LegendSection parent, LegendSection node) {
		RowType r = RowType.MAIN;
		if (parent == null && (node.getIndex() == -1) && (node.getBlockCount() == 0))
			r = RowType.MAIN;
		else if ((node.getIndex() == -1) && (node.getBlockCount() == 0))
			r = RowType.SUB;
		else if ((node.getIndex() == -1) && (node.getBlockCount() > 0))
			r = RowType.HEADER;
		else if ((node.getIndex() > -1) && (node.getBlockCount() > 1))
			r = RowType.HEADERITEM;
		else
			r = RowType.ITEM;	
		
		Row myRow = new Row();
		myRow.type = r;
		myRow.node = node;
		rows.add(myRow);

		for(int k =0; k < node.getChildren().size(); k++ ) {
			// Passes node as parent, so only the first level of calls can produce MAIN rows.
			addRowsRecursive(node, (LegendSection) node.getChildren().get(k));
		}
	}
	
	/**
	 * Legend reader shared with RowAdapter, which takes row bitmaps from it by section index; it
	 * is null until onActivityCreated loads it.
	 */
	ImageFileReader chart = null;
	ArrayList<Row> rows = new ArrayList<Row>();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		
		UUID chartGuid = getChartGuid();
		ChartNode chartNode = ChartManager.getInstance().findChart(chartGuid);
		
		ChartSettings settings = ChartSettings.getInstance();
		// The legend file name comes from the chart's own info and is resolved against the
		// directory currently set in ChartSettings.
		StorageFile file = new StorageFile(settings.getCurrentDir(), chartNode.getOwner().getView().getInfo().getLegendFileName());
		
		chart = new ImageFileReader();
		// A load failure is printed and the legend list is left empty.
		try {
			chart.load(file);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// The root itself gets no row; each of its children starts a recursion with a null parent.
		LegendSection nn = chart.getRoot();
		
		for(int k =0; k < nn.getChildren().size(); k++ ) {
			addRowsRecursive(null, (LegendSection) nn.getChildren().get(k));
		}

		setListAdapter(new RowAdapter(getActivity(), LayoutIds.legendRow, rows));
	}
}
