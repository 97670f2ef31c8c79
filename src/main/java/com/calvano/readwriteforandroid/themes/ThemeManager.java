/*
 * A process-wide singleton loads theme XML through ThemeXmlImpl, caches each parsed theme by name,
 * and answers colour, image and dimension lookups against the theme selected last. Call loadTheme
 * before any lookup with a non-null name, because the find methods iterate mCurrentXml, which
 * starts null. Each lookup finds the entry by key, then asks it for a variation matching the
 * current keyboard layout and the given key. The layout comes from
 * TexthelpKeyboardModel.SERVICE_INSTANCE. An unknown or null name yields 0.
 */
package com.calvano.readwriteforandroid.themes;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.calvano.readwriteforandroid.models.TexthelpKeyboardModel;
import com.calvano.readwriteforandroid.themes.interfaces.ThemeXml;
import com.calvano.readwriteforandroid.themes.models.Color;
import com.calvano.readwriteforandroid.themes.models.Dimen;
import com.calvano.readwriteforandroid.themes.models.Image;
import com.calvano.readwriteforandroid.ui.KeyboardKey;

import java.util.HashMap;

public class ThemeManager {
	/**
	 * Eager instance, created when the class loads; the constructor is private, so this is the
	 * only one.
	 */
	private static ThemeManager sManager = new ThemeManager();
	/**
	 * Maps a theme name to its parsed ThemeXml; nothing is ever removed, so a name is parsed at
	 * most once per process.
	 */
	private final HashMap<String, ThemeXml> mCache = new HashMap<String, ThemeXml>();
	
	/**
	 * Every getter reads this; each loadTheme call replaces it, cached or not.
	 */
	private ThemeXml mCurrentXml;
	
	private ThemeManager() {}
	
	public static ThemeManager getInstance() {
		return sManager;
	}
	
	/**
	 * Returns loadXml's result on the first request for a name, and true whenever the name is
	 * already cached.
	 */
	public boolean loadTheme(Context context, String theme) {
		final boolean value;
		if (!mCache.containsKey(theme)) {
			mCurrentXml = new ThemeXmlImpl();
			mCache.put(theme, mCurrentXml);
			value = mCurrentXml.loadXml(context, theme);
		} else {
			mCurrentXml = mCache.get(theme);
			value = true;
		}
		
		return value;
	}
	
	/**
	 * Turns the service's keyboard type into the layout string that variations are keyed by; it
	 * stays "qwerty" when there is no service instance or the type is none of the six listed.
	 */
	private String getCurrentLayout() {
		String mode = "qwerty";
		TexthelpKeyboardModel tk = TexthelpKeyboardModel.SERVICE_INSTANCE;
		if (tk != null) {
			TexthelpKeyboardModel.KeyboardType type = tk.getCurrentKeyboardLayout();
			if (type == TexthelpKeyboardModel.KeyboardType.Qwerty) {
				mode = "qwerty";
			} else if (type == TexthelpKeyboardModel.KeyboardType.Email) {
				mode = "email";
			} else if (type == TexthelpKeyboardModel.KeyboardType.Phone) {
				mode = "phone";
			} else if (type == TexthelpKeyboardModel.KeyboardType.Symbol) {
				mode = "symbols";
			} else if (type == TexthelpKeyboardModel.KeyboardType.SymbolShifted) {
				mode = "symbols_shift";
			} else if (type == TexthelpKeyboardModel.KeyboardType.Uri) {
				mode = "uri";
			}
		} 
		
		return mode;
	}
	
	
	/**
	 * Linear search where the first match wins and no match gives null; the same search pattern
	 * serves dimensions and images below.
	 */
	private Color findColor(String key) {
		for (Color c : mCurrentXml.getColors()) {
			if (c.getKey().equals(key)) {
				return c;
			}
		}
		return null;
	}
	
	private Dimen findDimen(String key) {
		for (Dimen d : mCurrentXml.getDimensions()) {
			if (d.getKey().equals(key)) {
				return d;
			}
		}
		return null;
	}
	
	private Image findImage(String key) {
		for (Image image : mCurrentXml.getImages()) {
			if (image.getKey().equals(key)) {
				return image;
			}
		}
		
		return null;
	}
	
	public int getColor(ThemeColor color) {
		return getColor(color, null);
	}
	
	public int getColor(ThemeColor color, KeyboardKey key) {
		return getColor(color.name(), key);
	}
	
	/**
	 * Returns 0 for a null name or an unknown colour; 0 is also the ARGB int of fully transparent
	 * black.
	 */
	public int getColor(String color, KeyboardKey key) {
		if (color == null) {
			return 0;
		}
		
		Color cItem = findColor(color);
		if (cItem == null) {
			return 0;
		}
		
		// parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
		// IllegalArgumentException on a string it cannot parse.
		String hexValue = cItem.getVariation(getCurrentLayout(), key);
		return getIntFromColor(hexValue);
	}
	
	public int getImage(String name, Context context) {
		return getImage(name, null, context);
	}
	
	public int getImage(ThemeImage name, KeyboardKey key, Context context) {
		return getImage(name.name(), key, context);
	}
	
	public int getImage(String name, KeyboardKey key, Context context) {
		if (name == null) {
			return 0;
		}
		
		Image imgItem = findImage(name);
		if (imgItem == null) {
			return 0;
		}
		
		// Returns whatever Image.getDrawable resolves for the current layout and key.
		return imgItem.getDrawable(getCurrentLayout(), key, context);
	}
	
	private int getIntFromColor(String value){
		return android.graphics.Color.parseColor(value);
	}
	
	/**
	 * Constant names are passed through name() and must match the XML "name" attributes exactly.
	 */
	public static enum ThemeImage {
		keyboard_key,
		keyboard_special_key,
		keyboard_vowel_key,
		keyboard_vowel_key_hover,
		keyboard_key_hover,
		keyboard_delete_key,
		keyboard_done_key,
		keyboard_return_key,
		keyboard_search_key,
		keyboard_shift_key,
		keyboard_shift_held_key,
		keyboard_shift_off_key,
		keyboard_shift_on_key,
		keyboard_space_key,
		keyboard_speech_key,
		keyboard_settings_key
	}
	
	public static enum ThemeColor {
		keyboard_background,
		keyboard_key_text_normal,
		keyboard_key_text_special,
		keyboard_key_text_vowel,
		keyboard_key_text_pressed,
		keyboard_key_text_held,
		keyboard_key_subtext_normal,
		keyboard_key_subtext_special,
		keyboard_key_subtext_vowel,
		keyboard_key_subtext_pressed,
		keyboard_key_subtext_held,
		keyboard_key_border_normal,
		keyboard_key_border_pressed,
		keyboard_key_border_held,
		keyboard_key_background_normal,
		keyboard_key_background_pressed,
		keyboard_key_background_held,
		keyboard_popup_background_color,
		keyboard_popup_text_normal,
		about_subtitle,
		keyboard_key_border_color_top,
		keyboard_key_border_color_right,
		keyboard_key_border_color_bottom,
		keyboard_key_border_color_left,
	}
	
	public static enum ThemeDimen {
		keyboard_key_border_top,
		keyboard_key_border_right,
		keyboard_key_border_bottom,
		keyboard_key_border_left,
		keyboard_key_padding_top,
		keyboard_key_padding_right,
		keyboard_key_padding_bottom,
		keyboard_key_padding_left,
		keyboard_key_border_radius
	}
	
	public int getDimensionPixels(ThemeDimen dimen, KeyboardKey key, Context context) {
		return getDimensionPixels(dimen.name(), key, context);
	}
	
	/**
	 * Example: "12dp" at density 2.0 gives 12 * 2 + 0.5 = 24.5, truncated to 24; "3.4px" gives 3.4
	 * + 0.5 = 3.9, truncated to 3.
	 */
	public int getDimensionPixels(String dimenName, KeyboardKey key, Context context) {
		if (dimenName == null ) {
			return 0;
		}
		
		Dimen dItem = findDimen(dimenName);
		if (dItem == null) {
			return 0;
		}
		
		// values ending in "px" are raw pixels, anything else is treated as dp
		String dimen = dItem.getVariation(getCurrentLayout(), key);
		final boolean isDp = !dimen.endsWith("px");
		
		// Strips every "px" or "dp" occurrence; any other suffix, such as "sp", reaches parseFloat
		// and throws NumberFormatException.
		final float value = Float.parseFloat(dimen.replaceAll("(px)|(dp)", ""));
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int size = (int)(TypedValue.applyDimension(isDp 
				? TypedValue.COMPLEX_UNIT_DIP : TypedValue.COMPLEX_UNIT_PX, value, metrics) + 0.5f);
				
		// Adding 0.5 rounds non-negative sizes half up; negative results become 0.
		return (size < 0) ? 0 : size;
	}
}
