// Stand-in for uCrop (com.yalantis:ucrop, not served): UCropActivity crops the picked image around its
// centre to the asked aspect ratio, scales it down to the asked maximum size and writes it as JPEG to the
// output Uri, with no cropping screen.
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCrop {
    public static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    public static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX";
    public static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY";
    public static final String EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.MaxSizeX";
    public static final String EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.MaxSizeY";

    private final Bundle options = new Bundle();

    private UCrop(Uri source, Uri destination) {
        options.putParcelable(EXTRA_INPUT_URI, source);
        options.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        options.putFloat(EXTRA_ASPECT_RATIO_X, x);
        options.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        options.putInt(EXTRA_MAX_SIZE_X, width);
        options.putInt(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, UCropActivity.class).putExtras(options);
    }

    public static Uri getOutput(Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    static void crop(Context context, Bundle args) throws IOException {
        Uri input = args.getParcelable(EXTRA_INPUT_URI);
        Uri output = args.getParcelable(EXTRA_OUTPUT_URI);
        int maxW = args.getInt(EXTRA_MAX_SIZE_X, 0);
        int maxH = args.getInt(EXTRA_MAX_SIZE_Y, 0);
        // Decode at a power-of-two sample that still leaves at least twice the asked size.
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(input)) {
            BitmapFactory.decodeStream(in, null, decode);
        }
        decode.inSampleSize = 1;
        while (maxW > 0 && maxH > 0 && decode.outWidth / (decode.inSampleSize * 2) >= maxW * 2
                && decode.outHeight / (decode.inSampleSize * 2) >= maxH * 2) {
            decode.inSampleSize *= 2;
        }
        decode.inJustDecodeBounds = false;
        Bitmap source;
        try (InputStream in = context.getContentResolver().openInputStream(input)) {
            source = BitmapFactory.decodeStream(in, null, decode);
        }
        if (source == null) {
            // Thrown to crop's caller; uCrop itself returns a failed crop as an error result that
            // UCrop.getError reads, a method absent here.
            throw new IOException("Not an image: " + input);
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int cropW = w;
        int cropH = h;
        float ratioX = args.getFloat(EXTRA_ASPECT_RATIO_X, 0f);
        float ratioY = args.getFloat(EXTRA_ASPECT_RATIO_Y, 0f);
        if (ratioX > 0 && ratioY > 0) {
            if (w * ratioY > h * ratioX) {
                cropW = Math.round(h * ratioX / ratioY);
            } else {
                cropH = Math.round(w * ratioY / ratioX);
            }
        }
        float scale = 1f;
        if (maxW > 0 && maxH > 0) {
            scale = Math.min(1f, Math.min((float) maxW / cropW, (float) maxH / cropH));
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Bitmap result = Bitmap.createBitmap(source, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH, matrix, true);
        // As in uCrop, the output Uri names a file.
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
