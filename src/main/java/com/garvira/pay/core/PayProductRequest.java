/*
 * Builds the request for one bank's payment products and hands it to a ProcessingTask together
 * with the context and a processing-message resource. flag_pay_product is "1" only when app info
 * exists, the session has pay types and PayTypeUtils reports debit-only; otherwise it is "0".
 */
package com.garvira.pay.core;

import android.content.Context;

import com.garvira.pay.R;
import com.garvira.pay.core.app.AppInfoProvider;
import com.garvira.pay.model.PaymentSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取支付产品
 */
public class PayProductRequest {

	private Context context;

	private String bankCode;

	public PayProductRequest(Context context, String bankCode) {
		super();
		this.context = context;
		this.bankCode = bankCode;
	}

	public void submit() {
		JSONObject object = new JSONObject();
		try {
			object.put("api_version", "1.0");
			object.put("prod_id", "10");
			// payTypes is null-checked first because isDebitOnly calls containsKey on it when no
			// release pay type is configured.
			if (AppInfoProvider.getAppInfo(this.context) != null && PaymentSession.payTypes != null
					&& PayTypeUtils.isDebitOnly(PaymentSession.payTypes)) {
				// 仅借记卡支付接口访问
				object.put("flag_pay_product", "1");
			} else {
				// 非仅借记卡支付接口访问
				object.put("flag_pay_product", "0");
			}
			object.put("bank_code", this.bankCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new ProcessingTask(this, this.context, R.string.agg_processing)
				.execute(object);
	}

}
