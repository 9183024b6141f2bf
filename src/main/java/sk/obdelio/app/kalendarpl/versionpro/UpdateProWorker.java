/*
 * Runs as a WorkManager job that asks a shared BillingManager to re-check subscription purchases,
 * stamps today's date into default shared preferences and returns success at once, without waiting
 * for billing results. Results arrive later through UpdateListener callbacks. When setup finishes,
 * subscription product details are added to the SkuListHolder singleton. When purchases arrive,
 * the listener recomputes the yearly flag, stores a pipe-separated summary through ProUtils, and
 * fully refreshes widgets if the daily widget style changed. isUpdatedToday compares the stored
 * date with today so callers can skip a second run on the same day.
 */
package sk.obdelio.app.kalendarpl.versionpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import sk.obdelio.app.kalendarpl.versionpro.billing.BillingConstants;
import sk.obdelio.app.kalendarpl.versionpro.billing.BillingManager;
import sk.obdelio.app.kalendarpl.versionpro.billing.BillingProvider;
import sk.obdelio.app.kalendarpl.versionpro.billing.SkuData;
import sk.obdelio.app.kalendarpl.versionpro.billing.SkuListHolder;
import sk.obdelio.app.kalendarpl.widget.WidgetConstants;
import sk.obdelio.app.kalendarpl.widget.WidgetUpdater;

public class UpdateProWorker extends Worker implements BillingProvider {

    private final static String TAG = "UpdateProWorker";

    private static final String DATE_FORMAT = "yyyy/MM/dd";
    private static final String SUBSCRIPTION_UPDATE_DATE = "SubscriptionUpdateDate";



    private static final String SUBSCRIPTION_UPDATE_INITIALIZED = "Subscription update initialized";

    /**
     * Marked volatile because the billing callbacks may run on another thread and read this
     * reference there.
     */
    private volatile BillingManager mBillingManager;
    private final UpdateListener updateListener;
    /**
     * Written only by UpdateListener.onPurchasesUpdated and read through
     * isKalendarYearlySubscribed; it stays false until a purchase callback arrives.
     */
    private boolean kalendarYearlySubscribed;

    private int widgetStyle;
    private Context context;

    private SkuListHolder skuDataList;


    public UpdateProWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context=context;

        updateListener = new UpdateListener();

        Log.d(TAG, "BillingManager getInstance ");
        mBillingManager = BillingManager.getInstance(context, updateListener);
        skuDataList=SkuListHolder.getInstance();


    }

    @Override
    public Result doWork() {



             // The style is read before the purchase query so that onPurchasesUpdated can compare
             // it with the style after the new subscription data is saved.
             widgetStyle= ProUtils.getDailyWidgetStyle(context);


             if(mBillingManager!=null) {

                 // A query is made only when the client reports OK. In any other state this run
                 // queries nothing, but the date is still saved below, so isUpdatedToday still
                 // returns true.
                 if (mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK) {
                     Log.d(TAG, "mBillingManager queryPurchases() onResume; Thread: " + Thread.currentThread().getName());

                     mBillingManager.queryPurchases();
                 }

             }
             // The output is keyed by TAG and only reports that the update was started, not
             // whether any purchase was found.
             Data output=new Data.Builder().putString(TAG,SUBSCRIPTION_UPDATE_INITIALIZED).build();

        saveDateToSharedPrefs();

        return Result.success(output);
    }



    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    @Override
    public boolean isKalendarYearlySubscribed() {
        return kalendarYearlySubscribed;
    }

    private void onBillingManagerSetupFinished() {
        Log.d(TAG, "--> onBillingManagerSetupFinished()");
        if (mBillingManager != null) {
            // The listener only handles the details of subscription products. A non-OK result is
            // passed back to the manager's onServiceConnection. A null or empty list adds nothing.
            mBillingManager.queryProductDetailsAsync(new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> list) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.w(TAG, "Unsuccessful query for type: subs. Error code: " + billingResult.getResponseCode() + " msg: " + billingResult.getDebugMessage());
                        if (mBillingManager != null) {
                            mBillingManager.onServiceConnection(billingResult);
                        }

                    } else if (list != null && list.size() > 0) {
                        for (final ProductDetails productDetails : list) {
                            Log.i(TAG, "Adding sku: " + productDetails);
                            skuDataList.addSkuData(new SkuData(productDetails, BillingClient.ProductType.SUBS));
                        }
                    }
                }
            });
        }
        Log.d(TAG, "<-- onBillingManagerSetupFinished()");
    }

    private class UpdateListener implements BillingManager.BillingUpdatesListener{
        @Override
        public void onBillingClientSetupFinished() {
            Log.d(TAG, "--> onBilingClientSetupFinished() ");
            onBillingManagerSetupFinished();
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            Log.d(TAG, "--> onPurchasesUpdated() ");

            // The flag and summary are reset before the loop, so an empty purchase list saves an
            // empty string and leaves the flag false.
            kalendarYearlySubscribed = false;
            String subscriptionData="";

            for (Purchase purchase : purchases) {
                // Only the first SKU of each purchase is checked. If several purchases match, the
                // last PURCHASED one sets the summary.
                switch (purchase.getSkus().get(0)) {
                    case BillingConstants.PRODUCT_KALENDAR_YEARLY:
                        if(purchase.getPurchaseState()== Purchase.PurchaseState.PURCHASED){
                            Log.d(TAG, "onPurchasesUpdated kalendar_yearly true");
                            kalendarYearlySubscribed = true;

                            // Format: purchaseState|autoRenewing|purchaseTime
                            subscriptionData = String.valueOf(purchase.getPurchaseState()) + "|";
                            // For an auto-renewing purchase made at 1700000000000 ms, the summary
                            // becomes the state value followed by "|true|1700000000000".
                            subscriptionData += String.valueOf(purchase.isAutoRenewing()) + "|";
                            subscriptionData += String.valueOf(purchase.getPurchaseTime());

                        }

                        break;
                    default:
                        Log.w(TAG, "onPurchasesUpdated - unknown sku found: " + purchase.getSkus().get(0));
                }
            }

            ProUtils.saveSubscriptionData(subscriptionData,context);

            Log.d(TAG, "onPurchasesUpdated kalendar_yearly: " + kalendarYearlySubscribed);

            // The widgets are rebuilt only if the style read now differs from the one captured in
            // doWork. An unchanged style skips the full update.
            if(widgetStyle!=ProUtils.getDailyWidgetStyle(context)){
                Log.d(TAG,"onPurchasesUpdated: update widget");
                Log.d("WidgetUpdater", "UpdateProWorker L.134");
                WidgetUpdater.updateWidgets(context, WidgetConstants.WIDGET_UPDATE_TYPE_FULL_UPDATE, null, 0L);
            }


        }
    }

    private void saveDateToSharedPrefs(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // The format uses the default time zone, so "today" follows the device clock, as in
        // isUpdatedToday.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String todayDate=sdf.format(new Date());

        editor.putString(SUBSCRIPTION_UPDATE_DATE,todayDate);
        editor.apply();

    }

    public static boolean isUpdatedToday(Context ctx){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // An empty default never equals a formatted date, so a date that was never saved counts as
        // not updated.
        String lastUpdate = prefs.getString(SUBSCRIPTION_UPDATE_DATE,"");

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String todayDate=sdf.format(new Date());

        if(lastUpdate.equals(todayDate)){
                    return  true;

        }else{
            return false;
        }
    }

}
