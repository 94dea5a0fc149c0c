/*
 * Adds a 64 dp floating orb to a given parent, hidden until show is called. A touch listener tells
 * taps from drags using the system touch slop. A tap runs the callback. A drag moves the orb
 * inside fixed margins and, on release, snaps it to the nearer left or right edge. The snap stores
 * the side, and the height as a fraction of the parent's height, in private shared preferences.
 * show reads those back after layout, so the spot carries over to parents of other sizes.
 */
package com.zenrovio.panel;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.animation.PathInterpolatorCompat;

/**
 * A small floating orb that opens Jazari when tapped. Dragged, it snaps to the
 * nearer side edge and remembers its place.
 */
final class JazariBubble {

    private static final String PREFS = "jazari_bubble";

    private final FrameLayout holder;
    private final JazariView orb;
    /**
     * The orb's side length in pixels: 64 dp, rounded.
     */
    private final int size;
    /**
     * The gap kept from the side edges; top and bottom use four times this.
     */
    private final int margin;
    private final SharedPreferences prefs;

    /** Adds the bubble to {@code root} at child position {@code index}. */
    JazariBubble(Context context, ViewGroup root, int index, Runnable onTap) {
        float density = context.getResources().getDisplayMetrics().density;
        size = Math.round(64 * density);
        margin = Math.round(10 * density);
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        holder = new FrameLayout(context);
        holder.setVisibility(View.GONE);
        holder.setElevation(12 * density);
        holder.setContentDescription("Open Jazari");

        orb = new JazariView(context);
        orb.setCompact(true);
        holder.addView(orb, new FrameLayout.LayoutParams(size, size));

        // The holder is placed only through setX and setY, never through its layout params.
        root.addView(holder, index, new FrameLayout.LayoutParams(size, size));

        attachDrag(context, onTap);
    }

    void show() {
        // Already visible means this returns early, so repeated calls do not restart the pop-in
        // animation.
        if (holder.getVisibility() == View.VISIBLE) return;
        holder.setVisibility(View.VISIBLE);
        // Posted so restore runs after layout, when the parent has a width and height to scale the
        // stored fraction by.
        holder.post(this::restore);
        holder.setScaleX(0.4f);
        holder.setScaleY(0.4f);
        holder.setAlpha(0f);
        holder.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(420)
                .setInterpolator(PathInterpolatorCompat.create(0.32f, 0.72f, 0f, 1f)).start();
    }

    void hide() {
        holder.setVisibility(View.GONE);
    }

    private void attachDrag(Context context, Runnable onTap) {
        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        float[] down = new float[4];  // raw x, raw y, view x, view y at touch-down
        // One-element arrays give the lambda shared state it can change between touch events.
        boolean[] dragging = {false};
        holder.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    down[0] = e.getRawX();
                    down[1] = e.getRawY();
                    down[2] = v.getX();
                    down[3] = v.getY();
                    dragging[0] = false;
                    // Cancels any snap or pop-in still running, so it does not fight the finger.
                    v.animate().cancel();
                    v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(120).start();
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getRawX() - down[0];
                    float dy = e.getRawY() - down[1];
                    // Once the finger passes the slop, the gesture stays a drag until the next
                    // touch-down. Example: with a 24 px slop, a move of (15, 20) is 25 px away and
                    // starts a drag.
                    if (!dragging[0] && Math.hypot(dx, dy) > slop) dragging[0] = true;
                    if (dragging[0]) {
                        // The new position is the position at touch-down plus the raw finger
                        // offset; raw coordinates are unaffected by the view moving under the
                        // finger.
                        v.setX(clampX(down[2] + dx));
                        v.setY(clampY(down[3] + dy));
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
                    if (dragging[0]) snap();
                    else {
                        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        onTap.run();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
                    // A cancelled gesture always snaps and never runs onTap, even if no drag had
                    // started.
                    snap();
                    return true;
            }
            return false;
        });
    }

    private void snap() {
        ViewGroup root = (ViewGroup) holder.getParent();
        // Compares the orb's centre with the parent's middle. Example: width 1080, size 192, x 400
        // gives a centre of 496, less than 540, so the orb goes left.
        boolean right = holder.getX() + size / 2f > root.getWidth() / 2f;
        float targetX = right ? root.getWidth() - size - margin : margin;
        float targetY = clampY(holder.getY());
        holder.animate().x(targetX).y(targetY).setDuration(380)
                .setInterpolator(PathInterpolatorCompat.create(0.32f, 0.72f, 0f, 1f)).start();
        prefs.edit()
                .putBoolean("right", right)
                .putFloat("y", root.getHeight() > 0 ? targetY / root.getHeight() : 0.7f)
                .apply();
    }

    private void restore() {
        ViewGroup root = (ViewGroup) holder.getParent();
        boolean right = prefs.getBoolean("right", true);
        // With nothing stored, the orb sits on the right at 72% of the parent's height.
        float y = prefs.getFloat("y", 0.72f) * root.getHeight();
        holder.setX(right ? root.getWidth() - size - margin : margin);
        holder.setY(clampY(y));
    }

    private float clampX(float x) {
        ViewGroup root = (ViewGroup) holder.getParent();
        // Keeps the orb fully inside the parent, at least one margin from either side.
        return Math.max(margin, Math.min(root.getWidth() - size - margin, x));
    }

    private float clampY(float y) {
        ViewGroup root = (ViewGroup) holder.getParent();
        // Allows four margins top and bottom. Example: with a 30 px margin and a 192 px orb, y
        // stays between 120 and height minus 312.
        return Math.max(margin * 4f, Math.min(root.getHeight() - size - margin * 4f, y));
    }
}
