/*
 * Lets the user pick between two registration paths with a radio group. On next, Home moves to
 * item 5 when radio_existing is checked, and to item 6 otherwise.
 */
package com.calvano.readwriteforandroid.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.calvano.readwriteforandroid.R;
import com.calvano.readwriteforandroid.activities.Home;

public class wizard_4_register extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener
{
	/**
	 * Kept as fields so onClick and onCheckedChanged can reach the views inflated in onCreateView.
	 */
	Button _nextButton;
	RadioGroup _radioGroup;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_wizard_4_register, container, false);

		_nextButton = (Button) view.findViewById(R.id.wizard_4_next);
		_nextButton.setOnClickListener(this);

		_radioGroup = (RadioGroup) view.findViewById(R.id.wizard_4_radio_group);

		_radioGroup.setOnCheckedChangeListener(this);

		return view;
	}

	@Override
	public void onClick(View view)
	{
		if ( view.getId() == R.id.wizard_4_next)
		{
			// getCheckedRadioButtonId returns -1 when nothing is checked, and that also lands on
			// item 6.
			if (R.id.radio_existing == _radioGroup.getCheckedRadioButtonId())
				{
					((Home)getActivity()).selectItem(5);
				}
			else
				{
					((Home)getActivity()).selectItem(6);
				}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkId)
	{
		// Any change of the checked button enables next; nothing here disables it again.
		_nextButton.setEnabled(true);
	}
}
