/*
 * Starts a payment order for a prepay id and reports the outcome to the caller's Handler as one
 * message tagged with the caller's what. pay stores the environment mode, has PayTypeUtils collect
 * device details, and builds the order JSON from the prepay id plus the IMEI, machine id and
 * package name held in DeviceInfoModel. It then runs PayOrderTask on that JSON. BaseQueryTask's
 * result handling picks either onResult or onError, and each sends exactly one message. That
 * message carries the gateway reply only when result_pay is SUCCESS, and an empty JSONObject
 * otherwise.
 */
package com.garvira.pay;

import android.content.Context;
import android.os.Handler;

import com.garvira.pay.core.PayTypeUtils;
import com.garvira.pay.core.app.AppInfoProvider;
import com.garvira.pay.model.DeviceInfoModel;
import com.garvira.pay.query.BaseQueryTask;
import com.garvira.pay.query.RequestType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付入口：按prepayId向网关下单，已支付时把网关应答，未支付或失败时把空JSONObject，以what发给handler.
 */
public class PayEntry {

    /**
     * @param context 上下文
     * @param handler 接收结果的handler
     * @param prepayId 预支付单号
     * @param what 结果消息的what
     * @param envMode 环境：1为生产
     */
    public static void pay(Context context, Handler handler, String prepayId, int what, int envMode) {
        // Kept in a static, so it applies to every later request until pay is called again with
        // another value.
        AppInfoProvider.envMode = envMode;
        PayTypeUtils.collectDeviceInfo(context);
        DeviceInfoModel device = DeviceInfoModel.getInstance();

        JSONObject order = new JSONObject();
        try {
            order.put("prepay_id", prepayId);
            order.put("imei", device.getImei());
            order.put("machine_id", device.getMachineId());
            order.put("pack_name", device.getPackName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new PayOrderTask(context, handler, what).execute(order);
    }

    private static class PayOrderTask extends BaseQueryTask {

        private Handler handler;

        private int what;

        PayOrderTask(Context context, Handler handler, int what) {
            // The string id is the processing text shown in BaseQueryTask's progress dialog while
            // the request runs.
            super(context, R.string.agg_processing);
            this.handler = handler;
            this.what = what;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            JSONObject json = (JSONObject) objects[0];
            try {
                // If signing fails it is only logged, and the unsigned JSON is still posted.
                this.prepareParams(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this.sendRequest(json, RequestType.PAY_ORDER.code);
        }

        @Override
        public void onResult(JSONObject jsonResult) {
            // 仅支付成功时交出应答
            handler.obtainMessage(what, "SUCCESS".equals(jsonResult.optString("result_pay"))
                    ? jsonResult : new JSONObject()).sendToTarget();
        }

        @Override
        public void onError(String code, String msg) {
            // The base class shows msg as a toast first. The empty JSONObject then gives the
            // caller the same signal as a reply without SUCCESS.
            super.onError(code, msg);
            handler.obtainMessage(what, new JSONObject()).sendToTarget();
        }
    }
}
