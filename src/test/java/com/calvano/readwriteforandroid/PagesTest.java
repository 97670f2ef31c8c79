/*
 * Each test puts text and a cursor into a field, taps one of -991, -992 or -993 to load a page
 * into the web view, then calls the page-side methods of JsMessager and FullScreenJsInterface
 * directly. After each call that changes the field, the main looper is idled so the service's
 * posted edits land before the text is read.
 */
package com.calvano.readwriteforandroid;

import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.calvano.readwriteforandroid.db.LicenseDbItem;
import com.calvano.readwriteforandroid.keyboard.LicenseEngineImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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

    /**
     * Sets the text after show and reports the cursor as the system would, so the service knows
     * where it is.
     */
    static KeyboardHarness text(String text, int cursor) {
        KeyboardHarness kb = new KeyboardHarness().show(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        kb.field.setText(text);
        kb.select(cursor, cursor);
        return kb;
    }

    @Test
    public void predictionBarFollowsTheTextAndInsertsTheChosenWord() {
        KeyboardHarness kb = new KeyboardHarness().show(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
        // The portrait prediction page is loaded as soon as the keyboard shows.
        assertEquals(kb.service.getString(R.string.global_asset_html_portrait), kb.web().getLastLoadedUrl());
        kb.type("hello wo");
        // The 50 ms lets delayed work run. The page is then sent the locale and the current text,
        // with its space encoded as %20.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(kb.web().getLastEvaluatedJavascript(),
                kb.web().getLastEvaluatedJavascript().contains("window.location.hash = '#/prediction/en_US/Hello%20wo'"));

        // Choosing "world" replaces the partial "wo", adds a space, and speaks the word.
        kb.keyboard().SelectWord("world", true);
        KeyboardHarness.idle();
        assertEquals("Hello world ", kb.text());
        assertEquals("world", KeyboardHarness.spoken());

        assertFalse(kb.keyboard().GetIsLicensed());
        // A trial licence with an email is enough to count as licensed.
        new LicenseEngineImpl(kb.service).setLocalLicense(new LicenseDbItem("Trial", "a@b.c", null, null, null, null, false));
        assertTrue(kb.keyboard().GetIsLicensed());
    }

    @Test
    public void speechStreamReadsTheSentenceWithHighlightingThenTheNext() {
        // With the cursor at the end, position 19, the speech page offers the last sentence,
        // "Three four", and the key drawer is hidden.
        KeyboardHarness kb = text("One two. Three four", 19).tap(-991);
        assertEquals(kb.service.getString(R.string.global_speech_html), kb.web().getLastLoadedUrl());
        assertEquals("Three four", kb.fullScreen().GetToSpeak());
        assertEquals(View.GONE, kb.drawer.getVisibility());

        // A selection overrides the sentence: characters 0 to 7 offer exactly "One two".
        kb.select(0, 7);
        kb.tap(-991);
        assertEquals("One two", kb.fullScreen().GetToSpeak());

        kb.fullScreen().speak(kb.fullScreen().GetToSpeak());
        ShadowLooper looper = shadowOf(getMainLooper());
        List<String> scripts = new ArrayList<>();
        // Runs one task at a time and records the latest script after each, so highlight calls
        // that a later task replaces are still seen.
        while (!looper.isIdle()) {
            looper.runOneTask();
            scripts.add(kb.web().getLastEvaluatedJavascript());
        }
        // The spoken text gains a full stop. A word highlight, then a clearing call and the
        // completion callback, reach the page.
        assertEquals("One two.", KeyboardHarness.spoken());
        assertTrue(scripts.toString(), scripts.stream().anyMatch(script -> script.contains("$rw_doSelection(1);")));
        assertTrue(scripts.get(scripts.size() - 1).contains("$rw_doSelection(-1);"));
        assertTrue(scripts.get(scripts.size() - 1).contains("$speechCompleteCallback()"));

        kb.select(3, 3);
        // With the cursor at 3, inside "One two.", the words of the following sentence come back
        // as a JSON array.
        assertEquals("[\"Three\",\"four\"]", kb.keyboard().GetNextSentence());

        kb.fullScreen().hideWindow();
        KeyboardHarness.idle();
        assertEquals(View.VISIBLE, kb.drawer.getVisibility());

        // A keyboard that no field's connection has reached yet.
        assertEquals("[]", new KeyboardHarness().keyboard().GetNextSentence());
    }

    @Test
    public void dictionaryChecksTheWordUnderTheCursorAndWritesTheCorrectionBack() throws Exception {
        // Cursor 15 is inside "teh". The sentence runs from just after "Hello." and keeps its
        // leading space, and the correction replaces only that sentence.
        KeyboardHarness kb = text("Hello. I saw teh cat", 15).tap(-992);
        assertEquals(kb.service.getString(R.string.global_dictionary_html), kb.web().getLastLoadedUrl());
        assertEquals("teh", kb.fullScreen().GetToCheck());
        assertEquals(" I saw teh cat", kb.keyboard().GetSentenceAsString());

        kb.keyboard().CommitCorrections(" I saw the cat");
        KeyboardHarness.idle();
        assertEquals("Hello. I saw the cat", kb.text());

        kb = text("We recieve mail", 0);
        // Characters 3 to 10 are exactly "recieve", so the selection is the word checked.
        kb.select(3, 10);
        kb.tap(-992);
        assertEquals("recieve", kb.fullScreen().GetToCheck());
        kb.keyboard().CommitCorrections(kb.keyboard().GetSentenceAsString().replace("recieve", "receive"));
        KeyboardHarness.idle();
        assertEquals("We receive mail", kb.text());

        // With the cursor just after a trailing space, the word before it is checked.
        assertEquals("teh", text("I saw teh ", 10).tap(-992).fullScreen().GetToCheck());

        // An editor that returns no text before the cursor: the text after it is corrected.
        kb = text("Hello world", 6);
        // true makes the wrapper mutable. Binding it and restarting input makes the service read
        // the field through it.
        InputConnection editor = new InputConnectionWrapper(kb.field.onCreateInputConnection(new EditorInfo()), true) {
            @Override
            public CharSequence getTextBeforeCursor(int n, int flags) {
                return null;
            }
        };
        ((InputMethodService.InputMethodImpl) kb.service.onCreateInputMethodInterface())
                .bindInput(new InputBinding(editor, null, 0, 0));
        kb.service.onStartInputView(new EditorInfo(), false);
        kb.keyboard().CommitCorrections(kb.keyboard().GetSentenceAsString().replace("world", "word"));
        KeyboardHarness.idle();
        assertEquals("Hello word", kb.text());
    }

    @Test
    public void highlighterShowsTheLastWordAndSpeaksATappedWord() {
        KeyboardHarness kb = text("Read this", 9).tap(-993);
        assertEquals(kb.service.getString(R.string.global_highlight_html), kb.web().getLastLoadedUrl());
        assertEquals("this", kb.fullScreen().GetToHighlight());

        kb.fullScreen().speakWithoutHighlighting("this");
        KeyboardHarness.idle();
        assertEquals("this", KeyboardHarness.spoken());
    }
}
