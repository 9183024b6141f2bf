package sk.obdelio.app.kalendarpl.versionpro.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies the signature Google Play puts on purchase data. The check runs on the device, so it
 * only guards against tampering with the data on its way to the app.
 */
public class Security {

    private static final String TAG = "BillingSecurity";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the
     * X.509 public key given in base64. Missing data, an unreadable key or signature and a
     * signature that does not match all give false. IOException is declared for callers that
     * treat verification problems as I/O errors; it is not thrown for bad input.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
            throws IOException {
        // TextUtils.isEmpty counts null and "" alike, so null arguments return false here instead
        // of failing further down.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
                || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        PublicKey key = generatePublicKey(base64PublicKey);
        if (key == null) {
            return false;
        }
        return verify(key, signedData, signature);
    }

    /**
     * Null when the key is not valid base64 or not an X.509 encoded RSA key.
     */
    private static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // Base64.DEFAULT tolerates line breaks in the key. Malformed input throws
            // IllegalArgumentException, which is caught below and gives null.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // RSA is available on every Android device
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            Log.w(TAG, "Invalid public key specification.");
            return null;
        }
    }

    /**
     * Every failure here logs a warning and returns false; only a missing algorithm throws.
     */
    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Base64 decoding of the signature failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // The signature covers the UTF-8 bytes of signedData, so the string must be passed
            // exactly as received. Any change in its whitespace or field order makes the check
            // fail.
            signatureAlgorithm.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Log.w(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            // RSA is available on every Android device
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Log.w(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.w(TAG, "Signature exception.");
        }
        // Reached only after InvalidKeyException or SignatureException.
        return false;
    }
}
