package app.result;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

/**
 * Forwards {@link MethodChannel.Result} calls to the delegate on the main thread.
 */
public final class MainThreadResult implements MethodChannel.Result {
  // Tag passed by the caller; it does not change how calls are forwarded.
  public final int mode;
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final MethodChannel.Result delegate;

  public MainThreadResult(MethodChannel.Result delegate, int mode) {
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
