/*
 * Shows the screen where the user switches built-in forecast sources and imported forecast files
 * on or off as map layers, and edits each layer's settings. onCreate builds a toggle button per
 * built-in source id and per known parameter of each file in the imported weather folder,
 * restoring checked state and LayerSettings from SharedPreferences. Checking a data-backed layer
 * tests whether its stored data is fresh and whether it covers the map box from the intent, and
 * offers a download when it is not. Long clicks open a per-layer dialog that reads and writes
 * through loadValuesLayer and saveValuesLayer. Everything is written back to preferences in
 * onBackPressed.
 */
package com.seltefen.stwingpsmarinelibrary;

import androidx.fragment.app.FragmentActivity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.actcode.ActCodeStore;
import app.actcode.DeviceId;
import app.chartupdate.ConfigIds;
import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.core.GeoUtils;
import app.overlay.MapContext;
import app.weather.CurrentLayer;
import app.weather.CurvedGridIsoLayer;
import app.weather.ForecastSources;
import app.weather.ForecastSources.Source;
import app.weather.Downloader;
import app.weather.ImportedSource;
import app.weather.MeteoTidesDialogFragment;
import app.weather.LayerSettings;
import app.weather.MeteoDataSource;
import app.weather.PrecipitationLayer;
import app.weather.RectangularWaterLevelLayer;
import app.weather.TemperatureLayer;
import app.weather.TemperatureLayer2;
import app.weather.UpdateDialog;
import app.weather.UpdateListener;
import app.weather.VelocityArrowLayer;
import app.weather.WaveLayer;
import app.weather.WaveModelSource;
import app.weather.WindSettingsDialog;
import app.weather.WindSpeedLayer;
import app.weather.WindVectorLayer;


import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

public class MeteoTidesActivity extends FragmentActivity {
  
  /**
   * Toggle buttons keyed by the string form of a built-in button id, or by
   * "fileName-layerClassName" for an imported file's parameter; settings uses the same keys.
   */
  HashMap<String, ToggleButton> buttons = new HashMap<String, ToggleButton>();
  /**
   * Each entry is created in onCreate for every button found, so saving in onBackPressed can read
   * it without a null check; saveValuesLayer replaces entries wholesale.
   */
  HashMap<String, LayerSettings> settings = new HashMap<String, LayerSettings>();
  
  /**
   * General settings held as raw text while the screen is open; they are sanitized only when
   * written out in onBackPressed.
   */
  private String currentsScale;
  private String tideScale;
  private int currentsScalePos, numberDensityPos;
  
  /**
   * Set in onCreate from the activation code store; it only decides whether the weather feature
   * drop-down is shown.
   */
  private boolean hasFeature = false;
  /**
   * The button last long-clicked, recolored later by saveValuesLayer when its dialog saves.
   */
  private ToggleButton pendingButton;
  /**
   * Imported file name to its inflated panel, used by updateLabel to find the date label and by
   * refreshLabels to list imported sources.
   */
  private HashMap<String, View> importedViews = new HashMap<String, View>();
  /**
   * Imported layer keys in the order their buttons were created; onBackPressed saves them and
   * joins them into settingsLabelString.
   */
  private ArrayList<String> importedKeys = new ArrayList<String>();
  private SharedPreferences prefs;
  
  /**
   * True only when the map box from the intent lies strictly inside the source's stored
   * west/north/east/south bounds. The box is read as [west, north, east, south]: bounds 2, 55, 8,
   * 50 and a box of 3, 54, 7, 51 give true, while a box touching an edge gives false. With no
   * stored bounds every value is NaN, every comparison is false, and the result is false.
   */
  private boolean isBboxInside(Source source) {
    boolean isInside = false;
    Bundle extras = getIntent().getExtras();
    double[] bbox = extras.getDoubleArray("mapview_bbox");
    float west = prefs.getFloat("west_" + source.name(), Float.NaN);  
    float north = prefs.getFloat("north_" + source.name(), Float.NaN);  
    float east = prefs.getFloat("east_" + source.name(), Float.NaN);  
    float south = prefs.getFloat("south_" + source.name(), Float.NaN);  
    isInside = bbox[0] > west && bbox[1] < north && bbox[2] < east && bbox[3] > south;
    return isInside;
  }

  /**
   * True while the current time is before the next update time the source's data source derives
   * from the stored start date. A missing or non-positive start date counts as not fresh, so a
   * source with no data always leads to the download dialog.
   */
  private boolean isFresh(Source source) {
    boolean isFresh = false;
    long dateFrom = prefs.getLong("dateFrom_" + source.name(), -1);
    if (dateFrom <= 0) 
      return false;
    long now = System.currentTimeMillis();
    long nextUpdate = ForecastSources.createDataSource(source.name()).nextUpdateTime(dateFrom);
    isFresh = now < nextUpdate;
    
    return isFresh;
  }
  
  /**
   * Recolors child drawables 0, 2 and 3 of the button's state-list background. It requires a
   * background that is a DrawableContainer whose children at those indices are GradientDrawables;
   * otherwise the casts throw.
   */
  private void tintButton(ToggleButton button, int color) {
    // Tint the state drawables of the button background.
    final ToggleButton btn = button;
    // mutate gives this button its own drawable state, so changing the colors does not also
    // recolor other buttons that share the same background resource.
    btn.getBackground().mutate();
    DrawableContainer drawable = (DrawableContainer)(btn.getBackground());
    Drawable[] sublayers = ((DrawableContainer.DrawableContainerState)drawable.getConstantState()).getChildren();
    
    GradientDrawable temp = (GradientDrawable)sublayers[0];
    temp.setColor(color);
    
    temp = (GradientDrawable)sublayers[2];
    temp.setColor(color); 

    temp = (GradientDrawable)sublayers[3];
    temp.setColor(color);
  }

  /**
   * Shows the date range of one source under its button, or hides the label when the source has no
   * data. A built-in source is found by matching its enum name; any other id is treated as an
   * imported file name.
   */
  private void updateLabel(String sourceIdStr) {
    final String sourceId = sourceIdStr;
    // Get the date fields to display
    String dateFields = formatDateRange(sourceId);
    
    // Now find the label view of the source, which shows the date field information.
    View v = null;
    Source sId = null;
    // Linear search over all Source values; the first name match gives the label view id.
    for (Source s: ForecastSources.Source.values()) {
      if (s.name().equals(sourceIdStr)) {
        v = findViewById(ForecastSources.getSourceLabelId(s));
        // Important, for the correct ID, so the next outer if() is not executed
        sId = s; 
        break;
      }
    }
    
    // Not a basic source, so it's an imported source, find the view.
    if (sId == null) {
      // Imported panels are registered in onCreate only for files with at least one parameter, so
      // other names leave v null and the method returns without changes.
      View parent = importedViews.get(sourceId);
      if (parent != null) {
        v = parent.findViewById(ViewIds.importedDateLabel);
      }
    }
    if (v == null)
      return;
    // formatDateRange returns an empty string when no start date is stored, which hides the label.
    if (dateFields.length() > 0) {
      v.setVisibility(View.VISIBLE);
      ((TextView)v).setText(dateFields);
    } else 
      v.setVisibility(View.GONE);

    // Force a repaint
    findViewById(android.R.id.content).invalidate();
  }
  
  // Returns the preference key of the wind speed layer that belongs to the given key.
  public static String sourceKey(String keyId) {
    String key = null;
    
    // A result of 0 means the key is not a known label id, so an imported-style key
    // "sourceName-WindSpeedLayerClass" is built. Known wind buttons map to the string id of their
    // paired wind speed button; any other known id gives an empty key.
    int i = ForecastSources.findLabelId(keyId);
    if (i == 0) {
      // Not found. Construct a key from the source name:
      key = ForecastSources.getSourceNameFromId(keyId);
      key = key + "-" + WindSpeedLayer.class.getName();
    }
    else {
      if (i == ViewIds.firstWindButton) {
        key = "" + ViewIds.firstWindSpeedButton; 
      }
      else if (i == ViewIds.secondWindButton) {
        key = "" + ViewIds.secondWindSpeedButton;   
      }
      else if (i == ViewIds.thirdWindButton) {
        key = "" + ViewIds.thirdWindSpeedButton; 
      }
      else if (i == ViewIds.fourthWindButton) {
        key = "" + ViewIds.fourthWindSpeedButton; 
      } else {
        key = "";
      }
    }
    return key;
  }
  
  private void uncheckIfNoData(Source source) {
    // Uncheck all buttons of this source if it has no data.
    if (prefs.getLong("dateFrom_" + source.name(), -1) == -1) {
      for (int buttonId: ForecastSources.labelIds) {
        Source s = ForecastSources.getSourceById(buttonId);
        if (s != null && s.equals(source)) {
          // This is a button that matches the currently defunct forecast source
          ToggleButton btn = (ToggleButton)findViewById(buttonId);
          if (btn != null)
            btn.setChecked(false);
        }
      }
    }
  }
  
  /**
   * True when no built-in button id has a true preference, including when the id list is empty;
   * ids are read under their string form, as onBackPressed writes them.
   */
  public static boolean noSourcesEnabled(SharedPreferences prefs) {
    boolean noSources = true;
    int[] ids = ForecastSources.labelIds;
    for (int id: ids) {      
      noSources = noSources && !prefs.getBoolean("" + id, false);
    }
    return noSources;
  }
  

  /**
   * Builds the screen in order: choose the layout, open preferences, load general settings, wire
   * the built-in buttons, then build a panel for each imported file, and finally fill every date
   * label. The preferences must be opened before the loops because both read checked state and
   * settings from them.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout is picked from the feature number of the stored activation code for this package,
    // device and product code; only the two listed values select the alternate layout.
    int featuresOfActCode = ActCodeStore.getInstance().getActCodeNumber(
        getPackageName(), DeviceId.getDeviceId2(this), 
        getResources().getInteger(ConfigIds.productCode));
    if (featuresOfActCode == 69633 || featuresOfActCode == 102403) {
      setContentView(LayoutIds.meteoTidesAltLayout);
    } else {
      setContentView(LayoutIds.meteoTidesLayout);
    }
    prefs = getSharedPreferences("Seltefen.Navigation.MeteoTides", MODE_PRIVATE);
    // Check if the activation code has enough features
    ActCodeStore store = ActCodeStore.getInstance();
    // The feature flag is set when the store finds the given code at or after index 0.
    if (store.indexOfActCode(65682, 0) >= 0)
      hasFeature = true;
    View dropDown = findViewById(ViewIds.weatherFeatureView);
    if (dropDown != null)
      dropDown.setVisibility(hasFeature? View.VISIBLE : View.GONE);
    // Defaults used on first start, before onBackPressed has saved anything.
    currentsScale = prefs.getString("currentsScale", "35");
    currentsScalePos = prefs.getInt("currentsScaleSpinnerPos", 1);
    numberDensityPos = prefs.getInt("numberDensityPos", 0);
    tideScale = prefs.getString("tideScale", "25");

    // Loop over the button ids and set up their toggle buttons.
    for (int id: ForecastSources.labelIds) {
      // A label id without a view in the chosen layout is skipped, so buttons and settings never
      // hold it.
      ToggleButton btn = (ToggleButton)findViewById(id);
      if (btn == null) {
        continue;
      }
      buttons.put("" + id, btn);
      // Checked state is restored before the change listener is attached, so restoring it does not
      // trigger the freshness check or a download dialog.
      btn.setChecked(prefs.getBoolean("" + id, false));
      String key = "settings-" + id;
      String value = prefs.getString(key, "");
      settings.put("" + id, 
          new LayerSettings(
              ForecastSources.getLayerClassName("" + id), value));
      // Long click opens the layer dialog for this key. The button is then tinted with the layer's
      // stored layerType, which holds a palette color, or with the fixed fallback value when it is
      // -1.
      btn.setOnLongClickListener(new SourceLongClickListener("" + id));

      // Set colors on buttons.
      tintButton(btn, 
           settings.get("" + id).layerType != -1? settings.get("" + id).layerType
               : -6970946);
      // Now connect a listener that checks if the layer needs fresh data.
      class SourceCheckListener implements CompoundButton.OnCheckedChangeListener {
        private int paramId;
        
        SourceCheckListener(int id) {
          this.paramId = id;
        }
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
            boolean isChecked) {
          // Anything that connects to a data source should take into account the
          // possibility of its data being old, and this check is done here.
          boolean checked = isChecked;
          // Only turning a layer on is checked; turning it off needs no data.
          if (checked) {
            String type = ForecastSources.getLayerClassName("" + paramId);
            // Only layer types that draw downloaded forecast data reach the check; wind speed
            // layers are not listed.
            if (type.equals(WindVectorLayer.class.getName()) || type.equals(PrecipitationLayer.class.getName())
                || type.equals(TemperatureLayer.class.getName()) || type.equals(TemperatureLayer2.class.getName())
                || type.equals(CurrentLayer.class.getName()) || type.equals(VelocityArrowLayer.class.getName())
                || type.equals(RectangularWaterLevelLayer.class.getName()) || type.equals(CurvedGridIsoLayer.class.getName()) 
                || type.equals(WaveLayer.class.getName())) {
              // Is it time to download new data?
              // Get the prefs, and check
              final Source source = ForecastSources.getSourceById(paramId);
              // The dialog decides whether anything is shown; fresh data that covers the map box
              // leads only to the no-data uncheck.
              showDownloadDialog(source, isFresh(source), isBboxInside(source));
            }
          }
        }
      }
      btn.setOnCheckedChangeListener(new SourceCheckListener(id));
    }
    
    
    // Also manage the imported options panels
    File dir = new File(GeoUtils.getStorageRoot() + "/seltefen/weather/imported/");
    // Creates the imported folder on first use so listing it below finds an empty directory.
    if (!dir.exists())
      dir.mkdirs();

    ArrayList<String> fileNames = new ArrayList<String>();
    // list returns null if the path is not a readable directory, in which case no imported panels
    // are built.
    String list2[] = dir.list();
    LinearLayout parent = (LinearLayout)findViewById(ViewIds.importedSourcesLayout);
    
    if (list2 != null) {
      for (String name: list2) {
        String fileName = GeoUtils.getStorageRoot() + "/seltefen/weather/imported/" + name;
        // Only regular files are read; subdirectories are ignored.
        if (new File(fileName).isFile()) {
          // Step 1, get the file and read its header
          ImportedSource file = new ImportedSource(name);
          // Check the length against the stored preferences, if it matches, we can avoid reading
          // this header every time.
          int[] intarray;
          // The cached parameter list is used only when a length was stored and still equals the
          // file's current length; any size change forces the header to be parsed again.
          long length = prefs.getLong("importedFile_" + name, -1);
          if (length != -1 && length == new File(fileName).length()) {
            // The actual file length matches the previously stored length, get the fields
            // from preferences.
             String paramString = prefs.getString("importedFile_" + name + "_paramIDs", "");
             // Cached ids are separated by semicolons. "3;7" gives [3, 7]; an empty entry becomes
             // -1, so an empty cached string gives a single -1 entry and the file is not skipped
             // by the length check below.
             String[] array = paramString.split(";");
             intarray = new int[array.length];
             for (int i = 0; i < array.length; i++)
               intarray[i] = array[i].length() > 0? Integer.valueOf(array[i]) : -1; 
             
          } else {
            // We'll have to parse the file again, since something changed
            file.load();
            intarray = new int[file.paramIds.size()];
            for (int i = 0; i < intarray.length; i++)
              intarray[i] = file.paramIds.get(i);
          }
          // Step 2, add it to the list of names, if it has 1 or more pars in it.
          if (intarray.length == 0)
            continue;
          // fileNames collects the files that get a panel.
          fileNames.add(name);
          // A layout with one imported file, plus its fields.
          View sourceView = getLayoutInflater().inflate(LayoutIds.importedSourceLayout, null);
          // The caption shows the plain file name, which is also the key prefix used below.
          TextView fileCaption = (TextView)sourceView.findViewById(ViewIds.importedFileName);
          fileCaption.setText(name);
          // A button for each of these
          MeteoDataSource.Parameter param;
          // Each parameter code is looked up in the file's code-to-parameter map; codes with no
          // entry are skipped.
          for (int paramCode: intarray) {
            param = file.paramsByCode.get(paramCode);
            // The new button is replaced by the matching button from the inflated panel for each
            // known parameter; for an unknown parameter the loop continues and it is discarded.
            ToggleButton btn = new ToggleButton(this);
            if (param == null)
              continue;
            String paramName = null;
            // Each listed parameter shows the panel button for that kind of data and selects the
            // layer class drawn from it; pressure is drawn by TemperatureLayer.
            switch (param) {
            case WindXComp:
              paramName = WindVectorLayer.class.getName();
              btn = (ToggleButton)sourceView.findViewById(ViewIds.importedWindButton);
              btn.setVisibility(View.VISIBLE);
              break;
            case Temperature:
              paramName = TemperatureLayer2.class.getName();
              btn = (ToggleButton)sourceView.findViewById(ViewIds.importedTemperatureButton);
              btn.setVisibility(View.VISIBLE);
              break;
            case Precipitation:
              paramName = PrecipitationLayer.class.getName();
              btn = (ToggleButton)sourceView.findViewById(ViewIds.importedPrecipitationButton);
              btn.setVisibility(View.VISIBLE);
              break;
            case CurrentU:
              paramName = CurrentLayer.class.getName();
              btn = (ToggleButton)sourceView.findViewById(ViewIds.importedCurrentButton);
              btn.setVisibility(View.VISIBLE);
              break;
            case WavesHeightXComp:
              paramName = WaveLayer.class.getName();
              btn = (ToggleButton)sourceView.findViewById(ViewIds.importedWavesButton);
              btn.setVisibility(View.VISIBLE);
                  break;
            case Pressure:
              paramName = TemperatureLayer.class.getName();
              btn = (ToggleButton)sourceView.findViewById(ViewIds.importedPressureButton);
              btn.setVisibility(View.VISIBLE);
              break;
            default:
              // Not a known paramName
              continue;
            }
            // Keys combine file name and layer class, for example "file.grb-" followed by the wind
            // vector class name; onBackPressed splits at the last dash to recover the class.
            final String key = name + "-" + paramName;
            // Unlike the built-in buttons, imported buttons keep their checked state and settings
            // under the key itself, with a "settings-" prefix.
            btn.setChecked(prefs.getBoolean(key, false));
            String value = prefs.getString("settings-" + key, "");
            settings.put(key, new LayerSettings(paramName, value));

            btn.setOnLongClickListener(new SourceLongClickListener(key));
            // Same color rule as the built-in buttons: layerType -1 means no color was chosen.
            int color = (settings.get(key).layerType == -1) ? -6970946 : settings.get(key).layerType;
            tintButton(btn, color);
            class ImportedCheckListener implements CompoundButton.OnCheckedChangeListener {
              // fileName is the name of the imported file
              private String key, fileName, paramName;
              
              ImportedCheckListener(String key, String fileName, String paramName) {
                this.key = key;
                this.fileName = fileName;
                this.paramName = paramName;
              }
                  
              @Override
              public void onCheckedChanged(CompoundButton paramCompoundButton,
                  boolean paramBoolean) {
              }
            }
            btn.setOnCheckedChangeListener(new ImportedCheckListener(key, name, paramName));
            // Registering the key lets onBackPressed save this button and include it in the label
            // list.
            importedKeys.add(key);
            buttons.put(key, btn);
          }
          // The panel is added even if none of its parameters matched, leaving its buttons hidden.
          parent.addView(sourceView);
          importedViews.put(name, sourceView);
        }
      }
    }
    // Labels are filled only after all imported panels are registered, so their date labels are
    // found.
    refreshLabels();
  }
  
  /**
   * Opens the general settings dialog with a localized title; the tag identifies the fragment in
   * the fragment manager.
   */
  public void onSettingsButtonClick(View v) {
    WindSettingsDialog dialog = new WindSettingsDialog();
    Bundle args = new Bundle();
    args.putString("title", getResources().getString(ResourceIds.settingsTitle));
    dialog.setArguments(args);
    dialog.show(getSupportFragmentManager(), "MTGeneralSettingsTag");
  }

  /**
   * Copies the held general settings into the dialog's view; saveValuesGeneral reads the same four
   * widgets back.
   */
  public void loadValuesGeneral(View fragmentView) {
    ((EditText)fragmentView.findViewById(ViewIds.currentsScaleEdit)).setText(currentsScale);
    ((Spinner)fragmentView.findViewById(ViewIds.currentsScaleSpinner)).setSelection(currentsScalePos);
    ((Spinner)fragmentView.findViewById(ViewIds.numberDensitySpinner)).setSelection(numberDensityPos);
    ((EditText)fragmentView.findViewById(ViewIds.tideScaleEdit)).setText(tideScale);
  }

  /**
   * Fills the layer dialog from the stored settings; an unknown key leaves the dialog's widgets
   * untouched. The color spinner position is found from the color held in layerType.
   */
  public void loadValuesLayer(String key, View fragmentView) {
    LayerSettings layerSettings = settings.get(key);
    if (layerSettings == null)
      return;
    ((Spinner)fragmentView.findViewById(ViewIds.colorSpinner)).setSelection(MeteoTidesDialogFragment.indexOfColor(layerSettings.layerType));
    ((EditText)fragmentView.findViewById(ViewIds.scaleEdit)).setText("" + layerSettings.alpha);
    ((CheckBox)fragmentView.findViewById(ViewIds.primaryOptionCheck)).setChecked(layerSettings.visible);
    ((CheckBox)fragmentView.findViewById(ViewIds.secondaryOptionCheck)).setChecked(layerSettings.showLabels);
    ((CheckBox)fragmentView.findViewById(ViewIds.windSpeedCheck)).setChecked(layerSettings.reversed);
    ((EditText)fragmentView.findViewById(ViewIds.secondaryScaleEdit)).setText("" + layerSettings.speedFactor);
    ((Spinner)fragmentView.findViewById(ViewIds.optionSpinner)).setSelection(layerSettings.arrowStyle);
  }
  
  /**
   * Opens the layer settings dialog for one key, either a built-in button id or an imported
   * "file-class" key.
   */
  public class SourceLongClickListener implements View.OnLongClickListener {
    String key;
    
    public SourceLongClickListener(String key) {
      this.key = key;
    }
    
    @Override
    public boolean onLongClick(View target) {
      // Remembered so that saveValuesLayer can recolor this button once the dialog saves.
      pendingButton = (ToggleButton) target;
      // Show the layer settings dialog
      MeteoTidesDialogFragment layerDefaults = new MeteoTidesDialogFragment();
      // The key must be present in buttons, since its label text is passed to the dialog
      // arguments.
      Bundle args = ForecastSources.createLayerArgs(getResources(), key, (String)buttons.get(key).getText());
      layerDefaults.setArguments(args);
      layerDefaults.show(getSupportFragmentManager(), "dialogTag");
      // Returning true consumes the long press, so it is not also handled as a click.
      return true;
    }
  }
  
  @Override
  public void onBackPressed() {
    // super runs first; the fields read below stay available while the activity finishes.
    super.onBackPressed();
    
    // All screen state is written in one editor and committed once at the end, so partial state is
    // not stored.
    SharedPreferences.Editor extraPrefs = prefs.edit();
    extraPrefs.putString("currentsScale", GeoUtils.sanitize(currentsScale));
    extraPrefs.putInt("currentsScaleSpinnerPos", currentsScalePos);
    extraPrefs.putInt("numberDensityPos", numberDensityPos);
    String tideScaleStr = GeoUtils.sanitize(tideScale);
    extraPrefs.putString("tideScale", tideScaleStr);
    
    // Store the state of the buttons
    for (int buttonId: ForecastSources.labelIds) {
      // Wind speed buttons are not saved here; their state is written through their wind vector
      // button below.
      final ToggleButton btn = (ToggleButton)buttons.get("" + buttonId);
      // Skip the wind speed buttons.
      if (btn == null || ForecastSources.getLayerClassName("" + buttonId).equals(WindSpeedLayer.class.getName()))
        continue;
      // Ids are stored as strings, matching how onCreate and noSourcesEnabled read them.
      extraPrefs.putBoolean(String.valueOf(buttonId), btn.isChecked());
      LayerSettings value = settings.get("" + buttonId);
      // For a wind vector button, the paired wind speed key from sourceKey is on only when the
      // button is checked and its settings have reversed set, the flag shown by the wind speed
      // check box.
      extraPrefs.putString("settings-" + buttonId, value.toString());
      // For wind buttons, also store whether the wind speed layer is on
      if (ForecastSources.getLayerClassName("" + buttonId).equals(WindVectorLayer.class.getName()))
        extraPrefs.putBoolean(sourceKey("" + buttonId), buttons.get("" + buttonId).isChecked() && settings.get("" + buttonId).reversed);
    }
    // Do the same for the imported ones
    String labelString = "";
    // Every imported key goes into the label list, even when its button is missing and the rest is
    // skipped.
    for (String key: importedKeys) {
      labelString += (key + ";");
      ToggleButton btn = (ToggleButton)buttons.get(key);
      if (btn == null)
        continue;
      extraPrefs.putBoolean(key, btn.isChecked());
      extraPrefs.putString("settings-" + key, GeoUtils.sanitize(settings.get(key).toString()));
      // Index just past the last dash: for "f.grb-WindVectorClass" the suffix is the class name
      // and the prefix "f.grb-" is reused to build the wind speed key, which is written from the
      // reversed flag alone.
      int i = key.lastIndexOf('-') + 1;
      if (key.substring(i).equals(WindVectorLayer.class.getName()))
        extraPrefs.putBoolean(key.substring(0,i) + WindSpeedLayer.class.getName(), settings.get(key).reversed);        
    }
    // Drops the trailing separator, so keys a and b give "a;b"; no keys give an empty string.
    if (labelString.length() > 0)
      labelString = labelString.substring(0,labelString.length()-1);
    extraPrefs.putString("settingsLabelString", GeoUtils.sanitize(labelString));
    // commit writes synchronously, so the stored values are in place when this method returns.
    extraPrefs.commit();
  }

  /**
   * Reads the general settings back from the dialog into fields; nothing is stored until
   * onBackPressed.
   */
  public void saveValuesGeneral(View fragmentView) {
    currentsScale = ((EditText)fragmentView.findViewById(ViewIds.currentsScaleEdit)).getText().toString();
    currentsScalePos = ((Spinner)fragmentView.findViewById(ViewIds.currentsScaleSpinner)).getSelectedItemPosition();
    numberDensityPos = ((Spinner)fragmentView.findViewById(ViewIds.numberDensitySpinner)).getSelectedItemPosition();
    tideScale = ((EditText)fragmentView.findViewById(ViewIds.tideScaleEdit)).getText().toString(); 
    
  }

  /**
   * Returns the parsed value, or the fallback for text that is not a number: "1.5" gives 1.5,
   * "abc" gives the fallback.
   */
  private static float parseScale(String text, float fallback) {
    try {
      return Float.parseFloat(text);
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  /**
   * Builds fresh settings from the dialog, starting from LayerSettings defaults, and replaces any
   * stored entry for the key. pendingButton must have been set by a long click before this is
   * called when a color is selected.
   */
  public void saveValuesLayer(String key, View fragmentView) {
    LayerSettings layerSettings = new LayerSettings();
    int colorPos = ((Spinner)fragmentView.findViewById(ViewIds.colorSpinner)).getSelectedItemPosition();
    // A spinner with no selection reports -1, which keeps the default layerType and skips
    // recoloring.
    if (colorPos >= 0)
      layerSettings.layerType = MeteoTidesDialogFragment.colorPalette[colorPos];
    // The scale field holds alpha, the value loadValuesLayer writes into it.
    String scaleText = ((EditText)fragmentView.findViewById(ViewIds.scaleEdit)).getText().toString();
    // An empty field keeps the default scale. Text that is not a number also keeps the default.
    layerSettings.alpha = scaleText.length() > 0 ? parseScale(scaleText, layerSettings.alpha) : layerSettings.alpha;
    layerSettings.visible = ((CheckBox)fragmentView.findViewById(ViewIds.primaryOptionCheck)).isChecked();
    layerSettings.showLabels = ((CheckBox)fragmentView.findViewById(ViewIds.secondaryOptionCheck)).isChecked();
    layerSettings.reversed = ((CheckBox)fragmentView.findViewById(ViewIds.windSpeedCheck)).isChecked();
    String secondaryScaleText = ((EditText)fragmentView.findViewById(ViewIds.secondaryScaleEdit)).getText().toString();
    // Same rule for the secondary scale: empty or non-numeric text keeps the default speedFactor.
    layerSettings.speedFactor = secondaryScaleText.length() > 0 ? parseScale(secondaryScaleText, layerSettings.speedFactor) : layerSettings.speedFactor;
    layerSettings.arrowStyle = ((Spinner)fragmentView.findViewById(ViewIds.optionSpinner)).getSelectedItemPosition();
    // Recolor the button that opened the settings dialog
    if (colorPos != -1)
      tintButton(pendingButton, MeteoTidesDialogFragment.colorPalette[colorPos]);
    // The new settings are kept only in memory until onBackPressed writes them.
    settings.put(key, layerSettings);
  }
  
  /**
   * Starts the download for one source with a listener that reports back here. Each source picks
   * its own Downloader call; a source with no case starts nothing and the listener is never
   * called.
   */
  void downloadSource(Source source) {

    final Source src = source;
    final String sourceName = source.name();
    final MeteoTidesActivity act = this;
    UpdateListener listener = new UpdateListener() {
      
      // The dialog is dismissed only when it exists, has a dialog, and is still added to its
      // fragment manager.
      private void dismissDialog(UpdateDialog dialog) {
        if (dialog != null && dialog.getDialog() != null)
          if (dialog.isAdded())
            dialog.dismiss();
      }
      
      @Override
      public void onSuccess(UpdateDialog dialog) {
        dismissDialog(dialog);
        // All was OK
        MapContext.onSourceUpdated(src);
        // After a successful update the labels are refreshed so the new date range appears.
        refreshLabels();
      }
      
      @Override
      public void onFailure(UpdateDialog dialog) {
        // This should give a toast that 
        // 1. downloads have failed, and
        // 2. special case: when there is no internet connection, give a toast that explains that.
        System.err.println("Downloading didn't succeed");
        dismissDialog(dialog);
        // The failure toast tells apart a missing network connection from other failures.
        if (!GeoUtils.isNetworkAvailable(act)) {
          Toast.makeText(act, getResources().getString(ResourceIds.noConnectionText), Toast.LENGTH_LONG)
          .show();
        } 
        else {
          Toast.makeText(act, getResources().getString(ResourceIds.downloadFailedText), Toast.LENGTH_LONG)
          .show();
        }
        // Buttons are unchecked only when the source still has no stored data; older data keeps
        // them on.
        uncheckIfNoData(src);
      }
    };
    // The fixed numbers passed for the four current sources are handed to the downloader
    // unchanged.
    switch (src) {
      case ugrib:
        new Downloader(this).updateGribForActivity(listener, sourceName, this);
        break;
      case bsh_ns:
        new Downloader(this).getBshCurrents(listener, 38, this);
        break;
      case bsh_gbi:
        new Downloader(this).getBshCurrents(listener, 39, this);
        break;
      case bsh_bs:
        new Downloader(this).getBshCurrents(listener, 43, this);
        break;
      case bsh_gba:
        new Downloader(this).getBshCurrents(listener, 44, this);
        break;
      case noaa:
        new Downloader(this).getNoaaGribForActivity(listener, this);
        break;
      case yrno_ce:
        new Downloader(this).getYrnoForecast(listener, "yrno_ce", this);
        break;
      case yrno_ne:
        new Downloader(this).getYrnoForecast(listener, "yrno_ne", this);
        break;
      case kustfijn:
        new Downloader(this).showGribTypeDialog(listener, this);
        break;
      case harmonie:
        new Downloader(this).getHarmonie(listener, this);
        break;
      case noaawaves:
        new Downloader(this).getNoaaWavesForActivity(listener, this);
        break;
      case rwswaves_ns: case rwswaves_ym: case rwswaves_mm: case rwswaves_vrm:
        new Downloader(this).downloadRegionFile(listener, this, WaveModelSource.sourceName(source)); break;
      default:
    }
  }
  
  protected void refreshLabels() {
    GeoUtils.trace();
    // Built-in sources first, then every imported file with a panel.
    for (Source source: ForecastSources.sources) 
      updateLabel(source.name());
    Set<String> keys = importedViews.keySet();
    for (String sourceId : keys) 
      updateLabel(sourceId);
  }
  
  public void showDownloadDialog(final Source source, boolean isFresh, boolean bbInside) {
    // No download needed, only uncheck the buttons if there is no data.
    if (isFresh && bbInside) {
      // No download is offered, but a source with no data still has its buttons unchecked.
      uncheckIfNoData(source);
      return;
    }
    // We'll show the download dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The title combines the source's localized title with the update title.
    String text = ForecastSources.getSourceTitle(getResources(), source.name()) 
            + " " + getResources().getString(ResourceIds.updateTitle);
    builder.setTitle(text);
    text = "";
    // A missing start date shows only the no-data text; otherwise the message states freshness and
    // coverage, for example outdated data with the area covered.
    if (prefs.getLong("dateFrom_" + source.name(), -1) < 0) {
      text += getResources().getString(ResourceIds.noDataText) + "\n";
    } else {
      text += "" + (isFresh? getResources().getString(ResourceIds.dataFreshText) + " "
          : getResources().getString(ResourceIds.dataOutdatedText) + " ")
          + (bbInside? getResources().getString(ResourceIds.areaCoveredText) 
              : getResources().getString(ResourceIds.areaNotCoveredText))
              + "\n";
    }
    // The download question always ends the message.
    text += getResources().getString(ResourceIds.downloadQuestion);
    builder.setMessage(text);
    builder.setPositiveButton(getResources().getString(ResourceIds.positiveButtonText), 
        new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // Confirming starts the download; labels are refreshed by the listener on success.
        retryDownload(source);
      }
    });
    builder.setNegativeButton(getResources().getString(ResourceIds.negativeButtonText), 
        new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // Declining leaves the button checked only when data exists.
        uncheckIfNoData(source);                
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // Dismissing the dialog with back acts like declining.
        uncheckIfNoData(source);
      }
    });
    // The dialog is not shown while the activity is finishing.
    if (!isFinishing())
      builder.show();
  }
  
  /**
   * Starts the download again; it only delegates to downloadSource.
   */
  public void retryDownload(Source source) {
    downloadSource(source);
  }

  /**
   * Builds "start separator end. next-update-label: next" from the stored dates, or an empty
   * string when no start date is stored (-1). Missing end or next-update dates fall back to 0 and
   * are formatted as that instant.
   */
  public String formatDateRange(final String name) {
    DateFormat df = new SimpleDateFormat();
    long dateFrom = prefs.getLong("dateFrom_" + name, -1);
    df.setTimeZone(TimeZone.getDefault());
    // The start uses SimpleDateFormat's default pattern in the default time zone, while end and
    // next update use the short date-time format.
    String dateLeft = df.format(new Date(dateFrom));
    String dateRight = DateFormat.getDateTimeInstance(
        DateFormat.SHORT, DateFormat.SHORT).format(
             new Date(prefs.getLong("dateTo_" + name, 0)));
    String dateTop = DateFormat.getDateTimeInstance(
        DateFormat.SHORT, DateFormat.SHORT).format(
             new Date(prefs.getLong("dateNextUpdate_" + name, 0)));
    String toStr = " " + getResources().getString(ResourceIds.dateRangeSeparator) + " ";
    String forecastFromStr = ". " + getResources().getString(ResourceIds.nextUpdateLabel) + ": ";
    // Only the start date decides whether the range is shown; updateLabel hides the label on an
    // empty result.
    return dateFrom != -1? dateLeft + toStr + dateRight + forecastFromStr + dateTop : "";
  }

}
