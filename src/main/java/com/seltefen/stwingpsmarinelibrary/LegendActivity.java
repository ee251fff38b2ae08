/*
 * Builds a read-only legend list for one chart from a legend image file. The chart's GUID arrives
 * in the launching intent and is used to find that chart's legend file name. The file is loaded
 * into an ImageFileReader, whose section tree is flattened depth-first into LegendItems. Each item
 * is classified by its index and block count. LegendAdapter then builds a fresh row for each item
 * according to that classification. Rows show localized text, in Dutch or English, and symbol
 * bitmaps taken from the same reader.
 */
package com.seltefen.stwingpsmarinelibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import chartupdate.ColorIds;
import app.chartupdate.LayoutIds;
import chartupdate.MenuIds;
import app.chartupdate.ViewIds;
import app.core.GeoUtils;
import app.core.ImageFileReader;
import app.core.LanguageLookup;
import app.core.LegendSection;
import app.core.StorageFile;
import app.map.ChartManager;
import app.map.ChartNode;
import app.map.ChartSettings;

public class LegendActivity extends Activity {
  /**
   * A flat, display-ordered list filled by collectItems and shared with the adapter, which reads
   * rows from it by position.
   */
  ArrayList<LegendItem> items;
  LegendAdapter adapter;
  ImageFileReader chart;

  private void populateLegend() {

    // The root section itself gets no row; only its descendants are listed.
    LegendSection root = chart.getRoot();
    for (int i = 0; i < root.getChildren().size(); i++) {
      collectItems(null, (LegendSection) root.getChildren().get(i));
    }

    adapter = new LegendAdapter(this, LayoutIds.legend_row, items);
    ListView listView = (ListView) findViewById(ViewIds.legend_list);
    listView.setAdapter(adapter);
    // A cache colour hint of 0 makes the list's scroll cache transparent, so it draws the window
    // background while scrolling.
    listView.setCacheColorHint(0);
    listView.setClickable(false);
  }

  private enum LegendItemType {MAIN, SUB, HEADER, HEADERITEM, ITEM}

  private class LegendItem {
    LegendSection node;
    LegendItemType type;
  }

  /**
   * Adds the node before recursing into its children, so the list holds a pre-order walk. A parent
   * row therefore always comes just before its children's rows. A null parent marks a top-level
   * section.
   */
  private void collectItems(LegendSection parent, LegendSection node) {
    LegendItemType type;
    // Unindexed nodes with no blocks are titles. They become MAIN at the top level and SUB when
    // nested.
    if (parent == null && node.getIndex() == -1 && node.getBlockCount() == 0) {
      type = LegendItemType.MAIN;
    } else if (node.getIndex() == -1 && node.getBlockCount() == 0) {
      type = LegendItemType.SUB;
    } else if (node.getIndex() == -1 && node.getBlockCount() > 0) {
      type = LegendItemType.HEADER;
    } else if (node.getIndex() > -1 && node.getBlockCount() > 1) {
      type = LegendItemType.HEADERITEM;
    } else {
      type = LegendItemType.ITEM;
    }

    LegendItem item = new LegendItem();
    item.type = type;
    item.node = node;

    items.add(item);

    for (int i = 0; i < node.getChildren().size(); i++) {
      collectItems(node, (LegendSection) node.getChildren().get(i));
    }
  }

  private class LegendAdapter extends ArrayAdapter<LegendItem> {
    /**
     * Starts as English and switches to Dutch in the constructor when the device locale's language
     * is nl.
     */
    private LanguageLookup.Language language = LanguageLookup.Language.ENGLISH;

    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    @Override
    public boolean isEnabled(int position) {
      // Every row is disabled, so legend rows cannot be selected or clicked.
      return false;
    }

    public LegendAdapter(Context context, int resource, ArrayList<LegendItem> items) {
      super(context, resource, items);
      if (Locale.getDefault().getLanguage().equalsIgnoreCase("nl")) {
        language = LanguageLookup.Language.DUTCH;
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // convertView is not reused; each call builds a new RelativeLayout row from the shared items
      // list.
      LegendItem p = items.get(position);

      RelativeLayout layout = new RelativeLayout(getContext());
      layout.setClickable(false);
      layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
      layout.setPadding(10, 5, 10, 5);

      switch (p.type) {
        case MAIN: {
          TextView text = new TextView(getContext());
          text.setClickable(false);
          text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          text.setText(p.node.getAttributes().localize(language));
          text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
          text.setTextColor(getResources().getColor(ColorIds.legend_text));

          layout.addView(text);
          break;
        }

        case SUB: {
          TextView text = new TextView(getContext());
          text.setText(p.node.getAttributes().localize(language));
          text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
          text.setTextColor(getResources().getColor(ColorIds.legend_text));

          layout.addView(text);
          break;
        }

        case HEADER: {
          // Each block becomes a text column with id i + 1, placed right of the previous column's
          // id i. With 3 blocks, ids 1 and 2 get 150 px widths and id 3 wraps its content. A
          // single block yields one 150 px column.
          int count = p.node.getBlockCount();
          for (int i = 0; i < count; i++) {
            TextView text = new TextView(getContext());
            text.setId(i + 1);

            // First column
            if (i == 0) {
              RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(150, AbsListView.LayoutParams.WRAP_CONTENT);
              params.addRule(RelativeLayout.CENTER_VERTICAL);
              text.setLayoutParams(params);
            }

            // Last column
            else if (i == count - 1) {
              RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
              params.addRule(RelativeLayout.RIGHT_OF, i);
              params.addRule(RelativeLayout.CENTER_VERTICAL);
              text.setLayoutParams(params);
            }

            // Middle column
            else {
              RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(150, AbsListView.LayoutParams.WRAP_CONTENT);
              params.addRule(RelativeLayout.RIGHT_OF, i);
              params.addRule(RelativeLayout.CENTER_VERTICAL);
              text.setLayoutParams(params);
            }

            text.setText(p.node.getBlockAttributes(i).localize(language));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text.setTextColor(getResources().getColor(ColorIds.legend_text));

            layout.addView(text);
          }

          break;
        }

        case HEADERITEM: {
          if (p.node.getParent() == null) {
            break;
          }

          // Columns follow the parent header's block count so that they line up under the header
          // row.
          int count = p.node.getParent().getBlockCount();
          for (int i = 0; i < count; i++) {
            // Column 0 shows the node's bitmap in place of text, so block attributes shift one
            // column right.
            if (i == 0 && p.node.getIndex() > -1) {
              ImageView view = new ImageView(getContext());
              view.setAdjustViewBounds(true);

              Bitmap image = chart.getBitmap(p.node.getIndex());
              view.setImageBitmap(image);
              view.setId(ViewIds.legend_image);

              RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(150, AbsListView.LayoutParams.WRAP_CONTENT);
              params.addRule(RelativeLayout.CENTER_VERTICAL);
              view.setLayoutParams(params);

              layout.addView(view);
            } else {
              // Skips column 0 when it did not produce an image, leaving that slot empty.
              if (i - 1 < 0) {
                continue;
              }

              TextView text = new TextView(getContext());
              text.setId(i + 1);
              if (i > 0) {
                // Last column
                if (i == count - 1) {
                  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
                  // Column 1 anchors to the image. Later columns anchor to id i, the text added
                  // for column i - 1. With 3 columns, text id 2 sits right of the image and text
                  // id 3 sits right of id 2.
                  params.addRule(RelativeLayout.RIGHT_OF, i == 1 ? ViewIds.legend_image : i);
                  params.addRule(RelativeLayout.CENTER_VERTICAL);
                  text.setLayoutParams(params);
                } else {
                  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(150, AbsListView.LayoutParams.WRAP_CONTENT);
                  params.addRule(RelativeLayout.RIGHT_OF, i == 1 ? ViewIds.legend_image : i);
                  params.addRule(RelativeLayout.CENTER_VERTICAL);
                  text.setLayoutParams(params);
                }

              } else {
                if (i == count - 1) {
                  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
                  params.addRule(RelativeLayout.CENTER_VERTICAL);
                  text.setLayoutParams(params);
                } else {
                  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(150, AbsListView.LayoutParams.WRAP_CONTENT);
                  params.addRule(RelativeLayout.CENTER_VERTICAL);
                  text.setLayoutParams(params);
                }
              }

              // Column i shows block i - 1, so a row has one fewer text column than the header's
              // block count.
              text.setText(p.node.getBlockAttributes(i - 1).localize(language));
              text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
              text.setTextColor(getResources().getColor(ColorIds.legend_text));

              layout.addView(text);
            }
          }

          break;
        }

        case ITEM: {
          ImageView view = new ImageView(getContext());

          Bitmap image = chart.getBitmap(p.node.getIndex());
          view.setImageBitmap(image);
          view.setId(ViewIds.legend_image);

          // The bitmap's pixel width and height are passed through dpToPx to size the image view.
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(GeoUtils.dpToPx(image.getWidth()), GeoUtils.dpToPx(image.getHeight()));
          params.addRule(RelativeLayout.CENTER_IN_PARENT);
          view.setLayoutParams(params);

          RelativeLayout columnLayout = new RelativeLayout(getContext());
          columnLayout.addView(view);
          columnLayout.setId(ViewIds.legend_image_column);

          // A fixed 200 dp column centres images of different sizes, so the text beside them stays
          // aligned.
          params = new RelativeLayout.LayoutParams(GeoUtils.dpToPx(200), AbsListView.LayoutParams.WRAP_CONTENT);
          columnLayout.setLayoutParams(params);

          layout.addView(columnLayout);

          TextView text = new TextView(getContext());
          text.setId(ViewIds.legend_text);

          params = new RelativeLayout.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
          params.addRule(RelativeLayout.RIGHT_OF, columnLayout.getId());
          params.addRule(RelativeLayout.CENTER_VERTICAL);
          text.setLayoutParams(params);
          // Only the first block's text is shown for a plain item.
          text.setText(p.node.getBlockAttributes(0).localize(language));
          text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
          text.setTextColor(getResources().getColor(ColorIds.legend_text));

          layout.addView(text);
          break;
        }
      }

      return layout;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(LayoutIds.activity_legend);
    items = new ArrayList<>();
    chart = null;

    Intent intent = getIntent();
    // The intent must carry the chart's GUID as a valid UUID string, or UUID.fromString throws
    // before the chart lookup.
    String guid = intent.getStringExtra("ChartGUID");

    ChartManager manager = ChartManager.getInstance();
    ChartNode chartNode = manager.findChart(UUID.fromString(guid));
    ChartSettings settings = ChartSettings.getInstance();
    // The legend file name comes from the found chart's owner view info and is resolved against
    // the current chart directory.
    StorageFile file = new StorageFile(settings.getCurrentDir(), chartNode.getOwner().getView().getInfo().getLegendFileName());

    chart = new ImageFileReader();
    try {
      // A load failure is logged and the legend is left empty.
      chart.load(file);
    } catch (IOException e) {
      e.printStackTrace();
      // Returning before populateLegend leaves the list without an adapter, so an empty screen is
      // shown.
      return;
    }

    populateLegend();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // The options menu is inflated from the legend menu resource, and returning true makes it
    // visible.
    inflater.inflate(MenuIds.legend, menu);
    return true;
  }
}
