/*
 * Checks MainActivity's start, its biometric lock over a saved sign-in, the offer to remember a
 * sign-in, and the update offer. Tests set biometric availability and any saved CredentialVault
 * entry before PanelApp.launch, because the lock already shows at start. Only the update test
 * starts a PanelServer, so stopPanel checks for null. resetUpdateCheck clears UpdateChecker's
 * once-a-run flag; otherwise a second launch within a test would not ask the panel again.
 */
package com.zenrovio.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.panel.PanelRoute;
import stub.panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private PanelServer panel;

    @After
    public void stopPanel() {
        // Only the update test sets panel; in every other test it stays null.
        if (panel != null) panel.stop();
    }

    private static String string(int id) {
        // Expected texts come from the app's resources, so tests follow the strings instead of
        // copying them.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void freshStartLoadsThePanelHomeWithDeviceAndPushTags() throws Exception {
        PanelApp app = PanelApp.launch();
        // A launcher intent without a target extra loads the panel home.
        assertEquals("https://app.panel.example/", shadowOf(app.web).getLastLoadedUrl());
        // FLAG_SECURE keeps the window's content out of screenshots and the recents view.
        assertTrue((app.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        String agent = app.web.getSettings().getUserAgentString();
        // The device tag must equal DeviceIdentity.of, which returns the same id on every call
        // because the id is kept in preferences.
        assertTrue(agent, agent.contains(" MtikApp/1.2.7 MtikDevice/"
                + DeviceIdentity.of(app.activity)));
        // The push tag comes later, when PushSetup's provider answers on another thread. The test
        // therefore waits for a non-empty token and for the user agent to end with it.
        assertTrue(PanelApp.await(() -> app.web.getSettings().getUserAgentString()
                .endsWith(" MtikPush/" + PushSetup.token(app.activity))
                && !PushSetup.token(app.activity).isEmpty()));
    }

    @Test
    public void savedSignInLocksAndBiometricSuccessFillsTheSignInForm() {
        // Both conditions for the lock are set before launch: biometrics available and a saved
        // sign-in. While locked, the web view is INVISIBLE rather than GONE.
        PanelApp.biometrics(true);
        new CredentialVault(RuntimeEnvironment.getApplication()).save("ana@example.com", "s3cret");
        PanelApp app = PanelApp.launch();
        View lock = app.activity.findViewById(R.id.lock_screen);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(View.INVISIBLE, app.web.getVisibility());

        // The lock covers the orb: a finger on the orb's spot opens no Jazari.
        app.finished("https://app.panel.example/dashboard");
        // The touch goes through the window at the orb's centre, so whatever lies on top receives
        // it.
        View orb = app.tapBubble();
        assertEquals(View.VISIBLE, orb.getVisibility());
        // Drains every started activity; any with a component set, such as an explicit
        // JazariActivity start, fails the test and is named in the message.
        for (Intent next; (next = shadowOf(app.activity).getNextStartedActivity()) != null; ) {
            assertNull(next.toString(), next.getComponent());
        }

        // The login page is finished before the unlock, since the fill script targets its sign-in
        // form.
        app.finished("https://app.panel.example/login");
        app.activity.findViewById(R.id.unlock).performClick();
        // Runs the click's posted work so the prompt exists before the shadow ends it.
        PanelApp.idle();
        // Ends the current prompt as a successful scan, which reaches BiometricGate's callback as
        // onUnlocked.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        PanelApp.idle();

        assertEquals(View.VISIBLE, app.web.getVisibility());
        // The form is filled by script, checked by the form's selector and by the saved email and
        // password as JSON under the keys e and p.
        String script = shadowOf(app.web).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("form[data-login-form]")
                && script.contains("\"e\":\"ana@example.com\"") && script.contains("\"p\":\"s3cret\""));
    }

    @Test
    public void permanentRefusalUnlocksWithItsToast() {
        PanelApp.biometrics(true);
        new CredentialVault(RuntimeEnvironment.getApplication()).save("ana@example.com", "s3cret");
        PanelApp app = PanelApp.launch();
        app.activity.findViewById(R.id.unlock).performClick();
        PanelApp.idle();
        // The platform code that androidx reports as ERROR_LOCKOUT_PERMANENT, a code
        // BiometricGate.permanent counts as permanent. It gives the unavailable toast and shows
        // the web view anyway.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT, "locked out");
        PanelApp.idle();
        assertEquals(string(R.string.biometrics_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, app.web.getVisibility());
    }

    @Test
    public void signInIsRememberedAfterYesAndTheNextStartLocks() throws Exception {
        PanelApp.biometrics(true);
        PanelApp app = PanelApp.launch();
        app.finished("https://app.panel.example/login");
        // Reports the typed sign-in as the page's script would; the next finished panel page then
        // brings up the remember question.
        app.bridge("signInAttempted", "ana@example.com", "s3cret");
        app.finished("https://app.panel.example/dashboard");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Yes saves the sign-in, which is checked by the toast and by the vault's email.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PanelApp.idle();
        assertEquals(string(R.string.remember_done), ShadowToast.getTextOfLatestToast());
        assertEquals("ana@example.com", new CredentialVault(app.activity).email());

        // A second launch reads the now saved vault and, with biometrics still available, starts
        // locked.
        PanelApp again = PanelApp.launch();
        assertEquals(View.VISIBLE, again.activity.findViewById(R.id.lock_screen).getVisibility());
    }

    @Test
    public void newerPanelVersionOffersTheUpdateAndAnEqualOneDoesNot() throws Exception {
        panel = new PanelServer(0, "1.2.7");
        PanelRoute.to(panel.port());
        // Reset before each launch, since the first check of a run sets the flag and later checks
        // return at once.
        resetUpdateCheck();
        PanelApp same = PanelApp.launch();
        same.finished("https://app.panel.example/dashboard");
        // await gives up after about 15 s and returns false; false is expected here because 1.2.7
        // is not newer than the app's 1.2.7.
        assertFalse(PanelApp.await(() -> ShadowDialog.getLatestDialog() != null));
        panel.stop();

        // Compared part by part with 1.2.7, the first parts are equal and then 10 beats 2, so
        // 1.10.0 is newer even though it sorts lower as text.
        panel = new PanelServer(0, "1.10.0");
        PanelRoute.to(panel.port());
        resetUpdateCheck();
        PanelApp app = PanelApp.launch();
        app.finished("https://app.panel.example/dashboard");
        assertTrue(PanelApp.await(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // The dialog's message names the offered version.
        assertTrue(message.getText().toString().contains("1.10.0"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PanelApp.idle();
        // started skips other started activities and returns the first one with ACTION_VIEW.
        Intent opened = app.started(Intent.ACTION_VIEW);
        // Yes opens the download URL that the test server gave, on its own base.
        assertEquals(PanelServer.BASE + "/download/panel-1.10.0.apk", opened.getDataString());
    }

    /** The check runs once a run of the app; each test here is a run of its own. */
    private static void resetUpdateCheck() throws Exception {
        // Reflection is needed because the flag is private and static; setting it back to false
        // lets checkQuietly's compareAndSet pass once more.
        Field asked = UpdateChecker.class.getDeclaredField("asked");
        asked.setAccessible(true);
        ((AtomicBoolean) asked.get(null)).set(false);
    }
}
