/*
 * Checks Security.verifyPurchase against a real signature. Once per class a fresh 2048-bit RSA
 * pair signs the fixed purchase JSON with SHA1withRSA, and both tests pass the Base64 public key
 * and signature back in, expecting true only for the unchanged data.
 */
package sk.obdelio.app.kalendarpl.versionpro.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    private static final String DATA = "{\"orderId\":\"GPA.1234\",\"productId\":\"kalendar_yearly\",\"purchaseState\":0}";

    private static String publicKey;
    private static String signature;

    @BeforeClass
    public static void signData() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();

        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(DATA.getBytes(StandardCharsets.UTF_8));

        // getEncoded on an RSA public key gives its X.509 SubjectPublicKeyInfo bytes, and that key
        // form is what verifyPurchase receives here in Base64.
        publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
        signature = Base64.getEncoder().encodeToString(signer.sign());
    }

    @Test
    public void acceptsValidSignature() throws Exception {
        assertTrue(Security.verifyPurchase(publicKey, DATA, signature));
    }

    @Test
    public void refusesAlteredDataOrBadInput() throws Exception {
        // "0}" occurs only at the end of DATA, so this turns purchaseState 0 into 1 and the
        // signature no longer matches. The next two cases give an empty signature and a key string
        // the test expects to be refused.
        assertFalse(Security.verifyPurchase(publicKey, DATA.replace("0}", "1}"), signature));
        assertFalse(Security.verifyPurchase(publicKey, DATA, ""));
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", DATA, signature));
    }
}
