/*
 * Draws a foreground drawable over a LinearLayoutCompat's children, the way FrameLayout does. The
 * drawable and its gravity come from XML attributes or from the setters. setForeground wires the
 * drawable's callback and state, so invalidation, state changes, animation jumps and ripple
 * hotspots reach it. onLayout and onSizeChanged only raise boundsChanged. draw then recomputes the
 * drawable's bounds from the view size, the padding choice and the gravity before painting it
 * after the children.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

/**
 * Like {@link android.widget.FrameLayout}, draws a foreground drawable on top of its content,
 * but extends {@link LinearLayoutCompat}.
 */
public class ForegroundLinearLayout extends LinearLayoutCompat {
    private Drawable foreground;
    /**
     * Reused on every bounds pass so draw does not allocate; selfBounds is the container and
     * overlayBounds is the result of Gravity.apply.
     */
    private final Rect selfBounds = new Rect();
    private final Rect overlayBounds = new Rect();
    private int foregroundGravity = Gravity.FILL;

    /**
     * When true, draw gives the foreground the whole view (0, 0, w, h); when false, the bounds are
     * inset by the four paddings.
     */
    protected boolean foregroundInsidePadding = true;

    /**
     * Raised by layout or size changes and cleared by draw, so the bounds are recomputed at most
     * once per change and not on every frame.
     */
    boolean boundsChanged = false;

    public ForegroundLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }



    public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = ThemeEnforcement.obtainStyledAttributes(
                context, attrs, R.styleable.ForegroundLinearLayout, defStyleAttr,
                0);
        // Falls back to the field's FILL default when the attribute is absent.
        foregroundGravity = a.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity,
                foregroundGravity);

        final Drawable d = a.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        // setForeground only runs when the attribute is present, so the view keeps willNotDraw
        // from the superclass otherwise.
        if (d != null) {
            setForeground(d);
        }

        // This is read after setForeground, which is harmless because draw reads the flag only
        // when it recomputes bounds.
        foregroundInsidePadding = a.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        // The TypedArray must be recycled after the last read; no attribute can be read past this
        // point.
        a.recycle();
    }

    /**
     * Describes how the foreground is positioned. Defaults to {@link Gravity#FILL}.
     *
     * @return foreground gravity.
     * @see #setForegroundGravity(int)
     */
    @Override
    public int getForegroundGravity() {
        return foregroundGravity;
    }

    /**
     * Describes how the foreground is positioned.
     * <p/>
     * A missing horizontal gravity becomes START, a missing vertical gravity becomes TOP.
     *
     * @param foregroundGravity See {@link android.view.Gravity}.
     */
    @Override
    public void setForegroundGravity(int foregroundGravity) {
        // The comparison uses the raw argument, before the START and TOP defaults are added.
        if (this.foregroundGravity != foregroundGravity) {
            // Example: CENTER_VERTICAL has no horizontal bits, so START is ORed in and the stored
            // value is CENTER_VERTICAL | START.
            if ((foregroundGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                foregroundGravity |= Gravity.START;
            }

            if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                foregroundGravity |= Gravity.TOP;
            }

            this.foregroundGravity = foregroundGravity;

            if (this.foregroundGravity == Gravity.FILL && foreground != null) {
                Rect padding = new Rect();
                foreground.getPadding(padding);
            }

            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // The foreground must be recognised here, or the invalidation and scheduling requests it
        // sends through its callback would be ignored.
        return super.verifyDrawable(who) || (who == foreground);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Skips any running state-change animation so the foreground matches the current state at
        // once.
        if (foreground != null) foreground.jumpToCurrentState();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable foreground = this.foreground;
        if (foreground != null && foreground.isStateful()) {
            // Pushes the view's pressed, focused and other states so a stateful foreground such as
            // a selector or ripple redraws to match.
            foreground.setState(getDrawableState());
        }
    }

    /**
     * Sets the foreground.
     *
     * @param drawable The foreground drawable.
     */
    @Override
    public void setForeground(Drawable drawable) {
        if (foreground != drawable) {
            if (foreground != null) {
                // Detaches the old drawable so its invalidations and scheduled frames no longer
                // target this view.
                foreground.setCallback(null);
                unscheduleDrawable(foreground);
            }

            foreground = drawable;

            if (drawable != null) {
                // The view must draw even without a background, or draw() and the foreground would
                // be skipped.
                setWillNotDraw(false);
                drawable.setCallback(this);
                // Syncs the new drawable to the current view state straight away instead of
                // waiting for the next state change.
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                if (foregroundGravity == Gravity.FILL) {
                    Rect padding = new Rect();
                    drawable.getPadding(padding);
                }
            } else {
                setWillNotDraw(true);
            }
            // The new drawable's bounds are computed in draw, which only recomputes them when
            // boundsChanged is set.
            requestLayout();
            invalidate();
        }
    }

    /**
     * Returns the drawable used as the foreground of this layout. The
     * foreground drawable, if non-null, is always drawn on top of the
     * content.
     *
     * @return A {@link Drawable} or {@code null} if no foreground was set.
     */
    @Override
    public Drawable getForeground() {
        return foreground;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // ORed so an earlier true from onSizeChanged is not overwritten by a later layout pass
        // that reports no change.
        boundsChanged |= changed;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        boundsChanged = true;
    }

    @Override
    public void draw(Canvas canvas) {
        // The background and children are drawn first, so the foreground ends up on top.
        super.draw(canvas);

        if (foreground != null) {
            final Drawable foreground = this.foreground;

            if (boundsChanged) {
                boundsChanged = false;
                final Rect selfBounds = this.selfBounds;
                final Rect overlayBounds = this.overlayBounds;

                // Width and height in the view's own coordinates, which is the space the canvas
                // uses in draw.
                final int w = getRight() - getLeft();
                final int h = getBottom() - getTop();

                if (foregroundInsidePadding) {
                    selfBounds.set(0, 0, w, h);
                } else {
                    selfBounds.set(getPaddingLeft(), getPaddingTop(),
                            w - getPaddingRight(), h - getPaddingBottom());
                }

                // Places the intrinsic size inside selfBounds by gravity. Example: a 200x100 view,
                // a 24x24 drawable and CENTER give (88, 38, 112, 62); FILL gives (0, 0, 200, 100).
                Gravity.apply(foregroundGravity, foreground.getIntrinsicWidth(),
                        foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
                foreground.setBounds(overlayBounds);
            }

            foreground.draw(canvas);
        }
    }

    /**
     * Hotspots exist from API 21 on; the ripple in the foreground follows the touch point.
     */
    @TargetApi(21)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);

        if (foreground != null) {
            foreground.setHotspot(x, y);
        }
    }
}
