/*
 * Shows a preview bubble above a pressed keyboard key in a PopupWindow, colored through the shared
 * ThemeManager instance. The popup and its inflated view are built lazily on the first
 * showKeyPopup and then reused; later calls only change the content and move it. hideKeyPopup
 * posts the dismiss through a Handler instead of dismissing at once. Each showKeyPopup removes any
 * pending dismiss first, so a quick next key press keeps the same popup on screen.
 */
package com.calvano.readwriteforandroid.keyboard;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvano.readwriteforandroid.R;
import com.calvano.readwriteforandroid.keyboard.interfaces.KeyPopupWindow;
import com.calvano.readwriteforandroid.keyboard.interfaces.Preferences;
import com.calvano.readwriteforandroid.themes.ThemeManager;
import com.calvano.readwriteforandroid.themes.ThemeManager.ThemeColor;
import com.calvano.readwriteforandroid.themes.interfaces.Themed;
import com.calvano.readwriteforandroid.ui.KeyboardKey;

import java.util.Locale;

public class KeyPopupWindowImpl implements KeyPopupWindow, Themed {

    private Context mContext;
    private ThemeManager mThemeManager;
    private Preferences mPreferences;

    public KeyPopupWindowImpl(Context context) {
        mContext = context;
        mPreferences = new PreferencesImpl(context);
        mThemeManager = ThemeManager.getInstance();
    }

    @Override
    public void setTheme(String theme) {
        // Before the popup view exists, only the theme is loaded. showKeyPopup calls this again
        // right after inflating, so the colors reach the view.
        mThemeManager.loadTheme(mContext, theme);
        if(mKeyPopupView != null) {
            mKeyPopupView.setBackgroundColor(mThemeManager.getColor(ThemeColor.keyboard_popup_background_color));
            ((TextView)mKeyPopupView.findViewById(R.id.textViewCharacter)).setTextColor(mThemeManager.getColor(ThemeColor.keyboard_popup_text_normal));
        }
    }

    private View mKeyPopupView;
    private PopupWindow mKeyPopup;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, and
     * the dismiss runnable runs there.
     */
    private final Handler mKeyPopupHandler = new Handler();
    private final Runnable mKeyPopupRunnable = new Runnable() {
        @Override
        public void run() {
            mKeyPopup.dismiss();
        }
    };

    @Override
    public void showKeyPopup(KeyboardKey key, boolean showSubText, boolean caps, int x, View parentView) {
        mKeyPopupHandler.removeCallbacks(mKeyPopupRunnable);
        if(mKeyPopup == null) {
            LayoutInflater layoutInflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mKeyPopupView = layoutInflater.inflate(R.layout.character_popup, null);
            setTheme(mPreferences.getTheme());
            mKeyPopup = new PopupWindow(mContext);
            mKeyPopup.setContentView(mKeyPopupView);
            // Not focusable and not touchable, so the bubble takes neither key input nor touches
            // away from the keyboard beneath it.
            mKeyPopup.setFocusable(false);
            mKeyPopup.setAnimationStyle(R.style.PopupWindowAnimation);
            mKeyPopup.setTouchable(false);
        }

        String buttonText = key.getDisplayText();
        TextView popupCharText = (TextView)mKeyPopupView.findViewById(R.id.textViewCharacter);
        ImageView popupImage = (ImageView)mKeyPopupView.findViewById(R.id.imageViewCharacter);

        // Content is chosen in this order: the icon when there is no display text, the themed sub
        // icon when sub text is requested and exists, then sub text, the uppercased label when
        // caps is set, or the plain label.
        if(buttonText == null) {
            popupCharText.setVisibility(View.GONE);
            popupImage.setImageResource(key.getIconDrawable());
            popupImage.setVisibility(View.VISIBLE);
        } else {
            String subIconName = key.getSubIcon();
            if(showSubText && subIconName != null) {
                int drawableId = mThemeManager.getImage(subIconName, key, mContext);
                popupCharText.setVisibility(View.GONE);
                popupImage.setImageResource(drawableId);
                popupImage.setVisibility(View.VISIBLE);
            } else {
                popupImage.setVisibility(View.GONE);
                if(showSubText) {
                    buttonText = key.getSubText();
                } else if(caps) {
                    buttonText = buttonText.toUpperCase(Locale.getDefault());
                }
                popupCharText.setText(buttonText);
                popupCharText.setVisibility(View.VISIBLE);
            }
        }

        Rect keyBounds = key.getBounds();
        int keyWidth = keyBounds.width();
        int keyHeight = keyBounds.height();
        int popupX = x + keyBounds.left;
        // The popup sits one key height above the key's top, shifted down by the
        // webview_portrait_height dimension. For example, top 300, height 120 and a dimension of
        // 200 give y = 380; x is the caller's offset plus the key's left edge.
        int popupY = keyBounds.top - keyBounds.height() + (int)mContext.getResources().getDimension(R.dimen.webview_portrait_height);

        if(mKeyPopup.isShowing()) {
            // A popup already showing is moved and resized in place. Otherwise it is shown only
            // when a parent view is given, and any exception from showing leaves the preview
            // hidden.
            mKeyPopup.update(popupX, popupY, keyWidth, keyHeight, true);
        } else if(parentView != null) {
            try {
                mKeyPopup.setHeight(keyHeight);
                mKeyPopup.setWidth(keyWidth);
                mKeyPopup.showAtLocation(parentView, Gravity.NO_GRAVITY, popupX, popupY);
            }catch(Exception e) {
                // Do nothing....
            }
        }
    }

    @Override
    public void hideKeyPopup() {
        // Does nothing if no popup was ever built. Removing first keeps at most one dismiss
        // pending.
        if(mKeyPopup != null) {
            mKeyPopupHandler.removeCallbacks(mKeyPopupRunnable);
            mKeyPopupHandler.post(mKeyPopupRunnable);
        }
    }
}
