/*
 * Shows the intro page of the first-run wizard and routes its two buttons through the host Home
 * activity: next moves Home to item 2, while skip leaves the wizard for the IME preferences
 * screen.
 */
package com.calvano.readwriteforandroid.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calvano.readwriteforandroid.R;
import com.calvano.readwriteforandroid.activities.Home;
import com.calvano.readwriteforandroid.activities.ImePreferences;

/*
 * For the first start-up, we show a short welcoming wizard with first page describing the app
 */
public class wizard_1_intro extends Fragment implements View.OnClickListener
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_wizard_1_intro, container, false);

		view.findViewById(R.id.wizard_1_next).setOnClickListener(this);
		view.findViewById(R.id.wizard_1_skip_button).setOnClickListener(this);


		return view;
	}

	@Override
	public void onClick(View view)
	{
		int viewId = view.getId();

		// The cast assumes the fragment is hosted by Home; any other host activity fails here with
		// a ClassCastException.
		Home activity = (Home) getActivity();


		if (viewId == R.id.wizard_1_next)
		{
			activity.selectItem(2);
		}
		else if (viewId == R.id.wizard_1_skip_button)
		{
			activity.startActivity(new Intent(activity, ImePreferences.class));
			// Finishing Home after starting ImePreferences means back from the preferences screen
			// does not return to the wizard.
			activity.finish();
		}
	}





}
