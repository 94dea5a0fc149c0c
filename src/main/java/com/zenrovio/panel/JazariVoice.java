/*
 * Records speech from the microphone and plays WAV audio, each on its own background thread.
 * record() builds a plan of source/rate pairs and tries them in turn through recordFrom until one
 * yields non-zero samples. That capture ends on quiet after speech or at a time limit, is
 * downsampled to 16 kHz and is wrapped in a WAV header. The pair that worked is kept in the static
 * `working` so later instances try it first. play() reads the rate and data offset from a WAV and
 * streams it in 50 ms chunks with a loudness level for each. The volatile `recording` and
 * `playing` flags are the only stop signals, and `report` collects one line per attempt for
 * lastReport().
 */
package com.zenrovio.panel;

import android.app.AppOpsManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Microphone capture and WAV playback for the panel.
 *
 * Recordings are handed back as 16 kHz mono 16-bit WAV; playback takes
 * WAV bytes and plays them as they are.
 */
final class JazariVoice {

    /** Returned when a source was tried and nothing was heard. */
    static final byte[] SILENT = new byte[0];
    /** Recordings are delivered at 16 kHz mono 16-bit. */
    private static final int RATE = 16000;

    /** Once a method has worked there is no point trying the others again. */
    private static volatile int[] working;

    /** What was tried last, readable by the caller when everything fails. */
    String lastReport() { return report.toString(); }

    private final Context context;
    private final AudioManager audio;
    /**
     * Cleared by stopRecording, by the end-of-speech and time-limit checks, or after every pair
     * fails. The capture loop polls it after each read.
     */
    private volatile boolean recording = false;
    /**
     * Cleared by stopPlaying or when playback ends, and checked before each chunk is written.
     */
    private volatile boolean playing = false;
    /**
     * A StringBuffer because the mic thread appends to it while another thread may call
     * lastReport().
     */
    private final StringBuffer report = new StringBuffer();

    JazariVoice(Context context) {
        this.context = context.getApplicationContext();
        this.audio   = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Both callbacks run on the jazari-mic thread, not on the thread that called record().
     */
    interface Recording {
        /** @param level 0..1, for the orb to breathe over. */
        void onLevel(float level);
        /** @param wav null if stopped or too short, SILENT if nothing was heard. */
        void onDone(byte[] wav);
    }

    /**
     * Called on the jazari-voice thread. onLevel gets one value per 50 ms chunk, and onDone runs
     * after playback or when the WAV has no data chunk or a bad rate.
     */
    interface Playback {
        void onLevel(float level);
        void onDone();
    }

    boolean isRecording() { return recording; }
    boolean isPlaying()   { return playing; }
    /**
     * Only clears the flag. The capture loop sees it after its current 0.1 s read and still
     * delivers what it recorded, or null if that is under half a second.
     */
    void stopRecording()  { recording = false; }
    void stopPlaying()    { playing = false; }

    /** Audio sources tried in this order. */
    private static final int[] SOURCES = {
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.DEFAULT,
    };

    /** Capture rates tried for each source; the result is resampled to RATE. */
    private static final int[] RATES = { 48000, 44100, RATE };

    /**
     * Returns at once; the result arrives through listener.onDone. That result is WAV bytes, null
     * when stopped or too short, or SILENT when every pair failed, with details in lastReport().
     */
    void record(int maxSeconds, Recording listener) {
        // Set before the thread starts so isRecording() is true right away and the first plan step
        // does not read as a stop.
        recording = true;
        // The report covers only the latest call.
        report.setLength(0);
        // A muted phone microphone opens fine and reads zero, so unmute it first.
        if (audio != null && audio.isMicrophoneMute()) {
            audio.setMicrophoneMute(false);
            report.append("phone microphone mute was ON - turned it off\n");
        }
        new Thread(() -> {
            // The last source/rate pair that worked is tried first.
            List<int[]> plan = new ArrayList<>();
            // The remembered pair goes first and is skipped in the loop below, so the plan holds
            // each of the 12 source/rate pairs once.
            if (working != null) plan.add(working);
            for (int source : SOURCES) {
                for (int rate : RATES) {
                    if (working == null || working[0] != source || working[1] != rate) {
                        plan.add(new int[]{ source, rate });
                    }
                }
            }

            for (int[] attempt : plan) {
                // A stop between attempts ends with null, not SILENT.
                if (!recording) { listener.onDone(null); return; }
                byte[] wav = recordFrom(attempt[0], attempt[1], maxSeconds, listener);
                // Compares against the SILENT instance itself. A null (too short) result also
                // marks the pair as working and is passed on.
                if (wav != SILENT) { working = attempt; listener.onDone(wav); return; }
            }
            // Every pair failed, so SILENT is delivered and the reasons stay in lastReport().
            recording = false;
            listener.onDone(SILENT);
        }, "jazari-mic").start();
    }

    /** Opens one source/rate and listens. SILENT means "tried and heard nothing". */
    private byte[] recordFrom(int source, int rate, int maxSeconds, Recording listener) {
        String tag = "source " + source + " @" + rate;
        AudioRecord mic;

        int min = AudioRecord.getMinBufferSize(rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // A non-positive size is the platform's error or unsupported-rate result, so this rate is
        // skipped without opening anything.
        if (min <= 0) { report.append(tag).append(": rate refused\n"); return SILENT; }
        try {
            // The buffer in bytes is at least 0.1 s of 16-bit mono (rate / 5 bytes, e.g. 9600 at
            // 48 kHz) and never below twice the platform minimum.
            mic = new AudioRecord(source, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min * 2, rate / 5));
        } catch (IllegalArgumentException | SecurityException e) {
            report.append(tag).append(": ").append(e.getClass().getSimpleName()).append("\n");
            return SILENT;
        }
        // The constructor can succeed and still leave the recorder unusable; it is released and
        // the next pair is tried.
        if (mic.getState() != AudioRecord.STATE_INITIALIZED) {
            mic.release();
            report.append(tag).append(": not initialised\n");
            return SILENT;
        }

        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Each read asks for rate / 10 samples, which is 0.1 s of audio at any rate.
        short[] buf = new short[rate / 10];
        long started = System.currentTimeMillis();
        // Start of the current quiet run in ms, or 0 when no run is active.
        long quietSince = 0;
        // Seconds of audio so far above the speech threshold.
        float spokeFor = 0;
        int frames = 0;
        // Peak absolute sample; it stays 0 only while every sample read is zero.
        int loudest = 0;

        try {
            mic.startRecording();
        } catch (IllegalStateException e) {
            // The source was created but would not start: report it and let
            // the caller move on to the next one.
            mic.release();
            report.append(tag).append(": would not start\n");
            return SILENT;
        }

        while (recording) {
            int n = mic.read(buf, 0, buf.length);
            if (n <= 0) {
                // An empty read is not an error; give up only if nothing has
                // arrived within 1.5 s.
                if (System.currentTimeMillis() - started > 1500 && frames == 0) break;
                // The hard limit holds for failing reads too.
                if (System.currentTimeMillis() - started > maxSeconds * 1000L) break;
                continue;
            }

            // Samples are stored little-endian, the byte order that toRate and wav() read.
            ByteBuffer out = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
            double sum = 0;
            for (int i = 0; i < n; i++) {
                out.putShort(buf[i]);
                loudest = Math.max(loudest, Math.abs(buf[i]));
                // Scaled to -1..1 for the RMS computed below.
                double s = buf[i] / 32768.0;
                sum += s * s;
            }
            pcm.write(out.array(), 0, n * 2);
            frames += n;

            // Only zeros for 0.8 s: give up on this source and record what
            // Android says about the microphone.
            if (loudest == 0 && frames >= rate * 8 / 10) {
                String state = androidState(mic);
                mic.stop(); mic.release();
                report.append(tag).append(": silent").append(state).append("\n");
                return SILENT;
            }

            float rms = (float) Math.sqrt(sum / n);
            // Scaled by 6 so ordinary speech moves the level: RMS 0.1 reports 0.6, and anything
            // from about 0.167 up reports 1.
            listener.onLevel(Math.min(1f, rms * 6f));

            // Stop after 1.5 s of quiet following speech, or at maxSeconds.
            long now = System.currentTimeMillis();
            // A read above RMS 0.012 counts as speech and ends any quiet run. The quiet timer
            // starts only after more than 0.4 s of speech, so silence before speaking never ends
            // the recording.
            if (rms > 0.012f) { spokeFor += n / (float) rate; quietSince = 0; }
            else if (spokeFor > 0.4f) {
                if (quietSince == 0) quietSince = now;
                else if (now - quietSince > 1500) recording = false;
            }
            // The hard limit applies whether or not anyone has spoken.
            if (now - started > maxSeconds * 1000L) recording = false;
        }

        mic.stop();
        mic.release();

        // Reached through the 1.5 s no-data break, or a stop before any read returned samples.
        if (frames == 0) { report.append(tag).append(": no data\n"); return SILENT; }
        // buf.length is rate / 10, so frames / buf.length / 10 is seconds. Example: 96000 frames
        // at 48 kHz is 96000 / 4800 / 10 = 2 s.
        report.append(tag).append(": ok, ").append(frames / buf.length / 10f).append(" s, peak ")
              .append(loudest).append("\n");
        // Less than half a second of audio is treated as no speech.
        byte[] audio = toRate(pcm.toByteArray(), rate, RATE);
        // RATE bytes is 8000 16-bit samples, 0.5 s at 16 kHz. A shorter result returns null rather
        // than SILENT, so record() stops trying other pairs.
        return audio.length < RATE ? null : wav(audio, RATE);
    }

    /** What Android says about what it did with the microphone. */
    private String androidState(AudioRecord mic) {
        StringBuilder s = new StringBuilder();
        if (audio != null) {
            s.append(" [mute=").append(audio.isMicrophoneMute())
             .append(" mode=").append(audio.getMode());
            // Android 10+ reports whether this recording was silenced.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Matches this recorder's entry among the active recordings by its audio session
                // id.
                for (AudioRecordingConfiguration c : audio.getActiveRecordingConfigurations()) {
                    if (c.getClientAudioSessionId() == mic.getAudioSessionId()) {
                        s.append(" silencedByAndroid=").append(c.isClientSilenced());
                    }
                }
                s.append(" activeRecordings=").append(audio.getActiveRecordingConfigurations().size());
            }
        }
        // The permission can be present and the microphone still dead.
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_RECORD_AUDIO,
                            android.os.Process.myUid(), context.getPackageName())
                    : ops.checkOpNoThrow(AppOpsManager.OPSTR_RECORD_AUDIO,
                            android.os.Process.myUid(), context.getPackageName());
            // Any mode other than allowed or ignored prints as its number.
            s.append(" appop=").append(mode == AppOpsManager.MODE_ALLOWED ? "allowed"
                    : mode == AppOpsManager.MODE_IGNORED ? "IGNORED" : String.valueOf(mode));
        } catch (Exception e) { s.append(" appop=?"); }
        return s.append("]").toString();
    }

    /** Resamples 16-bit mono PCM from one rate to another. */
    private static byte[] toRate(byte[] pcm, int from, int to) {
        // When the rates match, the input array itself is returned.
        if (from == to) return pcm;
        int frames = pcm.length / 2;
        // Example: 48000 → 16000 gives ratio 3, so each output is the mean of 3 inputs. 44100 →
        // 16000 gives 2.756, so the windows alternate between 2 and 3 inputs.
        double ratio = from / (double) to;
        // Truncated, so a trailing partial window is dropped.
        int outFrames = (int) (frames / ratio);
        ByteBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.allocate(outFrames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Averaging instead of skipping, so dropping samples thins the
        // signal rather than aliasing it.
        for (int i = 0; i < outFrames; i++) {
            int start = (int) (i * ratio);
            int end = Math.min(frames, (int) ((i + 1) * ratio));
            long sum = 0;
            for (int j = start; j < end; j++) sum += in.getShort(j * 2);
            // Math.max guards an empty window, and a mean of shorts always fits back into a short.
            out.putShort((short) (sum / Math.max(1, end - start)));
        }
        return out.array();
    }

    /** Plays 16-bit mono WAV bytes on a background thread. */
    void play(byte[] wav, Playback listener) {
        // Set before the thread starts so isPlaying() is true at once.
        playing = true;
        new Thread(() -> {
            // Sample rate from the WAV header; 24 kHz if the header is too short.
            ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            // Offset 24 is the sample-rate field of a canonical WAV header. No other format field
            // is read, so the data is played as 16-bit mono.
            int rate = wav.length > 28 ? h.getInt(24) : 24000;
            int data = findData(wav);
            // With no data chunk or a non-positive rate, no track is created but onDone is still
            // called.
            if (data < 0 || rate <= 0) { playing = false; listener.onDone(); return; }

            int min = AudioTrack.getMinBufferSize(rate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(rate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(Math.max(min, rate / 5))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            track.play();

            // rate / 20 samples is 50 ms, and ×2 converts it to bytes; at 24 kHz that is 2400
            // bytes.
            int chunk = rate / 20 * 2;
            // playing is checked before each chunk, so stopPlaying() takes effect within one
            // chunk.
            for (int i = data; i < wav.length && playing; i += chunk) {
                int len = Math.min(chunk, wav.length - i);
                double sum = 0;
                // The s + 1 < i + len test skips a trailing odd byte.
                for (int s = i; s + 1 < i + len; s += 2) {
                    double v = (short) ((wav[s] & 0xff) | (wav[s + 1] << 8)) / 32768.0;
                    sum += v * v;
                }
                // RMS is scaled by 4, so an RMS of 0.25 or more reports the full level.
                listener.onLevel(Math.min(1f, (float) Math.sqrt(sum / Math.max(1, len / 2)) * 4f));
                // In stream mode write blocks until the track accepts the bytes, which paces the
                // loop and its level updates to playback.
                track.write(wav, i, len);
            }
            // Let the buffered tail play out before stopping.
            if (playing) { try { Thread.sleep(250); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); } }
            track.stop();
            track.release();
            playing = false;
            listener.onDone();
        }, "jazari-voice").start();
    }

    /** Offset of PCM samples inside a WAV, found by its own chunk list. */
    private static int findData(byte[] w) {
        int at = 12; // past RIFF size WAVE
        while (at + 8 <= w.length) {
            String id = new String(w, at, 4, StandardCharsets.US_ASCII);
            // Chunk sizes are little-endian 32-bit, as in the rest of the RIFF header.
            int size = ByteBuffer.wrap(w, at + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (id.equals("data")) return at + 8;
            // Negative sizes count as 0, so the scan always advances by at least the 8-byte chunk
            // header.
            at += 8 + Math.max(0, size);
        }
        // No data chunk before the end of the array.
        return -1;
    }

    /** Wraps 16-bit mono PCM in a 44-byte WAV header. */
    static byte[] wav(byte[] pcm, int rate) {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts everything after this field: 36 header bytes plus the data.
        h.putInt(pcm.length + 36);
        h.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        h.put("fmt ".getBytes(StandardCharsets.US_ASCII));
        // The fmt chunk body is 16 bytes for plain PCM.
        h.putInt(16);
        h.putShort((short) 1);            // PCM
        h.putShort((short) 1);            // mono
        h.putInt(rate);
        h.putInt(rate * 2);               // byte rate
        h.putShort((short) 2);            // block align
        h.putShort((short) 16);           // bits per sample
        h.put("data".getBytes(StandardCharsets.US_ASCII));
        h.putInt(pcm.length);
        byte[] out = new byte[44 + pcm.length];
        System.arraycopy(h.array(), 0, out, 0, 44);
        System.arraycopy(pcm, 0, out, 44, pcm.length);
        return out;
    }
}
