package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play Games sign-in (play-services-auth is not served here). There is no account
 * until a sign-in result intent carries one in {@link #EXTRA_ACCOUNT}; the account is then kept in
 * the app's preferences, as a signed-in account stays across starts.
 */
public final class GoogleSignIn
{
	public static final String EXTRA_ACCOUNT = "signin.account";
	/**
	 * The status of a sign-in that ended without an account (cancelled).
	 */
	public static final int SIGN_IN_CANCELLED = 12501;

	static Context context;

	static SharedPreferences accounts(Context context)
	{
		return context.getSharedPreferences("signin", 0);
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
	{
		context = activity.getApplicationContext();
		return new GoogleSignInClient(context);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context)
	{
		String id = accounts(context).getString("account", null);
		return id == null ? null : new GoogleSignInAccount(id);
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
	{
		String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
		if (id == null)
			return new Task<>(null, new ApiException(new Status(SIGN_IN_CANCELLED)));
		accounts(context).edit().putString("account", id).apply();
		return new Task<>(new GoogleSignInAccount(id), null);
	}
}
