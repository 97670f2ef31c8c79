/*
 * Lets the user make this app's keyboard the default through the system input-method picker, or
 * skip after confirming. Both paths end by moving the Home activity to item 4. showSetDefault does
 * so right after opening the picker, without waiting for the user's choice, while showSkip does so
 * only from the dialog's positive button.
 */
package com.calvano.readwriteforandroid.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calvano.readwriteforandroid.R;
import com.calvano.readwriteforandroid.activities.Home;

/*
 * The default keyboard is set
 */
public class wizard_3_setdefault extends Fragment implements View.OnClickListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_wizard_3_setdefault, container, false);

		view.findViewById(R.id.button_set_default).setOnClickListener(this);
		view.findViewById(R.id.wizard_3_skip).setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View view)
	{
		int viewId = view.getId();

		if (viewId == R.id.button_set_default)
		{
			// Both branches cast getActivity() to Home, so this fragment must be hosted by Home.
			showSetDefault((Home) getActivity());
		}
		else if (viewId == R.id.wizard_3_skip)
		{
			showSkip((Home) getActivity());
		}
	}

	/*
		Warn the user about skipping this step
	 */
	private void showSkip(final Home activity)
	{
		// The negative button has no listener, so it only dismisses the dialog and keeps the user
		// on this page.
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.wizard_3_skip_dialog_title))
				.setMessage(activity.getString(R.string.wizard_3_skip_dialog_message))
				.setPositiveButton(activity.getString(R.string.wizard_3_skip_dialog_positive_button), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						//Go to the fourth step
						activity.selectItem(4);
					}
				})
				.setNegativeButton(activity.getString(R.string.wizard_3_skip_dialog_negative_button), null).show();
	}

	/**
	 * showSetDefault is used to trigger the Android "set default keyboard" app picker
	 */
	private void showSetDefault(Home home)
	{
		// The service is taken from the application context, while the Home activity is still used
		// for the toast and its string.
		InputMethodManager imeManager = (InputMethodManager) home.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		Toast.makeText(home, home.getString(R.string.wizard_3_set_default_toast), Toast.LENGTH_LONG).show();

		// Show the picker.
		imeManager.showInputMethodPicker();

		//Go to the fourth step
		home.selectItem(4);
	}
}
