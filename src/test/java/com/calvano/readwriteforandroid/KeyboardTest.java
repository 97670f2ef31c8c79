/*
 * Robolectric tests of the keyboard as a user meets it, each built on KeyboardHarness. A test
 * writes default shared preferences, shows the keyboard again so the service reads them, and
 * checks the field's text, the model's layout, the web view, toasts, the vibrator, speech, logs or
 * the pixels the drawer paints.
 */
package com.calvano.readwriteforandroid;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.calvano.readwriteforandroid.activities.ImePreferences;
import com.calvano.readwriteforandroid.models.TexthelpKeyboardModel.KeyboardType;
import com.calvano.readwriteforandroid.ui.KeyboardKey;
import com.calvano.readwriteforandroid.ui.KeyboardRow;
import com.calvano.readwriteforandroid.ui.components.interfaces.KeyboardXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static android.text.InputType.TYPE_CLASS_NUMBER;
import static android.text.InputType.TYPE_CLASS_PHONE;
import static android.text.InputType.TYPE_CLASS_TEXT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The xxhdpi density fixes key sizes, so key bounds and the pixels sampled inside them come out
 * the same on each run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class KeyboardTest {

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static KeyboardHarness text() {
        return new KeyboardHarness().show(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
    }

    @Test
    public void layoutBarAndEnterKeyFollowTheField() {
        KeyboardHarness kb = new KeyboardHarness();
        // Each row holds an input type, an IME action, the expected layout, whether the web view
        // is visible, and the enter key's label as a String or its icon resource as an Integer.
        // For example, a number field with Go gives the Symbol layout and an enter key labelled
        // "Go".
        Object[][] fields = {
                {TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_UNSPECIFIED, KeyboardType.Qwerty, true, R.drawable.icon_return},
                {TYPE_CLASS_NUMBER, EditorInfo.IME_ACTION_GO, KeyboardType.Symbol, true, "Go"},
                {TYPE_CLASS_PHONE, EditorInfo.IME_ACTION_NEXT, KeyboardType.Phone, true, "Next"},
                {TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, EditorInfo.IME_ACTION_SEND, KeyboardType.Email, true, "Send"},
                {TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, EditorInfo.IME_ACTION_SEARCH, KeyboardType.Uri, true, R.drawable.icon_search},
                {TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_DONE, KeyboardType.Qwerty, false, "Done"},
        };
        for (Object[] field : fields) {
            kb.show((int) field[0], (int) field[1]);
            assertEquals(field[2], kb.model().getCurrentKeyboardLayout());
            assertEquals(field[3], kb.inputView.findViewById(R.id.webView1).getVisibility() == View.VISIBLE);
            if (field[4] instanceof String) {
                assertEquals(field[4], kb.key(10).getDisplayText());
            } else {
                assertNull(kb.key(10).getDisplayText());
                assertEquals(field[4], kb.key(10).getIconDrawable());
            }
        }
        kb.show(TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_DONE);
        // The loop already showed this password field once, so a count of 1 means showing it again
        // adds no second toast.
        assertEquals(1, ShadowToast.shownToastCount());
        // With email prediction off, an email field leaves the web view INVISIBLE and the keyboard
        // does not go full screen.
        prefs().edit().putBoolean("enable_prediction_email", false).commit();
        kb.show(TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, EditorInfo.IME_ACTION_SEND);
        assertEquals(View.INVISIBLE, kb.inputView.findViewById(R.id.webView1).getVisibility());
        assertFalse(kb.service.onEvaluateFullscreenMode());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_password_prediction_disabled),
                ShadowToast.getTextOfLatestToast());

        // assertNotSame compares identity: after keyboard_locale changes, the next show must hold
        // a different layout object from the one held before.
        Object enGB = ReflectionHelpers.getField(kb.show(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE).drawer, "mKeyboardXml");
        prefs().edit().putString("keyboard_locale", "enUS").commit();
        assertNotSame(enGB, ReflectionHelpers.getField(kb.show(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE).drawer, "mKeyboardXml"));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGoesFullScreenWhenSpaceIsShort() {
        assertTrue(new KeyboardHarness().service.onEvaluateFullscreenMode());
    }

    @Test
    public void typesCapitalsShiftCapsLockDeleteAndEnter() {
        // Auto capitals raise the first letter and the first letter after ". ", so "hi. ok"
        // becomes "Hi. Ok".
        KeyboardHarness kb = new KeyboardHarness()
                .show(TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_NONE).type("hi. ok");
        assertEquals("Hi. Ok", kb.text());
        // Two taps of -1 keep capitals on for "cd" until a third tap turns them off for "e". One
        // more tap raises only the next letter, so "ab" gives "Ab".
        kb.tap(-1).tap(-1).type("cd").tap(-1).type("e").tap(-1).type("ab");
        assertEquals("Hi. OkCDeAb", kb.text());
        kb.tap(-5);
        assertEquals("Hi. OkCDeA", kb.text());
        // With "Hi. " selected, -5 removes the whole selection rather than one character.
        kb.select(0, 4);
        kb.tap(-5);
        assertEquals("OkCDeA", kb.text());
        kb.select(6, 6);
        kb.tap(10);
        assertEquals("OkCDeA\n", kb.text());
        // Re-showing restarts input, and the first letter typed after the newline is raised, "z"
        // to "Z".
        kb.show(TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_NONE).type("z");
        assertEquals("OkCDeA\nZ", kb.text());
    }

    @Test
    public void symbolsShiftedSymbolsAndWebKeys() {
        KeyboardHarness kb = text();
        // -2 switches from letters to symbols, -1 then flips to the shifted symbol layout and
        // back, and -2 returns to Qwerty; only "1" and "~" reach the text.
        kb.tap(-2);
        assertEquals(KeyboardType.Symbol, kb.model().getCurrentKeyboardLayout());
        kb.tap('1').tap(-1);
        assertEquals(KeyboardType.SymbolShifted, kb.model().getCurrentKeyboardLayout());
        kb.tap('~').tap(-1).tap(-2);
        assertEquals(KeyboardType.Qwerty, kb.model().getCurrentKeyboardLayout());
        assertEquals("1~", kb.text());

        kb.show(TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, EditorInfo.IME_ACTION_GO);
        // On a URI field these five keys together append ":/@-.com" to the earlier "1~".
        kb.tap(-801).tap(-802).tap(-803).tap(-804).tap(-994);
        assertEquals("1~:/@-.com", kb.text());
    }

    // One event of several fingers: pointer ids[i] is on the key of codes[i]; index is the action's.
    private static void fingers(KeyboardHarness kb, int action, int index, int[] ids, int... codes) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = kb.key(codes[i]).getBounds().exactCenterX();
            coords[i].y = kb.key(codes[i]).getBounds().exactCenterY();
        }
        long now = SystemClock.uptimeMillis();
        // The pointer index is shifted into the action's index bits. After the pointer count and
        // pointers come meta and button state 0, x and y precision 1, and device, edge flags,
        // source and flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        kb.drawer.dispatchTouchEvent(event);
        event.recycle();
        KeyboardHarness.idle();
    }

    @Test
    public void twoFingerTypingReleasesEachFingersKey() {
        KeyboardHarness kb = text();
        // Trace: finger 0 lands on a, finger 1 on b, finger 0 lifts, a new finger 0 lands on c,
        // finger 1 lifts, then finger 0 lifts. "Abc" shows each finger types its own key, in
        // release order.
        fingers(kb, MotionEvent.ACTION_DOWN, 0, new int[]{0}, 'a');
        fingers(kb, MotionEvent.ACTION_POINTER_DOWN, 1, new int[]{0, 1}, 'a', 'b');
        fingers(kb, MotionEvent.ACTION_POINTER_UP, 0, new int[]{0, 1}, 'a', 'b');
        // The system gives the next finger the lowest free id, so it comes first.
        fingers(kb, MotionEvent.ACTION_POINTER_DOWN, 0, new int[]{0, 1}, 'c', 'b');
        fingers(kb, MotionEvent.ACTION_POINTER_UP, 1, new int[]{0, 1}, 'c', 'b');
        fingers(kb, MotionEvent.ACTION_UP, 0, new int[]{0}, 'c');
        assertEquals("Abc", kb.text());
    }

    @Test
    public void longPressTypesPopupCharacterAndOpensSettings() {
        KeyboardHarness kb = new KeyboardHarness();
        prefs().edit().putBoolean("show_key_preview", true).commit();
        kb.show(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE).tap('a');
        TextView preview = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.textViewCharacter);
        assertEquals("A", preview.getText().toString());

        // Holding q types its popup character, so "A1" follows with no q; holding -2 opens the
        // settings activity.
        kb.longPress('q');
        assertEquals("A1", kb.text());
        kb.longPress(-2);
        assertEquals(ImePreferences.class.getName(),
                shadowOf(kb.service).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vibratesOnlyWhenItsSettingIsOn() throws InterruptedException {
        KeyboardHarness kb = text();
        Vibrator vibrator = (Vibrator) kb.service.getSystemService(Vibrator.class);
        kb.tap('a');
        // Polls up to 100 times at 20 ms each, about 2 s, until the shadow vibrator records a
        // duration, then expects the 5 ms pulse.
        for (int i = 0; i < 100 && shadowOf(vibrator).getMilliseconds() == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(5, shadowOf(vibrator).getMilliseconds());

        // With haptics off, a fresh harness is used, the duration recorded before the tap is kept,
        // and 200 ms is allowed for any late pulse; the record must not change.
        prefs().edit().putBoolean("enable_haptic_feedback", false).commit();
        KeyboardHarness off = text();
        Vibrator offVibrator = (Vibrator) off.service.getSystemService(Vibrator.class);
        long before = shadowOf(offVibrator).getMilliseconds();
        off.tap('b');
        Thread.sleep(200);
        assertEquals(before, shadowOf(offVibrator).getMilliseconds());
    }

    @Test
    public void speaksTheFinishedWordOnSpace() {
        text().type("cat ");
        assertEquals("Cat", KeyboardHarness.spoken());

        // With both speech settings off, a fresh keyboard speaks nothing: the last engine has no
        // spoken text.
        prefs().edit().putBoolean("use_tts_typing", false).putBoolean("use_tts", false).commit();
        text().type("dog ");
        assertNull(KeyboardHarness.spoken());
    }

    @Test
    public void movingTheCursorStopsSpeechThatHighlights() {
        KeyboardHarness kb = text().type("one two");
        // After holding -991, the text offered for speaking from "one two" is read out as "two.".
        kb.longPress(-991);
        kb.fullScreen().speak(kb.fullScreen().GetToSpeak());
        KeyboardHarness.idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("two.", shadowOf(tts).getLastSpokenText());
        assertFalse(shadowOf(tts).isStopped());

        // The service is told the cursor moved from 7 to 3, and that alone must stop the speech.
        kb.service.onUpdateSelection(7, 7, 3, 3, -1, -1);
        assertTrue(shadowOf(tts).isStopped());

        kb.fullScreen().speak("one");
        KeyboardHarness.idle();
        assertFalse(shadowOf(tts).isStopped());
        kb.service.onFinishInputView(true);
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void logsAScreenViewEachTimeTheKeyboardShows() {
        text().show(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        long hits = ShadowLog.getLogsForTag("Analytics").stream()
                .filter(log -> log.msg.startsWith("screen Keyboard")).count();
        assertEquals(2, hits);
    }

    /**
     * Draws the whole drawer into a bitmap the size of its laid-out view and crops it to the key's
     * bounds. A drawer of zero width or height makes createBitmap throw.
     */
    static Bitmap keyImage(KeyboardHarness kb, int code) {
        Bitmap bitmap = Bitmap.createBitmap(kb.drawer.getWidth(), kb.drawer.getHeight(), Bitmap.Config.ARGB_8888);
        kb.drawer.draw(new Canvas(bitmap));
        Rect bounds = kb.key(code).getBounds();
        return Bitmap.createBitmap(bitmap, bounds.left, bounds.top, bounds.width(), bounds.height());
    }

    static int pixel(KeyboardHarness kb, int code) {
        Bitmap key = keyImage(kb, code);
        // Samples a quarter of the way across and nine tenths of the way down; on a 200 by 100 key
        // that is pixel (50, 90).
        return key.getPixel(key.getWidth() / 4, key.getHeight() * 9 / 10);
    }

    static void assertColour(String expected, int actual) {
        // Alpha is ignored, and each of red, green and blue may differ by up to 8, so #FAFAFA
        // accepts 0xF2 to 0xFF in each channel.
        int colour = Color.parseColor(expected);
        assertTrue(String.format("%06X is not %s", actual & 0xFFFFFF, expected),
                Math.abs(Color.red(colour) - Color.red(actual)) < 9
                        && Math.abs(Color.green(colour) - Color.green(actual)) < 9
                        && Math.abs(Color.blue(colour) - Color.blue(actual)) < 9);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void themesAndHighlightingReachTheKeys() {
        KeyboardHarness kb = text();
        assertColour("#E1BEE7", pixel(kb, -1));
        assertColour("#FAFAFA", pixel(kb, 'a'));
        // Captured before the font setting changes. sameAs compares pixels, so the q key must look
        // different in the new font.
        Bitmap openSans = keyImage(kb, 'q');

        prefs().edit().putBoolean("use_open_dyslexic", true).commit();
        kb.show(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        assertFalse(openSans.sameAs(keyImage(kb, 'q')));

        // The teal theme changes the -1 key's colour, and vowel highlighting gives the a key its
        // own colour.
        prefs().edit().putString("keyboard_theme", "teal").putBoolean("highlight_vowels", true).commit();
        kb.show(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        assertColour("#B2EBF2", pixel(kb, -1));
        assertColour("#FFF59D", pixel(kb, 'a'));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anEmptyLayoutIsDrawnAsQwerty() throws Exception {
        KeyboardHarness kb = text();
        // A layout with no rows and no enter or shift key. After the redraw, key('a') still finds
        // a key with the default background, so the drawer ends up holding and painting a Qwerty
        // layout in its place.
        kb.drawer.loadKeyboard(new KeyboardXml() {
            public KeyboardKey getEnterKey() { return null; }
            public KeyboardKey getShiftKey() { return null; }
            public List<KeyboardRow> getRows() { return new ArrayList<>(); }
        });
        kb.drawer.redraw();
        assertColour("#FAFAFA", pixel(kb, 'a'));
    }
}
