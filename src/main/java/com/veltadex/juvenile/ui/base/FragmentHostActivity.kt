/*
 * Generic host activity that shows one fragment named in its intent. createIntent packs the
 * fragment class name, optional arguments and a cutout flag, and handleIntent instantiates that
 * class and posts it through the inherited SharedViewModel into R.id.container. The cutout flag
 * also turns on fullscreen drawing into the notch, keeps the screen on while the activity is
 * resumed and hides the status bar while it is started.
 */
package com.veltadex.juvenile.ui.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.Fragment
import com.veltadex.juvenile.R
import com.veltadex.juvenile.device.AppLogger

class FragmentHostActivity : BaseActivity() {

    companion object {

        private const val KEY_FRAGMENT = "key_fragment"

        private const val KEY_ARGUMENTS = "key_arguments"

        private const val KEY_RENDER_INTO_CUTOUT = "key_render_into_cutout"

        /**
         * The class must be instantiable by Fragment.instantiate, which needs a public no-argument
         * constructor, and any state has to travel in the bundle.
         */
        fun createIntent(context: Context,
                         fragmentClass: Class<out Fragment>,
                         bundle: Bundle? = null,
                         renderIntoCutout: Boolean = false): Intent {
            return Intent(context, FragmentHostActivity::class.java).apply {
                putExtra(KEY_FRAGMENT, fragmentClass.name)
                putExtra(KEY_RENDER_INTO_CUTOUT, renderIntoCutout)
                if (bundle != null) {
                    putExtra(KEY_ARGUMENTS, bundle)
                }
            }
        }
    }

    private var keepScreenOn: Boolean = false

    private var immersive: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fragment_host)

        // This must be set before the posted transaction is applied, because the base observer
        // places fragments into containerId.
        containerId = R.id.container

        // On recreation the fragment manager restores the hosted fragment itself, so the intent is
        // handled again without adding a second copy; the window flags still come from it.
        handleIntent(savedInstanceState != null)
    }

    override fun onStart() {
        super.onStart()

        // 当 Fragment 是全屏的时候，隐藏状态栏
        if (immersive) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    override fun onResume() {
        super.onResume()

        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onPause() {
        super.onPause()

        if (keepScreenOn) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onStop() {
        super.onStop()

        if (immersive) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // The new intent is stored first so that handleIntent reads its extras, and the fragment
        // it names replaces the current one.
        setIntent(intent)
        handleIntent()
    }

    private fun handleIntent(restored: Boolean = false) {
        val fragmentClassName = intent.getStringExtra(KEY_FRAGMENT)
        val arguments = intent.getBundleExtra(KEY_ARGUMENTS)
        if (fragmentClassName != null && !restored) {
            // A failed instantiation is logged and leaves the container as it was instead of
            // crashing the activity.
            try {
                val fragment = Fragment.instantiate(this, fragmentClassName, arguments)
                // Passing false keeps the hosted fragment off the back stack even when it replaces
                // an earlier one, so back finishes this activity.
                sharedViewModel.requestTransaction(fragment, false)
            } catch (e: Exception) {
                AppLogger.error(this, e.message ?: "", e)
            }
        }

        val renderIntoCutout = intent.getBooleanExtra(KEY_RENDER_INTO_CUTOUT, false)
        if (renderIntoCutout) {
            enableCutoutMode()
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        // Both flags mirror the cutout extra and are read again for every handled intent.
        keepScreenOn = renderIntoCutout
        immersive = renderIntoCutout
    }

}
