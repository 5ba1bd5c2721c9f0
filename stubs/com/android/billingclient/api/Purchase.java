package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in (billing, see unnamed.lh): an owned item; state 1 is purchased.
 */
public class Purchase
{
	public final String sku;
	public final String token;
	public int state = 1;
	public boolean acknowledged;

	/**
	 * The library's constructor takes purchase JSON and a signature, not an SKU and token.
	 */
	public Purchase(String sku, String token)
	{
		this.sku = sku;
		this.token = token;
	}

	public int b()
	{
		return state;
	}

	public List<String> e()
	{
		return Collections.singletonList(sku);
	}

	public boolean f()
	{
		return acknowledged;
	}

	public String c()
	{
		return token;
	}
}
