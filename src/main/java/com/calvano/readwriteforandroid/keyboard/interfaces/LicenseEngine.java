/*
 * Contract for keeping a local licence record and checking licence state, with lookups by email or
 * serial that report back through a LicenseListener. The proxy calls may throw IOException or
 * JSONException, which callers must handle.
 */
package com.calvano.readwriteforandroid.keyboard.interfaces;

import com.calvano.readwriteforandroid.db.LicenseDbItem;
import com.calvano.readwriteforandroid.keyboard.listeners.LicenseListener;

import java.io.IOException;

import org.json.JSONException;

public interface LicenseEngine {
    LicenseDbItem getLocalLicense();
    void setLocalLicense(LicenseDbItem item);

    boolean getIsLicensed();

    boolean getNeedsCheckForLicense();

    void getLicenseInfoFromProxyByEmail(String email, LicenseListener listener) throws IOException, JSONException;

    void getLicenseInfoFromProxyBySerial(String serial, LicenseListener listener) throws IOException, JSONException;

    void updateLicenseInfoFromProxy() throws IOException, JSONException;
}
