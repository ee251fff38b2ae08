/*
 * Edits one instrument named by the launching intent: its enabled flag, the connection it belongs
 * to, and options for certain instrument types. onCreate fills the views and a spinner of eligible
 * connections, recording the starting connection in initialConnectionName and the current choice
 * in connectionName; the checkbox and spinner listeners only update these fields. The connection
 * and enabled flag are stored only in onBackPressed, which moves the instrument between
 * connections, saves it and returns the values as the activity result. GPS, compass and depth
 * sounder options instead go straight to shared preferences as they change.
 */
package com.seltefen.instruments;

import app.instrument.ConnectionAdapter;
import app.instrument.InstrumentStore;
import app.chartupdate.LayoutIds;
import app.chartupdate.ViewIds;
import chart.label.BaseLabel;
import chart.label.ConnectionManager;
import nmea.Instrument;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class FullInstrumentActivity extends Activity
{
	private String instrumentName;
	private String description;
	private String connectionName;
	/**
	 * Set only when the intent's connection name matches a listed connection; otherwise it stays
	 * null.
	 */
	private String initialConnectionName;
	/**
	 * Starts from the stored instrument rather than the intent extra, then follows the checkbox.
	 */
	private boolean enabled;

	private TextView nameView, descriptionView;
	private CheckBox enabledBox;
	private ArrayList<BaseLabel> connections;
	private ConnectionAdapter connectionAdapter;
	private ConnectionManager connectionManager;
	private InstrumentStore instrumentStore;
	
	/**
	 * GONE removes the three offset rows from the layout, so the rows around them close up.
	 */
	private void setSounderViewsVisible(boolean visible)
	{
		int visibility = visible ? View.VISIBLE : View.GONE;
		findViewById(ViewIds.sounder_offset_header).setVisibility(visibility);
		findViewById(ViewIds.sounder_surface_offset_row).setVisibility(visibility);
		findViewById(ViewIds.sounder_keel_offset_row).setVisibility(visibility);
	}

	@Override
	public void onBackPressed() 
	{
		Intent resultIntent = getIntent();
		
		// An empty name means no connection is chosen, so nothing is saved and the result stays at
		// its default, which the caller sees as canceled.
		if(!connectionName.equals(""))
		{
			BaseLabel newConnection = connectionManager.getConnection(connectionName);
			InstrumentStore istore = InstrumentStore.create(this);
			Instrument instrument = (Instrument) istore.findByName(instrumentName);

			// Release instrument from old connection
			BaseLabel oldConnection = connectionManager.getConnection(initialConnectionName);
			// When no old connection is found, the instrument is only added to the new one.
			if(oldConnection != null)
			{
				oldConnection.removeInstrumentType(instrument.getNmeaType());
				connectionManager.saveConnection(oldConnection);
			}
			
			// Assign the instrument to the new connection
			newConnection.addInstrumentType(instrument.getNmeaType());
			
			StringBuilder desc = new StringBuilder("Settings NmeaDevice in Connection. ");
			desc.append(newConnection.getName()).append(" : ").append(instrument.getNmeaType());
			
			// The connection and the instrument are both written here, and the extras returned
			// below repeat the values just saved.
			connectionManager.saveConnection(newConnection);
			instrument.setConnection(newConnection);
			instrument.setEnabled(enabled);
			istore.addOrReplace(instrument);
			
			resultIntent.putExtra("NAME", instrumentName);
			resultIntent.putExtra("CONNECTION_NAME", connectionName);
			resultIntent.putExtra("ENABLED", enabled);
			setResult(RESULT_OK, resultIntent);
		}
		
	    super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_full_instrument);
		
		Intent intent = getIntent();
		instrumentName = intent.getStringExtra("NAME");
		description = intent.getStringExtra("DESCRIPTION");
		connectionName = intent.getStringExtra("CONNECTION_NAME");
		enabled = intent.getBooleanExtra("ENABLED", true);
		
		instrumentStore = InstrumentStore.create(this);
		
		// The stored enabled flag takes precedence over the ENABLED extra; findByName must find
		// the instrument, or this line throws NullPointerException.
		enabled = instrumentStore.findByName(instrumentName).isEnabled();
		
		nameView = (TextView) findViewById(ViewIds.instrument_name);
		descriptionView = (TextView) findViewById(ViewIds.instrument_description);
		enabledBox = (CheckBox) findViewById(ViewIds.instrument_enabled_check);
		
		nameView.setText(instrumentName);
		descriptionView.setText(description);
		enabledBox.setChecked(enabled);
		
		enabledBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				enabled = isChecked;
			}
		});		
		
		InstrumentStore store = InstrumentStore.create(this);
		Instrument instr = (Instrument) store.findByName(instrumentName);
		int instrType = instr.getNmeaType();
		
		connectionManager = ConnectionManager.getInstance(this);
		connections = new ArrayList<BaseLabel>();
		ArrayList<BaseLabel> connList = connectionManager.getConnections();
		
		
		// Connections of type 0 are offered only to instruments of NMEA type 1, the GPS case
		// below; connections of any other type are offered to every instrument. Example: a type 0
		// connection is listed for a GPS but hidden for a compass of type 4.
		for(BaseLabel conn : connList)
		{
			if(conn.getType() == 0)
			{
				if(instrType == 1)
				{
					connections.add(conn);
				}
			}
			else
			{
				connections.add(conn);
			}
		}
		
		Spinner connSpinner = (Spinner) findViewById(ViewIds.connection_spinner);
		connectionAdapter = new ConnectionAdapter(this, LayoutIds.connection_spinner_item, connections);
		connSpinner.setAdapter(connectionAdapter);
		
		// Preselects the connection named by the intent. Once laid out, the spinner reports its
		// selection to onItemSelected, and with no match it reports position 0, so connectionName
		// becomes the first listed connection.
		for(int i=0; i<connections.size(); i++)
		{
			String name = connections.get(i).getName();
			if(name.equals(connectionName))
			{
				initialConnectionName = connectionName;
				connSpinner.setSelection(i);
			}
		}
		
		connSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3)
			{
				// Only the field changes; the instrument moves between connections in
				// onBackPressed.
				connectionName = connections.get(pos).getName();
				enabledBox.setChecked(enabled);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		// Type 32 is the depth sounder; its offset rows are hidden for every other type.
		setSounderViewsVisible(instrType == 32);
		
		// For GPS
		if(instrType == 1)
		{
			final CheckBox gpsFilterBox = (CheckBox) findViewById(ViewIds.gps_filter_check);
			gpsFilterBox.setVisibility(View.VISIBLE);
			// The GPS filter setting is committed the moment it changes, whether or not the user
			// later leaves with back.
			final SharedPreferences preferences = getSharedPreferences("Seltefen.DKW1800.Settings", MODE_PRIVATE);
			boolean smoothing = preferences.getBoolean("gpsFilter", false);
			gpsFilterBox.setChecked(smoothing);
			gpsFilterBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					preferences.edit().putBoolean("gpsFilter", isChecked).commit();
				}
			});
				
		}
		else
		{
			findViewById(ViewIds.gps_filter_check).setVisibility(View.GONE);
		}
		
		// For compass
		if(instrType == 4)
		{
			final CheckBox applyDeclinationBox = (CheckBox) findViewById(ViewIds.apply_declination_check);
			findViewById(ViewIds.compass_settings_layout).setVisibility(View.VISIBLE);
			final SharedPreferences preferences = getSharedPreferences("Seltefen.DKW1800.Settings", MODE_PRIVATE);
			// Declination is applied by default when the key has never been written.
			applyDeclinationBox.setChecked(preferences.getBoolean("COMPASS_APPLY_DECLINATION", true));
			applyDeclinationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					preferences.edit().putBoolean("COMPASS_APPLY_DECLINATION", isChecked).commit();
				}
			});
				
		}
		else
		{
			findViewById(ViewIds.compass_settings_layout).setVisibility(View.GONE);
		}

		// For depth sounder
		if(instrType == 32)
		{
			SharedPreferences preferences = getSharedPreferences("Seltefen.DKW1800.Settings", MODE_PRIVATE);
			
			TextView surfaceOffsetView = (EditText) findViewById(ViewIds.sounder_surface_offset_edit);
			// Both offsets default to 0.0 when they have never been set.
			float surfaceOffset = preferences.getFloat("SOUNDER_OFFSET_SURFACE", 0.0f);
			surfaceOffsetView.setText(String.valueOf(surfaceOffset));
			final SharedPreferences finalPrefs = preferences;
			surfaceOffsetView.addTextChangedListener(new TextWatcher()
			{
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
					
				}
				
				@Override
				public void afterTextChanged(Editable s)
				{
					try
					{
						// Each edit is parsed and stored at once. Text that isn't a float, such as
						// an empty field or a lone minus sign, is ignored, so the last valid value
						// stays stored. Example: typing 1, then 1., then 1.5 stores 1.0, 1.0 and
						// 1.5.
						float offset = Float.parseFloat(s.toString());
						finalPrefs.edit().putFloat("SOUNDER_OFFSET_SURFACE", offset).commit();
					} 
					catch(Exception e)
					{}
				}
			});

			TextView keelOffsetView = (EditText) findViewById(ViewIds.sounder_keel_offset_edit);
			float keelOffset = preferences.getFloat("SOUNDER_OFFSET_KEEL", 0.0f);
			keelOffsetView.setText(String.valueOf(keelOffset));
			keelOffsetView.addTextChangedListener(new TextWatcher()
			{
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
					
				}
				
				@Override
				public void afterTextChanged(Editable s)
				{
					try
					{
						// Handled like the surface offset, under its own key.
						float offset = Float.parseFloat(s.toString());
						finalPrefs.edit().putFloat("SOUNDER_OFFSET_KEEL", offset).commit();
					} 
					catch(Exception e)
					{}
				}
			});
		}
	}
}
