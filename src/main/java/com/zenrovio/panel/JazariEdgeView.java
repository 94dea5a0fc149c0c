/*
 * Draws a rotating multicoloured glow around the screen edges, fading in while active and out when
 * not. Each frame measures the elapsed time, eases an alpha toward its target and rotates a sweep
 * gradient about the centre. The rotation is faster while the followed orb is THINKING. It then
 * draws three rounded-rectangle strokes whose width grows with the orb's energy, and keeps
 * requesting frames until fully faded.
 */
package com.zenrovio.panel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.view.View;

/**
 * The Jazari edge light: a slow prismatic sweep around the whole screen,
 * shown while {@link #setActive(boolean)} is true.
 */
public class JazariEdgeView extends View {

    /** A conic sweep that closes on itself: pink, violet, blue, cyan, orange, pink. */
    private static final int[] COLORS = {
            0xFFFF2D92, 0xFFA855F7, 0xFF3B82F6, 0xFF22D3EE, 0xFFF97316, 0xFFFF2D92
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();
    private final float density;

    private JazariView orb;
    private SweepGradient sweep;
    private boolean active = false;
    private float alpha = 0f;
    /**
     * The time of the previous frame, used to measure the step between frames.
     */
    private long last = SystemClock.uptimeMillis();
    private float angle = 0f;

    public JazariEdgeView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        // Not clickable and not focusable, so touches and focus pass through to the views beneath.
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void follow(JazariView source) { orb = source; }

    void setActive(boolean on) {
        active = on;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient is rebuilt for each size so its centre stays at the middle of the view.
        sweep = new SweepGradient(w / 2f, h / 2f, COLORS, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        // The step is capped at 50 ms, so the first frame after a pause does not make alpha or
        // angle jump.
        float dt = Math.min(0.05f, (now - last) / 1000f);
        last = now;

        // Ease toward the target so the light fades rather than blinks.
        float target = active ? 1f : 0f;
        // Closes a fixed share of the gap each frame. Example: a 16 ms step closes 8% of the
        // distance to the target.
        alpha += (target - alpha) * Math.min(1f, dt * 5f);
        // Returning without posting a new frame stops the loop; setActive's invalidate starts it
        // again.
        if (alpha < 0.01f && !active) { alpha = 0f; return; }

        boolean thinking = orb != null && orb.getState() == JazariView.State.THINKING;
        // 90 degrees a second is one turn every 4 s; while thinking, 225 degrees a second gives
        // one turn every 1.6 s.
        angle = (angle + dt * (thinking ? 225f : 90f)) % 360f;

        float energy = orb == null ? 0.3f : orb.getEnergy();
        matrix.setRotate(angle, getWidth() / 2f, getHeight() / 2f);
        sweep.setLocalMatrix(matrix);
        paint.setShader(sweep);

        // Three strokes: a wide faint bloom, a narrower glow and a bright inner
        // rim, all widening with the orb's energy.
        float base = (2.5f + 6f * energy) * density;
        float radius = 36f * density;
        float[] widths = { base * 6f, base * 3f, base };
        int[] peaks = { 45, 90, 230 };
        for (int i = 0; i < widths.length; i++) {
            // Each stroke is centred on the rect, so this inset puts every stroke's outer edge
            // base pixels beyond the view. All three then share one clipped outer line and reach
            // inward by their width minus base.
            float inset = widths[i] / 2f - base;
            rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
            paint.setStrokeWidth(widths[i]);
            // Each stroke's peak opacity is scaled by the current fade level.
            paint.setAlpha((int) (peaks[i] * alpha));
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        postInvalidateOnAnimation();
    }
}
