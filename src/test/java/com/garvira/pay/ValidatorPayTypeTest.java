/*
 * Tests ParamValidator and PayTypeUtils. validate returns an empty string for a good order, the
 * name of the first failing field otherwise, and "all" for a null order. order builds a fully
 * valid order, and check replaces one field and validates with mode 1. A non-empty
 * EncodedConfig.settings.payType overrides the channel map in PayTypeUtils, which is why it is
 * reset after each test.
 */
package com.garvira.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.garvira.pay.config.EncodedConfig;
import com.garvira.pay.core.ParamValidator;
import com.garvira.pay.core.PayTypeUtils;
import com.garvira.pay.model.DeviceInfoModel;
import com.garvira.pay.model.PayTypeInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** ParamValidator and PayTypeUtils. */
@RunWith(RobolectricTestRunner.class)
public class ValidatorPayTypeTest {

    private static JSONObject order() throws Exception {
        return new JSONObject().put("user_id", "u1").put("oid_partner", "201800000001")
                .put("sign_type", "RSA").put("sign", "abc").put("busi_partner", "101001")
                .put("no_order", "NO20240101").put("dt_order", "20240101120000")
                .put("name_goods", "商品").put("money_order", "100.00")
                .put("notify_url", "http://127.0.0.1/notify").put("risk_item", "{\"frms_ware_category\":\"2009\"}");
    }

    private static String check(String key, String value) throws Exception {
        // put replaces the existing value, so exactly one field differs from the good order.
        return ParamValidator.validate(order().put(key, value), 1);
    }

    @After
    public void resetPayType() {
        // payType is static; if it stayed set, later resolvePayType cases would follow it instead
        // of the map.
        EncodedConfig.settings.payType = "";
    }

    @Test
    public void goodOrdersAreValidAndBaseFieldsAreChecked() throws Exception {
        assertEquals("", ParamValidator.validate(order(), 1));
        assertEquals("", ParamValidator.validate(order(), 2));
        assertEquals("all", ParamValidator.validate(null, 1));
        assertEquals("user_id", check("user_id", ""));
        assertEquals("sign_type", check("sign_type", "XX"));
        assertEquals("busi_partner", check("busi_partner", "10"));
        // Month 13 is rejected, so dt_order is checked as a real date and not only for 14 digits.
        assertEquals("dt_order", check("dt_order", "20241301120000"));
        assertEquals("name_goods", check("name_goods", ""));
        // An ftp URL is refused for notify_url.
        assertEquals("notify_url", check("notify_url", "ftp://x"));
        assertEquals("risk_item", check("risk_item", "not json"));
        // the first bad field wins
        assertEquals("oid_partner", ParamValidator.validate(order().put("oid_partner", "x").put("no_order", "#"), 1));
    }

    @Test
    public void amountsAndShareData() throws Exception {
        // Zero and three decimal places are both refused for money_order.
        assertEquals("money_order", check("money_order", "0"));
        assertEquals("money_order", check("money_order", "1.234"));
        // Entries are split on '|' and each has four '^' fields. Here 30.00 + 20.00 = 50.00 stays
        // below the order's 100.00, and a second field of 0 or 1 passes.
        assertEquals("", check("shareing_data", "u2^0^30.00^分账|201800000002^1^20.00^分账"));
        // the shares may not reach the order amount
        assertEquals("shareing_data", check("shareing_data", "u2^0^60.00^a|u3^0^40.00^b"));
        // A second field of 2 fails, an entry with only three fields fails, and four entries fail
        // even though they add up to only 4.
        assertEquals("shareing_data", check("shareing_data", "u2^2^30.00^a"));
        assertEquals("shareing_data", check("shareing_data", "u2^0^30.00"));
        assertEquals("shareing_data", check("shareing_data", "a^0^1^a|b^0^1^b|c^0^1^c|d^0^1^d"));
        // no share to the paying user
        assertEquals("shareing_data", ParamValidator.checkPayExtras(order().put("col_userid", "u2")
                .put("shareing_data", "u2^0^30.00^a")));
    }

    @Test
    public void mobileAndPartnerIds() throws Exception {
        assertEquals("mob_bind", check("mob_bind", "12345"));
        // A five-digit number fails, while this 11-digit one passes.
        assertEquals("", check("mob_bind", "13800138001"));
        assertEquals("secured_partner", check("secured_partner", "abc"));
        // secured_partner fails both when it is not numeric and when it equals oid_partner
        // 201800000001.
        assertEquals("secured_partner", check("secured_partner", "201800000001"));
        assertEquals("col_oidpartner", check("col_oidpartner", "x1"));
        assertEquals("col_userid", check("col_userid", "bad id!"));
        // A secured_partner equal to col_oidpartner is refused as well.
        assertEquals("secured_partner", ParamValidator.checkPayExtras(new JSONObject()
                .put("secured_partner", "201800000009").put("col_oidpartner", "201800000009")));
        // Mode 2 also checks platform and name_user: "p1" fails, and a 21-character name fails.
        assertEquals("platform", ParamValidator.validate(order().put("platform", "p1"), 2));
        assertEquals("name_user", ParamValidator.validate(order().put("name_user", "一二三四五六七八九十一二三四五六七八九十一"), 2));
        // A platform equal to secured_partner fails, while a platform on its own passes.
        assertEquals("secured_partner", ParamValidator.checkPlatformExtras(new JSONObject()
                .put("platform", "201800000009").put("secured_partner", "201800000009")));
        assertEquals("", ParamValidator.checkPlatformExtras(new JSONObject().put("platform", "201800000009")));
    }

    private static Map<String, PayTypeInfo> types(String... keys) {
        // Only the keys matter; every value is an empty PayTypeInfo.
        Map<String, PayTypeInfo> map = new HashMap<String, PayTypeInfo>();
        for (String key : keys) {
            map.put(key, new PayTypeInfo());
        }
        return map;
    }

    @Test
    public void resolvePayTypeFromTheReleaseSetting() {
        // Each case is {setting, second argument, expected}, with a map holding only "3". Settings
        // 2 and 3 resolve within the pair 2/3, and M and N within the pair M/N: "1" picks 3 or N,
        // "0" picks 2 or M. D stays D whatever the argument.
        String[][] cases = {{"2", "1", "3"}, {"2", "0", "2"}, {"3", "0", "2"}, {"3", "1", "3"},
                {"M", "1", "N"}, {"N", "0", "M"}, {"D", "1", "D"}};
        for (String[] c : cases) {
            EncodedConfig.settings.payType = c[0];
            assertEquals(c[0] + "/" + c[1], c[2], PayTypeUtils.resolvePayType(types("3"), c[1]));
        }
        EncodedConfig.settings.payType = "D";
        // With the setting D or N, isDebitOnly and isMobileOnly return true even though the map
        // holds only "2".
        assertTrue(PayTypeUtils.isDebitOnly(types("2")));
        EncodedConfig.settings.payType = "N";
        assertTrue(PayTypeUtils.isMobileOnly(types("2")));
    }

    @Test
    public void resolvePayTypeFromTheChannel() {
        // With no setting the map decides: when 2 and 3 are both present, "1" picks 3 and "0"
        // picks 2, and likewise N or M for the mobile pair.
        assertEquals("3", PayTypeUtils.resolvePayType(types("2", "3"), "1"));
        assertEquals("2", PayTypeUtils.resolvePayType(types("2", "3"), "0"));
        assertEquals("D", PayTypeUtils.resolvePayType(types("D"), "1"));
        assertEquals("N", PayTypeUtils.resolvePayType(types("N", "M"), "1"));
        assertEquals("M", PayTypeUtils.resolvePayType(types("N", "M"), "0"));
        // The result falls back to 2 when the argument is empty, the map is empty, or the map is
        // null.
        assertEquals("2", PayTypeUtils.resolvePayType(types("3"), ""));
        assertEquals("2", PayTypeUtils.resolvePayType(types(), "1"));
        assertEquals("2", PayTypeUtils.resolvePayType(null, "1"));
        // selectPayType returns the only type when there is just one; otherwise 2 wins over D and
        // M wins over N.
        assertEquals("D", PayTypeUtils.selectPayType(types("D")));
        assertEquals("M", PayTypeUtils.selectPayType(types("M", "N")));
        assertEquals("2", PayTypeUtils.selectPayType(types("2", "D")));
        // Adding a second type means a map is no longer debit-only or mobile-only.
        assertFalse(PayTypeUtils.isDebitOnly(types("D", "3")));
        assertFalse(PayTypeUtils.isMobileOnly(types("M", "D")));
    }

    @Test
    public void jsonDeviceInfoAndChecks() throws Exception {
        assertEquals("1", PayTypeUtils.parseJsonObject("{\"a\":\"1\"}").getString("a"));
        // Invalid or empty text gives null instead of throwing.
        assertNull(PayTypeUtils.parseJsonObject("not json"));
        assertNull(PayTypeUtils.parseJsonObject(""));

        Application app = RuntimeEnvironment.getApplication();
        // collectDeviceInfo fills the DeviceInfoModel singleton, which is read back through
        // getInstance.
        PayTypeUtils.collectDeviceInfo(app);
        DeviceInfoModel model = DeviceInfoModel.getInstance();
        assertEquals(app.getPackageName(), model.getPackName());
        assertFalse(model.getImei().isEmpty());
        assertFalse(model.getMachineId().contains("-"));

        // These SDK-level answers hold for the API level Robolectric uses for this test.
        assertTrue(PayTypeUtils.hasModernSdk());
        assertFalse(PayTypeUtils.isAndroidNougat());
        // The permission check is false until the shadow application grants READ_PHONE_STATE.
        assertFalse(PayTypeUtils.hasPhoneStatePermission(app));
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        assertTrue(PayTypeUtils.hasPhoneStatePermission(app));
    }
}
