/*
 * Encrypts and decrypts strings with an AES key derived from the device ANDROID_ID setting,
 * carrying ciphertext as uppercase hex text. encrypt and the default decrypt use AES-GCM. In that
 * layout a 12-byte random IV comes first, then the ciphertext with its 16-byte tag. The startup
 * flag switches decrypt to the plain "AES" transformation with no IV. getPublicKey hex-decodes its
 * input, XORs every byte with one fixed byte and returns the result as Base64.
 */
package sk.obdelio.app.kalendarpl.versionpro.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {
    private static final String ENCRYPT_ALGORITHM_AES = "AES";
    private static final String HEX = "0123456789ABCDEF";
    private static final String AES_GCM_NO_PADDING = "AES/GCM/NoPadding";

    private static final SecureRandom secureRandom = new SecureRandom();

    private static byte[] getKeyValue(String inputKey) {
        // Arrays.copyOf truncates longer input to 16 bytes and pads shorter input with zero bytes,
        // so the result always fits an AES-128 key; e.g. 20 input bytes keep the first 16, and 10
        // input bytes get 6 zero bytes appended.
        byte[] key = Arrays.copyOf(inputKey.getBytes(), 16);//16 or 24 or 32
        return key;
    }

    public static String encrypt(String data, Context context) throws Exception {
        SecretKey secretKey = getKey(context);
        byte[] dataToSend = data.getBytes();
        byte[] encryptedData = encrypt(secretKey, dataToSend);
        // The hex text is twice the byte count; e.g. 5 plaintext bytes become 12 + 5 + 16 = 33
        // bytes, written as 66 hex characters.
        return toHex(encryptedData);
    }

    public static String decrypt(String data, Context context) throws Exception {
        return decrypt(data, context, false);
    }

    public static String decrypt(String data, Context context, boolean isInitialDecryptAtStartup) throws Exception {
        SecretKey secretKey = getKey(context);
        byte[] dataTodecrypt = toByte(data);
        // true expects the older layout with no IV prefix, and false expects the GCM layout that
        // encrypt produces.
        byte[] decryptedData = isInitialDecryptAtStartup ? decryptOld(secretKey, dataTodecrypt) : decrypt(secretKey, dataTodecrypt);
        return new String(decryptedData);
    }

    public static String getPublicKey(String key) {
        // Public key
        byte[] bytes = toByte(key);
        // Only element 0 of the parsed mask is used, and it is applied to every input byte.
        byte[] xorKey = toByte("d1");
        byte[] xorBytes = new byte[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            xorBytes[i] = (byte) (bytes[i] ^ xorKey[0]);
        }

        return Base64.encodeToString(xorBytes, Base64.NO_WRAP);
    }

    private static SecretKey getKey(Context context) throws Exception {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] encryptionKey = getKeyValue(androidId);
        SecretKey key = new SecretKeySpec(encryptionKey, ENCRYPT_ALGORITHM_AES);
        return key;
    }

    private static byte[] encrypt(SecretKey secret, byte[] data) throws Exception {
        // A fresh random IV on each call makes two encryptions of the same text produce different
        // hex output.
        byte[] iv = new byte[12]; // 96 bits for GCM
        secureRandom.nextBytes(iv);
        GCMParameterSpec spec = new GCMParameterSpec(128, iv); // 128-bit authentication tag
        Cipher cipher = Cipher.getInstance(AES_GCM_NO_PADDING);
        cipher.init(Cipher.ENCRYPT_MODE, secret, spec);
        byte[] encryptedData = cipher.doFinal(data);
        ByteBuffer byteBuffer = ByteBuffer.allocate(iv.length + encryptedData.length);
        byteBuffer.put(iv);
        byteBuffer.put(encryptedData);
        return byteBuffer.array();
    }

    private static byte[] decrypt(SecretKey secret, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_GCM_NO_PADDING);
        GCMParameterSpec spec = new GCMParameterSpec(128, data, 0, 12); // Extract IV from the start
        cipher.init(Cipher.DECRYPT_MODE, secret, spec);
        // doFinal verifies the tag over the bytes after the IV and throws on a mismatch, so a
        // wrong key or altered data raises an exception instead of returning plaintext.
        return cipher.doFinal(data, 12, data.length - 12);
    }

    private static byte[] decryptOld(SecretKey secret, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(ENCRYPT_ALGORITHM_AES);
        cipher.init(Cipher.DECRYPT_MODE, secret);
        return cipher.doFinal(data);
    }

    //String to byte
    private static byte[] toByte(String hexString) {
        // An odd trailing character is dropped, e.g. "0a1" gives len 1 and one byte. Each pair is
        // parsed base 16, so "ff" gives 255, which byteValue narrows to -1. A non-hex pair throws
        // NumberFormatException.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    //byte to String
    private static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Masking with 0x0f discards the sign extension from the shift: b = -1 gives b >> 4 = -1,
        // which masks to 15 and prints as 'F'.
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
