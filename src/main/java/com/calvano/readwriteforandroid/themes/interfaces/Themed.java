/*
 * Implementers receive a theme name through setTheme and apply it.
 */
package com.calvano.readwriteforandroid.themes.interfaces;

public interface Themed {
	public void setTheme(String themeName);
}
