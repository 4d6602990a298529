/*
 * Shows a Player's video on a child TextureView, scaled to fit or fill. setPlayer registers a
 * listener and hands over a Surface if the texture already exists, and onSurfaceTextureAvailable
 * does so when the texture appears later. Destroying the texture pauses the player and clears its
 * surface. Video size events and texture resizes both feed updateTransform, which turns the video
 * size, view size and scale type into a matrix.
 */
package com.veltadex.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.veltadex.player.api.Player;
import com.veltadex.player.event.PlayerListenerAdapter;

public class VideoTextureView extends FrameLayout implements TextureView.SurfaceTextureListener {
    private TextureView textureView;
    private Player player;

    /**
     * Reset and rebuilt on each updateTransform call instead of allocated anew.
     */
    private Matrix transformMatrix = new Matrix();
    private Matrix auxMatrix = new Matrix();

    /**
     * Last video size stored while the texture was available; 0 means unknown, which blocks
     * transforms on resize and on scale type changes.
     */
    private int videoWidth;
    private int videoHeight;

    // Scale types 1 and 3 fit the whole video into the view (3 also aligns it to the top);
    // any other value fills the view
    private int scaleType = 1;

    private PlayerListenerAdapter playerListener = new PlayerListenerAdapter() {
        @Override
        public void onVideoSizeChanged(Player player, int width, int height) {
            VideoTextureView.this.onVideoSizeChanged(width, height);
            // The hook runs for every event, but the size is only stored and applied once the
            // texture exists; an earlier size is not kept.
            if (textureView.isAvailable()) {
                videoWidth = width;
                videoHeight = height;
                updateTransform(width, height, textureView.getWidth(), textureView.getHeight());
            }
        }

        @Override
        public boolean onError(Player player, int type, Exception e) {
            // Response codes 401 and 403 show no toast, and any other value is shown. Exceptions of
            // other types are only printed. The result is false either way.
            if (e instanceof HttpDataSource.InvalidResponseCodeException) {
                int responseCode = ((HttpDataSource.InvalidResponseCodeException) e).responseCode;
                if (responseCode != 401 && responseCode != 403) {
                    Toast.makeText(getContext(), "HTTP Error: " + responseCode, Toast.LENGTH_SHORT).show();
                }
            } else {
                e.printStackTrace();
            }

            return false;
        }
    };

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextureView();
    }

    private void initTextureView() {
        textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(this);
        addView(textureView);
    }

    /**
     * Applies at once only when both sizes are known and nonzero; otherwise the new type takes
     * effect at the next size event.
     */
    public void setScaleType(int scaleType) {
        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;
            if (textureView.isAvailable()) {
                int w = textureView.getWidth();
                int h = textureView.getHeight();
                if (videoWidth > 0 && videoHeight > 0 && w > 0 && h > 0) {
                    updateTransform(videoWidth, videoHeight, w, h);
                }
            }
        }
    }

    /**
     * Until the next size event, texture resizes skip the transform.
     */
    public void resetVideoSize() {
        videoWidth = 0;
        videoHeight = 0;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                          int height) {
        if (player != null) {
            player.setSurface(new Surface(surface));
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
        if (videoWidth != 0 && videoHeight != 0) {
            updateTransform(videoWidth, videoHeight, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (player != null) {
            // The player is paused and loses its surface before true is returned, which tells
            // TextureView to release the SurfaceTexture itself.
            player.pause();
            player.setSurface(null);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Null detaches the current player; passing the same player again skips the detach but
     * re-registers the listener and sets a fresh Surface.
     */
    public void setPlayer(Player player) {
        if (player != null) {
            // A player still attached is let go first, so only the new one renders here.
            if (this.player != null && this.player != player) {
                this.player.removeListener(playerListener);
                this.player.setSurface(null);
            }
            this.player = player;
            this.player.addListener(playerListener);
            if (textureView.isAvailable()) {
                this.player.setSurface(new Surface(textureView.getSurfaceTexture()));
            }
        } else {
            if (this.player != null) {
                this.player.removeListener(playerListener);
                this.player.setSurface(null);
                this.player = null;
            }
        }
    }

    public Player getPlayer() {
        return player;
    }

    protected void onVideoSizeChanged(int width, int height) {

    }

    public Bitmap getCurrentBitmap() {
        // Null until the texture is available.
        if (textureView != null && textureView.isAvailable()) {
            return textureView.getBitmap();
        }

        return null;
    }

    /**
     * TextureView stretches each frame over the whole view; this matrix undoes that stretch and
     * applies one uniform scale. Example: a 1080x1920 view and a 1920x1080 video give widthScale
     * 0.5625 and heightScale about 1.778.
     */
    private void updateTransform(int videoWidth, int videoHeight, int width, int height) {
        float widthScale = width / (float) videoWidth;
        float heightScale = height / (float) videoHeight;

        float scale;
        // Fit takes 0.5625, showing 1080x607.5 with bands above and below; fill takes 1.778,
        // showing 3413x1920 with the sides cropped.
        if (scaleType == 1 || scaleType == 3) {
            scale = Math.min(widthScale, heightScale);
        } else {
            scale = Math.max(widthScale, heightScale);
        }

        transformMatrix.reset();
        // Applied to points in reverse order: preScale shrinks the stretched frame back to video
        // size, then the translation centers it in the view.
        transformMatrix.preTranslate((width - videoWidth) * 0.5f, (height - videoHeight) * 0.5f);
        transformMatrix.preScale(videoWidth / (float) width, videoHeight / (float) height);
        transformMatrix.postScale(scale, scale, width * 0.5f, height * 0.5f);
        if (scaleType == 3) {
            float scaledHeight = videoHeight * scale;
            // Moves the picture up by half the spare height: 1920 minus 607.5, halved, is 656.25,
            // which puts its top at 0.
            transformMatrix.postTranslate(0f, -((height - scaledHeight) * 0.5f));
        }
        textureView.setTransform(transformMatrix);
        textureView.invalidate();
    }
}
