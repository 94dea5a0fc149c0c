/*
 * Runs a voice conversation with the panel inside a foreground service, so that it outlives any
 * single page. A start opens a session with the panel. Each turn then records the user, uploads
 * the recording, polls for the answer and then for its spoken audio, and either plays that audio
 * or reads the reply with the device's text-to-speech. Pages bind, attach a Ui to receive state,
 * levels, action cards and links, and later detach; proposed actions are confirmed or rejected
 * through decide. Panel calls run one after another on a single background thread and hand their
 * results back by posting to the main thread, where the screen and the notification are updated.
 * When no page is attached and the conversation has been idle and not busy for a minute, the
 * service stops itself.
 */
package com.zenrovio.panel;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Jazari owns its own conversation. Nothing here depends on a page being on
 * screen, so the conversation survives moving between pages.
 *
 * It runs as a foreground service while Jazari is in use.
 */
public class JazariService extends Service {

    /** What the screen renders. Owned here, so it survives navigation. */
    interface Ui {
        /**
         * Apart from the replay in attach, which runs on the caller's thread, each callback is
         * invoked on the main thread.
         */
        void onState(JazariView.State state, String words);
        void onLevel(float level);
        /**
         * actionId is the panel's id for a proposed action, and decide takes that same id to
         * confirm or reject it.
         */
        void onCard(int actionId, String summary);
        void onCardDecided(int actionId, String result);
        /** A link Jazari read out, that the user can open. path is the panel path with its query. */
        void onLink(String path, String label);
    }

    /** Sent from the notification's Stop action. */
    static final String ACTION_STOP = "com.zenrovio.panel.jazari.STOP";
    /** Sent from the notification's Talk action. */
    static final String ACTION_TALK = "com.zenrovio.panel.jazari.TALK";

    /**
     * Carries the user agent used to build the panel client; a start without it keeps the existing
     * client, and with no client at all the service stops.
     */
    static final String EXTRA_USER_AGENT = "jazari.userAgent";

    private static final String CHANNEL = "jazari";
    /**
     * A fixed id, so goForeground and updateNotification replace one notification rather than
     * adding new ones.
     */
    private static final int NOTIFICATION = 7301;
    /** The service ends itself once there has been nothing to do for a while. */
    private static final long IDLE_STOP_MS = 60_000L;

    /** One background thread for the panel calls. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Handler for the main looper: background work posts its results here, and the idle stop is
     * scheduled on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so that removeCallbacks can cancel a pending idle stop.
     */
    private final Runnable idleStop = this::stopIfIdle;

    private JazariApi api;
    private JazariVoice voice;
    /**
     * Binder handed to bound pages; service() gives them this instance directly.
     */
    final class Local extends Binder {
        JazariService service() { return JazariService.this; }
    }

    /** The conversation, kept across every page. */
    private String voiceUrl;
    /**
     * Polled after each upload until the answer and then its audio are ready; it is replaced
     * together with voiceUrl on restart.
     */
    private String answerUrl;
    private String startUrl;
    /**
     * The confirm and reject URLs are templates; decide puts the action id in place of __ID__.
     */
    private String confirmUrl;
    private String rejectUrl;
    /**
     * Upper limit on one recording, in seconds, passed to the recorder; the session's max_seconds
     * replaces it, and 45 stays when that is absent.
     */
    private int maxSeconds = 45;
    /**
     * Language tag for the device voice. It stays null until the session or an answer supplies
     * one, and while null the engine's current language is kept.
     */
    private String language;
    /**
     * ready means a session was accepted; opening blocks a second session request while one is in
     * flight; busy covers an ask from the upload until its reply has been handed to playback.
     */
    private boolean ready = false;
    private boolean opening = false;
    private boolean busy = false;
    /**
     * The last state and words, kept so that attach can replay them and the notification text can
     * follow them.
     */
    private JazariView.State state = JazariView.State.IDLE;
    private String words = "";

    /**
     * At most one page at a time; null when none is attached, which is one of the conditions for
     * the idle stop.
     */
    private Ui ui;
    /**
     * Created on the first reply that has no panel audio, then reused until onDestroy shuts it
     * down; one that fails to start is dropped.
     */
    private TextToSpeech deviceVoice;

    /** Start Jazari on its own, not tied to any page. */
    static void start(Context context, String userAgent) {
        Intent intent = new Intent(context, JazariService.class)
                .putExtra(EXTRA_USER_AGENT, userAgent);
        // From Android 8 a background start needs startForegroundService; onStartCommand then
        // calls startForeground at once to keep that promise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        voice = new JazariVoice(this);
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService promises that foreground call within five
        // seconds. Make it even when the work below turns out to be nothing.
        goForeground();

        // A null intent is tolerated: it has no action and no user agent, so the service goes on
        // with whatever client it already has.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopEverything();
            return START_NOT_STICKY;
        }

        if (intent != null) {
            String userAgent = intent.getStringExtra(EXTRA_USER_AGENT);
            // Each start that carries a user agent replaces the client, while session URLs already
            // loaded are kept.
            if (userAgent != null) api = new JazariApi(userAgent);
        }
        if (api == null) {
            stopEverything();
            return START_NOT_STICKY;
        }

        // The notification's Talk action goes through the same logic as a tap. A plain start only
        // opens a session when none is open or opening, so repeated starts do not request one
        // twice.
        if (ACTION_TALK.equals(action)) {
            tapped();
        } else if (!ready && !opening) {
            open();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new Local, but every one of them leads to this single service.
        return new Local();
    }

    /** A page wants to show the conversation. Replays what is already there. */
    void attach(Ui ui) {
        this.ui = ui;
        // A watching page keeps the service alive, so any pending idle stop is cancelled.
        main.removeCallbacks(idleStop);
        // Only state and words are replayed; cards and links sent earlier are not sent again.
        ui.onState(state, words);
    }

    /** A page stepped away. The conversation is not over; it is waiting. */
    void detach(Ui ui) {
        // The identity check keeps a page that leaves late from unhooking a newer page that has
        // already attached.
        if (this.ui == ui) this.ui = null;
        scheduleIdleStop();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts any panel call still running on the io thread, and shutdown
        // releases the speech engine, unlike the stop used in stopEverything.
        voice.stopRecording();
        voice.stopPlaying();
        io.shutdownNow();
        if (deviceVoice != null) deviceVoice.shutdown();
        super.onDestroy();
    }

    private void stopEverything() {
        voice.stopRecording();
        voice.stopPlaying();
        if (deviceVoice != null) deviceVoice.stop();
        // Removes the notification as well as leaving the foreground.
        stopForeground(true);
        stopSelf();
    }

    private void scheduleIdleStop() {
        // Cancelling first keeps at most one stop pending; every setState comes through here, so
        // leaving IDLE cancels the stop.
        main.removeCallbacks(idleStop);
        // Only a conversation that is over, and only once nobody is watching.
        if (ui == null && state == JazariView.State.IDLE && !busy) {
            main.postDelayed(idleStop, IDLE_STOP_MS);
        }
    }

    private void stopIfIdle() {
        // Repeats the test from scheduleIdleStop at the moment the stop actually runs.
        if (ui == null && state == JazariView.State.IDLE && !busy) {
            stopEverything();
        }
    }

    /**
     * Main thread only: stores what attach replays, tells the page, refreshes the notification
     * text and reconsiders the idle stop.
     */
    private void setState(JazariView.State next, String words) {
        state = next;
        this.words = words;
        if (ui != null) ui.onState(next, words);
        updateNotification();
        scheduleIdleStop();
    }

    /**
     * Shows a message and returns to IDLE, which makes the idle stop possible again.
     */
    private void say(String words) { setState(JazariView.State.IDLE, words); }

    private void level(float value) {
        // Levels arrive through the recorder and player callbacks; posting them means the page
        // always receives them on the main thread.
        main.post(() -> { if (ui != null) ui.onLevel(value); });
    }

    // ---- Conversation ----

    private void open() {
        // Set before the request so that tapped and onStartCommand do not start a second one.
        opening = true;
        setState(JazariView.State.THINKING, "");
        io.execute(() -> {
            try {
                JSONObject session = api.getJson("https://app.panel.example/assistant/session");
                main.post(() -> opened(session));
            } catch (JazariApi.Refused refused) {
                // A refusal with status 403 means the account lacks the feature; any other refused
                // status is read as not signed in.
                main.post(() -> {
                    opening = false;
                    say(refused.status == 403
                            ? "Jazari is not switched on for this account yet."
                            : "Sign in to the panel first.");
                });
            } catch (Exception ignored) {
                // Any other failure, such as no network, clears opening so that a later tap can
                // try again.
                main.post(() -> {
                    opening = false;
                    say("Could not reach the panel. Check the connection.");
                });
            }
        });
    }

    private void opened(JSONObject session) {
        opening = false;
        // A missing allowed flag counts as false.
        if (!session.optBoolean("allowed")) {
            say("Jazari is not switched on for this account yet.");
            return;
        }
        useConversation(session);
        startUrl = session.optString("start_url");
        confirmUrl = session.optString("confirm_url");
        rejectUrl = session.optString("reject_url");
        maxSeconds = session.optInt("max_seconds", 45);
        language = session.optString("language", null);
        // ready is set before the cards and listen, so from here on a tap is treated as a turn and
        // not as a new open.
        ready = true;

        // Anything still waiting from the last time you came.
        JSONArray proposed = session.optJSONArray("actions");
        // Actions proposed on an earlier visit and still undecided are shown again, but only if a
        // page is attached.
        for (int index = 0; proposed != null && index < proposed.length(); index++) {
            JSONObject action = proposed.optJSONObject(index);
            if (ui != null) ui.onCard(action.optInt("id"), action.optString("summary"));
        }

        // Opening leads straight into the first recording, without a tap.
        listen();
    }

    /**
     * Only these two URLs belong to one conversation; restart replaces them and leaves the start,
     * confirm and reject URLs as they are.
     */
    private void useConversation(JSONObject session) {
        voiceUrl = session.optString("voice_url");
        answerUrl = session.optString("answer_url");
    }

    /** Clear the conversation and begin again. */
    void restart() {
        // Ignored before a session exists and while an answer is being fetched.
        if (!ready || busy) return;
        stopSpeaking();
        io.execute(() -> {
            try {
                // An empty body is enough; the reply carries the new voice and answer URLs.
                JSONObject session = api.postJson(startUrl, new JSONObject());
                main.post(() -> {
                    useConversation(session);
                    say("Tap to talk");
                });
            } catch (Exception ignored) {
                main.post(() -> say("Could not start afresh. Try again."));
            }
        });
    }

    boolean isReady() { return ready; }

    /** Begin listening at once, but only from idle. */
    void listenIfIdle() {
        // Does nothing while listening, thinking or speaking, or before a session exists.
        if (ready && !busy && state == JazariView.State.IDLE) listen();
    }

    /** Jazari was tapped. Stop, listen, or retry, depending on where we are. */
    void tapped() {
        // Order matters here. A tap first ends a recording, then cuts off speech, then opens a
        // session if none exists, and only then starts a new recording.
        if (voice.isRecording()) {
            voice.stopRecording();
            return;
        }
        if (voice.isPlaying() || (deviceVoice != null && deviceVoice.isSpeaking())) {
            stopSpeaking();
            say("Tap to talk");
            return;
        }
        if (!ready) {
            // A tap also retries a failed open, but not while one is in flight or before a client
            // exists.
            if (!opening && api != null) open();
            return;
        }
        // While busy the tap is ignored, because the reply is still on its way.
        if (!busy) listen();
    }

    void listen() {
        // Only checks the permission and does not ask for it; without it the user is told in
        // words.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            say("Allow the microphone to talk to Jazari.");
            return;
        }
        setState(JazariView.State.LISTENING, "Listening…");
        // Recording stops at maxSeconds at the latest, and its levels feed the page's animation.
        voice.record(maxSeconds, new JazariVoice.Recording() {
            @Override public void onLevel(float value) { level(value); }
            // Three outcomes are told apart: the SILENT marker, compared by reference, null when
            // nothing was said, and real audio. The diagnostic is queued on the single io thread
            // before ask queues its upload, so the panel receives it first.
            @Override public void onDone(byte[] audio) {
                // After onDestroy io is shut down, and a recording that ends hands nothing on.
                if (io.isShutdown()) return;
                // Report what happened with the recording to the panel.
                tellPanel(audio == JazariVoice.SILENT ? "silent"
                        : audio == null ? "nothing said" : "recorded " + audio.length + " bytes",
                        voice.lastReport());
                main.post(() -> {
                    if (io.isShutdown()) return;
                    if (audio == JazariVoice.SILENT) {
                        // The phone sent only silence: say what to look at.
                        say("Your phone is giving Jazari only silence. Check Microphone "
                                + "access is on (Settings → Privacy) and no other app is using "
                                + "the mic.");
                    } else if (audio == null) say("Tap to talk");
                    else ask(audio);
                });
            }
        });
    }

    private void ask(byte[] audio) {
        // busy is cleared only by the finally below, once the reply has been handed over for
        // playing, reading or a message.
        busy = true;
        setState(JazariView.State.THINKING, "Thinking…");
        io.execute(() -> {
            try {
                JSONObject answer = api.postRecording(voiceUrl, audio, true);
                // Up to 400 polls 750 ms apart, so an answer that is still running is waited for
                // about five minutes at most, not counting request time.
                for (int wait = 0; "running".equals(answer.optString("state")) && wait < 400; wait++) {
                    SystemClock.sleep(750);
                    answer = api.getJson(answerUrl);
                }
                JSONObject answered = answer;
                // The answer is handed over before its audio is waited for, so cards and links
                // appear while the voice is still being prepared.
                main.post(() -> answered(answered));

                JSONObject voiceStatus = answer;
                // Then up to 60 polls 700 ms apart, about 42 seconds, for the spoken audio.
                for (int index = 0; "pending".equals(voiceStatus.optString("audio")) && index < 60; index++) {
                    SystemClock.sleep(700);
                    voiceStatus = api.getJson(answerUrl);
                }
                // When the answer proposes actions, listening starts again by itself after
                // speaking.
                final boolean more = hasProposals(answered);
                final String reply = answered.optString("reply", "");
                String audioUrl = voiceStatus.optString("audio_url", "");
                // A JSON null can reach optString as the text "null", so both that and empty count
                // as no audio.
                if ("ready".equals(voiceStatus.optString("audio"))
                        && !audioUrl.isEmpty() && !"null".equals(audioUrl)) {
                    byte[] spoken = api.getBytes(audioUrl);
                    main.post(() -> speak(spoken, reply, more));
                } else if (!reply.isEmpty()) {
                    // No recording: read it out here on the phone.
                    main.post(() -> speakOnDevice(reply, more));
                } else {
                    main.post(() -> say("Tap to talk"));
                }
            } catch (JazariApi.Refused refused) {
                // A refusal here is told as a lost sign-in, whatever its status.
                tellPanel("ask refused " + refused.status, "");
                main.post(() -> say("Sign in to the panel again, then reopen Jazari."));
            } catch (Exception failed) {
                tellPanel("ask failed", failed.getClass().getSimpleName() + ": " + failed.getMessage());
                main.post(() -> say("Jazari could not answer. Tap to try again."));
            } finally {
                // Main-thread posts run in order, so busy clears only after the speak, device
                // reading or message posted above has run.
                main.post(() -> { busy = false; scheduleIdleStop(); });
            }
        });
    }

    /** Whether the answer proposes actions that wait for a decision. */
    private static boolean hasProposals(JSONObject answer) {
        JSONArray proposed = answer.optJSONArray("actions");
        return proposed != null && proposed.length() > 0;
    }

    private void answered(JSONObject answer) {
        // An answer without a language keeps the current one.
        if (!answer.optString("language", "").isEmpty()) language = answer.optString("language");

        if (ui != null) {
            JSONArray proposed = answer.optJSONArray("actions");
            for (int index = 0; proposed != null && index < proposed.length(); index++) {
                JSONObject action = proposed.optJSONObject(index);
                ui.onCard(action.optInt("id"), action.optString("summary"));
            }
            JSONArray decided = answer.optJSONArray("decided");
            for (int index = 0; decided != null && index < decided.length(); index++) {
                JSONObject action = decided.optJSONObject(index);
                // A status of done shows Done., rejected shows Cancelled., and anything else shows
                // Not done.
                ui.onCardDecided(action.optInt("id"),
                        "done".equals(action.optString("status")) ? "Done."
                                : "rejected".equals(action.optString("status")) ? "Cancelled." : "Not done.");
            }
            // Only links to the panel itself become something to open, as their path.
            Matcher links = LINK.matcher(answer.optString("reply", ""));
            // Links are matched by host only, ignoring case, so both http and https links to the
            // panel count.
            Uri panel = Uri.parse("https://app.panel.example/");
            while (links.find()) {
                Uri link = Uri.parse(links.group());
                if (link.getHost() != null && link.getHost().equalsIgnoreCase(panel.getHost())) {
                    // Path and query are kept as they are encoded; for a link whose path holds
                    // report, such as /reports/7?month=3, the label is Open report.
                    String path = link.getEncodedPath()
                            + (link.getEncodedQuery() != null ? "?" + link.getEncodedQuery() : "");
                    ui.onLink(path, path.contains("report") ? "Open report" : "Open link");
                }
            }
        }

        // The state stays; only the shown words are cleared.
        words = "";
        // setState is not used here, so the notification and the idle stop are left as they were.
        if (ui != null) ui.onState(state, "");
    }

    private void speak(byte[] audio, String reply, boolean wantsAnswer) {
        // The reply text is not shown while panel audio plays; the words are cleared.
        setState(JazariView.State.SPEAKING, "");
        voice.play(audio, new JazariVoice.Playback() {
            @Override public void onLevel(float value) { level(value); }
            @Override public void onDone() {
                // Completion is moved to the main thread before afterSpeaking looks at the state.
                main.post(() -> afterSpeaking(wantsAnswer));
            }
        });
    }

    /**
     * For example, a tap during playback calls stopSpeaking and then say, so the state becomes
     * IDLE; if the playback's completion still arrives, this returns without listening.
     */
    private void afterSpeaking(boolean wantsAnswer) {
        // Speaking was already interrupted; leave the new state alone.
        if (state != JazariView.State.SPEAKING) return;

        if (wantsAnswer) {
            // Proposed actions wait for an answer: listen without another tap.
            listen();
        } else {
            say("Tap to talk");
        }
    }

    private void speakOnDevice(String text, boolean wantsAnswer) {
        // Links are removed so the device voice does not read out addresses; the shown text stays
        // empty.
        final String reading = LINK.matcher(text).replaceAll("").trim();
        setState(JazariView.State.SPEAKING, "");

        // No recording to measure, so the voice moves while it speaks.
        final Runnable talking = new Runnable() {
            // Gives a random level between 0.25 and 0.75 about nine times a second, and stops
            // itself on the first run after the state has left SPEAKING.
            @Override public void run() {
                if (state != JazariView.State.SPEAKING) return;
                level(0.25f + (float) Math.random() * 0.5f);
                main.postDelayed(this, 110);
            }
        };

        // Runs once the engine is ready: on first use it is called back by the TextToSpeech
        // constructor, and later it is called straight away with SUCCESS.
        TextToSpeech.OnInitListener ready = status -> {
            if (status != TextToSpeech.SUCCESS) {
                // A dead engine is not kept, so the next reply creates a new one. Posted, as the
                // constructor can report the failure before it has returned.
                main.post(() -> {
                    if (deviceVoice != null) deviceVoice.shutdown();
                    deviceVoice = null;
                });
                say("Tap to talk");
                return;
            }
            // A tag such as fr becomes the matching Locale, though the engine may not have that
            // voice.
            if (language != null) deviceVoice.setLanguage(Locale.forLanguageTag(language));
            deviceVoice.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                @Override public void onDone(String id) {
                    main.post(() -> afterSpeaking(wantsAnswer));
                }
                @Override public void onError(String id) {
                    // After an error the conversation does not listen again by itself, even if
                    // actions were proposed.
                    main.post(() -> afterSpeaking(false));
                }
            });
            // A little below the normal rate of 1.0.
            deviceVoice.setSpeechRate(0.9f);
            // QUEUE_FLUSH drops anything still queued, so only this reply is read.
            deviceVoice.speak(reading, TextToSpeech.QUEUE_FLUSH, null, "jazari");
            main.post(talking);
        };

        // The engine is kept between replies; creating one reports readiness asynchronously
        // through the listener.
        if (deviceVoice == null) {
            deviceVoice = new TextToSpeech(this, ready);
        } else {
            ready.onInit(TextToSpeech.SUCCESS);
        }
    }

    private void stopSpeaking() {
        // Both the panel audio and the device voice are stopped, whichever of them is in use.
        voice.stopPlaying();
        if (deviceVoice != null) deviceVoice.stop();
    }

    // ---- Actions ----

    void decide(int id, boolean confirmed) {
        // The id replaces __ID__ in the template, so id 12 gives the same text with 12 in its
        // place. A confirm shows THINKING, while a reject keeps the current state.
        String url = (confirmed ? confirmUrl : rejectUrl).replace("__ID__", String.valueOf(id));
        if (confirmed) setState(JazariView.State.THINKING, "Working on it…");
        io.execute(() -> {
            String resultText;
            String reply = null;
            byte[] spoken = null;
            try {
                JSONObject result = api.postJson(url, new JSONObject());
                // A reject always shows Cancelled.; a confirm shows Done. unless ok is false, and
                // then Not done: followed by the message, or by the status when there is no
                // message.
                resultText = !confirmed ? "Cancelled."
                        : result.optBoolean("ok", true) ? "Done."
                        : "Not done: " + result.optString("message", result.optString("status"));
                reply = result.optString("spoken", "");
                // Written here on the io thread, unlike in answered.
                if (!result.optString("language", "").isEmpty()) language = result.optString("language");
                String audioUrl = result.optString("audio_url", "");
                if (!audioUrl.isEmpty() && !"null".equals(audioUrl)) {
                    // A failed audio download does not change the result; the spoken text is read
                    // on the device instead.
                    try {
                        spoken = api.getBytes(audioUrl);
                    } catch (Exception ignored) {
                        // Fall back to the system voice below.
                    }
                }
            } catch (Exception ignored) {
                // When the action call itself fails, this is the result and nothing is spoken.
                resultText = "Could not reach the panel.";
            }
            // Effectively final copies for the lambda below.
            String finalResult = resultText;
            byte[] audio = spoken;
            String turn = reply;
            main.post(() -> {
                if (ui != null) ui.onCardDecided(id, finalResult);
                // Speech after a decision never leads to listening again, and a reject with
                // nothing to say leaves the state as it was.
                if (audio != null) speak(audio, turn, false);
                else if (turn != null && !turn.isEmpty()) speakOnDevice(turn, false);
                else if (confirmed) say("Tap to talk");
            });
        });
    }

    // ---- Diagnosis ----

    /** Sends what happened here to the panel, as a diagnostic event. */
    private void tellPanel(String event, String detail) {
        // Runs on the single io thread, in turn with the conversation's calls.
        io.execute(() -> {
            try {
                JSONObject report = new JSONObject();
                report.put("event", event);
                report.put("detail", detail);
                // Which phone said it.
                report.put("device", Build.MANUFACTURER + " "
                        + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
                api.postJson("https://app.panel.example/assistant/diagnostics", report);
            } catch (Exception ignored) {
                // Reporting is best effort; a failure is not read aloud.
            }
        });
    }

    // ---- The foreground notification ----

    private void createChannel() {
        // Channels exist only from Android 8; low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, "Jazari", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Shown while Jazari is listening or answering");
            channel.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    private void goForeground() {
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Microphone and media playback, so recording and playing go on
            // in the background. Android 14 refuses the microphone type before the permission is
            // granted, so it is left out until then; listen tells the user to allow it.
            boolean mic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
            startForeground(NOTIFICATION, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                            | (mic ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0));
        } else {
            // Versions before Android 10 take no service type.
            startForeground(NOTIFICATION, notification);
        }
    }

    /**
     * Posting again under the same id replaces the shown notification with the new state text.
     */
    private void updateNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NOTIFICATION, buildNotification());
    }

    private Notification buildNotification() {
        // Request codes 0, 1 and 2 keep the three pending intents apart, and FLAG_IMMUTABLE keeps
        // whoever fires them from changing their contents.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .setAction("com.zenrovio.panel.action.JAZARI")
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent talk = PendingIntent.getService(this, 1,
                new Intent(this, JazariService.class).setAction(ACTION_TALK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent stop = PendingIntent.getService(this, 2,
                new Intent(this, JazariService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // IDLE, like any other state not listed, shows Ready.
        String text = state == JazariView.State.LISTENING ? "Listening…"
                : state == JazariView.State.THINKING ? "Thinking…"
                : state == JazariView.State.SPEAKING ? "Speaking" : "Ready";

        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_jazari)
                .setContentTitle("Jazari")
                .setContentText(text)
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(open)
                .addAction(0, "Talk", talk)
                .addAction(0, "Stop", stop)
                // Show the notification at once, without the usual delay.
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    /**
     * Matches http or https followed by the non-space characters up to the last one that is not
     * punctuation, so a full stop or bracket closing the sentence stays out of the link; answered
     * uses it to find links and speakOnDevice uses it to strip them.
     */
    private static final Pattern LINK =
            Pattern.compile("https?://\\S*[^\\s.,;:!?)\\]]");
}
