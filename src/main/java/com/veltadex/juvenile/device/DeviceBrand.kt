/*
 * Reads vendor signals: a MIUI flag taken from a system property and cached lazily, and whether
 * the default home app is Huawei's launcher. getSystemProperty is also used by NotchUtil.
 */
package com.veltadex.juvenile.device

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/**
 * Vendor checks that decide which push service runs and whether the launcher badge is set.
 */
object DeviceBrand {

    private const val HUAWEI_LAUNCHER = "com.huawei.android.launcher"

    /**
     * MIUI sets the system property ro.miui.ui.version.name; other ROMs leave it empty.
     */
    val isMiui: Boolean by lazy { !getSystemProperty("ro.miui.ui.version.name").isNullOrBlank() }

    /**
     * True when the default home app is Huawei's launcher.
     */
    fun isHuaweiLauncherDefault(context: Context): Boolean {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // With MATCH_DEFAULT_ONLY and no default home app chosen, a chooser activity comes back
        // instead of a launcher, so the answer is false.
        val resolveInfo = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return resolveInfo?.activityInfo?.packageName == HUAWEI_LAUNCHER
    }

    /**
     * android.os.SystemProperties is hidden, so it is reached by reflection; null when unreadable.
     */
    internal fun getSystemProperty(key: String): String? {
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            // as? String yields null instead of throwing when the result is not a String.
            clazz.getMethod("get", String::class.java).invoke(null, key) as? String
        } catch (e: Exception) {
            null
        }
    }
}
