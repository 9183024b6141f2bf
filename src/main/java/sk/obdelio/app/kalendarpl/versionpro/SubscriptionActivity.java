/*
 * Shows the subscription screen: the product title and price, the current purchase state, and
 * either a purchase button or a manage-subscription button. Billing state comes from members
 * inherited from BaseSubscriptionActivity (controller, mBillingManager, skuDataList). The activity
 * reacts to billing changes through showRefreshedUiOnPurchasesUpdated and disablePurchase, which
 * both move onto the UI thread and rebuild the screen with updateUi. updateUi first settles the
 * Basic or Pro theme through ProUtils, inflates the layout again, and then fills it from
 * skuDataList and the billing manager's purchases. onResume reads the controller's error message
 * to choose between the error panel and the subscription panel.
 */
package sk.obdelio.app.kalendarpl.versionpro;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.text.SimpleDateFormat;
import java.util.Date;

import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.data.KalendarDataLanguageSpecific;
import sk.obdelio.app.kalendarpl.versionpro.billing.SkuData;
import sk.obdelio.app.kalendarpl.versionpro.billing.SkuListHolder;
import sk.obdelio.app.kalendarpl.widget.WidgetConstants;
import sk.obdelio.app.kalendarpl.widget.WidgetUpdater;

public class SubscriptionActivity extends BaseSubscriptionActivity
{
    private final static String TAG = "SubscriptionActivity";

    /**
     * Purchase timestamps include the time of day, unlike the date-only format in ProUtils.
     */
    private final static String DATE_FORMAT_LOCAL = "d.M.yyyy H:mm:ss";

    private View mScreenWait;

    private View mScreenMain;

    private LinearLayout mSkuLayout;

    /**
     * Last error text read from the controller. An empty string means no error, a non-empty string
     * is shown as the error, and null shows a generic no-information message.
     */
    private String billingResultErrorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme has to be set before setContentView inflates the layout, or the views keep the
        // theme they would otherwise get.
        this.setTheme(ProUtils.getApplicationTheme(getApplicationContext()));

        // Read once at creation so that the first onResume has a previous value to compare
        // against.
        billingResultErrorMessage = controller.getErrorMessage();

        setContentView(R.layout.activity_subscription);

        // The purchase result views stay hidden until updateUi knows whether a purchase exists.
        findViewById(R.id.purchase_header).setVisibility(View.GONE);
        findViewById(R.id.purchase_message).setVisibility(View.GONE);
        findViewById(R.id.purchase_message_notice).setVisibility(View.GONE);
        mSkuLayout = (LinearLayout) findViewById(R.id.skuLayout);

        mScreenMain = findViewById(R.id.screen_main);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        String previousErrorMessage = billingResultErrorMessage;
        billingResultErrorMessage = controller.getErrorMessage();

        Log.d(TAG, "onResume: previousErrorMessage = " + previousErrorMessage + ", billingResultErrorMessage = " + billingResultErrorMessage);

        // Only a non-null empty message counts as success; both null and non-empty messages show
        // the error panel.
        if ( billingResultErrorMessage != null && billingResultErrorMessage.isEmpty() ) {
            Log.d(TAG, "onResume - billingResultErrorMessage");
            findViewById(R.id.error).setVisibility(View.GONE);
            findViewById(R.id.subscription).setVisibility(View.VISIBLE);
        } else {
            TextView errorMessage = (TextView) findViewById(R.id.error_message);

            if (billingResultErrorMessage != null) {
                // The controller's message is treated as HTML, so tags inside it are rendered
                // rather than shown as text.
                Spanned errorMessageSpanned = Html.fromHtml(billingResultErrorMessage);
                errorMessage.setText(errorMessageSpanned);
            } else {
                errorMessage.setText(getApplicationContext().getString(R.string.no_error_info_from_server));
            }

            findViewById(R.id.error).setVisibility(View.VISIBLE);
            findViewById(R.id.subscription).setVisibility(View.GONE);
        }


        // Compares references, so the UI is rebuilt only when the controller hands back a
        // different String object from the one held before.
        if (previousErrorMessage != billingResultErrorMessage) {
            Log.d(TAG, "onResume - calling updateUi()");
            updateUi();
        }
    }

    @Override
    public void onDestroy()
    {
        // References are dropped before super.onDestroy. The controller is unregistered before its
        // field is set to null, because the unregister call goes through that field.
        if (mBillingManager != null) {
            Log.d(TAG, "Destroying billingManager reference.");
            mBillingManager = null;
        }

        if (controller != null) {
            Log.d(TAG, "Destroying controller reference.");
            controller.unregisterActivity(this);
            controller = null;
        }
        super.onDestroy();
    }

    /** **********************************************************************************************
     * User clicked the "Purchase" button.
     */
    public void onButtonPurchaseClicked(View view)
    {
        Log.d(TAG, "Button Purchase clicked.");
        // Needs a billing client that reports OK and at least one loaded product, since it always
        // buys item 0; updateUi leaves the button unclickable when no products are loaded.
        if (mBillingManager != null && mBillingManager.getBillingClientResponseCode()== BillingResponseCode.OK) {
            mBillingManager.initiatePurchaseFlow(this, skuDataList.getItem(0).getProductDetails());
            // Blocks a second tap while the purchase flow is open; updateUi makes the button
            // clickable again when it rebuilds the screen.
            findViewById(R.id.button_purchase).setClickable(false);
        }
    }

    /** **********************************************************************************************
     * User clicked the "Cancel subscription" button.
     */
    public void onButtonCancelSubscriptionClicked(View view)
    {
        Log.d(TAG, "Button Cancel subscription clicked.");
        Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions");
        // Without product data the generic subscriptions page opens. When the first product has
        // details and an id, the link carries that id and the package name as sku and package
        // query parameters.
        if ( skuDataList != null &&
                skuDataList.getSkuDataList().size() > 0 &&
                skuDataList.getItem(0).getProductDetails() != null &&
                skuDataList.getItem(0).getSku() != null ) {

            KalendarDataLanguageSpecific.getAppUri();
            uri = Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + skuDataList.getItem(0).getSku() + "&package=" + getPackageName());
        }
        Intent openPlayStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(openPlayStoreIntent);
    }

    @Override
    public void showRefreshedUiOnPurchasesUpdated(boolean directlyQueriedProduct)
    {
        // Purchase updates may arrive off the main thread, and views may only be changed on it,
        // hence runOnUiThread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                setWaitScreen(false);
                // Content is updated, update UI
                updateUi();
            }
        });
    }

    /**
     * Only the main screen's visibility changes: true hides it, false shows it.
     */
    private void setWaitScreen(boolean set)
    {
        mScreenMain.setVisibility(set ? View.GONE : View.VISIBLE );
    }

    /**
     * Rebuilds the whole screen from the current state. Calling setContentView again discards
     * every earlier visibility and clickable change, so each view state is set again below.
     */
    private void updateUi()
    {
        Log.d(TAG, "Updating the UI. Thread: " + Thread.currentThread().getName());

        // A purchase may have moved the app between Basic and Pro, so the stored theme is
        // corrected before it is applied.
        ProUtils.setProperBasicOrProApplicationThemeInSettings(getApplicationContext());
        setTheme(ProUtils.getApplicationTheme(getApplicationContext()));
        setContentView(R.layout.activity_subscription);
        findViewById(R.id.error).setVisibility(View.GONE);
        findViewById(R.id.subscription).setVisibility(View.VISIBLE);

        if (skuDataList != null &&
                skuDataList.getSkuDataList() != null &&
                skuDataList.getSkuDataList().size() > 0 ) {
            Log.d(TAG, "skuDataList NOT null or empty");
            // Every item writes to the same two views, so with several products only the last
            // one's title and price remain.
            for (SkuData skuData : skuDataList.getSkuDataList()) {
                Log.d(TAG, "skuData = " + skuData.getProductDetails());
                TextView skuTitleTv = (TextView) findViewById(R.id.sku_title);
                skuTitleTv.setText(skuData.getTitle());
                TextView skuPriceTv = (TextView) findViewById(R.id.sku_price);
                skuPriceTv.setText(skuData.getPrice());
            }
        } else {
            Log.d(TAG, "skuDataList null or empty");
            TextView skuTitleTv = (TextView) findViewById(R.id.sku_title);
            skuTitleTv.setText(getApplicationContext().getResources().getString(R.string.sku_no_data));
            TextView skuPriceTv = (TextView) findViewById(R.id.sku_price);
            skuPriceTv.setText("");
        }

        findViewById(R.id.purchase_header).setVisibility(View.GONE);
        findViewById(R.id.purchase_message).setVisibility(View.GONE);
        findViewById(R.id.purchase_message_notice).setVisibility(View.GONE);
        boolean purchaseEnabled = true;

        // When subscribed, the screen summarises the purchase and offers management instead of
        // buying.
        if (isKalendarYearlySubscribed()) {
            Log.d(TAG, "isKalendarYearlySubscribed");
            String purchaseTime = "";
            String purchaseState = "";
            String productTitle = null;
            String autoRenewableMessage = "";
            String isAutoRenewable = "";
            // Each purchase overwrites the collected texts, so the last purchase in the list
            // decides what is shown.
            for (Purchase purchase : mBillingManager.getPurchases()) {
                Purchase agPurchase = purchase;
                Date purchaseDate = new Date(agPurchase.getPurchaseTime());
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_LOCAL);
                purchaseTime = sdf.format(purchaseDate);
                // Any state other than PENDING is shown as ordered.
                purchaseState = agPurchase.getPurchaseState() == Purchase.PurchaseState.PENDING ? getApplicationContext().getString(R.string.purchase_state_pending) : getApplicationContext().getString(R.string.purchase_state_ordered);

                // The manage button's label is passed into the auto-renew messages so they can
                // name the button the user should tap.
                String buttonManageSubscription = getApplicationContext().getString(R.string.button_manage_subscription);

                if (agPurchase.isAutoRenewing() == true) {
                    isAutoRenewable = getApplicationContext().getString(R.string.subscription_autorenew_yes);
                    autoRenewableMessage = getApplicationContext().getString(R.string.subscription_autorenew_yes_message, buttonManageSubscription);
                } else {
                    isAutoRenewable = getApplicationContext().getString(R.string.subscription_autorenew_no);
                    autoRenewableMessage = getApplicationContext().getString(R.string.subscription_autorenew_no_message, buttonManageSubscription);
                }

                // Only the first product of the purchase is looked up. A product missing from
                // skuDataList leaves the title null, and the shorter message without a product
                // name is used.
                ProductDetails skuDetails = findSkuDetails(agPurchase.getProducts().get(0));
                if (skuDetails != null) {
                    productTitle = skuDetails.getTitle();
                }
            }

            findViewById(R.id.purchase_header).setVisibility(View.VISIBLE);
            TextView purchaseMessageTv = (TextView) findViewById(R.id.purchase_message);
            String purchaseMessageText = getApplicationContext().getString(R.string.purchase_state_without_product_name_message, purchaseState, purchaseTime, isAutoRenewable);
            if (productTitle != null && !productTitle.isEmpty()) {
                // The product-name sentence is put in front, so the text reads name first, then
                // state, time and auto-renew status.
                purchaseMessageText = getApplicationContext().getString(R.string.purchase_state_product_name_message, productTitle) + purchaseMessageText ;
            }
            purchaseMessageTv.setText(purchaseMessageText);
            purchaseMessageTv.setVisibility(View.VISIBLE);

            TextView purchaseNoticeTv = (TextView) findViewById(R.id.purchase_message_notice);
            purchaseNoticeTv.setVisibility(View.VISIBLE);
            SpannableStringBuilder sb = new SpannableStringBuilder();
            StyleSpan bss = new StyleSpan(Typeface.BOLD);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold style from spreading to the auto-renew text
            // appended right after it.
            sb.append(getApplicationContext().getString(R.string.purchase_successful_message_notice), bss, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    .append(autoRenewableMessage);

            purchaseNoticeTv.setText(sb);

            // Widgets are asked for a full update because their styles depend on isVersionPro,
            // which is now true.
            WidgetUpdater.updateWidgets(getApplicationContext(), WidgetConstants.WIDGET_UPDATE_TYPE_FULL_UPDATE, null, 5000L);

            // Leads the block below to hide the purchase button and additional info and to show
            // manage-subscription instead.
            purchaseEnabled = false;
        } else {
            Log.d(TAG, "NOT isKalendarYearlySubscribed");

            // A list that is loaded but empty means there is nothing to buy. The no-data texts
            // repeat those set above, and this branch adds the purchase-not-successful message; a
            // null list leaves only the texts above.
            if ( skuDataList != null &&
                    skuDataList.getSkuDataList() != null &&
                    skuDataList.getSkuDataList().size() == 0 ) {

                TextView skuTitleTv = (TextView) findViewById(R.id.sku_title);
                skuTitleTv.setText(getApplicationContext().getResources().getString(R.string.sku_no_data));
                TextView skuPriceTv = (TextView) findViewById(R.id.sku_price);
                skuPriceTv.setText("");

                findViewById(R.id.purchase_header).setVisibility(View.VISIBLE);
                TextView purchaseMessageTv = (TextView) findViewById(R.id.purchase_message);
                String purchaseMessageText = getApplicationContext().getResources().getString(R.string.purchase_not_successful);
                purchaseMessageTv.setText(purchaseMessageText);
                purchaseMessageTv.setVisibility(View.VISIBLE);
                TextView purchaseNoticeTv = (TextView) findViewById(R.id.purchase_message_notice);
                purchaseNoticeTv.setVisibility(View.GONE);
            }
        }

        Log.d(TAG, "purchaseEnabled = " + purchaseEnabled);

        // When not subscribed the purchase button is always visible, but it is clickable only with
        // products loaded, matching what onButtonPurchaseClicked relies on.
        if (purchaseEnabled) {
            findViewById(R.id.button_purchase).setVisibility(View.VISIBLE);
            findViewById(R.id.subscription_additional_info).setVisibility(View.VISIBLE);
            if ( skuDataList != null &&
                    skuDataList.getSkuDataList() != null &&
                    skuDataList.getSkuDataList().size() > 0 ) {

                findViewById(R.id.button_purchase).setClickable(true);
            } else {
                findViewById(R.id.button_purchase).setClickable(false);
            }
            findViewById(R.id.button_manage_subscription).setVisibility(View.GONE);
        } else {
            findViewById(R.id.button_purchase).setVisibility(View.GONE);
            findViewById(R.id.subscription_additional_info).setVisibility(View.GONE);
            findViewById(R.id.button_manage_subscription).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Linear search by product id that returns null when no item matches. skuDataList must be
     * non-null here, because it is read without a check.
     */
    public ProductDetails findSkuDetails(String productName)
    {
        ProductDetails skuDetails = null;
        for ( SkuData skuData : skuDataList.getSkuDataList() ) {
            if ( productName.equals(skuData.getProductDetails().getProductId()) ) {
                skuDetails = skuData.getProductDetails();
                break;
            }
        }

        return skuDetails;
    }

    /**
     * Takes the same UI-thread route as showRefreshedUiOnPurchasesUpdated; the rebuild decides
     * from the current state whether the purchase button is shown and clickable.
     */
    @Override
    protected void disablePurchase()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                setWaitScreen(false);
                updateUi();
            }
        });
    }
}
