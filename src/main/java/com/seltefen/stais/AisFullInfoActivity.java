/*
 * Shows a floating window with live details of one AIS vessel target, chosen by an integer from
 * the launching intent and matched against each target's MMSI. onResume binds to StService without
 * creating it. When the connection arrives, the target is looked up and a Timer starts. Each
 * second the Timer posts message 1 to a Handler built on the main thread, and the Handler rewrites
 * every text view from the target. onStop cancels the timer, unbinds and clears the target's
 * virtual flag. The target button posts the vessel's position to the service and returns a result
 * that tells the list screen to close too.
 */
package com.seltefen.stais;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltefen.services.StService;

import java.util.Timer;
import java.util.TimerTask;

import app.chartupdate.LayoutIds;
import app.chartupdate.ViewIds;
import app.core.UnitConverter;
import app.geo.GeoPoint;
import nmea.AisUtils;
import nmea.VesselTarget;

public class AisFullInfoActivity extends Activity {

	/**
	 * Holds the MMSI from the "AisFullInfoExtra" intent extra, or -1 when the extra is missing.
	 */
	private int targetId;
	/**
	 * Set true as soon as bindService is called, not when the connection arrives, so service may
	 * still be null while this is true.
	 */
	private boolean bound;
	protected StService service;
	/**
	 * Stays null until onServiceConnected finds a matching MMSI, and while it is null the handler
	 * skips all view updates.
	 */
	private VesselTarget target;
	private TextView idView;
    private TextView callSignView;
    private TextView nameView;
    private TextView typeView;
    private ImageView iconView;
    private TextView destinationView;
    private TextView dimensionsView;
    private TextView distanceView;
    private TextView courseView;
    private TextView bearingView;
    private TextView cpaView;
    private TextView positionView;
    private TextView ageView;
    private TextView speedView;
    private TextView cogView;
    private TextView headingView;
    private TextView rateOfTurnView;
    private TextView statusView;
    private TextView vesselNameView;
    private TextView mmsiView;
    private TextView widthView;
    private TextView lengthView;
    private TextView navStatusView;
    private TextView timestampView;
    private TextView elapsedView;

    private Handler handler;
    private Timer timer;
    private SharedPreferences prefs;
    private UnitConverter.Unit distanceUnit;
    private UnitConverter.Unit speedUnit;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ((StService.LocalBinder) binder).getService();
            // Linear search in which the first target with a matching MMSI wins; if none matches,
            // target stays null and the refresh ticks change nothing.
            for (VesselTarget target : service.getTargets()) {
                if (target.getMmsi() == targetId) {
                    AisFullInfoActivity.this.target = target;
                    break;
                }
            }
            // Refreshing starts only after the service exists, so the handler never reads from a
            // service that is not there yet.
            startRefresh(1000);
		}

		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};
		
	private void bindToService() {
		// Flags 0 means BIND_AUTO_CREATE is absent, so the connection callback fires only once
		// StService is running through some other start.
		bindService(new Intent(this, StService.class), serviceConnection, 0);
		bound = true;
	}
	private void unbindFromService() {
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}
	}

    class RefreshTask extends TimerTask {
        public void run() {
            // This runs on the Timer's background thread, so it only posts a message and leaves
            // view changes to the handler on the main thread.
            if (bound) {
                sendRefreshMessage();
            }
        }
    }

    private void sendRefreshMessage() {
        Message msg = Message.obtain();
        msg.what = 1;
        handler.sendMessage(msg);
    }

    /**
     * Anchors the window at the top-left and offsets it by x and y pixels; the decor view has
     * window layout params only once attached, so this is called from onAttachedToWindow.
     */
    private void setWindowPosition(int x, int y) {
        View layout = getWindow().getDecorView();
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) layout.getLayoutParams();
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x=x;
        layoutParams.y=y;
        getWindowManager().updateViewLayout(layout, layoutParams);
    }

    private void loadIcon() {
        String aisClassId = target.getTrack().getFlagIcon();
        // Builds a resource name of the form "<package>:drawable/<flag icon>"; getIdentifier
        // returns 0 when no such drawable exists, and the previous icon then stays.
        String iconIdStr = getPackageName() + ":drawable/" + aisClassId;

        int iconId = getResources().getIdentifier(iconIdStr, null, null);
        if (iconId > 0) {
            Drawable icon = getResources().getDrawable(iconId);
            iconView.setImageDrawable(icon);
        }
    }

    private void startRefresh(int refreshIntervalMs) {
        timer = new Timer();
        RefreshTask refreshTask = new RefreshTask();
        timer.scheduleAtFixedRate(refreshTask, 0, refreshIntervalMs);
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setWindowPosition(10, 10);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.aisFullInfo);
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window pass to the windows behind it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        prefs = getSharedPreferences("Seltefen.DKW1800.Settings", 0);
		targetId = getIntent().getIntExtra("AisFullInfoExtra", -1);
		idView = ((TextView)findViewById(ViewIds.aisId));
		idView.setText(Integer.toString(targetId));
        callSignView = ((TextView)findViewById(ViewIds.aisCallSign));
        nameView = (TextView)findViewById(ViewIds.aisName);
        typeView = (TextView)findViewById(ViewIds.aisType);
        iconView = (ImageView)findViewById(ViewIds.aisIcon);
        destinationView = (TextView)findViewById(ViewIds.aisDestination);
        dimensionsView = (TextView)findViewById(ViewIds.aisDimensions);
        distanceView = (TextView)findViewById(ViewIds.aisDistance);
        courseView = (TextView)findViewById(ViewIds.aisCourse);
        bearingView = (TextView)findViewById(ViewIds.aisBearing);
        cpaView = (TextView)findViewById(ViewIds.aisCpa);
        positionView = (TextView)findViewById(ViewIds.aisPosition);
        ageView = (TextView)findViewById(ViewIds.aisAge);

        speedView = (TextView)findViewById(ViewIds.aisSpeed);
        cogView = (TextView)findViewById(ViewIds.aisCog);
        headingView = (TextView)findViewById(ViewIds.aisHeading);
        rateOfTurnView = (TextView)findViewById(ViewIds.aisRateOfTurn);
        statusView = (TextView)findViewById(ViewIds.aisStatus);
        vesselNameView = (TextView)findViewById(ViewIds.aisVesselName);
        mmsiView = (TextView)findViewById(ViewIds.aisMmsi);
        widthView = (TextView)findViewById(ViewIds.aisWidth);
        lengthView = (TextView)findViewById(ViewIds.aisLength);
        navStatusView = (TextView)findViewById(ViewIds.aisNavStatus);
        timestampView = (TextView)findViewById(ViewIds.aisTimestamp);
        elapsedView = (TextView)findViewById(ViewIds.aisElapsed);

        // Display units come from the shared settings, defaulting to metres for distance and
        // metres per second for speed.
        distanceUnit = UnitConverter.Unit.fromCode(prefs.getInt("unitDistanceSmall", UnitConverter.Unit.M.getCode()));
        speedUnit = UnitConverter.Unit.fromCode(prefs.getInt("unitSpeed", UnitConverter.Unit.MPS.getCode()));

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1 && target != null) {
                    callSignView.setText(target.getSubtitle());
                    nameView.setText(target.getAisClass());
                    typeView.setText(target.getTrack().getCountryCode());
                    loadIcon();
                    destinationView.setText(target.getDestination());
                    // Width is the sum of the first two entries and length the sum of the last
                    // two, e.g. {5, 7, 40, 20} shows "12m × 60m"; when the array is null, the old
                    // text stays.
                    int[] dims = target.getFlags();
                    if (dims != null) {
                        int length = dims[2] + dims[3];
                        int width = dims[0] + dims[1];
                        dimensionsView.setText(Integer.toString(width) + "m \u00D7 " + Integer.toString(length) + "m");
                    }
                    // The CPA distance is treated as metres, converted to the chosen unit and
                    // rounded to a whole number.
                    cpaView.setText(String.format("%.0f", UnitConverter.convertFloat(
                            target.getCpaDistance(), UnitConverter.Unit.M, distanceUnit)) + " " + UnitConverter.symbolOf(distanceUnit));
                    courseView.setText(UnitConverter.formatDuration(target.getTimeToCpa()));
                    // Converts radians to degrees and truncates through the int cast, e.g. 1.0 rad
                    // gives 57.29 and displays 57°.
                    int bearingDegrees = (int) (target.getBearing() * 180 / Math.PI);
                    bearingView.setText(Integer.toString(bearingDegrees) + "\u00B0");
                    distanceView.setText(String.format("%.0f", UnitConverter.convert(target.getDistanceToOwn(), UnitConverter.Unit.M, distanceUnit)) + " " + UnitConverter.symbolOf(distanceUnit));
                    String mercator = AisUtils.formatCoordinate(target.getLatitudeRadians(), 5, 0) +
                            " / " +
                            AisUtils.formatCoordinate(target.getLongitudeRadians(), 5, 0);
                    positionView.setText(mercator);
                    // Speed is read in metres per second, converted to the chosen unit and shown
                    // with one decimal.
                    speedView.setText(String.format("%.1f", UnitConverter.convertFloat(target.getSpeed(), UnitConverter.Unit.MPS, speedUnit)) + " " + UnitConverter.symbolOf(speedUnit));
                    // A negative course or heading is shown as "-".
                    String cogStr = target.getCourse() >= 0 ? Integer.toString((int) (target.getCourse() * 180 / Math.PI)) + "\u00B0" : "-";
                    cogView.setText(cogStr);
                    headingView.setText(target.getHeading() >= 0 ? Integer.toString((int) (target.getHeading() * 180 / Math.PI)) + "\u00B0" : "-");

                    rateOfTurnView.setText(String.format("%.0f", target.getScale()) + "\u00B0/min");
                    String stateStr = target.getManeuverIndicator() >= 0 ? Integer.toString(target.getManeuverIndicator()) : "-";
                    statusView.setText(stateStr);
                    vesselNameView.setText(target.getSymbolName());
                    mmsiView.setText(Integer.toString(target.getDimensionBow()));
                    widthView.setText(Integer.toString(target.getNavStatus()));
                    lengthView.setText(Integer.toString(target.getAccuracy()));
                    String navStatusStr = target.getType() >= 0 ? Integer.toString(target.getType()) : "-";
                    navStatusView.setText(navStatusStr);
                    timestampView.setText(target.getVesselName());
                    // The long difference is divided by 1000 in integer arithmetic before
                    // rounding, so seconds are truncated, e.g. 2500 ms shows 2.
                    elapsedView.setText(Integer.toString(Math.round((System.currentTimeMillis()-target.getLastUpdate()) / 1000)));
                }
                super.handleMessage(msg);
            }
        };
        // Resets the flag on this activity's intent, so only onTargetButtonClick puts true into
        // the returned result.
        getIntent().putExtra("target button clicked", false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Binding happens on each resume; the connection callback then finds the target and starts
		// the timer.
		bindToService();
	}

	@Override
	public void onStop() {
        // The timer is null when the service never connected, so it is guarded.
        if (timer != null) {
            timer.cancel();
        }
		unbindFromService();
        if (target != null) {
            // Clears the virtual flag on the target object shared with the service when this
            // screen leaves view.
            target.setVirtual(false);
        }
		super.onStop();
	}

    public void onTargetButtonClick(View view) {
        // Acts only once bound with both the service and the target available.
        if (bound && service != null && target != null) {
            // Target coordinates are stored in radians, and GeoPoint is built here from degrees.
            GeoPoint geoPoint = new GeoPoint(target.getLatitudeRadians() * 180.0 / Math.PI,
                    target.getLongitudeRadians() * 180.0 / Math.PI);

            service.postPosition(geoPoint);
            // TargetListActivity reads this true flag in onActivityResult and finishes as well,
            // returning straight past the list.
            setResult(Activity.RESULT_OK, getIntent().putExtra("target button clicked", true));
            finish();
        }
    }
}
