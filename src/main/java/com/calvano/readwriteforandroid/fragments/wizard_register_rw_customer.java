/*
 * Registers an existing customer either by Google account email or by a typed serial number,
 * through the license engine and this fragment's LicenseListener callbacks. The sign-in button
 * first tries the last signed-in Google account and falls back to
 * AbstractGoogleAuthFragment.signIn, whose success calls checkLicense with the email. The next
 * button sends the serial text instead. checkLicense records which path was taken so that later
 * errors show the matching dialog. Trial and Licensed results move Home to item 7, Trial showing a
 * notice first, while other results or errors enable the controls again.
 */
package com.calvano.readwriteforandroid.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.calvano.readwriteforandroid.R;
import com.calvano.readwriteforandroid.activities.Home;
import com.calvano.readwriteforandroid.db.LicenseDbItem;
import com.calvano.readwriteforandroid.db.LicenseType;
import com.calvano.readwriteforandroid.keyboard.LicenseEngineImpl;
import com.calvano.readwriteforandroid.keyboard.interfaces.LicenseEngine;
import com.calvano.readwriteforandroid.keyboard.listeners.LicenseListener;

import java.io.IOException;

import org.json.JSONException;

public class wizard_register_rw_customer extends AbstractGoogleAuthFragment implements View.OnClickListener, TextWatcher, LicenseListener
{
	private Button mSignInButton;
	private ImageButton mNextButton;



	private ProgressBar mProgressBar;
	private EditText mSerialNumberEditText;

	/**
	 * Remembers which kind of lookup is pending, so the matching error dialog can be chosen.
	 */
	private boolean mSerialNumberCheck;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_wizard_register_rw_customer, container, false);

		mSignInButton = (Button) view.findViewById(R.id.sign_in_button);
		mNextButton = (ImageButton) view.findViewById(R.id.wizard_4_next);
		mNextButton.setOnClickListener(this);

		mSerialNumberEditText = (EditText) view.findViewById(R.id.serial_string);
		mSerialNumberEditText.addTextChangedListener(this);

		mProgressBar = (ProgressBar) view.findViewById(R.id.custom_login_progress);

		mSignInButton.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View view)
	{
		int viewId = view.getId();

		if (viewId == R.id.sign_in_button)
		{
			toggleControls(false);

			// A cached account skips the sign-in screen; signIn runs only when no account is
			// cached or its email is the empty string.
			GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(getContext());

			if (signInAccount != null)
			{
				String email =  signInAccount.getEmail();

				if (!"".equals(email))
				{
					checkLicense(email, null);
					return;
				}
			}


			signIn();
		}
		else if (viewId == R.id.wizard_4_next)
		{
			// A null email makes checkLicense take the serial path; the text is sent as typed,
			// without trimming.
			checkLicense(null, mSerialNumberEditText.getText().toString());
		}

	}

	public void checkLicense(String email, String serial)
	{

		// Nothing to do once the fragment is detached from its activity
		if (!isAdded())
		{
			return;
		}

		// Example: checkLicense(null, "ABC") sets this to true, so a non-licensed result or an
		// error shows the invalid serial dialog; checkLicense(email, null) sets it to false, and
		// the invalid Google dialog is shown instead.
		mSerialNumberCheck = email == null;

		LicenseEngine license = new LicenseEngineImpl(getActivity());

		try
		{
			// The email takes precedence when both are given; if both are null, no request is
			// made.
			if (email != null)
			{
				license.getLicenseInfoFromProxyByEmail(email, this);
			}
			else if (serial != null)
			{
				license.getLicenseInfoFromProxyBySerial(serial, this);
			}
		}
		catch (IOException | JSONException e)
		{
			onLicenseError();
		}
	}

	private void toggleControls(boolean enable)
	{
		mNextButton.setEnabled(enable);
		mSerialNumberEditText.setEnabled(enable);
		mSignInButton.setEnabled(enable);

		mProgressBar.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Left empty because only afterTextChanged is needed, while TextWatcher requires all three
	 * methods.
	 */
	@Override
	public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count)
	{

	}

	@Override
	public void afterTextChanged(Editable editable)
	{
		// Next is enabled only while the field holds at least one character, and whitespace alone
		// counts.
		mNextButton.setEnabled(!editable.toString().isEmpty());
	}

	@Override
	public void onLicenseSuccess(LicenseDbItem item)
	{
		if (item.getLicenseType() == LicenseType.Trial)
		{
			// Home is switched to item 7 right after the notice is shown, without waiting for its
			// button.
			showTrialNotification();
			if (isAdded()) {
				((Home) getActivity()).selectItem(7);
			}
		}
		else
		{
			// Any type other than Trial or Licensed counts as a failed lookup: the dialog follows
			// mSerialNumberCheck, and the controls are enabled again for another attempt.
			if (item.getLicenseType() != LicenseType.Licensed)
			{
				if (mSerialNumberCheck)
				{
					showInvalidSerialNumber();
				}
				else
				{
					showInvalidGoogleId();
				}

				toggleControls(true);
			}
			else
			{
				//Continue the registration
				if (isAdded()) {
					((Home) getActivity()).selectItem(7);
				}
			}

		}
	}

	private void showTrialNotification()
	{
		// Nothing to do once the fragment is detached from its activity
		if (!isAdded())
		{
			return;
		}

		final Activity activity = getActivity();
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.wizard_register_rw_customer_invalid_google_trial_start_title))
				.setMessage(activity.getString(R.string.wizard_register_rw_customer_invalid_google_trial_start_message))
				.setPositiveButton(activity.getString(R.string.wizard_register_rw_customer_invalid_google_trial_start_positive_button), null).show();
	}



	private void showInvalidGoogleId()
	{
		// Nothing to do once the fragment is detached from its activity
		if (!isAdded())
		{
			return;
		}

		final Activity activity = getActivity();
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.wizard_register_rw_customer_invalid_google_title))
				.setMessage(activity.getString(R.string.wizard_register_rw_customer_invalid_google_message))
				.setPositiveButton(activity.getString(R.string.wizard_register_rw_customer_invalid_google_positive_button), null).show();
	}

	private void showInvalidSerialNumber()
	{
		// Nothing to do once the fragment is detached from its activity
		if (!isAdded())
		{
			return;
		}

		final Activity activity = getActivity();
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.wizard_register_rw_customer_invalid_serial_title))
				.setMessage(activity.getString(R.string.wizard_register_rw_customer_invalid_serial_message))
				.setPositiveButton(activity.getString(R.string.wizard_register_rw_customer_invalid_serial_positive_button), null).show();
	}

	@Override
	public void onLicenseError()
	{
		// Errors enable the controls again and reuse the invalid-input dialogs, so an exception
		// from the lookup looks the same to the user as a rejected email or serial.
		toggleControls(true);

		if (mSerialNumberCheck)
		{
			showInvalidSerialNumber();
		}
		else
		{
			showInvalidGoogleId();
		}
	}

	@Override
	public void onGoogleAuthFailure()
	{
		// Nothing to do once the fragment is detached from its activity
		if (!isAdded())
		{
			return;
		}

		toggleControls(true);

		Toast.makeText(getActivity(), R.string.license_check_auth_error, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onGoogleAuthSuccess(String email, String displayName)
	{
		checkLicense(email, null);
	}
}
