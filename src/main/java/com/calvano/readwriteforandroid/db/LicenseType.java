/*
 * License categories; LicenseDbItem stores Freemium as the text "Free".
 */
package com.calvano.readwriteforandroid.db;

public enum LicenseType {

    Trial,
    Licensed,
    Freemium

}
