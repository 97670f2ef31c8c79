package com.calvano.readwriteforandroid;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.calvano.readwriteforandroid.activities.Home;
import com.calvano.readwriteforandroid.activities.ImePreferences;
import com.calvano.readwriteforandroid.fragments.wizard_1_intro;
import com.calvano.readwriteforandroid.keyboard.PreferencesImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Home.class);
    }

    static Fragment step(Home home) {
        shadowOf(getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentByTag("current_fragment");
    }

    @Test
    public void firstRunShowsStepOneElseSettings() {
        Home home = Robolectric.buildActivity(Home.class, launcher()).setup().get();
        assertTrue(step(home) instanceof wizard_1_intro);

        new PreferencesImpl(RuntimeEnvironment.getApplication()).setIsFirstRun(false);
        Home again = Robolectric.buildActivity(Home.class, launcher()).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(ImePreferences.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
