/*
 * Keeps one process-wide record of the online trial, a status of "", "valid" or "expired" plus a
 * formatted end date, and reports it through a TrialListener. checkActiveTrialAsync and
 * setActiveTrial query or register the trial with RemoteServer on a background thread. They
 * decrypt the returned result with parseResult and cache the encrypted result in SharedPreferences
 * through ProUtils. When the server cannot be used, they fall back to checkTrialStatusLocally,
 * which re-reads and re-decrypts that cached value. setContext must be called before any check,
 * because preference, network and resource access go through the stored Context, and the listener
 * must be set first to receive results.
 */
package sk.obdelio.app.kalendarpl.versionpro.trial;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.utils.AppUtils;
import sk.obdelio.app.kalendarpl.versionpro.ProUtils;

public class TrialManager {
	
	/**
	 * Null until setContext; an instance created after destroy starts with null again.
	 */
	private Context context;
	/**
	 * The first argument of both callbacks receives trialStatus and the second trialDate;
	 * onSetTrial adds an error that is "" on success.
	 */
	public interface TrialListener {
	        public void onSetTrial(String resultDate, String date, String error);
            public void onCheckTrial(String resultDate, String date);
	}

    private static final String TAG = "TrialManager";
    private static TrialManager instance;
    private String trialDate;
    /**
     * Assigned only by the constructor, parseResult, a 404 reply and the local expiry check, so it
     * always holds "", "valid" or "expired".
     */
    private String trialStatus;
	private TrialListener listener;

	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls share one object.
	 */
	public static synchronized TrialManager getInstance() {
        if (instance == null) {
            instance = new TrialManager();
        }
        return instance;
    }
	
	private TrialManager() {
	    trialDate = "";
	    trialStatus = "";
	    context = null;

	    instance = this;
	}

	public void setContext(Context context) {

        Log.d(TAG, "setContext()");

		this.context = context;
    }

    public boolean isContextSet() {
        if(context != null) {
            return true;
        } else {
            return false;
        }
    }
	
	public void setTrialListener(TrialListener trialListener) {
	    Log.d(TAG, "setTrialListener()");
	      this.listener = trialListener;
	}

	public String getTrialDate() {
        return this.trialDate;
    }

    public String getTrialStatus() {
        return this.trialStatus;
    }

	//Check if trial (activated online) is valid
	//Determines if valid / expired / not set (empty string)
    public Boolean isTrialActiveLocaly() {
        Log.d(TAG, "isTrialActiveLocaly()");

        checkTrialStatusLocally();

        if ("valid".equals(trialStatus)) {
            return true;

        } else {
            return false;
        }
    }

    public synchronized void checkActiveTrialAsync(final String trialId, final Activity activity) {
        // Passes connect as false, so a clock-related certificate error shows no message.
        checkActiveTrialAsync(trialId, activity, false);
    }

	//Check if trial (activated online) is valid
	//Determines if valid / expired / not set (empty string) and sends status + date to caller via TrialListener
	public synchronized void checkActiveTrialAsync(final String trialId, final Activity activity, final boolean connect) {
        Log.d(TAG, "checkActiveTrial()");

		// A null ID, or the text "null" in any letter case, ends the call without invoking the
		// listener.
		if(trialId == null || "null".equals(trialId.toLowerCase())) {
			return;
		}
        // When ProUtils.isTrialServerConnectionNeeded returns true, only the cached result is used
        // and the listener is called on the calling thread; otherwise the server is queried.
        if (ProUtils.isTrialServerConnectionNeeded(context)) {
            Log.d(TAG, "checkActiveTrial() already checked today, checking only locally");

            checkTrialStatusLocally();

            if (listener != null) {
                listener.onCheckTrial(trialStatus, trialDate);
            }

        } else {
            Log.d(TAG, "checkActiveTrial() not checked today, checking on server");
            // The listener is called from this worker thread, so a listener that touches views
            // must post to the UI thread itself.
            Thread thread = new Thread() {
                public void run() {
                    try {
                        Log.d(TAG, "RemoteServer.getTrial()");
                        JSONObject jsonObject = RemoteServer.getTrial(trialId);

                        if (jsonObject != null) {

                            if (jsonObject.has("result")) {
                                Log.d(TAG, "RemoteServer.getTrial() result returned");

                                try {
                                    String result = jsonObject.getString("result");

                                    // If decryption or parsing fails, the error is ignored and the
                                    // result is not cached. An unparsable date in field 1 leaves a
                                    // new status beside the old date, because parseResult sets the
                                    // status first.
                                    parseResult(result);

                                    //store result in SharedPrefs
                                    ProUtils.writeTrialStatusToSharedPrefs(result, context);

                                } catch (JSONException | GeneralSecurityException | IOException | ParseException e) {
                                }

                            }
                        } else {
                            Log.d(TAG, "RemoteServer.getTrial() null jsonObject");
                            // A null object means the server answered 404, so both the in-memory
                            // and the cached trial are cleared.
                            trialStatus = "";
                            trialDate = "";
                            ProUtils.removeTrialStatusFromSharedPrefs(context);
                        }

                        //store last connection date regardless of result
                        Log.d(TAG, "RemoteServer.getTrial() Last connection date " + ProUtils.getToday());
                        // Reached after any reply that did not throw, including a 404 and an
                        // unparsable result; a RemoteServerException skips this write.
                        ProUtils.writeTrialLastConnectionToSharedPrefs(ProUtils.getToday(), context);

                    } catch (RemoteServerException e) {
                        Log.w(TAG, "RemoteServer.getTrial() Remote server exception: " + e.getMessage());

                        if (connect) {
                            // With connect set, the certificate-validity message triggers a toast
                            // on the UI thread, so activity must be non-null in that case.
                            if (e.getMessage().contains("validity interval is out-of-date")) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        AppUtils.showToastOrSnackbar(activity,
                                                R.string.trial_error_wrong_device_time);
                                    }
                                });
                            }
                        }

                        // restore status and date from the locally stored values
                        checkTrialStatusLocally();

                    }

                    if (listener != null) {
                        listener.onCheckTrial(trialStatus, trialDate);
                    }

                }
            };
            thread.start();
        }
    }

	//Activate trial online
    public synchronized void setActiveTrial(final String trialId) {

        Log.d(TAG, "setActiveTrial()");

        if (trialId != null && !"null".equals(trialId.toLowerCase())) {
            Thread thread = new Thread() {
                public void run() {
                    // Stays "" on success; otherwise the listener gets the localized failure text.
                    String error = "";

                    if (isNetworkActive())
                    {
                        try {
                            Log.d(TAG, "setActiveTrial() putTrial");

                            JSONObject jsonObject = RemoteServer.putTrial(trialId, context);

                            // putTrial either returns an object or throws, so jsonObject is never
                            // null here; a reply without "result" leaves the state unchanged and
                            // error empty.
                            if (jsonObject.has("result")) {
                                Log.d(TAG, "setActiveTrial() jsonObject returned");

                                try {

                                    String result = jsonObject.getString("result");

                                    parseResult(result);
                                    error = "";
                                    //store result in SharedPrefs
                                    ProUtils.writeTrialStatusToSharedPrefs(result, context);

                                } catch (JSONException | GeneralSecurityException | IOException | ParseException e) {
                                    // The cached result is not overwritten, because the write
                                    // comes after parseResult, so the local check restores the
                                    // previous trial.
                                    error = context.getString(R.string.put_trial_error_json_exception);

                                    checkTrialStatusLocally();
                                }
                            }

                        } catch (RemoteServerException e) {
                            error = e.getMessage();

                            //set both variables to locally stored ones
                            // in case trial was previously activated
                            checkTrialStatusLocally();

                        }
                    } else {
                        Log.d(TAG, "setActiveTrial() No active network, check locally");
                        error = context.getString(R.string.put_trial_error_no_network);
                        checkTrialStatusLocally();

                    }
                    if (listener != null) {
                        listener.onSetTrial(trialStatus, trialDate, error);
                    }
                }
            };
            thread.start();
        } else {
            Log.d(TAG, "checkActiveTrial() No active network, check locally");

            // An unusable ID is reported at once on the calling thread, with empty status and
            // date.
            String error = context.getString(R.string.put_trial_error_no_id);
            if (listener != null) {
                listener.onSetTrial("", "", error);
            }
        }
    }

    public void destroy() {
        Log.d(TAG, "destroy()");
        // Only drops the singleton reference. A later getInstance builds a fresh manager with
        // empty state and no context, so setContext and setTrialListener must be called again.
        instance = null;
    }

    private void checkTrialStatusLocally() {
        String result = ProUtils.readTrialStatusFromSharedPrefs(context);

        // With nothing cached, the fields keep their current values.
        if (result != null) {
            try {
                parseResult(result);

                // A cached valid result whose date ProUtils.expireAfterToday rejects is downgraded
                // to expired in memory only; the cached text still decrypts to valid.
                if ("valid".equals(trialStatus) && !ProUtils.expireAfterToday(trialDate)) {
                    trialStatus = "expired";
                }
            } catch (GeneralSecurityException | IOException | ParseException e) {
                // A cached value that no longer decrypts or parses is deleted, so later checks
                // skip it.
                ProUtils.removeTrialStatusFromSharedPrefs(context);
            }
        }
    }

    private void parseResult(String result) throws IOException, GeneralSecurityException, ParseException {
        String decryptedResult = DecryptUtils.decrypt(result, DecryptUtils.getPublicKey());

        // The decrypted text needs at least three ";"-separated fields: field 1 is the date, field
        // 2 the status, and field 0 is not read. For "a;b;valid" the status becomes valid and the
        // date becomes ProUtils.formatDate("b"). Any other status text leaves trialStatus
        // unchanged, while the date is still replaced.
        String[] resultArray = decryptedResult.split(";");

        if (resultArray.length < 3) {
            throw new GeneralSecurityException();
        }

        if ("valid".equals(resultArray[2])) {
            trialStatus = resultArray[2];
        } else if ("expired".equals(resultArray[2])) {
            trialStatus = resultArray[2];
        }

        trialDate = ProUtils.formatDate(resultArray[1]);
    }

    private Boolean isNetworkActive() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A network that is still connecting counts as active, so the request can still fail and
        // be reported as a RemoteServerException.
        if(activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

}
