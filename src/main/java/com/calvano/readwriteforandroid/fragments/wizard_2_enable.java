/*
 * Sends the user to the system input-method settings so this app's keyboard can be enabled, then
 * checks on return whether it really is enabled. startInputSettingsIntent launches settings with
 * request code 102, and onActivityResult handles that code by calling getIsEnabled. When the
 * keyboard is enabled, Home moves to item 3. Otherwise showCheck opens a dialog whose positive
 * button relaunches settings and whose negative button moves Home to item 4. The skip button asks
 * for confirmation before jumping to item 4.
 */
package com.calvano.readwriteforandroid.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calvano.readwriteforandroid.R;
import com.calvano.readwriteforandroid.activities.Home;

import java.util.List;

/**
 * This class is responsible for enabling the keyboard
 */
public class wizard_2_enable extends Fragment implements View.OnClickListener
{
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		final Activity activity = getActivity();

		// Only the settings launch from startInputSettingsIntent uses code 102; resultCode is not
		// consulted, and the enabled state is read again from the system instead.
		if (requestCode == 102)
		{
			if (!getIsEnabled(activity))
			{
				// The positive button of this dialog starts settings again with code 102, so the
				// user can go round this check until the keyboard is enabled or they choose the
				// negative button.
				showCheck(activity, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						((Home) activity).selectItem(4);
					}
				});
			}
			else
			{
				Home home = (Home) activity;
				home.selectItem(3);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_wizard_2_enable, container, false);

		view.findViewById(R.id.button_enable_keyboard).setOnClickListener(this);
		view.findViewById(R.id.wizard_2_skip).setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View view)
	{
		int viewId = view.getId();

		if (viewId == R.id.button_enable_keyboard)
		{
			startInputSettingsIntent(getActivity());
		}
		else if (viewId == R.id.wizard_2_skip)
		{
			Home activity = (Home) getActivity();

			showSkip(activity);
		}
	}

	private void startInputSettingsIntent(Activity activity)
	{
		// Calling the fragment's own startActivityForResult, not the activity's, routes the result
		// back to this fragment's onActivityResult.
		startActivityForResult(new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS), 102);

		Toast.makeText(activity, activity.getString(R.string.wizard_2_enable_keyboard_toast), Toast.LENGTH_LONG).show();
	}

	private void showSkip(final Home activity)
	{


		// The negative button has a null listener, so it only dismisses the dialog and leaves the
		// user on this page.
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.wizard_2_skip_enable_title))
				.setMessage(activity.getString(R.string.wizard_2_skip_enable_message))
				.setPositiveButton(activity.getString(R.string.wizard_2_skip_enable_positive_button), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						//Go to the fourth step
						activity.selectItem(4);
					}
				})
				.setNegativeButton(activity.getString(R.string.wizard_2_skip_enable_negative_button), null).show();
	}

	/*
		showCheck asks the user to enable the keyboard; the positive button makes the same call as #startInputSettingsIntent
	 */
	public void showCheck(final Activity activity, DialogInterface.OnClickListener negativeCallback)
	{

		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.wizard_2_enable_keyboard_title))
				.setMessage(activity.getString(R.string.wizard_2_enable_keyboard_message))
				.setPositiveButton(activity.getString(R.string.wizard_2_enable_keyboard_positive_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						startInputSettingsIntent(activity);
					}
				})
				.setNegativeButton(activity.getString(R.string.wizard_2_enable_keyboard_negative_button), negativeCallback)
				.show();
	}


	/**
	 * Returns true as soon as any enabled input method has the same package name as this app; an
	 * empty list gives false.
	 */
	public boolean getIsEnabled(Activity activity)
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		List<InputMethodInfo> keyboards = imm.getEnabledInputMethodList();

		for (InputMethodInfo keyboard : keyboards)
		{
			if (keyboard.getPackageName().equals(activity.getPackageName()))
			{
				return true;
			}
		}

		return false;
	}
}
