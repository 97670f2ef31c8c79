/*
 * WebView that reports a dimension resource as its suggested minimum height, read when the view is
 * constructed.
 */
package com.calvano.readwriteforandroid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.calvano.readwriteforandroid.R;

public class SuggestionWebView extends WebView {
    /**
     * Static and shared by every instance, so each construction overwrites it with the value from
     * the latest context.
     */
    private static int MAX_HEIGHT;

    public SuggestionWebView(Context context) {
        super(context);
        setMaxHeight(context);
    }

    public SuggestionWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxHeight(context);
    }

    public SuggestionWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setMaxHeight(context);
    }

    public void setMaxHeight(Context context) {
        MAX_HEIGHT = (int) context.getResources().getDimension(R.dimen.fullwebview_default_height);
    }

    /**
     * Measurement uses this value as the floor for the view's height.
     */
    @Override
    protected int getSuggestedMinimumHeight() {
        return MAX_HEIGHT;
    }
}
