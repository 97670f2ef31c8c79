/*
 * Test helper that owns one activity window, one EditText and one keyboard service per instance,
 * and routes every simulated input through them. show must come before key lookups and touches,
 * because it binds the field and lays out the keys whose bounds the touches aim at. It can be
 * called again to switch field types on the same service. Each show, touch and selection report
 * ends by running the main looper's queued tasks, so the service's posted work has landed before a
 * test asserts.
 */
package com.calvano.readwriteforandroid;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calvano.readwriteforandroid.jsinterfaces.FullScreenJsInterface;
import com.calvano.readwriteforandroid.jsinterfaces.JsMessager;
import com.calvano.readwriteforandroid.keyboard.NuanceTtsEngineImpl;
import com.calvano.readwriteforandroid.models.TexthelpKeyboardModel;
import com.calvano.readwriteforandroid.services.TexthelpKeyboardService;
import com.calvano.readwriteforandroid.ui.KeyboardDrawer;
import com.calvano.readwriteforandroid.ui.KeyboardKey;
import com.calvano.readwriteforandroid.ui.KeyboardRow;
import com.calvano.readwriteforandroid.ui.components.interfaces.KeyboardXml;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the keyboard service as the system does: a text field's connection is bound, the input
 * view is created, the input starts for the field's EditorInfo, and the view is shown. An
 * activity's window stands for the input method's window, with the field above the keyboard.
 */
class KeyboardHarness {
    /**
     * setup() takes the activity through create, start and resume, giving it a window to host the
     * field and the input view.
     */
    private final ActivityController<Activity> window = Robolectric.buildActivity(Activity.class).setup();
    final Activity activity = window.get();
    final EditText field = new EditText(activity);
    final TexthelpKeyboardService service;
    final View inputView;
    final KeyboardDrawer drawer;

    KeyboardHarness() {
        // The speech engine is a process-wide singleton; each test's application gets its own.
        ReflectionHelpers.setStaticField(NuanceTtsEngineImpl.class, "sSingleton", null);
        service = Robolectric.setupService(TexthelpKeyboardService.class);
        inputView = service.onCreateInputView();
        drawer = inputView.findViewById(R.id.keyboardDrawer);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(field);
        content.addView(inputView);
        // Attaching the input view to a laid-out window is what gives each key the bounds that
        // touch aims at.
        activity.setContentView(content);
    }

    /**
     * A static instance, so every harness in the same test returns the same model rather than one
     * of its own.
     */
    TexthelpKeyboardModel model() {
        return TexthelpKeyboardModel.SERVICE_INSTANCE;
    }

    /**
     * The field's onCreateInputConnection fills info from the input type and IME options just set.
     * The connection is bound before onStartInputView so the service can read the field when input
     * starts.
     */
    KeyboardHarness show(int inputType, int imeOptions) {
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        field.requestFocus();
        EditorInfo info = new EditorInfo();
        ((InputMethodService.InputMethodImpl) service.onCreateInputMethodInterface())
                .bindInput(new InputBinding(field.onCreateInputConnection(info), null, 0, 0));
        service.onStartInputView(info, false);
        window.windowFocusChanged(true);
        idle();
        return this;
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    KeyboardKey key(int code) {
        // Reads the drawer's private current layout, so the result follows any layout switch. The
        // first key in row order whose first insert code matches wins, and no match fails the
        // test.
        KeyboardXml xml = ReflectionHelpers.getField(drawer, "mKeyboardXml");
        for (KeyboardRow row : xml.getRows()) {
            for (KeyboardKey key : row.getKeys()) {
                if (key.getInsertTextCodes()[0] == code) {
                    return key;
                }
            }
        }
        throw new AssertionError("no key " + code);
    }

    /**
     * As the system does when the field's selection has moved.
     */
    void select(int start, int end) {
        int oldStart = field.getSelectionStart();
        int oldEnd = field.getSelectionEnd();
        field.setSelection(start, end);
        reportSelection(oldStart, oldEnd);
    }

    private void reportSelection(int oldStart, int oldEnd) {
        // Mirrors the system, which reports only real moves; the two -1 arguments say there is no
        // composing region.
        if (oldStart != field.getSelectionStart() || oldEnd != field.getSelectionEnd()) {
            service.onUpdateSelection(oldStart, oldEnd, field.getSelectionStart(), field.getSelectionEnd(), -1, -1);
            idle();
        }
    }

    private void touch(int action, KeyboardKey key) {
        long now = SystemClock.uptimeMillis();
        // Touches the exact centre of the key's bounds with meta state 0; the event is recycled
        // once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action,
                key.getBounds().exactCenterX(), key.getBounds().exactCenterY(), 0);
        drawer.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    KeyboardHarness tap(int code) {
        return press(code, 0);
    }

    KeyboardHarness longPress(int code) {
        // Holding 600 ms lets delayed long-press callbacks fire, since idleFor advances the
        // looper's clock by that much between down and up; tap holds 0 ms.
        return press(code, 600);
    }

    // A key's touch; the system then reports the selection if the key moved it.
    private KeyboardHarness press(int code, long heldMillis) {
        KeyboardKey key = key(code);
        // The selection from before the touch is kept so that a move caused by the key is reported
        // afterwards.
        int start = field.getSelectionStart();
        int end = field.getSelectionEnd();
        touch(MotionEvent.ACTION_DOWN, key);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(heldMillis));
        touch(MotionEvent.ACTION_UP, key);
        reportSelection(start, end);
        return this;
    }

    KeyboardHarness type(String text) {
        for (char c : text.toCharArray()) {
            // Each character is sent as its lower-case key code, so case comes from the keyboard's
            // own shift state: typing "Hi" taps 'h' and 'i'.
            tap(Character.toLowerCase(c));
        }
        return this;
    }

    String text() {
        return field.getText().toString();
    }

    ShadowWebView web() {
        return shadowOf((WebView) inputView.findViewById(R.id.webView1));
    }

    // The two interfaces the keyboard adds to its pages.
    JsMessager keyboard() {
        return (JsMessager) web().getJavascriptInterface(service.getString(R.string.global_js_interface_name));
    }

    FullScreenJsInterface fullScreen() {
        return (FullScreenJsInterface) web().getJavascriptInterface(service.getString(R.string.fullscreen_js_interface_name));
    }

    static String spoken() {
        // Reads the last TextToSpeech instance created in the process, not one tied to this
        // harness, which is why the method is static.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }
}
