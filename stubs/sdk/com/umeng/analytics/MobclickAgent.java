// Stand-in for the Umeng analytics SDK (not served): keeps the calls the app makes in memory, sends nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

    public enum EScenarioType {
        E_UM_NORMAL, E_UM_GAME
    }

    private static final List<Map.Entry<String, Map<String, String>>> events =
            Collections.synchronizedList(new ArrayList<Map.Entry<String, Map<String, String>>>());
    private static final List<String> openPages = Collections.synchronizedList(new ArrayList<String>());
    private static volatile EScenarioType scenarioType = EScenarioType.E_UM_NORMAL;
    private static volatile boolean activityDurationTrack = true;
    private static volatile int resumedCount = 0;

    public static void setScenarioType(Context context, EScenarioType type) {
        scenarioType = type;
    }

    public static void openActivityDurationTrack(boolean enabled) {
        activityDurationTrack = enabled;
    }

    /**
     * Only counts in this stub; Umeng's onResume times the session.
     */
    public static void onResume(Context context) {
        resumedCount++;
    }

    public static void onPause(Context context) {
        resumedCount--;
    }

    public static void onPageStart(String page) {
        openPages.add(page);
    }

    public static void onPageEnd(String page) {
        openPages.remove(page);
    }

    /**
     * Kept in memory only, unlike Umeng's onEvent, which reports the event.
     */
    public static void onEvent(Context context, String eventId) {
        events.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, String>>(
                eventId, Collections.<String, String>emptyMap()));
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        events.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, String>>(
                eventId, new HashMap<String, String>(attributes)));
    }
}
