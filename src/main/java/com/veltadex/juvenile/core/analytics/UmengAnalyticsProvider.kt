/*
 * Forwards a fixed list of click, slide and visit events to MobclickAgent as soon as they arrive,
 * with no buffering. Only the application context is stored, so an activity passed in isn't
 * retained.
 */
package com.veltadex.juvenile.core.analytics

import android.content.Context
import com.veltadex.juvenile.device.AppLogger
import com.umeng.analytics.MobclickAgent

class UmengAnalyticsProvider(context: Context) : AnalyticsProvider {

    private val appContext = context.applicationContext

    /**
     * Only these actions reach MobclickAgent through dispatchEvent; none appears in the inner
     * provider's set.
     */
    override val eventNames = setOf(
        "click_follow_button",
        "click_unfollow_button",
        "click_author_info",
        "click_label_button",
        "click_video_item",
        "click_like_button",
        "click_favourites_button",
        "click_video_zone",
        "slide_video_upward",
        "slide_video_downward",
        "slide_video_forward",
        "slide_video_backward",
        "click_pause_button",
        "exit_author_page",
        "slide_list_left",
        "slide_list_right",
        "click_logout_button",
        "click_share_button",
        "click_login_button",
        "click_notification_button",
        "switch_follow_notification",
        "switch_recommend_notification",
        "click_userinfo_zone",
        "visit_discover_page",
        "visit_author_page",
        "visit_label_page",
        "click_alert_ok_button",
        "click_alert_cancel_button",
        "click_skip_button",
        "click_push_notification",
        "click_invite_h5_entrance",
        "click_send_code_button",
        "visit_me_page",
        "click_me_tab",
        "click_me_menu",
        "visit_follow_tab",
        "click_all_follow_button",
        "click_home_top_tab",
        "click_puzzle_answer_button",
        "click_discover_banner",
        "click_rank_entrance",
        "click_discover_content",
        "click_reelect_button",
        "click_cancel_reelect_button",
        "click_rewards_entrance"
    )

    override fun onEvent(deviceId: String, action: String, data: List<Pair<String, String>>) {
        AppLogger.instance.debug(this, "onEvent $action with data $data")
        // Pairs are folded into a map, so a repeated key keeps its last value: [(a,1),(a,2)] sends
        // a=2.
        val value = mutableMapOf<String, String>()
        data.forEach {
            value[it.first] = it.second
        }
        // With no parameters, the overload without a map is used.
        if (value.isEmpty()) {
            MobclickAgent.onEvent(appContext, action)
        } else {
            MobclickAgent.onEvent(appContext, action, value)
        }
    }

    /**
     * Events are sent at once in onEvent, so there is nothing to flush.
     */
    override fun flush() {

    }
}
