/*
 * Builds a settings screen with a back button, a logout confirmation and two rows added to the
 * item container, one opening notification settings and one showing and clearing the video and
 * image disk caches. initViews must create the rows before updateCacheSize runs, because that
 * method writes to the lateinit clearCacheItem. Cache sizing and clearing run on RxJava background
 * schedulers and deliver on the main thread. They share the disposable field, so neither starts
 * while the other's stored subscription is still active, and both are disposed when the view
 * lifecycle reaches ON_DESTROY. onResume and onPause report the same page name to AnalyticsManager
 * as page start and end.
 */
package com.veltadex.juvenile.ui.notificationsetting

import android.app.Activity
import android.content.DialogInterface
import android.text.format.Formatter
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.bumptech.glide.Glide
import com.veltadex.juvenile.AppResources
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.autoDispose
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.core.api.subscribeCompletable
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.device.FileSizeCalculator
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.showToast
import com.veltadex.juvenile.ui.dialog.LogoutDialogFragment
import com.veltadex.juvenile.ui.widget.InfoViewHolder
import com.veltadex.juvenile.ui.widget.SettingViewHolder
import com.veltadex.player.exo.ExoVideoCache
import io.reactivex.Completable
import io.reactivex.CompletableOnSubscribe
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SettingsFragment : BaseFragment() {

    companion object {
        fun newInstance(): SettingsFragment = SettingsFragment()
    }

    override fun getLayoutRes() = R.layout.fragment_account_settings

    override fun initViews() {
        // The logout path reuses this listener through performClick, so both ways of leaving the
        // screen go through onBackPressed.
        requireView().findViewById<ImageView>(AppResources.ViewIds.back).setOnClickListener {
            activity?.onBackPressed()
        }
        // The clicked view's context is captured here and later passed to
        // AccountRepository.logout.
        requireView().findViewById<TextView>(AppResources.ViewIds.logOut).setOnClickListener { view ->
            val logoutDialogFragment = LogoutDialogFragment().apply {
                confirmListener = DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        // Only the positive button logs out; every button, including this one,
                        // ends with the dismiss below.
                        DialogInterface.BUTTON_POSITIVE -> {
                            // context!! throws if the fragment has been detached by the time the
                            // dialog is confirmed.
                            AnalyticsManager.getOrCreate(this@SettingsFragment.context!!)
                                    .dispatchEvent("click_logout_button", emptyList())
                            AccountRepository.logout(view.context)
                            showToast(this@SettingsFragment, R.string.info_logout, Toast.LENGTH_SHORT)
                            // The result is set before the screen is closed, so the calling
                            // activity can tell that a logout happened.
                            this@SettingsFragment.activity?.setResult(Activity.RESULT_OK)
                            this@SettingsFragment.requireView().findViewById<ImageView>(AppResources.ViewIds.back).performClick()
                        }
                    }
                    dialog.dismiss()
                }
            }
            logoutDialogFragment.show(childFragmentManager, "logout")
        }
        // Order matters: addSettingItems initialises clearCacheItem, which updateCacheSize uses
        // immediately.
        addSettingItems()
        updateCacheSize()
    }

    override fun onResume() {
        super.onResume()
        // A detached fragment has no context, so no page event is reported.
        context?.let {
            AnalyticsManager.getOrCreate(it).onPageStart("设置页")
        }
    }

    override fun onPause() {
        super.onPause()
        context?.let {
            AnalyticsManager.getOrCreate(it).onPageEnd("设置页")
        }
    }

    private lateinit var notificationItem: InfoViewHolder

    private lateinit var clearCacheItem: InfoViewHolder

    /**
     * Each holder is created against the container and then added to it explicitly, followed by
     * its own divider.
     */
    private fun addSettingItems() {
        // Notification
        notificationItem = SettingViewHolder.createInfoHolder(requireView().findViewById(AppResources.ViewIds.itemContainer))
                .apply {
                    titleView.setText(R.string.account_setting_notification)
                    rootView.setOnClickListener {
                        // If sharedViewModel is null, tapping the row does nothing.
                        sharedViewModel?.requestTransaction(NotificationSettingFragment.newInstance())
                    }
                }
        requireView().findViewById<LinearLayout>(AppResources.ViewIds.itemContainer).addView(notificationItem.rootView)
        requireView().findViewById<LinearLayout>(AppResources.ViewIds.itemContainer).addView(SettingViewHolder.createDivider(requireView().findViewById(AppResources.ViewIds.itemContainer)))

        // Clear Cache
        clearCacheItem = SettingViewHolder.createInfoHolder(requireView().findViewById(AppResources.ViewIds.itemContainer))
                .apply {
                    titleView.setText(R.string.account_setting_clear_cache)
                    iconView.visibility = View.GONE
                    rootView.setOnClickListener {
                        clearCache()
                    }
                }
        requireView().findViewById<LinearLayout>(AppResources.ViewIds.itemContainer).addView(clearCacheItem.rootView)
        requireView().findViewById<LinearLayout>(AppResources.ViewIds.itemContainer).addView(SettingViewHolder.createDivider(requireView().findViewById(AppResources.ViewIds.itemContainer)))
    }

    /**
     * Holds whichever cache job ran last, so a sizing job and a clearing job never overlap.
     */
    private var disposable: Disposable? = null

    private fun updateCacheSize() {
        // While the stored subscription is not disposed, a second request is ignored rather than
        // queued.
        if (disposable?.isDisposed == false) {
            return
        }

        clearCacheItem.infoView.setText(R.string.account_setting_cache_size_calculating)

        context?.let { c ->
            val single = Single.create(SingleOnSubscribe<Long> {
                try {
                    // The total is the video cache plus the Glide photo directory, for example 10
                    // MB plus 2 MB gives 12 MB. When the directory is null, only the video cache
                    // is counted.
                    val videoCacheSize = ExoVideoCache(c).cacheSize
                    var size = videoCacheSize
                    val imageCacheDir = Glide.getPhotoCacheDir(c)
                    if (imageCacheDir != null) {
                        size += FileSizeCalculator.calculateSize(imageCacheDir)
                    }
                    it.onSuccess(size)
                } catch (e: Exception) {
                    // Any exception while sizing becomes an error that is passed to showError on
                    // the main thread.
                    it.onError(e)
                }
            }).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())

            disposable = single.subscribeSingle({
                // The label is updated while the fragment is added, paused or stopped too; the
                // subscription ends with the view.
                if (isAdded) {
                    clearCacheItem.infoView.text = Formatter.formatShortFileSize(c, it)
                }
            },  {
                showError(it, c)
            }).autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
        }
    }

    private fun clearCache() {
        // The same guard as in updateCacheSize also keeps a clear from starting while sizing is
        // still running.
        if (disposable?.isDisposed == false) {
            return
        }

        clearCacheItem.infoView.setText(R.string.account_setting_cache_size_clearing)

        context?.let { c ->
            val completable = Completable.create(CompletableOnSubscribe {
                try {
                    // Glide's clearDiskCache must not run on the main thread, which
                    // subscribeOn(Schedulers.io()) takes care of.
                    ExoVideoCache(c).clearCache()
                    Glide.get(c).clearDiskCache()
                    it.onComplete()
                } catch (e: Exception) {
                    it.onError(e)
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

            disposable = completable.subscribeCompletable({
                showToast(this, R.string.account_setting_clear_cache_complete, Toast.LENGTH_SHORT)
                // The label is set to a fixed text instead of being measured again after clearing.
                clearCacheItem.infoView.text = "0 MB"
            },  {
                showError(it, c)
            }).autoDispose(viewLifecycleOwner, Lifecycle.Event.ON_DESTROY)
        }
    }
}
