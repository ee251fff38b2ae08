/*
 * Shows a full-screen settings activity where the user picks which overlays and readouts the chart
 * draws, such as tracks, waypoints, waterway data and position. onCreate reads each option from
 * SettingsStore into a boolean field. It then shows or hides rows depending on the stored
 * activation code, the orientation sensors and whether a waterway network is loaded. Finally it
 * wires each checkbox to update its field and call saveSettings. saveSettings writes every field
 * back to preferences at once and notifies the bound StService through its main handler. The
 * service binding is made in onResume and released in onPause, so notifications reach the service
 * only once the connection has completed.
 */
package com.seltefen.stwingpsmarinelibrary;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.seltefen.services.StService;

import app.actcode.ActCodeStore;
import app.actcode.DeviceId;
import chartupdate.ChartUpdateConstants;
import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;
import app.core.GeoUtils;
import app.settings.SettingsStore;
import waterway.WaterwayNetwork;

public class ShowOnChartDialog extends Activity {
    CheckBox aisTargetsCheckBox;
    CheckBox waypointsCheckBox;
    CheckBox routeCheckBox;
    CheckBox trackCheckBox;
    CheckBox meteoTidesCheckBox;
    CheckBox windVectorCheckBox;
    CheckBox chartBordersCheckBox;
    CheckBox distCirclesCheckBox;
    CheckBox scaleBarCheckBox;
    CheckBox smartLabelsCheckBox;
    CheckBox cogSogCheckBox;
    CheckBox posCheckBox;
    CheckBox timebarCheckBox;
    CheckBox compassCheckBox;
    CheckBox wwNetworkCheckBox;
    CheckBox wwStructuresCheckBox;
    CheckBox wwLabelsCheckBox;
    CheckBox wptNamesCheckBox;
    /**
     * Mirrors of the stored settings; saveSettings writes all of them on every change, so each
     * must hold a meaningful value before the first checkbox is toggled.
     */
    boolean wptNames;
    boolean waypoints;
    boolean track;
    boolean route;
    boolean aisTargets;
    boolean meteoTides;
    boolean windVector = false;
    boolean depthLabel;
    boolean distCircles;
    boolean chartBorders;
    boolean scaleBar;
    boolean smartLabels;
    boolean cogSog;
    boolean displayPos;
    boolean timebar;
    boolean centerButton;
    boolean wwNetwork;
    boolean wwStructures;
    boolean wwStructureLabels;
    boolean compass;
    boolean dimScreen;
    boolean hideUi;

    /**
     * Read once in onCreate: when true the smart-labels row is hidden and smartLabelsCheckBox
     * stays null. Being static, it applies to every instance and must be set before onCreate runs
     * to take effect.
     */
    static public boolean compactMode = false;

    /**
     * Null until onServiceConnected runs after the bind in onResume; saveSettings skips the
     * service notification while it is null.
     */
    private StService stService;
    private boolean bound = false;
    private ServiceConnection serviceConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lowers the dim amount behind this window to 0.1, so the chart underneath stays mostly
        // visible.
        getWindow().getAttributes().dimAmount = 0.1f;

        // Initializes the settings store with the application context if needed, since every
        // getter below depends on it.
        if( SettingsStore.getInstance().isInitialized() == false ) SettingsStore.getInstance().init(getApplicationContext());

        // Inflating the layout can throw OutOfMemoryError; the error is then handed to GeoUtils
        // and the activity closes before any view is wired.
        try {
            setContentView(LayoutIds.showOnChartDialog);
        } catch (OutOfMemoryError e) {
            GeoUtils.handleOutOfMemory(this, e);
            finish();
            return;
        }

        // Stretches the window to the whole screen, so taps around the dialog content still land
        // in this activity.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final String packageName = getPackageName();
        final String deviceId = DeviceId.getDeviceId2(this);

        // The activation code is looked up by package name and device id, falling back to the
        // integer resource default when none is stored.
        final int actCode = ActCodeStore.getInstance().getActCodeNumber(packageName, deviceId, getResources().getInteger(ChartUpdateConstants.defaultActCode));

        // The extended options are only offered for these activation codes
        if( actCode == 69632 ||
                actCode == 102402 ||
                actCode == 69633 ||
                actCode == 102403 ||
                actCode == getResources().getInteger(ChartUpdateConstants.acceptedActCode)
                ) {

            // Any of the five accepted codes reveals the dim-screen option, but only the four
            // literal codes enter the inner block. For example, a code equal only to the
            // acceptedActCode resource shows dim screen, while aisTargets, route, meteoTides,
            // timebar, compass and hideUi keep their default false.
            findViewById(ViewIds.dimScreenCheckBox).setVisibility(View.VISIBLE);
            dimScreen = SettingsStore.getInstance().isShowOnChartDimscreen();

            if( actCode == 69632 ||
                actCode == 102402 ||
                actCode == 69633 ||
                actCode == 102403
            ) {
                // Inner block: the hide-UI, AIS, route, meteo/tides and timebar rows become
                // visible and their values are read from settings.
                findViewById(ViewIds.hideUiCheckBox).setVisibility(View.VISIBLE);
                hideUi = SettingsStore.getInstance().isShowOnChartHideUi();
                findViewById(ViewIds.extendedOptionsHeader).setVisibility(View.VISIBLE);
                findViewById(ViewIds.aisTargetsRow).setVisibility(View.VISIBLE);
                findViewById(ViewIds.aisTargetsCheckBox).setVisibility(View.VISIBLE);
                aisTargets = SettingsStore.getInstance().isShowAisTargets();

                findViewById(ViewIds.routeRow).setVisibility(View.VISIBLE);
                findViewById(ViewIds.routeCheckBox).setVisibility(View.VISIBLE);
                route = SettingsStore.getInstance().isShowRoute();

                findViewById(ViewIds.meteoTidesRow).setVisibility(View.VISIBLE);
                findViewById(ViewIds.meteoTidesCheckBox).setVisibility(View.VISIBLE);
                meteoTides = SettingsStore.getInstance().isShowMeteoTides();
                findViewById(ViewIds.timebarRow).setVisibility(View.VISIBLE);
                findViewById(ViewIds.timebarCheckBox).setVisibility(View.VISIBLE);
                timebar = SettingsStore.getInstance().isShowTimebar();

                // Compass and heading-follow mode are offered only when the main activity's
                // service exists and reports orientation sensors. Otherwise both are hidden and
                // compass is forced false, which saveSettings later persists.
                StService mainService = MainActivity.instance.stService;
                if (mainService != null && mainService.hasOrientationSensors()) {
                    findViewById(ViewIds.compassRow).setVisibility(View.VISIBLE);
                    findViewById(ViewIds.compassCheckBox).setVisibility(View.VISIBLE);
                    findViewById(ViewIds.followModeHeadingRadio).setVisibility(View.VISIBLE);
                    compass = SettingsStore.getInstance().isShowCompass();
                } else {
                    findViewById(ViewIds.compassRow).setVisibility(View.GONE);
                    findViewById(ViewIds.compassCheckBox).setVisibility(View.GONE);
                    findViewById(ViewIds.followModeHeadingRadio).setVisibility(View.GONE);
                    compass = false;
                }
            }
        }else{
            // Without an accepted code these options are forced false. Because saveSettings writes
            // every field, the first change to any other checkbox also stores false for them.
            aisTargets = false;
            route = false;
            meteoTides = false;
            timebar = false;
            compass = false;
        }

        // These options are read for every activation code.
        wptNames = SettingsStore.getInstance().isShowWptNames();
        track = SettingsStore.getInstance().isShowTrack();
        waypoints = SettingsStore.getInstance().isShowWaypoints();
        depthLabel = SettingsStore.getInstance().isShowDepthLabel();
        chartBorders = SettingsStore.getInstance().isShowChartBorders();
        distCircles = SettingsStore.getInstance().isShowDistCircles();
        scaleBar = SettingsStore.getInstance().isShowScaleBar();
        centerButton = SettingsStore.getInstance().isShowCenterButton();
        cogSog = SettingsStore.getInstance().isDisplayCogSog();
        displayPos = SettingsStore.getInstance().isDisplayPos();

        // A null network instance hides all three waterway checkboxes; regAvailable is captured by
        // the listeners below.
        WaterwayNetwork reg = WaterwayNetwork.getInstance();
        final boolean regAvailable = reg != null;
        wwNetwork = SettingsStore.getInstance().isShowWWNetwork();
        wwStructures = SettingsStore.getInstance().isShowWWStructures();
        wwStructureLabels = SettingsStore.getInstance().isShowWWStructureLabels();



        // Wind vector is offered only for 69633 and 102403, and for these codes the meteo/tides
        // checkbox shows the wind text instead.
        if( actCode == 69633 ||
                actCode == 102403
        ) {
            findViewById(ViewIds.windVectorRow).setVisibility(View.VISIBLE);
            findViewById(ViewIds.windVectorCheckBox).setVisibility(View.VISIBLE);
            windVector = SettingsStore.getInstance().isShowWindVector();
            ((CheckBox)findViewById(ViewIds.meteoTidesCheckBox)).setText(ResourceIds.windMeteoText);
        } else {
            windVector = false;
        }

        // Each checkbox gets its stored state before its listener is attached, so the initial
        // setChecked does not trigger saveSettings. Each listener then copies the new state into
        // its field and saves everything.
        aisTargetsCheckBox = (CheckBox) (findViewById(ViewIds.aisTargetsCheckBox));
        aisTargetsCheckBox.setChecked(aisTargets);
        aisTargetsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                aisTargets = isChecked;
                saveSettings();
            }
        });

        wptNamesCheckBox = (CheckBox) (findViewById(ViewIds.wptNamesCheckBox));
        wptNamesCheckBox.setChecked(wptNames);
        wptNamesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                wptNames = isChecked;
                saveSettings();
            }
        });

        routeCheckBox = (CheckBox) (findViewById(ViewIds.routeCheckBox));
        routeCheckBox.setChecked(route);
        routeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                route = isChecked;
                saveSettings();
            }
        });

        trackCheckBox = (CheckBox) (findViewById(ViewIds.trackCheckBox));
        trackCheckBox.setChecked(track);
        trackCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                track = isChecked;
                saveSettings();
            }
        });

        waypointsCheckBox = (CheckBox) (findViewById(ViewIds.waypointsCheckBox));
        waypointsCheckBox.setChecked(waypoints);
        waypointsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                waypoints = isChecked;
                saveSettings();
            }
        });

        meteoTidesCheckBox = (CheckBox) (findViewById(ViewIds.meteoTidesCheckBox));
        meteoTidesCheckBox.setChecked(meteoTides);
        meteoTidesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                meteoTides = isChecked;
                saveSettings();
            }
        });

        windVectorCheckBox = (CheckBox) (findViewById(ViewIds.windVectorCheckBox));
        windVectorCheckBox.setChecked(windVector);
        windVectorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                windVector = isChecked;
                saveSettings();
            }
        });


        wwNetworkCheckBox = (CheckBox) (findViewById(ViewIds.wwNetworkCheckBox));
        wwNetworkCheckBox.setVisibility(regAvailable ? View.VISIBLE : View.GONE);
        // Checked only when the setting is on and a network exists. The wwNetwork field keeps the
        // stored value, so saving another option does not overwrite it while the network is
        // missing.
        wwNetworkCheckBox.setChecked(!wwNetwork || !regAvailable ? false : true);

        wwNetworkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                wwNetwork = isChecked;
                saveSettings();
            }
        });

        wwStructuresCheckBox = (CheckBox) (findViewById(ViewIds.wwStructuresCheckBox));
        wwStructuresCheckBox.setVisibility(regAvailable ? View.VISIBLE : View.GONE);
        wwStructuresCheckBox.setChecked(wwStructures);
        wwStructuresCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                wwStructures = isChecked;
                saveSettings();

                // Refreshes the labels checkbox so it is enabled only while structures are turned
                // on.
                updateWwLabelsOption(regAvailable);
            }
        });

        // The first call sets the labels checkbox's visibility, enabled state, checked state and
        // listener.
        updateWwLabelsOption(regAvailable);

        chartBordersCheckBox = (CheckBox) (findViewById(ViewIds.chartBordersCheckBox));
        chartBordersCheckBox.setChecked(chartBorders);
        chartBordersCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                chartBorders = isChecked;
                saveSettings();
            }
        });

        distCirclesCheckBox = (CheckBox) (findViewById(ViewIds.distCirclesCheckBox));
        distCirclesCheckBox.setChecked(distCircles);
        distCirclesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                distCircles = isChecked;
                saveSettings();
            }
        });

        scaleBarCheckBox = (CheckBox) (findViewById(ViewIds.scaleBarCheckBox));
        scaleBarCheckBox.setChecked(scaleBar);
        scaleBarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scaleBar = isChecked;
                saveSettings();
            }
        });

        // In compact mode the smart-labels box is hidden and never wired, and the value comes from
        // the getter overload taking false. The field is still written back by saveSettings.
        if(compactMode == true) {
            ((View) findViewById(ViewIds.smartLabelsCheckBox)).setVisibility(View.GONE);
            smartLabels = SettingsStore.getInstance().isShowSmartLabels(false);
        }
        else {
            smartLabels = SettingsStore.getInstance().isShowSmartLabels();
            smartLabelsCheckBox = (CheckBox) findViewById(ViewIds.smartLabelsCheckBox);
            smartLabelsCheckBox.setChecked(smartLabels);
            smartLabelsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    smartLabels = isChecked;
                    saveSettings();
                }
            });
        }

        cogSogCheckBox = (CheckBox) (findViewById(ViewIds.cogSogCheckBox));
        cogSogCheckBox.setChecked(cogSog);
        cogSogCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cogSog = isChecked;
                saveSettings();
            }
        });

        posCheckBox = (CheckBox) (findViewById(ViewIds.posCheckBox));
        posCheckBox.setChecked(displayPos);
        posCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                displayPos = isChecked;
                saveSettings();
            }
        });

        timebarCheckBox = (CheckBox) (findViewById(ViewIds.timebarCheckBox));
        timebarCheckBox.setChecked(timebar);
        timebarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                timebar = isChecked;
                saveSettings();
            }
        });

        compassCheckBox = (CheckBox) (findViewById(ViewIds.compassCheckBox));
        compassCheckBox.setChecked(compass);
        compassCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                compass = isChecked;
                saveSettings();
            }
        });

        // The dim-screen and hide-UI boxes are wired for every code, even while hidden; hidden
        // ones keep the values they started with.
        CheckBox cb = (CheckBox) (findViewById(ViewIds.dimScreenCheckBox));
        cb.setChecked(dimScreen);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dimScreen = isChecked;
                saveSettings();
            }
        });


        cb = (CheckBox) (findViewById(ViewIds.hideUiCheckBox));
        cb.setChecked(hideUi);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideUi = isChecked;
                saveSettings();
            }
        });

        // The follow mode is stored as the ID of the chosen radio button, and any stored value
        // matching neither the course nor the heading button checks the none button. The group is
        // checked before its listener is attached, so restoring the state does not write it back.
        final RadioGroup radgroup = (RadioGroup)findViewById(ViewIds.followModeRadioGroup);
        if( radgroup != null ) {
            int mode = SettingsStore.getInstance().getFollowMode(0);

            if( mode == ViewIds.followModeCourseRadio ) radgroup.check(ViewIds.followModeCourseRadio);
            else if( mode == ViewIds.followModeHeadingRadio ) radgroup.check(ViewIds.followModeHeadingRadio);
            else radgroup.check(ViewIds.followModeNoneRadio);

            RadioGroup.OnCheckedChangeListener listener =
                new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Follow-mode changes go straight to SettingsStore, not through
                        // saveSettings, so no message is sent to the service for them.
                        SettingsStore.getInstance().setFollowMode(checkedId);
                    }
                };
            radgroup.setOnCheckedChangeListener(listener);
        }

        // Requests a redraw of the content after the visibility changes above.
        findViewById(android.R.id.content).invalidate();
    }

    /**
     * Looks up the labels checkbox again and replaces its listener on each call. When setChecked
     * runs, the box already matches wwStructureLabels, so no save is triggered. Its checked state
     * is kept while disabled, so turning structures off leaves the labels setting unchanged.
     */
    private void updateWwLabelsOption(final boolean regAvailable) {
        wwLabelsCheckBox = (CheckBox) (findViewById(ViewIds.wwStructureLabelsCheckBox));
        wwLabelsCheckBox.setVisibility(regAvailable ? View.VISIBLE : View.GONE);
        wwLabelsCheckBox.setEnabled(wwStructures);
        wwLabelsCheckBox.setChecked(wwStructureLabels);
        wwLabelsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                wwStructureLabels = isChecked;
                saveSettings();
            }
        });
    }

    /**
     * Writes all 22 options on each call rather than only the changed one, so the stored set
     * always equals the current fields. commit writes synchronously before the service is
     * notified.
     */
    private void saveSettings() {
        SharedPreferences.Editor settings = SettingsStore.getInstance().getEditor();

        settings.putBoolean("showAisTargets", aisTargets);
        settings.putBoolean("showWptNames", wptNames);
        settings.putBoolean("showRoute", route);
        settings.putBoolean("showTrack", track);
        settings.putBoolean("showWaypoints", waypoints);
        settings.putBoolean("showMeteoTides", meteoTides);
        settings.putBoolean("showWindVector", windVector);
        // depthLabel and centerButton have no checkbox in this dialog; they round-trip the values
        // read in onCreate.
        settings.putBoolean("showDepthLabel", depthLabel);
        settings.putBoolean("showChartBorders", chartBorders);
        settings.putBoolean("showDistCircles", distCircles);
        settings.putBoolean("showScaleBar", scaleBar);
        settings.putBoolean("showSmartLabels", smartLabels);
        settings.putBoolean("showCenterButton", centerButton);
        settings.putBoolean("displayCogSog", cogSog);
        settings.putBoolean("displayPos", displayPos);
        settings.putBoolean("showTimebar", timebar);
        settings.putBoolean("showCompass", compass);
        settings.putBoolean("showWWNetwork", wwNetwork);
        settings.putBoolean("showWWStructures", wwStructures);
        settings.putBoolean("showWWStructureLabels", wwStructureLabels);
        settings.putBoolean("showOnChartDimscreen", dimScreen);
        settings.putBoolean("SHOWONCHART_HIDE_UI", hideUi);

        settings.commit();


        // Tell the service that the chart display settings changed
        Message msg = Message.obtain();
        // Message code 90 reaches the service only while it is bound. A change made before
        // onServiceConnected is still stored but not signalled.
        msg.what = 90;
        if (stService != null) {
            stService.getMainHandler().sendMessage(msg);
        }
    }

    /**
     * Settings are already saved on every toggle, so closing needs no further save.
     */
    public void onButtonOKClick(View view) {
        finish();
    }

    /**
     * Tapping the surrounding frame closes the dialog the same way as the OK button.
     */
    public void onBaseFrameClick(View view) {
        finish();
    }

    public void onResume() {
        super.onResume();

        // A fresh connection is created on each resume; it sets bound and stService on connection
        // and clears both on disconnect.
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                StService.LocalBinder binder = (StService.LocalBinder) service;
                stService = binder.getService();
                bound = true;
            }

            public void onServiceDisconnected(ComponentName arg0) {
                stService = null;
                bound = false;
            }

        };

        Intent intent = new Intent(this, StService.class);
        // Binds through the application context, so onPause must unbind through the same context
        // with this same connection object.
        getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    public void onPause() {

        super.onPause();
        // Unbinds only after the connection has delivered the service.
        if (bound && stService != null) {
            getApplicationContext().unbindService(serviceConnection);
        }

    }

    public boolean onTouchEvent(final MotionEvent event) {
        final int action = event.getAction();

        // A touch reported as outside the window closes the dialog and consumes the event; all
        // other touches get the default handling.
        if (MotionEvent.ACTION_OUTSIDE == action) {
            this.finish();
            return true;
        }


        return super.onTouchEvent(event);
    }

}
