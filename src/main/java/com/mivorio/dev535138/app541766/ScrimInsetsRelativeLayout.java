/*
 * Relative layout that paints a scrim drawable over the window insets it receives, above its
 * children. It reads the drawable from the first attribute of the same styleable as
 * ScrimInsetsFrameLayout. fitSystemWindows keeps a copy of the insets and enables drawing only
 * when a scrim exists; draw then fills the top, bottom, left and right strips. The drawable has
 * this view as its callback only while the view is attached.
 */
package com.mivorio.dev535138.app541766;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status and
 * navigation bars, overlay action bars).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    /**
     * A single Rect serves all four strips, so draw allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();
    private Rect insets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0 );
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray tintAttrs = context.obtainStyledAttributes(
                attrs, AppResources.Styleable.ScrimInsetsFrameLayout, defStyle, 0
        );
        if (tintAttrs == null) {
            return;
        }
        scrim = tintAttrs.getDrawable(0);
        tintAttrs.recycle();
        // Drawing is off until fitSystemWindows provides insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim is painted after the children, so it overlays them along the edges.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null &&
                scrim != null) {
            int state = canvas.save();
            // The scroll offset is added so the strips stay on the visible edges while scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(state);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores its own copy of the insets so later edits to the argument do not affect drawing.
        // The true return value marks the insets as consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim!= null) {
            // Registering this view as the drawable's callback lets drawable changes invalidate
            // it. The registration is undone on detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {

    }
}
