// Stand-in for the Xiaomi MiPush SDK (not served): the base of the app's message receiver. No MiPush
// service is present, so no broadcast carries a message; the SDK's callback is the method below.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }
}
