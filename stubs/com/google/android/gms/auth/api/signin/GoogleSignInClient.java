package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in (Play Games sign-in, see GoogleSignIn): silent sign-in succeeds only with a kept account.
 */
public class GoogleSignInClient
{
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

	private final Context context;

	GoogleSignInClient(Context context)
	{
		this.context = context;
	}

	public Intent getSignInIntent()
	{
		return new Intent(ACTION_SIGN_IN);
	}

	/**
	 * No kept account fails at once here; Play Games first tries signing in without any UI.
	 */
	public Task<GoogleSignInAccount> silentSignIn()
	{
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
		if (account == null)
			return new Task<>(null, new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
		return new Task<>(account, null);
	}
}
