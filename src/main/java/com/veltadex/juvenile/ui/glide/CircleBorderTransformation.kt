/*
 * Glide's helper first crops the bitmap to a circle, and a ring is then stroked onto that same
 * bitmap. The disk cache key, equals and hashCode all cover colour and width. As a result, Glide
 * keeps separate cache entries for each ring style and treats two instances with equal settings as
 * the same transformation.
 */
package com.veltadex.juvenile.ui.glide

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 * Glide's circle crop with a ring of [borderColor], [borderWidth] pixels wide, drawn inside the
 * circle's edge.
 */
class CircleBorderTransformation(private val borderColor: Int, private val borderWidth: Int) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val circle = TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight)
        // A zero or negative width returns the plain crop without any paint work.
        if (borderWidth <= 0) {
            return circle
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        paint.color = borderColor
        paint.strokeWidth = borderWidth.toFloat()
        // A stroke is centred on its path, so the diameter shrinks by the width to keep the whole
        // ring inside the bitmap. For example, a 100 px circle with width 6 gives radius 47, and
        // the stroke spans 44 to 50.
        val radius = (Math.min(circle.width, circle.height) - borderWidth) / 2f
        val canvas = Canvas(circle)
        canvas.drawCircle(circle.width / 2f, circle.height / 2f, radius, paint)
        // Detaches the bitmap from the canvas once the ring is drawn.
        canvas.setBitmap(null)
        return circle
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("$ID-$borderColor-$borderWidth".toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean =
        other is CircleBorderTransformation && other.borderColor == borderColor && other.borderWidth == borderWidth

    override fun hashCode(): Int = (ID.hashCode() * 31 + borderColor) * 31 + borderWidth

    companion object {
        private const val ID = "com.veltadex.juvenile.ui.glide.CircleBorderTransformation"
    }
}
