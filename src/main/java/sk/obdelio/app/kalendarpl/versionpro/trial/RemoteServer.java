/*
 * Calls the trial HTTPS service: getTrial reads a trial record with GET and putTrial registers one
 * with PUT. Both address the base URL from getServerUrl followed by the given IDs, and both parse
 * a successful body through getJsonObject. Failures become RemoteServerException, except that
 * getTrial reports a 404 as a null result; putTrial turns status codes and I/O or JSON errors into
 * localized messages from the supplied Context. The methods are static and share no state, and
 * each opens and disconnects its own connection.
 */
package sk.obdelio.app.kalendarpl.versionpro.trial;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

import sk.obdelio.app.kalendarpl.R;

public class RemoteServer {

    private static final String SERVER_URL_PL = "https://trialhost.example/api/v1/kalendarpl/gettrial/";
    private static final String SERVER_URL_CZ = "https://trialhost.example/api/v1/kalendarcz/gettrial/";
    private static final String SERVER_URL_SK = "https://trialhost.example/api/v1/kalendarsk/gettrial/";
    /**
     * In milliseconds, applied to both connecting and reading in getTrial; putTrial sets no
     * timeouts.
     */
    private static final int CONNECTION_TIMEOUT = 10000; //10sec

    public static JSONObject getTrial(String trialIds) throws RemoteServerException {
        try {
            // The IDs are appended without URL encoding, so they must already be safe as a path
            // segment.
            URL url = new URL(getServerUrl() + trialIds);

            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(CONNECTION_TIMEOUT);

            // The first getResponseCode call sends the request. A 404 returns null, which
            // TrialManager treats as no trial on the server and uses to clear the stored status.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JSONObject json = getJsonObject(urlConnection);

                urlConnection.disconnect();
                return json;

            } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                urlConnection.disconnect();
                return null;
            } else {
                urlConnection.disconnect();

                throw new RemoteServerException("HTTP Error code: " + urlConnection.getResponseCode());
            }
        } catch (SSLHandshakeException ssle) {
            if (ssle.getCause() instanceof java.security.cert.CertificateException) {
                java.security.cert.CertificateException cce = (java.security.cert.CertificateException) ssle.getCause();

                if (cce.getCause() instanceof java.security.cert.CertPathValidatorException) {
                    java.security.cert.CertPathValidatorException cpve = (java.security.cert.CertPathValidatorException) cce.getCause();

                    throw new RemoteServerException("Error : " +cpve.getMessage()); // Yay, we have a CertPathValidatorException!
                } else {
                    throw new RemoteServerException("Error : " +ssle.getMessage()); // Not a CertPathValidatorException
                }
            } else {
                throw new RemoteServerException("Error : " +ssle.getMessage()); // Not a CertificateException
            }
        } catch (Exception e) {
            throw new RemoteServerException("Error : " +e.getMessage());
        }
    }

    public static JSONObject putTrial(String trialIds, Context context) throws RemoteServerException {

        try {
            URL url = new URL(getServerUrl() + trialIds);

            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("PUT");

            OutputStreamWriter out = new OutputStreamWriter(
                    urlConnection.getOutputStream());
            // The empty body is written and the stream closed before the response code is read.
            out.write("");
            out.close();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED
                    || urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                JSONObject json = getJsonObject(urlConnection);

                urlConnection.disconnect();
                return json;
            } else {
                // The generic message is the default. Codes 400 and 405 replace it, and any code
                // of 500 or more replaces it last, so a 503 yields put_trial_error_500 formatted
                // with 503.
                String errorMessage = context.getString(R.string.put_trial_error
                        , urlConnection.getResponseCode());

                switch (urlConnection.getResponseCode()) {
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        errorMessage = context.getString(R.string.put_trial_error_400_405
                                , urlConnection.getResponseCode());
                        break;
                    case HttpURLConnection.HTTP_BAD_METHOD:
                        errorMessage = context.getString(R.string.put_trial_error_400_405
                                , urlConnection.getResponseCode());
                        break;
                }
                if (urlConnection.getResponseCode() >= 500) {
                    errorMessage = context.getString(R.string.put_trial_error_500
                            , urlConnection.getResponseCode());
                }

                urlConnection.disconnect();
                throw new RemoteServerException(errorMessage);
            }
        } catch (IOException e) {
            String errorMessage = context.getString(R.string.put_trial_error_io_exception);
            throw new RemoteServerException(errorMessage);
        } catch (JSONException e) {
            String errorMessage = context.getString(R.string.put_trial_error_json_exception);
            throw new RemoteServerException(errorMessage);
        }
    }

    private static JSONObject getJsonObject(HttpsURLConnection urlConnection) throws IOException, JSONException {
        // Reads the whole body with the platform default charset, rejoining lines with "\n", and
        // throws JSONException when the text is not a single JSON object.
        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

        StringBuffer strBuff = new StringBuffer(1024);

        String output;
        while ((output = br.readLine()) != null) {
            strBuff.append(output).append("\n");
        }
        br.close();

        return new JSONObject(strBuff.toString());
    }

    /**
     * Returns URL of the trial server.
     */
    private static String getServerUrl() {

        // Every call returns the PL address.
        return SERVER_URL_PL;
    }
}
