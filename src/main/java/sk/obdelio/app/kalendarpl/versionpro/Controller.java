/*
 * A process-wide singleton that holds the yearly subscription flag and the list of live activities
 * sharing it. The first getInstance(Activity) call builds it and seeds the flag from persisted
 * subscription data; later calls only add the activity if it is absent. BillingManager callbacks
 * arrive through the inner UpdateListener. It forwards setup completion to each registered
 * BaseSubscriptionActivity and, on purchase updates, recomputes the flag, persists it and
 * refreshes those activities. When unregisterActivity empties the list, the singleton is dropped,
 * so the next getInstance(Activity) rebuilds it from storage.
 */
package sk.obdelio.app.kalendarpl.versionpro;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import sk.obdelio.app.kalendarpl.versionpro.billing.BillingManager;

/**
 * Controller class, stores and handles purchases data
 */
public class Controller {
  private final static String TAG = "Controller";
  private static Controller instance;
  /**
   * This static list is replaced whenever a new Controller is constructed, so it always belongs to
   * the current instance.
   */
  private static List<Activity> activities;
  private final UpdateListener updateListener;

  // Add data for new products in here
  private boolean kalendarYearlySubscribed;
  private String errorMessage = null;

  private Controller(Activity activity) {
    Log.d(TAG, "construct with " + activity.getLocalClassName());
    instance = this;
    updateListener = new UpdateListener();
    activities = new ArrayList<Activity>();
    activities.add(activity);
    kalendarYearlySubscribed = false;

    // The stored text has the form state|autoRenewing|time, as written by onPurchasesUpdated; an
    // empty string means no subscription was saved.
    String purchaseData = ProUtils.loadSubscriptionData(activities.get(0));
    if( !purchaseData.isEmpty() ){
      // Example: the stored text "1|true|1700000000000" splits into "1", "true" and
      // "1700000000000", and arr[0] "1" matches Purchase.PurchaseState.PURCHASED, so the flag
      // starts as true.
      String arr[] = purchaseData.split("\\|");

      if( "1".equals(arr[0]) ){
        kalendarYearlySubscribed = true;
      }
    }
  }

  /**
   * Controller instance, must be initialized already
   *
   * @return Controller instance
   */
  public static Controller getInstance() {
    // Returns null before any getInstance(Activity) call and after the last activity has
    // unregistered.
    return instance;
  }

  /**
   * Controller instance, creates new if it doesn't exist
   *
   * @return Controller instance
   */
  public static Controller getInstance(Activity a) {
    Log.d(TAG, "getInstance with " + a.getLocalClassName());
    if (instance == null) {
      instance = new Controller(a);
    }
    // The same activity is added only once, however many times it asks for the instance.
    if( !activities.contains(a) ){
      Log.d(TAG, "getInstance add activity " + a.getLocalClassName());
      activities.add(a);
    }
    return instance;
  }

  public UpdateListener getUpdateListener() {
    return updateListener;
  }

  public boolean isKalendarYearlySubscribed() {
    Log.d(TAG,"isKalendarYearlySubscribed kalendar_yearly: " + kalendarYearlySubscribed + ", thread: " + Thread.currentThread().getName());
    return kalendarYearlySubscribed;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public void unregisterActivity(Activity a) {
    Log.d(TAG, "unregisterActivity " + a.getLocalClassName());
    Log.d(TAG, "unregisterActivity list size " + activities.size());
    activities.remove(a);
    Log.d(TAG, "unregisterActivity list size " + activities.size());
    // Dropping the instance lets a later getInstance(Activity) reload the flag from storage with a
    // fresh activity list.
    if( activities.size() == 0 ){
      Log.d(TAG, "unregisterActivity - no activity -> destroying");
      instance = null;
    }
  }

  /**
   * A non-static inner class, so its callbacks write the enclosing controller's flag and read its
   * activity list.
   */
  class UpdateListener implements BillingManager.BillingUpdatesListener {

    private UpdateListener() {
    }

    @Override
    public void onBillingClientSetupFinished() {
      Log.d(TAG, "--> onBilingClientSetupFinished() ");
      // Only BaseSubscriptionActivity instances are notified; other registered activities, such as
      // GetProActivity, are skipped.
      for (Activity a : activities) {
        if( a instanceof BaseSubscriptionActivity ){
          Log.d(TAG, "onBilingClientSetupFinished " + a.getLocalClassName());
          ((BaseSubscriptionActivity)a).onBillingManagerSetupFinished();
        }
      }
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchaseList) {
      Log.d(TAG, "--> onPurchasesUpdated()");
      String purchaseData = "";
      // The flag is reset first so it reflects only the given list; an empty list leaves the user
      // unsubscribed and saves "".
      kalendarYearlySubscribed = false;
      for (Purchase purchase : purchaseList) {
        List<String> products = purchase.getProducts();

        // Pending or other non-purchased states are ignored, so a pending yearly purchase alone
        // keeps the flag false.
        if( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ){
          if (products.contains("kalendar_yearly")) {
            Log.d(TAG, "onPurchasesUpdated() kalendar_yearly purchased");
            kalendarYearlySubscribed = true;
            // Example: a purchased, auto-renewing purchase gives "1|true|1700000000000". If
            // several purchases match, the last one's data is saved.
            purchaseData = String.valueOf(purchase.getPurchaseState()) + "|";
            purchaseData += String.valueOf(purchase.isAutoRenewing()) + "|";
            purchaseData += String.valueOf(purchase.getPurchaseTime());
          } else {
            Log.w(TAG, "onPurchasesUpdated() - unknown product found. " + purchase);
          }
        }
      }

      // Saving needs a Context from a registered activity; with none, the flag still changes but
      // nothing is persisted.
      if (activities.size() > 0) {
        ProUtils.saveSubscriptionData(purchaseData, (Context) activities.get(0));
        Log.d(TAG, "onPurchasesUpdated kalendar_yearly: " + kalendarYearlySubscribed + ", thread: " + Thread.currentThread().getName());
        for (Activity a : activities) {
          if( a instanceof BaseSubscriptionActivity ){
            Log.d(TAG, "onPurchasesUpdated() showRefreshedUiOnPurchasesUpdated for " + a.getLocalClassName());
            BaseSubscriptionActivity base = (BaseSubscriptionActivity)a;
            // Each activity's spinner is closed before its UI is refreshed with false, meaning the
            // update came from purchases.
            base.dismissProgressDialog();
            base.showRefreshedUiOnPurchasesUpdated(false);
          }
        }
      }
      Log.d(TAG, "<-- onPurchasesUpdated()");
    }
  }
}
