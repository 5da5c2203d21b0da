/*
 * The start: this machine has no Android device, so the app runs under Robolectric, as in the tests.
 * It starts the stand-in game server (GameServer), points api.host at it, does the device's part of
 * binding the manifest's services, launches SplashActivity, lets app time pass while the app's
 * worker threads answer, taps the texts given in -Dtaps (comma separated; 允许 and 拒绝 answer the
 * system's permission prompt), prints the texts on screen and writes target/screen.png.
 *
 *   mvn -q test -Dtest=AppStart -Dtaps=同意,开始授权,允许
 *
 * The tests drive the app through the same methods.
 */
package gameserver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import cn.aldelio.chengyu_lequ.activity.main.MainActivity;
import cn.aldelio.chengyu_lequ.activity.main.SplashActivity;
import cn.aldelio.chengyu_lequ.app.AppController;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
public class AppStart {

    public static GameServer server;
    /** The app's activities, in the order it started them. */
    public static final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /** Intents the app sent outside itself (settings, market, WeChat...). */
    public static final List<Intent> outside = new ArrayList<>();
    private static ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        launch();
        for (String text : System.getProperty("taps", "").split(",")) {
            if (!text.isEmpty()) {
                System.out.println("> " + text);
                tap(text);
                settle(10000);
            }
        }
        System.out.println("Activity: " + (front() == null ? "(none, the app has exited)" : front().getClass().getSimpleName()));
        for (String text : screenTexts()) {
            System.out.println("  " + text);
        }
        screenshot("target/screen.png");
    }

    /** Starts the server (once a JVM), points the app at it and launches the app from its start. */
    public static SplashActivity launch() {
        if (server == null) {
            server = GameServer.start();
        }
        System.setProperty("api.host", server.url());
        controllers.clear();
        outside.clear();
        answered = null;
        // the device's media player: any sound the app opens plays for an hour (Robolectric's shadow
        // posts a looping sound's completion twice a loop, so short looping music floods the looper)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        bindManifestServices();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controllers.add(controller);
        settle(1000);
        return controller.get();
    }

    /** The device's part of bindService: each service the manifest declares is built, and its binder goes to whoever binds it. */
    private static void bindManifestServices() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (ServiceInfo service : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                Intent intent = new Intent().setClassName(app, service.name);
                Service built = Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class), intent).create().get();
                shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), built.onBind(intent));
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the app's start to MainActivity as a person goes: consent, permissions granted, the splash ad's end. */
    public static MainActivity launchToMain() {
        launch();
        tap("同意");
        settle(500);
        tap("开始授权");
        tap("允许");
        await(true, () -> front() instanceof MainActivity);
        settle(1000);
        return (MainActivity) front();
    }

    /** Lets app time pass in steps of 50 ms, with real time for the worker threads, following started activities. */
    public static void settle(long millis) {
        for (long passed = 0; passed < millis; passed += 50) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
        }
    }

    /** Lets app time pass until actual gives expected (the server answers on worker threads), 30 s of real time at most, then checks it. */
    public static void await(Object expected, Supplier<?> actual) {
        long end = System.currentTimeMillis() + 30_000;
        while (!expected.equals(actual.get()) && System.currentTimeMillis() < end) {
            settle(100);
        }
        assertEquals("on screen: " + screenTexts(), expected, actual.get());
    }

    private static void follow() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && RuntimeEnvironment.getApplication().getPackageName().equals(intent.getComponent().getPackageName())) {
                try {
                    Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    controllers.add(Robolectric.buildActivity(activityClass, intent).setup());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                outside.add(intent);
            }
        }
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** The activity resumed last, as the app itself sees it. */
    public static Activity front() {
        return AppController.getInstance().getFrontActivity();
    }

    /** Taps the view showing this text in the topmost window that has one; 允许 and 拒绝 answer the permission prompt. */
    public static void tap(String text) {
        if ("允许".equals(text) || "拒绝".equals(text)) {
            ShadowActivity.PermissionsRequest request = shadowOf(front()).getLastRequestedPermission();
            if (request == null || request == answered) {
                throw new AssertionError("no permission prompt is showing");
            }
            answered = request;
            if ("允许".equals(text)) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            }
            for (ActivityController<? extends Activity> controller : controllers) {
                if (controller.get() == front()) {
                    controller.pause().resume();
                }
            }
            return;
        }
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), text);
            if (view != null) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("nothing on screen reads " + text + ": " + screenTexts());
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
            }
            return clickable.isClickable() ? clickable : view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts shown in every window (the activity, its popups and dialogs), bottom window first. */
    public static List<String> screenTexts() {
        List<String> texts = new ArrayList<>();
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            collect(window, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof WebView) {
            texts.add("[page " + ((WebView) view).getUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws every window, bottom first, into one PNG. */
    public static void screenshot(String path) throws Exception {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        if (windows.isEmpty()) {
            return;
        }
        View bottom = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, bottom.getWidth()), Math.max(1, bottom.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View window : windows) {
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + path);
    }
}
