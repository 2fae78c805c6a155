package com.soldalio.ciiabutil;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the RSA signature (SHA1withRSA) that the store puts on a purchase's JSON.
 */
public class SignatureVerifier {

    /**
     * @param base64PublicKey the app's public key, base64 of its X.509 encoding
     * @return true only if signature is a valid signature of signedData under that key
     * @throws IOException if the key can't be read
     */
    public static boolean verify(String base64PublicKey, String signedData, String signature) throws IOException {
        PublicKey key;
        try {
            byte[] encodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IOException("Invalid public key: " + e, e);
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            // A signature that isn't base64 or doesn't fit the key is no valid signature.
            return false;
        }
    }
}
