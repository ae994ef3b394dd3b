/*
 * A Kotlin Function0 that reports the outcome of a token lookup to Dart over owner's channel. The
 * kind value picks the branch. Kind 0 treats payload as a failed Task and sends "failed" with its
 * error message. Any other kind treats payload as the token string and sends "token" with a map.
 */
package app.callkit;

import com.google.android.gms.tasks.Task;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import notifications.ChannelHolder;

public final class TokenResultTask implements Function0<Object> {
  public final int kind;
  public final ChannelHolder owner;
  public final Object payload;

  public TokenResultTask(ChannelHolder owner, Object payload, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.payload = payload;
  }


  @Override
  public final Object invoke() {
    switch (this.kind) {
      case 0:
        Task<?> taskResult = (Task<?>) this.payload;
        Throwable exception = taskResult.getException();
        String message;
        // Falls back to "no token" when the task has no exception or the exception has no message.
        if (exception == null || (message = exception.getMessage()) == null) {
          message = "no token";
        }
        this.owner.channel.invokeMethod("failed", message, null);
        return Unit.INSTANCE;
      default:
        String token = (String) this.payload;
        // The map holds the token, the activity's package name as bundleId, and a fixed
        // "production" environment; Unit.INSTANCE is returned as Function0 requires.
        this.owner.channel
            .invokeMethod(
                "token",
                MapsKt.mapOf(
                    new Pair[] {
                      new Pair("token", token),
                      new Pair("bundleId", this.owner.activity.getPackageName()),
                      new Pair("environment", "production")
                    }),
                null);
        return Unit.INSTANCE;
    }
  }

}
