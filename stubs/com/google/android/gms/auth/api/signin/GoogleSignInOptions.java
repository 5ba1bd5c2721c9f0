package com.google.android.gms.auth.api.signin;

/**
 * Stand-in (Play Games sign-in, see GoogleSignIn): what a sign-in asks for.
 */
public class GoogleSignInOptions
{
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

	public static class Builder
	{
		public Builder(GoogleSignInOptions options)
		{
		}

		public GoogleSignInOptions build()
		{
			return new GoogleSignInOptions();
		}
	}
}
