/*
 * One test that draws three screens to PNG files: the Home activity from a launcher intent, the
 * settings activity, and the keyboard's input view bound to a text field. save lays out any view
 * that has no size yet at a fixed 1080 by 2340 pixels before drawing. The keyboard is measured
 * first with free height, so it keeps its own. The main looper is idled before each capture so
 * that posted work is drawn.
 */
package com.calvano.readwriteforandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.widget.EditText;

import com.calvano.readwriteforandroid.activities.Home;
import com.calvano.readwriteforandroid.activities.ImePreferences;
import com.calvano.readwriteforandroid.services.TexthelpKeyboardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the device's part and no more. Launches Home from the launcher intent (first
 * run), opens ImePreferences, binds the keyboard to a text field as the system does, and saves a
 * PNG of each screen under target/screens.
 * Run with: mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LaunchApp {

    @Test
    public void launch() throws IOException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Home.class);
        Activity home = Robolectric.buildActivity(Home.class, launcher).setup().get();
        // Runs the work the activity posted while starting, so the saved image shows its settled
        // state.
        shadowOf(getMainLooper()).idle();
        save(home.getWindow().getDecorView(), "wizard.png");

        Activity settings = Robolectric.buildActivity(ImePreferences.class).setup().get();
        shadowOf(getMainLooper()).idle();
        save(settings.getWindow().getDecorView(), "settings.png");

        EditText field = new EditText(settings);
        EditorInfo info = new EditorInfo();
        info.inputType = InputType.TYPE_CLASS_TEXT;
        TexthelpKeyboardService service = Robolectric.setupService(TexthelpKeyboardService.class);
        ((InputMethodService.InputMethodImpl) service.onCreateInputMethodInterface())
                .bindInput(new InputBinding(field.onCreateInputConnection(info), null, 0, 0));
        View keyboard = service.onCreateInputView();
        // The connection is bound before input starts, so the service meets the field when it
        // starts.
        service.onStartInputView(info, false);
        // Width is pinned at 1080 but height is UNSPECIFIED, so the keyboard is as tall as it
        // measures.
        layOut(keyboard, View.MeasureSpec.UNSPECIFIED);
        shadowOf(getMainLooper()).idle();
        save(keyboard, "keyboard.png");
    }

    /**
     * 1080 by 2340 pixels is close to the configured 411 by 891 dp at xxhdpi's factor of 2.625,
     * which gives about 1079 by 2339.
     */
    static void layOut(View view, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(heightMode == View.MeasureSpec.EXACTLY ? 2340 : 0, heightMode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    static void save(View view, String name) throws IOException {
        // A width of 0 means the view has not been laid out. createBitmap needs a non-zero size,
        // so the view is first laid out at full screen size.
        if (view.getWidth() == 0) {
            layOut(view, View.MeasureSpec.EXACTLY);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so quality 100 has no effect; the absolute path is printed so the
            // file can be found.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file.getAbsolutePath());
    }
}
