/*
 * Loads one theme from the app assets at themes/<name>.xml with an XmlPullParser and collects its
 * color, image and dimen elements into three lists exposed through ThemeXml. loadXml opens the
 * stream and builds the parser. readXml then walks the start tags and hands each recognised
 * element to a reader, which reads its attributes and text and either reuses an entry already
 * collected under that name or creates one. The colour and image readers attach variations keyed
 * by the "layout" and "for" attributes. An I/O or parse error makes loadXml return false, keeping
 * whatever was read before it.
 */
package com.calvano.readwriteforandroid.themes;

import android.content.Context;

import com.calvano.readwriteforandroid.themes.interfaces.ThemeXml;
import com.calvano.readwriteforandroid.themes.models.Color;
import com.calvano.readwriteforandroid.themes.models.Dimen;
import com.calvano.readwriteforandroid.themes.models.Image;
import com.calvano.readwriteforandroid.ui.CustomAssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ThemeXmlImpl implements ThemeXml {
	/**
	 * These lists are returned directly by the getters, so ThemeManager searches these same
	 * instances.
	 */
	final List<Color> mColors = new ArrayList<Color>();
	final List<Image> mImages = new ArrayList<Image>();
	final List<Dimen> mDimensions = new ArrayList<Dimen>();
	
	@Override
	public boolean loadXml(Context context, String theme) {
		mColors.clear();
		mImages.clear();
		
		InputStream stream;
		try {
			// For theme "dark" this opens themes/dark.xml in the assets; a missing file returns
			// false before any parsing.
			stream = context.getAssets().open(String.format("themes/%s.xml", theme));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		}
		
		XmlPullParser parser = null;
		if (factory != null) {
			try {
				parser = factory.newPullParser();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		if (parser != null) {
			try {
				parser.setInput(stream, "UTF-8");
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		try {
			readXml(parser);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	@Override
	public List<Color> getColors() {
		return mColors;
	}
	
	@Override
	public List<Image> getImages() {
		return mImages;
	}
	
	@Override
	public List<Dimen> getDimensions() {
		return mDimensions;
	}
	
	/**
	 * Only START_TAG events are inspected, and next() also descends into unrecognised elements, so
	 * nesting depth does not matter; the loop ends at END_DOCUMENT.
	 */
	private void readXml(XmlPullParser parser) throws IOException, XmlPullParserException {
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			} else if (eventType != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			if ("color".equals(name)) {
				// A repeated name makes the reader return the existing object, which is appended
				// again, so a list can hold one object several times; lookups stop at its first
				// occurrence.
				mColors.add(readColor(parser));
			} else if ("image".equals(name)) {
				mImages.add(readImage(parser));
			} else if ("dimen".equals(name)) {
				mDimensions.add(readDimen(parser));
			}
		}
	}
	
	/**
	 * A missing "name" attribute throws InvalidParameterException, an unchecked exception that
	 * loadXml does not catch, so it escapes loadXml.
	 */
	private Dimen findDimen(String name) throws InvalidParameterException {
		if (name == null) {
			throw new InvalidParameterException();
		}
		
		for (Dimen d : mDimensions) {
			if (name.equals(d.getKey())) {
				return d;
			}
		}
		return null;
	}
	
	private Image findImage(String name) throws InvalidParameterException {
		if (name == null) {
			throw new InvalidParameterException();
		}
		
		for (Image i : mImages) {
			if (name.equals(i.getKey())) {
				return i;
			}
		}
		
		return null;
	}
	
	private Color findColor(String name) throws InvalidParameterException {
		if (name == null) {
			throw new InvalidParameterException();
		}
		
		for (Color c : mColors) {
			if (name.equals(c.getKey())) {
				return c;
			}
		}
		return null;
	}
	
	/**
	 * Only the first dimen with a given name sets its value; later ones with that name add
	 * nothing.
	 */
	private Dimen readDimen(XmlPullParser parser) throws IOException, XmlPullParserException {
		final String name = parser.getAttributeValue(null, "name");
		// Attributes must be read before nextText, which moves the parser off the start tag to its
		// end tag.
		final String value = parser.nextText();
		Dimen item = findDimen(name);
		if (item == null) {
			item = new Dimen(name, value);
		}

		return item;
	}
	
	private Image readImage(XmlPullParser parser) throws IOException, XmlPullParserException {
		final String name = parser.getAttributeValue(null, "name");
		final String keyType = parser.getAttributeValue(null, "for");
		final String layout = parser.getAttributeValue(null, "layout");
		final String value = parser.nextText();
		Image item = findImage(name);
		if (item == null) {
			item = new Image(name, value);
		}	
		
		// A variation is added only when both "layout" and "for" are present; otherwise the
		// element only supplies the base value, and only if it is the first with that name.
		if (layout != null && keyType != null) {
			// "all" applies the variation to every available keyboard layout
			if (layout.equals("all")) {
				// "all" stores the same value under each layout that
				// CustomAssetManager.getAllAvailableLayouts returns.
				for (String iter : CustomAssetManager.getAllAvailableLayouts()) {
					item.addVariation(iter, keyType, value);
				}
			} else {
				item.addVariation(layout, keyType, value);
			}
		}
		
		return item;
	}
	
	private Color readColor(XmlPullParser parser) throws IOException, XmlPullParserException {
		final String name = parser.getAttributeValue(null, "name");
		final String keyType = parser.getAttributeValue(null, "for");
		final String layout = parser.getAttributeValue(null, "layout");
		final String value = parser.nextText();
		Color c = findColor(name);
		if (c == null) {
			c = new Color(name, value);
		}
		
		// There is no "all" expansion here, so a colour with layout "all" is stored under the
		// literal layout string "all".
		if (layout != null && keyType != null) {
			c.addVariation(layout, keyType, value);
		}
		
		return c;
	}
}
