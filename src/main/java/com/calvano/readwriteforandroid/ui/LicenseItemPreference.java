/*
 * Preference row that shows the locally stored license: a title chosen by license type, the email
 * address or a default label, and the expiry date. onCreateView keeps the view it builds and fills
 * it at once. updateView can be called again later to refresh it, and does nothing until a view
 * exists. With no local license, the row is shown as Freemium with no email and no expiry.
 */
package com.calvano.readwriteforandroid.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvano.readwriteforandroid.R;
import com.calvano.readwriteforandroid.db.LicenseDbItem;
import com.calvano.readwriteforandroid.db.LicenseType;
import com.calvano.readwriteforandroid.keyboard.LicenseEngineImpl;
import com.calvano.readwriteforandroid.keyboard.interfaces.LicenseEngine;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LicenseItemPreference extends Preference {
    /**
     * Formats as two-digit day, full month name and four-digit year, using the default locale at
     * class load. One static instance is shared by all rows.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    private View mCurrentView;
    private LicenseEngine mLicenseEngine;

    public LicenseItemPreference(Context context) {
        super(context);
    }

    public void updateView() {
        if (mCurrentView == null)
            return;

        // A new engine is built on every refresh, so each call reads the current local license.
        mLicenseEngine = new LicenseEngineImpl(getContext());

        LicenseDbItem licenseItem = mLicenseEngine.getLocalLicense();
        LicenseType licenseType = (licenseItem == null) ? LicenseType.Freemium : licenseItem.getLicenseType();

        TextView text = (TextView) mCurrentView.findViewById(R.id.license_item_title);
        TextView subText = (TextView) mCurrentView.findViewById(R.id.license_item_license_type);
        TextView subText2 = (TextView) mCurrentView.findViewById(R.id.license_item_date);

        LinearLayout layout = (LinearLayout) mCurrentView.findViewById(R.id.license_item_date_layout);
        // Visibility is reset to visible on every call, because the Freemium branch hides the date
        // row and a later refresh for another type must show it again.
        layout.setVisibility(View.VISIBLE);

        String emailAddress = (licenseItem == null) ? null : licenseItem.getEmailAddress();

        String licenseTitle;
        if (licenseType == LicenseType.Trial) {
            licenseTitle = getContext().getString(R.string.license_item_title_trial_user);
        } else if (licenseType == LicenseType.Freemium) {
            licenseTitle = getContext().getString(R.string.license_item_title_expired);
            // Freemium rows show no expiry date at all.
            layout.setVisibility(View.GONE);
        } else {
            licenseTitle = getContext().getString(R.string.license_item_title_licensed);
        }

        text.setText(licenseTitle);
        // Without an email address, the default license-type label is shown instead.
        subText.setText((emailAddress == null) ? getContext().getString(R.string.license_item_license_type_rw_license) : emailAddress);

        Date licenseExpiryDate = (licenseItem == null) ? null : licenseItem.getExpiryDate();

        // A null expiry date, including when there is no license, shows the "never" text.
        subText2.setText((licenseExpiryDate == null) ? getContext().getString(R.string.license_item_expiry_date_never) : DATE_FORMAT.format(licenseExpiryDate));
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The view is stored before updateView runs, because updateView returns early while it is
        // null.
        mCurrentView = super.onCreateView(parent);

        updateView();

        return mCurrentView;
    }

    public LicenseItemPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LicenseItemPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
