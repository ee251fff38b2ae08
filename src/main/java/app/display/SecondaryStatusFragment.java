/*
 * Shows a secondary status screen of wind, heading, speed and depth values. onCreate opens the
 * shared settings, onViewCreated binds the text views by id, and each update call from the service
 * copies preformatted strings into them. update alone decides what each view shows; for example,
 * headingLabel receives the apparent wind speed text and gpsStatusText the heading text. update
 * must only run after onViewCreated, since it writes to the bound views directly.
 */
package app.display;

import app.fragment.BaseFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chartupdate.LayoutIds;
import app.chartupdate.ViewIds;

import com.seltefen.services.StService;


public class SecondaryStatusFragment extends BaseFragment implements ServiceListener {

    private SharedPreferences prefs;

    private TextView headingLabel;
    private TextView speedLabel;
    private TextView altitudeLabel;
    private TextView verticalSpeedLabel;
    private TextView timeLabel;
    private TextView dateLabel;
    private TextView etaLabel;
    private TextView gpsStatusText;
    private TextView satelliteText;
    private TextView valueText11;

    private TextView valueText1;
    private TextView valueText2;
    private TextView valueText3;
    private TextView valueText4;
    private TextView valueText5;
    private TextView valueText6;
    private TextView valueText7;
    private TextView valueText8;
    private TextView valueText9;
    private TextView valueText10;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens the same settings file as the main status fragment, with mode 0, which is
        // Context.MODE_PRIVATE.
        prefs = getActivity().getSharedPreferences(
                "Seltefen.DKW1800.Settings",
                0);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every field is bound here from the inflated layout, so update must not run before this
        // callback.
        headingLabel = (TextView) view.findViewById(ViewIds.headingLabel);
        speedLabel = (TextView) view.findViewById(ViewIds.speedLabel);
        altitudeLabel = (TextView) view.findViewById(ViewIds.altitudeLabel);
        verticalSpeedLabel = (TextView) view.findViewById(ViewIds.verticalSpeedLabel);
        timeLabel = (TextView) view.findViewById(ViewIds.timeLabel);
        dateLabel = (TextView) view.findViewById(ViewIds.dateLabel);
        etaLabel = (TextView) view.findViewById(ViewIds.etaLabel);
        satelliteText = (TextView) view.findViewById(ViewIds.satelliteText);
        gpsStatusText = (TextView) view.findViewById(ViewIds.gpsStatusText);
        valueText11 =  (TextView) view.findViewById(ViewIds.valueText11);
        valueText1 = (TextView) view.findViewById(ViewIds.valueText1);
        valueText2 = (TextView) view.findViewById(ViewIds.valueText2);
        valueText3 = (TextView) view.findViewById(ViewIds.valueText3);
        valueText4 = (TextView) view.findViewById(ViewIds.valueText4);
        valueText5 = (TextView) view.findViewById(ViewIds.valueText5);
        valueText6 = (TextView) view.findViewById(ViewIds.valueText6);
        valueText7 = (TextView) view.findViewById(ViewIds.valueText7);
        valueText8 = (TextView) view.findViewById(ViewIds.valueText8);
        valueText9 = (TextView) view.findViewById(ViewIds.valueText9);
        valueText10 = (TextView) view.findViewById(ViewIds.valueText10);
    }

    @Override
    public void update(StService state) {

        // Apparent wind takes speed, unit and angle; true wind takes speed, unit, direction and
        // compass point, with both speeds sharing the unit symbol from getSpeedUnitSymbol.
        headingLabel.setText(state.getApparentWindSpeedText());
        speedLabel.setText(state.getSpeedUnitSymbol());
        altitudeLabel.setText(state.getApparentWindAngleText());
        verticalSpeedLabel.setText(state.getTrueWindSpeedText());
        timeLabel.setText(state.getSpeedUnitSymbol());
        dateLabel.setText(state.getTrueWindDirectionText());
        etaLabel.setText(state.getTrueWindCompassPoint());

        // Relative bearing, heading and heading direction follow in three more views.
        satelliteText.setText(state.getRelativeBearingText());
        gpsStatusText.setText(state.getHeadingText());
        valueText11.setText(state.getHeadingDirectionText());

        // The three wind speed views are recoloured with the GPS status colour on every update, so
        // a colour change in the service shows at the next update.
        valueText1.setTextColor(state.getGpsStatusColor()) ;
        valueText2.setTextColor(state.getGpsStatusColor()) ;
        valueText3.setTextColor(state.getGpsStatusColor()) ;

        // Wind speed arrives split into whole part, decimal part and unit, each in its own view.
        valueText1.setText(state.getWindSpeedText());
        valueText2.setText(state.getWindSpeedDecimal());
        valueText3.setText(state.getWindSpeedUnit());

        // Speed and rounded depth are likewise split into whole and fraction parts across paired
        // views.
        valueText4.setText(state.getSpeedWholeText());
        valueText5.setText(state.getSpeedFractionText());
        valueText6.setText(state.getRoundedDepthWhole());
        valueText7.setText(state.getRoundedDepthFraction());
    }
    /**
     * Inflates the layout without attaching it; the framework adds it to the container and then
     * calls onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return (ViewGroup) inflater.inflate(LayoutIds.fragmentSecondaryStatus, container, false);
    }

}
