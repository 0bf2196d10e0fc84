/*
 * Runs one gateway request per task. A modal progress dialog shows on the main thread, the HTTP
 * POST runs in the background, and the checked outcome comes back on the main thread. Subclasses
 * call prepareParams, then sendRequest with a RequestType code. onPostExecute then calls exactly
 * one of onResult or onError, checking in order for no reply, a failed RSA signature check, and a
 * ret_code other than 0000. The base onError only shows a toast.
 */
package com.garvira.pay.query;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garvira.pay.config.EncodedConfig;
import com.garvira.pay.core.PayTypeUtils;
import com.garvira.pay.core.SignUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网关请求Task：显示处理中，后台上送请求，应答验签后交给onResult，失败交给onError.
 */
public abstract class BaseQueryTask extends AsyncTask<Object, Void, Object> {

    protected Context context;

    private int titleId;

    private ProgressDialog progressDialog;

    public BaseQueryTask(Context context, int titleId) {
        this.context = context;
        this.titleId = titleId;
    }

    /**
     * 以JSONObject[]交给doInBackground（子类按JSONObject[]取参数）.
     */
    public AsyncTask<Object, Void, Object> execute(JSONObject json) {
        // Uses the serial executor, so tasks queue and run one after another. The single JSON is
        // wrapped in an array so doInBackground receives it as objects[0].
        return executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Object[]) new JSONObject[]{json});
    }

    @Override
    protected void onPreExecute() {
        // The dialog is indeterminate and not cancelable, so it stays until onPostExecute
        // dismisses it.
        progressDialog = ProgressDialog.show(context, null, context.getString(titleId), true, false);
    }

    /**
     * 补充公共参数并加签.
     */
    protected void prepareParams(JSONObject json) throws JSONException {
        // The timestamp is put before signing, so it is among the fields the signer sees.
        json.put("time_stamp", new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date()));
        SignUtils.addSha256Sign(json, "");
    }

    /**
     * 上送请求到网关.
     *
     * @param json 请求参数
     * @param code 请求类型
     * @return 网关应答，网络失败时为null
     */
    protected JSONObject sendRequest(JSONObject json, String code) {
        HttpURLConnection conn = null;
        try {
            // The request type code is appended straight onto the base URL, so PAY_ORDER posts to
            // the base URL followed by "order".
            conn = (HttpURLConnection) new URL(EncodedConfig.payUrl + code).openConnection();
            // Allows 15 seconds each for connecting and reading. A timeout lands in the catch and
            // returns null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(json.toString().getBytes("UTF-8"));
            out.close();

            // An error status of 400 or above makes getInputStream throw, and that is reported the
            // same way as a network failure.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int n;
            while ((n = in.read(bytes)) != -1) {
                buffer.write(bytes, 0, n);
            }
            in.close();
            return PayTypeUtils.parseJsonObject(buffer.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            // onPostExecute turns this null into code 9999.
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object obj) {
        JSONObject result = (JSONObject) obj;
        // The dialog is dismissed on every path, before any callback runs.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (result == null) {
            onError("9999", "网络连接失败");
        } else if (!SignUtils.verifyRsaSign(result)) {
            onError("9998", "应答验签失败");
        } else if ("0000".equals(result.optString("ret_code"))) {
            onResult(result);
        } else {
            onError(result.optString("ret_code"), result.optString("ret_msg"));
        }
    }

    public abstract void onResult(JSONObject jsonResult);

    public void onError(String code, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
