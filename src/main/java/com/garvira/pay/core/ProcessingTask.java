/*
 * Fetches pay products from the gateway and stores the reply in PaymentSession.payProducts. The
 * given JSON is timestamped, signed and posted to the payproduct path. The reply is stored only
 * after BaseQueryTask's signature and ret_code checks pass. A failure falls to the base onError
 * toast and leaves the previously stored value in place.
 */
package com.garvira.pay.core;

import android.content.Context;

import com.garvira.pay.model.PaymentSession;
import com.garvira.pay.query.BaseQueryTask;
import com.garvira.pay.query.RequestType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取支付产品的Task，应答存入PaymentSession.
 */
public class ProcessingTask extends BaseQueryTask {

    private PayProductRequest request;

    public ProcessingTask(PayProductRequest request, Context context, int titleId) {
        super(context, titleId);
        this.request = request;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        JSONObject json = (JSONObject) objects[0];
        try {
            this.prepareParams(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.sendRequest(json, RequestType.PAY_PRODUCT.code);
    }

    @Override
    public void onResult(JSONObject jsonResult) {
        PaymentSession.payProducts = jsonResult;
    }
}
