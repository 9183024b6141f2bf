/*
 * Turns a PEM-encoded RSA public key, either the embedded constant or one read from an app asset,
 * into an RSAPublicKey, and uses such a key to decrypt Base64 RSA ciphertext into UTF-8 text. Both
 * getPublicKey overloads funnel into getPublicKeyFromString, while decrypt takes the key as an
 * argument, so callers obtain a key first and pass it in. The class keeps no mutable state.
 */
package sk.obdelio.app.kalendarpl.versionpro.trial;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class DecryptUtils {

    /**
     * The header must be followed by exactly "\n" and the footer must end the string, because
     * getPublicKeyFromString strips both by literal match.
     */
    private static final String PUBLIC_KEY =
            "-----BEGIN PUBLIC KEY-----\n"
            + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAu1Ypa0Oq1Ugttm8A4Wmh\n"
            + "q4fmQ5PxgvBuCtQBT7+8RbSoAk5ZftwJpkWCSS11/XTQ1yX9HU3FE8DR/Fk+pciJ\n"
            + "XoHkulV045bY4v8Md465HIXtu/wX7swf7lR5qiG3DDCtDPodp5aUJZY/aHWCdOWe\n"
            + "BmnZRTXA1+vMbL4RnTuTzvl9XCwKv43yl0rPwAhd1jRzy3vCE37a+Ge2UTnVEQ4W\n"
            + "zPI3fSK9fGUw1tYsZzRJPIgx3GipijY1X9Sy86BKBW+vc2F4eNB7NIa/zgU8oH2y\n"
            + "rHVcUFZDyp5n4OeBOMrL2OBWNSCLdrPfAM7VLBmdwRDPBGFyjB/5pk1JE2CBXV7D\n"
            + "PQIDAQAB\n"
            + "-----END PUBLIC KEY-----";

    public static RSAPublicKey getPublicKey(Context content, String publicKeyFileName)
            throws IOException, GeneralSecurityException {

        return getPublicKeyFromString(getKey(content, publicKeyFileName));
    }

    public static RSAPublicKey getPublicKey()
            throws IOException, GeneralSecurityException {

        return getPublicKeyFromString(PUBLIC_KEY);
    }

    private static RSAPublicKey getPublicKeyFromString(String key)
            throws IOException, GeneralSecurityException {

        String publicKeyPEM = key
                .replace("-----BEGIN PUBLIC KEY-----\n", "")
                .replace("-----END PUBLIC KEY-----", "");
        // The decoded bytes form the DER SubjectPublicKeyInfo structure that X509EncodedKeySpec
        // expects.
        byte[] decoded = Base64.decode(publicKeyPEM, Base64.DEFAULT);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(decoded);
        return (RSAPublicKey) keyFactory.generatePublic(x509EncodedKeySpec);
    }

    private static String getKey(Context context, String filename) throws IOException {
        // Appends "\n" after every line, the last one included, so an asset saved with CRLF
        // endings still matches the "\n"-terminated header stripped later.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));
        String mLine;
        String returnString = "";
        while ((mLine = reader.readLine()) != null) {
            returnString += mLine + "\n";
        }
        reader.close();
        return returnString;
    }

    public static String decrypt(String encryptedMessage, PublicKey publicKey)
            throws IOException, GeneralSecurityException {

        Cipher cipher = Cipher.getInstance("RSA");
        // Decrypting with the public key recovers only text that was encrypted with the matching
        // private key. A wrong key or damaged ciphertext makes doFinal throw a
        // GeneralSecurityException, while malformed Base64 makes Base64.decode throw
        // IllegalArgumentException instead.
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        return new String(cipher.doFinal(Base64.decode(encryptedMessage, Base64.DEFAULT)),
                java.nio.charset.StandardCharsets.UTF_8);
    }

}
