package com.android.billingclient.api;

/**
 * Stand-in (billing, see unnamed.lh): an item for sale; its title is its SKU and its price 0.
 */
public class SkuDetails
{
	public final String sku;
	public final String type;

	public SkuDetails(String sku, String type)
	{
		this.sku = sku;
		this.type = type;
	}

	public String d()
	{
		return type;
	}

	public String e()
	{
		return sku;
	}

	public String b()
	{
		return sku;
	}

	public double c()
	{
		return 0;
	}

	@Override
	public String toString()
	{
		return "SkuDetails: " + sku + " (" + type + ")";
	}
}
