package com.google.android.gms.auth.api.signin;

/**
 * Stand-in (Play Games sign-in, see GoogleSignIn): a signed-in account.
 */
public class GoogleSignInAccount
{
	public final String id;

	public GoogleSignInAccount(String id)
	{
		this.id = id;
	}
}
