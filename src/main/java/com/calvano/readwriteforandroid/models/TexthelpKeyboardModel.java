/*
 * Drives an on-screen keyboard for an input method service: it builds the helpers (preferences,
 * license, input connection wrapper, text-to-speech, prediction web view, sounds, key popup,
 * haptics), inflates the keyboard view, loads named keyboard layouts from XML and sends each key
 * press through a new key handler whose listener calls back into this model. The wrapper
 * mInputConn is the shared state through which all text is read, deleted and committed.
 * initialize() must run first, and getInputView() must run before switchKeyboard or
 * setKeyboardMode have any effect. The constructor also publishes the newest instance in a static
 * field.
 */
package com.calvano.readwriteforandroid.models;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calvano.readwriteforandroid.R;
import com.calvano.readwriteforandroid.keyboard.HapticFeedbackImpl;
import com.calvano.readwriteforandroid.keyboard.InputConnectionManagerImpl;
import com.calvano.readwriteforandroid.keyboard.KeyHandlerImpl;
import com.calvano.readwriteforandroid.keyboard.KeyPopupWindowImpl;
import com.calvano.readwriteforandroid.keyboard.LicenseEngineImpl;
import com.calvano.readwriteforandroid.keyboard.NuanceTtsEngineImpl;
import com.calvano.readwriteforandroid.keyboard.PredictionWebViewImpl;
import com.calvano.readwriteforandroid.keyboard.PreferencesImpl;
import com.calvano.readwriteforandroid.keyboard.SoundManagerImpl;
import com.calvano.readwriteforandroid.keyboard.TextUtils;
import com.calvano.readwriteforandroid.keyboard.interfaces.HapticFeedback;
import com.calvano.readwriteforandroid.keyboard.interfaces.InputConnectionManager;
import com.calvano.readwriteforandroid.keyboard.interfaces.KeyHandler;
import com.calvano.readwriteforandroid.keyboard.interfaces.KeyPopupWindow;
import com.calvano.readwriteforandroid.keyboard.interfaces.LicenseEngine;
import com.calvano.readwriteforandroid.keyboard.interfaces.SoundManager;
import com.calvano.readwriteforandroid.keyboard.interfaces.TtsEngine;
import com.calvano.readwriteforandroid.keyboard.listeners.KeyHandlerEventListener;
import com.calvano.readwriteforandroid.keyboard.listeners.SuggestionCheckListener;
import com.calvano.readwriteforandroid.models.interfaces.TexthelpKeyboard;
import com.calvano.readwriteforandroid.services.TexthelpKeyboardService;
import com.calvano.readwriteforandroid.services.handlers.KeyCharHandler;
import com.calvano.readwriteforandroid.themes.ThemeManager;
import com.calvano.readwriteforandroid.themes.interfaces.Themed;
import com.calvano.readwriteforandroid.ui.KeyboardDrawer;
import com.calvano.readwriteforandroid.ui.KeyboardKey;
import com.calvano.readwriteforandroid.ui.components.KeyboardXmlImpl;
import com.calvano.readwriteforandroid.ui.listeners.KeyboardButtonHandler;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class TexthelpKeyboardModel implements TexthelpKeyboard, Themed {
	/**
	 * Each constructor call overwrites this, so code reading it only ever sees the most recently
	 * built model.
	 */
	public static TexthelpKeyboardModel SERVICE_INSTANCE = null;

	private Context mContext;

	/**
	 * Read by the onSpeak callback in handleKey, so words are spoken only while predictions are
	 * shown.
	 */
	private boolean mPredictionEnabled = false;
	private boolean mCapsLock;
	/**
	 * Set on a shift double press; while true, checkForShift leaves the shift state alone.
	 */
	private boolean mDoubleCapsLock;
	/**
	 * Set by insertText and cleared at the end of handleKey, so it only affects the single key
	 * pressed right after a prediction is inserted.
	 */
	private boolean mInsertedPrediction;
	/**
	 * Stored by setCurrentSelection and used only by getNextSentenceContext.
	 */
	private int mCurrentCursorPosition;
	/**
	 * Time in milliseconds of the last single shift press; checkCapsLockDouble sets it to 0 after
	 * a double press so that a third press is not counted as another double.
	 */
	private long mLastShiftTime;
	/**
	 * When true, the tryLoadWebView retry loop stops.
	 */
	private boolean mHasWebViewLoaded;

	private PredictionWebViewImpl mPredictionWebViewImpl;

	private InputConnectionManager mInputConn;

	private PreferencesImpl mPreferencesImpl;

	private KeyboardType mCurrentKeyboard;
	private KeyboardType mKeyboardBeforeSwitch;
	private KeyboardInputType mKeyboardInputType;

	// Used to load the page until getting an on page loaded
	private final Handler mLoadHandler = new Handler();
	/**
	 * Attempt 1 waits 1000 ms before the next try; every later attempt waits 5000 ms.
	 */
	private int mLoadAttempts = 0; // Number of page load attempts; later
									// attempts wait longer

	private TtsEngine mTtsEngine;
	private SoundManager mSoundManager;
	private KeyPopupWindow mPopupWindowManager;
	private HapticFeedback mHapticFeedback;
	// The keyboards root view
	private View mInputView;

	private ThemeManager mThemeManager;

	private LicenseEngine mLicenseEngine;
	private KeyCharHandler mKeyCharHandler;
	private boolean mWasReadingUpdate;

	/**
	 * The context is cast to InputMethodService in initialize and updateInputConnection, so it
	 * must be one.
	 */
	public TexthelpKeyboardModel(Context context) {
		mContext = context;
		SERVICE_INSTANCE = this;
	}

	@Override
	public void setHasWebViewLoaded(boolean status) {
		mHasWebViewLoaded = status;
	}

	public void setWasReadingUpdate(boolean wasReading) {
		mWasReadingUpdate = wasReading;
	}

	public boolean getWasReadingUpdate() {
		return mWasReadingUpdate;
	}

	/**
	 * Order matters: initial preferences are applied before the theme is read, mInputConn exists
	 * before the TTS engine, web view and sound manager that take it, and the popup manager exists
	 * before setTheme casts it to Themed.
	 */
	public void initialize() {
		mPreferencesImpl = new PreferencesImpl(getPresenter());

		mLicenseEngine = new LicenseEngineImpl(getPresenter());

		// Apply the initial preference values
		mPreferencesImpl.setInitialPreferences();

		// Init InputConnectionManager Impl
		mInputConn = new InputConnectionManagerImpl();
		mInputConn
				.setCurrentInputConnection(((InputMethodService) getPresenter())
						.getCurrentInputConnection());

		// getInstance suggests a shared engine, so initialize here may act on an instance other
		// parts of the app also hold.
		mTtsEngine = NuanceTtsEngineImpl.getInstance(getPresenter(), mInputConn);

		// Initialise the TtsEngine
		mTtsEngine.initialize(getPresenter(), null);

		mPredictionWebViewImpl = new PredictionWebViewImpl(getPresenter(),
				mInputConn);
		// The web view asks for fresh suggestions through this listener, which runs the same path
		// as a click in the input field.
		mPredictionWebViewImpl
				.setOnSuggestionCheckHandler(new SuggestionCheckListener() {
					@Override
					public void onCheckForSuggestions() {
						checkForSuggestions();
					}
				});

		mSoundManager = new SoundManagerImpl(getPresenter(), mInputConn);
		mSoundManager.initialize();

		mPopupWindowManager = new KeyPopupWindowImpl(getPresenter());
		mHapticFeedback = new HapticFeedbackImpl(getPresenter());

		// mInputView is normally still null at this point, so only the popup gets the theme here;
		// the background is set once the view exists.
		setTheme(mPreferencesImpl.getTheme());
	}

	public void setKeyCharHandler(KeyCharHandler on) {
		mKeyCharHandler = on;
	}

	@Override
	public void setTheme(String name) {
		// The ThemeManager singleton is fetched lazily on the first theme change.
		if (mThemeManager == null) {
			mThemeManager = ThemeManager.getInstance();
		}
		// Background and popup are changed only when the theme loads; a failed load leaves the
		// previous look untouched.
		if (mThemeManager.loadTheme(getPresenter(), name)) {
			if (mInputView != null) {
				mInputView
						.setBackgroundColor(mThemeManager
								.getColor(ThemeManager.ThemeColor.keyboard_background));
			}
			((Themed) mPopupWindowManager).setTheme(name);
		}
	}

	/**
	 * Inflates a new view on each call and replaces mInputView, so the prediction web view is
	 * bound to the new view again. No layout is loaded here; setKeyboardMode or switchKeyboard
	 * must follow.
	 */
	public View getInputView() {
		LayoutInflater inflater = (LayoutInflater) getPresenter()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInputView = inflater.inflate(R.layout.portraitmode, null);

		mPredictionWebViewImpl.initialize(mInputView, mTtsEngine);

		showKeyboard();
		return mInputView;
	}

	/**
	 * The counter grows even when the page has already loaded. Example: call 1 loads the page and
	 * schedules call 2 after 1000 ms; call 2 and every later call reload and reschedule after 5000
	 * ms until setHasWebViewLoaded(true) is called.
	 */
	public void tryLoadWebView() {
		mLoadAttempts++;

		if (mHasWebViewLoaded) {
			return;
		}

		mPredictionWebViewImpl.loadPage();

		int delay = 1000;
		if (mLoadAttempts > 1) {
			delay = 5000;
		}

		// try again after specified timeout
		mLoadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				tryLoadWebView();
			}
		}, delay);
	}

	/**
	 * The service's connection changes when the target field changes, so this must be called again
	 * for the wrapper to act on the new field.
	 */
	public void updateInputConnection() {
		mInputConn
				.setCurrentInputConnection(((InputMethodService) getPresenter())
						.getCurrentInputConnection());
	}

	private void updateWebViewThemes(String theme) {
		setTheme(theme);
	}

	private void showInitKeyboardError() {
		Toast.makeText(getPresenter(),
				mContext.getString(R.string.error_keyboard_load_failed),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Loads the XML layout named keyboardName into the drawer. On a parse or read error it shows a
	 * toast and logs, then still applies font, theme and key handlers to whatever the drawer
	 * holds. It redraws only when isInputInit is true, which lets setKeyboardMode set the enter
	 * key before drawing once.
	 */
	private void initialiseKeyboard(String keyboardName, boolean isInputInit) {
		KeyboardDrawer keyboard = getCurrentlySelectedKeyboard();
		try {
			keyboard.loadKeyboard(KeyboardXmlImpl.getInstance(getPresenter(),
					keyboardName));
		} catch (XmlPullParserException e) {
			showInitKeyboardError();
			Log.e("ReadWrite",
					String.format("Failed to parse keyboard XML %s:\n%s\n%s",
							keyboardName, e.getMessage(),
							Arrays.toString(e.getStackTrace())));
		} catch (IOException e) {
			showInitKeyboardError();
			Log.e("ReadWrite",
					String.format("Failed to read keyboard XML %s:\n%s\n%s",
							keyboardName, e.getMessage(),
							Arrays.toString(e.getStackTrace())));
		}
		keyboard.setUseOpenDyslexic(mPreferencesImpl.getUseOpenDyslexic());
		keyboard.setTheme(mPreferencesImpl.getTheme());
		((Themed) mPopupWindowManager).setTheme(mPreferencesImpl.getTheme());
		updateWebViewThemes(mPreferencesImpl.getTheme());
		// Down shows the preview, vibrates and clicks. Held shows the long-press preview. Single
		// hides the preview and feeds each code in values to handleKey in order.
		keyboard.setKeyHandler(new KeyboardButtonHandler() {
			@Override
			public void onKeyboardButtonDown(KeyboardKey key) {
				if (mPreferencesImpl.getShowKeyPreview()) {
					mPopupWindowManager.showKeyPopup(key, false,
							getCurrentlySelectedKeyboard().isShifted(),
							getCurrentlySelectedKeyboard().getLeft(),
							mInputView);
				}

				if (mPreferencesImpl.getEnableHapticFeedback()) {
					mHapticFeedback.vibrate();
				}

				if (mPreferencesImpl.getEnableSounds()) {
					// A click is attempted only after the sound manager reports it has loaded. Any
					// exception is logged and swallowed, so a sound failure never stops typing.
					if (mSoundManager.getIsLoaded()) {
						try {
							mSoundManager.playClick();
						} catch (Exception ex) {
							Log.w("ReadWrite", String.format(
									"Failed to play click sound: %s",
									ex.getMessage()));
							ex.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onKeyboardButtonHeld(KeyboardKey key) {
				if (mPreferencesImpl.getShowKeyPreview()) {
					mPopupWindowManager.showKeyPopup(key, true,
							getCurrentlySelectedKeyboard().isShifted(),
							getCurrentlySelectedKeyboard().getLeft(),
							mInputView);
				}

				try {
					if (mPreferencesImpl.getEnableSounds()
							&& mSoundManager.getIsLoaded()) {
						mSoundManager.playClick();
					}
				} catch (Exception ex) {
					Log.w("ReadWrite", String.format(
							"Failed to play click sound: %s", ex.getMessage()));
				}
			}

			@Override
			public void onKeyboardButtonSingle(int[] values, boolean isHold) {
				mPopupWindowManager.hideKeyPopup();

				// A null array means there is nothing to type; the popup has already been hidden
				// above.
				if (values == null)
					return;

				for (int key : values) {
					handleKey(key, isHold);
				}
			}
		});
		if (isInputInit) {
			keyboard.redraw();
			keyboard.invalidate();
		}
	}

	/**
	 * setKeyboardMode chooses one of these for each field; only Text turns on auto-capitalisation
	 * in checkForShift.
	 */
	public enum KeyboardInputType {
		Password,
		Text,
		Number,
		Phone,
		Email,
		Uri,
	}

	/**
	 * setKeyboardMode derives this from the action bits of EditorInfo.imeOptions and hands it to
	 * the drawer.
	 */
	public enum KeyboardEnterKeyType {
		Go,
		Next,
		Done,
		Search,
		Send,
		Default
	}

	/**
	 * switchKeyboard maps each value to a layout XML name, and Symbol and Phone are chosen by
	 * setKeyboardMode for number and phone fields.
	 */
	public enum KeyboardType {
		Phone,
		Qwerty,
		Email,
		Uri,
		Symbol,
		SymbolShifted,
	}

	/**
	 * Picks the layout, input kind, enter key and prediction visibility from the field's
	 * EditorInfo. The class bits are checked first: number gives Symbol and phone gives Phone. Any
	 * other class is decided by its variation bits. Example: TYPE_CLASS_TEXT with
	 * TYPE_TEXT_VARIATION_EMAIL_ADDRESS falls into the default class branch, matches the email
	 * variation and gets the Email layout, with predictions taken from the email preference. Every
	 * branch overwrites the Password initial values.
	 */
	public void setKeyboardMode(EditorInfo info) {
		boolean showPredictions = false;
		KeyboardType targetKeyboard = KeyboardType.Qwerty;
		KeyboardInputType inputType = KeyboardInputType.Password;

		// Fields that ask for no suggestions get no predictions
		boolean isNoSuggestionsType = (info.inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0;

		int inputClass = (info.inputType & InputType.TYPE_MASK_CLASS);
		switch (inputClass) {
		case InputType.TYPE_CLASS_NUMBER:
			targetKeyboard = KeyboardType.Symbol;
			inputType = KeyboardInputType.Number;
			showPredictions = !isNoSuggestionsType;
			break;
		case InputType.TYPE_CLASS_PHONE:
			targetKeyboard = KeyboardType.Phone;
			inputType = KeyboardInputType.Phone;
			showPredictions = !isNoSuggestionsType;
			break;
		default:
			int variation = info.inputType & InputType.TYPE_MASK_VARIATION;

			switch (variation) {
			// Password targets
			case InputType.TYPE_TEXT_VARIATION_PASSWORD:
			case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
			case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
				showPasswordNotificationToast();
				targetKeyboard = KeyboardType.Qwerty;
				inputType = KeyboardInputType.Password;
				showPredictions = false;
				break;
			case InputType.TYPE_TEXT_VARIATION_URI: // Uri target
				targetKeyboard = KeyboardType.Uri;
				inputType = KeyboardInputType.Uri;
				showPredictions = mPreferencesImpl.getPredictionUrlEnabled();
				break;
			// Email targets
			case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
			case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
				targetKeyboard = KeyboardType.Email;
				inputType = KeyboardInputType.Email;
				showPredictions = mPreferencesImpl
						.getPredictionEmailEnabled();
				break;
			default:
				targetKeyboard = KeyboardType.Qwerty;
				inputType = KeyboardInputType.Text;
				showPredictions = !isNoSuggestionsType; // General text input,
														// show predictions
			}
			break;
		}

		// Loads without redrawing, because the enter key is changed below and then drawn once.
		switchKeyboard(targetKeyboard, false);
		KeyboardEnterKeyType keyboardEnterKeyType = KeyboardEnterKeyType.Default;
		// An action with IME_FLAG_NO_ENTER_ACTION set falls back to the
		// default enter key
		int imeOptions = (EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_MASK_ACTION) & info.imeOptions;

		// Example: IME_ACTION_SEARCH combined with IME_FLAG_NO_ENTER_ACTION keeps both bits after
		// the mask, so the value equals no single action and lands in default.
		switch (imeOptions) {
		case EditorInfo.IME_ACTION_DONE:
			keyboardEnterKeyType = KeyboardEnterKeyType.Done;
			break;
		case EditorInfo.IME_ACTION_GO:
			keyboardEnterKeyType = KeyboardEnterKeyType.Go;
			break;
		case EditorInfo.IME_ACTION_NEXT:
			keyboardEnterKeyType = KeyboardEnterKeyType.Next;
			break;
		case EditorInfo.IME_ACTION_SEARCH:
			keyboardEnterKeyType = KeyboardEnterKeyType.Search;
			break;
		case EditorInfo.IME_ACTION_SEND:
			keyboardEnterKeyType = KeyboardEnterKeyType.Send;
			break;
		default:
			keyboardEnterKeyType = KeyboardEnterKeyType.Default;
		}

		// getCurrentlySelectedKeyboard dereferences mInputView, so this method needs getInputView
		// to have run.
		getCurrentlySelectedKeyboard().setEnterKey(keyboardEnterKeyType);
		mKeyboardInputType = inputType;
		getCurrentlySelectedKeyboard().redraw();
		getCurrentlySelectedKeyboard().invalidate();

		if (showPredictions) {
			setPredictionEnabled();
		} else {
			setPredictionDisabled();
		}
	}

	/**
	 * The seen flag is stored before the toast is shown, so the toast appears at most once across
	 * all password fields.
	 */
	private void showPasswordNotificationToast() {
		if (!mPreferencesImpl.getHasSeenPasswordToast()) {
			mPreferencesImpl.setHasSeenPasswordToast();

			Toast.makeText(getPresenter(),
					R.string.notification_password_prediction_disabled,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does nothing until the view is inflated. mCurrentKeyboard is updated even when the XML fails
	 * to load, and any type not listed falls back to the qwerty layout.
	 */
	public void switchKeyboard(KeyboardType type, boolean redraw) {
		if (this.mInputView == null) {
			return;
		}

		switch (type) {
		case Symbol:
			initialiseKeyboard("symbols", redraw);
			mCurrentKeyboard = KeyboardType.Symbol;
			break;
		case Phone:
			initialiseKeyboard("phone", redraw);
			mCurrentKeyboard = KeyboardType.Phone;
			break;
		case Email:
			initialiseKeyboard("email", redraw);
			mCurrentKeyboard = KeyboardType.Email;
			break;
		case Uri:
			initialiseKeyboard("uri", redraw);
			mCurrentKeyboard = KeyboardType.Uri;
			break;
		case SymbolShifted:
			initialiseKeyboard("symbols_shift", redraw);
			mCurrentKeyboard = KeyboardType.SymbolShifted;
			break;
		case Qwerty:
		default:
			initialiseKeyboard("qwerty", redraw);
			mCurrentKeyboard = KeyboardType.Qwerty;
			break;
		}
	}

	public KeyboardType getCurrentKeyboardLayout() {
		return mCurrentKeyboard;
	}

	public void setCurrentSelection(int selection) {
		mCurrentCursorPosition = selection;
	}

	/**
	 * Acts only when the web view exists: it refreshes suggestions for the new cursor context and
	 * restores the normal keyboard height.
	 */
	public void handleInputClicked() {
		if (mPredictionWebViewImpl.getWebView() != null) {
			checkForSuggestions();
			showKeyboard();
		}
	}

	public void stopSpeechWhenHighlighting() {
		mTtsEngine.stopSpeechIfHighlighting();
	}

	/**
	 * Contacts the license engine only when it reports that a check is due; IO and JSON errors are
	 * printed and swallowed.
	 */
	public void checkLicence() {
		if (mLicenseEngine.getNeedsCheckForLicense()) {
			try {
				mLicenseEngine.updateLicenseInfoFromProxy();
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the n-gram sent to the prediction web view. If the text before the cursor ends in a
	 * word separator, it joins the tokens returned for a count of 2 and appends that separator;
	 * for example, tokens "like" and "the" with a trailing space give "like the ". Otherwise it
	 * joins the tokens for a count of 3.
	 */
	public void checkForSuggestions() {
		String currentTripletStr = null;

		CharSequence charAtEndOfConnection = mInputConn
				.getTextBeforeCursor(1, 0);
		// check if current segment ends in sentence or word separator
		if (charAtEndOfConnection != null && charAtEndOfConnection.length() > 0
				&& TextUtils.isWordSeparator(charAtEndOfConnection.charAt(0))) {

			// ignore intermediate separator characters and fetch two previous
			// tokens
			currentTripletStr = android.text.TextUtils.join(" ",
					mInputConn.getInputConnectionTripletArray(2))
					+ charAtEndOfConnection.charAt(0);
		} else {
			// fetch current triplet
			currentTripletStr = android.text.TextUtils.join(" ",
					mInputConn.getInputConnectionTripletArray(3));
		}

		// Only spaces or a single separator count as no context, and an empty n-gram is sent; the
		// web view is asked for predictions in both cases.
		String trimmedTripletStr = currentTripletStr.trim();
		if (trimmedTripletStr.equals("")
				|| (trimmedTripletStr.length() == 1 && TextUtils
						.isWordSeparator(trimmedTripletStr.charAt(0)))) {
			currentTripletStr = "";
			requestSuggestions(currentTripletStr, false, true);
		} else {
			// remove unnecessary leading whitespace characters
			currentTripletStr = TextUtils.trimStart(currentTripletStr);
			requestSuggestions(currentTripletStr, false, true);
		}
	}

	/**
	 * Replaces the word around the cursor with text. The backward loop reads one more character
	 * each time until the first character read is a word separator or the field start stops the
	 * length from growing. Example: for "hel|lo world", lengths 1 to 3 give "l", "el", "hel";
	 * length 4 still returns "hel", so the loop breaks with a count of 4 and deletes 3 characters.
	 * If space counts as a word separator, the forward loop stops at "lo " with a count of 3 and
	 * deletes 2, after which text is committed in the gap.
	 */
	@Override
	public void insertText(String text, boolean updateHistory) {
		if (!mInputConn.getIsActive())
			return;

		// The inserted word is spoken only when the history flag is set and the text splits into
		// exactly one item.
		if (updateHistory) {
			String[] textAsTripletArray = TextUtils.getTripletArrayFromText(
					text, 1);
			if (textAsTripletArray != null && textAsTripletArray.length == 1) {
				mTtsEngine.speak(textAsTripletArray[0], false);
			}
		}

		int numOfCharsToDeleteBefore = 1;
		int numOfCharsToDeleteAfter = 1;

		// find whole word before cursor to delete
		CharSequence precedingCharacters = mInputConn.getTextBeforeCursor(
				numOfCharsToDeleteBefore, 0);
		while (precedingCharacters != null && precedingCharacters.length() > 0
				&& !TextUtils.isWordSeparator(precedingCharacters.charAt(0))) {
			numOfCharsToDeleteBefore++;
			CharSequence temp = mInputConn.getTextBeforeCursor(
					numOfCharsToDeleteBefore, 0);

			if (temp == null || temp.length() == precedingCharacters.length()) {
				break;
			}

			precedingCharacters = temp;
		}

		// find whole word after cursor to delete
		CharSequence succeedingCharacters = mInputConn.getTextAfterCursor(
				numOfCharsToDeleteAfter, 0);
		while (succeedingCharacters != null && succeedingCharacters.length() > 0
				&& !TextUtils.isWordSeparator(succeedingCharacters
						.charAt(numOfCharsToDeleteAfter - 1))) {
			numOfCharsToDeleteAfter++;
			CharSequence temp = mInputConn.getTextAfterCursor(
					numOfCharsToDeleteAfter, 0);

			if (temp == null || temp.length() == succeedingCharacters.length()) {
				break;
			}

			succeedingCharacters = temp;
		}

		if (numOfCharsToDeleteBefore > 1) {
			mInputConn.deleteSurroundingText(numOfCharsToDeleteBefore - 1, 0);
		}
		if (numOfCharsToDeleteAfter > 1) {
			mInputConn.deleteSurroundingText(0, numOfCharsToDeleteAfter - 1);
		}

		mInputConn.commitText(text, 1);

		// Auto add whitespace when the presenter is the keyboard service
		// Exact class match: a subclass of the service gets no auto space and does not set
		// mInsertedPrediction.
		if (getPresenter().getClass().equals(TexthelpKeyboardService.class)) {
			// Marking the insertion makes the next handleKey pass it to handleCharacter and skip
			// spacebar speech.
			mInsertedPrediction = true;
			String nextCharacter = mInputConn.getTextAfterCursor(1, 0);
			// A space is added at the end of the field, before a newline, or before any character
			// that is not a separator, so no space is doubled before existing punctuation or
			// whitespace.
			if (nextCharacter == null || nextCharacter.length() == 0
					|| nextCharacter.charAt(0) == '\n') {
				mInputConn.commitText(" ", 1);
			} else {
				if (!TextUtils.isSentenceSeparator(nextCharacter.charAt(0))
						&& !TextUtils.isWordSeparator(nextCharacter.charAt(0))) {
					mInputConn.commitText(" ", 1);
				}
			}
		}
		// Clearing shift here also clears the double shift, because setShifted(false) resets both.
		setShifted(false);
	}

	/**
	 * Speaks the n-gram only when updateVoice is set and it splits into exactly one item, then
	 * always forwards it to the web view. checkForSuggestions passes false, so that path is never
	 * spoken.
	 */
	@Override
	public void requestSuggestions(String ngram, boolean updateVoice,
			boolean showSuggestions) {
		String[] sentenceArray = TextUtils.getTripletArrayFromText(ngram, 1);
		if (updateVoice && sentenceArray != null && sentenceArray.length == 1) {
			mTtsEngine.speak(sentenceArray[0], false);
		}

		mPredictionWebViewImpl.loadPredictions(ngram);
	}

	/**
	 * The keyboard ends up GONE so the web view can grow to its expanded portrait height. The null
	 * checks cover a layout that lacks the drawer id.
	 */
	@Override
	public void hideKeyboard() {
		if (getCurrentlySelectedKeyboard() != null) {
			getCurrentlySelectedKeyboard().setVisibility(View.INVISIBLE);
		}

		int currentHeight = (int) this
				.getPresenter()
				.getResources()
				.getDimension(
						R.dimen.webview_portrait_height_expanded);
		mPredictionWebViewImpl.setLayoutParams(mInputView,
				LinearLayout.LayoutParams.WRAP_CONTENT, currentHeight);

		if (getCurrentlySelectedKeyboard() != null) {
			getCurrentlySelectedKeyboard().setVisibility(View.GONE);
		}
	}

	/**
	 * Selected text takes precedence over the cursor context, and both paths pass a limit of 1000
	 * to the split.
	 */
	@Override
	public String[] getCurrentSentenceContext() {
		CharSequence currentSelectionText = mInputConn.getSelectedText(0);
		if (currentSelectionText != null
				&& !currentSelectionText.toString().isEmpty()) {
			// return sentences from the selected text
			return TextUtils.getTripletArrayFromText(
					currentSelectionText.toString(), 1000);
		}
		return mInputConn.getInputConnectionContextArray(1000);
	}

	@Override
	public String getCurrentSentenceContextAsString() {
		return mInputConn.getInputConnectionContextString();
	}

	@Override
	public String[] getNextSentenceContext() {
		return mInputConn.getNextSentenceContextArray(mCurrentCursorPosition,
				1000);
	}

	@Override
	public String getWordUnderCursor() {
		return mInputConn.getWordUnderCursor();
	}

	@Override
	public void replaceCurrentSentenceContext(String sentence) {
		mInputConn.replaceInputConnectionContextArray(sentence);
	}

	/**
	 * Undoes hideKeyboard: the web view returns to its normal portrait height and the drawer
	 * becomes visible again.
	 */
	@Override
	public void showKeyboard() {
		int currentHeight = (int) this.getPresenter().getResources()
				.getDimension(R.dimen.webview_portrait_height);
		mPredictionWebViewImpl.setLayoutParams(mInputView,
				LinearLayout.LayoutParams.WRAP_CONTENT, currentHeight);

		if (getCurrentlySelectedKeyboard() != null) {
			getCurrentlySelectedKeyboard().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reloading swaps the full-height content (dictionary, speech stream or highlighter) back to
	 * the normal page.
	 */
	@Override
	public void hideFullWebView() {
		this.showKeyboard();

		// Reload the web view page
		mPredictionWebViewImpl.loadPage();
	}

	@Override
	public Context getPresenter() {
		return mContext;
	}

	/**
	 * Each show method loads content into the web view and then hides the keys so the web view
	 * takes the expanded height.
	 */
	public void showDictionary(String word) {
		mPredictionWebViewImpl.loadDictionary(word);
		hideKeyboard();
	}

	public void showSpeechStream(String content) {
		// Null or empty content is ignored, so the keyboard stays visible.
		if (content == null || content.isEmpty()) {
			return;
		}

		mPredictionWebViewImpl.loadSpeechStream(content);
		hideKeyboard();
	}

	public void showHighlighter(String content) {
		mPredictionWebViewImpl.loadHighlighter(content);
		hideKeyboard();
	}

	/**
	 * Besides hiding the bar, clearing the flag stops the onSpeak callback from speaking typed
	 * words.
	 */
	public void setPredictionDisabled() {
		mPredictionWebViewImpl.hideView();
		mPredictionEnabled = false;
	}

	public void setPredictionEnabled() {
		mPredictionEnabled = true;

		mPredictionWebViewImpl.showView();
	}

	/**
	 * Example: a press at time t with the previous press more than 800 ms earlier stores t and
	 * toggles caps. A second press 500 ms later satisfies t + 800 > now, which locks caps,
	 * double-shifts and sets the time to 0. A third press then toggles mCapsLock off, and
	 * setShifted(false) clears the double shift; mDoubleCapsLock itself is not reset here.
	 */
	private void checkCapsLockDouble() {
		long now = System.currentTimeMillis();
		if (mLastShiftTime + 800 > now) {
			mDoubleCapsLock = true;
			mCapsLock = true;
			setShifted(true); // Enable
			setDoubleShifted(true);
			mLastShiftTime = 0;
			return;
		}

		mLastShiftTime = now;
		mCapsLock = !mCapsLock;

		setShifted(mCapsLock);
	}

	/**
	 * Looks up the drawer on every call, so it always refers to the current inflated view; it
	 * needs mInputView to be non-null.
	 */
	private KeyboardDrawer getCurrentlySelectedKeyboard() {
		return (KeyboardDrawer) mInputView.findViewById(R.id.keyboardDrawer);
	}

	/**
	 * Turns shift on when the field is empty, the last character is a newline, or the last two
	 * characters are a sentence separator followed by a space. For example, ". " gives shift and
	 * "a " does not. The result is kept in mCapsLock as well as on the drawer.
	 */
	public void checkForShift(int primaryCode) {
		// Auto-capitalise only for text input while caps lock is not held
		if (mKeyboardInputType != KeyboardInputType.Text || mDoubleCapsLock) {
			return;
		}

		String text = mInputConn.getTextAtEndOfConnection(2);
		int length = text == null ? 0 : text.length();

		mCapsLock = text == null
				|| text.isEmpty()
				|| (length == 0 && primaryCode == KeyEvent.KEYCODE_DEL)
				|| (length > 0 && text.charAt(length - 1) == '\n')
				|| (length == 2 && TextUtils.isSentenceSeparator(text
						.charAt(0)) && text.charAt(1) == ' ');

		setShifted(mCapsLock);
	}

	/**
	 * Turning shift on leaves the double-shift state untouched, so callers set it separately, as
	 * checkCapsLockDouble does.
	 */
	private void setShifted(boolean capsStatus) {
		getCurrentlySelectedKeyboard().setShifted(capsStatus);

		// If shift not set, double shift is not set
		if (!capsStatus) {
			setDoubleShifted(false);
		}
	}

	private void setDoubleShifted(boolean doubleCapsStatus) {
		getCurrentlySelectedKeyboard().setDoubleShifted(doubleCapsStatus);
	}

	/**
	 * A new handler is built for every key, and its listener writes shift, caps and layout state
	 * back into this model. Codes -993 to -991 open web view features, and enter and mode change
	 * also return early, so they skip spacebar speech and do not reset mInsertedPrediction. Codes
	 * -801 to -804 type a fixed character.
	 */
	public void handleKey(int key, boolean longPress) {
		KeyHandler keyHandler = new KeyHandlerImpl(getPresenter(), mInputConn);
		keyHandler.setOnKeyEventHandler(new KeyHandlerEventListener() {
			@Override
			public void onCheckForShift(int key) {
				checkForShift(key);
			}

			@Override
			public void onShowHighlighter(String webViewText) {
				showHighlighter(webViewText);
			}

			@Override
			public void onShowDictionary(String webViewText) {
				showDictionary(webViewText);
			}

			@Override
			public void onShowSpeechStream(String webViewText) {
				showSpeechStream(webViewText);
			}

			@Override
			public void onSwitchKeyboard(KeyboardType type, boolean sticky) {
				switchKeyboard(type, sticky);
			}

			@Override
			public void onSetShifted(boolean shifted) {
				setShifted(shifted);
			}

			@Override
			public void onCheckForCapsDouble() {
				checkCapsLockDouble();
			}

			@Override
			public void onSpeak(String word) {
				if (mPredictionEnabled && word != null) {
					mTtsEngine.speak(word, false);
				}
			}

			@Override
			public void onSetDoubleCapsLock(boolean doubleCapsLock) {
				mDoubleCapsLock = doubleCapsLock;
			}

			@Override
			public void onSetCapsLock(boolean capsLock) {
				mCapsLock = capsLock;
			}

			@Override
			public void onSetKeyboardBeforeSwitch(KeyboardType type) {
				mKeyboardBeforeSwitch = type;
			}
		});
		switch (key) {
		case -993: // highlighter
			keyHandler.handleHighlighter();
			return;
		case -992: // dictionary
			keyHandler.handleDictionary();
			return;
		case -991: // speech stream
			keyHandler.handleSpeechStream(longPress);
			return;
		case -801:
			keyHandler.handleCharacter(':', false, mDoubleCapsLock,
					getCurrentlySelectedKeyboard().isShifted());
			break;
		case -802:
			keyHandler.handleCharacter('/', false, mDoubleCapsLock,
					getCurrentlySelectedKeyboard().isShifted());
			break;
		case -803:
			keyHandler.handleCharacter('@', false, mDoubleCapsLock,
					getCurrentlySelectedKeyboard().isShifted());
			break;
		case -804:
			keyHandler.handleCharacter('-', false, mDoubleCapsLock,
					getCurrentlySelectedKeyboard().isShifted());
			break;
		case '\n':
			keyHandler.handleEnter(mKeyCharHandler);

			checkForSuggestions();
			return; // Skip the spacebar tts check
		case Keyboard.KEYCODE_DELETE:
			keyHandler.handleBackspace();
			break;
		case Keyboard.KEYCODE_SHIFT:
			// The handler receives the current layout because shift on a symbol layout can mean
			// switching layouts, which it reports through onSwitchKeyboard.
			keyHandler.handleShift(mCurrentKeyboard, mDoubleCapsLock);
			break;
		case Keyboard.KEYCODE_MODE_CHANGE:
			keyHandler.handleModeChange(longPress, mCurrentKeyboard,
					mKeyboardBeforeSwitch);
			return; // Dont want to output mode change
		case -994: // ".com"
			keyHandler.handleDotCom();
			break;
		case ' ':
			// A space after a sentence separator goes to the spacebar handler
			if (mInputConn.getIsActive()) {
				CharSequence text = mInputConn.getTextBeforeCursor(1, 0);
				if (text == null || text.length() <= 0
						|| !TextUtils.isSentenceSeparator(text.charAt(0))) {
					keyHandler.handleCharacter(key, mInsertedPrediction,
							mDoubleCapsLock, getCurrentlySelectedKeyboard()
									.isShifted());
				} else {
					keyHandler.handleSpacebar();
				}
			} else {
				keyHandler.handleCharacter(key, mInsertedPrediction,
						mDoubleCapsLock, getCurrentlySelectedKeyboard()
								.isShifted());
			}
			break;
		default:
			keyHandler.handleCharacter(key, mInsertedPrediction,
					mDoubleCapsLock, getCurrentlySelectedKeyboard()
							.isShifted());
			break;
		}

		// Speak the finished word when the spacebar is pressed, unless a
		// prediction was just inserted
		if (key == ' ' && !mInsertedPrediction
				&& mPreferencesImpl.getUseTtsTyping()) {
			keyHandler.handleSpacebarTts();
		}

		mInsertedPrediction = false; // Reset this every key pressed
	}

	/**
	 * Acts only when the web view exists, reloading its page and restoring the normal keyboard
	 * height.
	 */
	public void reloadWebView() {
		if (mPredictionWebViewImpl.getWebView() != null) {
			mPredictionWebViewImpl.loadPage();
			showKeyboard();
		}
	}
}
