package com.calvano.readwriteforandroid;

import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import com.calvano.readwriteforandroid.db.LicenseDbItem;
import com.calvano.readwriteforandroid.jsinterfaces.FullScreenJsInterface;
import com.calvano.readwriteforandroid.jsinterfaces.JsMessager;
import com.calvano.readwriteforandroid.keyboard.LicenseEngineImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static android.text.InputType.TYPE_CLASS_TEXT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The keyboard's pages, driven through the interfaces the keyboard adds to its web view, called
 * as the pages call them.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    static ShadowWebView web(KeyboardHarness kb) {
        return shadowOf((WebView) kb.inputView.findViewById(R.id.webView1));
    }

    static JsMessager keyboard(KeyboardHarness kb) {
        return (JsMessager) web(kb).getJavascriptInterface(kb.service.getString(R.string.global_js_interface_name));
    }

    static FullScreenJsInterface fullScreen(KeyboardHarness kb) {
        return (FullScreenJsInterface) web(kb).getJavascriptInterface(kb.service.getString(R.string.fullscreen_js_interface_name));
    }

    static KeyboardHarness text(String text, int cursor) {
        KeyboardHarness kb = new KeyboardHarness().show(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        kb.field.setText(text);
        kb.select(cursor, cursor);
        return kb;
    }

    static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void predictionBarFollowsTheTextAndInsertsTheChosenWord() {
        KeyboardHarness kb = new KeyboardHarness().show(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        assertEquals(kb.service.getString(R.string.global_asset_html_portrait), web(kb).getLastLoadedUrl());
        kb.type("hello wo");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(web(kb).getLastEvaluatedJavascript(),
                web(kb).getLastEvaluatedJavascript().contains("window.location.hash = '#/prediction/en_US/Hello%20wo'"));

        keyboard(kb).SelectWord("world", true);
        KeyboardHarness.idle();
        assertEquals("Hello world ", kb.text());
        assertEquals("world", spoken());

        assertFalse(keyboard(kb).GetIsLicensed());
        new LicenseEngineImpl(kb.service).setLocalLicense(new LicenseDbItem("Trial", "a@b.c", null, null, null, null, false));
        assertTrue(keyboard(kb).GetIsLicensed());
    }

    @Test
    public void speechStreamReadsTheSentenceWithHighlightingThenTheNext() {
        KeyboardHarness kb = text("One two. Three four", 19).tap(-991);
        assertEquals(kb.service.getString(R.string.global_speech_html), web(kb).getLastLoadedUrl());
        assertEquals("Three four", fullScreen(kb).GetToSpeak());
        assertEquals(View.GONE, kb.drawer.getVisibility());

        kb.select(0, 7);
        kb.tap(-991);
        assertEquals("One two", fullScreen(kb).GetToSpeak());

        fullScreen(kb).speak(fullScreen(kb).GetToSpeak());
        ShadowLooper looper = shadowOf(getMainLooper());
        List<String> scripts = new ArrayList<>();
        while (!looper.isIdle()) {
            looper.runOneTask();
            scripts.add(web(kb).getLastEvaluatedJavascript());
        }
        assertEquals("One two.", spoken());
        assertTrue(scripts.toString(), scripts.stream().anyMatch(script -> script.contains("$rw_doSelection(1);")));
        assertTrue(scripts.get(scripts.size() - 1).contains("$rw_doSelection(-1);"));
        assertTrue(scripts.get(scripts.size() - 1).contains("$speechCompleteCallback()"));

        kb.select(3, 3);
        assertEquals("[\"Three\",\"four\"]", keyboard(kb).GetNextSentence());

        fullScreen(kb).hideWindow();
        KeyboardHarness.idle();
        assertEquals(View.VISIBLE, kb.drawer.getVisibility());
    }

    @Test
    public void dictionaryChecksTheWordUnderTheCursorAndWritesTheCorrectionBack() throws Exception {
        KeyboardHarness kb = text("Hello. I saw teh cat", 15).tap(-992);
        assertEquals(kb.service.getString(R.string.global_dictionary_html), web(kb).getLastLoadedUrl());
        assertEquals("teh", fullScreen(kb).GetToCheck());
        assertEquals(" I saw teh cat", keyboard(kb).GetSentenceAsString());

        keyboard(kb).CommitCorrections(" I saw the cat");
        KeyboardHarness.idle();
        assertEquals("Hello. I saw the cat", kb.text());
    }

    @Test
    public void highlighterShowsTheLastWordAndSpeaksATappedWord() {
        KeyboardHarness kb = text("Read this", 9).tap(-993);
        assertEquals(kb.service.getString(R.string.global_highlight_html), web(kb).getLastLoadedUrl());
        assertEquals("this", fullScreen(kb).GetToHighlight());

        fullScreen(kb).speakWithoutHighlighting("this");
        KeyboardHarness.idle();
        assertEquals("this", spoken());
    }
}
