/*
 * Contract for a loaded theme: loadXml fills it from the named theme and reports success, then the
 * getters expose the parsed colours, images and dimensions.
 */
package com.calvano.readwriteforandroid.themes.interfaces;

import android.content.Context;

import com.calvano.readwriteforandroid.themes.models.Color;
import com.calvano.readwriteforandroid.themes.models.Dimen;
import com.calvano.readwriteforandroid.themes.models.Image;

import java.util.List;

public interface ThemeXml {
	List<Color> getColors();
	List<Image> getImages();
	List<Dimen> getDimensions();
	
	boolean loadXml(Context context, String theme);
}
