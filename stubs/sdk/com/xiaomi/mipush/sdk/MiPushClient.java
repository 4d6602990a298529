// Stand-in for the Xiaomi MiPush SDK (not served): keeps the registration, aliases and topics the app
// sets in memory, delivers no messages.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MiPushClient {
    private static volatile String appId;
    private static final Set<String> aliases = new LinkedHashSet<String>();
    private static final Set<String> topics = new LinkedHashSet<String>();

    /**
     * Keeps only the app id; MiPush's registerPush registers with its servers.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        MiPushClient.appId = appId;
    }

    /**
     * Takes effect at once, ignoring category; MiPush reports alias results to the receiver.
     */
    public static synchronized void setAlias(Context context, String alias, String category) {
        aliases.add(alias);
    }

    public static synchronized void unsetAlias(Context context, String alias, String category) {
        aliases.remove(alias);
    }

    public static synchronized List<String> getAllAlias(Context context) {
        return new ArrayList<String>(aliases);
    }

    public static synchronized void subscribe(Context context, String topic, String category) {
        topics.add(topic);
    }

    public static synchronized void unsubscribe(Context context, String topic, String category) {
        topics.remove(topic);
    }

    public static synchronized List<String> getAllTopic(Context context) {
        return new ArrayList<String>(topics);
    }
}
