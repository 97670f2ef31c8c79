/*
 * Routes each launch either to the settings screen or into a multi-step setup wizard built from
 * fragments. onCreate reads the launch context: a data URI, the "change_license" and
 * "rerun_wizard" extras, and the first-run preference. If none of these apply, it forwards to
 * ImePreferences and finishes. Otherwise showFragment puts the chosen step, built by getFragment,
 * into the wrapper layout, and fragments move between steps through selectItem. onBackPressed
 * cancels all pending network requests and uses the back stack depth and the stored launch flags
 * to decide whether to finish, return to preferences or pop one step.
 */
package com.calvano.readwriteforandroid.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.calvano.readwriteforandroid.R;
import com.calvano.readwriteforandroid.fragments.wizard_1_intro;
import com.calvano.readwriteforandroid.fragments.wizard_2_enable;
import com.calvano.readwriteforandroid.fragments.wizard_3_setdefault;
import com.calvano.readwriteforandroid.fragments.wizard_4_register;
import com.calvano.readwriteforandroid.fragments.wizard_5_finish;
import com.calvano.readwriteforandroid.fragments.wizard_register_freemium;
import com.calvano.readwriteforandroid.fragments.wizard_register_rw_customer;
import com.calvano.readwriteforandroid.keyboard.PreferencesImpl;
import com.calvano.readwriteforandroid.keyboard.interfaces.Preferences;
import com.calvano.readwriteforandroid.services.ReadAndWriteApplication;

public class Home extends FragmentActivity {

	/**
	 * True when the launching intent carried a data URI; kept as a field so onBackPressed can
	 * still tell later how the wizard was entered.
	 */
	private boolean mFromActivationIntent;
    private boolean mChangeLicense;
    private boolean mRerunWizard;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();
        mFromActivationIntent = data != null;
        // ImePreferences.Settings sets these extras when the user taps the license item or the
        // setup-wizard item.
        mChangeLicense = getIntent().getBooleanExtra("change_license", false);
        mRerunWizard = getIntent().getBooleanExtra("rerun_wizard", false);

        Preferences preferences = new PreferencesImpl(this);

        //Don't show wizard, not first run and not activate and not change license then just show the preferences screen.
        if (!(mFromActivationIntent) && !(mRerunWizard) && !(mChangeLicense) && !(preferences.getIsFirstRun())) {
            // Finishing Home here means pressing back in the preferences screen does not land on
            // an empty wizard.
            Intent intent = new Intent(this, ImePreferences.class);
            startActivity(intent);
            Home.this.finish();
        } else {

            // Window.setStatusBarColor only exists from Lollipop on, hence this guard and the
            // @TargetApi on the helper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { setColourStatusBar();}

            setContentView(R.layout.activity_home);

            // Set wizard fragment based on start up context
            // If we are passing in a data URI that means we are activating and should go
            // straight to the activate screen.
            if (data != null) {
                // Step 5 is the existing-customer registration screen in getFragment's numbering.
                showFragment(5);

                //Get the fragment and manually call the checkLicense method with the serial from the URI
                getSupportFragmentManager().executePendingTransactions();
                // showFragment only schedules its commit, so the forced execution just above is
                // what lets this tag lookup find the new fragment instead of nothing.
                wizard_register_rw_customer fragment = (wizard_register_rw_customer) getSupportFragmentManager().findFragmentByTag("current_fragment");
                // The serial comes from the URI's "serial" query parameter and is handed straight
                // to the registration fragment's license check.
                fragment.checkLicense(null, data.getQueryParameter("serial"));

            } else if (mChangeLicense) {
                // A license change skips intro, enable and set-default and opens step 4, the
                // registration choice.
                showFragment(4);
            } else if (mRerunWizard) {
                // A rerun skips the intro and starts at the enable step.
                showFragment(2);
            } else {
                // A first run starts at the intro, which showFragment never adds to the back
                // stack.
                showFragment(1);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setColourStatusBar() {
        Window window = this.getWindow();
        window.setStatusBarColor(this.getResources().getColor(R.color.wizard_status_bar));
    }

	@Override
	public void onBackPressed() {
		//send onBackPressed cancel all queue events
		ReadAndWriteApplication.getInstance().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
			// Returning true for each request makes cancelAll drop every request in the app-wide
			// queue, not just those started by the current step.
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
		//check position of back stack
		int number = getSupportFragmentManager().getBackStackEntryCount();
		// At a depth of exactly 7 entries, back closes the activity instead of popping a step.
		if(number == 7){
			finish();
		}else if(number == 1){

			// A flagged launch pushes its first step with nothing beneath it, so popping would
			// leave the wrapper empty; back returns to preferences instead. On a first run, one
			// entry means step 2 sits over the intro, so the normal pop shows the intro again.
			if(mFromActivationIntent || mChangeLicense || mRerunWizard){
				Intent intent = new Intent(this, ImePreferences.class);
	            startActivity(intent);
	            finish();
			}else{
				super.onBackPressed();
			}
		}else{
			super.onBackPressed();
		}
	}

    /**
     * Entry point for the wizard fragments to change step, using the same 1–7 numbering as
     * getFragment.
     */
    public void selectItem(int position) {
        showFragment(position);
    }

    /***
     * Shows a wizard step Fragment
     * @param position the wizard step number; unknown values show the intro
     */
    private void showFragment(int position) {
        Fragment fragment = getFragment(position);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first pair slides a new step in from the right; the second pair plays in reverse
        // when the back stack is popped.
        transaction.setCustomAnimations(R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_left,
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        // The fixed tag "current_fragment" is how onCreate finds the step it has just shown.
        transaction.replace(R.id.fragment_wrapper, fragment, "current_fragment");

        // Every step above 1 is recorded, so a first run going 1→2→3 leaves two entries and back
        // walks to 2, then to 1.
        if (position > 1 || (mChangeLicense && position > 4)) {
            transaction.addToBackStack(null);
        }

        // Lets a step change go through even after the activity has saved its state, at the cost
        // of that change not being restored.
        transaction.commitAllowingStateLoss();
    }

        /**
         * Builds a new fragment instance on each call; 5 and 6 are the two alternative
         * registration screens, 7 is the finish screen, and any number outside 1–7 falls back to
         * the intro.
         */
        private Fragment getFragment(int position) {
            Fragment fragment;
            switch (position) {
                case 1:
                    fragment = new wizard_1_intro();
                    break;
                case 2:
                    fragment = new wizard_2_enable();
                    break;
                case 3:
                    fragment = new wizard_3_setdefault();
                    break;
                case 4:
                    fragment = new wizard_4_register();
                    break;
                case 5:
                    fragment = new wizard_register_rw_customer();
                    break;
                case 6:
                    fragment = new wizard_register_freemium();
                    break;
                case 7:
                    fragment = new wizard_5_finish();
                    break;
                default:
                    fragment = new wizard_1_intro();
                    break;
            }
            return fragment;
        }
}
