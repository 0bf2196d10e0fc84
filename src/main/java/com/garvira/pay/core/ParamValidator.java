/*
 * Checks a payment request JSON field by field and returns the name of the first field that fails,
 * or an empty string when everything passes. validate chooses pay rules (type 1) or platform rules
 * (type 2). Both run checkBaseParams first and look at the mode's extra fields only when the base
 * fields pass. Format checks go to ValueChecker and amount arithmetic to AmountUtils.
 * isShareDataValid, shared by both modes, parses the split-payment string and checks party count,
 * party identity and the remaining order amount. The order of checks decides which field is
 * reported when several are bad.
 */
package com.garvira.pay.core;

import android.text.TextUtils;

import org.json.JSONObject;

public class ParamValidator {

    /**
     * Pay-mode extras: optional fields are validated only when present, and then secured_partner
     * must differ from both col_oidpartner and oid_partner. Returns the first offending field
     * name, or an empty string.
     */
    public static String checkPayExtras(JSONObject json) {
        String oidPartner = json.optString("oid_partner");
        String colUserId = json.optString("col_userid");
        String colOidPartner = json.optString("col_oidpartner");
        String securedPartner = json.optString("secured_partner");

        if (!TextUtils.isEmpty(securedPartner) && !ValueChecker.isValidPartnerId(securedPartner)) {
            return "secured_partner";
        }

        // Split-payment data is checked against the parties that may not take a share, so
        // col_userid, col_oidpartner and secured_partner are passed along with the order amount.
        String sharingData = json.optString("shareing_data");
        if (!TextUtils.isEmpty(sharingData)) {
            String moneyOrder = json.optString("money_order");
            if (!isShareDataValid(sharingData, moneyOrder, colUserId, colOidPartner, securedPartner)) {
                return "shareing_data";
            }
        }

        String mobBind = json.optString("mob_bind");
        if (!TextUtils.isEmpty(mobBind) && !ValueChecker.isValidMobile(mobBind)) {
            return "mob_bind";
        }

        boolean isAppRequest = !TextUtils.isEmpty(colOidPartner);
        if (isAppRequest) {
            if (!ValueChecker.isValidPartnerId(colOidPartner)) {
                return "col_oidpartner";
            }
        }

        boolean isSdkExpressPay = !TextUtils.isEmpty(colUserId);
        if (isSdkExpressPay) {
            if (!ValueChecker.isValidUserId(colUserId)) {
                return "col_userid";
            }
        }

        // The equality checks run after all format checks, so a malformed col_oidpartner is
        // reported as col_oidpartner before any clash with secured_partner is looked at.
        boolean isSdkPartner = !TextUtils.isEmpty(securedPartner) && !TextUtils
                .isEmpty(colOidPartner);
        if (isSdkPartner) {
            if (securedPartner.equals(colOidPartner)) {
                return "secured_partner";
            }
        }

        boolean isSdk = !TextUtils.isEmpty(securedPartner) && !TextUtils.isEmpty(oidPartner);
        if (isSdk) {
            if (securedPartner.equals(oidPartner)) {
                return "secured_partner";
            }
        }

        return "";
    }

    /**
     * requestType 1 selects pay rules and 2 selects platform rules; any other value skips every
     * check and returns an empty string, which callers read as valid.
     */
    public static String validate(JSONObject json, int requestType) {

        String invalidField = "";
        if (requestType == 1) {
            invalidField = validatePayParams(json);
        } else if (requestType == 2) {
            invalidField = validatePlatformParams(json);
        }

        return invalidField;
    }

    /**
     * Returns true only when shareData passes ValueChecker's format check and has an allowed
     * number of entries. Every entry must also be well formed and must not pay one of the
     * request's own parties. Finally, the order amount must exceed the sum of the shares by at
     * least 0.01.
     */
    private static boolean isShareDataValid(String shareData, String moneyOrder, String colUserId,
            String colOidPartner, String securedPartner) {

        if (!ValueChecker.isValidShareData(shareData)) {
            return false;
        }

        // Entries are separated by '|' and the fields of an entry by '^'. String.split drops
        // trailing empty pieces, so a trailing '|' adds no entry, but an empty entry in the middle
        // is rejected below.
        String[] shareDataList = shareData.split("\\|");

        // 含担保的分账，最多可分账9户；不含担保分账，最多可分账2户
        boolean shareFlag = (!TextUtils.isEmpty(securedPartner) && shareDataList.length <= 10) ||
                (TextUtils.isEmpty(securedPartner) && shareDataList.length <= 3);
        // With a secured partner up to 10 entries pass this gate, without one up to 3; e.g. four
        // entries and no secured_partner return false immediately.
        if (shareFlag) {

            // AmountUtils.add takes string amounts, so the running double total is turned back
            // into a string on each round.
            double totalShareFee = 0;
            for (int i = 0; i < shareDataList.length; i++) {

                String shareInfo = shareDataList[i];
                if (!ValueChecker.isEmptyValue(shareInfo)) {
                    String[] shareInfoList = shareInfo.split("\\^");

                    boolean invalid = shareInfoList.length < 4 || (!ValueChecker
                            .isValidUserId(shareInfoList[0]) && !ValueChecker.isValidPartnerId(shareInfoList[0])) ||
                            !ValueChecker.isValidPersonFlag(shareInfoList[1]) ||
                            !ValueChecker.isValidAmount(shareInfoList[2]) ||
                            ValueChecker.isEmptyValue(shareInfoList[3]);
                    // An entry needs at least four fields: a user or partner id, a person flag, an
                    // amount and a non-empty fourth value; fields beyond the fourth are ignored.
                    if (invalid) {
                        return false;
                    }

                    // “自然人标识”：0-自然人；1-非自然人
                    boolean checkFlag = ("0".equals(shareInfoList[1]) && shareInfoList[0]
                            .equals(colUserId))
                            || ("1".equals(shareInfoList[1]) &&
                            (shareInfoList[0].equals(colOidPartner) || shareInfoList[0]
                                    .equals(securedPartner)));
                    // A flag-0 share may not go to the paying user, and a flag-1 share may not go
                    // to col_oidpartner or the secured partner. Platform mode passes an empty user
                    // id, so only the flag-1 rule can trigger there.
                    if (checkFlag) {
                        return false;
                    }

                    totalShareFee = AmountUtils
                            .add(String.valueOf(totalShareFee), shareInfoList[2]);
                } else {
                    return false;
                }
            }

            // The order amount minus the total share must be at least 0.01. For example,
            // money_order 100 with shares 60 and 30 leaves 10 and passes, while shares totalling
            // 100 leave 0 and fail.
            return !(AmountUtils.subtract(moneyOrder, String.valueOf(totalShareFee)) < 0.01);
        }

        return false;
    }

    /**
     * 系统校验上送参数.
     *
     * @param json json数据.
     * @return 如果均为合法则为空，否则为不合法的字段名.
     */
    public static String checkPlatformExtras(JSONObject json) {

        // Platform-mode extras: each optional field is format-checked only when present, then
        // split-payment data, then secured_partner must differ from oid_partner and platform.
        String platform = json.optString("platform");
        if (!TextUtils.isEmpty(platform)) {
            if (!ValueChecker.isValidPartnerId(platform)) {
                return "platform";
            }
        }

        String mobBind = json.optString("mob_bind");
        if (!TextUtils.isEmpty(mobBind) && !ValueChecker.isValidMobile(mobBind)) {
            return "mob_bind";
        }

        String nameUser = json.optString("name_user");
        if (!TextUtils.isEmpty(nameUser)) {
            if (!ValueChecker.isValidUserName(nameUser)) {
                return "name_user";
            }
        }

        String oidPartner = json.optString("oid_partner");
        if (!TextUtils.isEmpty(oidPartner)) {
            if (!ValueChecker.isValidPartnerId(oidPartner)) {
                return "oid_partner";
            }
        }

        String securedPartner = json.optString("secured_partner");
        if (!TextUtils.isEmpty(securedPartner)) {
            if (!ValueChecker.isValidPartnerId(securedPartner)) {
                return "secured_partner";
            }
        }

        String shareingData = json.optString("shareing_data");
        if (!TextUtils.isEmpty(shareingData)) {
            String moneyOrder = json.optString("money_order");
            // No paying user exists in platform mode, so an empty user id is passed and
            // oid_partner takes the col_oidpartner role in the flag-1 rule.
            if (!isShareDataValid(shareingData, moneyOrder, "", oidPartner, securedPartner)) {
                return "shareing_data";
            }
        }

        // 确认担保与商编
        if (!TextUtils.isEmpty(securedPartner) && !TextUtils.isEmpty(oidPartner) && securedPartner
                .equals(oidPartner)) {
            return "secured_partner";
        }

        // 确认担保与平台
        if (!TextUtils.isEmpty(securedPartner) && !TextUtils.isEmpty(platform) && securedPartner
                .equals(platform)) {
            return "secured_partner";
        }

        return "";
    }

    /**
     * Runs the base checks, then the pay extras only if they passed; the inner empty check turns a
     * null into an empty string, so the result is never null.
     */
    private static String validatePayParams(JSONObject json) {

        String errKey = checkBaseParams(json);
        if (TextUtils.isEmpty(errKey)) {
            errKey = checkPayExtras(json);
            if (TextUtils.isEmpty(errKey)) {
                errKey = "";
            }
        }

        return errKey;
    }

    /**
     * Same sequence as validatePayParams, with the platform extras as the second stage.
     */
    private static String validatePlatformParams(JSONObject json) {

        String errKey = checkBaseParams(json);
        if (TextUtils.isEmpty(errKey)) {
            errKey = checkPlatformExtras(json);
            if (TextUtils.isEmpty(errKey)) {
                errKey = "";
            }
        }

        return errKey;
    }

    /**
     * Returns "all" for a null object. Otherwise every base field is required: optString yields an
     * empty string for a missing key, and each ValueChecker call then decides. Fields are checked
     * in a fixed order and only the first failure is reported.
     */
    private static String checkBaseParams(JSONObject json) {

        String errKey = "";

        if (json == null) {
            return "all";
        }

        String userId = json.optString("user_id");
        if (!ValueChecker.isValidUserId(userId)) {
            return "user_id";
        }

        String oidPartner = json.optString("oid_partner");
        if (!ValueChecker.isValidPartnerId(oidPartner)) {
            return "oid_partner";
        }

        String signType = json.optString("sign_type");
        if (!ValueChecker.isValidSignType(signType)) {
            return "sign_type";
        }

        String sign = json.optString("sign");
        if (!ValueChecker.isValidSign(sign)) {
            return "sign";
        }

        String busiPartner = json.optString("busi_partner");
        if (!ValueChecker.isValidBusiPartner(busiPartner)) {
            return "busi_partner";
        }

        String noOrder = json.optString("no_order");
        if (!ValueChecker.isValidOrderNo(noOrder)) {
            return "no_order";
        }

        String dtOrder = json.optString("dt_order");
        if (!ValueChecker.isValidOrderDate(dtOrder)) {
            return "dt_order";
        }

        String nameGoods = json.optString("name_goods");
        if (!ValueChecker.isValidGoodsName(nameGoods)) {
            return "name_goods";
        }

        String moneyOrder = json.optString("money_order");
        if (!ValueChecker.isValidAmount(moneyOrder)) {
            return "money_order";
        }

        String notifyUrl = json.optString("notify_url");
        if (!ValueChecker.isValidNotifyUrl(notifyUrl)) {
            return "notify_url";
        }

        String riskItem = json.optString("risk_item");
        if (!ValueChecker.isValidRiskItem(riskItem)) {
            return "risk_item";
        }

        return errKey;
    }
}
