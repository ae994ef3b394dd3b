package app.result;

import android.os.Handler;
import android.os.Looper;

import channels.MethodResult;

import replies.ReplyResult;

/**
 * Forwards {@link MethodResult} calls to the delegate on the main thread.
 */
public final class MainThreadResult implements MethodResult {
  // Tag passed by the caller; it does not change how calls are forwarded.
  public final int mode;
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final ReplyResult delegate;

  public MainThreadResult(ReplyResult delegate, int mode) {
    this.mode = mode;
    this.delegate = delegate;
  }

  @Override
  public void success(final Object result) {
    handler.post(new Runnable() { public void run() { delegate.success(result); } });
  }

  @Override
  public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
    handler.post(new Runnable() { public void run() { delegate.error(errorCode, errorMessage, errorDetails); } });
  }

  @Override
  public void notImplemented() {
    handler.post(new Runnable() { public void run() { delegate.notImplemented(); } });
  }
}
