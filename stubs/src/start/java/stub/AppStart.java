/*
 * HOST GLUE, not a test: the app's start on these machines, where Robolectric stands in for
 * Android. Launches MainActivity from the launcher intent (created, started, resumed), prints what
 * the screen holds and writes target/start.png. With -Dstart.jazari=true it then signs in to the
 * panel stand-in, taps the Jazari bubble and runs one voice turn, the WAV file -Dstart.wav (made
 * in target/ when not given) fed as the microphone, and prints the words, cards and links shown.
 *
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.jazari=true]
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.zenrovio.panel.JazariActivity;
import com.zenrovio.panel.JazariService;
import com.zenrovio.panel.MainActivity;
import com.zenrovio.panel.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.panel.PanelRoute;
import stub.panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        PanelServer panel = new PanelServer(0, "1.2.7");
        PanelRoute.to(panel.port());
        MainActivity main = launch();
        WebView web = main.findViewById(R.id.web_view);
        System.out.println("URL loaded:  " + shadowOf(web).getLastLoadedUrl());
        System.out.println("User agent:  " + web.getSettings().getUserAgentString());
        System.out.println("Lock screen: " + (main.findViewById(R.id.lock_screen).getVisibility()
                == View.VISIBLE ? "shown" : "not shown"));
        System.out.println("Dialog:      " + (ShadowDialog.getLatestDialog() != null ? "shown" : "none"));
        System.out.println("Screen:      " + texts(main.getWindow().getDecorView()));
        png(main, new File("target/start.png"));
        panel.stop();
    }

    /** Jazari's views animate without end, so this part runs in Robolectric's plain graphics. */
    @Test
    public void jazari() throws Exception {
        Assume.assumeTrue(Boolean.getBoolean("start.jazari"));
        PanelServer panel = new PanelServer(0, "1.2.7");
        PanelRoute.to(panel.port());
        MainActivity main = launch();
        jazari(main, main.findViewById(R.id.web_view), panel);
        panel.stop();
    }

    private static MainActivity launch() {
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
                .create().start().postCreate(null).resume();
        // The WebView paints its first page before the window shows, which lets the splash go.
        WebView web = launched.get().findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        launched.visible().topActivityResumed(true);
        ShadowLooper.idleMainLooper();
        return launched.get();
    }

    /** Signs in, taps the bubble on a panel page and runs one voice turn. */
    private static void jazari(MainActivity main, WebView web, PanelServer panel) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CookieManager.getInstance().setCookie(PanelServer.BASE, PanelServer.SESSION_COOKIE + "=ana");
        web.loadUrl(PanelServer.BASE + "/dashboard");
        shadowOf(web).getWebViewClient().onPageFinished(web, PanelServer.BASE + "/dashboard");
        ShadowLooper.idleMainLooper();
        View bubble = find(main.getWindow().getDecorView(), "Open Jazari");
        long now = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent open = shadowOf(main).getNextStartedActivity();
        System.out.println("Bubble tap:  " + open.getComponent().getShortClassName());

        // What Android does for the screen: the microphone granted, the service bound and started.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ServiceController<JazariService> service = Robolectric.buildService(JazariService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JazariService.class), service.get().onBind(null));
        ShadowAudioRecord.setSource(microphone(wav()));
        JazariActivity jazari = Robolectric.buildActivity(JazariActivity.class, open).setup().get();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);

        View screen = jazari.getWindow().getDecorView();
        for (int i = 0; i < 600 && !texts(screen).contains("Open report"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        System.out.println("Jazari:      " + texts(screen));
    }

    /** Each read (0.1 s) takes the next samples of the WAV, paced as a microphone; zeros once it ends. */
    private static ShadowAudioRecord.AudioRecordSource microphone(byte[] wav) {
        ByteBuffer samples = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN);
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                if (samples.remaining() < 2) return size;
                for (int i = 0; i < size; i++) data[offset + i] = samples.remaining() < 2 ? 0 : samples.getShort();
                try { Thread.sleep(100); } catch (InterruptedException e) { return 0; }
                return size;
            }
        };
    }

    /** -Dstart.wav, or a made one: a second of a 220 Hz voice then two of quiet, 48 kHz mono. */
    private static byte[] wav() throws Exception {
        String given = System.getProperty("start.wav");
        if (given != null) return Files.readAllBytes(new File(given).toPath());
        int rate = 48000;
        ByteBuffer out = ByteBuffer.allocate(44 + rate * 3 * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes()).putInt(36 + rate * 6).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(rate * 6);
        for (int i = 0; i < rate * 3; i++) {
            out.putShort(i < rate ? (short) (9000 * Math.sin(2 * Math.PI * 220 * i / rate)) : 0);
        }
        Files.write(new File("target/start-voice.wav").toPath(), out.array());
        return out.array();
    }

    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add((view instanceof Button ? "[" : "") + ((TextView) view).getText()
                    + (view instanceof Button ? "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    private static View find(View view, String description) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    private static void png(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window:      " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
