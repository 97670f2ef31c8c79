package com.calvano.readwriteforandroid.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calvano.readwriteforandroid.R;
import com.calvano.readwriteforandroid.activities.Home;
import com.calvano.readwriteforandroid.activities.ImePreferences;
import com.calvano.readwriteforandroid.keyboard.PreferencesImpl;

/*
	 * This is the last step, congratulating the user and taking him to the ime settings page
	 */
public class wizard_5_finish extends Fragment implements View.OnClickListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_wizard_5_finish, container, false);

		Home activity = (Home) getActivity();

		// Store that the first run of the application is over
		PreferencesImpl preferences = new PreferencesImpl(activity);

		// The first run is marked over as soon as this view is created, not when Finish is tapped.
		preferences.setIsFirstRun(false);

		view.findViewById(R.id.wizard_5_finish).setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View view)
	{
		Intent it = new Intent(getActivity(), ImePreferences.class);

		Activity activity = getActivity();

		// Opens ImePreferences and then finishes the wizard activity, so Back does not return to
		// it.
		activity.startActivity(it);

		activity.finish();
	}
}
