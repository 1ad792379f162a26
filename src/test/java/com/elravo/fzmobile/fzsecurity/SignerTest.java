/*
 * Checks Signer.sign against an independent HMAC-SHA256 built with the standard Mac class. The
 * signed text is the params sorted by name and then value, written as name=value and joined with
 * &.
 */
package com.elravo.fzmobile.fzsecurity;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The SDK's request signature: the sorted params, signed with the consumer secret. */
public class SignerTest {

    /**
     * Lower-case hex, two digits per byte, which is the form the signature is compared in.
     */
    static String hmac(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    @Test
    public void signsParamsSortedByNameThenValue() throws Exception {
        ArrayList<SignatureParam> params = new ArrayList<SignatureParam>(Arrays.asList(
                new SignatureParam("os", "android"),
                new SignatureParam("b", "2"),
                new SignatureParam("b", "1"),
                new SignatureParam("consumerKey", "key")));
        // The two b params show the tie-break on value: b=1 comes before b=2 although it was added
        // later. consumerKey sorts after b and before os.
        assertEquals(hmac("s3cret", "b=1&b=2&consumerKey=key&os=android"), new Signer().sign(params, "s3cret"));
    }

    @Test
    public void withoutSecretTheSignatureIsTheTextNull() {
        ArrayList<SignatureParam> params = new ArrayList<SignatureParam>();
        params.add(new SignatureParam("a", "1"));
        // With a null secret, sign returns the four-letter text null and not a null reference.
        assertEquals("null", new Signer().sign(params, null));
    }
}
