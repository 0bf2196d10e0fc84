/*
 * Answers payment-SDK calls in process: the part of the path after /pay/ picks the reply, which is
 * built from the JSON handed to the constructor, signed, and always sent with HTTP 200, even when
 * ret_code carries an error. A request body that fails to parse is treated as an empty JSON
 * object. The key pair and the paid set are static, so every instance shares one public key and
 * one record of paid orders for the life of the JVM.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stands in for the payment gateway the payment SDK (com.garvira.pay) talks to. Requests are JSON
 * POSTs to /pay/{code} (order, bankcards, pwdverify, user, payproduct); every answer is a flat JSON
 * object of strings with ret_code ("0000" or an error code) and ret_msg, signed as the SDK's
 * SignUtils.verifyRsaSign checks: "sign" = SHA1withRSA over the sorted key=value&... of the
 * non-empty fields, with a key pair made at start (its public key: publicKey()). Orders answer
 * unpaid (result_pay WAITING) unless a test called markPaid; the rest come from data.json's "pay".
 */
public class PayGateway implements HttpHandler {

    private static final KeyPair keyPair;
    private static final Set<String> paid = Collections.synchronizedSet(new HashSet<String>());

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private final JsonObject pay;

    public PayGateway(JsonObject pay) {
        this.pay = pay;
    }

    /** The only way an order becomes paid. */
    public static void markPaid(String prepayId) {
        paid.add(prepayId);
    }

    /** The gateway's public key, X.509 in Base64: the SDK's EncodedConfig.payPublicKey. */
    public static String publicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String code = ex.getRequestURI().getPath().substring("/pay/".length());
        JsonObject req;
        try {
            req = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            req = new JsonObject();
        }
        JsonObject reply = answer(code, req);
        sign(reply);
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String code, JsonObject req) {
        if ("order".equals(code)) {
            String prepayId = str(req, "prepay_id");
            JsonObject reply = ok();
            reply.addProperty("prepay_id", prepayId);
            reply.addProperty("result_pay", paid.contains(prepayId) ? "SUCCESS" : "WAITING");
            return reply;
        }
        if ("payproduct".equals(code)) {
            String bankCode = str(req, "bank_code");
            String flag = str(req, "flag_pay_product");
            JsonArray products = new JsonArray();
            JsonElement all = pay.getAsJsonObject("products").get(bankCode);
            if (all != null) {
                for (JsonElement p : all.getAsJsonArray()) {
                    // flag_pay_product 1: debit cards (card_type 2) only
                    if (!"1".equals(flag) || "2".equals(str(p.getAsJsonObject(), "card_type"))) {
                        products.add(p);
                    }
                }
            }
            JsonObject reply = ok();
            reply.addProperty("bank_code", bankCode);
            reply.addProperty("flag_pay_product", flag);
            reply.addProperty("product_list", products.toString());
            return reply;
        }
        JsonObject user = null;
        for (JsonElement u : pay.getAsJsonArray("users")) {
            if (str(u.getAsJsonObject(), "user_id").equals(str(req, "user_id"))) {
                user = u.getAsJsonObject();
            }
        }
        if (!"bankcards".equals(code) && !"pwdverify".equals(code) && !"user".equals(code)) {
            return error("9001", "未知请求");
        }
        if (user == null) {
            return error("3001", "用户不存在");
        }
        JsonObject reply = ok();
        reply.addProperty("user_id", str(user, "user_id"));
        if ("bankcards".equals(code)) {
            reply.addProperty("agreement_list", user.getAsJsonArray("cards").toString());
        } else if ("pwdverify".equals(code)) {
            if (!str(user, "pwd_pay").equals(str(req, "pwd_pay"))) {
                return error("3002", "支付密码错误");
            }
        } else {
            reply.addProperty("name_user", str(user, "name_user"));
            reply.addProperty("mob_bind", str(user, "mob_bind"));
        }
        return reply;
    }

    private static JsonObject ok() {
        return error("0000", "交易成功");
    }

    private static JsonObject error(String code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ret_code", code);
        reply.addProperty("ret_msg", msg);
        return reply;
    }

    private static String str(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static void sign(JsonObject reply) {
        TreeMap<String, String> fields = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : reply.entrySet()) {
            fields.put(e.getKey(), e.getValue().getAsString());
        }
        StringBuilder src = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (!e.getValue().isEmpty()) {
                src.append(src.length() == 0 ? "" : "&").append(e.getKey()).append("=").append(e.getValue());
            }
        }
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(src.toString().getBytes(StandardCharsets.UTF_8));
            reply.addProperty("sign", Base64.getEncoder().encodeToString(signature.sign()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
