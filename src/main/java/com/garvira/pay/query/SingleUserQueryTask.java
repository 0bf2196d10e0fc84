/*
 * Runs a single user-information query on a background thread. The request JSON is copied with
 * string values, completed by prepareParams and sent as RequestType.SINGLE_USER_QUERY. The shared
 * EncodedConfig.counter is set to 2 during the call and reset to 0 afterwards. onResult is empty,
 * so an override has to consume the reply.
 */
package com.garvira.pay.query;

import android.content.Context;

import com.garvira.pay.config.EncodedConfig;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单独用户信息查询Task
 */
public class SingleUserQueryTask extends BaseQueryTask {

	public SingleUserQueryTask(Context context, int titleId) {
		super(context, titleId);
	}

	protected JSONObject querySingleUser(JSONObject... jsons) {
		JSONObject jsonReq = jsons[0];
		JSONObject newJson = new JSONObject();
		try {
			Iterator<String> keys = jsonReq.keys();
			String key = "";
			while (keys.hasNext()) {
				key = keys.next();
				newJson.put(key, jsonReq.getString(key));
			}

			this.prepareParams(newJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		EncodedConfig.counter = 2;
		JSONObject obj = this.sendRequest(newJson, RequestType.SINGLE_USER_QUERY.code);

		// 重置counter
		EncodedConfig.counter = 0;

		return obj;
	}

	@Override
	public void onResult(JSONObject jsonResult) {

	}

	@Override
	public void onError(String code, String msg) {
		super.onError(code, msg);

	}

	@Override
	protected Object doInBackground(Object[] objects) {
		return this.querySingleUser((JSONObject[]) objects);
	}

}
