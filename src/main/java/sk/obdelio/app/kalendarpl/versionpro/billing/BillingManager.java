/*
 * Connects to Google Play Billing, loads the yearly subscription's details, starts the purchase
 * flow and tracks the resulting subscription purchases. The constructor registers itself as the
 * one shared instance, builds a BillingClient with this object as its purchase listener, and
 * connects; once connected it notifies the BillingUpdatesListener and queries existing purchases.
 * Requests go through executeServiceRequest, which reconnects first when mIsServiceConnected is
 * false. Results from a purchase or a purchase query both pass through onPurchasesUpdated, where
 * handlePurchase checks each signature and collects valid purchases into mPurchases before the
 * listener is told. Each setup result is turned into a message string and passed to Controller.
 */
package sk.obdelio.app.kalendarpl.versionpro.billing;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.versionpro.BaseSubscriptionActivity;
import sk.obdelio.app.kalendarpl.versionpro.Controller;
import sk.obdelio.app.kalendarpl.versionpro.utils.AESUtils;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /** Android context (typically in Activity). */
    private Context context;

    /** A reference to BillingClient **/
    private volatile BillingClient mBillingClient;

    /**
     * True if billing service is connected now.
     */
    private boolean mIsServiceConnected = false;

    /**
     * Receives setup completion and every refreshed purchase list; it is fixed at construction, so
     * a later getInstance call with a different listener does not replace it.
     */
    private final BillingUpdatesListener mBillingUpdatesListener;

    /**
     * Shared list of purchased or pending purchases whose signatures passed. queryPurchases clears
     * it before refilling it, and getPurchases hands out this same list rather than a copy.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();

    /** Result code of the last billing setup */
    private int mBillingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;

    /**
     * Assigned inside the constructor and cleared by destroy, so the getInstance overloads return
     * the existing manager until destroy succeeds.
     */
    private static BillingManager instance;

    /**
     * Reset to false when a purchase flow starts and set by any onPurchasesUpdated call; the
     * 60-second timeout reads it to decide whether to show the error alert.
     */
    private boolean onPurchasesUpdatedCallbackReceived = false;

    /**
     * The first call creates the manager with this activity as its context; later calls ignore
     * both arguments and return the existing one.
     */
    public static synchronized BillingManager getInstance(Activity activity,
                                                          final BillingUpdatesListener billingUpdatesListener) {
        if (instance == null) {
            return new BillingManager(activity, billingUpdatesListener);
        } else {
            return instance;
        }
    }

    public static synchronized BillingManager getInstance(Context context,
                                                          final BillingUpdatesListener billingUpdatesListener) {
        if (instance == null) {
            return new BillingManager(context, billingUpdatesListener);
        } else {
            return instance;
        }
    }

    /**
     * Returns null until one of the other overloads has created a manager, and again after destroy
     * has cleared it.
     */
    public static synchronized BillingManager getInstance() {
        return instance;
    }

    /**
     * Private; callers go through getInstance, which calls this only when no instance exists.
     */
    private BillingManager(Context context, final BillingUpdatesListener updatesListener) {

        Log.d(TAG, "--> Creating Billing client.");
        this.context = context;

        // The instance is published before the client is built, so getInstance() already returns
        // this object while setup is still pending.
        instance = this;

        mBillingUpdatesListener = updatesListener;
        // Passing this as the listener routes every purchase result from launchBillingFlow into
        // onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        Log.d(TAG, "BillingManager mBillingClient created");

        Log.d(TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Notifying the listener that billing client is ready
                mBillingUpdatesListener.onBillingClientSetupFinished();

                // This runnable runs only when setup returns OK; on any other code the listener is
                // not notified and no purchases are queried.
                Log.d(TAG, "Setup successful. Querying inventory.");
                queryPurchases();
            }
        });
        Log.d(TAG, "<-- Return");
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     * @param responseCode result of the billing operation
     * @param list the updated purchase list
     */
    @Override
    public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> list) {

        Log.d(TAG, "onPurchasesUpdated() start");

        // Set before the response code is checked, so even a cancelled or failed flow stops the
        // timeout from showing its alert.
        onPurchasesUpdatedCallbackReceived = true;

        // On OK each purchase is checked and added to mPurchases; USER_CANCELED and other codes
        // leave the list untouched and notify no one.
        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (list != null) {
                for (Purchase purchase : list) {
                    handlePurchase(purchase);
                }
                // The listener always receives the whole accumulated mPurchases list, not just the
                // purchases that arrived in this callback.
                mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
            } else {
                Log.i(TAG, "onPurchasesUpdated() - purchases is null");
            }
        } else if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");

        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode.getResponseCode());

        }
    }

    /**
     * Start a purchase flow
     * @param productDetails productDetails information
     * @param activity activity parent of billing flow
     */
    public void initiatePurchaseFlow(final BaseSubscriptionActivity activity, final ProductDetails productDetails) {
        Log.d(TAG, "initiatePurchaseFlow().");

        // Clears the flag from any earlier flow so that the timeout posted below reacts only to
        // this one.
        onPurchasesUpdatedCallbackReceived = false;

        final Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow. ");

                // Only the first subscription offer of the product is used, and its token selects
                // that offer in the flow.
                String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                ImmutableList productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                        .setProductDetails(productDetails)
                                        // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                        // for a list of offers that are available to the user
                                        .setOfferToken(offerToken)
                                        .build()
                        );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // launchBillingFlow returns at once; the user's actual choice arrives later
                // through onPurchasesUpdated.
                if(mBillingClient != null) {
                    Log.d(TAG, "initiatePurchaseFlow() launchBillingFlow starting");

                    BillingResult responseCode = mBillingClient.launchBillingFlow(activity, billingFlowParams);

                    // show an alert if the billing flow could not be launched
                    if (responseCode.getResponseCode() != 0) {
                        // Any code other than OK (0) means the flow screen never opened, so the
                        // user is shown the purchase alert instead.
                        Log.w(TAG, "Problem to launch billing flow. Error code: " + responseCode.getResponseCode()
                                + " Error message: " + responseCode.getDebugMessage());
                        activity.showPurchaseAlert();
                    }
                    Log.d(TAG, "initiatePurchaseFlow() launchBillingFlow finished. Response code: " + responseCode.getResponseCode());
                }
            }
        };

        // run a progress dialog
        activity.showProgressDialog(R.string.progress_dialog_wait_please);

        //wait one minute to switch to error alert
        Handler handler = new Handler(Looper.getMainLooper());
        // After 60000 ms (one minute) on the main thread, the progress dialog is swapped for an
        // error alert unless onPurchasesUpdated has been called by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callbackOnPurchasesUpdatedNotReceived(activity);
            }
        }, 60000);

        // The progress dialog and timeout are set up before this call, so they are in place even
        // when the request first has to wait for a reconnection.
        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * Dismiss progress dialog and show error dialog if the purchases updated callback
     * has not been received
     * @param activity activity showing the progress dialog
     */
    private void callbackOnPurchasesUpdatedNotReceived(BaseSubscriptionActivity activity) {
        //check if callBackOnPurchasesUpdated was not a reason for dismissing
        if(!onPurchasesUpdatedCallbackReceived) {
            // Runs only when no purchase callback has arrived; if one did, the dialog is left as
            // it is.
            activity.dismissProgressDialogAndShowAlert();
        }
    }

    /**
     * Destroy subscription service.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        // The connection is ended only while the client is ready, and only in that case is the
        // shared instance cleared.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            Log.d(TAG, "destroy() mBillingClient");
            // Clearing the instance makes the next getInstance(context, listener) call build a
            // fresh manager with a new client.
            instance = null;
        }
    }

    /**
     * Query ProductDetails from the Billing library and call the listener
     * @param listener listener to be called when callback is received
     */
    public void queryProductDetailsAsync(final ProductDetailsResponseListener listener) {
        Log.d(TAG, "--> queryProductDetailsAsync()");

        final Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Query Product Details Async in new thread.");

                // Query product details (prices) for the SKU
                ImmutableList productList = ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("kalendar_yearly")
                                .setProductType(BillingClient.SkuType.SUBS)
                                .build());

                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

                // The reply is passed unchanged to the caller's listener, which must handle a
                // non-OK result or an empty list itself.
                mBillingClient.queryProductDetailsAsync(params,  new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        Log.d(TAG, "onProductDetailsResponse() Got response, call listener to handle it");
                        // Process the result.
                        listener.onProductDetailsResponse(billingResult, productDetailsList);
                    }
                });
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * Get billing client response code
     * @return billing client response code
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Get purchases list
     * @return purchases list
     */
    public List<Purchase> getPurchases() {
        // Returns the live list, which queryPurchases may clear and refill later.
        return mPurchases;
    }

    /**
     * Handle purchases received
     * @param purchase purchase information
     */
    private void handlePurchase(Purchase purchase) {
        // A purchase whose signature check fails is neither stored nor acknowledged.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase
                    + "; but signature is bad. Skipping...");
            return;
        }

        Log.d(TAG, "Got a verified purchase: " + purchase);

        //add if purchased
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Purchased items are stored whether or not they still need acknowledging.
            mPurchases.add(purchase);
            // Only purchases not yet acknowledged are sent; the reply just goes to a listener that
            // logs it.
            if(!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }

        // add if purchase pending
        else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // Pending purchases are stored but not acknowledged; purchases in any other state are
            // dropped.
            mPurchases.add(purchase);
            Log.d(TAG, "Purchase is still pending ");
        }
    }

    /**
     * Check if subscriptions are possible
     * @return true if subscription is supported
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        // Only FEATURE_NOT_SUPPORTED yields false; any other error code is logged, but the method
        // still returns true.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            Log.w(TAG, billingResult.getDebugMessage());
            return false;
        }
        // 0 is BillingResponseCode.OK.
        if(billingResult.getResponseCode() != 0) {
            Log.e(TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode() + " msg: " + billingResult.getDebugMessage());
            return true;
        }
        return true;
    }

    /**
     * Query all subscription purchases
     */
    public void queryPurchases() {
        // When this returns false, no query is made and mPurchases keeps its previous contents.
        if(areSubscriptionsSupported()) {
            Log.d(TAG, "Going to query purchases.");
            // Query all subscription purchases

            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.SkuType.SUBS)
                    .build();

            // The callback may arrive after the method has returned, so mPurchases changes
            // asynchronously.
            mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    Log.d(TAG, "Query purchases response received. Response code: " + billingResult.getResponseCode());
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "Got an error response trying to query subscription purchases. Error code: "
                                + billingResult.getResponseCode() + "message: " + billingResult.getDebugMessage());
                    } else {
                        // Clearing first makes the list reflect only the current query; on an
                        // error response it is left as it was.
                        mPurchases.clear();
                        // Routes the query result through the same checking and listener path as
                        // live purchase updates, which also sets
                        // onPurchasesUpdatedCallbackReceived.
                        onPurchasesUpdated(billingResult, list);
                    }
                }
            });
        }
    }

    /**
     * Start service connection to Google Play Billing Services
     * @param executeOnSuccess Task to be executed after service is connected
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // With no client nothing happens, and executeOnSuccess never runs.
        if(mBillingClient != null) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                    // executeOnSuccess runs only on OK, so a request queued by
                    // executeServiceRequest is silently skipped when setup fails.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "Should be OK (0). Response code: " + billingResult.getResponseCode());

                        mIsServiceConnected = true;
                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }
                    }
                    // Controller receives an error message only if it already exists; the OK case
                    // passes it an empty message.
                    if(Controller.getInstance() != null) {
                        Log.d(TAG, "onBillingSetupFinished()" + billingResult.getDebugMessage());
                        onServiceConnection(billingResult);
                    }
                    // Stored last, so code run by executeOnSuccess still sees the previous setup
                    // result through getBillingClientResponseCode.
                    mBillingClientResponseCode = billingResult.getResponseCode();

                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Marks the service as down so the next executeServiceRequest starts a new
                    // connection before running its request.
                    mIsServiceConnected = false;
                }
            });
        }
    }

    /**
     * Set mIsServiceConnected var to false to be able to start connection again
     */
    public void setmIsServiceConnectedToFalse() {
        Log.d(TAG, "--> setmIsServiceConnectedToFalse()...");
        mIsServiceConnected = false;
    }

    private void executeServiceRequest(Runnable runnable) {
        // The flag is true only after a setup returned OK and before a disconnect or an error in
        // onServiceConnection reset it.
        if (mIsServiceConnected) {
            // Runs on the calling thread; in the other branch the request runs later, inside the
            // setup callback.
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     * <p>Note: It's strongly recommended to perform such check on your backend since hackers can
     * replace this method with "constant true" if they decompile/rebuild your app.
     * </p>
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            // The key string is turned into a key by AESUtils.getPublicKey, and
            // Security.verifyPurchase then checks the purchase JSON against its signature.
            String base64Key = getHexEncodedPublicKey();

            // An IOException while doing so counts as an invalid signature.
            return Security.verifyPurchase(AESUtils.getPublicKey(base64Key), signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Get hex encoded public key
     * @return public key
     */
    private String getHexEncodedPublicKey() {
        return "e153d0f3e1dcd7d8fb57995726dcd0d0d0d4d1d253d0ded1e153d0dbd353d0d0d15e809345a51cb640319d9ee213eff75e6f55f561467f8be168d0840296fb8992b2fee10b996ebd6b8b2f7ae91df3b51b88857292ffaa9d427bf97b038ff6a3be446ed8470a59cc1c8f6a0685afbeb47abb52c653753321775880756c155a1c7810c46513118c5d515567ff6d6ad93d300211be351f1d45c36bd842bbaa47be73096e4ff00e9e01cb52f3ac479813f992360669c09102f251e5a5ea39da9a45599bb00c29337dac5c618991ef23b07197d748f713af7743d04841586608e11f09293f88f27c3601f41951394828b6a597b2e98a69fff5936fdaefb807791a38b92b66ee78c92fe4d8541778b519dbfc4aca9170d9610829c379c51ec3b21ec266d3d2d0d1d0";
    }

    /**
     * Acknowledge purchase listener
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            Log.d(TAG, "Purchase acknowledged, ");
        }
    };

    /**
     * Feedback on Billing service situation.
     * @param billingResult result carrying the error code
     * */
    public void onServiceConnection(BillingResult billingResult) {

        Log.d(TAG, "onServiceConnection " + billingResult.getDebugMessage());

        // Reads string resources from the context given at construction, which may be an Activity.
        Resources res = context.getResources();

        String errMsg = "";
        // OK yields an empty message and each known code maps to its own string resource. For
        // example, NETWORK_ERROR gives the network error text and also resets mIsServiceConnected.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK: {
                errMsg = "";
                break;
            }
            case BillingClient.BillingResponseCode.USER_CANCELED: {
                errMsg = res.getString(R.string.billing_error_user_canceled);
                break;
            }
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: {
                errMsg = res.getString(R.string.billing_error_service_unavailable);
                // SERVICE_UNAVAILABLE, BILLING_UNAVAILABLE, ERROR, NETWORK_ERROR and
                // SERVICE_DISCONNECTED clear the connected flag, so the next request reconnects
                // first.
                setmIsServiceConnectedToFalse();
                break;
            }
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: {
                errMsg = res.getString(R.string.billing_error_billing_unavailable);
                setmIsServiceConnectedToFalse();
                break;
            }
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: {
                errMsg = res.getString(R.string.billing_error_item_unavailable);
                break;
            }
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: {
                errMsg = res.getString(R.string.billing_error_developer_error);
                break;
            }
            case BillingClient.BillingResponseCode.ERROR: {
                errMsg = res.getString(R.string.billing_error_error);
                setmIsServiceConnectedToFalse();
                break;
            }
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                errMsg = res.getString(R.string.billing_error_item_already_owned);
                break;
            }
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: {
                errMsg = res.getString(R.string.billing_error_item_not_owned);
                break;
            }
            case BillingClient.BillingResponseCode.NETWORK_ERROR: {
                errMsg = res.getString(R.string.billing_error_network_error);
                setmIsServiceConnectedToFalse();
                break;
            }
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: {
                errMsg = res.getString(R.string.billing_error_service_disconnected);
                setmIsServiceConnectedToFalse();
                break;
            }
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: {
                errMsg = res.getString(R.string.billing_error_feature_not_supported);
                break;
            }
            // An unlisted code produces the generic label followed by the code, a newline and the
            // library's debug message.
            default:
                errMsg = res.getString(R.string.billing_error_code) + billingResult.getResponseCode()
                        + "\n" + billingResult.getDebugMessage();
        }

        // Without a Controller the message is built but discarded.
        if(Controller.getInstance() != null) {
            Log.d(TAG, "onBillingSetupFinished()" + billingResult.getDebugMessage());
            Controller.getInstance().setErrorMessage(errMsg);
        }

    }


    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    public interface BillingUpdatesListener {

        /**
         * Called from the setup callback after a successful connection, before purchases are
         * queried.
         */
        void onBillingClientSetupFinished();

        /**
         * Receives the shared mPurchases list, so it may change after the call returns.
         */
        void onPurchasesUpdated(List<Purchase> purchases);

    }

}
