/*
 * Text view that applies the Omnes Regular font from the app's assets, whichever constructor is
 * used.
 */
package com.calvano.readwriteforandroid.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class OmnesTextView extends AppCompatTextView {
    public OmnesTextView(Context context) {
        super(context);

        init();
    }

    public OmnesTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public OmnesTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public void init() {
        // The layout editor preview skips the asset load and keeps the default typeface.
        if (isInEditMode()) {
            return;
        }

        // Each instance creates its own Typeface from the asset file.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Omnes-Regular.otf");
        setTypeface(tf);
    }
}
