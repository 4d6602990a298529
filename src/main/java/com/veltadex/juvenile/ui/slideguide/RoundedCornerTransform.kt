/*
 * Draws the source into a pooled bitmap of the source's own size. A bitmap shader fills a rounded
 * rectangle, and everything outside it stays transparent. Radius, margin and corner all enter
 * equals, hashCode and the disk cache key, so each combination is cached apart.
 */
package com.veltadex.juvenile.ui.slideguide

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Rounds the corners named by [corner] with [radius] px, drawing the image inset by [margin] px.
 */
class RoundedCornerTransform(
    private val radius: Int,
    private val margin: Int,
    private val corner: CornerType
) : BitmapTransformation() {

    /**
     * TOP is the only value, so the when below needs no else. Adding a value requires a new branch
     * there.
     */
    enum class CornerType {
        TOP
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // The result takes the input bitmap's size, not outWidth by outHeight.
        val width = toTransform.width
        val height = toTransform.height
        // Unlike getDirty, get hands back a bitmap with all pixels transparent, so the area
        // outside the path stays clear.
        val result = pool.get(width, height, Bitmap.Config.ARGB_8888)
        // Without alpha, the transparent corners would be treated as opaque.
        result.setHasAlpha(true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The shader draws the source at its own coordinates. The margin therefore cuts off the
        // image's edges rather than shrinking the image.
        paint.shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val r = radius.toFloat()
        val radii = when (corner) {
            // The eight values are the x and y radii for top-left, top-right, bottom-right and
            // bottom-left in turn. TOP rounds the first two corners and leaves the bottom corners
            // square.
            CornerType.TOP -> floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
        }
        val path = Path()
        // For example, a 200 by 100 bitmap with margin 10 gives the rectangle from 10,10 to
        // 190,90.
        path.addRoundRect(
            RectF(margin.toFloat(), margin.toFloat(), (width - margin).toFloat(), (height - margin).toFloat()),
            radii,
            Path.Direction.CW
        )
        Canvas(result).drawPath(path, paint)
        return result
    }

    override fun equals(other: Any?): Boolean {
        return other is RoundedCornerTransform && other.radius == radius && other.margin == margin && other.corner == corner
    }

    override fun hashCode(): Int {
        return ((ID.hashCode() * 31 + radius) * 31 + margin) * 31 + corner.ordinal
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID.toByteArray())
        // Writes three ints as 12 bytes after the ID. The corner enters as its ordinal, so
        // reordering CornerType would change the keys of cached images.
        messageDigest.update(ByteBuffer.allocate(12).putInt(radius).putInt(margin).putInt(corner.ordinal).array())
    }

    companion object {
        private const val ID = "com.veltadex.juvenile.ui.slideguide.RoundedCornerTransform"
    }
}
