/*
 * Lists the instruments from the instrument store and opens FullInstrumentActivity for the one
 * tapped. onCreate only sets up the list view and an empty list. onResume refills that list and
 * rebuilds the adapter, so changes saved when the editor closes show on return.
 */
package com.seltefen.instruments;

import app.instrument.Device;
import app.instrument.InstrumentListAdapter;
import app.instrument.InstrumentStore;
import app.chartupdate.DrawableRes;
import app.chartupdate.LayoutIds;
import app.chartupdate.ViewIds;
import chart.label.BaseLabel;
import nmea.Instrument;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class InstrumentSettingsActivity extends Activity
{
	private ListView instrumentList;
	private InstrumentListAdapter listAdapter;
	private ArrayList<Instrument> instruments;
	
	/**
	 * Keeps only devices whose type is 0 and casts them to Instrument; the list is cleared first,
	 * so repeated resumes don't duplicate entries.
	 */
	private void loadInstruments()
	{
		InstrumentStore newInstrumentStore = new InstrumentStore(this);
		instruments.clear();

		for(Device item : newInstrumentStore.getInstruments())
		{
			if(item.getType() == 0)
			{
				instruments.add((Instrument) item);
			}

		}
	}
	
	public void openInstrumentSettings(Instrument instr)
	{
		Intent intent = new Intent(this, FullInstrumentActivity.class);
		intent.putExtra("NAME", instr.getName());
		intent.putExtra("DESCRIPTION", instr.getDescription());
		BaseLabel connection = instr.getConnection();
		// An instrument without a connection is sent with an empty connection name rather than
		// null.
		String connectionName = "";
		if(connection != null)
			connectionName = instr.getConnection().getName();
		intent.putExtra("CONNECTION_NAME", connectionName);
		intent.putExtra("ENABLED", instr.isEnabled());
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == RESULT_OK) 
		{
			String newInstrName = data.getStringExtra("NAME");
			String newConnName = data.getStringExtra("CONNECTION_NAME");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_instrument_settings);

		instrumentList = (ListView) findViewById(ViewIds.instrument_list);
		instruments = new ArrayList<Instrument>();
		
		BitmapFactory.decodeResource(getResources(), DrawableRes.instrument_icon);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		loadInstruments();
		
		listAdapter = new InstrumentListAdapter(this, instruments);
		instrumentList.setAdapter(listAdapter);
		
		instrumentList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> av, View arg1, int pos, long arg3)
			{
				// pos indexes the same list handed to the adapter, so it maps directly to the
				// tapped instrument.
				Instrument instr = instruments.get(pos);
				openInstrumentSettings(instr);
			}
		});
	}
}
