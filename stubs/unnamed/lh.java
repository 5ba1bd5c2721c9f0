package unnamed;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Billing client, which is not served with these members: a store that
 * connects at once, lists every SKU asked for (title the SKU, price 0), answers each purchase flow
 * with "user cancelled" (1) and each purchases query with {@link #owned}. Nothing here buys: only
 * a test's own call adds to {@link #owned}.
 */
public class lh
{
	public static final List<Purchase> owned = new ArrayList<Purchase>();

	public interface SkuDetailsListener
	{
		void a(ph result, List<SkuDetails> skuDetails);
	}

	public interface PurchasesListener
	{
		void a(ph result, List<Purchase> purchases);
	}

	public interface AcknowledgeListener
	{
		void a(ph result);
	}

	public static Builder e(Activity activity)
	{
		return new Builder();
	}

	public static class Builder
	{
		private sh listener;

		public Builder c(sh listener)
		{
			this.listener = listener;
			return this;
		}

		public Builder b()
		{
			return this;
		}

		public lh a()
		{
			return new lh(listener);
		}
	}

	private final sh listener;
	private boolean ready;

	public lh(sh listener)
	{
		this.listener = listener;
	}

	public static ph result(int code)
	{
		return ph.c().c(code).a();
	}

	public void h(nh callback)
	{
		ready = true;
		callback.a(result(0));
	}

	public boolean c()
	{
		return ready;
	}

	public void b()
	{
		ready = false;
	}

	public void g(th params, SkuDetailsListener callback)
	{
		List<SkuDetails> list = new ArrayList<SkuDetails>();
		for (Object sku : params.skus)
			list.add(new SkuDetails((String) sku, params.type));
		callback.a(result(0), list);
	}

	public void d(Activity activity, oh params)
	{
		listener.a(result(1), null);
	}

	public void f(String type, PurchasesListener callback)
	{
		callback.a(result(0), new ArrayList<Purchase>(owned));
	}

	public void a(jh params, AcknowledgeListener callback)
	{
		for (Purchase purchase : owned)
			if (purchase.c().equals(params.token))
				purchase.acknowledged = true;
		callback.a(result(0));
	}
}
