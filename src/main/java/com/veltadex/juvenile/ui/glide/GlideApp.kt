/*
 * GlideApp.with picks Glide's RequestManager for a view or a context and wraps it in
 * GlideRequests. GlideRequests starts a Drawable or a Bitmap request. Each GlideRequest call wraps
 * the builder that Glide returns in a fresh GlideRequest, so calls chain until into or submit
 * hands back Glide's own target. The bordered circle crop is applied as an ordinary transform on
 * the wrapped builder.
 */
package com.veltadex.juvenile.ui.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.target.ViewTarget

/**
 * The app's entry to Glide, written by hand in the shape of Glide's generated API (no annotation
 * processor runs), with the app's own option [GlideRequest.circleCrop] with a border.
 */
object GlideApp {

    fun with(view: View): GlideRequests = GlideRequests(Glide.with(view))

    fun with(context: Context): GlideRequests = GlideRequests(Glide.with(context))
}

class GlideRequests(private val requestManager: RequestManager) {

    /**
     * Drawable is the result type Glide uses for a plain load.
     */
    fun load(model: Any?): GlideRequest<Drawable> = GlideRequest(requestManager.load(model))

    fun asBitmap(): GlideRequest<Bitmap> = GlideRequest(requestManager.asBitmap())
}

class GlideRequest<T>(private val builder: RequestBuilder<T>) {

    fun load(model: Any?): GlideRequest<T> = GlideRequest(builder.load(model))

    fun centerCrop(): GlideRequest<T> = GlideRequest(builder.centerCrop())

    /**
     * Crops to a circle framed by a ring of [borderColor], [borderWidth] pixels wide.
     */
    fun circleCrop(borderColor: Int, borderWidth: Int): GlideRequest<T> =
        GlideRequest(builder.transform(CircleBorderTransformation(borderColor, borderWidth)))

    /**
     * Starts the load into the view and returns Glide's target, so the chain ends here.
     */
    fun into(view: ImageView): ViewTarget<ImageView, T> = builder.into(view)

    /**
     * Loads at the given size without a view. The caller gets the result by calling get on the
     * returned future, which blocks until the load finishes.
     */
    fun submit(width: Int, height: Int): FutureTarget<T> = builder.submit(width, height)
}
