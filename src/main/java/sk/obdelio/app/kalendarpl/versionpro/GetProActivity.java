/*
 * Screen that offers a free trial and a link to the subscription screen, and shows the current
 * subscription or trial state on a single button. It registers with Controller to read the
 * subscription flag, but it is not a BaseSubscriptionActivity, so controller callbacks skip it; it
 * reads the flag in onCreate and onResume instead. Trial state comes from TrialManager: a locally
 * cached status is shown at once, then an asynchronous check reports back through
 * GetProActivityTrialListener into handleUIChanges on the UI thread. The button is looked up again
 * after every setContentView because a theme change inflates the layout again. onDestroy
 * unregisters from Controller so the singleton can be released.
 */
package sk.obdelio.app.kalendarpl.versionpro;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;

import java.util.List;

import sk.obdelio.app.kalendarpl.MainActivity;
import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.versionpro.billing.BillingManager;
import sk.obdelio.app.kalendarpl.versionpro.trial.TrialManager;
import sk.obdelio.app.kalendarpl.widget.WidgetConstants;
import sk.obdelio.app.kalendarpl.widget.WidgetUpdater;

public class GetProActivity extends AppCompatActivity {
    private final static String TAG = "GetProActivity";

    /**
     * Created in onCreate on the main thread, so the runnables it posts run on the UI thread.
     */
    Handler handler;
    private Button btnSetActiveTrial;
    private TrialManager trialManager;
    /**
     * Holds the last built trial text; it stays "" until a status of valid or expired arrives.
     */
    private String trialString = "";
    protected volatile Controller controller;
    protected volatile BillingManager mBillingManager;
    /**
     * -1 means no theme has been applied yet; onResume compares it with the current setting to
     * detect a change.
     */
    private int currentActivityTheme = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivityTheme = ProUtils.getApplicationTheme(getApplicationContext());
        // The theme must be set before setContentView so the layout is inflated with it.
        setTheme(currentActivityTheme);
        setContentView(R.layout.activity_get_pro);

        handler = new Handler();
        // The no-argument lookup may yield null; onResume then shows the purchased text without
        // checking purchase states.
        mBillingManager = BillingManager.getInstance();

        btnSetActiveTrial = (Button) findViewById(R.id.buttonGetTrial);

        trialManager = TrialManager.getInstance();
        // The application context is set only once, and only if no context has been set already.
        if (!trialManager.isContextSet()) {
            trialManager.setContext(getApplicationContext());
        }
        trialManager.setTrialListener(new GetProActivityTrialListener());

        controller = Controller.getInstance(this);

        // Trial checks run only for non-subscribers. The cached status is shown first so the
        // button is filled in before the asynchronous result arrives.
        if( !controller.isKalendarYearlySubscribed() ) {
            if( trialManager.isTrialActiveLocaly() ){
                handleUIChanges(trialManager.getTrialStatus(), trialManager.getTrialDate(), false);
            }
            trialManager.checkActiveTrialAsync(MainActivity.id, this, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"onResume() called");

        int currentTheme = ProUtils.getApplicationTheme(getApplicationContext());
        // The theme may have been changed in settings while the activity was paused. The layout is
        // inflated again and the button is found again, because the old reference points to a
        // replaced view.
        if( currentTheme != currentActivityTheme ){
            // application theme has changed
            currentActivityTheme = currentTheme;
            // set proper theme for this activity and update layout:
            setTheme(currentActivityTheme);
            setContentView(R.layout.activity_get_pro);
            btnSetActiveTrial = (Button) findViewById(R.id.buttonGetTrial);
        }

        Resources res = getApplicationContext().getResources();
        String buttonText;
        if( controller.isKalendarYearlySubscribed() ){
            if( mBillingManager != null ){
                // This is the default text when the manager exists but lists no purchases.
                buttonText = res.getString(R.string.subscription_status_unknown);
                // OPRAVIT - na setTextColor ziskat farbu z theme
                btnSetActiveTrial.setTextColor(Color.WHITE);

                List<Purchase> purchases = mBillingManager.getPurchases();
                // Each purchase overwrites the text, so the last one in the list decides: PENDING
                // shows yellow pending text, and any other state shows purchased text in the
                // accent color.
                for( Purchase purchase : purchases ){
                    if( purchase.getPurchaseState() == Purchase.PurchaseState.PENDING ){
                        buttonText = res.getString(R.string.subscription_status_pending);
                        btnSetActiveTrial.setTextColor(Color.YELLOW);
                    } else {
                        buttonText = res.getString(R.string.subscription_status_purchased);

                        TypedValue typedValue = new TypedValue();
                        // The accent color is applied only if the theme resolves the attribute;
                        // otherwise the white set above remains.
                        if (getTheme().resolveAttribute(com.google.android.material.R.attr.colorAccent, typedValue, true)) {
                            btnSetActiveTrial.setTextColor(getResources().getColor(typedValue.resourceId, getTheme()));
                        }
                    }
                }
            } else {
                buttonText = res.getString(R.string.subscription_status_purchased);

                TypedValue typedValue = new TypedValue();
                if (getTheme().resolveAttribute(com.google.android.material.R.attr.colorAccent, typedValue, true)) {
                    btnSetActiveTrial.setTextColor(getResources().getColor(typedValue.resourceId, getTheme()));
                }
            }

            btnSetActiveTrial.setText(buttonText);
            // Not clickable and transparent, so for subscribers the button reads as a status
            // label.
            btnSetActiveTrial.setClickable(false);
            btnSetActiveTrial.setBackgroundColor(Color.TRANSPARENT);

            btnSetActiveTrial.setVisibility(View.VISIBLE);
        } else {
            if (trialManager.isTrialActiveLocaly()) {
                handleUIChanges(trialManager.getTrialStatus(), trialManager.getTrialDate(), false);
            } else {
                Resources resources = getApplicationContext().getResources();
                btnSetActiveTrial.setText(resources.getString(R.string.button_get_trial));
                TypedValue typedValue = new TypedValue();
                // The clickable look is restored from theme attributes because an earlier state
                // may have left the button white and transparent.
                if (getTheme().resolveAttribute(R.attr.colorButtonText, typedValue, true)) {
                    btnSetActiveTrial.setTextColor(getResources().getColor(typedValue.resourceId, getTheme()));
                }
                btnSetActiveTrial.setClickable(true);

                // set background button - uses "drawableButtonShape" attribute defined in customTheme styles
                TypedValue backgrounTypedValue = new TypedValue();
                if (getTheme().resolveAttribute(R.attr.drawableButtonShape, backgrounTypedValue, true)) {
                    btnSetActiveTrial.setBackground(getResources().getDrawable(backgrounTypedValue.resourceId, getTheme()));
                }
            }

            // The trial is checked again on every resume for non-subscribers, after the cached or
            // default state has been drawn.
            trialManager.checkActiveTrialAsync(MainActivity.id, this);
        }
    }

    @Override
    public void onDestroy(){
        Log.d(TAG,"onDestroy() remove references");
        trialManager = null;
        mBillingManager = null;
        if (controller != null) {
            Log.d(TAG, "Destroying controller reference.");
            // Unregistering keeps the controller from holding this activity; if it was the last
            // one, the singleton is dropped.
            controller.unregisterActivity(this);
            controller = null;
        }
        super.onDestroy();
    }

    public void onActivateTrialClick(View view) {
        // The button stays disabled until onSetTrial calls enableTrialButton, which blocks
        // repeated activation requests while one is pending.
        btnSetActiveTrial.setEnabled(false);
        trialManager.setActiveTrial(MainActivity.id);
    }

    public void onClickSubscribeButton(View view){
        Intent intent = new Intent(getApplicationContext(), SubscriptionActivity.class);
        startActivity(intent);
    }

    private void setTrialButtonProperties() {
        // Applies the status-label styling with the current trialString on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                btnSetActiveTrial.setText(trialString);
                btnSetActiveTrial.setClickable(false);
                btnSetActiveTrial.setBackgroundColor(Color.TRANSPARENT);
                btnSetActiveTrial.setTextColor(Color.WHITE);
            }
        });
    }

    private void enableTrialButton() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                btnSetActiveTrial.setEnabled(true);
            }
        });
    }

    private void handleUIChanges(String status, String trialDate, boolean showConfirmationDialogOnStatusValid) {
        // runOnUiThread runs at once when already on the UI thread and otherwise posts, so
        // listener callbacks can call this from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // Check trial status
                // the theme in settings may need to be updated with proper theme - this treatment is specific only for trial activation process
                ProUtils.setProperBasicOrProApplicationThemeInSettings(getApplicationContext());
                int currentTheme = ProUtils.getApplicationTheme(getApplicationContext());
                boolean themeChanged = currentTheme != currentActivityTheme;

                // Any other status leaves trialString unchanged, so the button keeps its previous
                // text, or "" at first.
                if( "valid".equals(status) ){
                    trialString = getString(R.string.trial_active) + " " + trialDate;
                    if( showConfirmationDialogOnStatusValid ){
                        // The dialog appears only after the user activates the trial; themeChanged
                        // is passed so that OK can recreate the activity.
                        showConfirmationDialog( themeChanged );
                    }
                } else if( "expired".equals(status) ){
                    trialString = getString(R.string.trial_expired) + " " + trialDate;
                }

                btnSetActiveTrial.setText(trialString);
                btnSetActiveTrial.setClickable(false);
                btnSetActiveTrial.setBackgroundColor(Color.TRANSPARENT);
                btnSetActiveTrial.setTextColor(Color.WHITE);

                // update/change UI if theme has changed
                if( themeChanged ){
                    // The layout is inflated again under the new theme and the button is looked up
                    // again, so later calls reach the visible view.
                    currentActivityTheme = currentTheme;
                    setTheme(currentActivityTheme);
                    setContentView(R.layout.activity_get_pro);
                    btnSetActiveTrial = (Button) findViewById(R.id.buttonGetTrial);
                }
            }
        });
        // Widgets are asked for a full update on every call, whatever the status, and this call
        // sits outside the UI-thread runnable.
        WidgetUpdater.updateWidgets(getApplicationContext(), WidgetConstants.WIDGET_UPDATE_TYPE_FULL_UPDATE, null, 5000L);
    }

    private void showConfirmationDialog( boolean themeChanged ){
        AlertDialog alert = new AlertDialog.Builder(GetProActivity.this)
                .setTitle(R.string.trial_activation_info_title)
                .setMessage(getApplicationContext().getResources().getString(R.string.trial_activation_info_message))
                .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if( themeChanged ){
                            // Recreating after the user confirms applies the new theme to the
                            // whole activity.
                            GetProActivity.this.recreate();
                        }
                    }
                })
                .create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * @param view:         Content view of the activity
     * @param errorMessage: Message presented to the user via alert dialog box.
     */
    private void handleException(View view, final String errorMessage) {
        // The alert is posted through the main-thread handler because trial callbacks may not run
        // on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog alert = new AlertDialog.Builder(GetProActivity.this)
                        .setTitle(R.string.trial_error_occured)
                        .setMessage(errorMessage)
                        .setPositiveButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }
        });
    }

    private class GetProActivityTrialListener implements TrialManager.TrialListener {
        @Override
        public void onCheckTrial(String status, String endDate) {
            // when activity is created/current activity is being checked
            if (!status.isEmpty()) {  //preventing from running code when exception occurs
                handleUIChanges(status, endDate, false);
            }
        }

        @Override
        public void onSetTrial(String status, String date, String exceptionMessage) {
            // when user tries to activate trial
            if (!status.isEmpty()) { //preventing from running code when exception occurs
                handleUIChanges(status, date, true);
            }
            // The error alert is independent of the status, so a status update and an error can
            // both appear for one callback.
            if (!exceptionMessage.isEmpty()) {
                handleException(findViewById(android.R.id.content), exceptionMessage);
            }
            // The button is enabled again after every activation attempt, whatever the outcome.
            enableTrialButton();

        }
    }
}
