/*
 * Reports notch support by API level and, separately, measures a notch through vendor hooks.
 * Huawei's HwNotchSizeUtil is tried first by reflection, then the MIUI notch property with the
 * system notch_height dimension.
 */
package com.veltadex.juvenile.device

import android.content.Context
import android.graphics.Rect
import android.os.Build

/**
 * Display notch (cutout) helpers. From Android P the platform reports the cutout through window
 * insets; before P only some vendors expose their notch size.
 */
object NotchUtil {

    /**
     * From Android P the cutout arrives in the window insets.
     */
    fun isNotchSupportedByInsets(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    /**
     * A window can lay out into the cutout (layoutInDisplayCutoutMode) only from Android P.
     */
    fun hasNotch(): Boolean = isNotchSupportedByInsets()

    /**
     * The notch area in screen pixels on pre-P vendor devices that report one (Huawei, Xiaomi);
     * null when there is none or it cannot be read.
     */
    fun getNotchRect(context: Context): Rect? {
        val width = context.resources.displayMetrics.widthPixels
        // Huawei gives the size as [width, height], and the rect is centred at the top. E.g. a
        // screen width of 1080 and a size of [300, 80] give left 390 and Rect(390, 0, 690, 80). No
        // API level is checked here.
        huaweiNotchSize(context)?.let { size ->
            val left = (width - size[0]) / 2
            return Rect(left, 0, left + size[0], size[1])
        }
        if (DeviceBrand.getSystemProperty("ro.miui.notch") == "1") {
            val resId = context.resources.getIdentifier("notch_height", "dimen", "android")
            // getIdentifier returns 0 when the dimension does not exist.
            if (resId > 0) {
                return Rect(0, 0, width, context.resources.getDimensionPixelSize(resId))
            }
        }
        return null
    }

    private fun huaweiNotchSize(context: Context): IntArray? {
        return try {
            val clazz = context.classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
            val hasNotch = clazz.getMethod("hasNotchInScreen").invoke(null) as Boolean
            // A missing class or method, or an unexpected return type, throws and yields null.
            if (hasNotch) clazz.getMethod("getNotchSize").invoke(null) as IntArray else null
        } catch (e: Exception) {
            null
        }
    }
}
