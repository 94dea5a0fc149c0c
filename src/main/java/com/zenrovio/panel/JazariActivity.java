/*
 * Shows a full-screen voice conversation that runs inside a bound JazariService, and mirrors its
 * progress on screen. onCreate builds the whole view tree in code. It then starts and binds the
 * service, at once if the microphone permission is held, otherwise only after the user grants it.
 * Once bound, this activity is attached as the service's Ui, and the service pushes state, audio
 * level, decision cards and links into the views. Taps on the orb, the restart glyph and the card
 * buttons go back to the service, but only while it is bound. Leaving the screen, except for a
 * configuration change, finishes it and stamps leftAppAt.
 */
package com.zenrovio.panel;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

/**
 * The full-screen face of Jazari (جزري).
 *
 * The conversation lives in {@link JazariService}; this screen only renders it
 * and keeps the screen on while it is open.
 */
public class JazariActivity extends AppCompatActivity implements JazariService.Ui {

    /** The panel's own User-Agent, passed on to every request. */
    static final String EXTRA_USER_AGENT = "jazari.userAgent";

    /** When the user left the screen, in {@link SystemClock#elapsedRealtime()}. */
    static volatile long leftAppAt;

    /**
     * Used only to post the delayed removal of decided cards back onto the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Cards on screen, keyed by the id the service gives them. onCard ignores an id already
     * present; an entry goes when its card is removed after a decision, or when restart clears
     * everything.
     */
    private final SparseArray<View> shownCards = new SparseArray<>();

    /**
     * A required extra: without it onCreate finishes the activity before anything is built or
     * started.
     */
    private String userAgent;
    private JazariView orb;
    private TextView status;
    private LinearLayout cards;
    /**
     * Non-null only while bound. Every tap handler checks it, so taps before binding or after a
     * disconnect do nothing.
     */
    private JazariService service;
    /** Set once bindService has succeeded, so onDestroy unbinds whether or not it connected. */
    private boolean bound;
    private JazariEdgeView edge;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service hands back its own Local binder, so the cast reaches the service
            // instance directly.
            service = ((JazariService.Local) binder).service();
            // Attach comes before listenIfIdle so that any state the service reports as it starts
            // listening already has a Ui to reach.
            service.attach(JazariActivity.this);
            service.listenIfIdle();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a lost connection, taps are dropped and onDestroy skips detach because
            // service is null; the binding stays until onDestroy unbinds it.
            service = null;
        }
    };

    /**
     * Registered in a field initializer, so it exists before the activity starts, as the
     * activity-result API requires.
     */
    private final ActivityResultLauncher<String> askMicrophone =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    startJazari();
                } else {
                    // On refusal the service is never started; the screen stays idle with this
                    // message in place of the usual prompt.
                    onState(JazariView.State.IDLE, "Allow the microphone to talk to Jazari.");
                }
            });

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        userAgent = getIntent().getStringExtra(EXTRA_USER_AGENT);
        if (userAgent == null) {
            finish();
            return;
        }

        // Draws behind the transparent status and navigation bars so the gradient and edge light
        // cover the whole display.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(buildScreen());

        // With the permission already held, the request dialog is skipped and Jazari starts
        // straight away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            startJazari();
        } else {
            askMicrophone.launch(Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * The service is started with the User-Agent and then bound to get a reference;
     * BIND_AUTO_CREATE creates it if it is not yet running.
     */
    private void startJazari() {
        JazariService.start(this, userAgent);
        bound = bindService(new Intent(this, JazariService.class), connection, BIND_AUTO_CREATE);
    }

    /**
     * The edge light is added to the root last, so it draws over every other view; its constructor
     * makes it non-clickable, so touches still reach the buttons beneath it.
     */
    private View buildScreen() {
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF161A33, 0xFF05060D}));

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(20), dp(72), dp(20), dp(40));
        root.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // A single label, drawn as type rather than an icon.
        TextView label = text("Jazari", 15, 0xFFC3C8DA);
        label.setLetterSpacing(0.12f);
        column.addView(label);

        // Equal spacers above and below keep the orb and status centred.
        column.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));

        orb = new JazariView(this);
        // The orb is three quarters of the screen width, capped at 340 dp. Example: 1080 px wide
        // at density 3 gives min(810, 1020) = 810 px.
        int orbSize = Math.min(getResources().getDisplayMetrics().widthPixels * 3 / 4, dp(340));
        orb.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            if (service != null) service.tapped();
        });
        column.addView(orb, new LinearLayout.LayoutParams(orbSize, orbSize));

        status = text("", 17, 0xFFC3C8DA);
        status.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        statusLp.topMargin = dp(8);
        column.addView(status, statusLp);

        column.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));

        // Cards for decisions and links sit below the orb.
        cards = new LinearLayout(this);
        cards.setOrientation(LinearLayout.VERTICAL);
        column.addView(cards, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView close = text("\u2715", 22, 0xFFC3C8DA);
        close.setPadding(dp(16), dp(12), dp(16), dp(12));
        close.setContentDescription("Close");
        // Finishing leads to onDestroy, which detaches from the service and unbinds.
        close.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        closeLp.topMargin = dp(28);
        root.addView(close, closeLp);

        // Start over: the typographic "\u21ba", matching the close glyph's weight.
        TextView restart = text("\u21ba", 22, 0xFFC3C8DA);
        restart.setPadding(dp(16), dp(12), dp(16), dp(12));
        restart.setContentDescription("Start a new conversation");
        // Removes every card and link button, and empties the id map, so the duplicate check in
        // onCard starts fresh for the new conversation.
        restart.setOnClickListener(v -> {
            cards.removeAllViews();
            shownCards.clear();
            if (service != null) service.restart();
        });
        FrameLayout.LayoutParams restartLp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        restartLp.topMargin = dp(28);
        root.addView(restart, restartLp);

        edge = new JazariEdgeView(this);
        // The edge view reads the orb's state and energy on each frame to set its speed and width.
        edge.follow(orb);
        root.addView(edge, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        return root;
    }

    // -- JazariService.Ui ---------------------------------------------------

    @Override public void onState(JazariView.State state, String text) {
        orb.setState(state);
        // The edge light is on in every state except IDLE.
        edge.setActive(state != JazariView.State.IDLE);
        // A null or empty text falls back to "Tap to talk" when idle, and to a blank line in any
        // other state.
        status.setText(text != null && !text.isEmpty() ? text :
                state == JazariView.State.IDLE ? "Tap to talk" : "");
    }

    @Override public void onLevel(float rms) {
        orb.setLevel(rms);
    }

    @Override public void onCard(int id, String question) {
        // A repeated id is ignored, so the service can report the same card again without
        // duplicating it.
        if (shownCards.get(id) != null) return;

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable body = new GradientDrawable();
        body.setColor(0xE014162C);
        body.setCornerRadius(dp(18));
        body.setStroke(dp(1), 0x73A855F7);
        card.setBackground(body);

        TextView questionText = text(question, 15, 0xFFFFFFFF);
        questionText.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);  // follows the sentence's script
        card.addView(questionText);

        // Tells the user that a spoken yes or no works as well as the buttons.
        TextView hint = text("Say yes or no, or tap", 12, 0xFF8B90A8);
        hint.setPadding(0, dp(4), 0, 0);
        card.addView(hint);

        LinearLayout actions = new LinearLayout(this);
        // The tag is how onCardDecided finds this row again to swap the buttons for the outcome.
        actions.setTag("buttons");
        actions.setPadding(0, dp(10), 0, 0);
        Button confirm = button("Confirm", true);
        Button cancel = button("Cancel", false);
        actions.addView(confirm);
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        cancelLp.leftMargin = dp(10);
        actions.addView(cancel, cancelLp);
        card.addView(actions);

        // Both buttons are disabled on the first tap, so one card sends at most one decision. v ==
        // confirm turns the tapped button into the boolean answer.
        View.OnClickListener decide = v -> {
            confirm.setEnabled(false);
            cancel.setEnabled(false);
            if (service != null) service.decide(id, v == confirm);
        };
        confirm.setOnClickListener(decide);
        cancel.setOnClickListener(decide);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(10);
        // The card starts invisible and 12 dp low, then eases up into place over 450 ms.
        card.setAlpha(0f);
        card.setTranslationY(dp(12));
        cards.addView(card, lp);
        shownCards.put(id, card);
        card.animate().alpha(1f).translationY(0f).setDuration(450)
                .setInterpolator(new PathInterpolator(0.32f, 0.72f, 0f, 1f)).start();
    }

    /**
     * Unknown ids are ignored, including those of cards already removed by a restart.
     */
    @Override public void onCardDecided(int id, String result) {
        View card = shownCards.get(id);
        if (card == null) return;
        LinearLayout actions = card.findViewWithTag("buttons");
        if (actions != null) {
            actions.removeAllViews();
            // The outcome replaces the buttons; green marks a completed action.
            actions.addView(text(result, 14,
                    result.equals("Done.") ? 0xFF4ADE80 : 0xFFC3C8DA));
        }
        // The outcome stays visible for 8 s. The id remains in shownCards until then, so a repeat
        // onCard for it is still ignored.
        main.postDelayed(() -> {
            cards.removeView(card);
            shownCards.remove(id);
        }, 8000);
    }

    /**
     * Link buttons are not tracked in shownCards; they remain until a restart clears the cards or
     * the screen closes.
     */
    @Override public void onLink(String path, String text) {
        Button link = button(text, false);
        link.setOnClickListener(v -> {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward with this intent
            // instead of stacking a new one; the path travels as the mtik_url extra.
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("mtik_url", path)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.topMargin = dp(10);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        cards.addView(link, lp);
    }

    // -- Lifecycle ----------------------------------------------------------

    @Override protected void onStop() {
        // isFinishing also excludes the close-button and link paths, which finish on their own and
        // so are not recorded as leaving.
        super.onStop();
        // Leaving the screen closes it and records when. A rotation is not a
        // departure.
        if (!isChangingConfigurations() && !isFinishing()) {
            leftAppAt = SystemClock.elapsedRealtime();
            finish();
        }
    }

    @Override protected void onDestroy() {
        // Detaching before unbinding stops the service from calling into views that are about to
        // be destroyed.
        if (service != null) {
            service.detach(this);
            service = null;
        }
        // Bound even when no connection has arrived yet, or it was lost.
        if (bound) unbindService(connection);
        super.onDestroy();
    }

    // -- Helpers ------------------------------------------------------------

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Builds the rounded buttons: a filled violet pill for the primary action, an outlined
     * transparent one otherwise.
     */
    private Button button(String label, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(0xFFFFFFFF);
        // Both minimums are set because TextView and View each enforce their own minimum height.
        button.setMinHeight(dp(40));
        button.setMinimumHeight(dp(40));
        button.setPadding(dp(18), 0, dp(18), 0);
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(dp(20));
        if (primary) fill.setColor(0xFF7C3AED);
        else { fill.setColor(Color.TRANSPARENT); fill.setStroke(dp(1), 0x99FFFFFF); }
        button.setBackground(fill);
        // Removes the default pressed-state elevation animation, so the flat drawable shows no
        // shadow.
        button.setStateListAnimator(null);
        return button;
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded. Example: 20 dp at density 2.625 is 52.5, which rounds to
        // 53 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
