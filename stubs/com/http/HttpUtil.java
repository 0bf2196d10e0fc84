// Stand-in for an outside HTTP helper library (a wrapper over OkHttp): the request runner.
package com.http;

import android.os.Handler;
import android.os.Looper;

import com.http.callback.HttpCallback;
import com.jalnobex.body.ProgressRequestBody;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Runs HttpInfo requests on OkHttp's threads with OkHttpConfig's client and reports on the main
 * thread: HttpUtil.builder().setRequestMode(1).build(tag).doGetAsync(info, callback).
 */
public class HttpUtil {

    private OkHttpClient client = OkHttpConfig.client();
    private Object tag;

    public static HttpUtil builder() {
        return new HttpUtil();
    }

    /** Taken as given; every request here is asynchronous. */
    public HttpUtil setRequestMode(int mode) {
        return this;
    }

    /** Connect, read and write timeouts for this helper's requests, in seconds. */
    public HttpUtil setTimeout(int seconds) {
        client = client.newBuilder()
                .connectTimeout(seconds, TimeUnit.SECONDS)
                .readTimeout(seconds, TimeUnit.SECONDS)
                .writeTimeout(seconds, TimeUnit.SECONDS)
                .build();
        return this;
    }

    public HttpUtil build(Object tag) {
        this.tag = tag;
        return this;
    }

    /** GET of info's url (the callers put any query in the url). */
    public void doGetAsync(final HttpInfo info, final HttpCallback callback) {
        enqueue(new Request.Builder().url(info.url).tag(tag).build(), info, callback);
    }

    /** POST of info's params as form fields. */
    public void doPostAsync(final HttpInfo info, final HttpCallback callback) {
        FormBody.Builder form = new FormBody.Builder(OkHttpConfig.charset);
        for (Map.Entry<String, String> param : info.params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        enqueue(new Request.Builder().url(info.url).tag(tag).post(form.build()).build(), info, callback);
    }

    /** Saves info's download file in OkHttpConfig's download path, then tells its callback. */
    public void doDownloadFileAsync(final HttpInfo info) {
        final DownloadFileInfo file = info.downloadFile;
        final File target = new File(OkHttpConfig.downloadPath, file.saveFileName);
        client.newCall(new Request.Builder().url(file.url).tag(tag).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finish(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        finish("HTTP " + response.code());
                        return;
                    }
                    target.getParentFile().mkdirs();
                    BufferedSink sink = Okio.buffer(Okio.sink(target));
                    sink.writeAll(response.body().source());
                    sink.close();
                    info.successful = true;
                    info.responseText = target.getPath();
                    finish(null);
                } catch (IOException e) {
                    finish(e.toString());
                } finally {
                    response.close();
                }
            }

            private void finish(String error) {
                info.errorText = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        file.callback.onFinish(file.saveFileName, info);
                    }
                });
            }
        });
    }

    /**
     * POSTs info's params and upload file as multipart form data; the upload listener hears each
     * percent step, then onSuccess with the url once the server answers 2xx.
     */
    public void doUploadFileAsync(final HttpInfo info) {
        File file = new File(info.uploadPath);
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> param : info.params.entrySet()) {
            multipart.addFormDataPart(param.getKey(), param.getValue());
        }
        multipart.addFormDataPart(info.uploadName, file.getName(),
                RequestBody.create(MediaType.get("application/octet-stream"), file));
        RequestBody body = new ProgressRequestBody(multipart.build(), info.uploadListener,
                info.uploadPath, String.valueOf(tag));
        enqueue(new Request.Builder().url(info.url).tag(tag).post(body).build(), info, new HttpCallback() {
            @Override
            public void onSuccess(HttpInfo result) {
                result.uploadListener.onSuccess(result.url, result);
            }

            @Override
            public void onFailure(HttpInfo result) {
            }
        });
    }

    private void enqueue(Request request, final HttpInfo info, final HttpCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                info.errorText = e.toString();
                deliver(info, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    info.responseText = new String(response.body().bytes(), OkHttpConfig.charset);
                    info.successful = response.isSuccessful();
                    if (!info.successful) {
                        info.errorText = "HTTP " + response.code();
                    }
                } catch (IOException e) {
                    info.errorText = e.toString();
                } finally {
                    response.close();
                }
                deliver(info, callback);
            }
        });
    }

    private static void deliver(final HttpInfo info, final HttpCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (info.successful) {
                    callback.onSuccess(info);
                } else {
                    callback.onFailure(info);
                }
            }
        });
    }
}
