/*
 * Offers two ways to donate in a list: an in-app purchase and a PayPal link. Creating the activity
 * starts billing setup; on success onSetupFinished either queries the inventory or restores titles
 * saved earlier, and onInventoryFinished stores the item titles and consumes items bought before.
 * Tapping the in-app entry shows a chooser of those titles, or defers it through showDialogOnLoad
 * until they load; picking one launches the purchase flow, whose result reaches the helper through
 * onActivityResult, after which onPurchaseFinished consumes the purchase and onConsumeFinished
 * shows a toast and finishes. Failures in setup, inventory or purchase are logged and close the
 * activity.
 */
package com.quametia.trickstermod.main;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.quametia.trickstermod.AppConstants;
import com.quametia.trickstermod.AppPrefs;
import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.TrApp;
import me.timos.billing.util.BillingHelper;
import me.timos.billing.util.BillingResult;
import me.timos.billing.util.ConsumeFinishedListener;
import me.timos.billing.util.Inventory;
import me.timos.billing.util.InventoryFinishedListener;
import me.timos.billing.util.Purchase;
import me.timos.billing.util.PurchaseFinishedListener;
import me.timos.billing.util.SetupFinishedListener;
import me.timos.br.BugLog;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 
 * Activity that shows donation options
 *
 */
public class ActivityDonate extends ListActivity implements DialogInterface.OnClickListener,
AdapterView.OnItemClickListener, ConsumeFinishedListener, PurchaseFinishedListener,
SetupFinishedListener, InventoryFinishedListener {

    private AlertDialog dialog;
    private BillingHelper billingHelper;
    /**
     * Holds the titles of every in-app item in R.array.donate_in_app order, so a dialog position
     * equals the SKU index used in onClick; null until the inventory or saved state fills it.
     */
    private String[] ownedItems;
    /**
     * Set when the in-app entry is tapped before titles have loaded; onInventoryFinished then
     * opens the dialog.
     */
    private boolean showDialogOnLoad;
    /**
     * Kept from onCreate so onSetupFinished, which runs later, can tell a fresh start from a
     * recreation.
     */
    private Bundle savedState;
    private static TrApp app = TrApp.getInstance();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes the same array that produced the dialog titles, mapping the tapped title
        // back to its SKU.
        String sku = this.getResources().getStringArray(R.array.donate_in_app)[which];
        // 10001 is the request code that returns through onActivityResult to handleActivityResult.
        billingHelper.launchPurchaseFlow(ActivityDonate.this, sku, 10001, this);
    }

    @Override
    public void onConsumeFinished(Purchase purchase, BillingResult result) {
        // The activity finishes whether consumption failed or succeeded.
        if (result.isFailure()) {
            BugLog.error("Error consuming: " + result);
            app.showToastResId(R.string.message_donate_error_play_service_na, Toast.LENGTH_LONG);
        } else {
            app.showToastResId(R.string.message_donated, Toast.LENGTH_SHORT);
        }
        this.finish();
    }

    @SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        this.setTitle(R.string.donate_with);
        this.setTheme(AppPrefs.getInstance().getDialogThemeStyle());
        ArrayList entries = new ArrayList();
        // Order matters: onItemClick treats position 0 as the in-app entry and position 1 as
        // PayPal.
        entries.add(new AbstractMap.SimpleEntry(R.string.gg_play, R.drawable.playstore));
        entries.add(new AbstractMap.SimpleEntry(R.string.paypal, R.drawable.paypal));
        this.setListAdapter(new DonateAdapter(this, this,
                android.R.layout.select_dialog_item, android.R.id.text1, entries));
        this.getListView().setOnItemClickListener(this);
        // Billing setup starts after the list is in place; its result arrives in onSetupFinished.
        this.setupBilling();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a dialog still on screen is recorded, together with the titles it showed, so
        // onSetupFinished can rebuild it without another inventory query.
        if ((dialog != null) && dialog.isShowing()) {
            outState.putBoolean("dialog_donate_inapp_state", true);
            outState.putStringArray("dialog_donate_inapp_list", ownedItems);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void startActivity(Intent intent) {
        // Exceptions from launching, such as no app able to open the PayPal link, are logged
        // instead of ending the activity.
        try {
            super.startActivity(intent);
        } catch (Exception ex) {
            BugLog.errorWithCause("startActivity Error: ", ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (billingHelper != null) {
            billingHelper.dispose();
        }
        billingHelper = null;
        // Pairs with app.setDialog in showDonateDialog, which registered the dialog with the app.
        app.dismissDialog();
        super.onDestroy();
    }

    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase) {
        if (result.isFailure()) {
            BugLog.error("Error purchasing: " + result);
            // A failure with response -1005 is only logged, with no toast; any other failure also
            // shows the error toast, and the activity finishes in both cases.
            if (result.getResponse() != -1005) {
                app.showToastResId(R.string.message_donate_error_play_service_na, Toast.LENGTH_LONG);
            }
            this.finish();
        } else {
            // A successful purchase is consumed at once; onConsumeFinished reports the outcome and
            // finishes.
            billingHelper.consume(purchase, this);
        }

    }

    @Override
    public void onSetupFinished(BillingResult result) {
        if (!result.isSuccess()) {
            BugLog.error("Problem setting up In-app Billing: " + result);
            app.showToastResId(R.string.message_donate_error_play_service_na, Toast.LENGTH_LONG);
            this.finish();
        } else {
            // A fresh start queries the inventory for every configured SKU; a recreation restores
            // the saved titles instead and reopens the dialog only if it was showing.
            if (savedState == null) {
                billingHelper.queryInventory(true, Arrays.asList(ActivityDonate.this.getResources()
                        .getStringArray(R.array.donate_in_app)), this);
            } else {
                ownedItems = savedState.getStringArray("dialog_donate_inapp_list");
                if (savedState.getBoolean("dialog_donate_inapp_state")) {
                    dialog = this.showDonateDialog();
                }
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        switch (position) {
        case 0:
            // With titles loaded the dialog opens now; otherwise it waits for onInventoryFinished.
            if (ownedItems != null && ownedItems.length > 0) {
                dialog = this.showDonateDialog();
            } else {
                showDialogOnLoad = true;
            }
            break;
        case 1:
            ActivityDonate.this.startActivity(new Intent(Intent.ACTION_VIEW, AppConstants.paypalUri));
            break;
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void onInventoryFinished(BillingResult result, Inventory inventory) {
        if (result.isFailure()) {
            BugLog.error("Problem getting in app inventory" + result);
            app.showToastResId(R.string.message_donate_error_play_service_na, Toast.LENGTH_LONG);
            this.finish();
        } else {
            ArrayList items = new ArrayList();
            ArrayList Owneditems = new ArrayList();
            for (String key : getResources().getStringArray(R.array.donate_in_app)) {
                // A title is added for each configured SKU, purchased or not, so this expects the
                // inventory to hold details for every key.
                items.add(inventory.getSkuDetails(key).getTitle());
                Purchase purchase = inventory.getPurchase(key);
                // Purchases found in the checked state are collected and consumed together below,
                // with no listener for the result.
                if (purchase != null && purchase.getPurchaseState() == 7) {
                    Owneditems.add(purchase);
                    BugLog.debug("Item " + key + " was purchased");
                }
            }
            if (!Owneditems.isEmpty()) {
                billingHelper.consumeAll(Owneditems, null);
            }
            ownedItems = (String[]) items.toArray(new String[items.size()]);

            if (showDialogOnLoad) {
                dialog = this.showDonateDialog();
            }
        }

    }

    /**
     * Sets up in billing helper
     */
    private void setupBilling() {
        String key = TricksterUtils.shiftChars(new char[] {});

        // Create the helper with the decoded key
        billingHelper = new BillingHelper(this, key);
        billingHelper.startSetup(this);
    }

    /**
     * Shows donation dialog
     *
     * @return dialog that was shown
     */
    private AlertDialog showDonateDialog() {
        // Clears the deferred request so a later inventory result does not open a second dialog.
        showDialogOnLoad = false;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_donate);
        builder.setItems(ownedItems, this);
        AlertDialog donateDialog = builder.show();
        // Registered with the app so onDestroy can hand it to dismissDialog.
        app.setDialog(donateDialog);
        return donateDialog;
    }
}
