/*
 * Shows the stored preferences as form widgets and writes them back while the user edits them.
 * bindViews copies each value from the SettingsStore singleton into a field, then finds each
 * widget, shows the value and attaches a listener. Most listeners update their field and call
 * saveSettings, which writes all field-backed keys in one commit. Distances are held in metres,
 * speed in metres per second and intervals in seconds, and are converted to the chosen display
 * units only at the widgets. bindWwNetworkOptions rebuilds the waterway block whenever one of its
 * switches changes, and follow mode, ship class, alarms and tile cache write straight to their
 * stores without using the fields.
 */
package app.route.ui;

import app.fragment.BaseFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.core.AngleFormatter;
import app.core.AngleFormatter.FormatType;
import app.core.GeoUtils;
import app.core.UnitConverter;
import app.core.UnitConverter.Unit;
import app.map.ChartManager;
import app.map.ChartSettings;
import app.settings.SettingsStore;
import com.seltefen.settings.SettingsFragmentsAdaptiveActivity;
import com.seltefen.stwingpsmarinelibrary.MainActivity;
import waterway.RegionMasks;

/**
 * The fields below are the working copy that saveSettings persists. saveSettings writes every one
 * of them, so bindViews must load all of them before any listener can fire. Otherwise defaults
 * such as false, 0 or an empty name would be written over stored values, and a null positionFormat
 * would make getCode throw. Most widgets are optional: each lookup is null-checked, so a layout
 * can leave out any section that is guarded this way.
 */
public class SettingsFragment extends BaseFragment {
    private boolean soundAlarm;
    private boolean preventSleep;
    
    private boolean unitsNautical;
    /**
     * Set from one of three radio buttons and saved as its integer code under positionFormat. Both
     * mappings send any unrecognised value or radio to the degrees-minutes-seconds format.
     */
    private AngleFormatter.FormatType positionFormat;
    
    /**
     * Kept in metres. The field shows it in nautical miles or kilometres, depending on
     * unitsNautical, and its watcher converts the typed value back to metres before saving.
     */
    private float circleDistance;
    private EditText circleDistanceField;
    private TextWatcher circleDistanceWatcher;
    /**
     * Parsed as an integer from its field with no range check, so zero or a negative count is
     * saved as typed.
     */
    private int numberOfCircles;
    private EditText numberOfCirclesField;
    private TextWatcher numberOfCirclesWatcher;
    /**
     * Fraction from 0.0 to 1.0, tied to a 0–100 seek bar through progress / 100.
     */
    private float lightenFactor;
    
    /**
     * Held in seconds but saved in milliseconds (× 1000). Its watcher caps typed values at 600
     * seconds.
     */
    private int trackInterval;
    private EditText trackIntervalField;
    private TextWatcher trackIntervalWatcher;
    
    /**
     * Held in seconds and saved × 1000. Typed values are clamped to 1–10 seconds.
     */
    private int screenUpdateInterval;
    private EditText screenUpdateIntervalField;
    
    /**
     * Loaded and saved here, and compared with the stored value so that saveSettings can flag a
     * change.
     */
    private boolean fullscreen;
    private boolean showTrackNames;
    private CheckBox showTrackNamesBox;
    private boolean showLabelBackground;
    private CheckBox showLabelBackgroundBox;
    private boolean showNewsAtStart;
    private CheckBox showNewsAtStartBox;
    private boolean showUserWptNames;
    private CheckBox showUserWptNamesBox;
    private boolean showWptSubNames;
    private CheckBox showWptSubNamesBox;

    private boolean aisFilterOwnShip;
    private boolean aisFilterMovingShips;
    private boolean aisFilterMovingShipsLabel;
    private boolean aisFilterNames;
    private boolean aisFilterSpeed;
    private boolean aisFilterDistanceOn;
    /**
     * Kept in metres, like circleDistance, and shown in the same large distance unit.
     */
    private float aisFilterDistance;
    private CheckBox aisFilterOwnShipBox;
    private CheckBox aisFilterMovingShipsBox;
    private CheckBox aisFilterMovingShipsLabelBox;
    private CheckBox aisFilterNamesBox;
    private CheckBox aisFilterSpeedBox;
    private boolean aisShipsOnScale;
    private CheckBox aisShipsOnScaleBox;
    private boolean aisShowPredictedTrack;
    private EditText aisFilterDistanceField;
    
    /**
     * Saved exactly as typed; unlike the interval fields, it is not scaled.
     */
    private int aisTimeOut;
    private EditText aisTimeOutField;
    
    private boolean aisCpaAlarm;
    private CheckBox aisCpaAlarmBox;
    /**
     * This threshold and the next one are saved as typed integers. Text that does not parse is
     * ignored without any message.
     */
    private int aisCpaCritical;
    private EditText aisCpaCriticalField;
    private int aisTCpaCritical;
    private EditText aisTCpaCriticalField;
    private boolean aisShowVrel;
    private CheckBox aisShowVrelBox;
    
    private String ownShipName;
    private EditText ownShipNameField;
    /**
     * Parsed with Integer.parseInt, so the field accepts only values that fit in a signed 32-bit
     * int.
     */
    private int ownShipMmsi;
    private EditText ownShipMmsiField;
    /**
     * This field and the dimension fields after it are floats. If the store throws
     * ClassCastException while they are read, bindViews falls back to fixed defaults.
     */
    private float ownShipDepth;
    private EditText ownShipDepthField;
    private float ownShipHeight;
    private EditText ownShipHeightField;
    private float ownShipMinDepthTolerance;
    private EditText ownShipMinDepthToleranceField;
    private float ownShipWidth;
    private EditText ownShipWidthField;
    private float ownShipLength;
    private EditText ownShipLengthField;
    private float ownShipGpsPositionX;
    private EditText ownShipGpsPositionXField;
    private float ownShipGpsPositionY;
    private EditText ownShipGpsPositionYField;
    /**
     * Kept in metres per second. The field shows knots or km/h depending on unitsNautical.
     */
    private float ownShipCruisingSpeed;
    private EditText ownShipCruisingSpeedField;

    private boolean routeShowNameLabel;
    private CheckBox routeShowNameLabelBox;
    private boolean routeShowDistances;
    private CheckBox routeShowDistancesBox;
    private boolean routeShowTimings;
    private CheckBox routeShowTimingsBox;
    private boolean routeAutoSwitchPoints;
    private CheckBox routeAutoSwitchPointsBox;
    private boolean loadWWNetwork;
    private CheckBox loadWWNetworkBox;
    private boolean showWWNetwork;
    private CheckBox showWWNetworkBox;
    private boolean showWWSectionKms;
    private CheckBox showWWSectionKmsBox;
    private boolean showWWStructures;
    private CheckBox showWWStructuresBox;
    private boolean showWWStructureLabels;
    private CheckBox showWWStructureLabelsBox;
    private boolean showWWStructureNameLabels;
    private CheckBox showWWStructureNameLabelsBox;
    /**
     * Bit set with one bit group per region. It starts as all regions and is replaced from the
     * store, or reset to all regions, each time bindWwNetworkOptions runs.
     */
    private int wwNetworkWaterbodyMask = RegionMasks.allRegionsMask;
    private CheckBox waterbodyOneBox;
    private CheckBox waterbodyTwoBox;
    private CheckBox waterbodyThreeBox;
    private CheckBox waterbodyFourBox;

    /**
     * Reloads the five network display flags from the store. Each rebuild of the network block
     * therefore shows exactly what saveSettings has just committed. loadWWNetwork itself is not
     * reread here; it stays as the field holds it.
     */
    private void loadWwFlags() {
        showWWNetwork = SettingsStore.getInstance().isShowWWNetwork();
        showWWSectionKms = SettingsStore.getInstance().isShowWWSectionKms();
        showWWStructures = SettingsStore.getInstance().isShowWWStructures();
        showWWStructureLabels = SettingsStore.getInstance().isShowWWStructureLabels();
        showWWStructureNameLabels = SettingsStore.getInstance().isShowWWStructureNameLabels();
    }

    /**
     * Opens one editor, puts every field under its key and commits once. Every listener that
     * changes a field calls this, so one edit rewrites all of these keys, not just the one that
     * changed.
     */
    private void saveSettings() {
        // Read before any put, so the comparison below sees the value stored before this save
        // rather than the one being written.
        boolean prevFullscreen = SettingsStore.getInstance().isFullscreen();
        
        SharedPreferences.Editor edit = SettingsStore.getInstance().getEditor();
        
        edit.putBoolean("preventSleep", preventSleep);
        edit.putBoolean("soundAlarm", soundAlarm);

        edit.putBoolean("unitsNautical", unitsNautical);
        // Only the large distance and speed units follow the nautical switch. The small distance
        // unit is metres in both branches, so switching to metric writes the KM, M and KMPH codes.
        if (unitsNautical) {
            edit.putInt("unitDistanceLarge", Unit.NMILE.getCode());
            edit.putInt("unitDistanceSmall", Unit.M.getCode());
            edit.putInt("unitSpeed", Unit.KNOT.getCode());
        } else {
            edit.putInt("unitDistanceLarge", Unit.KM.getCode());
            edit.putInt("unitDistanceSmall", Unit.M.getCode());
            edit.putInt("unitSpeed", Unit.KMPH.getCode());
        }
        edit.putInt("positionFormat", positionFormat.getCode());

        // Converts seconds to milliseconds; a field value of 5 is stored as 5000. The key starts
        // with lower-case "screenupdate", and renaming it would write to a different preference.
        edit.putInt("screenupdateInterval", screenUpdateInterval * 1000);

        edit.putBoolean("showNewsAtStart", showNewsAtStart);

        edit.putFloat("circleDistance", circleDistance);
        edit.putInt("numberOfCircles", numberOfCircles);
        edit.putFloat("lightenFactor", lightenFactor);
        // Same seconds-to-milliseconds scaling; 30 seconds is stored as 30000.
        edit.putInt("trackInterval", trackInterval * 1000);
        edit.putBoolean("showTrackNames", showTrackNames);
        // The marker is written only when fullscreen differs from the value stored before this
        // save. Nothing in this method clears it.
        if (fullscreen != prevFullscreen) edit.putInt("fullscreenChanged", 1);
        edit.putBoolean("fullscreen", fullscreen);
        edit.putBoolean("showLabelBackground", showLabelBackground);
        edit.putBoolean("showUserWptNames", showUserWptNames);
        edit.putBoolean("showWptSubNames", showWptSubNames);
        
        edit.putBoolean("aisFilterOwnShip", aisFilterOwnShip);
        edit.putBoolean("aisFilterMovingShips", aisFilterMovingShips);
        edit.putBoolean("aisFilterMovingShipsLabel", aisFilterMovingShipsLabel);
        edit.putBoolean("aisFilterNames", aisFilterNames);
        edit.putBoolean("aisFilterSpeed", aisFilterSpeed);
        edit.putBoolean("aisShipsOnScale", aisShipsOnScale);
        edit.putBoolean("aisShowPredictedTrack", aisShowPredictedTrack);
        // The key is spelled "aisfilterDistanceOn", with a lower-case f, unlike the field name.
        // Changing the spelling would write to a different preference.
        edit.putBoolean("aisfilterDistanceOn", aisFilterDistanceOn);
        edit.putFloat("aisFilterDistance", aisFilterDistance);

        edit.putInt("aisTimeOut", aisTimeOut);

        edit.putBoolean("aisCpaAlarm", aisCpaAlarm);
        edit.putInt("aisCpaCritical", aisCpaCritical);
        edit.putInt("aisTCpaCritical", aisTCpaCritical);
        edit.putBoolean("aisShowVrel", aisShowVrel);

        edit.putString("ownShipName", ownShipName);
        edit.putInt("ownShipMmsi", ownShipMmsi);
        edit.putFloat("ownShipDepth", ownShipDepth);
        edit.putFloat("ownShipMinDepthTolerance", ownShipMinDepthTolerance);
        edit.putFloat("ownShipHeight", ownShipHeight);
        edit.putFloat("ownShipWidth", ownShipWidth);
        edit.putFloat("ownShipLength", ownShipLength);
        edit.putFloat("ownShipGpsPositionX", ownShipGpsPositionX);
        edit.putFloat("ownShipGpsPositionY", ownShipGpsPositionY);
        edit.putFloat("ownShipCruisingSpeed", ownShipCruisingSpeed);

        edit.putBoolean("routeShowNameLabel", routeShowNameLabel);
        edit.putBoolean("routeShowDistances", routeShowDistances);
        edit.putBoolean("routeShowTimings", routeShowTimings);
        edit.putBoolean("routeAutoSwitchPoints", routeAutoSwitchPoints);

        edit.putBoolean("loadWWNetwork", loadWWNetwork);
        edit.putBoolean("showWWNetwork", showWWNetwork);
        edit.putBoolean("showWWSectionKms", showWWSectionKms);
        edit.putBoolean("showWWStructures", showWWStructures);
        edit.putBoolean("showWWStructureLabels", showWWStructureLabels);
        edit.putBoolean("showWWStructureNameLabels", showWWStructureNameLabels);
        // The mask is written only while the waterbody section is visible. When it is hidden, the
        // all-regions value that bindWwNetworkOptions puts in the field never overwrites the
        // stored choice.
        if (!GeoUtils.isWaterbodyHidden(getActivity())) edit.putInt("wwNetworkWaterbodyMask", wwNetworkWaterbodyMask);

        // commit writes synchronously on the calling thread. Each keystroke in a watched text
        // field therefore causes a full write of all these keys.
        edit.commit();
    }
    
    /**
     * Refreshes both distance fields and their unit labels from the metre values, in the unit
     * picked by unitsNautical. Setting a field's text fires that field's watcher if one is
     * attached, and the watcher parses the new text back into metres and saves.
     */
    private void updateDistanceLabels() {
        Unit u = unitsNautical ? Unit.NMILE : Unit.KM;
        TextView textview;
        if (circleDistanceField != null) {
            // Converts the stored metres into the display unit and writes it with Float.toString.
            // The watcher converts back the other way, so the preference stays in metres whichever
            // unit is shown.
            circleDistanceField.setText(Float.toString(UnitConverter.convertFloat(circleDistance, Unit.M, u)));
            textview = (TextView) getView().findViewById(ViewIds.circleDistanceUnitLabel);
            // The unit label is built from a format resource with the unit's symbol inserted. This
            // assumes the label view exists whenever the field does; only the field is
            // null-checked.
            textview.setText(String.format(getResources().getString(ResourceIds.circleDistanceLabelFormat), UnitConverter.symbolOf(u)));
        }
        if (aisFilterDistanceField != null) {
            aisFilterDistanceField.setText(Float.toString(UnitConverter.convertFloat(aisFilterDistance, Unit.M, u)));
            textview = (TextView) getView().findViewById(ViewIds.aisFilterDistanceUnitLabel);
            textview.setText(String.format(getResources().getString(ResourceIds.aisFilterDistanceLabelFormat), UnitConverter.symbolOf(u)));
        }
    }

    /**
     * Builds the waterway network block from the current field and store state. fileRegionsMask
     * holds the regions the loaded charts provide, taken from ChartManager flags. The block is
     * rebuilt after every switch that affects which options are enabled, so enabled states and
     * listeners always match the latest saved flags.
     */
    private void bindWwNetworkOptions(int fileRegionsMask) {
        // Reloads the display flags so that setChecked below uses the values just committed.
        // Because a CompoundButton notifies only when its state actually changes, re-checking a
        // box with an unchanged value does not fire its old listener during a rebuild.
        loadWwFlags();

        showWWNetworkBox = (CheckBox) getView().findViewById(ViewIds.showWwNetworkCheckBox);
        if (showWWNetworkBox != null) {
            // Each display option, and its label, is usable only while the network is set to load.
            // Its checked state is still shown when it is disabled.
            showWWNetworkBox.setEnabled(loadWWNetwork);
            getView().findViewById(ViewIds.showWwNetworkLabel).setEnabled(loadWWNetwork);
            showWWNetworkBox.setChecked(showWWNetwork);
            // Setting a new listener replaces the one attached by a previous rebuild, so repeated
            // rebuilds do not stack callbacks.
            showWWNetworkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showWWNetwork = isChecked;
                    saveSettings();
                }
            });
        }

        showWWSectionKmsBox = (CheckBox) getView().findViewById(ViewIds.showWwSectionKmsCheckBox);
        if (showWWSectionKmsBox != null) {
            showWWSectionKmsBox.setEnabled(loadWWNetwork);
            getView().findViewById(ViewIds.showWwSectionKmsLabel).setEnabled(loadWWNetwork);
            showWWSectionKmsBox.setChecked(showWWSectionKms);
            showWWSectionKmsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showWWSectionKms = isChecked;
                    saveSettings();
                    // Rebuilds the block with fresh chart flags after saving, so the enabled state
                    // of the dependent options follows this change.
                    bindWwNetworkOptions(ChartManager.getInstance().getFlags());
                }
            });
        }

        showWWStructuresBox = (CheckBox) getView().findViewById(ViewIds.showWwStructuresCheckBox);
        if (showWWStructuresBox != null) {
            showWWStructuresBox.setEnabled(loadWWNetwork);
            getView().findViewById(ViewIds.showWwStructuresLabel).setEnabled(loadWWNetwork);
            showWWStructuresBox.setChecked(showWWStructures);
            showWWStructuresBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showWWStructures = isChecked;
                    saveSettings();
                    bindWwNetworkOptions(ChartManager.getInstance().getFlags());
                }
            });
        }

        showWWStructureLabelsBox = (CheckBox) getView().findViewById(ViewIds.showWwStructureLabelsCheckBox);
        if (showWWStructureLabelsBox != null) {
            // Structure labels depend on both the network and the structures switch. Unchecking
            // structures disables this box on the next rebuild but leaves its stored value
            // unchanged.
            showWWStructureLabelsBox.setEnabled(loadWWNetwork && showWWStructures);
            getView().findViewById(ViewIds.showWwStructureLabelsLabel).setEnabled(loadWWNetwork && showWWStructures);
            showWWStructureLabelsBox.setChecked(showWWStructureLabels);
            showWWStructureLabelsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showWWStructureLabels = isChecked;
                    saveSettings();
                    bindWwNetworkOptions(ChartManager.getInstance().getFlags());
                }
            });
        }

        showWWStructureNameLabelsBox = (CheckBox) getView().findViewById(ViewIds.showWwStructureNameLabelsCheckBox);
        if (showWWStructureNameLabelsBox != null) {
            // Name labels need the whole chain: network loaded, structures shown and structure
            // labels shown. The flag is disabled as soon as any one of them is off.
            showWWStructureNameLabelsBox.setEnabled(loadWWNetwork && showWWStructures && showWWStructureLabels);
            getView().findViewById(ViewIds.showWwStructureNameLabelsLabel).setEnabled(loadWWNetwork && showWWStructures && showWWStructureLabels);
            showWWStructureNameLabelsBox.setChecked(showWWStructureNameLabels);
            showWWStructureNameLabelsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showWWStructureNameLabels = isChecked;
                    saveSettings();
                }
            });
        }

        // When the waterbody choice is hidden for this activity, the section is removed from the
        // layout. The mask in memory is reset to all regions, so that every region counts as
        // selected.
        if (GeoUtils.isWaterbodyHidden(getActivity())) {
            // Only the field is reset here. saveSettings skips the mask key while the section is
            // hidden, so the stored selection survives.
            wwNetworkWaterbodyMask = RegionMasks.allRegionsMask;
            if (getView().findViewById(ViewIds.waterbodySection) != null) {
                getView().findViewById(ViewIds.waterbodySection).setVisibility(View.GONE);
            }
        } else {
            if (getView().findViewById(ViewIds.waterbodySection) != null) {
                getView().findViewById(ViewIds.waterbodySection).setVisibility(View.VISIBLE);
            }
            // The visible case reads the user's stored mask, replacing whatever an earlier rebuild
            // left in the field.
            wwNetworkWaterbodyMask = SettingsStore.getInstance().getWwNetworkWaterbodyMask();

            waterbodyOneBox = (CheckBox) getView().findViewById(ViewIds.waterbodyOneCheckBox);
            if (waterbodyOneBox != null) {
                // A region is selectable only if the charts supply all of its bits and the network
                // is loaded. The test (fileRegionsMask & m) == m needs every bit of m, not just
                // one. For example, with file mask 6 (binary 110) and a region mask of 4 the test
                // passes, but with a region mask of 5 it fails.
                if ((fileRegionsMask & RegionMasks.inlandBelgiumMask) == RegionMasks.inlandBelgiumMask
                        && loadWWNetwork) {
                    waterbodyOneBox.setEnabled(true);
                    getView().findViewById(ViewIds.waterbodyOneLabel).setEnabled(true);
                    // The box is checked when all of the region's bits are set in the saved
                    // selection.
                    boolean isChecked = (wwNetworkWaterbodyMask & RegionMasks.inlandBelgiumMask) == RegionMasks.inlandBelgiumMask;
                    waterbodyOneBox.setChecked(isChecked);
                    waterbodyOneBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Checking ORs the region's bits into the mask, and unchecking clears
                            // them with AND NOT. For example, with mask 13 (binary 1101) and
                            // region bits 4, unchecking gives 9 and checking again gives 13. Bits
                            // of other regions are untouched.
                            wwNetworkWaterbodyMask = isChecked
                                    ? (wwNetworkWaterbodyMask | RegionMasks.inlandBelgiumMask)
                                    : (wwNetworkWaterbodyMask & ~RegionMasks.inlandBelgiumMask);
                            saveSettings();
                        }
                    });
                } else {
                    // A region the charts do not supply, or any region while the network is off,
                    // is greyed out. Its checked state is left as it was.
                    waterbodyOneBox.setEnabled(false);
                    getView().findViewById(ViewIds.waterbodyOneLabel).setEnabled(false);
                }
            }

            waterbodyTwoBox = (CheckBox) getView().findViewById(ViewIds.waterbodyTwoCheckBox);
            if (waterbodyTwoBox != null) {
                if ((fileRegionsMask & RegionMasks.inlandGermanyMask) == RegionMasks.inlandGermanyMask
                        && loadWWNetwork) {
                    waterbodyTwoBox.setEnabled(true);
                    getView().findViewById(ViewIds.waterbodyTwoLabel).setEnabled(true);
                    boolean isChecked = (wwNetworkWaterbodyMask & RegionMasks.inlandGermanyMask) == RegionMasks.inlandGermanyMask;
                    waterbodyTwoBox.setChecked(isChecked);
                    waterbodyTwoBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            wwNetworkWaterbodyMask = isChecked
                                    ? (wwNetworkWaterbodyMask | RegionMasks.inlandGermanyMask)
                                    : (wwNetworkWaterbodyMask & ~RegionMasks.inlandGermanyMask);
                            saveSettings();
                        }
                    });
                } else {
                    waterbodyTwoBox.setEnabled(false);
                    getView().findViewById(ViewIds.waterbodyTwoLabel).setEnabled(false);
                }
            }

            waterbodyThreeBox = (CheckBox) getView().findViewById(ViewIds.waterbodyThreeCheckBox);
            if (waterbodyThreeBox != null) {
                if ((fileRegionsMask & RegionMasks.inlandFranceMask) == RegionMasks.inlandFranceMask
                        && loadWWNetwork) {
                    waterbodyThreeBox.setEnabled(true);
                    getView().findViewById(ViewIds.waterbodyThreeLabel).setEnabled(true);
                    boolean isChecked = (wwNetworkWaterbodyMask & RegionMasks.inlandFranceMask) == RegionMasks.inlandFranceMask;
                    waterbodyThreeBox.setChecked(isChecked);
                    waterbodyThreeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            wwNetworkWaterbodyMask = isChecked
                                    ? (wwNetworkWaterbodyMask | RegionMasks.inlandFranceMask)
                                    : (wwNetworkWaterbodyMask & ~RegionMasks.inlandFranceMask);
                            saveSettings();
                        }
                    });
                } else {
                    waterbodyThreeBox.setEnabled(false);
                    getView().findViewById(ViewIds.waterbodyThreeLabel).setEnabled(false);
                }
            }

            waterbodyFourBox = (CheckBox) getView().findViewById(ViewIds.waterbodyFourCheckBox);
            if (waterbodyFourBox != null) {
                if ((fileRegionsMask & RegionMasks.inlandNetherlandsMask) == RegionMasks.inlandNetherlandsMask
                        && loadWWNetwork) {
                    waterbodyFourBox.setEnabled(true);
                    getView().findViewById(ViewIds.waterbodyFourLabel).setEnabled(true);
                    boolean isChecked = (wwNetworkWaterbodyMask & RegionMasks.inlandNetherlandsMask) == RegionMasks.inlandNetherlandsMask;
                    waterbodyFourBox.setChecked(isChecked);
                    waterbodyFourBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            wwNetworkWaterbodyMask = isChecked
                                    ? (wwNetworkWaterbodyMask | RegionMasks.inlandNetherlandsMask)
                                    : (wwNetworkWaterbodyMask & ~RegionMasks.inlandNetherlandsMask);
                            saveSettings();
                        }
                    });
                } else {
                    waterbodyFourBox.setEnabled(false);
                    getView().findViewById(ViewIds.waterbodyFourLabel).setEnabled(false);
                }
            }
        }
    }
    
    /**
     * Fills every field from SettingsStore and then wires each widget present in the layout.
     * getView() is dereferenced throughout, so this must run only once the fragment's view exists.
     * Values are loaded first because every listener ends in saveSettings, which writes all fields
     * at once.
     */
    @Override
    public void bindViews() {
        preventSleep = SettingsStore.getInstance().isPreventSleep();
        unitsNautical = SettingsStore.getInstance().isUnitsNautical();
        positionFormat = SettingsStore.getInstance().getPositionFormat();
        circleDistance = SettingsStore.getInstance().getCircleDistance();
        numberOfCircles = SettingsStore.getInstance().getNumberOfCircles();
        lightenFactor = SettingsStore.getInstance().getLightenFactor();
        
        // Stored milliseconds become whole seconds by integer division, so 30000 gives 30 but 1500
        // gives 1. On the next save that value is written back as 1000.
        trackInterval = SettingsStore.getInstance().getTrackInterval() / 1000;
        showTrackNames = SettingsStore.getInstance().isShowTrackNames();
        fullscreen = SettingsStore.getInstance().isFullscreen();
        showUserWptNames = SettingsStore.getInstance().isShowUserWptNames();
        showWptSubNames = SettingsStore.getInstance().isShowWptSubNames();
        showLabelBackground = SettingsStore.getInstance().isShowLabelBackground();

        aisFilterOwnShip = SettingsStore.getInstance().isAisFilterOwnShip();
        aisFilterMovingShips = SettingsStore.getInstance().isAisFilterMovingShips();
        aisFilterMovingShipsLabel = SettingsStore.getInstance().isAisFilterMovingShipsLabel();
        aisFilterNames = SettingsStore.getInstance().isAisFilterNames();
        aisFilterSpeed = SettingsStore.getInstance().isAisFilterSpeed();
        aisShipsOnScale = SettingsStore.getInstance().isAisShipsOnScale();
        aisShowPredictedTrack = SettingsStore.getInstance().isAisShowPredictedTrack();
        aisFilterDistanceOn = SettingsStore.getInstance().isAisFilterDistanceOn();
        aisFilterDistance = SettingsStore.getInstance().getAisFilterDistance();

        aisTimeOut = SettingsStore.getInstance().getAisTimeOut();

        aisCpaAlarm = SettingsStore.getInstance().isAisCpaAlarm();
        aisCpaCritical = SettingsStore.getInstance().getAisCpaCritical();
        aisTCpaCritical = SettingsStore.getInstance().getAisTCpaCritical();
        aisShowVrel = SettingsStore.getInstance().isAisShowVrel();

        ownShipName = SettingsStore.getInstance().getOwnShipName();
        ownShipMmsi = SettingsStore.getInstance().getOwnShipMmsi();
        
        // Each dimension read is guarded on its own. If the store's getter throws
        // ClassCastException, as SharedPreferences getters do when a key holds a value of another
        // type, only that field falls back to its literal default. The next saveSettings then
        // writes a float under the key.
        try {
            ownShipDepth = SettingsStore.getInstance().getOwnShipDepth();
        } catch (ClassCastException e) {
            ownShipDepth = 1.7f;
        }
        try {
            ownShipHeight = SettingsStore.getInstance().getOwnShipHeight();
        } catch (ClassCastException e) {
            ownShipHeight = 3.3f;
        }
        try {
            ownShipMinDepthTolerance = SettingsStore.getInstance().getOwnShipMinDepthTolerance();
        } catch (ClassCastException e) {
            ownShipMinDepthTolerance = 0.2f;
        }
        try {
            ownShipWidth = SettingsStore.getInstance().getOwnShipWidth();
        } catch (ClassCastException e) {
            ownShipWidth = 3.6f;
        }
        try {
            ownShipLength = SettingsStore.getInstance().getOwnShipLength();
        } catch (ClassCastException e) {
            ownShipLength = 10.8f;
        }
        try {
            ownShipGpsPositionX = SettingsStore.getInstance().getOwnShipGpsPositionX();
        } catch (ClassCastException e) {
            ownShipGpsPositionX = 5.4f;
        }
        try {
            ownShipGpsPositionY = SettingsStore.getInstance().getOwnShipGpsPositionY();
        } catch (ClassCastException e) {
            ownShipGpsPositionY = 0.0f;
        }
       
        soundAlarm = SettingsStore.getInstance().isSoundAlarm();
        // Same millisecond-to-second integer division as trackInterval.
        screenUpdateInterval = SettingsStore.getInstance().getScreenUpdateInterval() / 1000;
        ownShipCruisingSpeed = SettingsStore.getInstance().getOwnShipCruisingSpeed();

        routeShowNameLabel = SettingsStore.getInstance().isRouteShowNameLabel();
        routeShowDistances = SettingsStore.getInstance().isRouteShowDistances();
        routeShowTimings = SettingsStore.getInstance().isRouteShowTimings();
        routeAutoSwitchPoints = SettingsStore.getInstance().isRouteAutoSwitchPoints();

        // Read before loadWwFlags and before bindWwNetworkOptions, because both the enabled states
        // and the waterbody checks in that method test this field.
        loadWWNetwork = SettingsStore.getInstance().isLoadWWNetwork();
        loadWwFlags();
        showNewsAtStart = SettingsStore.getInstance().isShowNewsAtStart();

        // Standard pattern for the plain switches: setChecked runs before the listener is
        // attached, so showing the stored value does not trigger a save.
        CheckBox cb = (CheckBox) getView().findViewById(ViewIds.soundAlarmCheckBox);
        if (cb != null) {
            cb.setChecked(soundAlarm);

            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    soundAlarm = isChecked;
                    saveSettings();
                }

            });
        }
        
        cb = (CheckBox) getView().findViewById(ViewIds.preventSleepCheckBox);
        if (cb != null) {
            cb.setChecked(preventSleep);

            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    preventSleep = isChecked;
                    saveSettings();
                }

            });
        }
        
        // The radio group shows the unit system. Its listener converts every distance and speed
        // field to the new units without changing the stored metric values.
        RadioGroup unitsGroup = (RadioGroup) getView().findViewById(ViewIds.unitsRadioGroup);
        if (unitsGroup != null) {
            if (unitsNautical)
                unitsGroup.check(ViewIds.unitsNauticalRadio);
            else
                unitsGroup.check(ViewIds.unitsMetricRadio);

            unitsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Any radio other than the nautical one means metric.
                    unitsNautical = (checkedId == ViewIds.unitsNauticalRadio);
                    // The fields' watchers read the new texts back, so the values are kept aside
                    // and saved unchanged.
                    final float keepCircle = circleDistance, keepAis = aisFilterDistance, keepSpeed = ownShipCruisingSpeed;
                    // Rewrites both distance fields in the new unit. Their watchers fire, parse
                    // the rounded text with the new unitsNautical and save a round-tripped metre
                    // value.
                    updateDistanceLabels();
                    if (ownShipCruisingSpeedField != null) {
                        // Speed uses knots with nautical units and km/h otherwise; the label gets
                        // the matching symbol.
                        Unit speedUnit = unitsNautical ? Unit.KNOT : Unit.KMPH;
                        ((TextView) getView().findViewById(ViewIds.cruisingSpeedUnitLabel)).setText(UnitConverter.symbolOf(speedUnit));
                        // String.format uses the default locale, so the text may have a comma as
                        // its decimal separator. The speed watcher replaces a comma with a dot
                        // before parsing, so a value like "9,7" still reads as 9.7.
                        ownShipCruisingSpeedField.setText(String.format("%.1f",
                                UnitConverter.convertFloat(ownShipCruisingSpeed, Unit.MPS, speedUnit)));
                    }
                    // Restoring happens after every setText above, because each of those calls
                    // already saved a converted value. The final saveSettings overwrites those
                    // saves with the exact values held before the switch.
                    circleDistance = keepCircle;
                    aisFilterDistance = keepAis;
                    ownShipCruisingSpeed = keepSpeed;
                    saveSettings();
                }

            });

            // The position format group is looked up only when the units group exists, and it is
            // used without its own null check. A layout that has the units group must therefore
            // also have this group.
            RadioGroup positionFormatGroup = (RadioGroup) getView().findViewById(ViewIds.positionFormatRadioGroup);
            // AFDEGMIN and AFDEG have their own radios; any other format, including AFDEGMINSEC,
            // shows as the degrees-minutes-seconds radio.
            switch (positionFormat) {
            case AFDEGMIN:
                positionFormatGroup.check(ViewIds.positionFormatDegMinRadio);
                break;
            case AFDEG:
                positionFormatGroup.check(ViewIds.positionFormatDegRadio);
                break;
            default:
                positionFormatGroup.check(ViewIds.positionFormatDegMinSecRadio);
                break;
            }

            positionFormatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Reverse mapping of the switch above: any id other than the two named radios
                    // selects AFDEGMINSEC.
                    if (checkedId == ViewIds.positionFormatDegMinRadio) {
                        positionFormat = FormatType.AFDEGMIN;
                    } else if (checkedId == ViewIds.positionFormatDegRadio) {
                        positionFormat = FormatType.AFDEG;
                    } else {
                        positionFormat = FormatType.AFDEGMINSEC;
                    }
                    saveSettings();
                }

            });
        }
        
        // Cleared before the lookup so that updateDistanceLabels, which checks this field for
        // null, skips it when the layout has no such input.
        circleDistanceField = null;
        circleDistanceField = (EditText) getView().findViewById(ViewIds.circleDistanceInput);
        if (circleDistanceField != null) {
            // Runs before the watcher is attached, so filling in the initial text does not parse
            // and save it.
            updateDistanceLabels();

            circleDistanceWatcher = new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // Reads the field rather than the Editable argument, then converts from
                        // the shown unit to metres. With nautical units on, typing 2 stores two
                        // nautical miles expressed in metres.
                        circleDistance = Float.parseFloat(circleDistanceField.getText().toString());
                        circleDistance = UnitConverter.convertFloat(circleDistance,
                                unitsNautical ? Unit.NMILE : Unit.KM,
                                Unit.M);
                        saveSettings();
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), ResourceIds.invalidInputMessage,
                                android.widget.Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                }

            };

            circleDistanceField.addTextChangedListener(circleDistanceWatcher);
        }
        
        numberOfCirclesField = null;
        numberOfCirclesField = (EditText) getView().findViewById(ViewIds.numberOfCirclesInput);
        if (numberOfCirclesField != null) {
            // Shown before the watcher is attached, so the initial text does not cause a save.
            numberOfCirclesField.setText(Integer.toString(numberOfCircles));

            numberOfCirclesWatcher = new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // Invalid text shows a long toast and leaves numberOfCircles unchanged.
                        numberOfCircles = Integer.parseInt(numberOfCirclesField.getText().toString());
                        saveSettings();
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), ResourceIds.invalidInputMessage,
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                }

            };

            numberOfCirclesField.addTextChangedListener(numberOfCirclesWatcher);

        }
        
        SeekBar sb = (SeekBar) getView().findViewById(ViewIds.lightenFactorSeekBar);
        if (sb != null) {
            // The bar runs from 0 to 100 and the factor is scaled by 100 and rounded, so 0.35
            // becomes progress 35 and 0.356 becomes 36.
            sb.setMax(100);
            sb.setProgress(Math.round(lightenFactor * 100));
            TextView textview = (TextView) getView().findViewById(ViewIds.lightenFactorLabel);
            // The label shows the factor as a percentage, as a float passed into the resource
            // format string.
            textview.setText(String.format(getResources().getString(ResourceIds.lightenFactorFormat),
                    lightenFactor * 100));

            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onStopTrackingTouch(SeekBar arg0) {

                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress goes back to a fraction; 35 gives 0.35. The listener is attached
                    // after setProgress, so only later changes save, and each step while dragging
                    // saves.
                    lightenFactor = (float) (progress / 100.0);
                    TextView textview = (TextView) getView().findViewById(ViewIds.lightenFactorLabel);
                    // Passes the raw progress as a float, which matches the lightenFactor * 100
                    // argument used for the initial label.
                    textview.setText(String.format(getResources().getString(ResourceIds.lightenFactorFormat), (float) progress));
                    saveSettings();
                }

            });
        }
        
        trackIntervalField = null;
        trackIntervalField = (EditText) getView().findViewById(ViewIds.trackIntervalInput);
        if (trackIntervalField != null) {
            // Shown in seconds, matching the division done when the value was loaded.
            trackIntervalField.setText(Integer.toString(trackInterval));

            trackIntervalWatcher = new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        trackInterval = Integer.parseInt( trackIntervalField.getText().toString());
                        // Values above 600 are capped and the field text is replaced. That setText
                        // re-enters this watcher with "600", which is within range and saves, so
                        // the recursion stops after one level.
                        if (trackInterval > 600) {
                            trackInterval = 600;
                            trackIntervalField.setText(Integer.toString(trackInterval));
                        }
                        saveSettings();
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), ResourceIds.invalidInputMessage, android.widget.Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            };

            trackIntervalField.addTextChangedListener(trackIntervalWatcher);

        }

        // Track names, label background, user waypoint names and waypoint sub-names all follow the
        // same pattern: show the field, then set a listener that updates it and saves.
        showTrackNamesBox = (CheckBox) getView().findViewById(ViewIds.showTrackNamesCheckBox);
        if (showTrackNamesBox != null) {
            showTrackNamesBox.setChecked(showTrackNames);

            showTrackNamesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showTrackNames = isChecked;
                    saveSettings();
                }

            });
        }

        showLabelBackgroundBox = (CheckBox) getView().findViewById(ViewIds.showLabelBackgroundCheckBox);
        if (showLabelBackgroundBox != null) {
            showLabelBackgroundBox.setChecked(showLabelBackground);

            showLabelBackgroundBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showLabelBackground = isChecked;
                    saveSettings();
                }

            });

        }

        showUserWptNamesBox = (CheckBox) getView().findViewById(ViewIds.showUserWptNamesCheckBox);
        if (showUserWptNamesBox != null) {
            showUserWptNamesBox.setChecked(showUserWptNames);

            showUserWptNamesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showUserWptNames = isChecked;
                    saveSettings();
                }

            });
        }

        showWptSubNamesBox = (CheckBox) getView().findViewById(ViewIds.showWptSubNamesCheckBox);
        if (showWptSubNamesBox != null) {
            showWptSubNamesBox.setChecked(showWptSubNames);

            showWptSubNamesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showWptSubNames = isChecked;
                    saveSettings();
                }

            });
        }

        // The recording follow-mode radio is shown only while MainActivity has a service that
        // reports it is recording. It is hidden in every other case, including when the activity
        // or service is not available.
        if (getView().findViewById(ViewIds.followModeRecordingRadio) != null) {
            if (MainActivity.instance != null && MainActivity.instance.stService != null
                    && getView().findViewById(ViewIds.followModeRecordingRadio) != null
                    && MainActivity.instance.stService.isRecording()) {
                getView().findViewById(ViewIds.followModeRecordingRadio).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(ViewIds.followModeRecordingRadio).setVisibility(View.GONE);
            }
        }

        RadioGroup rg = (RadioGroup) getView().findViewById(ViewIds.followModeRadioGroup);
        if (rg != null) {
            // The stored follow mode is compared with radio view ids, so the saved value is the id
            // of the checked radio. The fallback 0 matches neither named radio and selects the
            // default radio.
            int followmode = SettingsStore.getInstance().getFollowMode(0);

            if (followmode == ViewIds.followModeAlternateRadio) {
                rg.check(ViewIds.followModeAlternateRadio);
            } else if (followmode == ViewIds.followModeRecordingRadio) {
                rg.check(ViewIds.followModeRecordingRadio);
            } else {
                rg.check(ViewIds.followModeDefaultRadio);
            }
            rg
                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        public void onCheckedChanged(RadioGroup group,
                                int checkedId) {
                            // The checked radio id is written straight to the store, not through a
                            // field or saveSettings.
                            SettingsStore.getInstance().setFollowMode(
                                    checkedId);
                        }

                    });
        }

        // The AIS filter switches follow the same load, show and save pattern as the display
        // switches above.
        aisFilterOwnShipBox = (CheckBox) getView().findViewById(ViewIds.aisFilterOwnShipCheckBox);
        if (aisFilterOwnShipBox != null) {
            aisFilterOwnShipBox.setChecked(aisFilterOwnShip);

            aisFilterOwnShipBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    aisFilterOwnShip = isChecked;
                    saveSettings();
                }

            });
        }
        aisFilterMovingShipsBox = (CheckBox) getView().findViewById(ViewIds.aisFilterMovingShipsCheckBox);
        if (aisFilterMovingShipsBox != null) {
            aisFilterMovingShipsBox.setChecked(aisFilterMovingShips);

            aisFilterMovingShipsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    aisFilterMovingShips = isChecked;
                    saveSettings();
                }

            });
        }
        aisFilterMovingShipsLabelBox = (CheckBox) getView().findViewById(ViewIds.aisFilterMovingShipsLabelCheckBox);
        if (aisFilterMovingShipsLabelBox != null) {
            aisFilterMovingShipsLabelBox.setChecked(aisFilterMovingShipsLabel);

            aisFilterMovingShipsLabelBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    aisFilterMovingShipsLabel = isChecked;
                    saveSettings();
                }

            });
        }
        aisFilterNamesBox = (CheckBox) getView().findViewById(ViewIds.aisFilterNamesCheckBox);
        if (aisFilterNamesBox != null) {
            aisFilterNamesBox.setChecked(aisFilterNames);

            aisFilterNamesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    aisFilterNames = isChecked;
                    saveSettings();
                }

            });
        }
        aisFilterSpeedBox = (CheckBox) getView().findViewById(ViewIds.aisFilterSpeedCheckBox);
        if (aisFilterSpeedBox != null) {
            aisFilterSpeedBox.setChecked(aisFilterSpeed);

            aisFilterSpeedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    aisFilterSpeed = isChecked;
                    saveSettings();
                }

            });
        }

        aisShipsOnScaleBox = (CheckBox) getView().findViewById(ViewIds.aisShipsOnScaleCheckBox);
        if (aisShipsOnScaleBox != null) {
            aisShipsOnScaleBox.setChecked(aisShipsOnScale);
            aisShipsOnScaleBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    aisShipsOnScale = isChecked;
                    saveSettings();
                }

            });
        }
        cb = (CheckBox) getView().findViewById(ViewIds.aisShowPredictedTrackCheckBox);
        if (cb != null) {
            cb.setChecked(aisShowPredictedTrack);

            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    aisShowPredictedTrack = isChecked;
                    saveSettings();
                }

            });
        }
        cb = (CheckBox) getView().findViewById(ViewIds.aisFilterDistanceOnCheckBox);
        if (cb != null) {
            cb.setChecked(aisFilterDistanceOn);

            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    aisFilterDistanceOn = isChecked;
                    saveSettings();
                }

            });
        }
        
        // Calling updateDistanceLabels here also rewrites the circle distance field. Its watcher
        // is attached by now, so that watcher runs once and saves as well.
        aisFilterDistanceField = null;
        aisFilterDistanceField = (EditText) getView().findViewById(ViewIds.aisFilterDistanceInput);
        if (aisFilterDistanceField != null) {
            updateDistanceLabels();

            aisFilterDistanceField.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // Same unit-to-metre conversion as the circle distance watcher, but
                        // failures are dropped silently without a toast.
                        aisFilterDistance = Float.parseFloat(aisFilterDistanceField.getText().toString());
                        aisFilterDistance = UnitConverter.convertFloat(aisFilterDistance,
                                unitsNautical ? Unit.NMILE : Unit.KM,
                                Unit.M);
                        saveSettings();
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            });

        }
        
        aisTimeOutField = null;
        aisTimeOutField = (EditText) getView().findViewById(ViewIds.aisTimeOutInput);
        if (aisTimeOutField != null) {
            aisTimeOutField.setText(Integer.toString(aisTimeOut));

            aisTimeOutField.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // Parses the Editable directly. Empty or invalid text leaves aisTimeOut
                        // unchanged and skips the save.
                        aisTimeOut = Integer.parseInt(s.toString());
                        saveSettings();
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            });

        }

        aisCpaAlarmBox = (CheckBox) getView().findViewById(ViewIds.aisCpaAlarmCheckBox);
        if (aisCpaAlarmBox != null) {
            aisCpaAlarmBox.setChecked(aisCpaAlarm);

            aisCpaAlarmBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    aisCpaAlarm = isChecked;
                    saveSettings();
                }

            });
        }

        aisCpaCriticalField = null;
        aisCpaCriticalField = (EditText) getView().findViewById(ViewIds.aisCpaCriticalInput);
        if (aisCpaCriticalField != null) {
            aisCpaCriticalField.setText(Integer.toString(aisCpaCritical));

            aisCpaCriticalField.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        aisCpaCritical = Integer.parseInt(s.toString());
                        saveSettings();
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            });

        }

        aisTCpaCriticalField = null;
        aisTCpaCriticalField = (EditText) getView().findViewById(ViewIds.aisTCpaCriticalInput);
        if (aisTCpaCriticalField != null) {
            aisTCpaCriticalField.setText(Integer.toString(aisTCpaCritical));

            aisTCpaCriticalField.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        aisTCpaCritical = Integer.parseInt(s.toString());
                        saveSettings();
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            });

        }

        aisShowVrelBox = (CheckBox) getView().findViewById(ViewIds.aisShowVrelCheckBox);
        if (aisShowVrelBox != null) {
            aisShowVrelBox.setChecked(aisShowVrel);

            aisShowVrelBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    aisShowVrel = isChecked;
                    saveSettings();
                }

            });
        }

        RadioGroup shipClassGroup = (RadioGroup) getView().findViewById(ViewIds.shipClassRadioGroup);
        if (shipClassGroup != null) {

            // Ship class is read from and written to the store directly; no field in this class
            // holds it.
            if (SettingsStore.getInstance().isOwnShipShippingClass())
                shipClassGroup.check(ViewIds.shippingClassRadio);
            else
                shipClassGroup.check(ViewIds.nonShippingClassRadio);

            shipClassGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Only the shipping-class radio maps to true; any other id maps to false.
                    boolean ship = checkedId == ViewIds.shippingClassRadio ? true : false;
                    SettingsStore.getInstance().setOwnShipShippingClass(ship);
                }

            });

        }

        ownShipNameField = null;
        ownShipNameField = (EditText) getView().findViewById(ViewIds.ownShipNameInput);
        if (ownShipNameField != null) {
            ownShipNameField.setText(ownShipName);
            ownShipNameField.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    try {
                        // The name is saved as typed, including empty text. The try block has
                        // nothing here that parses.
                        ownShipName = s.toString();
                        saveSettings();
                    } catch (Exception ex) {
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            });
        }

        ownShipMmsiField = null;
        ownShipMmsiField = (EditText) getView().findViewById(ViewIds.ownShipMmsiInput);
        if (ownShipMmsiField != null) {
            ownShipMmsiField.setText(Integer.toString(ownShipMmsi));
            ownShipMmsiField.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // Invalid or over-long numbers fail to parse, and the previous MMSI stays
                        // in place.
                        ownShipMmsi = Integer.parseInt(s.toString());
                        saveSettings();
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            });
        }

        // The dimension fields accept a comma as well as a dot. The comma is replaced before
        // parsing, so "1,7" is read as 1.7.
        ownShipDepthField = (EditText) getView().findViewById(ViewIds.ownShipDepthInput);
        if (ownShipDepthField != null) {
            ownShipDepthField.setText(String.valueOf(ownShipDepth));
            ownShipDepthField.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        // Only a single comma-for-dot substitution is made. Text that still fails
                        // Float.parseFloat leaves the previous value and skips the save.
                        ownShipDepth = Float.parseFloat(editable.toString().replace(',', '.'));
                        saveSettings();
                    } catch (Exception ex) {
                        // ignore
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        ownShipHeightField = (EditText) getView().findViewById(ViewIds.ownShipHeightInput);
        if (ownShipHeightField != null) {
            ownShipHeightField.setText(String.valueOf(ownShipHeight));
            ownShipHeightField.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        ownShipHeight = Float.parseFloat(editable.toString().replace(',', '.'));
                        saveSettings();
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        ownShipMinDepthToleranceField = (EditText) getView().findViewById(ViewIds.ownShipMinDepthToleranceInput);
        if (ownShipMinDepthToleranceField != null) {
            ownShipMinDepthToleranceField.setText(String.valueOf(ownShipMinDepthTolerance));
            ownShipMinDepthToleranceField.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        ownShipMinDepthTolerance = Float.parseFloat(editable.toString().replace(',', '.'));
                        saveSettings();
                    } catch (Exception ex) {
                        // ignore
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        ownShipWidthField = null;
        ownShipWidthField = (EditText) getView().findViewById(ViewIds.ownShipWidthInput);
        if (ownShipWidthField != null) {
            ownShipWidthField.setText(String.valueOf(ownShipWidth));
            ownShipWidthField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    try {
                        ownShipWidth = Float.parseFloat(s.toString().replace(',', '.'));
                        saveSettings();
                    } catch (Exception ex) {
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        ownShipLengthField = null;
        ownShipLengthField = (EditText) getView().findViewById(ViewIds.ownShipLengthInput);
        if (ownShipLengthField != null) {
            ownShipLengthField.setText(String.valueOf(ownShipLength));
            ownShipLengthField.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    try {
                        ownShipLength = Float.parseFloat(s.toString().replace(',', '.'));
                        saveSettings();
                    } catch (Exception ex) {
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            });
        }
        ownShipGpsPositionXField = null;
        ownShipGpsPositionXField = (EditText) getView().findViewById(ViewIds.ownShipGpsPositionXInput);
        if (ownShipGpsPositionXField != null) {
            ownShipGpsPositionXField.setText(String.valueOf(ownShipGpsPositionX));
            ownShipGpsPositionXField.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    try {
                        ownShipGpsPositionX = Float.parseFloat(s.toString().replace(',', '.'));
                        saveSettings();
                    } catch (Exception ex) {
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            });
        }
        ownShipGpsPositionYField = null;
        ownShipGpsPositionYField = (EditText) getView().findViewById(ViewIds.ownShipGpsPositionYInput);
        if (ownShipGpsPositionYField != null) {
            ownShipGpsPositionYField.setText(String.valueOf(ownShipGpsPositionY));
            ownShipGpsPositionYField.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    try {
                        ownShipGpsPositionY = Float.parseFloat(s.toString().replace(',', '.'));
                        saveSettings();
                    } catch (Exception ex) {
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            });
        }
        
        ownShipCruisingSpeedField = (EditText) getView().findViewById(ViewIds.ownShipCruisingSpeedInput);
        if (ownShipCruisingSpeedField != null) {
            // The label and the shown value follow the unit flag; the units listener refreshes them.
            TextView textview = (TextView) getView().findViewById(ViewIds.cruisingSpeedUnitLabel);
            textview.setText(UnitConverter.symbolOf(unitsNautical ? Unit.KNOT : Unit.KMPH));
            // The stored metres-per-second value is converted to the unit chosen by unitsNautical
            // before display.
            float speedAtUnit = UnitConverter.convertFloat(ownShipCruisingSpeed,
                    Unit.MPS, unitsNautical ? Unit.KNOT : Unit.KMPH);
            // Rounded to one decimal for display. Re-reading this text converts the rounded figure
            // back, so editing the field can shift the stored speed slightly.
            ownShipCruisingSpeedField.setText(String.format("%.1f", speedAtUnit));

            ownShipCruisingSpeedField.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    try {
                        // Parses the displayed figure and converts it from knots or km/h back to
                        // metres per second before saving.
                        float value = Float.parseFloat(s.toString().replace(',', '.'));
                        ownShipCruisingSpeed = UnitConverter.convertFloat(value,
                                unitsNautical ? Unit.KNOT : Unit.KMPH, Unit.MPS);
                        saveSettings();
                    } catch (Exception ex) {
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            });
        }

        // The four route display switches use the plain pattern: setChecked first, then a listener
        // that updates the field and saves.
        routeShowNameLabelBox = (CheckBox) getView().findViewById(ViewIds.routeShowNameLabelCheckBox);
        if (routeShowNameLabelBox != null) {
            routeShowNameLabelBox.setChecked(routeShowNameLabel);

            routeShowNameLabelBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    routeShowNameLabel = isChecked;
                    saveSettings();
                }

            });
        }
        routeShowDistancesBox = (CheckBox) getView().findViewById(ViewIds.routeShowDistancesCheckBox);
        if (routeShowDistancesBox != null) {
            routeShowDistancesBox.setChecked(routeShowDistances);

            routeShowDistancesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    routeShowDistances = isChecked;
                    saveSettings();
                }

            });
        }
        routeShowTimingsBox = (CheckBox) getView().findViewById(ViewIds.routeShowTimingsCheckBox);
        if (routeShowTimingsBox != null) {
            routeShowTimingsBox.setChecked(routeShowTimings);

            routeShowTimingsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    routeShowTimings = isChecked;
                    saveSettings();
                }

            });
        }
        routeAutoSwitchPointsBox = (CheckBox) getView().findViewById(ViewIds.routeAutoSwitchPointsCheckBox);
        if (routeAutoSwitchPointsBox != null) {
            routeAutoSwitchPointsBox.setChecked(routeAutoSwitchPoints);

            routeAutoSwitchPointsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    routeAutoSwitchPoints = isChecked;
                    saveSettings();
                }

            });
        }

        // Chart flags are read once for the initial build. Listeners fetch them again, so later
        // rebuilds use the charts loaded at that moment.
        int fileRegionsMask = ChartManager.getInstance().getFlags();
        loadWWNetworkBox = (CheckBox) getView().findViewById(ViewIds.loadWwNetworkCheckBox);
        if (loadWWNetworkBox != null) {
            // The network can be turned on only when the flags value is greater than zero, that
            // is, when at least one region bit is set and the sign bit is clear.
            loadWWNetworkBox.setEnabled(fileRegionsMask > 0);
            getView().findViewById(ViewIds.loadWwNetworkLabel).setEnabled(fileRegionsMask > 0);
            loadWWNetworkBox.setChecked(loadWWNetwork);
            loadWWNetworkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    loadWWNetwork = isChecked;
                    saveSettings();
                    // Saving first means loadWwFlags inside the rebuild reads the values just
                    // committed. The rebuild then enables or disables every dependent option to
                    // match the new state.
                    bindWwNetworkOptions(ChartManager.getInstance().getFlags());
                }
            });
        }
        // Initial build of the network block with the flags read above.
        bindWwNetworkOptions(fileRegionsMask);
        
        // The route-switch alarm master box shows or hides its options panel both at bind time and
        // on every change. The state is kept in the store, not in a field.
        cb =(CheckBox) getView().findViewById(ViewIds.alarmRouteSwitchCheckBox);
        if (cb != null){
           cb.setChecked(SettingsStore.getInstance().isAlarmRouteswitchOn());
           getView().findViewById(ViewIds.alarmRouteSwitchOptions).setVisibility(cb.isChecked()?View.VISIBLE:View.GONE);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                	SettingsStore.getInstance().setAlarmRouteswitchOn(isChecked);
                	getView().findViewById(ViewIds.alarmRouteSwitchOptions).setVisibility(isChecked?View.VISIBLE:View.GONE);
                }

            });
        } 
        
        final CheckedTextView cbRouteSound = (CheckedTextView) getView().findViewById(ViewIds.alarmRouteSwitchSound);
        if(cbRouteSound != null){
        	cbRouteSound.setChecked(SettingsStore.getInstance().isAlarmRouteswitchSoundEnabled());
        	cbRouteSound.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The new state is the inverse of the stored one, not of the view's state, so
					// the store stays the source of truth for this CheckedTextView.
					boolean checked = !SettingsStore.getInstance().isAlarmRouteswitchSoundEnabled();
					cbRouteSound.setChecked(checked);
					SettingsStore.getInstance().setAlarmRouteswitchSoundEnabled(checked);
				}
			});
        }
        
        // Same toggle pattern for the visual route-switch alarm.
        final CheckedTextView cbRouteVisual = (CheckedTextView) getView().findViewById(ViewIds.alarmRouteSwitchVisual);
        if(cbRouteVisual != null){
        	cbRouteVisual.setChecked(SettingsStore.getInstance().isAlarmRouteswitchVisualEnabled());
        	cbRouteVisual.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					boolean checked = !SettingsStore.getInstance().isAlarmRouteswitchVisualEnabled();
					cbRouteVisual.setChecked(checked);
					SettingsStore.getInstance().setAlarmRouteswitchVisualEnabled(checked);
				}
			});
        	
        }
        
        // Waypoint alarm master box: same show-or-hide-options pattern, stored directly.
        cb =(CheckBox) getView().findViewById(ViewIds.waypointAlarmCheckBox);
        if (cb != null){
           cb.setChecked(SettingsStore.getInstance().isNavigationWaypointAlarmOn());
           getView().findViewById(ViewIds.waypointAlarmOptions).setVisibility(cb.isChecked()?View.VISIBLE:View.GONE);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                	SettingsStore.getInstance().setNavigationWaypointAlarmOn(isChecked);
                	getView().findViewById(ViewIds.waypointAlarmOptions).setVisibility(isChecked?View.VISIBLE:View.GONE);
                	
                }

            });
        }        
        
		final EditText navDistance = (EditText) getView().findViewById(ViewIds.waypointAlarmDistanceInput);
        if (navDistance != null){
        	
        	// The distance is an integer number of metres, shown and parsed without any unit
        	// conversion.
        	navDistance.setText(Integer.toString(SettingsStore.getInstance().getNavigationWaypointAlarmDistanceM()));
         
       		navDistance.addTextChangedListener(new TextWatcher() {

       	         public void afterTextChanged(Editable s) {
       	        	 try{
       	        		// Invalid text prints a stack trace and leaves the stored distance
       	        		// unchanged; no toast is shown.
       	        		SettingsStore.getInstance().setNavigationWaypointAlarmDistanceM(Integer.parseInt(s.toString()));
       	        	 }catch(Exception e){
       	        		 e.printStackTrace();
       	        	 }
       	         }
       	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
       	         public void onTextChanged(CharSequence s, int start, int before, int count) {}  

       	     });
        	
        }

        // Sound and visual waypoint alarm toggles each invert the stored flag and then update the
        // view.
        final CheckedTextView cbNavigationSound = (CheckedTextView) getView().findViewById(ViewIds.waypointAlarmSound);
        if(cbNavigationSound != null){
        	cbNavigationSound.setChecked(SettingsStore.getInstance().isNavigationWaypointAlarmSound());
        	cbNavigationSound.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					boolean checked = !SettingsStore.getInstance().isNavigationWaypointAlarmSound();
					cbNavigationSound.setChecked(checked);
					SettingsStore.getInstance().setNavigationWaypointAlarmSound(checked);
				}
			});
        }
        
        final CheckedTextView cbNavigationVisual = (CheckedTextView) getView().findViewById(ViewIds.waypointAlarmVisual);
        if(cbNavigationVisual != null){
        	cbNavigationVisual.setChecked(SettingsStore.getInstance().isNavigationWaypointAlarmVisual());
        	cbNavigationVisual.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					boolean checked = !SettingsStore.getInstance().isNavigationWaypointAlarmVisual();
					cbNavigationVisual.setChecked(checked);
					SettingsStore.getInstance().setNavigationWaypointAlarmVisual(checked);
				}
			});
        	
        }
        
        // Depth alarm master box: same show-or-hide-options pattern, stored directly.
        cb =(CheckBox) getView().findViewById(ViewIds.depthAlarmCheckBox);
        
        if (cb != null){
           cb.setChecked(SettingsStore.getInstance().isAlarmDepthOn());
           getView().findViewById(ViewIds.depthAlarmOptions).setVisibility(cb.isChecked()?View.VISIBLE:View.GONE);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                	SettingsStore.getInstance().setAlarmDepthOn(isChecked);
                	getView().findViewById(ViewIds.depthAlarmOptions).setVisibility(isChecked?View.VISIBLE:View.GONE);
                }

            });
        }        
        
		final EditText navDepth = (EditText) getView().findViewById(ViewIds.depthAlarmThresholdInput);
        if (navDepth != null){
        	
        	// The threshold is shown with Float.toString and uses a dot as its decimal separator.
        	navDepth.setText(Float.toString(SettingsStore.getInstance().getAlarmDepthThresholdM()));
         
       		navDepth.addTextChangedListener(new TextWatcher() {

       	         public void afterTextChanged(Editable s) {
       	        	 try{
       	        		// Parsed with Float.parseFloat directly, without the comma replacement
       	        		// used by the own-ship fields. Text with a comma throws and leaves the
       	        		// stored threshold unchanged.
       	        		SettingsStore.getInstance().setAlarmDepthThresholdM(Float.parseFloat(s.toString()));
       	        	 }catch(Exception e){
       	        		 e.printStackTrace();
       	        	 }
       	         }
       	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
       	         public void onTextChanged(CharSequence s, int start, int before, int count) {}  

       	     });
        	
        }

        // Same toggle pattern for the depth alarm's sound and visual options.
        final CheckedTextView cbDepthSound = (CheckedTextView) getView().findViewById(ViewIds.depthAlarmSound);
        if(cbDepthSound != null){
        	cbDepthSound.setChecked(SettingsStore.getInstance().isAlarmDepthSoundEnabled());
        	cbDepthSound.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					boolean checked = !SettingsStore.getInstance().isAlarmDepthSoundEnabled();
					cbDepthSound.setChecked(checked);
					SettingsStore.getInstance().setAlarmDepthSoundEnabled(checked);
				}
			});
        }
        
        final CheckedTextView cbDepthVisual = (CheckedTextView) getView().findViewById(ViewIds.depthAlarmVisual);
        if(cbDepthVisual != null){
        	cbDepthVisual.setChecked(SettingsStore.getInstance().isAlarmDepthVisualEnabled());
        	cbDepthVisual.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					boolean checked = !SettingsStore.getInstance().isAlarmDepthVisualEnabled();
					cbDepthVisual.setChecked(checked);
					SettingsStore.getInstance().setAlarmDepthVisualEnabled(checked);
				}
			});
        	
        }

        // The tile cache bar is wired only when ChartSettings has an instance. It writes to
        // ChartSettings rather than through saveSettings.
        final SeekBar sbTileCache = (SeekBar) getView().findViewById(ViewIds.tileCacheSeekBar);
        if (sbTileCache != null) {
        	final TextView textview = (TextView) getView().findViewById(ViewIds.tileCacheLabel);
            sbTileCache.setMax(100);
            if(ChartSettings.getInstance() != null){
            	// The stored percentage is a fraction, and multiplying by 100 gives percent: 0.45
            	// becomes 45.
            	float tileCache = ChartSettings.getInstance().getTileCachePercent()*100;
                // Inverse of the listener's mapping: (45 - 30) / 0.3 = 50, so 45 % shows at
                // progress 50. A stored value of 30 % gives progress 0.
                sbTileCache.setProgress((int)Math.round((tileCache-30)/0.3));
                textview.setText(String.format(getResources().getString(ResourceIds.tileCacheFormat), tileCache));

	            sbTileCache.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	
	                public void onStopTrackingTouch(SeekBar arg0) {}
	                public void onStartTrackingTouch(SeekBar seekBar) {}
	
	                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                	// progress 0..100 maps to 30..60%
	                   float newTileCache = (float)((progress*0.3+30)/100);
	                   // Progress 50 gives (15 + 30) / 100 = 0.45, the same value that the setup
	                   // above maps to 50. Every change, including dragging, is written at once.
	                   ChartSettings.getInstance().setTileCachePercent(newTileCache);
	                   textview.setText(String.format(getResources().getString(ResourceIds.tileCacheFormat), newTileCache*100));
	                   
	                }
	            });
            }
        }

        screenUpdateIntervalField = null;
        screenUpdateIntervalField = (EditText) getView().findViewById(ViewIds.screenUpdateIntervalInput);
        if (screenUpdateIntervalField != null) {
            screenUpdateIntervalField.setText(String.valueOf(screenUpdateInterval));
            screenUpdateIntervalField.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {

                    try {
                        // Integer.valueOf throws on empty or non-numeric text, which is silently
                        // ignored.
                        int intrv = Integer.valueOf(s.toString());
                        // Out-of-range values are clamped and shown again: 0 becomes 1 and 25
                        // becomes 10. The setText re-enters this watcher with the clamped text,
                        // which passes the check and saves, so the outer call saves the same value
                        // a second time.
                        if (intrv < 1 || intrv > 10) {
                            if (intrv < 1) intrv = 1;
                            if (intrv > 10) intrv = 10;
                            screenUpdateIntervalField.setText(String.valueOf(intrv));
                        }
                        screenUpdateInterval = intrv;
                        saveSettings();
                    } catch (Exception ex) {
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            });
        }
        
        TextView textViewStorageInfo = (TextView) getView().findViewById(ViewIds.storageInfoText);
        TextView textViewStorageOK = (TextView) getView().findViewById(ViewIds.storageOkText);
        TextView textViewStorageNOK = (TextView) getView().findViewById(ViewIds.storageNotOkText);
        Button buttonCalculate = (Button) getView().findViewById(ViewIds.calculateButton);
        // The cast runs even when the storage views are missing, so the host activity must be a
        // SettingsFragmentsAdaptiveActivity.
        final SettingsFragmentsAdaptiveActivity activity = (SettingsFragmentsAdaptiveActivity) getActivity();
        if (textViewStorageInfo != null && textViewStorageOK != null && textViewStorageNOK != null
                && buttonCalculate != null) {
            // Storage information is filled in by the activity's static helper, and only when all
            // four storage views exist.
            SettingsFragmentsAdaptiveActivity.updateStorageInfo(activity, this);
        }

        // The news-at-start switch follows the plain field pattern and is saved with all other
        // keys.
        showNewsAtStartBox = (CheckBox) getView().findViewById(ViewIds.showNewsAtStartCheckBox);
        if (showNewsAtStartBox != null) {
            showNewsAtStartBox.setChecked(showNewsAtStart);

            showNewsAtStartBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                	showNewsAtStart = isChecked;
                    saveSettings();
                }

            });

        }

        // The base class runs its own binding after every widget here has its value and listener.
        super.bindViews();
    }
    
    /**
     * Marks this screen's button in the host activity and inflates the settings layout. Widget
     * wiring is left to bindViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SettingsFragmentsAdaptiveActivity sfa = (SettingsFragmentsAdaptiveActivity) getActivity();
        // Casts the host without checking, so this fragment can only be shown inside a
        // SettingsFragmentsAdaptiveActivity.
        sfa.highlightCurrentButton();
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(LayoutIds.settingsLayout, container, false);
        return v;
    }


}
