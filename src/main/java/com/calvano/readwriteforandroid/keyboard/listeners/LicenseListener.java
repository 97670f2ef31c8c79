/*
 * Reports the outcome of a licence lookup: the found record on success, or an error.
 */
package com.calvano.readwriteforandroid.keyboard.listeners;

import com.calvano.readwriteforandroid.db.LicenseDbItem;

public interface LicenseListener {
    void onLicenseSuccess(LicenseDbItem item);
    void onLicenseError();
}
