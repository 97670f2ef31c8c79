package com.calvano.readwriteforandroid.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Base for wizard steps that sign in with a Google account. Subclasses receive the outcome only
 * through onGoogleAuthSuccess or onGoogleAuthFailure.
 */
public abstract class AbstractGoogleAuthFragment extends AppCompatDialogFragment {

	// Client used to sign in with Google
	private GoogleSignInClient mGoogleSignInClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso =
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestEmail()
						.build();


		// Build a GoogleSignInClient with the options specified by gso.
		mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 2003 must match the request code used in signIn. Results with any other code are passed
		// to super and not handled here.
		if (requestCode == 2003) {
			// The Task returned from this call is always completed, no need to attach
			// a listener.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		}

	}

	public abstract void onGoogleAuthSuccess(String email, String displayName);

	public abstract void onGoogleAuthFailure();

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);

			// Only the email is forwarded. displayName is always null when called from this class.
			onGoogleAuthSuccess(account.getEmail(), null);
		} catch (ApiException e) {
			// Any sign-in failure arrives as an ApiException. Its status code and message are
			// logged before the subclass is told.
			Log.i("auth", "" + e.getStatusCode());
			Log.i("auth", e.getMessage());
			onGoogleAuthFailure();
		}
	}

	public void signIn() {
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, 2003);
	}

}
