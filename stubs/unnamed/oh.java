package unnamed;

import com.android.billingclient.api.SkuDetails;

/**
 * Stand-in (billing): what a purchase flow is to sell.
 */
public class oh
{
	public SkuDetails skuDetails;

	public static Builder b()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final oh params = new oh();

		public Builder b(SkuDetails skuDetails)
		{
			params.skuDetails = skuDetails;
			return this;
		}

		public oh a()
		{
			return params;
		}
	}
}
