package app.callkit;

import C2.r_2;

import O2.d_2;
import O2.i_2;

import P2.u_2;

import Y2.a_2;

import android.app.Activity;

import f1.o;

import plugin.ChannelHolder;

public final class TokenResultTask implements a_2 {
  public final int kind;
  public final ChannelHolder owner;
  public final Object payload;

  public TokenResultTask(ChannelHolder owner, Object payload, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.payload = payload;
  }


  @Override
    public final Object a() {
    // Kind 0 carries a task result and reports "failed". Any other kind carries a token string and
    // reports "token".
    switch (this.kind) {
      case 0:
        o taskResult = (o) this.payload;
        Throwable exception = taskResult.e();
        String message;
        // "no token" is sent when the result has no exception or the exception has no message.
        if (exception == null || (message = exception.getMessage()) == null) {
          message = "no token";
        }
        ((r_2) this.owner.channel).a("failed", message, null);
        return i_2.a;
      default:
        String str = (String) this.payload;
        // bundleId is the activity's package name, and environment is always "production".
        ChannelHolder channelHolder = this.owner;
        ((r_2) channelHolder.channel)
            .a(
                "token",
                u_2.l0(
                    new d_2[] {
                      new d_2("token", str),
                      new d_2("bundleId", ((Activity) channelHolder.activity).getPackageName()),
                      new d_2("environment", "production")
                    }),
                null);
        return i_2.a;
    }
  }

}
