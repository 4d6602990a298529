/*
 * Kotlin extensions on Context, Fragment and View for toasts, dp conversion, default preferences,
 * hiding the keyboard, the screen ratio and the Wi-Fi check. @JvmName wrappers expose the same
 * calls with the receiver passed as an argument.
 */
package com.veltadex.juvenile.ui.base

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment

fun Context.showToast(resId: Int, duration: Int) {
    Toast.makeText(this, resId, duration).show()
}

fun Context.showToast(content: String, duration: Int) {
    Toast.makeText(this, content, duration).show()
}

fun Context.dpToPx(dp: Float): Int {
    val density = resources.displayMetrics.density
    // Adding 0.5 before truncating rounds positive values to the nearest pixel: 10dp at density
    // 2.75 gives 27.5 + 0.5 = 28.
    return (dp * density + 0.5).toInt()
}

fun Context.getDefaultPrefs(): SharedPreferences {
    return PreferenceManager.getDefaultSharedPreferences(this)
}

fun Context.hideKeyboard(view: View) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(view.windowToken, 0)
}

fun Context.isTallScreen() : Boolean {
    val dm = resources.displayMetrics
    val ratio = dm.heightPixels.toFloat() / dm.widthPixels.toFloat()
    // The screen must be strictly taller than 16:9 in the current orientation: 1080x1920 is
    // exactly 1.78 and returns false, while 1080x2160 is 2.0 and returns true; landscape always
    // returns false.
    return ratio > 16.0f / 9.0f
}

fun Fragment.showToast(resId: Int, duration: Int) {
    this.context?.showToast(resId, duration)
}

fun Fragment.showToast(content: String, duration: Int) {
    this.context?.showToast(content, duration)
}

fun Fragment.getDefaultPrefs(): SharedPreferences? {
    return when {
        // It falls back to the activity and returns null only when the fragment has neither a
        // context nor an activity.
        context != null -> PreferenceManager.getDefaultSharedPreferences(context)
        activity != null -> activity!!.getDefaultPrefs()
        else -> null
    }
}

fun Fragment.isWifiConnected(): Boolean {
    val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE)
        as? ConnectivityManager
    // It returns false whenever there is no context, no connectivity service or no active network.
    return connectivityManager?.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
}

/**
 * Each extension compiles to a static method that takes the receiver first, which is the same JVM
 * signature as this wrapper, so the wrapper needs its own JVM name.
 */
@JvmName("showToastIn")
fun showToast(context: Context, resId: Int, duration: Int) = context.showToast(resId, duration)

@JvmName("showToastIn")
fun showToast(context: Context, content: String, duration: Int) = context.showToast(content, duration)

@JvmName("showToastIn")
fun showToast(fragment: Fragment, resId: Int, duration: Int) = fragment.showToast(resId, duration)

@JvmName("showToastIn")
fun showToast(fragment: Fragment, content: String, duration: Int) = fragment.showToast(content, duration)

@JvmName("defaultPrefsOf")
fun getDefaultPrefs(context: Context): SharedPreferences = context.getDefaultPrefs()

@JvmName("defaultPrefsOf")
fun getDefaultPrefs(fragment: Fragment): SharedPreferences? = fragment.getDefaultPrefs()

@JvmName("dpToPxIn")
fun dpToPx(context: Context, dp: Float): Int = context.dpToPx(dp)

fun View.setVisible(visible: Boolean) {
    // Hiding uses GONE, so the view also gives up its layout space.
    this.visibility = if (visible) View.VISIBLE else View.GONE
}
