// Stand-in for the QQ open SDK (not served): checks for the QQ app, keeps a share request and answers
// its listener from onActivityResult; it talks to no QQ app or server.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final String appId;
    private IUiListener pendingListener;
    private Bundle pendingParams;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Only stores the request; the QQ SDK opens QQ to share.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        pendingParams = params;
        pendingListener = listener;
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        pendingParams = params;
        pendingListener = listener;
    }

    /**
     * Ignores request code and data: any result but RESULT_OK reaches onCancel, never onError.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        IUiListener listener = pendingListener;
        if (listener == null) {
            return false;
        }
        pendingListener = null;
        pendingParams = null;
        if (resultCode == Activity.RESULT_OK) {
            listener.onComplete(null);
        } else {
            listener.onCancel();
        }
        return true;
    }
}
