/*
 * Checks CryptoUtils and SignUtils with RSA key pairs generated fresh in each test. The tests
 * cover envelope encryption and decryption, RSA signing of sorted request fields, checking gateway
 * replies against the static EncodedConfig.payPublicKey, and SHA-256 signing. verifyRsaSign reads
 * that static field, so each test sets it before checking.
 */
package com.garvira.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvira.pay.config.EncodedConfig;
import com.garvira.pay.core.CryptoUtils;
import com.garvira.pay.core.HashUtils;
import com.garvira.pay.core.RsaUtils;
import com.garvira.pay.core.SignUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import server.PayGateway;

/** CryptoUtils and SignUtils with generated key pairs. */
@RunWith(RobolectricTestRunner.class)
public class CryptoSignTest {

    private static String[] keys() throws Exception {
        // Index 0 is the Base64 X.509 public key and index 1 is the Base64 PKCS#8 private key, the
        // encodings getEncoded gives for RSA keys.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        return new String[]{Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()),
                Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded())};
    }

    @Test
    public void encryptPayloadThenDecryptEnvelopeGivesThePlainTextBack() throws Exception {
        String[] k = keys();
        String plain = "{\"prepay_id\":\"P1\",\"name\":\"张三\"}";
        String envelope = CryptoUtils.encryptPayload(plain, k[0], "merchantKey0001", "1.0",
                "0123456789abcdef", "iv345678");
        // The envelope is six fields joined by '$'; index 4 is the field the tampering below
        // changes.
        assertEquals(6, envelope.split("\\$").length);
        assertEquals(plain, CryptoUtils.decryptEnvelope(envelope, k[1]));
        // a ciphertext changed in transit fails the HMAC check
        String[] parts = envelope.split("\\$");
        // Swapping the first character between A and B always changes it, whatever it was before.
        parts[4] = (parts[4].startsWith("A") ? "B" : "A") + parts[4].substring(1);
        assertNull(CryptoUtils.decryptEnvelope(String.join("$", parts), k[1]));
    }

    @Test
    public void addRsaSignVerifiesWithThePublicKeyAndFailsForAChangedField() throws Exception {
        String[] k = keys();
        JSONObject json = new JSONObject().put("b_field", "2").put("a_field", "x y").put("empty", "");
        SignUtils.addRsaSign(json, k[1]);
        assertEquals("RSA", json.getString("sdk_sign_type"));
        String sign = json.getString("sdk_sign");
        // sorted, URL-encoded, empty values left out, sdk_sign_type=RSA included
        assertTrue(RsaUtils.verify(k[0], "a_field=x+y&b_field=2&sdk_sign_type=RSA", sign));
        assertFalse(RsaUtils.verify(k[0], "a_field=x+z&b_field=2&sdk_sign_type=RSA", sign));
        // The public key of a second fresh pair must not accept the signature.
        assertFalse(RsaUtils.verify(keys()[0], "a_field=x+y&b_field=2&sdk_sign_type=RSA", sign));
    }

    @Test
    public void verifyRsaSignTakesOnlyRepliesSignedByTheGatewayKey() throws Exception {
        String[] k = keys();
        JSONObject reply = new JSONObject().put("ret_code", "0000").put("result_pay", "SUCCESS");
        // The signed text lists the fields sorted by key and leaves out sign itself.
        reply.put("sign", RsaUtils.sign(k[1], "result_pay=SUCCESS&ret_code=0000"));

        EncodedConfig.payPublicKey = PayGateway.publicKey();
        // PayGateway's key did not sign this reply, so the reply is rejected.
        assertFalse(SignUtils.verifyRsaSign(reply));

        EncodedConfig.payPublicKey = k[0];
        assertTrue(SignUtils.verifyRsaSign(reply));
        // Changing a field after signing makes the check fail.
        reply.put("result_pay", "WAITING");
        assertFalse(SignUtils.verifyRsaSign(reply));
    }

    @Test
    public void addSha256SignAndTheHashHelpers() throws Exception {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HashUtils.sha256("abc"));
        JSONObject json = SignUtils.addSha256Sign(new JSONObject().put("b", "2").put("a", "1"), "");
        assertEquals("SHA256", json.getString("sign_type"));
        // The expected source is the sorted fields a=1&b=2, then sign_type, then a sign_key chosen
        // by AppInfoProvider.getEnvMode().
        String src = "a=1&b=2&sign_type=SHA256&sign_key="
                + (com.garvira.pay.core.app.AppInfoProvider.getEnvMode() == 1 ? "<SIGN_KEY>" : "<DEFAULT_SIGN_KEY>");
        assertEquals(HashUtils.sha256(src), json.getString("signature"));
    }
}
