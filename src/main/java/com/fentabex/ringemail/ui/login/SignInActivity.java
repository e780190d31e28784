package com.fentabex.ringemail.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fentabex.ringemail.WindowsLivePushMail;
import com.fentabex.ringemail.ui.laac.IdIntent;
import com.fentabex.ringemail.ui.laac.SharedID;
import com.fentabex.ringemail.ui.laac.SharedPreferencesManager;
import com.fentabex.ringemail.ui.laac.StringResource;
import com.fentabex.wl.R;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;

/**
 * Signs in with a Windows Live account and hands on to LoginLoading.
 */
public class SignInActivity extends Activity {

	private EditText email;
	private EditText password;
	private CheckBox savePassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin);
		email = (EditText) findViewById(R.id.signin_email);
		password = (EditText) findViewById(R.id.signin_password);
		savePassword = (CheckBox) findViewById(R.id.signin_save_password);
		((TextView) findViewById(R.id.signin_save_password_info)).setText(StringResource.LOGIN_SAVEPASSWORD_INFO);

		email.setText(SharedPreferencesManager.getString(SharedID.userName, ""));
		savePassword.setChecked(SharedPreferencesManager.getBoolean(SharedID.isSavedPassword, false));
		if (savePassword.isChecked()) password.setText(SharedPreferencesManager.getString(SharedID.userPass, ""));

		((Button) findViewById(R.id.signin_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				signIn();
			}
		});
	}

	private void signIn() {
		String account = email.getText().toString().trim();
		String pass = password.getText().toString();
		if (account.length() == 0 || pass.length() == 0) {
			Toast.makeText(this, getString(R.string.RID_FORM_VALIDATION_MISSING_FIELDS), Toast.LENGTH_SHORT).show();
			return;
		}
		SharedPreferencesManager.putString(SharedID.userName, account);
		SharedPreferencesManager.putString(SharedID.domain, account.indexOf('@') < 0 ? "" : account.substring(account.indexOf('@')));
		SharedPreferencesManager.putBoolean(SharedID.isSavedPassword, savePassword.isChecked());
		SharedPreferencesManager.putString(SharedID.userPass, savePassword.isChecked() ? pass : "");

		LiveConnectSession session = new LiveConnectSession(account);
		WindowsLivePushMail app = (WindowsLivePushMail) getApplication();
		app.setSession(session);
		app.setConnectClient(new LiveConnectClient(session));

		startActivity(new Intent(IdIntent.START_LOGIN).putExtra("username", account));
	}
}
