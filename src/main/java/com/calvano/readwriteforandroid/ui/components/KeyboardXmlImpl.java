/*
 * Parses a keyboard layout XML, chosen by the locale preference and a resource name, into rows of
 * keys, noting the shift and enter keys, and caches each parsed layout in a static map.
 * getInstance builds a layout and runs readXml on it before caching it. readXml walks the start
 * tags, making a row for each Row tag and a key for each Key tag through createKeyFromXml and
 * getKeyCodesFromString, then flags each row's last key. setTheme runs readXml again on the same
 * resource so that key icons are looked up again through ThemeManager.
 */
package com.calvano.readwriteforandroid.ui.components;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Xml;

import com.calvano.readwriteforandroid.themes.ThemeManager;
import com.calvano.readwriteforandroid.themes.interfaces.Themed;
import com.calvano.readwriteforandroid.ui.CustomAssetManager;
import com.calvano.readwriteforandroid.ui.KeyboardKey;
import com.calvano.readwriteforandroid.ui.KeyboardRow;
import com.calvano.readwriteforandroid.ui.components.interfaces.KeyboardXml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KeyboardXmlImpl implements KeyboardXml, Themed
{
    private static final HashMap<String, KeyboardXmlImpl> mCachedLayouts = new HashMap<String, KeyboardXmlImpl>();

    private final ThemeManager mThemeManager;

    private Context mContext;

    /**
     * Replaced by a new list on each readXml, so a list taken from getRows before a theme change
     * keeps the old rows.
     */
    private List<KeyboardRow> mRows;
    /**
     * Set by createKeyFromXml, where the last qualifying key parsed wins; readXml does not reset
     * these, so a re-read that finds none keeps the earlier keys.
     */
    private KeyboardKey mEnterKey;
    private KeyboardKey mShiftKey;
    
    /**
     * Null until readXml runs, and setTheme does nothing while it is null.
     */
    private String mResourceXml;

    private KeyboardXmlImpl(Context context)
    {
        mContext = context.getApplicationContext();

        mThemeManager = ThemeManager.getInstance();
    }

    /**
     * Layouts are cached per locale and resource name for the life of the process. Later calls
     * return the same instance whatever context is passed; only the application context is kept.
     */
    public static synchronized KeyboardXmlImpl getInstance(Context context, String resourceXml) throws IOException, XmlPullParserException
    {
        // With no stored locale the default "enGB" is used, so resource "main.xml" gives the key
        // "enGB-main.xml".
        String cacheKey = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
            .getString("keyboard_locale", "enGB") + "-" + resourceXml;

        // Do we already have a layout for this?
        if (mCachedLayouts.containsKey(cacheKey))
            return mCachedLayouts.get(cacheKey);

        KeyboardXmlImpl layout = new KeyboardXmlImpl(context);
        layout.readXml(resourceXml);
        mCachedLayouts.put(cacheKey, layout);

        return layout;
    }

    private void readXml(String resourceXml) throws IOException, XmlPullParserException
    {
        // Remember the layout so it can be re-read on theme change
        mResourceXml = resourceXml;
        
        mRows = new ArrayList<KeyboardRow>();

        // Get the currently selected locale
        String locale = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext())
            .getString("keyboard_locale", "enGB");

        XmlPullParser xml = CustomAssetManager.getXml(mContext, locale, resourceXml);

        // isStart is true only until the first Key after a Row tag, so only that key is flagged as
        // the row's start.
        boolean isStart = false;
        KeyboardRow kr = null;

        while (true)
        {
            int token = xml.next();
            if (token == XmlPullParser.END_DOCUMENT)
                break;

            if (token != XmlPullParser.START_TAG)
                continue;
            
            String tag = xml.getName();
            if ("Row".equals(tag))
            {
                isStart = true;
                kr = new KeyboardRow();
                mRows.add(kr);
            }
            else if ("Key".equals(tag))
            {
                KeyboardKey k = this.createKeyFromXml(xml);
                k.setIsStartKey(isStart);
                
                // A Key before any Row is still built, and can still become the shift or enter
                // key, but it is added to no row.
                if (kr != null)
                    kr.addKey(k);

                isStart = false;
            }
        }

        // Runs after the whole document is read, so each non-empty row's last key is known; empty
        // rows are skipped.
        for (KeyboardRow keyboardRow : mRows)
        {
            List<KeyboardKey> rowList = keyboardRow.getKeys();
            
            if (rowList.size() > 0)
                rowList.get(rowList.size() - 1).setIsEndKey(true);
        }
    }

    @Override
    public KeyboardKey getShiftKey()
    {
        return mShiftKey;
    }

    @Override
    public KeyboardKey getEnterKey()
    {
        return mEnterKey;
    }

    @Override
    public List<KeyboardRow> getRows()
    {
        return mRows;
    }

    private KeyboardKey createKeyFromXml(XmlPullParser xml)
    {
        AttributeSet a = Xml.asAttributeSet(xml);
        
        // Interpret attributes
        String labelText = a.getAttributeValue("http://schemas.android.com/apk/res/android", "keyLabel");
        
        String textCodes = a.getAttributeValue("http://schemas.android.com/apk/res/android", "codes");
        // codes is a comma list of integers, so "97,65" gives [97, 65]; a missing attribute gives
        // an empty array.
        int[] codes = this.getKeyCodesFromString(textCodes);
        
        String subLabelText = a.getAttributeValue("http://schemas.android.com/apk/res/android", "popupCharacters");
        int[] subCodes = this.getKeyCodesFromString(subLabelText);
        // The sub label shows only the first popup code as a character, so popupCharacters
        // "233,232" gives the single character with code 233.
        if (subCodes.length > 0)
            subLabelText = "" + (char)subCodes[0];
        
        String subIconLabelText = a.getAttributeValue("http://schemas.android.com/apk/res/android", "keySubIcon");
        
        String icon = a.getAttributeValue("http://schemas.android.com/apk/res/android", "keyIcon");
        // -1 means no icon and is the value the constructor choice below checks.
        int iconId = -1;
        if (icon != null)
            iconId = mThemeManager.getImage(icon, mContext);

        String keyWidth = a.getAttributeValue("http://schemas.android.com/apk/res/android", "keyWidth");
        boolean isModifier = a.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "isModifier", false);
        boolean isRepeatable = a.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "isRepeatable", false);
        String keyEdgeFlags = a.getAttributeValue("http://schemas.android.com/apk/res/android", "keyEdgeFlags");
        
        KeyboardKey k = null;
        float keyWidthFloat = Float.parseFloat(keyWidth.replace("%", ""));

        // A sub icon wins over popup codes, which win over an icon, which wins over the plain
        // label; the sub-icon form keeps the popup codes but gets no sub label.
        if(subIconLabelText != null)
        {
            k = new KeyboardKey(keyWidthFloat, labelText, codes, subIconLabelText, null , subCodes);
        }
        else if (subCodes.length > 0)
            k = new KeyboardKey(keyWidthFloat, labelText, codes, subLabelText, subCodes);
        else if (iconId != -1)
            k = new KeyboardKey(keyWidthFloat, iconId, codes);
        else 
            k = new KeyboardKey(keyWidthFloat, labelText, codes);
        
        // Set any additional attributes
        k.setIsModifier(isModifier);
        
        // Every modifier key becomes the shift key, so the last one parsed is kept.
        if (isModifier)
            mShiftKey = k;
        
        // A key whose first code is a newline (10) becomes the enter key.
        if (codes != null && codes.length > 0 && codes[0] == '\n')
            mEnterKey = k;

        k.setKeyEdgeFlag(keyEdgeFlags);
        k.setIsRepeatable(isRepeatable);

        return k;
    }

    private int[] getKeyCodesFromString(String keyCodes)
    {
        if (keyCodes == null)
            return new int[0];

        // An entry that is not a plain integer makes Integer.parseInt throw NumberFormatException,
        // which readXml does not catch.
        String[] keyCodeArray = keyCodes.split(",");

        int[] keyCodeIntArray = new int[keyCodeArray.length];

        for (int i = 0; i < keyCodeIntArray.length; i++)
            keyCodeIntArray[i] = Integer.parseInt(keyCodeArray[i]);

        return keyCodeIntArray;
    }

    @Override
    public void setTheme(String newTheme)
    {
        // newTheme is not read; re-reading the stored resource looks up each key icon again
        // through ThemeManager.getImage, and parse failures are only printed.
        if (mResourceXml != null)
        {
            try
            {
                readXml(mResourceXml);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (XmlPullParserException e)
            {
                e.printStackTrace();
            }
        }
    }
}
