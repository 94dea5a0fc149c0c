/*
 * Tests the Jazari voice assistant end to end under Robolectric. Before each test a local panel
 * server is started and routed to, the microphone permission is granted and a JazariService is
 * created. The tests then drive MainActivity and JazariActivity through PanelApp. openFromBubble
 * signs in by cookie and taps the bubble to get the launch intent, voice() swaps the microphone
 * for a scripted source, and voiceTurn joins the two and waits for the reply's link. Teardown
 * destroys the service first, then clears the fake source and stops the server.
 */
package com.zenrovio.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import stub.panel.PanelRoute;
import stub.panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class JazariTest {

    /**
     * One server per test; tests read its diagnostics list and change its switchedOff set to check
     * and steer what the panel answers.
     */
    private PanelServer panel;
    /**
     * One controller for the whole test; PanelApp.jazari binds activities to it and tests feed it
     * start commands directly, so its state carries across calls within a test.
     */
    private ServiceController<JazariService> service;

    @Before
    public void startPanel() throws Exception {
        // The port in use is read back with port() and passed to PanelRoute.to. The version 1.2.7
        // matches the app's own (MainActivityTest expects MtikApp/1.2.7 in the user agent), so no
        // update dialog appears in these tests.
        panel = new PanelServer(0, "1.2.7");
        PanelRoute.to(panel.port());
        // Granted before the service exists; sessionRefusalsAndSilenceGiveTheirMessages later
        // denies it to reach the Talk refusal.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // create() runs only onCreate; the service is started later, by PanelApp.jazari or by
        // startCommand with an intent.
        service = Robolectric.buildService(JazariService.class).create();
    }

    @After
    public void stopPanel() {
        // Ends the service as Android would, so no recording of this test reaches the next panel.
        service.destroy();
        // Cleared after the destroy, so a later test that never calls voice() does not read this
        // test's scripted voice.
        ShadowAudioRecord.clearSource();
        panel.stop();
    }

    /** Signs in as account, finishes a panel page and taps the bubble. */
    private Intent openFromBubble(PanelApp app, String account) {
        // The session cookie is how the account counts as signed in; one test removes it to get
        // the signed-out message.
        CookieManager.getInstance().setCookie(PanelServer.BASE, PanelServer.SESSION_COOKIE + "=" + account);
        // A finished panel page comes before the tap, as in every test here that taps the bubble.
        app.finished(PanelServer.BASE + "/dashboard");
        app.tapBubble();
        // The activity MainActivity started in answer to the tap, or null if it started none;
        // callers expect the JazariActivity intent.
        return shadowOf(app.activity).getNextStartedActivity();
    }

    /** A microphone that hears a second of voice, then quiet, in real time as a phone's does. */
    private static void voice() {
        // A one-element array so the anonymous source can count its reads; a plain local could not
        // be changed from inside it.
        int[] reads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The first 10 reads are voice, and each sleeps 100 ms, which gives the promised
                // second of voice; from the 11th read on, the input is quiet.
                boolean speaking = reads[0]++ < 10;
                for (int i = 0; i < size; i++) {
                    // For example, sample i = 16 gives 9000 × sin(1.6) ≈ 8996, a loud sine; quiet
                    // reads fill every sample with 1, near zero but not zero.
                    data[offset + i] = speaking ? (short) (9000 * Math.sin(i / 10.0)) : 1;
                }
                // The sleep makes reads arrive at real-time pace; if the reading thread is
                // interrupted, the read returns 0 samples instead of throwing.
                try { Thread.sleep(100); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
    }

    /** Opens Jazari from the bubble and speaks one turn, until the reply's link shows. */
    private JazariActivity voiceTurn(PanelApp app) throws InterruptedException {
        // The fake microphone must be set before JazariActivity opens, because opening already
        // starts a turn (notificationTalksAndStops gets silence without it).
        voice();
        JazariActivity jazari = PanelApp.jazari(openFromBubble(app, "ana"), service);
        // The assertion fails if the link has not shown within PanelApp.await's limit.
        assertTrue(PanelApp.await(() -> button(jazari, "Open report") != null));
        return jazari;
    }

    private static Button button(JazariActivity jazari, String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches shown text only; views labelled by content description need
        // the other flag, as the restart control does.
        jazari.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // The first match is taken; null lets callers wait for the button to appear with await.
        return found.isEmpty() ? null : (Button) found.get(0);
    }

    private static String screen(JazariActivity jazari) {
        // Each text ends in '|', so a test can look for "Done.|" to match a whole text rather than
        // the start of a longer one.
        return PanelApp.texts(jazari.getWindow().getDecorView());
    }

    @Test
    public void bubbleTapAndJazariActionOpenJazariWithTheUserAgent() {
        PanelApp app = PanelApp.launch();
        Intent tapped = openFromBubble(app, "ana");
        // The tap must start JazariActivity by class and pass the WebView's own user agent as an
        // extra.
        assertEquals(JazariActivity.class.getName(), tapped.getComponent().getClassName());
        String agent = app.web.getSettings().getUserAgentString();
        assertEquals(agent, tapped.getStringExtra(JazariActivity.EXTRA_USER_AGENT));

        // The JAZARI action, delivered as a new intent to the running MainActivity, must open
        // Jazari the same way the bubble does.
        app.controller.newIntent(new Intent("com.zenrovio.panel.action.JAZARI"));
        Intent sent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(JazariActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(agent, sent.getStringExtra(JazariActivity.EXTRA_USER_AGENT));
    }

    @Test
    public void voiceTurnGivesACardAndAPanelLinkConfirmedAndThenRestarted() throws Exception {
        JazariActivity jazari = voiceTurn(PanelApp.launch());
        // The trailing separator checks the card's title as a whole text; the screen is the
        // failure message.
        assertTrue(screen(jazari), screen(jazari).contains("Restart router 1|"));
        // The first diagnostic the panel logged for this turn must start with "recorded ".
        assertTrue(panel.diagnostics.get(0), panel.diagnostics.get(0).startsWith("recorded "));

        button(jazari, "Confirm").performClick();
        assertTrue(PanelApp.await(() -> screen(jazari).contains("Done.|")));

        ArrayList<View> restart = new ArrayList<>();
        // The restart control carries no text and is found by its content description.
        jazari.getWindow().getDecorView().findViewsWithText(restart, "Start a new conversation",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        restart.get(0).performClick();
        assertTrue(PanelApp.await(() -> screen(jazari).contains("Tap to talk")));
        // After the restart, the old card's text is gone from the screen.
        assertTrue(!screen(jazari).contains("Restart router 1"));
    }

    @Test
    public void reportLinkOpensItsPathInMainActivity() throws Exception {
        PanelApp app = PanelApp.launch();
        JazariActivity jazari = voiceTurn(app);
        // The report link is checked on a card that was cancelled rather than confirmed.
        button(jazari, "Cancel").performClick();
        assertTrue(PanelApp.await(() -> screen(jazari).contains("Cancelled.|")));

        button(jazari, "Open report").performClick();
        // The link JazariActivity starts is handed to MainActivity as a new intent, as Android
        // would do for the running instance; it must load the report path with its turn number.
        Intent link = shadowOf(jazari).getNextStartedActivity();
        app.controller.newIntent(link);
        assertEquals(PanelServer.BASE + "/reports/1?turn=1", shadowOf(app.web).getLastLoadedUrl());
    }

    @Test
    public void sessionRefusalsAndSilenceGiveTheirMessages() throws Exception {
        PanelApp app = PanelApp.launch();
        // The intent is taken while signed in, and the cookies are removed before JazariActivity
        // opens, so the first turn meets a signed-out session.
        Intent open = openFromBubble(app, "ana");
        CookieManager.getInstance().removeAllCookies(null);
        JazariActivity signedOut = PanelApp.jazari(open, service);
        assertTrue(PanelApp.await(() -> screen(signedOut).contains("Sign in to the panel first.")));

        // With the account marked switched off on the server and signed in again, the next turn
        // gets the "not switched on" refusal.
        panel.switchedOff.add("ana");
        CookieManager.getInstance().setCookie(PanelServer.BASE, PanelServer.SESSION_COOKIE + "=ana");
        // tapped() starts a new turn on the running service directly, without the notification.
        service.get().tapped();
        assertTrue(PanelApp.await(() -> screen(signedOut).contains("not switched on")));

        panel.switchedOff.clear();
        // With the account allowed and no voice() source set, the turn hears only silence and the
        // panel logs "silent".
        service.get().tapped();
        assertTrue(PanelApp.await(() -> screen(signedOut).contains("only silence")));
        assertTrue(PanelApp.await(() -> panel.diagnostics.contains("silent")));

        // Without the microphone permission Android 14 refuses the microphone type, so Talk tells.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Start id 2 follows the id 1 that PanelApp.jazari used.
        service.withIntent(new Intent(JazariService.ACTION_TALK)).startCommand(0, 2);
        // Without the permission, the service must not hold the microphone foreground type.
        assertEquals(0, service.get().getForegroundServiceType()
                & ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        assertTrue(PanelApp.await(() -> screen(signedOut).contains("Allow the microphone")));
    }

    @Test
    public void notificationTalksAndStops() throws Exception {
        PanelApp app = PanelApp.launch();
        JazariActivity jazari = PanelApp.jazari(openFromBubble(app, "ana"), service);
        // The first turn ends in silence without voice(); the test waits for it before reading the
        // notification.
        assertTrue(PanelApp.await(() -> screen(jazari).contains("only silence")));
        NotificationManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);
        // The first posted notification is taken as the service's, and its actions are checked by
        // position: Talk, then Stop.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Talk", shown.actions[0].title.toString());
        assertEquals("Stop", shown.actions[1].title.toString());

        // Cleared so the next "silent" can only come from the Talk action's turn.
        panel.diagnostics.clear();
        // getSavedIntent gives the intent inside the action's PendingIntent, which is fed to the
        // service as a tap on it would be.
        Intent talk = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        service.withIntent(talk).startCommand(0, 2);
        assertTrue(PanelApp.await(() -> panel.diagnostics.contains("silent")));

        voice();
        service.withIntent(talk).startCommand(0, 3);
        assertTrue(PanelApp.await(() -> screen(jazari).contains("Listening")));
        // A thread-safe list, because uncaught failures arrive on the service's own threads.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Catches failures on any thread while the service stops mid-recording; restored in
        // finally so later tests keep the old handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> thrown.add(failure));
        try {
            Intent stop = shadowOf(shown.actions[1].actionIntent).getSavedIntent();
            service.withIntent(stop).startCommand(0, 4);
            // Stop makes the service stop itself; destroy then runs onDestroy, as Android does
            // next.
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            // The recording ends within a read of the stop, about 0.1 s.
            Thread.sleep(500);
            // Runs whatever the ended recording posted to the main thread before the handler is
            // put back.
            PanelApp.idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The caught failures are printed if any exist.
        assertTrue(thrown.toString(), thrown.isEmpty());
    }
}
