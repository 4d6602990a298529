// Stand-in for Huawei HMS Core push (not served): keeps the subscribed topics in memory, delivers no messages.
package com.huawei.hms.push;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class HmsMessaging {
    private static final Set<String> topics = new LinkedHashSet<String>();

    private HmsMessaging() {
    }

    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging();
    }

    /**
     * Returns no Task here, unlike HMS Core's subscribe, and cannot fail.
     */
    public void subscribe(String topic) {
        synchronized (topics) {
            topics.add(topic);
        }
    }

    public void unsubscribe(String topic) {
        synchronized (topics) {
            topics.remove(topic);
        }
    }
}
