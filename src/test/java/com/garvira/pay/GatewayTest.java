/*
 * Runs the SDK's network tasks against the local PayGateway server. AppTestSupport.startServer
 * starts it before each test, together with a fresh Robolectric activity. Work posted to the main
 * looper only runs while waitFor idles it. Callbacks record strings or lists in got, and the
 * helpers clear got first, so index 0 is always the newest answer. pay wraps PayEntry.pay with a
 * Handler, and products drives PayProductRequest through the static PaymentSession fields.
 */
package com.garvira.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garvira.pay.config.EncodedConfig;
import com.garvira.pay.core.PayProductRequest;
import com.garvira.pay.core.SignUtils;
import com.garvira.pay.model.BankCard;
import com.garvira.pay.model.PayTypeInfo;
import com.garvira.pay.model.PaymentSession;
import com.garvira.pay.query.BankCardQueryTask;
import com.garvira.pay.query.PayPwdVerifyTask;
import com.garvira.pay.query.SingleUserQueryTask;
import com.quarilix.lianjinapp.AppTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import server.PayGateway;

/** The SDK's requests to the pay gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {

    private Activity activity;
    /** what the callbacks received: "result", "error CODE", "cards" */
    private final List<Object> got = new ArrayList<Object>();

    @Before
    public void startGateway() {
        AppTestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline is 10 seconds. Each round runs all pending main-looper work, then sleeps 10
        // ms so background threads can progress. The final assertion checks again, so success
        // right at the deadline still passes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.call());
    }

    private void waitForOne() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !got.isEmpty();
            }
        });
    }

    private Message pay(String prepayId) throws Exception {
        final Message[] msg = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // Message.obtain(m) takes a copy, because the looper recycles the original once
                // handleMessage returns.
                msg[0] = Message.obtain(m);
            }
        };
        PayEntry.pay(activity, handler, prepayId, 1, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return msg[0] != null;
            }
        });
        // Every case here reports with what == 1; the payload is in obj.
        assertEquals(1, msg[0].what);
        return msg[0];
    }

    @Test
    public void payEntryPostsEmptyForUnpaidAndTheReplyWhenMarkedPaid() throws Exception {
        // An order not yet marked paid gives an empty JSONObject.
        assertEquals(0, ((JSONObject) pay("P-unpaid").obj).length());

        // markPaid makes the gateway answer SUCCESS for this prepay id.
        PayGateway.markPaid("P-paid");
        JSONObject reply = (JSONObject) pay("P-paid").obj;
        assertEquals("SUCCESS", reply.getString("result_pay"));
        assertEquals("P-paid", reply.getString("prepay_id"));
        assertTrue(SignUtils.verifyRsaSign(reply));

        // a reply the SDK cannot verify is not taken
        EncodedConfig.payPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCSS/DiwdCf/aZsxxcacDnooGph3d2JOj5GXWi+q3gznZauZjkNP8SKl3J2liP0O6rU/Y/29+IUe+GTMhMOFJuZm1htAtKiu5ekW0GlBMWxf4FPkYlQkPE0FtaoMP3gYfh+OwI+fIRrpW3ySn3mScnc6Z700nU/VYrRkfcSCbSnRwIDAQAB";
        // With a public key that did not sign the gateway reply, verification fails and the SDK
        // posts an empty object again.
        assertEquals(0, ((JSONObject) pay("P-paid").obj).length());
    }

    @Test
    public void bankCardsReachOnBankCards() throws Exception {
        // Each anonymous task overrides only the callback its case expects, so an unexpected
        // callback leaves got empty and waitForOne times out.
        new BankCardQueryTask(activity, R.string.agg_processing) {
            @Override
            public void onBankCards(ArrayList<BankCard> data) {
                got.add(data);
            }
        }.execute(new JSONObject().put("user_id", "u1"));
        waitForOne();
        @SuppressWarnings("unchecked")
        List<BankCard> cards = (List<BankCard>) got.get(0);
        assertEquals(2, cards.size());
        assertEquals("工商银行", cards.get(0).bankName);
        assertEquals("01020000", cards.get(0).bankCode);
        assertEquals("3", cards.get(1).cardType);

        got.clear();
        new BankCardQueryTask(activity, R.string.agg_processing) {
            @Override
            public void onError(String code, String msg) {
                got.add("error " + code);
            }
        }.execute(new JSONObject().put("user_id", "nobody"));
        waitForOne();
        // An unknown user id comes back as error code 3001.
        assertEquals("error 3001", got.get(0));
    }

    private void pwd(String userId, String pwd) throws Exception {
        got.clear();
        new PayPwdVerifyTask(activity, R.string.agg_processing) {
            @Override
            public void onResult(JSONObject jsonResult) {
                got.add("result " + jsonResult.optString("user_id"));
            }

            @Override
            public void onError(String code, String msg) {
                // The base onError runs first, then the code is recorded.
                super.onError(code, msg);
                got.add("error " + code);
            }
        }.execute(new JSONObject().put("user_id", userId).put("pwd_pay", pwd));
        waitForOne();
    }

    private void user(String userId) throws Exception {
        got.clear();
        new SingleUserQueryTask(activity, R.string.agg_processing) {
            @Override
            public void onResult(JSONObject jsonResult) {
                // The result string joins name_user and mob_bind with a space.
                got.add("result " + jsonResult.optString("name_user") + " " + jsonResult.optString("mob_bind"));
            }

            @Override
            public void onError(String code, String msg) {
                got.add("error " + code);
            }
        }.execute(new JSONObject().put("user_id", userId));
        waitForOne();
    }

    @Test
    public void payPasswordAndUserQueries() throws Exception {
        // The correct password returns the user id, a wrong one gives 3002, and an unknown user
        // gives 3001, the same code the card query uses.
        pwd("u1", "123456");
        assertEquals("result u1", got.get(0));
        pwd("u1", "000000");
        assertEquals("error 3002", got.get(0));
        pwd("nobody", "123456");
        assertEquals("error 3001", got.get(0));
        user("u2");
        assertEquals("result 李四 13800138002", got.get(0));
        user("nobody");
        assertEquals("error 3001", got.get(0));
    }

    private JSONObject products(String... payTypes) throws Exception {
        // Both static PaymentSession fields are reset first. payTypes gets keys only, and clearing
        // payProducts lets waitFor notice the new reply.
        PaymentSession.payTypes = new HashMap<String, PayTypeInfo>();
        for (String type : payTypes) {
            PaymentSession.payTypes.put(type, new PayTypeInfo());
        }
        PaymentSession.payProducts = null;
        // Bank code 01020000 is the one carried by u1's first card.
        new PayProductRequest(activity, "01020000").submit();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PaymentSession.payProducts != null;
            }
        });
        return PaymentSession.payProducts;
    }

    @Test
    public void payProductsFollowFlagPayProduct() throws Exception {
        JSONObject debitOnly = products("D");
        // With only type D the reply has flag_pay_product 1 and one product; with 2 and D it has 0
        // and two products. product_list arrives as a JSON string and is parsed again.
        assertEquals("1", debitOnly.getString("flag_pay_product"));
        assertEquals(1, new JSONArray(debitOnly.getString("product_list")).length());

        JSONObject all = products("2", "D");
        assertEquals("0", all.getString("flag_pay_product"));
        JSONArray list = new JSONArray(all.getString("product_list"));
        assertEquals(2, list.length());
        assertNotNull(list.getJSONObject(1).getString("product_name"));
    }
}
