/*
 * Base class for activities that show subscription state. On creation it stores the device's
 * Android ID in a static field and registers the activity with the shared Controller. It then
 * obtains the BillingManager with the controller's update listener, so billing callbacks reach
 * this activity through Controller. When the controller reports that billing setup has finished,
 * onBillingManagerSetupFinished queries the subscription product details, stores each one in the
 * shared SkuListHolder and asks the subclass to refresh. If no product comes back, it calls
 * disablePurchase instead. The progress dialog reference is static, so one reference is shared by
 * every instance.
 */
package sk.obdelio.app.kalendarpl.versionpro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import java.util.List;

import sk.obdelio.app.kalendarpl.ProgressDialog;
import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.versionpro.billing.BillingManager;
import sk.obdelio.app.kalendarpl.versionpro.billing.BillingProvider;
import sk.obdelio.app.kalendarpl.versionpro.billing.SkuData;
import sk.obdelio.app.kalendarpl.versionpro.billing.SkuListHolder;

public abstract class BaseSubscriptionActivity extends AppCompatActivity implements BillingProvider {
  private static final String TAG = "BaseActivity";
  /**
   * Overwritten with the device's Android ID in every subclass's onCreate, so it holds that one
   * value app-wide once any such activity has been created.
   */
  public static String id;

  protected volatile Controller controller;
  protected volatile BillingManager mBillingManager;
  /**
   * Static and shared by all instances: a second showProgressDialog call replaces the reference,
   * and dismissProgressDialog then closes only the latest dialog.
   */
  private static volatile Dialog progressDialog;
  protected SkuListHolder skuDataList;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    // The controller is obtained first because the billing manager below is given the controller's
    // listener.
    controller = Controller.getInstance(this);
    Log.d(TAG, "BillingManager getInstance ");
    // Passing the controller's listener routes setup and purchase callbacks through Controller,
    // which fans them out to every registered BaseSubscriptionActivity.
    mBillingManager = BillingManager.getInstance(this, controller.getUpdateListener());
    skuDataList = SkuListHolder.getInstance();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Purchases are queried again on every resume, but only while the manager exists and its
    // client's response code is OK; otherwise nothing is requested until the next resume.
    if( mBillingManager != null && mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK){
      Log.d(TAG, "mBillingManager queryPurchases() onResume; Thread: " + Thread.currentThread().getName());
      mBillingManager.queryPurchases();
    }
  }

  @Override
  public BillingManager getBillingManager() {
    return mBillingManager;
  }

  @Override
  public boolean isKalendarYearlySubscribed() {
    // With no controller the activity reports not subscribed.
    if (controller != null) {
      return controller.isKalendarYearlySubscribed();
    }
    return false;
  }

  /**
   * Handler to billing updates
   */
  public void onBillingManagerSetupFinished() {
    Log.d(TAG, "--> onBillingManagerSetupFinished()");
    if (mBillingManager != null) {
      // mBillingManager is volatile and is checked again inside the callback, because it is read
      // at the time the response arrives rather than at the time of the request.
      mBillingManager.queryProductDetailsAsync(new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
          Log.d(TAG, "--> onProductDetailsResponse() ");
          // A non-OK result is passed back to the manager's onServiceConnection, and nothing is
          // added to the product list.
          if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Unsuccessful query for type: " + BillingClient.ProductType.SUBS
                    + ". Error code: " + billingResult.getResponseCode() + " msg: " + billingResult.getDebugMessage());
            // handle errors
            if (mBillingManager != null) {
              mBillingManager.onServiceConnection(billingResult);
            }
          } else if (list != null && list.size() > 0) {
            Log.d(TAG, "onProductDetailsResponse() product details received.");
            for (ProductDetails productDetails : list) {
              Log.i(TAG, "Adding sku: " + productDetails);
              // Each returned product is wrapped as a subscription-type SkuData in the shared
              // holder.
              skuDataList.addSkuData(new SkuData(productDetails, BillingClient.ProductType.SUBS));
            }

            // true marks a refresh caused by a direct product query; Controller passes false after
            // purchase updates.
            BaseSubscriptionActivity.this.showRefreshedUiOnPurchasesUpdated(true);
          } else {
            disablePurchase();
          }
        }
      });
    }
    Log.d(TAG, "<-- onBillingManagerSetupFinished()");
  }

  /**
   * Show the in-progress dialog.
   */
  public void showProgressDialog (int id) {
    progressDialog = ProgressDialog.create(this, id);
    progressDialog.show();
    Log.d(TAG, "showProgressDialog(" + id +")");
  }

  /**
   * Remove the in-progress dialog.
   */
  public void dismissProgressDialog () {
    // The null check makes repeated calls harmless, and clearing the field stops the same dialog
    // from being dismissed twice.
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
      Log.d(TAG, "dismissProgressDialog() not null");
    }
    Log.d(TAG, "dismissProgressDialog() is null");
  }

  // disable the purchase button
  protected abstract void disablePurchase();

  public void dismissProgressDialogAndShowAlert() {
    Log.d(TAG, "dismissProgressDialogAndShowAlert()");
    // The spinner is closed first so it does not remain behind the alert.
    dismissProgressDialog();
    AlertDialog alert = new AlertDialog.Builder(BaseSubscriptionActivity.this)
            .setTitle(R.string.purchase_info_not_available)
            .setMessage(getApplicationContext().getResources().getString(R.string.purchase_info_not_available_message))
            .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
              // An empty listener means OK only closes the alert.
              public void onClick(DialogInterface dialog, int which) {
              }
            })
            .create();
    // Touching outside does not close the alert, so the user must press OK.
    alert.setCanceledOnTouchOutside(false);
    alert.show();
  }

  public void showPurchaseAlert() {
    Log.d(TAG, "showPurchaseAlert()");
    // As with the other alert, the progress dialog is dismissed before the failure message is
    // shown.
    dismissProgressDialog();

    AlertDialog alert = new AlertDialog.Builder(BaseSubscriptionActivity.this)
            .setTitle(R.string.purchase_flow_failed)
            .setMessage(getApplicationContext().getResources().getString(R.string.purchase_flow_failed_message))
            .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              }
            })
            .create();
    alert.setCanceledOnTouchOutside(false);
    alert.show();
  }

  /**
   * Refresh UI with product details information
   */
  public abstract void showRefreshedUiOnPurchasesUpdated(boolean directlyQueriedProduct);
}
