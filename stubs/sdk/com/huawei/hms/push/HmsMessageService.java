// Stand-in for Huawei HMS Core push (not served): the base of the app's message service. No HMS Core is
// present to bind it, so no message arrives; the SDK's callback is onMessageReceived.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
