/*
 * Builds "title (price)" labels from the engine's payment manager and shows them in a dialog on
 * the UI thread; tapping entry i starts the upgrade for item i.
 */
package unnamed;

import android.app.AlertDialog;

/**
 * Lists the unlock items for sale; picking one starts its purchase.
 */
public class DialogHelper
{
	public static void show()
	{
		final GameEngine engine = GameEngine.instance;
		final PaymentManager payment = engine.payment;
		final String[] items = new String[payment.getSkuCount()];
		for (int i = 0; i < items.length; i++)
			items[i] = payment.getSkuTitle(i) + " (" + payment.getSkuPrice(i) + ")";

		engine.getActivity().runOnUiThread(() -> new AlertDialog.Builder(engine.getActivity())
			.setTitle(engine.getAppName())
			.setItems(items, (dialog, which) -> payment.startUpgrade(which))
			.show());
	}
}
