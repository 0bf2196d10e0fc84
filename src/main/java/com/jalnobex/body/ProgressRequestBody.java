/*
 * Wraps another OkHttp request body so that uploading it reports progress. Content type, length
 * and bytes all come from the wrapped body, and writeTo routes those bytes through a
 * ForwardingSink that counts them on their way to the real sink. Whenever the whole-number
 * percentage changes, the counts are packed into a ProgressMessage and posted to MainHandler, so
 * the listener runs on the main thread and not on the writing thread.
 */
package com.jalnobex.body;

import android.os.Message;

import com.jalnobex.callback.ProgressListener;
import com.jalnobex.handler.MainHandler;
import com.jalnobex.model.ProgressMessage;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {

  private final RequestBody body;
  /**
   * Holds the buffered counting sink from the latest writeTo call.
   */
  private BufferedSink sink;
  private final ProgressListener listener;
  private String fileId;
  private String tag;

  public ProgressRequestBody(RequestBody body, ProgressListener listener, String fileId, String tag) {
      this.listener = listener;
      this.body = body;
      this.fileId = fileId;
      this.tag = tag;
  }

  @Override
  public MediaType contentType() {

      return this.body.contentType();
  }

  @Override
  public long contentLength() throws IOException {
      return this.body.contentLength();
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
      // A new counting sink is built around each call's sink, as OkHttp may write a body more
      // than once.
      this.sink = Okio.buffer(wrapSink(sink));
      this.body.writeTo(this.sink);
      // The flush pushes bytes still held in the buffer through the counting sink, so the last
      // counted write and the final report happen before writeTo returns.
      this.sink.flush();
  }

  private Sink wrapSink(Sink sink) {
      return new ProgressSink(sink);
  }

  private class ProgressSink extends ForwardingSink {
      /**
       * The counters belong to each ProgressSink, so every write pass starts counting from zero.
       */
      long bytesWritten = 0L;
      long totalBytes = 0L;
      int lastPercent = 0;

      public ProgressSink(Sink delegate) {
          super(delegate);
      }

      @Override
      public void write(Buffer source, long byteCount) throws IOException {
          super.write(source, byteCount);
          // The total is read once, on the first write, and kept after that.
          if (0 == totalBytes) {
              totalBytes = ProgressRequestBody.this.contentLength();
          }
          bytesWritten += byteCount;
          if (null != ProgressRequestBody.this.listener) {
              // Integer percent: 512 of 2048 bytes gives 51200 / 2048 = 25. Because lastPercent
              // starts at 0, a 0% step is never posted.
              int percent = (int) (bytesWritten * 100 / totalBytes);
              // 进度百分比变化时才通知
              if (percent != lastPercent) {
                  lastPercent = percent;
                    // The values and the tag are posted to MainHandler as a ProgressMessage, which
                    // calls the listener on the main thread.
                    Message msg = new ProgressMessage(2,
                          ProgressRequestBody.this.listener,
                          percent,
                          bytesWritten,
                          totalBytes,
                          bytesWritten == totalBytes,
                          ProgressRequestBody.this.tag
                  ).toMessage();
              MainHandler.getInstance().sendMessage(msg);
              }
          }
      }
  }
}
