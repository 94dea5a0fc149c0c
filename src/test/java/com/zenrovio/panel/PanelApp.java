/*
 * Plays Android and the user for the tests. launch builds and sets up MainActivity; the other
 * helpers then act out page events (finished, bridge), a finger (tapBubble) and the service
 * binding JazariActivity needs (jazari). finished, bridge, tapBubble and jazari each idle the main
 * looper at the end, so work the app posted is done before the test looks. await adds polling for
 * results that other threads hand back to the main thread.
 */
package com.zenrovio.panel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as Android does and acts as the page and the user would. */
final class PanelApp {

    /**
     * Kept so tests can pause and resume the same activity or deliver new intents to it.
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;

    private PanelApp(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the activity is showing
        // when the constructor returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.web_view);
        // Runs the work posted during those lifecycle steps.
        ShadowLooper.idleMainLooper();
    }

    static PanelApp launch() {
        // The intent the home screen sends, with no target extra.
        return new PanelApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static PanelApp launch(Intent intent) {
        return new PanelApp(intent);
    }

    /**
     * Must be called before launch, because MainActivity decides at start whether to show the
     * lock.
     */
    static void biometrics(boolean available) {
        BiometricManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(manager)).setCanAuthenticate(available);
    }

    WebViewClient client() {
        // The client MainActivity installed; tests call its callbacks directly.
        return shadowOf(web).getWebViewClient();
    }

    /** The page at url finished loading. */
    void finished(String url) {
        // loadUrl only records the URL in the shadow and runs no client callback, so
        // onPageFinished is called by hand, as a real load would call it.
        web.loadUrl(url);
        client().onPageFinished(web, url);
        ShadowLooper.idleMainLooper();
    }

    /** The next activity started with this action, past the permission requests. */
    Intent started(String action) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Starts with another action or none are taken off the queue and dropped.
            if (action.equals(next.getAction())) {
                return next;
            }
        }
        // null when none of the remaining starts has the action.
        return null;
    }

    /** Calls the page bridge MtikApp as the page's script does. */
    void bridge(String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("MtikApp");
        // Methods are matched by name alone; the arguments must fit the matched method, boxed as
        // reflection requires.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps the Jazari bubble as a finger does, through the window; returns the bubble. */
    View tapBubble() {
        ArrayList<View> found = new ArrayList<>();
        View window = activity.getWindow().getDecorView();
        window.findViewsWithText(found, "Open Jazari", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View bubble = found.get(0);
        int[] at = new int[2];
        // Window coordinates, because the touch is dispatched to the decor view.
        bubble.getLocationInWindow(at);
        // The centre is the location plus half the size: a bubble at (900, 1600) sized 120 × 120
        // is touched at (960, 1660).
        float x = at[0] + bubble.getWidth() / 2f, y = at[1] + bubble.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down, then up 50 ms later at the same spot, makes a tap rather than a long press or a
        // drag.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now,
                MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50,
                MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        return bubble;
    }

    /** Opens JazariActivity with the intent MainActivity sent, as Android binds and starts the service. */
    static JazariActivity jazari(Intent open, ServiceController<JazariService> service) {
        Application app = RuntimeEnvironment.getApplication();
        // bindService for JazariService returns this controller's binder, so the activity binds to
        // the test's service, not a new instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JazariService.class), service.get().onBind(null));
        JazariActivity jazari = Robolectric.buildActivity(JazariActivity.class, open).setup().get();
        // If the activity started the service, that start is run on the controller with start id
        // 1.
        Intent start = shadowOf(app).getNextStartedService();
        if (start != null) service.withIntent(start).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return jazari;
    }

    /** Every text the view tree shows, buttons included. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A view that is not visible adds nothing, and neither do its children, so a hidden
        // screen's texts stay out.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Buttons count too, since they extend TextView; each text is followed by '|'.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 600 rounds with a 25 ms sleep give about 15 s before giving up.
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        // Returns false instead of throwing, so a caller can assert either outcome.
        return false;
    }
}
