/*
 * Shows a full-width poster on a transparent background for the first event that is active,
 * flagged to show a poster and has a poster image. Tapping the poster opens the event's target url
 * in BrowserFragment. When no user is logged in, a login dialog comes first and the browser opens
 * only after a successful login; the close button simply dismisses. On detach, the event's id and
 * poster update time are saved to the default preferences. A dismiss listener set from outside
 * receives the dialog's dismiss callback.
 */
package com.veltadex.juvenile.ui.web

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.veltadex.juvenile.AppResources
import com.veltadex.juvenile.R
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.data.EventRepository
import com.veltadex.juvenile.device.AppLogger
import com.veltadex.juvenile.ui.PreferenceKey
import com.veltadex.juvenile.ui.base.getDefaultPrefs
import com.veltadex.juvenile.ui.login.LoginDialogFragment
import com.veltadex.juvenile.ui.model.DiscoveryEvent
import com.veltadex.juvenile.ui.slideguide.ImageLoader

class EventPosterDialog : DialogFragment() {

    companion object Factory {
        fun create(): EventPosterDialog {
            return EventPosterDialog()
        }
    }

    private var dismissListener: DialogInterface.OnDismissListener? = null

    /**
     * Picked once, when the instance is constructed, from EventRepository's events at that moment.
     * It is null when no event matches.
     */
    private val event: DiscoveryEvent? = EventRepository.filterEvents {
        it.isActive && it.isShowPoster && (it.posterImage != null)
    }.firstOrNull()


    public fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        dismissListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // This has to run before the dialog's content view is set, which is why it sits in
        // onCreateDialog rather than later.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event_poster, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The transparent background leaves only the poster layout visible. The window spans the
        // full width and wraps its content in height.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showPoster()
    }

    override fun onDetach() {
        super.onDetach()
        // Runs on every detach, even when the dialog is closed without a tap, as long as an event
        // was found. With no event, nothing is written.
        if (context != null && event != null) {
            getDefaultPrefs(context!!).edit().run {
                putInt(PreferenceKey.EVENT_POSTER_VERSION.name, this@EventPosterDialog.event!!.id)
                putString(PreferenceKey.EVENT_POSTER_TIMESTAMP.name, this@EventPosterDialog.event!!.showPosterUpdateTime)
                apply()
            }
        }
    }

    private fun showPoster() {
        // When no event qualifies, the dialog dismisses right away and no listeners are attached.
        if (event == null || event.posterImage == null) {
            AppLogger.error(this, "empty event or empty poster image.")
            dismiss()
            return
        }

        requireView().findViewById<ImageView>(AppResources.ViewIds.close).setOnClickListener {
            dismiss()
        }

        ImageLoader.with(this).load(event.posterImage).into(requireView().findViewById<ImageView>(AppResources.ViewIds.poster))

        requireView().findViewById<ImageView>(AppResources.ViewIds.poster).setOnClickListener { posterView ->
            if (!AccountRepository.isLoggedIn()) {
                LoginDialogFragment.newInstance().also {
                    it.actionResult.observe(viewLifecycleOwner, Observer { result ->
                        if (result == Activity.RESULT_OK) {
                            BrowserFragment.newInstance(event.targetUrl, null, "activity_poster")
                                    .launchInHost(posterView.context)
                        }
                        dismiss()
                    })
                    it.showWithAction(this@EventPosterDialog.fragmentManager!!)
                    // While the login dialog is up, this dialog's root view is only hidden, not
                    // dismissed. That keeps this dialog and its observer alive until the login
                    // result arrives.
                    requireView().findViewById<ConstraintLayout>(AppResources.ViewIds.rootView).visibility = View.INVISIBLE
                }
            } else {
                BrowserFragment.newInstance(event.targetUrl, null, "activity_poster").launchInHost(posterView.context)
                dismiss()
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the base handling, and only when a listener has been set.
        dismissListener?.onDismiss(dialog)
    }

}
