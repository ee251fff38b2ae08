/*
 * Collects registration details, checks the email and password locally, then sends everything
 * through a ServerClient and reports the outcome in a dialog. Every path ends in showResultDialog
 * with resultCode set. The local checks set it directly, and the server's answer arrives as a
 * Message whose what value MessageHandler copies in. The OK button is disabled while a request is
 * pending and re-enabled whenever a result dialog is built. On success, dismissing the dialog
 * returns the email and password as "UAResult", the array shape UserAccountActivity forwards.
 */
package com.seltefen.stwingpsmarinelibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.actcode.ServerClient;
import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;

public class UserAccountCreateActivity extends Activity {
	
	private ServerClient accountService;
	private int resultCode;
	private Spinner countrySpinner;
	private Button okButton;
	
	private Handler handler;
	
	/**
	 * These values are captured on the last OK tap that passes the local checks. The success
	 * dialog's button reads userName and password again to build the returned array.
	 */
	private String userName;
	private String password;
	private String firstName;
	private String lastName;
	private String street;
	private String city;
	private String postcode;
	private String organization;
	private String countryCode;
	private String phone;
	private boolean optIn;
	
	/**
	 * The Handler is built in onCreate without an explicit Looper, so it uses that thread's
	 * looper. handleMessage therefore runs on the UI thread, where the dialog can be created.
	 */
	private class MessageHandler implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			
			resultCode = msg.what;
			
			showResultDialog();

			return true;
		}
		
	}
	
	/**
	 * The title only separates success (0) from failure. The message picks a resource per code: -4
	 * shares the empty-email text with 94, and 3 means the account already exists. Any other
	 * value, including the -1 set when no ServerClient exists, gives the general error.
	 */
	private void showResultDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		Resources res = this.getResources();
				
		if(resultCode == 0) {
			builder.setTitle(res.getString(ResourceIds.registerSuccessTitle));
		} else {
			builder.setTitle(res.getString(ResourceIds.registerFailedTitle));
		}
				
		String message;
		
		// Codes 94 to 99 are set by the local input checks in onButtonOKClick
		switch(resultCode) {
		case 0:
			message = res.getString(ResourceIds.registerSuccessMessage);
			break;
		case 94:
		case -4:
			message = res.getString(ResourceIds.errorEmailEmpty);
			break;
		case 95:
			message = res.getString(ResourceIds.errorEmailInvalid);
			break;
		case 96:
			message = res.getString(ResourceIds.errorEmailMismatch);
			break;
		case 97:
			message = res.getString(ResourceIds.errorPasswordEmpty);
			break;
		case 98:
			message = res.getString(ResourceIds.errorPasswordTooShort);
			break;
		case 99:
			message = res.getString(ResourceIds.errorPasswordMismatch);
			break;
		case 3:
			message = res.getString(ResourceIds.registerErrorAccountExists);
			break;
		default:
			message = res.getString(ResourceIds.registerErrorGeneral);
			break;
		}
				
		builder.setMessage(message);
				
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
							
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Failure dialogs only close, so the form keeps its input for another attempt.
				if(resultCode == 0) {
					
					String[] strings = {userName,password};

					Intent intent = new Intent();
					intent.putExtra("UAResult", strings);
					setResult(RESULT_OK, intent);
					
					finish();
					
				}
			}
		};
				
		builder.setPositiveButton("OK", onClick);
				
		// A result that arrives after the activity has begun finishing is not shown, but the
		// button is still re-enabled below.
		if(!isFinishing()) {
			builder.show();
		}
		
		okButton.setEnabled(true);

	}
	
	private class CountryItem {
		
		public String code;
		public String name;
		
		@Override
		public String toString() {
			return name;
		}
		
	}
	
	/**
	 * Orders countries by display name, ignoring case, so "austria" sorts before "Belgium". The
	 * identity check returns 0 when an item is compared with itself.
	 */
	private class CountryComparator implements Comparator<CountryItem> {

		@Override
		public int compare(CountryItem left, CountryItem right) {
			
			if(left == right) {
				return 0;
			}
			
			return left.name.compareToIgnoreCase(right.name);
		}

	}

	private class CountryAdapter extends ArrayAdapter<CountryItem>{ 

		public CountryAdapter(Context context, int textViewResourceId, 
								ArrayList<CountryItem> items) {
			super(context, textViewResourceId, items);
		}

		/**
		 * Inflates a fresh simple_spinner_item on every call and shows the item's name. Drop-down
		 * rows come from ArrayAdapter's own handling, which uses toString and so also shows the
		 * name.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
		
			LayoutInflater inflater = (LayoutInflater) 
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View view = inflater.inflate(android.R.layout.simple_spinner_item, null);
			
			CountryItem countryItem = getItem(position);
		
			((TextView)view.findViewById(android.R.id.text1)).setText(countryItem.name);     
			return view;
		}
	}
	
	private boolean isValidEmail(String email) {
		
		String regex = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);

		return matcher.matches();
	}
	
	/**
	 * The checks run in a fixed order and stop at the first failure, so only one error appears per
	 * tap. A five-character password, for example, stops at code 98 before the confirmation is
	 * compared.
	 */
	public void onButtonOKClick(View v) {
		
		EditText emailField = (EditText)findViewById(ViewIds.editEmail);
		EditText emailConfirmField = (EditText)findViewById(ViewIds.editEmailConfirm);
		EditText passwordField = (EditText)findViewById(ViewIds.editPassword);
		EditText passwordConfirmField = (EditText)findViewById(ViewIds.editPasswordConfirm);

		userName = emailField.getText().toString();
		password = passwordField.getText().toString();
		
		if(userName.length() == 0) {
			resultCode = 94;
			showResultDialog();
			return;
		}

		if(!isValidEmail(userName)) {
			resultCode = 95;
			showResultDialog();
			return;
		}

		String emailConfirm = emailConfirmField.getText().toString();
		
		// The confirmation must match exactly, including case, even though the email pattern
		// ignores case.
		if(!userName.equals(emailConfirm)) {
			resultCode = 96;
			showResultDialog();
			return;
		}
		
		if(password.length() == 0) {
			resultCode = 97;
			showResultDialog();
			return;
		}
		
		if(password.length() < 6) {
			resultCode = 98;
			showResultDialog();
			return;
		}
		
		String passwordConfirm = passwordConfirmField.getText().toString();

		if(!password.equals(passwordConfirm)) {
			resultCode = 99;
			showResultDialog();
			return;
		}
		
		EditText firstNameField = (EditText)findViewById(ViewIds.editFirstName);
		EditText lastNameField = (EditText)findViewById(ViewIds.editLastName);
		EditText streetField = (EditText)findViewById(ViewIds.editStreet);
		EditText cityField = (EditText)findViewById(ViewIds.editCity);
		EditText postcodeField = (EditText)findViewById(ViewIds.editPostcode);
		EditText organizationField = (EditText)findViewById(ViewIds.editOrganization);
		EditText phoneField = (EditText)findViewById(ViewIds.editPhone);
		CheckBox optInCheckBox = (CheckBox)findViewById(ViewIds.checkOptIn);
		
		firstName = firstNameField.getText().toString();
		lastName = lastNameField.getText().toString();
		street = streetField.getText().toString();
		city = cityField.getText().toString();
		postcode = postcodeField.getText().toString();
		organization = organizationField.getText().toString();
		
		// The country code is an empty string when the spinner has no selected item.
		countryCode = "";
		
		CountryItem countryItem = (CountryItem)countrySpinner.getSelectedItem();
		
		if(countryItem != null) {
			countryCode = countryItem.code;
		}
		
		phone = phoneField.getText().toString();
		optIn = optInCheckBox.isChecked();
				
		if(accountService == null) {
			resultCode = -1;
			showResultDialog();
			return;
		}
		
		// Disabling the button stops repeated taps from sending a second request. showResultDialog
		// turns it back on when the handler delivers the outcome.
		okButton.setEnabled(false);
		
		accountService.requestRegistration(userName,
												password,
												firstName,
												lastName,
												street,
												city,
												postcode,
												organization,
												countryCode,
												phone,
												optIn);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutIds.userAccountCreate);

		// The handler must exist before the ServerClient is built, because the client receives it
		// as a constructor argument.
		handler = new Handler(new MessageHandler());
		
		try {
			// If construction throws, accountService stays null and a later OK tap past the local
			// checks shows the general registration error.
			accountService = new ServerClient(this.getApplicationContext(),true,handler);
		} catch(Exception e) {
			String message = "Exception: " + e.getMessage();
		}
		
		// Read country names of all available locales
		Locale[] locales = Locale.getAvailableLocales();
		ArrayList<CountryItem> countries = new ArrayList<CountryItem>();
		
		// Locales for different languages of one country give the same display name, so names are
		// deduplicated. The code kept is the one from the first locale that produced the name, and
		// the nested scan grows quadratically with the number of locales.
		for(Locale locale:locales) {
			
			String name = locale.getDisplayCountry();
			
			// Country might not be set, skip in that case
			if(name.length() <= 0) {
				continue;
			}
			
			// Ensure each name is added only once
			boolean exists = false;
			
			for(CountryItem item:countries) {
				if(item.name.equals(name)) {
					exists = true;
					break;
				}
			}
			
			if(!exists) {
				CountryItem item = new CountryItem();
				item.code = locale.getCountry();
				item.name = locale.getDisplayCountry();
				countries.add(item);
			}
			
		}

		Collections.sort(countries,new CountryComparator());

		countrySpinner = (Spinner)findViewById(ViewIds.spinnerCountry);
		
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Child 0 is the view showing the current selection and is turned white. A null
				// child is skipped.
				TextView textView = (TextView)parent.getChildAt(0);
				
				if(textView != null) {
					textView.setTextColor(Color.WHITE);
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
		CountryAdapter countryAdapter = new CountryAdapter(this, 
                							android.R.layout.simple_spinner_item, countries);
	 
		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  
		countrySpinner.setAdapter(countryAdapter);
		
		// Fill in default country
		String countryCode = Locale.getDefault().getCountry();
		
		// Selects the first entry whose code equals the default locale's country. If none matches,
		// the selection is left unchanged.
		for(int i = 0; i < countryAdapter.getCount(); i++) {
			
			CountryItem item = countryAdapter.getItem(i);
			
			if(item.code.equals(countryCode)) {
				countrySpinner.setSelection(i);
				break;
			}
		}

		// showResultDialog calls setEnabled on this button, so it must be assigned before any OK
		// tap reaches that method.
		okButton = (Button)findViewById(ViewIds.buttonOk);

	}

}
