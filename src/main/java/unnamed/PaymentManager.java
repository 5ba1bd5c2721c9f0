/*
 * Tracks whether the app is unlocked by in-app purchase and keeps that flag in the activity's
 * preferences. setup derives the SKU names from the package name, loads the saved flag and opens
 * the billing connection. Every later request goes through runWhenReady, which runs it at once
 * when the connection is ready, or reconnects first and runs it on success. SKU details feed the
 * list the upgrade UI reads. Purchase results, whether queried or pushed to the callback a, are
 * collected in purchaseList and recomputed into premium, which is saved and announced to the
 * engine when it changes.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class PaymentManager implements sh {
    /**
     * Null until setup builds it and again after destroy; most methods check for null and stop
     * there.
     */
    public lh billingConnection;
    /**
     * Set by the connection callback on success and cleared by its other callback; runWhenReady
     * uses it to decide whether to reconnect first.
     */
    public boolean billingReady;
    /**
     * Static and replaced in setup by the lowercased package name plus ".unlock" or ".pro", so SKU
     * matching only works after setup has run.
     */
    public static String unlockSku = "autoset";
    public static String proSku = "autoset";
    public Activity activity = null;
    public GameEngine host = null;
    public boolean premium = false;
    /**
     * Holds only the details whose SKU contains unlockSku; the SKU accessors index into this list,
     * so its order decides what index 0 means.
     */
    public final List<SkuDetails> skuDetailsList = new ArrayList<>();
    /**
     * Guards startUpgrade against a second launch; cleared in the purchase callback a, or when
     * there is no connection.
     */
    public boolean upgradeInProgress = false;
    public boolean setupRunning = false;
    /**
     * Collects purchases across callbacks; onPurchasesQueried clears it before a full query result
     * is added again, so repeated queries do not duplicate entries.
     */
    public final List<Purchase> purchaseList = new ArrayList<>();
    /**
     * Last value reported by the setup callback, or -1 before any.
     */
    public int responseCode = -1;

    private void querySkus(List skus, final String itemType) {
        // With no connection it only clears setupRunning; otherwise the reply goes to
        // onSkuDetailsResponse.
        if (this.billingConnection == null) {
            this.setupRunning = false;
        } else {
            th.a queryBuilder = th.c();
            queryBuilder.b(skus).c(itemType);
            this.billingConnection.g(queryBuilder.a(), this::onSkuDetailsResponse);
        }
    }


    /**
     * Runs after the first successful connection: asks for product details, then for existing
     * purchases, so both lists fill in from their callbacks.
     */
    private void onSetupSuccess() {
        this.queryInventory();
        GameEngine.logDebug("ASPaymentManager", "Setup successful. Querying inventory.");
        this.startInventoryQuery();
    }

    private void launchPurchaseFlow(SkuDetails skuDetails) {
        // Without a connection the in-progress flag is dropped so the upgrade can be tried again;
        // otherwise the result arrives later in a.
        if (this.billingConnection == null) {
            this.setUpgradeInProgress(false);
        } else {
            GameEngine.logDebug("ASPaymentManager", "Launching in-app purchase flow. ");
            oh purchaseParams = oh.b().
                    b(skuDetails).a();
            this.billingConnection.d(activity, purchaseParams);
        }
    }

    private void onPurchasesQueried(long startTime, ph result, List purchases) {
        long elapsedTime = System.currentTimeMillis() - startTime;
        GameEngine.logInfo("ASPaymentManager", "Querying purchases elapsed time: " + elapsedTime + "ms");

        // On success the old list is dropped and the results are sent through the same callback a
        // used for new purchases, with a freshly built result carrying 0 so a treats them as
        // successful.
        if (result.b() == 0) {
            GameEngine.logDebug("ASPaymentManager", "Query inventory was successful.");
            purchaseList.clear();
            this.a(ph.c().c(0).a(), purchases);
        } else {
            GameEngine.logWarning("ASPaymentManager", "queryPurchases() got an error response code: " + result.b() + result.a());
        }

        // setupRunning is cleared whether or not the query succeeded.
        this.setupRunning = false;
    }

    private void queryPurchases2() {
        if (this.billingConnection == null) {
            this.setupRunning = false;
        } else {
            long startTime = System.currentTimeMillis();
            this.billingConnection.f("inapp", (billingResult, purchases) -> onPurchasesQueried(startTime, billingResult, purchases));
        }
    }

    public void loadPremiumState() {
        // Mode 0 is the activity's private preferences; a missing key reads as 0, so a fresh
        // install starts non-premium.
        SharedPreferences sttng = this.activity.getPreferences(0);
        this.premium = sttng.getInt("isPremium", 0) == 1;
        GameEngine.logDebug("ASPaymentManager", "Loaded data: is premium = " + this.premium);
    }

    public void queryInventory() {
        GameEngine.logDebug("ASPaymentManager", "billing service connected, ask for in app items");
        List<String> skuList = new ArrayList<>();
        // Asks for the base unlock SKU and four suffixed variants, e.g.
        // "org.demo.game.unlock_coffee"; each contains unlockSku and so passes the filter in
        // onSkuDetailsResponse.
        skuList.add(PaymentManager.unlockSku);
        skuList.add(PaymentManager.unlockSku + "_coffee");
        skuList.add(PaymentManager.unlockSku + "_cake");
        skuList.add(PaymentManager.unlockSku + "_sundae");
        skuList.add(PaymentManager.unlockSku + "_pizza");
        this.querySkuList("inapp", skuList);
    }

    public void updatePremiumFromPurchases(List<Purchase> purchases) {
        boolean oldPremium = this.premium;
        // premium is recomputed from scratch: set false first and true only if some purchased item
        // carries a matching SKU, so a null or empty list revokes it.
        this.premium = false;
        if (purchases != null && purchases.size() > 0) {

            for (Purchase item : purchases) {
                // 1 = purchased
                if (item.b() == 1) {
                    // Each purchased item goes through acknowledgePurchase before its SKUs are
                    // checked, which can show the thank-you dialog.
                    this.acknowledgePurchase(item);
                    for (String sku : item.e()) {
                        String smallSku = sku.toLowerCase();
                        // contains rather than equals lets every suffixed unlock SKU grant
                        // premium, while the pro SKU must match exactly apart from case.
                        if (smallSku.contains(PaymentManager.unlockSku) || smallSku.equalsIgnoreCase(PaymentManager.proSku)) {
                            this.premium = true;
                        }
                    }
                }
            }
        }
        // Nothing is saved or announced unless the flag changed; event 7, 23 is tracked only when
        // premium was lost.
        if (this.premium != oldPremium) {
            if (oldPremium) {
                GameEngine.instance.trackEvent(7, 23);
            }
            this.notifyPremiumChanged();
        }

    }

    public void onSkuDetailsResponse(ph result, List<SkuDetails> skuDetailsList) {
        this.skuDetailsList.clear();
        // The list is emptied first, so an error or empty reply leaves no SKUs and hasSkuDetails
        // returns false.
        if (result.b() == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {

            for (SkuDetails details : skuDetailsList) {
                details.d();
                String smallSku = details.e().toLowerCase();
                if (smallSku.contains(PaymentManager.unlockSku)) {
                    GameEngine.logInfo("ASPaymentManager", "found pro item by SKU");
                    this.skuDetailsList.add(details);
                    GameEngine.logInfo("ASPaymentManager", "Details: " + details);
                }
            }
        }

    }

    public void startInventoryQuery() {
        // Both queries go through runWhenReady, so they reconnect first if the connection is not
        // ready.
        this.runWhenReady(this::queryPurchases2);
    }


    public void querySkuList(final String itemType, final List<String> skuList) {
        this.runWhenReady(() -> querySkus(skuList, itemType));
    }

    public void resume() {
        GameEngine.logDebug("ASPaymentManager", "Resume the manager.");
        // Refreshes purchases only when a connection exists and its c() returns true; otherwise
        // nothing happens.
        if (this.billingConnection != null && this.billingConnection.c()) {
            this.setupRunning = true;
            this.startInventoryQuery();
        }
    }

    public void savePremiumState() {
        SharedPreferences.Editor editor = this.activity.getPreferences(0).edit();
        if (this.premium) {
            editor.putInt("isPremium", 1);
        } else {
            editor.putInt("isPremium", 0);
        }
        editor.apply();
        GameEngine.logDebug("ASPaymentManager", "Saved data: is premium = " + this.premium);
        // isPremium is written as 1 or 0 each time, but useASBugReport is only ever set to 1 and
        // is left as it was when premium is false.
        editor = this.activity.getPreferences(0).edit();
        if (this.premium) {
            editor.putInt("useASBugReport", 1);
        }
        editor.apply();
    }

    public void setUpgradeInProgress(boolean value) {
        this.upgradeInProgress = value;
    }

    public final void showThankYouDialog() {
        // Any exception while showing the dialog is logged and swallowed, so it cannot break the
        // purchase handling that called it.
        try {
            String thankYouMsg = "Thank you, Merci, Danke, Gracias, Tak, Dank je, Tack, Kiitos, Grazie, Gratias agimus, Obrigado, Teşekkür ederim,Mahalo, Köszönöm, 谢谢, Arigatô, спасибо, Děkuji, Dziękuję, ευχαριστώ, Dankon, Takk, Дякую, 감사합니다";
            this.showAlert(thankYouMsg);
            GameEngine.instance.trackEvent(7, 22);
        } catch (Exception ex) {
            GameEngine.logException(ex);
        }
    }

    public void startConnection(Runnable onSetupFinished) {
        if (this.billingConnection == null) {
            this.setupRunning = false;
        } else {
            // The callback's a receives the setup result: only 0 marks the connection ready and
            // runs onSetupFinished, and responseCode is stored in every case; its b clears
            // billingReady, so the next runWhenReady reconnects.
            this.billingConnection.h(new nh() {
                @Override
                public void a(ph setupResult) {
                    GameEngine.logDebug("ASPaymentManager", "Setup finished. Response code: " + setupResult.b());

                    if (setupResult.b() == 0) {
                        PaymentManager.this.billingReady = true;
                        if (onSetupFinished != null) {
                            onSetupFinished.run();
                        }
                    }

                    PaymentManager.this.responseCode = setupResult.b();
                }

                @Override
                public void b() {
                    PaymentManager.this.billingReady = false;
                }
            });
        }
    }

    public void notifyPremiumChanged() {
        this.savePremiumState();
        // Saving happens first, so the preference is current even when GameEngine.instance is null
        // and no notification is sent.
        if (GameEngine.instance != null) {
            GameEngine.instance.onPremiumChanged();
        }

    }

    @Override
    public void a(ph billingResult, List<Purchase> purchases) {
        // 0 adds every delivered purchase and recomputes premium from the whole collected list, 1
        // is logged as a cancel, and in every case the in-progress flag is released at the end.
        if (billingResult.b() == 0) {
            for (Purchase purchase : purchases) {
                this.addPurchase(purchase);

            }
            this.updatePremiumFromPurchases(this.purchaseList);
        } else if (billingResult.b() == 1) {
            GameEngine.logInfo("ASPaymentManager", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            GameEngine.logWarning("ASPaymentManager", "onPurchasesUpdated() got unknown resultCode: " + billingResult);
        }
        this.setUpgradeInProgress(false);

    }

    public void acknowledgePurchase(Purchase purchase) {

        // Only items whose f() returns false get the acknowledgement call and the thank-you
        // dialog; the reply to that call is ignored.
        if (!purchase.f()) {
            String purchaseToken = purchase.c();
            jh acknowledgePurchaseParams = jh.b().b(purchaseToken).a();
            this.billingConnection.a(acknowledgePurchaseParams,
                    billingResult -> {
                    });
            this.showThankYouDialog();
        }

    }

    public void showAlert(String message) {
        String title = GameEngine.instance.getAppName();
        Drawable icon = null;
        // If the icon lookup throws, the dialog is still shown with a null icon.
        try {
            icon = this.host.getContext().getPackageManager().getApplicationIcon(this.host.getContext().getApplicationContext().getPackageName());

        } catch (Exception ex) {
            GameEngine.logException(ex);
        }
        GameEngine.instance.showDialog(title, message, icon);
        GameEngine.logDebug("ASPaymentManager", "Showing alert dialog: " + message);
    }

    public void destroy() {
        GameEngine.logDebug("ASPaymentManager", "Destroying the manager.");
        // The reference is nulled only when c() returns true; otherwise billingConnection is left
        // as it is.
        if (this.billingConnection != null && this.billingConnection.c()) {
            this.billingConnection.b();
            this.billingConnection = null;
        }
    }

    public final void runWhenReady(Runnable runnable) {
        // When not ready, startConnection runs the request only after a successful setup reply, so
        // after a failed connection the request is never run.
        if (this.billingReady) {
            runnable.run();
        } else {
            this.startConnection(runnable);
        }

    }

    public int getSkuCount() {
        return this.skuDetailsList.size();
    }

    public String getSkuTitle(int index) {
        // index is a position in the filtered skuDetailsList; out-of-range values throw from
        // List.get.
        return this.skuDetailsList.get(index).b();
    }

    public double getSkuPrice(int index) {
        return this.skuDetailsList.get(index).c();
    }

    public void onUpgradeClicked() {
        // Several SKUs open the chooser dialog, a single one launches its purchase directly, and
        // none does nothing.
        if (this.skuDetailsList == null) return;
        if (this.skuDetailsList.size() == 0) return;
        if (this.skuDetailsList.size() > 1) {
            DialogHelper.show();
        } else {
            this.startUpgrade(0);
        }
    }


    public void startUpgrade(int index) {
        if (this.skuDetailsList == null) return;
        if (this.skuDetailsList.size() == 0) return;
        // Out-of-range indexes and a purchase already in progress are ignored; the flag is set
        // before launching so a second click is rejected.
        if (index < 0 || index >= this.skuDetailsList.size()) return;
        if (this.upgradeInProgress) return;
        this.setUpgradeInProgress(true);

        GameEngine.logDebug("ASPaymentManager", "Upgrade button clicked. Launching purchase flow for upgrade.");
        GameEngine.instance.trackEvent(7, 21);
        this.launchPurchase(this.skuDetailsList.get(index));
    }


    public final void addPurchase(Purchase purchase) {
        this.purchaseList.add(purchase);
    }

    public void setup(GameEngine host) {
        this.host = host;
        this.activity = host.getContext();
        // Lowercased because the matching code lowercases the SKUs it compares; e.g. package
        // "Org.Demo.Game" gives "org.demo.game.unlock" and "org.demo.game.pro".
        PaymentManager.unlockSku = activity.getPackageName() + ".unlock";
        PaymentManager.unlockSku = PaymentManager.unlockSku.toLowerCase();
        PaymentManager.proSku = activity.getPackageName() + ".pro";
        PaymentManager.proSku = PaymentManager.proSku.toLowerCase();

        GameEngine.logDebug("ASPaymentManager", "Starting setup");
        // The saved flag is loaded before the permission check, so premium keeps its stored value
        // even when billing is unavailable.
        this.loadPremiumState();

        try {
            // A non-zero result means the permission is not granted; setup then stops with
            // billingConnection null, so later requests find no connection and stop.
            if (this.activity.checkCallingOrSelfPermission("com.android.vending.BILLING") != 0) {
                GameEngine.logDebug("ASPaymentManager", "no billing permission set");
                return;
            }
        } catch (Exception ex) {
            GameEngine.logDebug("ASPaymentManager", "Creating IAB helper permission check error");
            return;
        }

        GameEngine.logDebug("ASPaymentManager", "Creating Billing client.");

        // This object is passed to c, so purchase updates come back through its a method.
        this.billingConnection = lh.e(activity)
                .c(this)
                .b()
                .a();

        if (this.billingConnection == null) {
            GameEngine.logDebug("ASPaymentManager", "Can not setup.");

        } else {
            GameEngine.logDebug("ASPaymentManager", "Starting setup.");
            // setupRunning stays true until a purchase query finishes or a null connection is
            // found.
            this.setupRunning = true;
            this.startConnection(this::onSetupSuccess);
        }

    }

    public void launchPurchase(SkuDetails skuDetails) {
        this.runWhenReady(() -> launchPurchaseFlow(skuDetails));
    }

    public boolean isPremium() {
        return this.premium;
    }

    /**
     * True once at least one unlock SKU detail has arrived.
     */
    public boolean hasSkuDetails() {
        if (this.skuDetailsList == null) return false;
        return this.skuDetailsList.size() != 0;
    }
}
