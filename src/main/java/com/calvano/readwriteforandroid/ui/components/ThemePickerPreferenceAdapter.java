/*
 * Feeds a preference dialog's list of themes, showing each entry's name, a colour swatch and a
 * radio button that is checked when the entry's value matches the stored "keyboard_theme".
 * Clicking a row or its radio stores that entry's value, unchecks the other radio buttons gathered
 * so far in the shared list, and dismisses the dialog.
 */
package com.calvano.readwriteforandroid.ui.components;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvano.readwriteforandroid.R;
import com.calvano.readwriteforandroid.ui.ThemePickerPreference;

import java.util.ArrayList;

public class ThemePickerPreferenceAdapter extends BaseAdapter {

    /**
     * Shared with the caller; getView appends each radio button it binds, and a click unchecks
     * every listed button except the clicked row's own.
     */
    final ArrayList<RadioButton> mButtonArrayList;
    final ThemePickerPreference mPreference;
    final SharedPreferences mSharedPreferences;

    final CharSequence[] mEntries;
    final CharSequence[] mEntryValues;
    /**
     * Indexed by list position, so entry i gets the i-th colour, and this order must match the
     * order of the entries.
     */
    final int[] mColours =
    { R.color.texthelp_teal, R.color.texthelp_pink, R.color.texthelp_purple, R.color.texthelp_orange, R.color.texthelp_green, R.color.texthelp_grey };


    public ThemePickerPreferenceAdapter(CharSequence[] entries, CharSequence[] entryValues, ThemePickerPreference preference, ArrayList<RadioButton> buttonArrayList) {
        this.mEntries = entries;
        this.mEntryValues = entryValues;
        this.mPreference = preference;
        this.mButtonArrayList = buttonArrayList;
        this.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mPreference.getContext());
    }

    @Override
    public int getCount()
    {
        return mEntries.length;
    }

    @Override
    public Object getItem(int i)
    {
        return mEntries[i];
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup)
    {
        if (view == null)
        {
            view = LayoutInflater.from(mPreference.getContext()).inflate(R.layout.theme_picker_preference_item, viewGroup, false);
        }

        TextView themeTxtView = (TextView) view.findViewById(R.id.theme_picker_item_text_view);
        RadioButton radioButton = (RadioButton) view.findViewById(R.id.theme_picker_item_radio);
        View colourView = view.findViewById(R.id.theme_picker_item_colour_view);

        // Checked when this entry's value equals the stored "keyboard_theme", which reads as
        // "blank" when nothing is stored.
        radioButton.setChecked(mEntryValues[position].equals(mSharedPreferences.getString("keyboard_theme", "blank")));
        colourView.setBackgroundResource(mColours[position]);

        themeTxtView.setText((String) getItem(position));

        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                for (RadioButton button : mButtonArrayList)
                {
                    // The clicked row's own radio is left as it is.
                    if (button != radioButton)
                    {
                        button.setChecked(false);
                    }
                }
                // apply saves in the background, and the dialog closes straight after.
                mSharedPreferences.edit().putString("keyboard_theme", (String) mEntryValues[position]).apply();
                mPreference.getDialog().dismiss();
            }
        };

        view.setOnClickListener(clickListener);
        // The radio gets the same listener, so a tap on it acts like a tap on the row.
        radioButton.setOnClickListener(clickListener);
        mButtonArrayList.add(radioButton);

        return view;
    }
}
