/*
 * Marker interface with no methods, so it declares no behaviour.
 */
package com.calvano.readwriteforandroid.keyboard.interfaces;

public interface PredictionWebView {
}
