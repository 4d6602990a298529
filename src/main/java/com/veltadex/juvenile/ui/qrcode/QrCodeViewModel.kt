/*
 * A ViewModel for the QR code screen, with a public loading flag and private progress and bitmap
 * holders.
 */
package com.veltadex.juvenile.ui.qrcode

import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class QrCodeViewModel : ViewModel() {
    private val progress = MutableLiveData<Int>()
    private val qrCode = MutableLiveData<Bitmap>()
    val loading = MutableLiveData<Boolean>()
}
