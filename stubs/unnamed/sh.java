package unnamed;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Stand-in (billing): receives the result of a purchase flow from {@link lh}.
 */
public interface sh
{
	void a(ph result, List<Purchase> purchases);
}
