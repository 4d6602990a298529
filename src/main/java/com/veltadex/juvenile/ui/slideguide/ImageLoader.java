/*
 * Each with call pairs Glide's RequestManager with a Context. Requests builds Request objects, and
 * Request is a RequestBuilder subclass. Request's methods cast what Glide's transform and
 * placeholder calls return back to Request, so the app's extra options stay available along the
 * chain. A circle with a ring is drawn by the nested CircleBorderTransform. Its equals, hashCode
 * and disk cache key cover colour and width, so different ring styles are cached apart.
 */
package com.veltadex.juvenile.ui.slideguide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide entry point of the app: {@code ImageLoader.with(x).load(url)} gives a Glide request that
 * also knows the app's own options (rounded corners, circle with a border).
 */
public final class ImageLoader {

    /**
     * No instance can be made from outside, so only the static with methods are used.
     */
    private ImageLoader() {
    }

    public static Requests with(@NonNull Context context) {
        return new Requests(Glide.with(context), context);
    }

    /**
     * The view's context is later passed to Glide.get and to every Request.
     */
    public static Requests with(@NonNull View view) {
        return new Requests(Glide.with(view), view.getContext());
    }

    /**
     * requireContext throws IllegalStateException when the fragment is not attached, so call this
     * only while it is.
     */
    public static Requests with(@NonNull Fragment fragment) {
        return new Requests(Glide.with(fragment), fragment.requireContext());
    }

    /**
     * Holds only the manager chosen by with and the context. No other state is kept, so one
     * instance can start any number of requests.
     */
    public static final class Requests {
        private final RequestManager manager;
        private final Context context;

        Requests(RequestManager manager, Context context) {
            this.manager = manager;
            this.context = context;
        }

        public Request<Drawable> asDrawable() {
            // RequestBuilder's constructor needs the Glide instance for the context, the manager,
            // the result class and the context.
            return new Request<>(Glide.get(context), manager, Drawable.class, context);
        }

        @SuppressWarnings("unchecked")
        public Request<Bitmap> asBitmap() {
            // decode(Bitmap.class) makes the load decode to a Bitmap. The cast restores
            // Request<Bitmap> from the wider type that decode is declared with.
            return (Request<Bitmap>) new Request<>(Glide.get(context), manager, Bitmap.class, context).decode(Bitmap.class);
        }

        public Request<Drawable> load(String url) {
            // Glide's load returns the builder typed more widely, and the cast brings it back to
            // Request.
            return (Request<Drawable>) asDrawable().load(url);
        }

        public Request<Drawable> load(Uri uri) {
            return (Request<Drawable>) asDrawable().load(uri);
        }
    }

    @SuppressWarnings("unchecked")
    public static class Request<T> extends RequestBuilder<T> {

        Request(Glide glide, RequestManager manager, Class<T> transcodeClass, Context context) {
            super(glide, manager, transcodeClass, context);
        }

        /**
         * Uses RequestBuilder's copying constructor. It carries the other builder's model and
         * options into a new builder with a different result class, which is what asDrawable
         * relies on.
         */
        Request(Class<T> transcodeClass, RequestBuilder<?> other) {
            super(transcodeClass, other);
        }

        @Override
        public Request<T> placeholder(int resourceId) {
            // Narrows Glide's return type so the chain stays typed as Request after a placeholder.
            return (Request<T>) super.placeholder(resourceId);
        }

        public Request<Drawable> asDrawable() {
            return new Request<>(Drawable.class, this);
        }

        /** Center crop with rounded corners of the given radius in px. */
        public Request<T> roundedCorners(int radiusPx) {
            // CenterCrop runs first, so the corners are rounded on the cropped bitmap at its
            // target size. Math.max turns a zero or negative radius into 1 px, because
            // RoundedCorners rejects radii that are not positive; for example, 0 becomes 1.
            return (Request<T>) transform(new CenterCrop(), new RoundedCorners(Math.max(radiusPx, 1)));
        }

        public Request<T> cornerRadius(int radiusPx) {
            // Gives the same result as roundedCorners.
            return roundedCorners(radiusPx);
        }

        public Request<T> radius(int radiusPx) {
            // Gives the same result as roundedCorners.
            return roundedCorners(radiusPx);
        }

        /** Circle crop with a ring of the given colour and width in px. */
        public Request<T> circleCrop(int borderColor, int borderWidthPx) {
            return (Request<T>) transform(new CircleBorderTransform(borderColor, borderWidthPx));
        }

        /**
         * Behaves exactly like circleCrop with the same two arguments.
         */
        public Request<T> resize(int borderColor, int borderWidthPx) {
            return circleCrop(borderColor, borderWidthPx);
        }

        /**
         * Unlike placeholder(int), this overload applies the ringed circle crop and sets no
         * placeholder.
         */
        public Request<T> placeholder(int borderColor, int borderWidthPx) {
            return circleCrop(borderColor, borderWidthPx);
        }
    }

    /**
     * Draws the same ring as CircleBorderTransformation in the glide package. It has its own ID
     * and a different key encoding, so the two classes never share cache entries.
     */
    static final class CircleBorderTransform extends BitmapTransformation {
        private static final String ID = "com.veltadex.juvenile.ui.slideguide.ImageLoader.CircleBorderTransform";
        private final int color;
        private final int width;

        CircleBorderTransform(int color, int width) {
            this.color = color;
            this.width = width;
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            Bitmap result = TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight);
            // A width of zero or less skips the ring and returns the plain crop.
            if (width > 0) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(color);
                paint.setStrokeWidth(width);
                float size = Math.min(result.getWidth(), result.getHeight());
                // The stroke is centred on the circle, so the radius shrinks by the width. For
                // example, size 80 and width 4 give radius 38, with the ring spanning 36 to 40.
                new Canvas(result).drawCircle(result.getWidth() / 2f, result.getHeight() / 2f, (size - width) / 2f, paint);
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CircleBorderTransform && ((CircleBorderTransform) o).color == color
                    && ((CircleBorderTransform) o).width == width;
        }

        @Override
        public int hashCode() {
            // Mixes ID, colour and width, so instances that are equal by equals also hash alike.
            return (ID.hashCode() * 31 + color) * 31 + width;
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            // Writes the ID first, then colour and width as 8 bytes in ByteBuffer's default
            // big-endian order. Any change of colour or width therefore changes the key.
            messageDigest.update(ID.getBytes(Charset.forName("UTF-8")));
            messageDigest.update(ByteBuffer.allocate(8).putInt(color).putInt(width).array());
        }
    }
}
