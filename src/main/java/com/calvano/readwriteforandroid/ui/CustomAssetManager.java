package com.calvano.readwriteforandroid.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Scanner;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CustomAssetManager {
    /**
     * XML Pull Parser
     *
     * @param locale
     * @param type
     * @return
     */
    public static XmlPullParser getXml(Context context, String locale, String type) throws XmlPullParserException, FileNotFoundException {
        // Returns null when no layout stream could be opened, so callers must check for null
        // before parsing.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        // For the user keyboard, we look through a hierarchy of possible folders
        // to retrieve the requested layout.

        InputStream layoutFile = null;

        // Any IOException, including an absent enUS fallback, is only logged and leads to the null
        // return below.
        try {
            layoutFile = findXmlForContext(context, locale, type);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (layoutFile == null)
            return null;

        // The layout is read whole, so its asset stream can be closed before parsing.
        Scanner scanner = new Scanner(layoutFile).useDelimiter("\\A");
        xpp.setInput(new StringReader(scanner.hasNext() ? scanner.next() : ""));
        scanner.close();

        return xpp;
    }

    /**
     * Attempts to find an XML Layout file that best suits the devices current screen density and screen orientation
     *
     * @param context
     * @return
     * @throws IOException
     */
    private static InputStream findXmlForContext(Context context, String locale, String type) throws IOException {
        // Search order is orientation-density folder, then density folder, then orientation
        // folder, then the base layouts folder, and finally the enUS file of the same type.
        Resources resources = context.getResources();
        String orientation;

        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            orientation = "land";
        else
            orientation = "portrait";

        String density;

        // Each screen density maps to a folder suffix; DENSITY_XHIGH (320 dpi) uses "xdpi".
        switch (resources.getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                density = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                density = "mdpi";
                break;
            case DisplayMetrics.DENSITY_TV:
                density = "tv";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                density = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                density = "xdpi";
                break;
            // Any density not listed, such as 560 dpi, falls through to the same "xxdpi" suffix as
            // 480 dpi.
            default:
            case DisplayMetrics.DENSITY_XXHIGH:
                density = "xxdpi";
                break;
        }

        AssetManager am = context.getAssets();

        // Set the filename we're looking for
        String fileToFind = String.format("%s-%s.xml", locale, type);

        // Check for file specific to present screen orientation and screen density
        String layoutDir = String.format("layouts/%s-%s", orientation, density);
        // e.g. locale "enUS", type "qwerty", landscape at 240 dpi checks
        // layouts/land-hdpi/enUS-qwerty.xml first.
        if (Arrays.asList(am.list(layoutDir)).contains(fileToFind)) {
            return am.open(layoutDir + "/" + fileToFind);
        }

        // Check for file specific to present screen density
        layoutDir = String.format("layouts/%s", density);
        if (Arrays.asList(am.list(layoutDir)).contains(fileToFind)) {
            return am.open(layoutDir + "/" + fileToFind);
        }

        // Check for file specific to present screen orientation
        layoutDir = String.format("layouts/%s", orientation);
        if (Arrays.asList(am.list(layoutDir)).contains(fileToFind)) {
            return am.open(layoutDir + "/" + fileToFind);
        }

        // Check in Base location
        if (Arrays.asList(am.list("layouts")).contains(fileToFind)) {
            return am.open("layouts/" + fileToFind);
        }

        // Fall back to the enUS layout of the requested type
        fileToFind = String.format("enUS-%s.xml", type);
        // No existence check here, so a missing enUS file makes open throw IOException to the
        // caller.
        return am.open("layouts/" + fileToFind);
    }

    /**
     * Returns a list of all available layouts
     *
     * @return List of layouts
     */
    public static String[] getAllAvailableLayouts() {
        // A new array is built on every call, so callers may change it without affecting later
        // calls.
        return new String[]{"email", "phone", "qwerty", "symbols", "symbols_shift", "uri"};
    }
}
