package com.veltadex.juvenile.ui.splash

import android.app.Application
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.RxAndroidViewModel
import com.veltadex.juvenile.core.api.disposeWithAndroidViewModel
import com.veltadex.juvenile.core.api.subscribeCompletable
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.core.notification.PushManager
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.data.ConfigRepository
import com.veltadex.juvenile.data.EventRepository
import com.veltadex.juvenile.data.RecommendRepository
import com.veltadex.juvenile.data.UpdateManager
import com.veltadex.juvenile.data.UserRepository
import com.veltadex.juvenile.device.ChannelUtils
import com.veltadex.juvenile.ui.base.Transaction
import com.veltadex.juvenile.ui.home.HomeFragment
import com.veltadex.juvenile.ui.home.HomePlayerFragment
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class SplashViewModel(application: Application) : RxAndroidViewModel(application) {
    val timerTaskName = "timer"
    private val notificationTaskName = "check_notification"
    val updateTaskName = "check_update"
    val eventsTaskName = "check_events"
    val configTaskName = "fetch_global_config"

    val readyState = MutableLiveData<Boolean>()
    val navigationEvent = MutableLiveData<Transaction>()
    /**
     * Maps task name to a done flag. A task gates readiness only once it has an entry. Marking an
     * unregistered name adds it already done.
     */
    private val pendingTasks = mutableMapOf<String, Boolean>()

    fun startTasks(context: Context) {
        startTimerTask()
        startNotificationCheck()
        startUpdateCheck()
        startEventsCheck()
        startUserCheck()
        startInteractiveDotCheck()
        startConfigFetch()
    }

    /**
     * Enforces a minimum three-second splash. The destination is published when the timer fires,
     * and only then is the timer counted done, on the main thread like the other tasks.
     */
    private fun startTimerTask() {
        pendingTasks[timerTaskName] = false

        val task = Single.timer(3, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { _ ->
                    publishNavigation()
                    markTaskDone(timerTaskName)
                }
        task.disposeWithAndroidViewModel(this)
    }

    private fun startNotificationCheck() {
        pendingTasks[notificationTaskName] = false

        AnalyticsManager.getOrCreate(getApplication<Application>()).dispatchEvent(
                "notification_status", listOf(
                "status" to if (PushManager.areNotificationsEnabled(getApplication<Application>())) "open" else "close"
        ))
        // The check is synchronous, so it is done as soon as the event is dispatched.
        markTaskDone(notificationTaskName)
    }

    private fun startUpdateCheck() {
        pendingTasks[updateTaskName] = false

        val update = UpdateManager.checkUpdate(ChannelUtils.readChannel(getApplication<Application>()))
                .observeOn(AndroidSchedulers.mainThread())
        // Success and failure both mark the task done, so a failed update check never holds the
        // splash.
        update.subscribeSingle({
            markTaskDone(updateTaskName)
        }, {
            markTaskDone(updateTaskName)
        }).disposeWithAndroidViewModel(this)
    }

    private fun startEventsCheck() {
        pendingTasks[eventsTaskName] = false

        val task = EventRepository.fetchEvents()
                .observeOn(AndroidSchedulers.mainThread())
        // As with the update check, an error still counts as done.
        task.subscribeSingle({
            markTaskDone(eventsTaskName)
        }, {
            markTaskDone(eventsTaskName)
        }).disposeWithAndroidViewModel(this)
    }

    /**
     * Not registered in pendingTasks, so refreshing the user never delays readiness. Its result
     * and errors are ignored.
     */
    private fun startUserCheck() {
        if (!AccountRepository.isLoggedIn()) {
            return
        }
        UserRepository.refreshSelf().subscribeSingle({}, {}).disposeWithAndroidViewModel(this)
    }

    private fun startInteractiveDotCheck() {
        // Also untracked. It only decides whether the home player tabs are enabled.
        val task = RecommendRepository.hasInteractiveDot()
                .subscribeSingle({
                    HomePlayerFragment.tabsEnabled = it
                })
        task.disposeWithAndroidViewModel(this)
    }

    private fun startConfigFetch() {
        pendingTasks[configTaskName] = false

        val task = ConfigRepository.fetchConfig()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    markTaskDone(configTaskName)
                }
                .subscribeCompletable({}, {})
        task.disposeWithAndroidViewModel(this)
    }

    /**
     * Readiness is recomputed after every completion.
     */
    fun markTaskDone(name: String) {
        pendingTasks[name] = true
        updateReadyState()
    }

    // Ready only when every registered task has been marked done.
    private fun updateReadyState() {
        // An empty map counts as not ready. Example: right after startTasks, with timer=false,
        // check_notification=true, check_update=false and check_events=false, this posts false.
        val tasks = pendingTasks.values
        if (tasks.isNotEmpty()) {
            if (tasks.all { it } && tasks.indexOf(false) < 0) {
                readyState.postValue(true)
                return
            }
        }
        readyState.postValue(false)
    }

    private fun publishNavigation() {
        val event = Transaction(HomeFragment.newInstance(), addToBackStack = false)
        navigationEvent.postValue(event)
    }
}
