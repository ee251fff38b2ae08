/*
 * Lists the AIS targets held by StService with a count, refreshed each second and ordered by
 * distance from own ship. onResume binds and auto-creates the service. When the connection
 * arrives, a Timer posts message 1 at the set interval to a main-thread Handler. The Handler
 * rebuilds the list from the service, dropping targets older than the timeout and those removed by
 * the distance or moving-ship filters, then sorts and notifies the adapter. A tap opens
 * AisFullInfoActivity for the target's MMSI. A long press posts the target's position to the
 * service and closes. A detail screen returning "target button clicked" closes this list too.
 */
package com.seltefen.stais;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seltefen.services.StService;

import app.geo.GeoPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import app.chartupdate.LayoutIds;
import app.chartupdate.ViewIds;
import app.core.UnitConverter;
import app.navigation.TargetListAdapter;
import nmea.VesselTarget;

public class TargetListActivity extends Activity {
	
	public TargetListActivity self;
	private Handler handler;
	private Timer timer;
	private Boolean bound = false;
    private boolean refreshing = false;
    private VesselTarget ownShip;
    private ListView listView;
    private TargetListAdapter adapter;
    private TextView countView;
    /**
     * The adapter wraps this same list, which the handler clears and refills in place on the main
     * thread, so list positions and adapter rows always agree.
     */
    private ArrayList<VesselTarget> targets;
    private Comparator<VesselTarget> comparator;
    private UnitConverter.Unit largeDistanceUnit;
    private UnitConverter.Unit smallDistanceUnit;
    private UnitConverter.Unit speedUnit;
    private int refreshIntervalMs = 1000;

    private StService service;
    /**
     * Target age limit in milliseconds, taken from the "aisTimeOut" setting in minutes; the
     * default of 6 gives 360000.
     */
    protected int timeoutMillis;
    private SharedPreferences prefs;
	
	class RefreshTask extends TimerTask {
        public void run() {
        	if (bound) {
        		sendRefreshMessage();
        	}
        }
    }
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ((StService.LocalBinder) binder).getService();
			startRefresh(refreshIntervalMs);
		}
		
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};
	
	private void bindToService() {
		// Unlike the detail screen, this binding creates StService if it is not running.
		bindService(new Intent(this, StService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		bound = true;
	}
	private void unbindFromService() {
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}
	}
	
	private void sendRefreshMessage() {
		Message msg = Message.obtain();
		msg.what = 1;
		handler.sendMessage(msg);
	}
	
	private void startRefresh(int intervalMs) {
		refreshIntervalMs = intervalMs;
		timer = new Timer();
		RefreshTask refreshTask = new RefreshTask();
		timer.scheduleAtFixedRate(refreshTask, 0, intervalMs);
	}

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is compared with LayoutIds.aisFullInfo, the same value showDetails
        // passes to startActivityForResult.
        if (data != null && data.getExtras() != null && requestCode == LayoutIds.aisFullInfo) {
            if (data.getExtras().getBoolean("target button clicked", false)) {
                finish();
            }
        }
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(LayoutIds.targetList);
        prefs = getSharedPreferences("Seltefen.DKW1800.Settings", 0);
        timeoutMillis = prefs.getInt("aisTimeOut", 6) * 60000;
        largeDistanceUnit = UnitConverter.Unit.fromCode(prefs.getInt("unitDistanceLarge", UnitConverter.Unit.NMILE.getCode()));
        smallDistanceUnit = UnitConverter.Unit.fromCode(prefs.getInt("unitDistanceSmall", UnitConverter.Unit.M.getCode()));
        speedUnit = UnitConverter.Unit.fromCode(prefs.getInt("unitSpeed", UnitConverter.Unit.KNOT.getCode()));
        countView = (TextView)findViewById(ViewIds.targetCount);
        listView = (ListView)findViewById(ViewIds.targetList);
        targets = new ArrayList<VesselTarget>();
        adapter = new TargetListAdapter(this, LayoutIds.targetListItem, targets, largeDistanceUnit, smallDistanceUnit, speedUnit);

        // nearest targets first, aids to navigation before all others
        comparator = new Comparator<VesselTarget>() {
            @Override
            public int compare(VesselTarget lhs, VesselTarget rhs) {
                // Without a valid own-ship position every target maps to infinity, so all compare
                // equal. With one, aids to navigation get -1 and go first, and targets without a
                // valid position go last, e.g. an AtoN (-1), a ship at 500, then a ship with no
                // position (infinity).
                double lhsDistance = Double.POSITIVE_INFINITY;
                double rhsDistance = Double.POSITIVE_INFINITY;
                if (ownShip.isValidPosition()) {
                    lhsDistance = lhs.isAtoN() ? -1 : lhs.isValidPosition() ? lhs.distanceTo(ownShip) : Double.POSITIVE_INFINITY;
                    rhsDistance = rhs.isAtoN() ? -1 : rhs.isValidPosition() ? rhs.distanceTo(ownShip) : Double.POSITIVE_INFINITY;
                }
                return Double.compare(lhsDistance, rhsDistance);
            }
        };
        // The list is still empty here, so compare is never called while ownShip is null.
        adapter.sort(comparator);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(
            new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(android.widget.AdapterView<?> parent, View parentView, int position, long id) {
                    // The position indexes targets directly, which is valid because the adapter
                    // shows this same list in sorted order.
                    showDetails(targets.get(position));
                }
            }
        );
        listView.setOnItemLongClickListener(
            new android.widget.AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(android.widget.AdapterView<?> parent, View parentView, int position, long id) {
                    if (bound) {
                        VesselTarget vesselTarget = targets.get(position);
                        // Radians are converted to degrees for GeoPoint before the position is
                        // posted to the service.
                        GeoPoint geoPoint = new GeoPoint(vesselTarget.getLatitudeRadians() * 180.0 / Math.PI,
                                vesselTarget.getLongitudeRadians() * 180.0 / Math.PI);

                        service.postPosition(geoPoint);
                        finish();
                    }
                    return true;
                }
            }
        );
        handler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		if (msg.what == 1) {
                    // Own ship is fetched before sorting so the comparator measures distances from
                    // its current position.
                    ownShip = service.getOwnShip();
                    targets.clear();
        			long now = System.currentTimeMillis();
        			for (VesselTarget newTarget : service.getTargets()) {
                        long targetAgeMillis = now - newTarget.getLastUpdate();
                        // Targets last updated at least timeoutMillis ago are left out of the
                        // list.
                        if (targetAgeMillis < timeoutMillis) {
                            // The distance filter applies only when switched on and nav data
                            // exists; 57.29577951308232 is 180/π, converting radians to degrees,
                            // and the default limit of Float.MAX_VALUE lets every target through.
                            if (prefs.getBoolean("aisfilterDistanceOn", false) &&
                                    service.getNavData() != null &&
                                    new GeoPoint(newTarget.getLatitudeRadians() * 57.29577951308232,
                                    newTarget.getLongitudeRadians() * 57.29577951308232).distanceTo(service.getNavData().getLatLng()) >
                                    prefs.getFloat("aisFilterDistance", Float.MAX_VALUE)) {
                                continue;
                            }
                            // When the moving-ship filter is on, targets whose getSpeed value is
                            // below 0.25722 are skipped.
                            if (prefs.getBoolean("aisFilterMovingShips", false) && newTarget.getSpeed() < 0.25722F) {
                                continue;
                            }
                            targets.add(newTarget);
                        }
        			}
                    // Sorting has to follow the rebuild, and the notify comes last so the ListView
                    // redraws from the final sorted contents.
                    adapter.sort(comparator);
        			countView.setText(Integer.toString(targets.size()));
        			adapter.notifyDataSetChanged();
        		}
        		super.handleMessage(msg);
        	}
        };
    }

	public void onResume() {
		super.onResume();
		
		bindToService();
	}
	
	public void onStop() {
		super.onStop();
		
		// The timer is null if the service never connected.
		if (timer != null) {
			timer.cancel();
		}
		unbindFromService();
	}

    /**
     * Returns the own-ship snapshot from the latest refresh, which is null before the first one.
     */
    public VesselTarget getOwnShip() {
        return ownShip;
    }

    protected void showDetails(VesselTarget target) {
        Intent intent = new Intent(this, AisFullInfoActivity.class);
        // Passes the MMSI that AisFullInfoActivity matches against the service's targets.
        intent.putExtra("AisFullInfoExtra", target.getMmsi());
        startActivityForResult(intent, LayoutIds.aisFullInfo);
    }
}
