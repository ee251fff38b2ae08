/*
 * Shows a sign-in form for a user name (an email field) and a password, and returns them to the
 * caller as a two-element string array under "UAResult". The caller's intent uses "UACancelable"
 * to decide whether the cancel button is offered and "UADescription" to set the heading text. The
 * create button opens UserAccountCreateActivity with request code 9. A successful registration
 * there is passed straight through as this activity's result, so the caller gets the same array
 * from either path.
 */
package com.seltefen.stwingpsmarinelibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;

public class UserAccountActivity extends Activity {
	
	private EditText userNameField;
	private EditText passwordField;
	private Button cancelButton;

	private boolean cancelable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.userAccount);

		userNameField = (EditText)findViewById(ViewIds.editEmail);
		passwordField = (EditText)findViewById(ViewIds.editPassword);
		
		Intent intent = getIntent();
		cancelable = intent.getBooleanExtra("UACancelable",false);
		
		String description = intent.getStringExtra("UADescription");

		// Set description
		TextView descriptionText = (TextView)this.findViewById(ViewIds.textDescription);
		// When the form is not cancelable, the required-account text replaces the description and
		// the cancel button is removed. A supplied "UADescription" still overrides that text
		// below.
		if(!cancelable) {
			descriptionText.setText(getResources().getString(ResourceIds.userAccountRequiredDescription));
			cancelButton = (Button)findViewById(ViewIds.buttonCancel);
			cancelButton.setVisibility(View.GONE);
		}
		
		if(description != null) {
			descriptionText.setText(description);
		}
		
	}

	public void onButtonCancelClick(View v) {
		
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}
	
	public void onButtonOKClick(View v) {

		CharSequence userName = userNameField.getText();
		CharSequence password = passwordField.getText();

		// Both fields must be non-empty. Otherwise the tap does nothing and the form stays open
		// with no message.
		if(userName != null && userName.length() > 0 && password != null && password.length() > 0) {

			String[] strings = {userName.toString(),password.toString()};
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("UAResult", strings);
			setResult(RESULT_OK, returnIntent);
			finish();
			
		}
	}
	
	public void onButtonCreateClick(View v) {

		Intent intent = new Intent(this,UserAccountCreateActivity.class);
		this.startActivityForResult(intent, 9);

	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// Only a RESULT_OK from request 9 ends this activity. A cancelled registration leaves the
		// sign-in form in place.
		if(requestCode == 9) {
			
			if(resultCode == RESULT_OK) {
		
				String[] strings = intent.getStringArrayExtra("UAResult");
				
				Intent returnIntent = new Intent();
				returnIntent.putExtra("UAResult", strings);
				setResult(RESULT_OK, returnIntent);
				finish();
				
			}
		}

	}
	
}
