/*
 * Draws an animated orb and keeps redrawing itself: each onDraw advances its own clock and eases
 * `energy` toward a target set by `state` and the supplied `level`. It then paints a halo, a dark
 * hull, five moving additive colour lights clipped to the circle, a gloss and a rim. The gradients
 * are built once as unit circles at the origin, and each frame only moves and scales their local
 * matrices. The setters just store values for the next frame to pick up, and every frame schedules
 * the next one, so the animation runs for as long as the view is drawn.
 */
package com.zenrovio.panel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The orb of the AI — a sphere of coloured light, not a plain dot.
 *
 * Five coloured lights drift through it, mixing where they cross.
 * A soft halo behind it and a gloss on top keep it from reading as flat.
 *
 * The lights are radial gradients drawn under an ADD blend so they
 * brighten each other where they overlap, as coloured light does.
 *
 * `compact` draws a larger orb and redraws at about 30 fps instead of every frame.
 */
public class JazariView extends View {

    public enum State { IDLE, LISTENING, THINKING, SPEAKING }

    // The light colours — pink, purple, blue, cyan, orange.
    private static final int[] COLORS = {
            0xFF2D92, 0xA855F7, 0x3B82F6, 0x22D3EE, 0xF97316
    };
    /**
     * Per-light angular speed multipliers. Index i in SPEED, PHASE and TILT belongs to the light
     * of COLORS[i].
     */
    private static final float[] SPEED = { 0.53f, 0.41f, 0.67f, 0.47f, 0.59f };
    private static final float[] PHASE = { 0f, 1.3f, 2.6f, 3.9f, 5.2f };
    /**
     * The y angle is the x angle times TILT, so each light traces a Lissajous-like loop rather
     * than a circle.
     */
    private static final float[] TILT  = { 1.31f, 0.87f, 1.13f, 1.47f, 0.71f };

    // ADD blend: overlapping lights lighten towards white, like real light.
    private final Paint lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by the halo, hull and gloss draws, which each switch its shader, colour or alpha.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One gradient per colour, built once in the constructor and repositioned each frame.
     */
    private final Shader[] lights = new Shader[COLORS.length];
    /**
     * Reused for every gradient placement each frame, so drawing allocates no matrices.
     */
    private final Matrix matrix = new Matrix();
    private final Path sphere = new Path();
    private final Shader halo;
    private final Shader shine;

    private boolean compact = false;
    private State state = State.IDLE;
    private volatile float level = 0f;   // 0..1 input level, may be written from another thread
    /**
     * Eased toward a per-state target each frame. It drives halo opacity, orb size, swirl speed
     * and how far the lights spread.
     */
    private float energy = 0.12f;        // smoothed, read by the UI thread
    private float swirl = 0f;
    /**
     * Time of the previous frame, used to compute dt. `born` is the zero point of the animation
     * clock.
     */
    private long last;
    private final long born;

    public JazariView(Context c) { this(c, null); }
    public JazariView(Context c, AttributeSet a) {
        super(c, a);
        last = born = SystemClock.uptimeMillis();
        setContentDescription("Jazari");

        for (int i = 0; i < COLORS.length; i++) {
            int colour = COLORS[i];
            // The gradient has unit radius at the origin and is mapped onto each light by its
            // local matrix. The last stop is the colour with zero alpha, so each light fades to
            // nothing at its edge.
            lights[i] = new RadialGradient(0, 0, 1f,
                    new int[]{ 0xD9000000 | colour,
                               0x52000000 | colour,
                               colour },
                    new float[]{ 0f, 0.55f, 1f }, Shader.TileMode.CLAMP);
        }
        // Halo: transparent at the centre and the edge, opaque on a ring between.
        halo = new RadialGradient(0, 0, 1f,
                new int[]{ 0x8C5AFF, 0xFF8C5AFF, 0x8C5AFF },
                new float[]{ 0f, 0.485f, 1f }, Shader.TileMode.CLAMP);
        // A white gloss fading from partial alpha at the centre to fully transparent at the edge.
        shine = new RadialGradient(0, 0, 1f,
                0x47FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);

        lightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

        rim.setStyle(Paint.Style.STROKE);
        rim.setColor(0x24FFFFFF);
    }

    public void setState(State s) {
        state = s;
        // The level only matters while listening or speaking. Clearing it in other states keeps a
        // stale value from returning when one of those states starts again.
        if (s != State.LISTENING && s != State.SPEAKING) level = 0f;
    }
    public void setCompact(boolean c) { compact = c; }
    public State getState() { return state; }
    public void setLevel(float l) { level = Math.max(0f, Math.min(1f, l)); }
    public float getEnergy() { return energy; }

    @Override protected void onMeasure(int w, int h) {
        int pw = MeasureSpec.getSize(w), ph = MeasureSpec.getSize(h);
        // Always square. The width is used when the height is unconstrained, as inside a scroll;
        // otherwise the smaller side is used.
        int side = MeasureSpec.getMode(h) == MeasureSpec.UNSPECIFIED ? pw : Math.min(pw, ph);
        setMeasuredDimension(side, side);
    }

    @Override protected void onDraw(Canvas cv) {
        super.onDraw(cv);

        long now = SystemClock.uptimeMillis();
        // dt is capped at 50 ms so a long pause between frames does not make energy and swirl
        // jump.
        float dt = Math.min(0.05f, (now - last) / 1000f);
        last = now;
        float time = (now - born) / 1000f;

        // What the light has to express this frame.
        float target;
        switch (state) {
            // Example: listening at level 0.5 aims for 0.30 + 0.35 = 0.65. Silence while listening
            // still sits at 0.30, above idle.
            case LISTENING: target = 0.30f + level * 0.7f;   break;
            case SPEAKING:  target = 0.32f + level * 0.7f;   break;
            case THINKING:  target = 0.50f;                  break;
            default:        target = 0.12f;
        }
        float rate = 9f * dt;                  // one ease for all motion
        // At 60 fps dt is about 0.0167, so rate is 0.15 and energy closes 15% of the gap each
        // frame. min(1, ...) stops it overshooting when dt is large.
        energy += (target - energy) * Math.min(1f, rate);

        // One `swirl` drives every colour, so turning faster is seamless —
        // a cached orbit would lurch the frame the speed changed.
        swirl += dt * (state == State.THINKING ? 2.6f : 0.6f + energy);

        // onMeasure asks for a square, so the vertical centre is taken to equal the horizontal
        // one.
        float cx = getWidth() / 2f, cy = cx;
        // The radius breathes ±3.5% and grows up to 12% with energy. Example: width 400, not
        // compact, energy 1 gives 120 × 1.12 ≈ 134 px before the pulse.
        float radius = getWidth() * (compact ? 0.38f : 0.30f)
                * (1f + (float) Math.sin(time * 1.6f) * 0.035f + energy * 0.12f);

        // Halo, fading in with energy.
        matrix.setScale(radius * 1.65f, radius * 1.65f);
        matrix.postTranslate(cx, cy);
        halo.setLocalMatrix(matrix);
        paint.setShader(halo);
        // At idle energy 0.12 the alpha is 255 × 0.262 ≈ 66; at full energy it reaches about 145.
        paint.setAlpha((int) (255 * Math.min(1f, 0.22f + energy * 0.35f)));
        cv.drawCircle(cx, cy, radius * 1.65f, paint);
        paint.setAlpha(255);

        // Hull + coloured interior, clipped to the circle.
        paint.setShader(null);
        paint.setColor(0xFF070A16);
        cv.drawCircle(cx, cy, radius, paint);

        cv.save();
        sphere.reset();
        sphere.addCircle(cx, cy, radius, Path.Direction.CW);
        cv.clipPath(sphere);

        // The coloured lights, blended additively in their own layer.
        int save = cv.saveLayer(cx - radius, cy - radius, cx + radius, cy + radius, null);
        // At idle energy the lights wander 0.256 of the radius from the centre; at full energy
        // they wander 0.52.
        float wander = radius * (0.22f + 0.30f * energy);
        for (int i = 0; i < lights.length; i++) {
            double a = swirl * SPEED[i] * 2 + PHASE[i];
            float lx = cx + (float) Math.cos(a) * wander;
            float ly = cy + (float) Math.sin(a * TILT[i]) * wander;
            // Light size is 0.62 r at zero energy. At energy 1 it pulses between 0.772 r and r.
            float core = radius * (0.62f + 0.38f * energy * (0.7f + 0.3f * (float) Math.sin(time * 2.3f + i)));

            matrix.setScale(core, core);
            matrix.postTranslate(lx, ly);
            lights[i].setLocalMatrix(matrix);
            lightPaint.setShader(lights[i]);
            cv.drawCircle(lx, ly, core, lightPaint);
        }
        // Composites the light layer back and drops it, leaving the circle clip active for the
        // gloss.
        cv.restoreToCount(save);

        // Gloss off the top-left keeps it a sphere, not a circle.
        matrix.setScale(radius * 0.9f, radius * 0.9f);
        matrix.postTranslate(cx - radius * 0.35f, cy - radius * 0.45f);
        shine.setLocalMatrix(matrix);
        paint.setShader(shine);
        cv.drawCircle(cx - radius * 0.35f, cy - radius * 0.45f, radius * 0.9f, paint);
        paint.setShader(null);
        // Removes the circle clip so the rim stroke below is drawn at its full width.
        cv.restore();

        // The stroke never gets thinner than 1 px on small views.
        rim.setStrokeWidth(Math.max(1f, getWidth() * 0.006f));
        cv.drawCircle(cx, cy, radius, rim);

        // A small widget doesn't earn 60 fps; the full orb does.
        if (compact) postInvalidateDelayed(33);
        else postInvalidateOnAnimation();
    }
}
