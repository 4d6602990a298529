// Stand-in for the JPush Android SDK (not served; io.github.jpush:jiguang-sdk is the server-side Java SDK):
// keeps the alias and tags the app registers in memory, loads no native code and delivers no messages.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
    /** The extra of a custom-message broadcast that holds the message's text. */
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

    private static volatile boolean initialized;
    private static volatile String alias;
    private static volatile Set<String> tags = Collections.emptySet();
    private static volatile int lastSequence;
    private static volatile String lastOpenedMessageId;

    /**
     * Only sets a flag in this stub; JPush's init starts its push service and registers the
     * device.
     */
    public static void init(Context context) {
        initialized = true;
    }

    public static void setAlias(Context context, int sequence, String alias) {
        lastSequence = sequence;
        JPushInterface.alias = alias;
    }

    public static void deleteAlias(Context context, int sequence) {
        lastSequence = sequence;
        alias = null;
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        lastSequence = sequence;
        JPushInterface.tags = Collections.unmodifiableSet(new HashSet<String>(tags));
    }

    public static void cleanTags(Context context, int sequence) {
        lastSequence = sequence;
        tags = Collections.emptySet();
    }

    public static void reportNotificationOpened(Context context, String msgId) {
        lastOpenedMessageId = msgId;
    }
}
