/*
 * Reads the entries and entryValues attributes once, at construction, and on each dialog build
 * hands both arrays, this preference and a new empty radio-button list to
 * ThemePickerPreferenceAdapter. The dialog carries only that list, with no click listener and no
 * positive button, so picking a row is left to the adapter.
 */
package com.calvano.readwriteforandroid.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.calvano.readwriteforandroid.ui.components.ThemePickerPreferenceAdapter;

import java.util.ArrayList;

/**
 * Dialog preference listing the themes of android:entries and android:entryValues through
 * ThemePickerPreferenceAdapter, which stores the tapped theme and closes the dialog.
 */
public class ThemePickerPreference extends DialogPreference {
    private final CharSequence[] mEntries;
    private final CharSequence[] mEntryValues;

    public ThemePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.entries, android.R.attr.entryValues});
        // getTextArray gives null when the attribute is absent from the preference's XML, so
        // either array can be null.
        mEntries = a.getTextArray(0);
        mEntryValues = a.getTextArray(1);
        a.recycle();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setAdapter(new ThemePickerPreferenceAdapter(mEntries, mEntryValues, this,
                new ArrayList<RadioButton>()), null);
        builder.setPositiveButton(null, null);
    }
}
