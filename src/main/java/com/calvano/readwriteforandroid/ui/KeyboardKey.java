package com.calvano.readwriteforandroid.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;

/**
 * One key in a row, holding its display text or icon, insert codes, long-press extras, press state
 * and on-screen bounds.
 */
public class KeyboardKey {
    // Shift, delete, mode change, space, comma, period, enter and custom navigation codes
    final static int[] SPECIAL_KEYS = new int[]{
            Keyboard.KEYCODE_SHIFT,
            Keyboard.KEYCODE_DELETE,
            Keyboard.KEYCODE_MODE_CHANGE,
            ' ',
            ',',
            '.',
            '\n',
            -801,
            -802,
            -803,
            -804
    };

    /**
     * Lowercase codes only, so an uppercase insert code does not count as a vowel.
     */
    final static int[] VOWEL_KEYS = new int[]{
            (int) 'a',
            (int) 'e',
            (int) 'i',
            (int) 'o',
            (int) 'u'
    };

    private String mDisplayText;
    private String mSubText;
    // Resource id for a drawable icon
    private int mIcon;
    private Bitmap mIconBitmap;
    private String mSubIcon;
    // Insert codes are a an array of integers detailing the key codes to insert into the text view
    private int[] mInsertTextCodes;
    /**
     * Comma-joined form of mInsertTextCodes, built on first use and used as the key for theme
     * variations.
     */
    private String mInsertTextCodesString;
    // Insert sub codes are a list of the character(s) associated with an extended keypress on any given key
    private int[] mInsertSubTextCodes;
    /**
     * Boxed so that null means not yet computed; see getIsSpecialKey and getIsVowel.
     */
    private Boolean mSpecial;
    private Boolean mVowel;
    // Flag to determine if the key is repeatable
    private boolean mIsRepeatable;
    // Determines if the key is a modifier key -- SHIFT, ALT, etc
    private boolean mIsModifier;
    // Determines if the given key is currently held down
    private boolean mIsHeld;
    // Determines if the given key is currently pressed
    private boolean mIsPressed;
    // Determines if the key is an edge
    private String mKeyEdgeFlag;
    // Holds the current bound for the key
    private Rect mRect;
    /**
     * Start and end keys get a widened touch area in getIsPointWithinKey.
     */
    private boolean mStartKey;
    private boolean mEndKey;

    // Percentage of the row this key takes up
    private float mKeyWidthPercentage;

    /**
     * Get a flag denoting whether the current key is special
     * Special keys denote any non text generating keys such as backspace, cancel, etc
     *
     * @return Whether the key is special or not
     */
    public boolean getIsSpecialKey() {
        // Computed once and cached; insert codes are only set during construction, so the cached
        // value cannot go stale.
        if (mSpecial != null) {
            return mSpecial;
        }

        mSpecial = getIsCodeInArray(SPECIAL_KEYS);

        return mSpecial;
    }

    /**
     * Get a flag denoting whether the keys insert code is a vowel or not
     *
     * @return Whether the key is a vowel or not
     */
    public boolean getIsVowel() {
        if (mVowel != null) {
            return mVowel;
        }

        mVowel = getIsCodeInArray(VOWEL_KEYS);

        return mVowel;
    }

    public void setIsStartKey(boolean isStartKey) {
        mStartKey = isStartKey;
    }

    public void setIsEndKey(boolean isEndKey) {
        mEndKey = isEndKey;
    }

    /**
     * Checks to see if the given keys insert codes are in the given array of codes
     *
     * @param codes Array of codes to check in
     * @return Whether the key is in the code array
     */
    private boolean getIsCodeInArray(int[] codes) {
        // True if any insert code equals any listed code, e.g. codes {97, 98} match VOWEL_KEYS
        // through 97. mInsertTextCodes must not be null.
        for (int key : mInsertTextCodes) {
            for (int specialCode : codes) {
                if (specialCode == key) {
                    return true;
                }
            }
        }

        return false;
    }

    public String getKeyEdgeFlag() {
        return mKeyEdgeFlag;
    }

    public void setKeyEdgeFlag(String keyEdgeFlag) {
        mKeyEdgeFlag = keyEdgeFlag;
    }

    /**
     * Get the text to display on the key
     *
     * @return The display text
     */
    public String getDisplayText() {
        return mDisplayText;
    }

    /**
     * Set the text to display on the key
     *
     * @param text Sets the display text for a key
     */
    public void setDisplayText(String text) {
        mDisplayText = text;
    }

    public String getSubIcon() {
        return mSubIcon;
    }

    /**
     * Get the extended text (long press) to display on the key
     *
     * @return Extended display text
     */
    public String getSubText() {
        return mSubText;
    }

    /**
     * Get the array of insert codes for the current key
     *
     * @return Insert codes array
     */
    public int[] getInsertTextCodes() {
        return mInsertTextCodes;
    }

    /**
     * Get insert text codes as string
     *
     * @return Insert text codes as string
     */
    public String getInsertTextCodesAsString() {
        // Cached after the first call; e.g. codes {-1, 97} give "-1,97", and a single code has no
        // comma.
        if (mInsertTextCodesString != null)
            return mInsertTextCodesString;

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < mInsertTextCodes.length; i++) {
            builder.append(mInsertTextCodes[i]);

            if (i < mInsertTextCodes.length - 1) {
                builder.append(',');
            }
        }

        mInsertTextCodesString = builder.toString();

        return mInsertTextCodesString;
    }

    /**
     * Get the array of extended insert codes for the current key
     *
     * @return Extended insert codes array
     */
    public int[] getInsertSubTextCodes() {
        return mInsertSubTextCodes;
    }

    /**
     * Denotes whether the current key is pressed or not
     *
     * @return Whether the key is pressed or not
     */
    public boolean getIsPressed() {
        return mIsPressed;
    }

    public void setIsPressed(boolean isPressed) {
        mIsPressed = isPressed;
    }

    /**
     * Denotes whether the current key is held down or not
     *
     * @return Whether the key is held down or not
     */
    public boolean getIsHeld() {
        return mIsHeld;
    }

    public void setIsHeld(boolean isHeld) {
        mIsHeld = isHeld;
    }

    public boolean getIsModifier() {
        return mIsModifier;
    }

    public void setIsModifier(boolean isModifier) {
        mIsModifier = isModifier;
    }

    public boolean getIsRepeatable() {
        return mIsRepeatable;
    }

    public void setIsRepeatable(boolean isRepeatable) {
        mIsRepeatable = isRepeatable;
    }

    public Rect getBounds() {
        return mRect;
    }

    /**
     * Decoded on first use and kept until setIconFromResource clears it.
     */
    public Bitmap getIconBitmap(Context context) {
        if (mIconBitmap == null) {
            mIconBitmap = BitmapFactory.decodeResource(context.getResources(), mIcon);
        }

        return mIconBitmap;
    }

    public int getIconDrawable() {
        return mIcon;
    }

    public void setIconFromResource(int icon) {
        mIcon = icon;
        // Drops the old bitmap so the next getIconBitmap call decodes the new resource.
        mIconBitmap = null;
    }

    public float getKeyWidthPercentage() {
        return mKeyWidthPercentage;
    }

    /**
     * The Rect is reused across calls, and width and height are offsets, e.g. (10, 0, 50, 40)
     * gives right 60 and bottom 40.
     */
    public void setBounds(int x, int y, int width, int height) {
        if (mRect == null) {
            mRect = new Rect();
        }

        mRect.set(x, y, x + width, y + height);
    }

    /**
     * Every constructor goes through init; text keys pass icon 0 and the icon key leaves display
     * text null.
     */
    public KeyboardKey(float widthPercentage, String displayText, int[] insertTextCodes) {
        init(widthPercentage, displayText, null, null, insertTextCodes, null, 0);
    }

    public KeyboardKey(float widthPercentage, int insertIcon, int[] insertIconCodes) {
        init(widthPercentage, null, null, null, insertIconCodes, null, insertIcon);
    }

    public KeyboardKey(float widthPercentage, String displayText, int[] insertTextCodes, String subIcon, String subText, int[] insertSubTextCodes) {
        init(widthPercentage, displayText, subText, subIcon, insertTextCodes, insertSubTextCodes, 0);
    }

    public KeyboardKey(float widthPercentage, String displayText, int[] insertTextCodes, String subText, int[] insertSubTextCodes) {
        init(widthPercentage, displayText, subText, null, insertTextCodes, insertSubTextCodes, 0);
    }

    private void init(float widthPercentage, String displayText, String subText, String subIcon, int[] insertTextCodes, int[] insertSubTextCodes, int insertIcon) {
        mDisplayText = displayText;
        mSubText = subText;
        mInsertTextCodes = insertTextCodes;
        mInsertSubTextCodes = insertSubTextCodes;
        mIcon = insertIcon;
        mKeyWidthPercentage = widthPercentage;
        mSubIcon = subIcon;
    }

    /**
     * Check whether a given point lies within the keys bounds
     *
     * @param x
     * @param y
     * @return Whether the point is with the current key bounds
     */
    public boolean getIsPointWithinKey(float x, float y) {
        // Extend the touch area of the first and last keys by one key width
        int left = mStartKey ? mRect.left - mRect.width() : mRect.left;
        // Requires setBounds to have run first. e.g. a start key with left 0 and width 100 accepts
        // x from -100, and an end key with right 1000 accepts x up to 1100.
        int right = mEndKey ? mRect.right + mRect.width() : mRect.right;

        // All edges are inclusive, so a point on a border shared by two keys belongs to whichever
        // is tested first.
        return x >= left && y >= mRect.top && x <= right && y <= mRect.bottom;
    }
}
