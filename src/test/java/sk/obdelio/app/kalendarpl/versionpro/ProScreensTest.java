/*
 * Robolectric tests of the trial and subscription screens, with no trial server and no billing
 * service. A fresh TrialManager and BillingManager are set up before each test. The trial test
 * clicks the button and waits for the request's thread to end in an error dialog. The subscription
 * test checks the billing error view, then passes a purchase signed with a newly made RSA key
 * straight to BillingManager, and expects it to be dropped and the screen to stay unsubscribed.
 */
package sk.obdelio.app.kalendarpl.versionpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import sk.obdelio.app.kalendarpl.MainActivity;
import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.versionpro.billing.BillingManager;
import sk.obdelio.app.kalendarpl.versionpro.trial.TrialManager;

@RunWith(RobolectricTestRunner.class)
public class ProScreensTest {

    @Before
    public void freshProcess() throws Exception {
        // the singletons live as long as the app's process; each test starts a new one
        TrialManager.getInstance().destroy();
        // BillingManager keeps its singleton in a static field named instance; setting it to null
        // makes getInstance build a new one.
        Field billingManager = BillingManager.class.getDeclaredField("instance");
        billingManager.setAccessible(true);
        billingManager.set(null, null);
        // A fixed value is set before any screen is built, so each test starts from the same id.
        MainActivity.id = "3f2a9c61d0b4e875";
    }

    @Test
    public void askingForATrialWithNoServerShowsTheErrorAndTheAppStaysBasic() {
        ActivityController<GetProActivity> controller = Robolectric.buildActivity(GetProActivity.class).setup();
        GetProActivity activity = controller.get();
        TextView button = activity.findViewById(R.id.buttonGetTrial);

        // the placeholder trial host does not answer
        button.performClick();
        // Waits until the error dialog is showing and the button is enabled again, then returns
        // the dialog's message.
        assertEquals(activity.getString(R.string.put_trial_error_io_exception), waitForAlert(activity, button));

        // without a network the request is not sent
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The earlier dialog is dismissed first, because waitForAlert accepts only a showing
        // dialog and would otherwise return the old message.
        ShadowDialog.getLatestDialog().dismiss();
        button.performClick();
        assertEquals(activity.getString(R.string.put_trial_error_no_network), waitForAlert(activity, button));

        // After both failures the button shows its normal text again, no trial status is stored
        // and the app is not Pro.
        assertEquals(activity.getString(R.string.button_get_trial), button.getText().toString());
        assertNull(ProUtils.readTrialStatusFromSharedPrefs(activity));
        assertFalse(ProUtils.isVersionPro(activity));
        // Takes the activity through the rest of its lifecycle so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void subscriptionScreenReportsBillingUnavailableAndRefusesAPurchaseNotSignedByTheAppKey() throws Exception {
        ActivityController<SubscriptionActivity> controller = Robolectric.buildActivity(SubscriptionActivity.class).setup();
        SubscriptionActivity activity = controller.get();

        // With no billing service the error view replaces the subscription view and shows the
        // billing-unavailable message.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.subscription).getVisibility());
        assertEquals(activity.getString(R.string.billing_error_billing_unavailable),
                ((TextView) activity.findViewById(R.id.error_message)).getText().toString());
        assertFalse(activity.isKalendarYearlySubscribed());

        // a purchase signed by any other key than the app's is dropped
        String json = "{\"orderId\":\"GPA.3301-2211-9021-44107\",\"packageName\":\"sk.obdelio.app.kalendarpl\","
                + "\"productId\":\"kalendar_yearly\",\"purchaseTime\":1735689600000,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"autoRenewing\":true,\"acknowledged\":true}";
        // A newly generated 2048-bit RSA key signs the UTF-8 JSON with SHA1withRSA, giving a
        // well-formed signature from a key that is not the app's.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        PrivateKey otherKey = generator.generateKeyPair().getPrivate();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(otherKey);
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        // Hands the purchase straight to the listener with an OK response, as if the billing
        // library had reported it.
        BillingManager.getInstance().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase(json, signature)));
        // Runs any work the update posted to the main looper before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The purchase was dropped, so the screen still offers Purchase and hides Manage
        // subscription.
        assertTrue(BillingManager.getInstance().getPurchases().isEmpty());
        assertFalse(activity.isKalendarYearlySubscribed());
        assertFalse(ProUtils.isVersionPro(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_purchase).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_manage_subscription).getVisibility());
        controller.pause().stop().destroy();
    }

    /** Waits for the trial request's thread to end in the screen's error dialog and returns its message. */
    private static String waitForAlert(GetProActivity activity, TextView button) {
        // Polls for up to 60 seconds, idling the main looper each pass. An enabled button together
        // with a showing AlertDialog means the request has finished.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing() && button.isEnabled()) {
                TextView message = dialog.findViewById(android.R.id.message);
                // Every error dialog from the trial request must carry the trial_error_occured
                // title.
                assertEquals(activity.getString(R.string.trial_error_occured),
                        ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
                return message.getText().toString();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("no error dialog");
        // fail always throws; the return only satisfies the compiler.
        return null;
    }
}
