/*
 * Fetches the user's saved bank cards on a background thread and turns the reply into BankCard
 * objects. doInBackground copies the request, lets prepareParams complete it and sends it as
 * RequestType.USER_BANKCARD. The shared EncodedConfig.counter is set to 2 during the call.
 * onResult parses agreement_list and passes the list to onBankCards, which callers override.
 */
package com.garvira.pay.query;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.pay.config.EncodedConfig;
import com.garvira.pay.model.BankCard;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取用户已保存银行卡列表
 */
public class BankCardQueryTask extends BaseQueryTask {

	public BankCardQueryTask(Context context, int titleId) {
		super(context, titleId);
	}

	protected JSONObject queryBankCards(JSONObject... jsons) {
		JSONObject jsonReq = jsons[0];
		JSONObject newJson = new JSONObject();
		try {
			Iterator<String> keys = jsonReq.keys();
			String key = "";
			while (keys.hasNext()) {
				key = keys.next();
				// Values are copied through getString, so every value is sent in string form. A
				// JSONException ends the copy, but the partly built request is still sent.
				newJson.put(key, jsonReq.getString(key));
			}

			this.prepareParams(newJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// counter is shared static state, set to 2 only around this request and reset to 0
		// afterwards; if sendRequest throws, the reset does not run.
		EncodedConfig.counter = 2;
		JSONObject obj = this.sendRequest(newJson, RequestType.USER_BANKCARD.code);

		// 重置counter
		EncodedConfig.counter = 0;

		return obj;
	}

	@Override
	public void onResult(JSONObject jsonResult) {

		ArrayList<BankCard> cardList = new ArrayList<BankCard>();
		JSONArray cards = null;
		try {
			// agreement_list arrives as a string holding a JSON array. A missing or empty value,
			// or text that is not an array, leaves cards null, and the callback receives an empty
			// list.
			cards = !TextUtils.isEmpty(jsonResult
					.optString("agreement_list")) ? new JSONArray(jsonResult
					.optString("agreement_list")) : null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (cards != null && cards.length() > 0) {
			try {
				// A non-object entry throws and ends the loop, but cards parsed before it are
				// still delivered.
				for (int i = 0; i < cards.length(); i++) {
					JSONObject obj = cards.getJSONObject(i);
					BankCard card = new BankCard();
					card.cardNo = obj.optString("card_no", "");
					card.bankName = obj.optString("bank_name", "");
					card.cardType = obj.optString("card_type", "");
					card.bankCode = obj.optString("bank_code", "");
					card.flagSign = obj.optString("flag_sign", "");
					card.noAgree = obj.optString("no_agree", "");
					card.icon = obj.optString("icon", "");
					card.bindMobile = obj.optString("bind_mobile", "");
					card.cardLength = obj.optString("card_length", "");
					cardList.add(card);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		this.onBankCards(cardList);

	}

	/**
	 * Empty here; callers override it to receive the card list, which is never null.
	 */
	public void onBankCards(ArrayList<BankCard> data) {

	}

	@Override
	public void onError(String code, String msg) {
		super.onError(code, msg);

	}

	@Override
	protected Object doInBackground(Object[] objects) {
		return this.queryBankCards((JSONObject[]) objects);
	}

}
