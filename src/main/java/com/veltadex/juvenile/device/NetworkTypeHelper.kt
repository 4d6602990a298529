/*
 * Reduces the active network to one label: "None", "WIFI", "Mobile", "2G", "3G" or "4G". Only
 * Wi-Fi and mobile networks that are available and connected get a label, and other transports
 * stay "None". A mobile network is refined first by its subtype code, and then, if the code is not
 * listed, by its subtype name.
 */
package com.veltadex.juvenile.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

object NetworkTypeHelper {

    fun getNetworkType(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        // Returned unchanged when there is no active network or it is not both available and
        // connected.
        var type = "None"
        if (info != null && info.isAvailable && info.isConnected) {
            if (info.type == ConnectivityManager.TYPE_WIFI) {
                val status = info.state
                if (status == NetworkInfo.State.CONNECTED || status == NetworkInfo.State.CONNECTING) {
                    type = "WIFI"
                }
            } else if (info.type == ConnectivityManager.TYPE_MOBILE) {
                val status = info.state
                if (status == NetworkInfo.State.CONNECTED || status == NetworkInfo.State.CONNECTING) {
                    // Stays "Mobile" when neither the subtype code nor the subtype name matches a
                    // listed value.
                    type = "Mobile"
                    val subType = info.subtypeName
                    when (info.subtype) {
                        // Subtype codes are TelephonyManager constants, grouped here by
                        // generation.
                        TelephonyManager.NETWORK_TYPE_1xRTT,
                        TelephonyManager.NETWORK_TYPE_CDMA,
                        TelephonyManager.NETWORK_TYPE_EDGE,
                        TelephonyManager.NETWORK_TYPE_GPRS,
                        TelephonyManager.NETWORK_TYPE_IDEN ->
                            //2G网络细分
                            type = "2G"
                        TelephonyManager.NETWORK_TYPE_EVDO_0,
                        TelephonyManager.NETWORK_TYPE_EVDO_A,
                        TelephonyManager.NETWORK_TYPE_HSDPA,
                        TelephonyManager.NETWORK_TYPE_HSPA,
                        TelephonyManager.NETWORK_TYPE_UMTS,
                        TelephonyManager.NETWORK_TYPE_EHRPD,
                        TelephonyManager.NETWORK_TYPE_EVDO_B,
                        TelephonyManager.NETWORK_TYPE_HSPAP ->
                            //3G网络细分
                            type = "3G"
                        // LTE is the only code mapped to 4G.
                        TelephonyManager.NETWORK_TYPE_LTE ->
                            //4G网络细分
                            type = "4G"
                        else -> if ("TD-SCDMA".equals(subType, ignoreCase = true)
                            || "WCDMA".equals(subType, ignoreCase = true)
                            || "CDMA2000".equals(subType, ignoreCase = true)
                        ) type = "3G"
                    }
                }
            }
        }
        return type
    }

}
