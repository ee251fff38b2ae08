/*
 * Links the app to a user account by sending a session request through ServerClient. The
 * credentials are either typed into the two fields or returned by the account creation screen.
 * ServerClient reports back through a Handler whose message code becomes resultCode. The buttons,
 * disabled while a request is pending, are then enabled again, and a dialog maps the code to a
 * title and text. Closing that dialog finishes the activity only after success, so the user can
 * retry on failure.
 */
package com.seltefen.stwingpsmarinelibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import app.actcode.ActCodeStore;
import app.actcode.ServerClient;

import app.chartupdate.IntegerIds;
import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ViewIds;

public class ConnectUserAccountActivity extends Activity {

	private EditText userNameField;
	private EditText passwordField;
	/**
	 * Server result from the latest handler message: 0 is success, other values select an error
	 * text in showResultDialog.
	 */
	private int resultCode;
	private ActCodeStore accountManager;
	private Handler handler;
	/**
	 * Stays null if construction in onCreate threw; submitAccount then shows an error instead of
	 * sending.
	 */
	private ServerClient client;
		
	private void onHandlerMessage(Message message)
	{
		findViewById(ViewIds.okButton).setEnabled(true);
		findViewById(ViewIds.createButton).setEnabled(true);
		
		// message.what carries the server result code.
		resultCode = message.what;
		showResultDialog();
	}

	private void submitAccount(String name, String password)
	{
		final int product = getResources().getInteger(IntegerIds.productCode);
		final int chartSetCode = getResources().getInteger(IntegerIds.chartSetCode);

		if (client == null) {
			new AlertDialog.Builder(this).setTitle(ResourceIds.connectErrorTitle)
					.setMessage(ResourceIds.connectFailed).setPositiveButton("OK", null).show();
			return;
		}

		// Disable Button for a protection against double tapping
		findViewById(ViewIds.okButton).setEnabled(false);
		// Disable Button for a protection against double tapping
		findViewById(ViewIds.createButton).setEnabled(false);

		// The new key is built from the product and chart set codes, and the stored user id is
		// sent alongside it as the old key.
		String actCodeKey = accountManager.getActCodeKey(product, chartSetCode);
		String actCodeKeyOld = accountManager.getUserId();
		
		client.requestSession(actCodeKeyOld, name, password, actCodeKey);
	}
	
	private void showResultDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String title;
		String errorText;
		
		Resources res = getResources();
		
		if (resultCode == 0)
			title = res.getString(ResourceIds.connectSuccessTitle);
		else
			title = res.getString(ResourceIds.connectErrorTitle);
		builder.setTitle(title);

		// Several codes share the connectFailed text: -8, -6, -5, -4 and 11; e.g. 12 gives the
		// error title with the code-in-use text.
		if (resultCode == -8)
			errorText = res.getString(ResourceIds.connectFailed);
				
		else if (resultCode == -7)
			errorText = res.getString(ResourceIds.connectServerStatus);

		else if (resultCode == -6 || resultCode == -5 || resultCode == -4)
			errorText = res.getString(ResourceIds.connectFailed);
			
		else if (resultCode == 0)
			errorText = res.getString(ResourceIds.connectSuccess);
		
		else if (resultCode == 6)
			errorText = res.getString(ResourceIds.connectAlreadyConnected);
		
		else if (resultCode == 4)
			errorText = res.getString(ResourceIds.connectRequestFailed);
		
		else if (resultCode == 10)
			errorText = res.getString(ResourceIds.connectDeviceActivated);
		
		else if (resultCode == 11)
			errorText = res.getString(ResourceIds.connectFailed);
		
		else if (resultCode == 12)
			errorText = res.getString(ResourceIds.connectCodeInUse);
		
		else if (resultCode == 13)
			errorText = res.getString(ResourceIds.connectLoginBlocked);
		
		else if (resultCode == 14)
			errorText = res.getString(ResourceIds.connectAccountProblem);
		
		else if (resultCode == 15)
			errorText = res.getString(ResourceIds.connectRegistrationFailed);
		
		// Any other result code.
		else 
			errorText = res.getString(ResourceIds.connectUnknownError);

		builder.setMessage(errorText);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// On any error the activity stays open with the buttons enabled for another
				// attempt.
				if (resultCode == 0)
					finish();
			}
		});

		builder.show();		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The parameter resultCode here is the activity result and shadows the field; request 9
		// matches the one started by onButtonCreateClick, and its string array holds the name at
		// index 0 and the password at index 1.
		if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
			String[] credentials = data.getStringArrayExtra("UAResult");
			submitAccount(credentials[0], credentials[1]);
		}
	}

	public void onButtonCreateClick(View view)
	{
		startActivityForResult(new Intent(this, UserAccountCreateActivity.class), 9);
	}
	
	public void onButtonOKClick(View view)
	{
		CharSequence name = userNameField.getText();
		CharSequence password = passwordField.getText();
		
		// Check if empty fields.
		if (name != null && name.length() > 0
				&& password != null && password.length() > 0) {
			// Reached only when both fields are non-empty; otherwise the click is ignored without
			// feedback.
			submitAccount(name.toString(), password.toString());
		}		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.connectUserAccount);

		userNameField = (EditText) findViewById(ViewIds.userNameField);
		passwordField = (EditText) findViewById(ViewIds.passwordField);
		accountManager = ActCodeStore.getInstance();
		// Created in onCreate on the main thread, so its callback and the dialog it shows run on
		// that thread's looper.
		handler = new Handler(new HandlerCallback());
		
		// If the client fails to build, client stays null and a later submit shows an error.
		try {
			client = new ServerClient(getApplicationContext(), handler);
		} catch (Exception ex) {
			new StringBuilder().append("Exception: ").append(ex.getMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returns true with no items added, so the menu stays empty.
		return true;
	}

	private class HandlerCallback implements Handler.Callback
	{
		@Override
		public boolean handleMessage(Message message)
		{
			onHandlerMessage(message);
			return true;
		}		
	}

}
