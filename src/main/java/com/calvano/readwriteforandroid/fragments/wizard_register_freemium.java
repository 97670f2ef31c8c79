/*
 * Runs the free-tier registration step: the user either signs in with Google to have a license
 * looked up, or skips and gets a locally stored free license. Sign-in goes through
 * AbstractGoogleAuthFragment.signIn, whose result arrives in onGoogleAuthSuccess or
 * onGoogleAuthFailure. On success the email goes to checkLicense, which queries the license engine
 * and reports back through onLicenseSuccess or onLicenseError. The sign-in click disables the
 * controls and shows the progress bar, and only onLicenseError and onGoogleAuthFailure enable them
 * again.
 */
package com.calvano.readwriteforandroid.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calvano.readwriteforandroid.R;
import com.calvano.readwriteforandroid.activities.Home;
import com.calvano.readwriteforandroid.db.LicenseDbItem;
import com.calvano.readwriteforandroid.db.LicenseType;
import com.calvano.readwriteforandroid.keyboard.LicenseEngineImpl;
import com.calvano.readwriteforandroid.keyboard.interfaces.LicenseEngine;
import com.calvano.readwriteforandroid.keyboard.listeners.LicenseListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class wizard_register_freemium extends AbstractGoogleAuthFragment implements View.OnClickListener, LicenseListener
{
	private Button mSignInButton, mSkipButton;
	private ProgressBar mProgressBar;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_wizard_register_freemium, container, false);

		mSignInButton = (Button) view.findViewById(R.id.sign_in_button);
		mSkipButton = (Button) view.findViewById(R.id.wizard_register_freemium_skip);
		mSkipButton.setOnClickListener(this);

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
			// Disabling before signIn keeps a second tap from starting another sign-in while the
			// first is pending.
			toggleControls(false);

			signIn();
		}
		else if (viewId == R.id.wizard_register_freemium_skip)
		{
			useFreemiumLicense();
		}
	}

	private void useFreemiumLicense()
	{

		// Nothing to do once the fragment is detached from its activity
		if (!isAdded())
		{
			return;
		}

		LicenseEngineImpl engine = new LicenseEngineImpl(getActivity());
		// The record is stamped with the current time from Calendar and stored through
		// setLocalLicense before Home moves to item 7.
		LicenseDbItem item = new LicenseDbItem("Free", null, null, null, Calendar.getInstance().getTime(), null, false);
		engine.setLocalLicense(item);

		((Home)getActivity()).selectItem(7);
	}

	public void checkLicense(String email)
	{
		// Nothing to do once the fragment is detached from its activity
		if (!isAdded())
		{
			return;
		}

		LicenseEngine license = new LicenseEngineImpl(getActivity());

		try
		{
			// This fragment is passed as the LicenseListener, so results arrive in
			// onLicenseSuccess or onLicenseError; an IOException or JSONException thrown while
			// starting the request is routed to onLicenseError as well.
			license.getLicenseInfoFromProxyByEmail(email, this);
		}
		catch (IOException | JSONException e)
		{
			onLicenseError();
		}
	}

	private void toggleControls(boolean enable)
	{
		mSignInButton.setEnabled(enable);
		mSkipButton.setEnabled(enable);

		// INVISIBLE rather than GONE keeps the progress bar's space in the layout, so the other
		// views don't shift when it toggles.
		mProgressBar.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onLicenseSuccess(LicenseDbItem item)
	{
		// There are three outcomes: Licensed shows the expiry dialog and advances, Trial moves
		// straight to item 7, and any other type offers a retry or the free license.
		if (item.getLicenseType() == LicenseType.Licensed)
		{
			showExistingCustomer(item.getExpiryDate());
		}
		else
		{
			if (item.getLicenseType() != LicenseType.Trial)
			{
				showInvalidGoogleId(item.getEmailAddress());
			}
			else {
				if (isAdded()) {
					((Home) getActivity()).selectItem(7);
				}
			}

		}
	}

	private void showExistingCustomer(Date expiryDate)
	{
		// Nothing to do once the fragment is detached from its activity
		if (!isAdded())
		{
			return;
		}

		// Formats the expiry as a two-digit day, full month name and four-digit year in the device
		// locale; a null expiry leaves out the "until" phrase, and an empty string goes into the
		// message instead.
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

		String expiredString = expiryDate != null ? formatter.format(expiryDate) : null;


		final Activity activity = getActivity();
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.wizard_register_freemium_existing_customer_title))
				.setMessage(String.format(activity.getString(R.string.wizard_register_freemium_existing_customer_message), (expiredString != null) ? ("until " + expiredString + " ") : ""))
				.setPositiveButton("OK", null).show();

		((Home)getActivity()).selectItem(7);
	}

	private void showInvalidGoogleId(final String email)
	{
		// Nothing to do once the fragment is detached from its activity
		if (!isAdded())
		{
			return;
		}

		final Activity activity = getActivity();
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.wizard_register_freemium_invalid_google_title))
				.setMessage(activity.getString(R.string.wizard_register_freemium_invalid_google_message))
				.setPositiveButton(activity.getString(R.string.wizard_register_freemium_invalid_google_positive_button), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The retry reuses the same email for a fresh license query rather than
						// signing in again.
						checkLicense(email);
					}
				})
				.setNegativeButton(activity.getString(R.string.wizard_register_freemium_invalid_google_skip), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						useFreemiumLicense();
					}
				})
				.show();
	}

	@Override
	public void onLicenseError()
	{
		// Nothing to do once the fragment is detached from its activity
		if (!isAdded())
		{
			return;
		}

		toggleControls(true);

		Toast.makeText(getActivity(), R.string.license_check_license_error, Toast.LENGTH_LONG).show();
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
		checkLicense(email);
	}
}
