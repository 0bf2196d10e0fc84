// Stand-in for an outside HTTP helper library (a wrapper over OkHttp): one request and its reply.
package com.http;

import com.http.callback.ProgressCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request (url, form fields, a file to download or to upload) and, once done, its reply.
 */
public class HttpInfo {

    String url;
    final Map<String, String> params = new LinkedHashMap<>();
    DownloadFileInfo downloadFile;
    String uploadName;
    String uploadPath;
    ProgressCallback uploadListener;

    boolean successful;
    String responseText;
    String errorText;

    public static Builder builder() {
        return new Builder();
    }

    /** The reply's body; for a download, the saved file's path. */
    public String getResponseText() {
        return responseText;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /** Why the request failed: the I/O error or the HTTP status. */
    public String getErrorText() {
        return errorText;
    }

    public static class Builder {
        private final HttpInfo info = new HttpInfo();

        public Builder setUrl(String url) {
            info.url = url;
            return this;
        }

        public Builder addParam(String key, String value) {
            info.params.put(key, value);
            return this;
        }

        public Builder addParams(Map<String, String> params) {
            info.params.putAll(params);
            return this;
        }

        public Builder addDownloadFile(DownloadFileInfo file) {
            info.downloadFile = file;
            return this;
        }

        public Builder addUploadFile(String name, String path, ProgressCallback listener) {
            info.uploadName = name;
            info.uploadPath = path;
            info.uploadListener = listener;
            return this;
        }

        public HttpInfo build() {
            return info;
        }
    }
}
