/*
 * Hosts a TextureView inside a FrameLayout, routes a Player's video output onto it and scales the
 * picture to the view. The TextureView reports its surface lifecycle back to this class. A Surface
 * is given to the attached player once the texture exists, and taken away when the texture is
 * destroyed. A listener registered on the player records the video size and rebuilds a transform
 * matrix that either fits or fills the view. setPlayer may run before or after the surface exists,
 * because both paths attach it.
 */
package com.veltadex.android.media.widget;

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

public class KrVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {
    private TextureView textureView;
    private Player player;
    private Matrix transformMatrix = new Matrix();
    // Scale types 1 and 3 fit the whole video inside the view (3 also aligns it to the top),
    // any other value fills the view and crops the video.
    private int scaleType = 1;
    /**
     * Last known video size, with zero meaning unknown; it is written only by the player listener,
     * and only while the texture is available.
     */
    private int videoWidth, videoHeight;

    public KrVideoView(Context context) {
        super(context);
        initTextureView();
    }

    public KrVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextureView();
    }

    /**
     * Return the current frame of the TextureView. It can then be saved as an image for instance.
     *
     * @return A Bitmap representing the content displayed by the TextureView.
     */
    public Bitmap getCurrentBitmap() {
        if (textureView != null && textureView.isAvailable()) {
            return textureView.getBitmap();
        } else {
            return null;
        }
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (player != null) {
            // A fresh Surface wrapping the texture is created on each call, including every later
            // setPlayer that finds the texture ready.
            player.setSurface(new Surface(surface));
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (player != null) {
            player.pause();
            player.setSurface(null);
        }

        // Returning true lets the TextureView release the SurfaceTexture itself once the player
        // has been paused and detached.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Skipped until a video size is known, which also keeps updateTransform from dividing by
        // zero.
        if (videoWidth != 0 && videoHeight != 0) {
            updateTransform(videoWidth, videoHeight, width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void setPlayer(Player player) {
        if (player != null) {
            // A player still attached is let go first, so only the new one renders here.
            if (this.player != null && this.player != player) {
                this.player.removeListener(playerListener);
                this.player.setSurface(null);
            }
            this.player = player;
            this.player.addListener(playerListener);

            // If the texture is not ready yet, onSurfaceTextureAvailable attaches the surface
            // later.
            if (this.textureView.isAvailable()) {
                this.player.setSurface(new Surface(this.textureView.getSurfaceTexture()));
            }
        } else {
            if (this.player != null) {
                this.player.removeListener(playerListener);
                this.player.setSurface(null);
                this.player = null;
            }
        }
    }

    /**
     * Sets how the TextureView should display video content.
     *
     * @param type Define how the TextureView should display video content.
     */
    public void setScaleType(int type) {
        // The new type is stored even when it cannot be applied yet; the next size change or video
        // size event picks it up.
        if (scaleType != type) {
            scaleType = type;
            if (this.textureView.isAvailable()) {
                int viewWidth = this.textureView.getWidth();
                int viewHeight = this.textureView.getHeight();

                if (videoWidth > 0 && videoHeight > 0 && viewWidth > 0 && viewHeight > 0) {
                    updateTransform(videoWidth, videoHeight, viewWidth, viewHeight);
                }
            }
        }
    }

    private void initTextureView() {
        this.textureView = new TextureView(getContext());
        this.textureView.setSurfaceTextureListener(this);

        addView(this.textureView);
    }

    public void resetVideoSize() {
        this.videoWidth = 0;
        this.videoHeight = 0;
    }

    private PlayerListenerAdapter playerListener = new PlayerListenerAdapter() {
        @Override
        public void onVideoSizeChanged(Player mediaPlayer, int width, int height) {
            // The subclass hook runs on every size event, even when the texture is unavailable and
            // the size is not stored.
            KrVideoView.this.onVideoSizeChanged(width, height);

            if (KrVideoView.this.textureView.isAvailable()) {
                KrVideoView.this.videoWidth = width;
                KrVideoView.this.videoHeight = height;

                updateTransform(width, height, KrVideoView.this.textureView.getWidth(), KrVideoView.this.textureView.getHeight());
            }
        }

        @Override
        public boolean onError(Player mediaPlayer, int type, Exception e) {
            if (e instanceof HttpDataSource.InvalidResponseCodeException) {
                int code = ((HttpDataSource.InvalidResponseCodeException) e).responseCode;
                // 401 and 403 responses show no toast; every other response code shows "HTTP
                // Error: " followed by the code.
                if (code != 401 && code != 403) {
                    Toast.makeText(getContext(), "HTTP Error: " + code, Toast.LENGTH_SHORT).show();
                }
            } else {
                e.printStackTrace();
            }

            return false;
        }
    };

    protected void onVideoSizeChanged(int width, int height) {

    }

    private void updateTransform(int videoWidth, int videoHeight, int viewWidth, int viewHeight) {
        // Example: a 1920x1080 video in a 1080x1080 view gives hScale 0.5625 and vScale 1. Fit
        // types take 0.5625, while fill takes 1 and crops the width to the view.
        float hScale = (float) viewWidth / (float) videoWidth;
        float vScale = (float) viewHeight / (float) videoHeight;

        float scale;
        if (scaleType == 1 || scaleType == 3) {
            scale = Math.min(hScale, vScale);
        } else {
            scale = Math.max(hScale, vScale);
        }

        // Reset is needed because the pre and post calls below compose onto whatever the matrix
        // already holds.
        transformMatrix.reset();
        transformMatrix.preTranslate(0.5f * (viewWidth - videoWidth), 0.5f * (viewHeight - videoHeight));
        // The TextureView stretches the frame to the view, and this scale undoes that stretch. In
        // the example, a stretched x range of 0..1080 becomes 0..1920, then the translate shifts
        // it by -420 so it is centred on 540.
        transformMatrix.preScale((float) videoWidth / (float) viewWidth, (float) videoHeight / (float) viewHeight);
        // Scaling by 0.5625 about the centre gives 0..1080 horizontally and 236.25..843.75
        // vertically, a letterboxed picture.
        transformMatrix.postScale(scale, scale, viewWidth * 0.5f, viewHeight * 0.5f);

        if (scaleType == 3) {
            // For the example this is -236.25, which moves the letterboxed picture to the top
            // edge.
            float offset = -((viewHeight - videoHeight * scale) * 0.5f);
            transformMatrix.postTranslate(0, offset);
        }

        textureView.setTransform(transformMatrix);
        textureView.invalidate();
    }

}
