/*
 * Makes a fresh 2048-bit RSA pair, signs a purchase JSON with SHA1withRSA, and Base64-encodes both
 * the signature and the public key in the form SignatureVerifier.verify takes. It then checks that
 * the signed text passes and an altered copy fails. A second test checks that a key string which
 * can't be read makes verify throw rather than return false.
 */
package com.soldalio.ciiabutil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

/** The purchase check: only the JSON that the key's owner signed passes. */
public class SignatureVerifierTest {

    @Test
    public void acceptsSignedJsonOnly() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String json = "{\"productId\":\"soldalio.dtv.subscription.imobile.yearly\",\"autoRenewing\":true}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        String publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);

        assertTrue(SignatureVerifier.verify(publicKey, json, signature));
        // Flipping autoRenewing changes the bytes, so the same signature must no longer match.
        assertFalse(SignatureVerifier.verify(publicKey, json.replace("true", "false"), signature));
    }

    @Test(expected = IOException.class)
    public void placeholderKeyIsUnreadable() throws Exception {
        // Passes only if verify throws IOException. A false result would fail the test.
        SignatureVerifier.verify("YOUR_BASE64_ENCODED_PUBLIC_KEY", "{}", "");
    }
}
