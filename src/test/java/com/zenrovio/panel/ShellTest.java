/*
 * Checks how MainActivity's WebView shell handles what the page asks for: target paths from an
 * intent extra, links and popups, load errors, downloads, file picks, camera access, printing,
 * pull-to-refresh, back, and the relock after a long absence. Most tests call the installed
 * WebViewClient, WebChromeClient or bridge directly through shadows instead of loading real pages.
 * request builds the WebResourceRequest those callbacks take.
 */
package com.zenrovio.panel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.CookieManager;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Only the URL and the frame vary; every request is a GET with a gesture, no headers and no
     * redirect.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void pushTargetLoadsAPanelPathAtStartAndOnANewIntentButNoOtherHost() {
        // The mtik_url path is joined to the panel base at start.
        PanelApp app = PanelApp.launch(new Intent(Intent.ACTION_MAIN).putExtra("mtik_url", "/alerts?id=4"));
        assertEquals("https://app.panel.example/alerts?id=4", shadowOf(app.web).getLastLoadedUrl());

        // A later intent to the running activity loads its path too.
        app.controller.newIntent(new Intent().putExtra("mtik_url", "/routers/2"));
        assertEquals("https://app.panel.example/routers/2", shadowOf(app.web).getLastLoadedUrl());
        // A full URL to another host and a scheme-relative one are both refused, so the last
        // loaded URL stays the previous path.
        app.controller.newIntent(new Intent().putExtra("mtik_url", "https://evil.example/x"));
        app.controller.newIntent(new Intent().putExtra("mtik_url", "//evil.example/x"));
        assertEquals("https://app.panel.example/routers/2", shadowOf(app.web).getLastLoadedUrl());
    }

    @Test
    public void panelLinksStayAndOthersGoOutOrToastWhenNothingOpensThem() {
        PanelApp app = PanelApp.launch();
        // false leaves panel links to the WebView itself.
        assertFalse(app.client().shouldOverrideUrlLoading(app.web,
                request("https://app.panel.example/routers", true)));
        // true means the app took the link; another host goes out as an ACTION_VIEW intent.
        assertTrue(app.client().shouldOverrideUrlLoading(app.web,
                request("https://docs.example.org/guide", true)));
        assertEquals("https://docs.example.org/guide", app.started(Intent.ACTION_VIEW).getDataString());

        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so tel: finds no handler and the app shows its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(app.client().shouldOverrideUrlLoading(app.web, request("tel:123", true)));
        assertEquals(string(R.string.nothing_opens_this), ShadowToast.getTextOfLatestToast());

        // A page opening a window: the WebView can't host its own popup, so the link comes back.
        WebView.WebViewTransport transport = app.web.new WebViewTransport();
        // The transport travels as the Message's obj, as WebView passes it to onCreateWindow; the
        // client puts its popup WebView into it.
        Message window = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // true accepts the window; the request is not a dialog and comes from a user gesture.
        assertTrue(shadowOf(app.web).getWebChromeClient().onCreateWindow(app.web, false, true, window));
        WebView popup = transport.getWebView();
        assertNotSame(app.web, popup);
        // A link the popup is sent to loads in the main WebView.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup,
                request("https://app.panel.example/invoices/9", true));
        assertEquals("https://app.panel.example/invoices/9", shadowOf(app.web).getLastLoadedUrl());
    }

    @Test
    public void mainFrameErrorShowsOfflinePageWhoseReloadReturnsButSubframeErrorsDoNot() throws Exception {
        PanelApp app = PanelApp.launch();
        app.web.loadUrl("https://app.panel.example/routers");
        // An error in a subframe leaves the page as it was.
        app.client().onReceivedError(app.web, request("https://ads.example/frame", false), null);
        assertEquals("https://app.panel.example/routers", shadowOf(app.web).getLastLoadedUrl());

        // A main-frame error swaps in the bundled offline page; the bridge's reload then loads the
        // URL that failed.
        app.client().onReceivedError(app.web, request("https://app.panel.example/routers", true), null);
        assertEquals("file:///android_asset/offline.html", shadowOf(app.web).getLastLoadedUrl());
        app.bridge("reload");
        assertEquals("https://app.panel.example/routers", shadowOf(app.web).getLastLoadedUrl());
    }

    @Test
    public void downloadIsQueuedWithThePagesCookieAndUserAgent() {
        PanelApp app = PanelApp.launch();
        // The panel's cookie must travel with the download, because DownloadManager fetches
        // outside the WebView's cookie store.
        CookieManager.getInstance().setCookie("https://app.panel.example", "panel_session=ana");
        // The user agent the page's download gives, not the WebView's, is the one queued; 10 is
        // the content length.
        shadowOf(app.web).getDownloadListener().onDownloadStart(
                "https://app.panel.example/reports/1.pdf", "Agent/1", null, "application/pdf", 10);
        DownloadManager manager = app.activity.getSystemService(DownloadManager.class);
        DownloadManager.Request queued = shadowOf(manager).getRequest(0);
        assertTrue(shadowOf(queued).getRequestHeaders().contains(Pair.create("Cookie", "panel_session=ana")));
        assertTrue(shadowOf(queued).getRequestHeaders().contains(Pair.create("User-Agent", "Agent/1")));
        // The toast names the file by its last path segment.
        assertEquals(app.activity.getString(R.string.download_started, "1.pdf"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserHandsThePickAndACancelBackToThePage() {
        PanelApp app = PanelApp.launch();
        WebChromeClient chrome = shadowOf(app.web).getWebChromeClient();
        // An array holder so the lambda can store what the page receives.
        Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> page = uris -> answer[0] = uris;
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            // The chooser must start this intent for a result.
            public Intent createIntent() { return picker; }
        };
        Uri picked = Uri.parse("content://files/backup.rsc");
        assertTrue(chrome.onShowFileChooser(app.web, page, params));
        // The result is delivered for the same intent that was started.
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] { picked }, answer[0]);

        // Set to non-null first, so a null afterwards proves that the cancel handed null to the
        // page's callback, which WebView needs before it can open another chooser.
        answer[0] = new Uri[0];
        chrome.onShowFileChooser(app.web, page, params);
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }

    @Test
    public void cameraGoesToPanelOriginsAfterThePermissionOnly() {
        // The notification permission was answered earlier; Android asks one set at a time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Camera is not granted at launch, so the panel's request has to wait for it.
        PanelApp app = PanelApp.launch();
        WebChromeClient chrome = shadowOf(app.web).getWebChromeClient();
        // One slot per request: index 0 is the panel origin, index 1 another origin.
        String[][] granted = new String[2][];
        boolean[] denied = new boolean[2];
        for (int i = 0; i < 2; i++) {
            int which = i;
            chrome.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(which == 0 ? "https://app.panel.example/" : "https://other.example/"); }
                public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE }; }
                public void grant(String[] resources) { granted[which] = resources; }
                public void deny() { denied[which] = true; }
            });
        }
        // The other origin is denied at once.
        assertTrue(denied[1]);
        // The panel origin is granted nothing yet while the camera permission is asked.
        assertNull(granted[0]);
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result is passed by hand with the activity's own request code; 0 is
        // PERMISSION_GRANTED.
        app.activity.onRequestPermissionsResult(shadowOf(app.activity).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.CAMERA }, new int[] { 0 });
        // Only video capture comes back, although the page also asked for audio; only the camera
        // permission was granted here.
        assertArrayEquals(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE }, granted[0]);
    }

    @Test
    public void printActsOnPanelPagesOnlyAndPullToRefreshFollowsThePage() throws Exception {
        PanelApp app = PanelApp.launch();
        // Printing on a page of another host must do nothing, which the test checks by the absence
        // of any toast.
        app.web.loadUrl("https://other.example/");
        app.bridge("printPage");
        assertNull(ShadowToast.getLatestToast());

        SwipeRefreshLayout refresh = app.activity.findViewById(R.id.refresh);
        // A panel page turns the switch through the bridge, and the layout's enabled state follows
        // each call.
        app.finished("https://app.panel.example/routers");
        app.bridge("setPullToRefresh", false);
        assertFalse(refresh.isEnabled());
        app.bridge("setPullToRefresh", true);
        assertTrue(refresh.isEnabled());
    }

    @Test
    public void backGoesThroughHistoryLeavesWhileLockedAndLongAbsenceLocks() {
        PanelApp app = PanelApp.launch();
        shadowOf(app.web).setCanGoBack(true);
        // With history available, back goes back once in the WebView.
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(app.web).getGoBackInvocations());

        PanelApp.biometrics(true);
        new CredentialVault(app.activity).save("ana@example.com", "s3cret");
        PanelApp locked = PanelApp.launch();
        // While locked, back neither walks the history nor finishes the activity.
        locked.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, shadowOf(locked.web).getGoBackInvocations());
        assertFalse(locked.activity.isFinishing());

        locked.activity.findViewById(R.id.unlock).performClick();
        PanelApp.idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        PanelApp.idle();
        // The lock view is taken now and checked after the second absence.
        View lock = locked.activity.findViewById(R.id.lock_screen);
        // Pause, then resume with the shadow clock moved on, is how the absence is timed.
        locked.controller.pause();
        // An absence of 60 s stays unlocked and one of 121 s locks again, so the limit lies above
        // 60 s and at most 121 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        locked.controller.resume();
        PanelApp.idle();
        assertEquals(View.VISIBLE, locked.web.getVisibility());
        locked.controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
        locked.controller.resume();
        PanelApp.idle();
        assertEquals(View.VISIBLE, lock.getVisibility());
    }
}
