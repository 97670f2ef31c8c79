/*
 * Drives the WebView that shows word predictions and the full-screen dictionary, speech and
 * highlighter pages. initialize() must run first; the load methods and setLayoutParams throw
 * IllegalStateException otherwise. Predictions are chosen through the page's URL hash, built from
 * the locale and URL-encoded text. The hash is set directly when the prediction page is already
 * showing. Otherwise it is held in mHash until onPageFinished applies it. Two JavaScript bridges
 * are exposed to the page. The full-screen bridge's word listener turns speech progress into page
 * calls that move the selection. hideView and showView toggle visibility and paint the wrapper in
 * the theme colour.
 */
package com.calvano.readwriteforandroid.keyboard;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvano.readwriteforandroid.R;
import com.calvano.readwriteforandroid.jsinterfaces.FullScreenJsInterface;
import com.calvano.readwriteforandroid.jsinterfaces.JsMessager;
import com.calvano.readwriteforandroid.keyboard.interfaces.InputConnectionManager;
import com.calvano.readwriteforandroid.keyboard.interfaces.PredictionWebView;
import com.calvano.readwriteforandroid.keyboard.interfaces.Preferences;
import com.calvano.readwriteforandroid.keyboard.interfaces.TtsEngine;
import com.calvano.readwriteforandroid.keyboard.listeners.SuggestionCheckListener;
import com.calvano.readwriteforandroid.keyboard.listeners.WordSpeakingListener;
import com.calvano.readwriteforandroid.models.TexthelpKeyboardModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PredictionWebViewImpl extends AbstractKeyboardComponent
															implements PredictionWebView {

	private WebView mWebView;
	private JsMessager mSuggestionInterface;
	private FullScreenJsInterface mFullScreenInterface;
	private LinearLayout mWebViewWrapper;
	private String mLastUrl;
	/**
	 * Set by hideView and cleared by showView; while it is set, loadPredictions returns early and
	 * onPageFinished leaves mHash pending.
	 */
	private boolean mHidden;
	private Preferences mPreferences;
	/**
	 * Created on the first loadPredictions call and kept so later calls can cancel its pending
	 * posts.
	 */
	private Handler mHandler;
	private SuggestionCheckListener mSuggestionCheckHandler;


	/**
	 * Hash waiting for the next onPageFinished. It is cleared once applied, and the full-screen
	 * loaders null it so their pages never receive a prediction hash.
	 */
	private String mHash;


	public void setOnSuggestionCheckHandler(SuggestionCheckListener listener) {
		this.mSuggestionCheckHandler = listener;
	}

	private void throwOnSuggestionCheckHandler() {
		if ( this.mSuggestionCheckHandler != null ) {
			this.mSuggestionCheckHandler.onCheckForSuggestions();
		}
	}
	
	public PredictionWebViewImpl(Context context, InputConnectionManager conn) {
		super(context, conn);
		mPreferences = new PreferencesImpl(context);
	}


	public WebView getWebView() {
		return mWebView;
	}

	public void initialize(View view, final TtsEngine ttsEngine) {
		mWebView = (WebView) view.findViewById(R.id.webView1);
		mWebViewWrapper = (LinearLayout) view.findViewById(R.id.webViewWrapper);
		mSuggestionInterface = new JsMessager(TexthelpKeyboardModel.SERVICE_INSTANCE);
		// Long presses are consumed so the WebView takes no default action on them.
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		mWebView.setLongClickable(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// File-URL access settings exist only from API 16, so the call sits in a method targeted
		// at that level.
		if (Build.VERSION.SDK_INT >= 16) {
			this.setAllowFileAccess();
		}
		mWebView.getSettings().setUseWideViewPort(false);
		mWebView.setVerticalScrollBarEnabled(false);
		
		mWebView.addJavascriptInterface(mSuggestionInterface, getContext().getString(R.string.global_js_interface_name));
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String webUrl) {
				// The pending hash is applied once per load and only while visible; if the view is
				// hidden, it stays pending for a later load.
				if ( mHash != null && !mHidden ) {
					doJavascript(String.format("window.location.hash = '%s'", mHash));
					mHash = null;
				}

				super.onPageFinished(view, webUrl);
			}
		});

		// Each spoken word index goes to $rw_doSelection. Completion passes -1 instead and calls
		// the two finish callbacks only if they exist on window.
		this.mFullScreenInterface = new FullScreenJsInterface(
			TexthelpKeyboardModel.SERVICE_INSTANCE,
			ttsEngine,
			new WordSpeakingListener() {
				@Override
				public void onWordSpeaking(int position) {
					doJavascript(String.format("$rw_doSelection(%s);" +
							"if($playToggleButtonSpeechStarted) { $playToggleButtonSpeechStarted(); }", position));
				}

				@Override
				public void onComplete() {
					doJavascript("$rw_doSelection(-1);" +
							"if(\"$speechCompleteCallback\" in window) { $speechCompleteCallback(); }" +
							"if(\"$playToggleButtonSpeechFinished\" in window) { $playToggleButtonSpeechFinished(); }");
				}
			});

		mWebView.addJavascriptInterface(mFullScreenInterface, getContext().getString(R.string.fullscreen_js_interface_name));
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setAllowFileAccess() {
		mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
		mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
	}

	@SuppressLint("NewApi")
	public void loadPage() {
		String bounds_text = "";



		try {
			// Text is taken only while the input connection is active; otherwise bounds_text stays
			// empty and the hash ends in a slash, e.g. "#/prediction/en_US/".
			if ( this.getInputConnection().getIsActive() ) {
				bounds_text = URLEncoder.encode(this.getInputConnection().getInputConnectionTriplet(3), "UTF-8");
				// URLEncoder turns spaces into '+', so they are rewritten as %20: "hi there"
				// becomes "hi%20there". A literal '+' in the text was already encoded as %2B and
				// is not affected.
				bounds_text = bounds_text.replace("+", "%20");
				bounds_text = bounds_text.replace("/", "%2F");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		checkInitialized();

		String portraitUrl = getContext().getString(R.string.global_asset_html_portrait);
		mLastUrl = portraitUrl;
		mHash = String.format("#/prediction/%s/%s",
				getContext().getResources().getConfiguration().locale.toString(),
				bounds_text);


		// If the prediction page is already loaded and visible, only the hash changes and the page
		// is not reloaded. Otherwise the page is reloaded and onPageFinished applies mHash.
		if ( portraitUrl.equals(mWebView.getUrl()) && !mHidden ) {
			doJavascript(String.format("window.location.hash = '%s'", mHash));
			mHash = null;
		}
		else {
			mWebView.loadUrl(portraitUrl);
		}

		doJavascript("window.ReadAndWrite.UpdateTheme();");

		throwOnSuggestionCheckHandler();
	}

	public void loadPredictions(final String phrase) {
		// While hidden, requests are dropped, not queued.
		if (mHidden) {
			return;
		}

		if ( this.mHandler != null ) {
			// Cancelling the pending post debounces input: several calls within 20 ms send only
			// the last phrase to the page.
			this.mHandler.removeCallbacksAndMessages(null);
		} else {
			this.mHandler = new Handler();
		}

		this.mHandler.postDelayed(
			new Runnable() {
	            @Override
	            public void run() {
	            	String locale = null;

					try {
						locale = getContext().getResources().getConfiguration().locale.toString();
						String encoded_phrase = URLEncoder.encode(phrase, "UTF-8");

						// Spaces as %20 instead of '+', and escape '/'
						encoded_phrase = encoded_phrase.replace("+", "%20");
						encoded_phrase = encoded_phrase.replace("/", "%2F");

						doJavascript(
							"window.location.hash = '#/prediction/"+locale+"/"+encoded_phrase+"';"
						);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
	            }
	        },
	        20
        );
	}

	private void doJavascript(String script) {
		StringBuilder builder = new StringBuilder();

		// Wrapping the script in an immediately invoked function gives it its own scope, so its
		// variables do not leak into the page.
		builder.append("(function() { ");
		builder.append(script);
		builder.append("}());");

		// evaluateJavascript needs KitKat; older devices run the script through a "javascript:"
		// URL. Both paths return quietly if initialize has not set the WebView.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			this.doJavascriptKitKat(builder.toString());
		} else {
			this.doJavascriptJellyBean(builder.toString());
		}
	}

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void doJavascriptKitKat(String script) {
		if ( mWebView == null ) {
			return;
		}
		mWebView.evaluateJavascript(script, null);
    }
    private void doJavascriptJellyBean(String script) {
		if ( mWebView == null ) {
			return;
		}

		mWebView.loadUrl("javascript:" + script);
    }

	public void setLayoutParams(View parent, int keyboardWidth,
			int keyboardHeight) {

			checkInitialized();

			// WRAP_CONTENT and FILL_PARENT are swapped: a width of FILL_PARENT (-1) becomes
			// WRAP_CONTENT (-2), and the reverse. Explicit pixel sizes pass through unchanged.
			if ( parent instanceof LinearLayout ) {
				if ( keyboardWidth == LinearLayout.LayoutParams.WRAP_CONTENT ) {
					keyboardWidth = LinearLayout.LayoutParams.FILL_PARENT;
				}
				else if ( keyboardWidth == LinearLayout.LayoutParams.FILL_PARENT ) {
					keyboardWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
				}
				if ( keyboardHeight == LinearLayout.LayoutParams.WRAP_CONTENT ) {
					keyboardHeight = LinearLayout.LayoutParams.FILL_PARENT;
				}
				else if ( keyboardHeight == LinearLayout.LayoutParams.FILL_PARENT ) {
					keyboardHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
				}
				mWebView.setLayoutParams(new LinearLayout.LayoutParams(keyboardWidth, keyboardHeight));
			}

			else if ( parent instanceof RelativeLayout ) {
				if ( keyboardWidth == LinearLayout.LayoutParams.WRAP_CONTENT ) {
					keyboardWidth = LinearLayout.LayoutParams.FILL_PARENT;
				}
				else if ( keyboardWidth == RelativeLayout.LayoutParams.FILL_PARENT ) {
					keyboardWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;
				}
				if ( keyboardHeight == LinearLayout.LayoutParams.WRAP_CONTENT ) {
					keyboardHeight = LinearLayout.LayoutParams.FILL_PARENT;
				}
				else if ( keyboardHeight == RelativeLayout.LayoutParams.FILL_PARENT ) {
					keyboardHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
				}
				mWebView.setLayoutParams(new RelativeLayout.LayoutParams(keyboardWidth, keyboardHeight));
			}
	}

	public void loadDictionary(String textToCheck) {
		checkInitialized();
		// The text is stored on the bridge before the page load starts, so it is in place when the
		// page comes up.
		this.mFullScreenInterface.setToCheck(textToCheck);
		mLastUrl = getContext().getString(R.string.global_dictionary_html);
		mHash = null;
		mWebView.loadUrl(mLastUrl);
	}

	public void loadSpeechStream(String textToSpeak) {
		checkInitialized();
		this.mFullScreenInterface.setToSpeak(textToSpeak);
		mLastUrl = getContext().getString(R.string.global_speech_html);
		mHash = null;
		mWebView.loadUrl(mLastUrl);
	}

	public void loadHighlighter(String textToHighlight) {
		checkInitialized();
		this.mFullScreenInterface.setToHighlight(textToHighlight);
		mLastUrl = getContext().getString(R.string.global_highlight_html);
		mHash = null;
		mWebView.loadUrl(mLastUrl);
	}

	public void hideView() {
		if ( mWebView == null ) {
			return;
		}
		mHidden = true;
		// INVISIBLE keeps the WebView's layout space, and the wrapper behind it is painted in the
		// theme colour.
		mWebView.setVisibility(WebView.INVISIBLE);

		String theme = mPreferences.getTheme();
		int colourResource;

		switch (theme) {
			case "teal":
				colourResource = R.color.texthelp_teal;
				break;
			case "green":
				colourResource = R.color.texthelp_green;
				break;
			case "grey":
				colourResource = R.color.texthelp_grey;
				break;
			case "pink":
				colourResource = R.color.texthelp_pink;
				break;
			case "orange":
				colourResource = R.color.texthelp_orange;
				break;
			// Unknown theme names fall back to purple, the same default that getTheme returns.
			default:
				colourResource = R.color.texthelp_purple;
				break;
		}

		mWebViewWrapper.setBackgroundColor(this.getContext().getResources().getColor(colourResource));

	}

	public void showView() {
		if ( mWebView == null ) {
			return;
		}
		mHidden = false;
		mWebView.setVisibility(WebView.VISIBLE);
		// Transparent, so the visible WebView is not tinted by the theme colour hideView applied.
		mWebViewWrapper.setBackgroundColor(Color.TRANSPARENT);

	}

	private void checkInitialized() {
		if ( this.mWebView == null ) {
			throw new IllegalStateException("initialize() method must be called before loadPage()");
		}

	}
}
