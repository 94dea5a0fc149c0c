/*
 * Hosts the panel web app in one WebView and wraps it with native login, lock, download, file,
 * camera and printing support. When CredentialVault holds a saved sign-in, a lock screen covers
 * the page until BiometricGate releases the sign-in; the sign-in is then kept in released and
 * typed into the sign-in form on the next panel page load. After each panel page finishes, a
 * support script is injected that calls back through Bridge to report sign-in submissions, a dark
 * page and whether pull-to-refresh may start. The shared flags (locked, prompting, autoLoginArmed,
 * released, pending, autoSignInTries) carry that flow across onPageFinished, promptUnlock,
 * onResume and the bridge. onCreate must configure the WebView before the first load.
 */
package com.zenrovio.panel;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.animation.PathInterpolatorCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Lifecycle, WebViewClient and WebChromeClient callbacks run on the UI thread and share the fields
 * below; Bridge methods are the exception and post back to the UI thread before touching views.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG          = "Mtik";
    /**
     * Name under which Bridge is exposed to page script; the support script reads the same
     * constant, so both sides always agree.
     */
    private static final String BRIDGE       = "MtikApp";
    /**
     * Loaded in place of any main-frame page that fails; fromOfflinePage compares the current URL
     * to this exact string.
     */
    private static final String OFFLINE_PAGE = "file:///android_asset/offline.html";
    // Sent by the Jazari notification's open action.
    private static final String ACTION_JAZARI = "com.zenrovio.panel.action.JAZARI";

    // One spring for everything, so nothing moves at a different speed.
    private static final Interpolator SPRING =
            PathInterpolatorCompat.create(0.32f, 0.72f, 0.0f, 1f);

    /**
     * Hosts are compared exactly after lowercasing, so a subdomain that is not listed here does
     * not count as the panel.
     */
    private final Set<String> panelHosts = new HashSet<>();

    private WebView webView;
    private SwipeRefreshLayout refreshLayout;
    private View lockScreen;
    private JazariBubble bubble;

    /**
     * At most one chooser callback is kept; onShowFileChooser answers an older one with null
     * before replacing it.
     */
    private ValueCallback<Uri[]> fileCallback;
    private ActivityResultLauncher<Intent> filePicker;
    private ActivityResultLauncher<String> cameraPermission;
    private BroadcastReceiver downloadReceiver;

    /**
     * Holds a page's camera request while the system permission dialog is open; the result
     * callback clears both fields before answering.
     */
    private PermissionRequest pendingCameraRequest;
    private String[] pendingCameraResources;

    /**
     * Built once in configureWebView; applyUserAgent always starts from it, so the push tag is
     * replaced rather than appended twice.
     */
    private String baseUserAgent;
    /**
     * Last main-frame URL that failed to load; Bridge.reload returns there when it is a panel URL.
     */
    private String failedUrl;
    private CredentialVault vault;

    // Login
    private boolean autoLoginArmed = false;
    /**
     * Email and password as read from the vault, held only until submitSavedSignIn or usePassword
     * drops them.
     */
    private String[] released = null;
    /**
     * Email and password the page reported on submit, kept until a later panel page that is not
     * the sign-in form offers to remember them.
     */
    private String[] pending = null;
    /**
     * Counts automatic sign-in submissions since the last successful panel page, which keeps the
     * sign-in form from re-prompting in a loop.
     */
    private int autoSignInTries = 0;

    // Screen lock
    private boolean prompting = false;
    /**
     * Time from elapsedRealtime when the last biometric prompt closed; onResume waits 1500 ms
     * after it before prompting again.
     */
    private long promptClosedAt = 0;
    /**
     * Set by the page through Bridge.setDarkChrome; matchSystemBars treats it like the lock
     * screen.
     */
    private boolean darkPage = false;
    /**
     * Flips at once in lock and unlockUi, while the lock screen's visibility only changes at the
     * end of its fade-out.
     */
    private boolean locked = false;
    /**
     * Zero means the activity has not been paused yet, so the first onResume never counts as
     * coming back.
     */
    private long leftAt = 0;
    /**
     * Read by the splash keep-on-screen condition; set by the first commit-visible or
     * page-finished event.
     */
    private boolean firstPaint = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Install before super so the splash holds until the first page paints.
        SplashScreen splash = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        // The splash stays up until PanelWebViewClient reports the first painted page.
        splash.setKeepOnScreenCondition(() -> !firstPaint);
        // On exit the splash view fades out and grows by 6% over 380 ms, and is removed only when
        // that animation ends.
        splash.setOnExitAnimationListener(provider -> provider.getView()
                .animate()
                .alpha(0f).scaleX(1.06f).scaleY(1.06f)
                .setDuration(380)
                .setInterpolator(SPRING)
                .withEndAction(provider::remove)
                .start());

        // Not one frame of what is on screen reaches Recents or a screenshot.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_main);
        matchSystemBars();
        preferHighestRefreshRate();

        vault = new CredentialVault(this);
        // Splits on commas and trims the spaces around each one, so both hosts land in the set as
        // written.
        for (String host : "app.panel.example,panel.example".split("\\s*,\\s*")) {
            panelHosts.add(host);
        }

        webView = findViewById(R.id.web_view);
        refreshLayout = findViewById(R.id.refresh);
        lockScreen = findViewById(R.id.lock_screen);
        // Below the lock screen, so the lock covers it.
        ViewGroup root = (ViewGroup) lockScreen.getParent();
        bubble = new JazariBubble(this, root, root.indexOfChild(lockScreen), this::openJazari);

        // The WebView is configured before anything loads, and both activity-result launchers are
        // registered here because the Activity Result API only accepts registration before the
        // activity starts.
        configureWebView();
        registerFilePicker();
        registerCameraPermission();
        registerDownloadReceiver();
        wireLockScreen();
        wireBackButton();

        // Anyone who left a password saved gets the biometric lock screen first.
        if (vault.has()) {
            // Locking before the first load keeps the page invisible from its first frame; the
            // prompt itself comes from onResume, which sees locked set.
            lock();
        }

        // A recreated activity keeps its history and cookies; only a fresh start goes through
        // startSignedOut and clears them.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            startSignedOut(pushTarget(getIntent()));
        }

        askForNotificationPermission();
        // The launch intent is checked here; onNewIntent handles the same action for an activity
        // that is already running.
        if (ACTION_JAZARI.equals(getIntent().getAction())) {
            openJazari();
        }

        // Tag this device for the panel so alerts can reach it.
        PushSetup.refresh(this, token -> runOnUiThread(this::applyUserAgent));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls see this intent instead of the one that first
        // launched the activity.
        super.onNewIntent(intent);
        setIntent(intent);
        String target = pushTarget(intent);
        if (target != null) {
            // Loads straight into the current session without clearing cookies; if the app is
            // locked, the page loads behind the lock screen, which stays up.
            webView.loadUrl(target);
        }
        if (ACTION_JAZARI.equals(intent.getAction())) {
            openJazari();
        }
    }

    private void openJazari() {
        // The current user agent, including any push tag, is handed to JazariActivity.
        startActivity(new Intent(this, JazariActivity.class)
                .putExtra(JazariActivity.EXTRA_USER_AGENT, webView.getSettings().getUserAgentString()));
    }

    // Only a path on the panel is accepted as a push target.
    private String pushTarget(Intent intent) {
        String raw = intent == null ? null : intent.getStringExtra("mtik_url");
        // Requires a single leading slash: "/orders/5" becomes the panel URL with path orders/5,
        // while "//other.host/x" (which would name another host) and any full URL are rejected.
        if (raw == null || !raw.startsWith("/") || raw.startsWith("//")) {
            return null;
        }
        return "https://app.panel.example/" + raw.substring(1);
    }

    // Adds the push token, when there is one, to the user agent.
    private void applyUserAgent() {
        // An empty token leaves the base user agent; otherwise the token is appended after "
        // MtikPush/".
        String tag = PushSetup.token(this);
        webView.getSettings().setUserAgentString(tag.isEmpty()
                ? baseUserAgent
                : baseUserAgent + " MtikPush/" + tag);
    }

    // Every fresh start begins without the cookies of an earlier session.
    private void startSignedOut(String target) {
        CookieManager cookies = CookieManager.getInstance();
        // The first page loads only from inside the removal callback, so its request goes out with
        // an empty cookie store; flush writes that empty store to disk.
        cookies.removeAllCookies(removed -> {
            cookies.flush();
            webView.loadUrl(target != null ? target : "https://app.panel.example/");
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void configureWebView() {
        WebSettings s = webView.getSettings();

        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // Multiple windows together with script-opened windows make window.open reach
        // PanelChromeClient.onCreateWindow instead of being ignored.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);

        // A process-wide switch, so it also applies to the popup WebViews made in onCreateWindow.
        WebView.setWebContentsDebuggingEnabled(false);

        // The app version and the value from DeviceIdentity are appended to the WebView's stock
        // user agent.
        baseUserAgent = s.getUserAgentString() + " MtikApp/1.2.7"
                + " MtikDevice/" + DeviceIdentity.of(this);
        // Needs baseUserAgent from the line above; if called earlier it would build on null.
        applyUserAgent();

        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Keeps rastering tiles while the WebView is invisible behind the lock screen, so the
        // unlock fade shows a painted page rather than a blank one.
        s.setOffscreenPreRaster(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The renderer stays important only while the page is visible.
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
        }
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The same surface color sits behind the WebView and the refresh layout, so nothing
        // flashes before the page paints.
        int surface = ContextCompat.getColor(this, R.color.app_surface);
        webView.setBackgroundColor(surface);
        refreshLayout.setBackgroundColor(surface);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new PanelWebViewClient());
        webView.setWebChromeClient(new PanelChromeClient());
        // The bridge can be called from whatever page is loaded, so printPage, signInAttempted and
        // reload check the current URL before acting.
        webView.addJavascriptInterface(new Bridge(), BRIDGE);

        webView.setDownloadListener(this::download);

        refreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.brand),
                ContextCompat.getColor(this, R.color.brand_cyan));
        // The spinner started by this pull is stopped in onPageFinished once the reload completes.
        refreshLayout.setOnRefreshListener(() -> {
            webView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            webView.reload();
        });
        // Pull-to-refresh only starts while the page is scrolled to the top.
        refreshLayout.setOnChildScrollUpCallback((parent, child) -> webView.getScrollY() > 0);
    }

    private boolean isPanelUrl(String url) {
        try {
            String host = Uri.parse(url).getHost();
            return host != null && panelHosts.contains(host.toLowerCase());
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isSignInUrl(String url) {
        // Any path beginning with "/login" counts, including deeper paths such as "/login/reset".
        String path = Uri.parse(url).getPath();
        return path != null && path.startsWith("/login");
    }

    /**
     * Returns false only for http or https URLs on a panel host, which lets the WebView load them;
     * every other URL, including other web hosts and schemes such as tel: or mailto:, goes to the
     * system and returns true even when no app can open it, so the WebView never loads it.
     */
    private boolean handle(Uri uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            if (isPanelUrl(uri.toString())) {
                return false;
            }
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            toast(getString(R.string.nothing_opens_this));
        }
        return true;
    }

    private void wireLockScreen() {
        findViewById(R.id.unlock).setOnClickListener(v -> promptUnlock());
        findViewById(R.id.use_password).setOnClickListener(v -> usePassword());
    }

    // Drops any released sign-in and shows the sign-in form.
    private void usePassword() {
        // Disarming first keeps onPageFinished from filling the sign-in form that this method is
        // about to open.
        autoLoginArmed = false;
        released = null;
        unlockUi();
        webView.loadUrl("https://app.panel.example/login");
    }

    // -- Screen ---------------------------------------------------------

    private void lock() {
        // locked is set before any animation so callbacks that arrive while the lock screen is
        // still fading in already treat the app as locked.
        locked = true;
        boolean fresh = lockScreen.getVisibility() != View.VISIBLE;

        // Cancelling stops an unlock fade in progress; a cancelled ViewPropertyAnimator does not
        // run its end action, so the lock screen is not hidden afterwards.
        lockScreen.animate().cancel();
        webView.animate().cancel();
        lockScreen.setAlpha(1f);
        lockScreen.setVisibility(View.VISIBLE);
        matchSystemBars();

        // Only a lock screen that was not already showing gets the entrance animation; locking
        // again while it is up just keeps it in place.
        if (fresh) {
            // Each part fades in and rises 24 px over 520 ms with delays of 0, 60, 120 and 180 ms;
            // only the first part, the icon, also grows from 90% scale.
            int[] parts = {R.id.lock_icon, R.id.lock_title, R.id.lock_subtitle, R.id.unlock};
            for (int i = 0; i < parts.length; i++) {
                View v = lockScreen.findViewById(parts[i]);
                v.setAlpha(0f);
                v.setTranslationY(24f);
                v.setScaleX(i == 0 ? 0.90f : 1f);
                v.setScaleY(i == 0 ? 0.90f : 1f);
                v.animate()
                        .alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                        .setStartDelay(i * 60L)
                        .setDuration(520)
                        .setInterpolator(SPRING)
                        .start();
            }
        }

        // INVISIBLE rather than GONE keeps the WebView laid out, so the page stays sized and ready
        // to be shown again.
        webView.setVisibility(View.INVISIBLE);
    }

    private void unlockUi() {
        // Whether to animate depends on the lock screen's visibility, not on locked, so an unlock
        // that happens without a lock screen just shows the page.
        boolean wasLocked = lockScreen.getVisibility() == View.VISIBLE;
        locked = false;
        matchSystemBars();

        if (!wasLocked) {
            webView.setVisibility(View.VISIBLE);
            return;
        }

        // The page fades in from 97% scale over 420 ms while the lock screen fades out over a
        // shorter 260 ms on top of it.
        webView.setAlpha(0f);
        webView.setScaleX(0.97f);
        webView.setScaleY(0.97f);
        webView.setVisibility(View.VISIBLE);
        webView.animate()
                .alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(420)
                .setInterpolator(SPRING)
                .start();

        lockScreen.animate()
                .alpha(0f)
                .setDuration(260)
                .setInterpolator(SPRING)
                .withEndAction(() -> {
                    // Only dismiss if we have not locked again meanwhile.
                    if (!locked) {
                        lockScreen.setVisibility(View.GONE);
                        // Alpha is restored so the view is opaque the next time it is made
                        // visible.
                        lockScreen.setAlpha(1f);
                    }
                })
                .start();
    }

    private void matchSystemBars() {
        // Both bars take the dark brand color while the app is locked or the page asked for dark
        // chrome, and the surface color otherwise.
        boolean dark = locked || darkPage;
        int color = dark
                ? ContextCompat.getColor(this, R.color.brand_dark)
                : ContextCompat.getColor(this, R.color.app_surface);

        boolean nightTheme = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // setAppearanceLight*Bars(true) means dark icons, so the flag is negated: light icons go
        // on dark bars or in night mode.
        boolean useLightIcons = dark || nightTheme;

        getWindow().setStatusBarColor(color);
        getWindow().setNavigationBarColor(color);

        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        bars.setAppearanceLightStatusBars(!useLightIcons);
        bars.setAppearanceLightNavigationBars(!useLightIcons);
    }

    // Asks for the fastest refresh rate the display offers at its current resolution.
    private void preferHighestRefreshRate() {
        try {
            // From Android R the activity's own display is used; older versions ask the window
            // manager for the default display.
            Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? getDisplay()
                    : getWindowManager().getDefaultDisplay();
            if (display == null) {
                return;
            }

            Display.Mode current = display.getMode();
            Display.Mode best = current;

            // Only modes with the current physical size are compared; with 1080x2400 at 60 Hz
            // current and modes 1080x2400 at 120 Hz and 720x1600 at 144 Hz offered, the 120 Hz
            // mode is chosen.
            for (Display.Mode mode : display.getSupportedModes()) {
                boolean sameResolution =
                        mode.getPhysicalWidth() == current.getPhysicalWidth()
                                && mode.getPhysicalHeight() == current.getPhysicalHeight();
                if (sameResolution && mode.getRefreshRate() > best.getRefreshRate()) {
                    best = mode;
                }
            }

            // The window is updated only when a faster mode was found.
            if (best.getModeId() != current.getModeId()) {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.preferredDisplayModeId = best.getModeId();
                getWindow().setAttributes(params);
            }
        } catch (RuntimeException e) {
            // If the device refuses, the current mode stays.
            Log.w(TAG, "Refresh rate left as it is", e);
        }
    }

    private void promptUnlock() {
        // With nothing saved or no usable biometrics there is nothing to guard, so the page is
        // simply shown.
        if (!vault.has() || !BiometricGate.available(this)) {
            unlockUi();
            return;
        }
        // Never stack a second prompt.
        if (prompting) {
            return;
        }
        prompting = true;

        // A missing email becomes an empty string in the prompt's subtitle.
        String who = vault.email() == null ? "" : vault.email();
        BiometricGate.prompt(this,
                getString(R.string.unlock_title, getString(R.string.app_name)),
                getString(R.string.unlock_subtitle, who),
                new BiometricGate.Callback() {
                    @Override
                    public void onUnlocked() {
                        promptClosed();
                        // autoLoginArmed only becomes true when the vault actually returned a
                        // sign-in; on any other page the sign-in is filled in by onPageFinished on
                        // the next panel page.
                        released = vault.read();
                        autoLoginArmed = released != null;
                        unlockUi();
                        // Already on the sign-in form: fill it in now.
                        String url = webView.getUrl();
                        if (autoLoginArmed && url != null
                                && isPanelUrl(url) && isSignInUrl(url)) {
                            submitSavedSignIn();
                        }
                    }

                    @Override
                    public void onRefused(boolean permanent) {
                        promptClosed();
                        if (permanent) {
                            toast(getString(R.string.biometrics_unavailable));
                            unlockUi();
                        }
                    }

                    @Override
                    public void onUsePassword() {
                        promptClosed();
                        usePassword();
                    }
                });
    }

    /**
     * The closing time feeds the debounce in onResume, because the prompt's closing can itself
     * resume the activity.
     */
    private void promptClosed() {
        prompting = false;
        promptClosedAt = SystemClock.elapsedRealtime();
    }

    // -- Login ----------------------------------------------------------

    private void submitSavedSignIn() {
        // Nothing is typed unless onUnlocked released a sign-in.
        if (released == null) {
            return;
        }

        String script;
        try {
            // JSONObject escapes the values, so a password such as a'b"c reaches the script as the
            // string literal "a'b\"c" and cannot end the script early.
            JSONObject fields = new JSONObject()
                    .put("e", released[0])
                    .put("p", released[1]);
            // requestSubmit fires a submit event, which lets the page's own handlers and the
            // support script's capture listener see the submission; form.submit() does not fire
            // one and is only the fallback.
            script = "(function(c){"
                    + "var f=document.querySelector('form[data-login-form]');if(!f){return;}"
                    + "var e=f.querySelector('#email'),p=f.querySelector('#password'),r=f.querySelector('#remember');"
                    + "if(!e||!p){return;}"
                    + "e.value=c.e;p.value=c.p;if(r){r.checked=true;}"
                    + "if(typeof f.requestSubmit==='function'){f.requestSubmit();}else{f.submit();}"
                    + "})(" + fields.toString() + ");";
        } catch (Exception e) {
            Log.w(TAG, "Could not build the sign-in script", e);
            return;
        }

        // The sign-in is dropped before the script runs, so the page load that follows the
        // submission cannot submit it a second time.
        autoLoginArmed = false;
        released = null;
        autoSignInTries++;
        webView.evaluateJavascript(script, null);
    }

    // Runs after every panel page load; the page itself guards against a second run.
    private void injectSupportScript() {
        // The submit listener uses the capture phase on document, so it runs before the form's own
        // handlers and reports email and password only when both are non-empty.
        String script =
                "(function(){"
                        + "if(window.__mtikApp){return;}window.__mtikApp=true;"
                        + "var B=" + BRIDGE + ";"
                        + "if(B.setDarkChrome){B.setDarkChrome(document.body.classList.contains('auth-page'));}"
                        + "window.print=function(){B.printPage();};"
                        + "document.addEventListener('submit',function(ev){"
                        + "var f=ev.target;if(!f||!f.hasAttribute||!f.hasAttribute('data-login-form')){return;}"
                        + "var e=f.querySelector('#email'),p=f.querySelector('#password');"
                        + "if(e&&p&&e.value&&p.value){B.signInAttempted(e.value,p.value);}"
                        + "},true);"
                        // Pull-to-refresh is switched off for a touch that starts
                        // inside something that scrolls, over an open sidebar, or
                        // while the page is not at its top.
                        + "function scrolls(el){"
                        + "if(!el||el===document.body||el===document.documentElement){return false;}"
                        + "var s=window.getComputedStyle(el);"
                        + "var y=(s.overflowY==='auto'||s.overflowY==='scroll')&&el.scrollHeight>el.clientHeight+2;"
                        + "var x=(s.overflowX==='auto'||s.overflowX==='scroll')&&el.scrollWidth>el.clientWidth+2;"
                        + "return x||y;}"
                        + "function inScroller(node){"
                        + "for(var el=node;el&&el.nodeType===1;el=el.parentElement){if(scrolls(el)){return true;}}"
                        + "return false;}"
                        + "document.addEventListener('touchstart',function(ev){"
                        + "var over=document.body.classList.contains('sidebar-open')"
                        + "||inScroller(ev.target)"
                        + "||(window.scrollY||document.documentElement.scrollTop||0)>0;"
                        + "B.setPullToRefresh(!over);"
                        + "},{passive:true,capture:true});"
                        // Hand it back when the touch ends.
                        + "var back=function(){B.setPullToRefresh(true);};"
                        + "document.addEventListener('touchend',back,{passive:true,capture:true});"
                        + "document.addEventListener('touchcancel',back,{passive:true,capture:true});"
                        + "})();";

        // The result of the script is not needed, so no callback is passed.
        webView.evaluateJavascript(script, null);
    }

    private void offerToRemember(String[] creds) {
        // Without biometrics nothing is ever saved, because the saved sign-in is only released
        // through the biometric prompt.
        if (!BiometricGate.available(this)) {
            return;
        }

        // Same account again: keep its password fresh rather than nagging.
        if (vault.has() && creds[0].equals(vault.email())) {
            vault.save(creds[0], creds[1]);
            return;
        }

        // For a new account only the yes action saves the sign-in and shows the confirmation
        // toast.
        IosDialog.show(this,
                getString(R.string.remember_title),
                getString(R.string.remember_message, creds[0]),
                getString(R.string.remember_yes),
                () -> {
                    vault.save(creds[0], creds[1]);
                    toast(getString(R.string.remember_done));
                },
                getString(R.string.remember_no));
    }

    // -- Downloads ------------------------------------------------------

    private void download(String url, String userAgent, String disposition, String mime, long size) {
        // The download is made by the system DownloadManager, not by the WebView, so the page's
        // cookies and user agent are copied onto the request to keep a signed-in download working.
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            String cookie = CookieManager.getInstance().getCookie(url);
            if (!TextUtils.isEmpty(cookie)) {
                request.addRequestHeader("Cookie", cookie);
            }
            request.addRequestHeader("User-Agent", userAgent);
            request.setMimeType(mime);

            // The name comes from the Content-Disposition header, the URL and the MIME type, and
            // is used as both the notification title and the file name in Downloads.
            String filename = URLUtil.guessFileName(url, disposition, mime);
            request.setTitle(filename);
            request.setDescription(getString(R.string.download_from, getString(R.string.app_name)));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            manager.enqueue(request);
            toast(getString(R.string.download_started, filename));
        } catch (Exception e) {
            // A malformed URL, an unwritable destination or any other refusal ends in the failure
            // toast instead of a crash.
            Log.w(TAG, "Download refused", e);
            toast(getString(R.string.download_failed));
        }
    }

    private void registerDownloadReceiver() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 is the default used when the broadcast carries no download id.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == -1) {
                    return;
                }

                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // A null URI means the file is not available, so nothing is opened.
                Uri file = manager.getUriForDownloadedFile(id);
                if (file == null) {
                    return;
                }

                String type = manager.getMimeTypeForDownloadedFile(id);
                Intent open = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(file, type == null ? "*/*" : type)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    startActivity(open);
                } catch (ActivityNotFoundException e) {
                    toast(getString(R.string.saved_to_downloads));
                }
            }
        };

        // The receiver stays registered for the activity's whole life and is removed in onDestroy.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }
    }

    // -- Permissions ----------------------------------------------------

    private void registerCameraPermission() {
        cameraPermission = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    // The pending request is taken and cleared before it is answered, so a stale
                    // result can never answer it twice.
                    PermissionRequest request = pendingCameraRequest;
                    String[] resources = pendingCameraResources;
                    pendingCameraRequest = null;
                    pendingCameraResources = null;

                    if (request == null) {
                        return;
                    }
                    // The grant covers only the resources saved in onPermissionRequest; a refused
                    // system permission denies the page's request.
                    if (granted && resources != null) {
                        request.grant(resources);
                    } else {
                        request.deny();
                    }
                });
    }

    // -- File picker ----------------------------------------------------

    @SuppressLint("QueryPermissionsNeeded")
    private void registerFilePicker() {
        filePicker = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Without a waiting callback the result has nowhere to go and is dropped.
                    if (fileCallback == null) {
                        return;
                    }

                    Uri[] uris = null;
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Intent data = result.getData();
                        // Multiple picks arrive as ClipData; a single pick arrives in getData, and
                        // a cancelled or empty result sends null, which the WebView treats as
                        // nothing chosen.
                        if (data.getClipData() != null) {
                            uris = new Uri[data.getClipData().getItemCount()];
                            for (int i = 0; i < uris.length; i++) {
                                uris[i] = data.getClipData().getItemAt(i).getUri();
                            }
                        } else if (data.getData() != null) {
                            uris = new Uri[] { data.getData() };
                        }
                    }

                    // The callback is answered exactly once and then cleared, so the next chooser
                    // starts fresh.
                    fileCallback.onReceiveValue(uris);
                    fileCallback = null;
                });
    }

    // -- Updates --------------------------------------------------------

    private void checkForUpdate() {
        // Runs on every finished panel page that is not the sign-in form; the activity check keeps
        // a late answer from showing a dialog on a closing screen.
        new UpdateChecker(this).checkQuietly((version, url) -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            IosDialog.show(this,
                    getString(R.string.update_title),
                    getString(R.string.update_message, version),
                    getString(R.string.update_now),
                    () -> openDownloadPage(url),
                    getString(R.string.update_later));
        });
    }

    private void openDownloadPage(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No browser to open the download page", e);
            toast(getString(R.string.update_failed));
        }
    }

    // -- Printing -------------------------------------------------------

    private void print() {
        try {
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            // The current time in milliseconds makes each job name different.
            String jobName = getString(R.string.app_name) + " " + System.currentTimeMillis();
            // The adapter prints whatever page the WebView is showing when print is called.
            PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);
            printManager.print(jobName, adapter, new PrintAttributes.Builder().build());
        } catch (Exception e) {
            Log.w(TAG, "Printing refused", e);
            toast(getString(R.string.print_failed));
        }
    }

    // -- Navigation -----------------------------------------------------

    private void wireBackButton() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back is checked in order: locked sends the task to the background, page history
                // goes back a page, and otherwise the default back action runs.
                if (locked) {
                    // While locked, back leaves the app instead of showing the page.
                    moveTaskToBack(true);
                    return;
                }
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // The callback disables itself so the re-dispatched press reaches the default
                    // handling, then turns back on so the next press is intercepted again.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    private void askForNotificationPermission() {
        // The notification permission only exists from Android 13; earlier versions and
        // already-granted permission need no request, and the answer is not used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> { })
                .launch(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    // -- Lifecycle ------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();
        // Records when the user left, for the two-minute check in onResume.
        leftAt = SystemClock.elapsedRealtime();
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While locked, each resume prompts again unless a prompt is open or closed within the
        // last 1500 ms; a prompt that closed at 10000 ms and a resume at 10800 ms gives 800 ms, so
        // no new prompt is shown.
        if (locked) {
            // Still locked: raise the prompt again, unless one is showing
            // or has only just closed.
            if (!prompting && SystemClock.elapsedRealtime() - promptClosedAt > 1500) {
                promptUnlock();
            }
            return;
        }

        // More than 120000 ms away relocks: leaving at 50000 and returning at 171000 gives 121000
        // and locks, and since leftAt is zero until the first pause, the first resume never locks
        // this way.
        boolean awayTooLong = leftAt > 0 && SystemClock.elapsedRealtime() - leftAt > 120_000;
        if (vault.has() && awayTooLong) {
            lock();
            promptUnlock();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The bars and the surface colors are read again for the new configuration, such as a
        // switch between day and night.
        matchSystemBars();
        int surface = ContextCompat.getColor(this, R.color.app_surface);
        webView.setBackgroundColor(surface);
        refreshLayout.setBackgroundColor(surface);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history so onCreate can restore it instead of starting a signed-out
        // session.
        webView.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        if (downloadReceiver != null) {
            try {
                // IllegalArgumentException is what unregisterReceiver throws for a receiver that
                // is not registered.
                unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                // Not registered; nothing to undo.
            }
        }
        super.onDestroy();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // ---------------------------------------------------------------------
    // WebViewClient
    // ---------------------------------------------------------------------

    private class PanelWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every top-level navigation goes through handle, so panel pages stay in the WebView
            // and everything else leaves the app.
            return handle(request.getUrl());
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // This is the earliest point the new page draws, which lets the splash screen go.
            firstPaint = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // firstPaint is set here as well for pages that finish without a commit-visible event;
            // the refresh spinner stops and pull-to-refresh is re-enabled after any touch left it
            // off.
            firstPaint = true;
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);

            // Pages that are not the panel, such as the offline page, get no support script and
            // none of the steps below.
            if (!isPanelUrl(url)) {
                return;
            }
            injectSupportScript();

            // A released sign-in is filled in on the next panel page.
            if (autoLoginArmed && released != null) {
                submitSavedSignIn();
                return;
            }

            if (isSignInUrl(url)) {
                // Back on the sign-in form with a saved password: offer the
                // biometric prompt, once, so it can fill the form in.
                if (!locked && vault.has() && autoSignInTries < 1
                        && BiometricGate.available(MainActivity.this)) {
                    promptUnlock();
                }
                bubble.hide();
                return;
            }

            // Only panel pages past the sign-in form reach this point; a failed manual sign-in
            // returns to the form and leaves pending in place for a later success.
            checkForUpdate();
            bubble.show();

            if (pending != null) {
                String[] creds = pending;
                pending = null;
                offerToRemember(creds);
            }
            // Reaching a page past the sign-in form resets the counter, so a later sign-out may
            // prompt once again.
            autoSignInTries = 0;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // A subframe failing to load is the page's business, not ours.
            if (!request.isForMainFrame()) {
                return;
            }
            // The failed URL is saved before the offline page replaces it, so Bridge.reload can
            // return to it.
            failedUrl = request.getUrl().toString();
            view.loadUrl(OFFLINE_PAGE);
        }
    }

    // ---------------------------------------------------------------------
    // WebChromeClient
    // ---------------------------------------------------------------------

    private class PanelChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // Any earlier chooser still open is answered with null first, so the WebView is not
            // left waiting on it.
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
            }
            fileCallback = callback;
            try {
                filePicker.launch(params.createIntent());
                return true;
            } catch (ActivityNotFoundException e) {
                // No app can pick files; the callback is dropped and false tells the WebView the
                // chooser was not shown.
                fileCallback = null;
                toast(getString(R.string.no_file_app));
                return false;
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            // Anything that is not a WebViewTransport cannot receive a window, so the request is
            // declined.
            if (resultMsg == null || !(resultMsg.obj instanceof WebView.WebViewTransport)) {
                return false;
            }
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            // A WebView cannot host its own popup, so the new window gets a bare WebView that hands
            // its first link back: panel pages load in this same WebView, others go out as links do.
            WebView popup = new WebView(view.getContext());
            popup.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView window, WebResourceRequest request) {
                    // The popup never loads a page itself: returning true stops every navigation
                    // in it, after a panel URL has been sent to the main WebView or any other URL
                    // has been passed to the system.
                    if (!handle(request.getUrl())) webView.loadUrl(request.getUrl().toString());
                    return true;
                }
            });
            // The transport hands the popup back to the page that opened it; sending resultMsg
            // completes the window creation.
            transport.setWebView(popup);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Only the panel's own pages may have the camera.
            if (!isPanelUrl(request.getOrigin().toString())) {
                request.deny();
                return;
            }

            // Only video capture is kept; a request for camera and microphone gets the camera
            // alone, and a request without the camera is denied.
            List<String> granted = new ArrayList<>();
            for (String resource : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                    granted.add(resource);
                }
            }

            if (granted.isEmpty()) {
                request.deny();
                return;
            }

            if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Without the app's camera permission the request is parked until the system
                // dialog answers in registerCameraPermission.
                pendingCameraRequest = request;
                pendingCameraResources = granted.toArray(new String[0]);
                cameraPermission.launch(android.Manifest.permission.CAMERA);
                return;
            }

            request.grant(granted.toArray(new String[0]));
        }
    }

    // ---------------------------------------------------------------------
    // JavaScript bridge
    // ---------------------------------------------------------------------

    private class Bridge {

        // True only when the page showing is the panel. The URL can only be
        // read on the UI thread, so this waits up to two seconds for it.
        private boolean fromPanel() {
            // JavascriptInterface methods run on a WebView background thread, so the URL is read
            // on the UI thread and passed back through the one-element array while this thread
            // blocks on the latch.
            final String[] url = new String[1];
            final CountDownLatch done = new CountDownLatch(1);

            runOnUiThread(() -> {
                url[0] = webView.getUrl();
                done.countDown();
            });

            try {
                // If the UI thread does not answer within two seconds the call counts as not
                // coming from the panel.
                if (!done.await(2, TimeUnit.SECONDS)) {
                    return false;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }

            return url[0] != null && isPanelUrl(url[0]);
        }

        // True when the local offline page is showing; reload() only ever
        // goes back to the panel.
        private boolean fromOfflinePage() {
            final String[] url = new String[1];
            final CountDownLatch done = new CountDownLatch(1);

            runOnUiThread(() -> {
                url[0] = webView.getUrl();
                done.countDown();
            });

            try {
                // If the wait runs out, url[0] is still null and the comparison below gives false.
                done.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }

            return OFFLINE_PAGE.equals(url[0]);
        }

        @JavascriptInterface
        public void printPage() {
            if (!fromPanel()) {
                return;
            }
            // Printing has to touch the WebView, so it is posted to the UI thread.
            runOnUiThread(MainActivity.this::print);
        }

        @JavascriptInterface
        public void signInAttempted(String email, String password) {
            // Only the panel may hand over a password to remember.
            if (email == null || password == null || !fromPanel()) {
                return;
            }
            // The pair is only kept here; onPageFinished decides whether to offer to remember it
            // once sign-in has moved on.
            pending = new String[] { email, password };
        }

        @JavascriptInterface
        public void reload() {
            // Allowed from a panel page or the offline page; from any other page the call does
            // nothing.
            if (!fromPanel() && !fromOfflinePage()) {
                return;
            }
            runOnUiThread(() -> {
                String target = failedUrl != null && isPanelUrl(failedUrl)
                        ? failedUrl
                        : "https://app.panel.example/";
                webView.loadUrl(target);
            });
        }

        @JavascriptInterface
        public void setDarkChrome(boolean dark) {
            runOnUiThread(() -> {
                // darkPage is written on the UI thread right before matchSystemBars reads it.
                darkPage = dark;
                matchSystemBars();
            });
        }

        @JavascriptInterface
        public void haptic() {
            runOnUiThread(() -> webView.performHapticFeedback(
                    HapticFeedbackConstants.VIRTUAL_KEY));
        }

        @JavascriptInterface
        public void setPullToRefresh(boolean enabled) {
            // The support script turns this off at a touch start that must not pull to refresh and
            // back on at the touch end; onPageFinished also turns it back on.
            runOnUiThread(() -> refreshLayout.setEnabled(enabled));
        }
    }
}
