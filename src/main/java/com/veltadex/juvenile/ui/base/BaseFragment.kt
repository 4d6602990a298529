/*
 * Base fragment that inflates getLayoutRes and picks up the host activity's SharedViewModel before
 * initViews runs. It offers helpers for result callbacks keyed by request code, for launching this
 * fragment's class inside FragmentHostActivity, and for a per-id view lookup cache that is cleared
 * together with the view.
 */
package com.veltadex.juvenile.ui.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

abstract class BaseFragment : Fragment() {
    protected var sharedViewModel: SharedViewModel? = null
    protected abstract fun getLayoutRes(): Int
    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutRes(), container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The model is left null outside a BaseActivity; ViewModelProviders.of(activity) returns
        // the activity's own instance, so requests posted here reach its observer.
        if (activity is BaseActivity) {
            sharedViewModel = activity?.let {
                ViewModelProviders.of(it).get(SharedViewModel::class.java)
            }
        }

        initViews()
    }

    protected abstract fun initViews()

    private val resultCallbacks = HashMap<Int, (Intent?) -> Unit>()

    fun startActivityForResult(intent: Intent?, requestCode: Int, bundle: Bundle? = null, onResultOk: (Intent?) -> Unit) {
        super.startActivityForResult(intent, requestCode, bundle)
        // The callback replaces any earlier one for the same code and is kept only in this
        // in-memory map.
        resultCallbacks[requestCode] = onResultOk
    }

    fun startForResult(intent: Intent?, requestCode: Int, bundle: Bundle? = null, callback: (Intent?) -> Unit) =
        startActivityForResult(intent, requestCode, bundle, callback)

    /**
     * Only the class and the arguments travel, and the host builds a fresh instance, so other
     * state held by this object does not carry over.
     */
    fun createHostIntent(context: Context): Intent {
        return FragmentHostActivity.createIntent(context, javaClass, arguments)
    }

    fun launchInHost(context: Context) {
        context.startActivity(createHostIntent(context))
    }

    fun createCutoutIntent(context: Context): Intent {
        return FragmentHostActivity.createIntent(context, javaClass, arguments, true)
    }

    fun launchCutout(context: Context) {
        context.startActivity(createCutoutIntent(context))
    }

    open fun isBackHandled(): Boolean = false
    open fun onBackPressedCustom() = Unit

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK runs the callback and removes it; any other result code leaves it stored.
        if (resultCode == Activity.RESULT_OK && resultCallbacks.containsKey(requestCode)) {
            resultCallbacks[requestCode]?.invoke(data)
            resultCallbacks.remove(requestCode)
        }
    }

    open fun findViewCached(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![viewId]
        if (view == null) {
            // A missing view or id returns null without caching, so a later call looks it up
            // again.
            view = this.view?.findViewById(viewId) ?: return null
            viewCache!![viewId] = view
        }
        return view
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the cached views here keeps the next view hierarchy from being served views
        // from the destroyed one.
        clearViewCache()
    }
}
